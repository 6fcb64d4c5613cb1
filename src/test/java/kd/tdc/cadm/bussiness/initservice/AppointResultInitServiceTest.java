/*
 * Exercises the appointment-result init service's two entry points, businessValidate and
 * businessSave, against in-memory host rows that setUp clears before each test. Rows are built
 * with HostRows.row and wrapped by info into the framework input map, which holds the row list
 * under "data" and the id map under "idmapping". Validation messages come back keyed
 * "hiddenId,rowId". setUp saves one management position, and appointRow points its rows at it, so
 * those rows can only fail on their dates. The save test changes the current user and then checks
 * what was stamped onto the stored rows.
 */
package kd.tdc.cadm.bussiness.initservice;

import static kd.tdc.cadm.bussiness.HostRows.row;
import static kd.tdc.cadm.bussiness.HostRows.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.tdc.cadm.bussiness.HostRows;
import kd.tdc.cadm.common.enums.PositionTypeEnum;

/** Appointment-result init rows are validated row by row and saved. */
public class AppointResultInitServiceTest {

    /**
     * Each test instance has its own formatter. The yyyy-MM-dd pattern parses the literal dates
     * below into java.util.Date values at local midnight.
     */
    private final SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Set anew by setUp, because HostRows.reset discards earlier rows and their ids.
     */
    private long managePositionId;

    @Before
    public void setUp() {
        HostRows.reset();
        // The save stamps creator and modifier from this user id, so fixing it keeps the results
        // repeatable.
        RequestContext.get().setCurrUserId(1L);
        managePositionId = save("hbpm_positionhr", "name", "Manager post", "ismanage", true);
    }

    /**
     * Builds an unsaved POSITION-type row at the management post, so only the tenure dates can
     * trip validation.
     */
    private DynamicObject appointRow(long id, String appointDate, String planEndDate) throws Exception {
        DynamicObject row = row("tdcs_appointrecord", "id", id, "positiontype", PositionTypeEnum.POSITION.getNumber(),
                "position", managePositionId, "appointdate", day.parse(appointDate));
        row.set("planenddate", day.parse(planEndDate));
        return row;
    }

    /** The framework's input: the rows, each mapped to the hidden id (its id + 100). */
    static Map<String, Object> info(DynamicObject... rows) {
        // Row id 21, for example, maps to the set {121}, so its messages are looked up under
        // "121,21".
        Map<Long, Set<Long>> idMapping = new HashMap<>();
        for (DynamicObject row : rows) {
            idMapping.put(row.getLong("id"), Collections.singleton(row.getLong("id") + 100));
        }
        Map<String, Object> info = new HashMap<>();
        // Arrays.asList alone is fixed-size, so the rows are copied into a resizable ArrayList.
        info.put("data", new ArrayList<>(Arrays.asList(rows)));
        info.put("idmapping", idMapping);
        return info;
    }

    /**
     * A fresh service per call means each result holds only this call's messages.
     */
    private static Map<String, List<String>> validate(DynamicObject... rows) {
        AppointResultInitService service = new AppointResultInitService();
        service.businessValidate(new HashMap<>(), info(rows));
        return service.getMessages();
    }

    /**
     * The post field name is passed in so that it matches the type: position, job or
     * standardposition. A null post leaves that field empty.
     */
    private static DynamicObject postRow(long id, PositionTypeEnum type, String field, Object post) {
        return row("tdcs_appointrecord", "id", id, "positiontype", type.getNumber(), field, post);
    }

