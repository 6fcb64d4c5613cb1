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

import kd.bos.dataentity.entity.DynamicObject;
import kd.tdc.cadm.bussiness.HostRows;
import kd.tdc.cadm.common.enums.PositionTypeEnum;

/** J48: appointment-result init rows are validated row by row. */
public class AppointResultInitServiceTest {

    private final SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
    private long managePositionId;

    @Before
    public void setUp() {
        HostRows.reset();
        managePositionId = save("hbpm_positionhr", "name", "Manager post", "ismanage", true);
    }

    private DynamicObject appointRow(long id, String appointDate, String planEndDate) throws Exception {
        DynamicObject row = row("tdcs_appointrecord", "id", id, "positiontype", PositionTypeEnum.POSITION.getNumber(),
                "position", managePositionId, "appointdate", day.parse(appointDate));
        row.set("planenddate", day.parse(planEndDate));
        return row;
    }

    @Test
    public void badDateOrderGetsItsMessageAndGoodRowNone() throws Exception {
        Map<Long, Set<Long>> idMapping = new HashMap<>();
        idMapping.put(11L, Collections.singleton(1L));
        idMapping.put(12L, Collections.singleton(2L));
        Map<String, Object> info = new HashMap<>();
        info.put("data", new ArrayList<>(Arrays.asList(appointRow(11L, "2024-01-01", "2027-01-01"),
                appointRow(12L, "2025-01-01", "2024-01-01"))));
        info.put("idmapping", idMapping);
        AppointResultInitService service = new AppointResultInitService();

        service.businessValidate(new HashMap<>(), info);

        Map<String, List<String>> messages = service.getMessages();
        assertTrue(messages.get("1,11").isEmpty());
        assertEquals(Collections.singletonList("“任期计划开始日期”应早于“任期计划结束日期”。"), messages.get("2,12"));
    }
}
