/*
 * Checks CadmFormService helpers that work on a form's data model. They clear biz-changed flags on
 * named header, multi-value and entry fields, copy the brew comment from a brewing bill, and turn
 * an examine cooperate bill into ExamItemBo items that feed label and rate controls. setUp builds
 * an unsaved review bill with an org, one handler and two cooperateentry rows, so the fields set
 * there start out flagged as changed.
 */
package kd.tdc.cadm.bussiness.form;

import static kd.tdc.cadm.bussiness.HostRows.load;
import static kd.tdc.cadm.bussiness.HostRows.row;
import static kd.tdc.cadm.bussiness.HostRows.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.metadata.form.control.RateAp;
import kd.tdc.cadm.bussiness.HostRows;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.domain.examine.entity.ExamItemBo;
import kd.tdc.cadm.bussiness.formservice.CadmFormService;

/** Form model helpers: changed flags, exam-item rating controls, brew comment. */
public class CadmFormModelTest {

    private final CadmFormService service = ServiceFactory.getService(CadmFormService.class);
    private DynamicObject bill;
    private DynamicObjectCollection coop;

    @Before
    public void setUp() {
        HostRows.reset();
        bill = row("cadm_reviewbill", "billno", "RB-1", "org", save("haos_adminorghr", "name", "HQ"));
        bill.getDynamicObjectCollection("handler").addNew().set("fbasedataid", save("bos_user", "name", "A"));
        coop = bill.getDynamicObjectCollection("cooperateentry");
        coop.addNew().set("revresult", "1");
        coop.addNew().set("revresult", "2");
    }

    /**
     * Reads one property's biz-changed bit by its ordinal within the row's own entity type.
     */
    private static boolean changed(DynamicObject row, String name) {
        return row.getDataEntityState().isBizChanged(row.getDataEntityType().getProperties().get(name).getOrdinal());
    }

    @Test
    public void headerBasedataMultiAndEntryFieldsLoseTheirFlags() {
        // remark is set but not named in the call below, so the loop expects remark to be the only
        // header field still flagged.
        bill.set("handler", bill.getDynamicObjectCollection("handler"));
        bill.set("remark", "not named");
        service.setPropertyNotDataChanged(new DataModel(bill), "billno", "org", "handler", "revresult");

        for (IDataEntityProperty property : bill.getDataEntityType().getProperties()) {
            assertEquals(property.getName(), "remark".equals(property.getName()), changed(bill, property.getName()));
        }
        // Clearing a multi-value field also clears the flag on its entry row.
        assertFalse(bill.getDynamicObjectCollection("handler").get(0).getDataEntityState().isBizChanged());
        // A name that belongs to an entry clears that field in every row of the entry.
        assertFalse(changed(coop.get(0), "revresult"));
        assertFalse(changed(coop.get(1), "revresult"));
    }

    @Test
    public void rowVariantClearsOnlyTheGivenRowOfTheNamedEntry() {
        // An entry name the bill does not have leaves every flag untouched.
        service.setEntryPropertyNotDataChangedByRow(new DataModel(bill), "coopershowentry", 0, "revresult");
        assertTrue(changed(coop.get(0), "revresult"));

        // Only row 1 of cooperateentry is cleared; billno, a header field, is cleared as well.
        service.setEntryPropertyNotDataChangedByRow(new DataModel(bill), "cooperateentry", 1, "revresult", "billno");

        assertTrue(changed(coop.get(0), "revresult"));
        assertFalse(changed(coop.get(1), "revresult"));
        assertFalse(changed(bill, "billno"));
    }

    @Test
    public void brewCommentComesFromTheFirstRowOfTheSamePerson() {
        DynamicObjectCollection entries = row("cadm_brewbill").getDynamicObjectCollection("entryentity");
        // Person 81 has two entries, and only the first of them, "first", is copied.
        for (Object[] values : new Object[][]{{82L, "other"}, {81L, "first"}, {81L, "second"}}) {
            DynamicObject entry = entries.addNew();
            entry.set("person", values[0]);
            entry.set("brewcomment", values[1]);
        }
        long brewId = save("cadm_brewbill", "entryentity", entries);
        DynamicObject nominate = row("cadm_nominatebill", "person", 81L, "brewingbill", brewId, "brewcomment", "old");
        // Person 83 has no entry on the brewing bill, so its comment stays "old".
        DynamicObject other = row("cadm_nominatebill", "person", 83L, "brewingbill", brewId, "brewcomment", "old");

        service.setBrewBillRelatedField(new DataModel(nominate));
        service.setBrewBillRelatedField(new DataModel(other));

        assertEquals("first", nominate.getString("brewcomment"));
        assertEquals("old", other.getString("brewcomment"));
    }

    @Test
    public void examItemsBecomeRatingLabelAndRemarkControls() {
        DynamicObject coop = row("cadm_examinecooperate");
        DynamicObjectCollection entries = coop.getDynamicObjectCollection("entryentity");
        DynamicObject scored = entries.addNew();
        // The first item has a score and a remark; the second has neither and comes back with
        // remark "".
        scored.set("examitem", save("cadm_examitem", "name", "Integrity", "description", "Honest"));
        scored.set("score", new BigDecimal("3.5"));
        scored.set("itemremark", "Good");
        entries.addNew().set("examitem", save("cadm_examitem", "name", "Drive", "description", "Active"));
        long coopId = save("cadm_examinecooperate", "entryentity", entries);

        List<ExamItemBo> items = service.convertCoopBillToExamItemBos(load("cadm_examinecooperate", coopId));

        assertEquals(2, items.size());
        ExamItemBo first = items.get(0);
        String itemId = first.getExamItemId();
        assertEquals("", items.get(1).getItemRemark());
        // The label key is "labelAp-" plus the item id; its text is the given number, the item
        // name and its description.
        LabelAp label = service.createLabelAp(1, first);
        assertEquals("labelAp-" + itemId, label.getKey());
        assertEquals("1、Integrity：Honest", label.getName().toString());
        assertEquals("Good", service.createRemarkLabelAp(first).getName().toString());
        // The lock string is passed through; an empty string leaves the lock null.
        RateAp rate = service.createRateAp(itemId, "lockedit");
        assertEquals("rateap-" + itemId, rate.getKey());
        assertEquals("lockedit", rate.getLock());
        assertNull(service.createRateAp(itemId, "").getLock());
        // A null bill gives an empty list rather than an exception.
        assertTrue(service.convertCoopBillToExamItemBos(null).isEmpty());
    }
}