    @Test
    public void nonManagementPostOfEachTypeIsFlagged() {
        // Row 24 is a management job, and row 25 has no standard post at all, so it should get the
        // required-field message instead of the non-management one.
        Map<String, List<String>> messages = validate(
                postRow(21L, PositionTypeEnum.POSITION, "position", save("hbpm_positionhr", "ismanage", false)),
                postRow(22L, PositionTypeEnum.JOB, "job", save("hbjm_jobhr", "ismanage", false)),
                postRow(23L, PositionTypeEnum.STANDER_POSITION, "standardposition", save("hbpm_stposition", "ismanage", false)),
                postRow(24L, PositionTypeEnum.JOB, "job", save("hbjm_jobhr", "ismanage", true)),
                postRow(25L, PositionTypeEnum.STANDER_POSITION, "standardposition", null));

        // Each message names the kind of post that failed the management check.
        assertEquals(Collections.singletonList("当前岗位为非管理类岗位，请填入管理类岗位。"), messages.get("121,21"));
        assertEquals(Collections.singletonList("当前职位为非管理类职位，请填入管理类职位。"), messages.get("122,22"));
        assertEquals(Collections.singletonList("当前标准岗位为非管理类标准岗位，请填入管理类标准岗位。"), messages.get("123,23"));
        assertTrue(messages.get("124,24").isEmpty());
        assertEquals(Collections.singletonList("任职类型为标准岗位时，“标准岗位”不能为空。"), messages.get("125,25"));
    }

    @Test
    public void eachDateOrderFaultGetsItsMessageAndGoodRowNone() throws Exception {
        // The start, 2025-01-01, falls after the planned end, 2024-01-01.
        DynamicObject afterEnd = appointRow(30L, "2025-01-01", "2024-01-01");
        DynamicObject afterPrePositive = appointRow(31L, "2025-01-01", "2027-01-01");
        // The pre-positive date, 2024-06-01, is before the start, 2025-01-01, while the 2027 end
        // is fine, so only the start-versus-pre-positive message is expected.
        afterPrePositive.set("prepositivedate", day.parse("2024-06-01"));
        DynamicObject prePositiveAfterEnd = appointRow(32L, "2024-01-01", "2025-01-01");
        // Start 2024 is before end 2025, but the pre-positive date, 2026-01-01, is after the end.
        prePositiveAfterEnd.set("prepositivedate", day.parse("2026-01-01"));

        Map<String, List<String>> messages = validate(appointRow(29L, "2024-01-01", "2027-01-01"), afterEnd,
                afterPrePositive, prePositiveAfterEnd);

        // The list is empty rather than null, because each validated row gets its own key.
        assertTrue(messages.get("129,29").isEmpty());
        assertEquals(Collections.singletonList("“任期计划开始日期”应早于“任期计划结束日期”。"), messages.get("130,30"));
        assertEquals(Collections.singletonList("“任期计划开始日期”应早于“预转正日期”。"), messages.get("131,31"));
        assertEquals(Collections.singletonList("“任期计划结束日期”应晚于“预转正日期”。"), messages.get("132,32"));
    }

    @Test
    public void savedRowsCarryCreatorStatusAndSourceVersionPost() throws Exception {
        // User 7 differs from setUp's 1, so the assertions prove that the save read the current
        // user.
        RequestContext.get().setCurrUserId(7L);
        DynamicObject position = appointRow(41L, "2024-01-01", "2027-01-01");
        // The post's source version, 4001, replaces the post's own id on the stored row.
        position.set("position", save("hbpm_positionhr", "sourcevid", 4001L));
        // Type number "9" is used as it stands here. The standard post is still replaced by its
        // source version, 4002.
        DynamicObject other = row("tdcs_appointrecord", "id", 42L, "positiontype", "9",
                "standardposition", save("hbpm_stposition", "sourcevid", 4002L));

        new AppointResultInitService().businessSave(new HashMap<>(), info(position, other));

        DynamicObject saved = HostRows.load("tdcs_appointrecord", 41L);
        assertEquals(7L, saved.getLong("creator.id"));
        assertEquals(7L, saved.getLong("modifier.id"));
        // Only presence is checked, since the value comes from the clock.
        assertTrue(saved.getDate("createtime") != null);
        // Neither row sets bizstatus, so "1" is supplied by the save.
        assertEquals("1", saved.getString("bizstatus"));
        assertEquals(4001L, saved.getLong("position_id"));
        assertEquals(4002L, HostRows.load("tdcs_appointrecord", 42L).getLong("standardposition_id"));
    }
}
