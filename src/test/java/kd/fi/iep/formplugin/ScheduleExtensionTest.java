/*
 * Checks the extension plug-ins of the sch_schedule form through TestHost. Custom params passed
 * when the form opens fill two time fields and a retry-strategy combo, none of them stored. The
 * repeat-mode combo loses its minute option except on an edited minute schedule. Some host
 * controls are hidden, and the plan field gets a hover tip. Results are read from the form model,
 * its controls and the items of the fieldsetpanelap container, where index 6 is the added time
 * range and index 7 the retry combo.
 */
package kd.fi.iep.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.entity.Tips;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.form.container.Container;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.TimeRangeEdit;
import kd.bos.mvc.FormView;
import kd.bos.orm.MemoryStore;
import kd.fi.iep.TestHost;
import kd.fi.iep.enums.FailRetryStrategy;

class ScheduleExtensionTest {
    /**
     * Model keys of the two ends of the stop time range; S1 passes them as custom params and
     * expects the TimeRangeEdit to bind to these keys.
     */
    private static final String START = "stoptimerange_starttime", END = "stoptimerange_endtime";

    @BeforeEach
    void reset() {
        TestHost.reset();
    }

    private static FormView open(Object... params) {
        return TestHost.open(TestHost.param("sch_schedule", params));
    }

    private static Map<String, Object> item(FormView v, int index) {
        // Each item is a map of control attributes such as key, fieldType and mustInput, found by
        // its position in fieldsetpanelap.
        return v.<Container>getControl("fieldsetpanelap").getItems().get(index);
    }

    private static List<String> comboValues(FormView v, String key) {
        return v.<ComboEdit>getControl(key).getComboItems().stream().map(ComboItem::getValue).toList();
    }

    @Test
    void S1_stopTimeRangeFromCustomParams() {
        FormView v = open(START, "09:00:00", END, "18:00:00");
        for (String k : List.of(START, END)) {
            // isDbIgnore on both time properties means their values live only in the model, filled
            // from the params.
            assertTrue(((TimeProp) v.getModel().getProperty(k)).isDbIgnore(), k);
        }
        assertEquals(List.of("09:00:00", "18:00:00"), List.of(v.getModel().getValue(START), v.getModel().getValue(END)));
        assertEquals("stoptimerange TimeRangeField", item(v, 6).get("key") + " " + item(v, 6).get("fieldType"));
        TimeRangeEdit range = v.getControl("stoptimerange");
        assertEquals(START + " " + END, range.getStartDateFieldKey() + " " + range.getEndDateFieldKey());
        // Without params, both ends stay null rather than taking a default.
        FormView bare = open();
        assertNull(bare.getModel().getValue(START));
        assertNull(bare.getModel().getValue(END));
    }

    @Test
    void S2_minuteRepeatModeKeptOnlyForAnEditedMinuteSchedule() {
        MemoryStore.insert("sch_schedule", "[{\"id\":1,\"repeatmode\":\"mi\"},{\"id\":2,\"repeatmode\":\"h\"}]");
        List<String> all = List.of("mi", "h", "d", "w", "m", "y");
        List<FormView> views = List.of(open(), TestHost.open(TestHost.bill("sch_schedule", 1L, OperationStatus.EDIT)),
                TestHost.open(TestHost.bill("sch_schedule", 2L, OperationStatus.EDIT)));
        // subList(1, 6) drops only mi, leaving h, d, w, m, y: expected for a new schedule and for
        // schedule 2 (h). Schedule 1, edited with mi, keeps all six. The model property and the
        // control's items must agree.
        List<List<String>> expected = List.of(all.subList(1, 6), all, all.subList(1, 6));
        for (int i = 0; i < 3; i++) {
            ComboProp prop = (ComboProp) views.get(i).getModel().getProperty("repeatmode");
            assertEquals(expected.get(i), prop.getComboItems().stream().map(ValueMapItem::getValue).toList());
            assertEquals(expected.get(i), comboValues(views.get(i), "repeatmode"));
        }
    }

    @Test
    void S3_hidesHostControlsAndTipsThePlan() {
        FormView v = open();
        for (String k : List.of("btnexecute", "btndetecttask", "isv", "isvcontrol", "description", "planruleflex")) {
            assertFalse(v.isVisible(k), k);
        }
        Tips tip = v.<TextEdit>getControl("plan").getTips().get(0);
        assertEquals("hover", tip.getTriggerType());
        assertTrue(tip.getContent().getLocaleValue().contains("0 */1 * * * ?"));
    }

    @Test
    void S4_requiredRetryStrategyCombo() {
        FormView v = open("failretrystrategy", "3");
        // The combo sits right after the time range and is required; its options must follow
        // FailRetryStrategy.values() in declaration order.
        assertEquals("failretrystrategy ComboField true", item(v, 7).get("key") + " " + item(v, 7).get("fieldType") + " " + item(v, 7).get("mustInput"));
        assertEquals(Stream.of(FailRetryStrategy.values()).map(FailRetryStrategy::getValue).toList(), comboValues(v, "failretrystrategy"));
        assertEquals("3", v.getModel().getValue("failretrystrategy"));
        assertTrue(((ComboProp) v.getModel().getProperty("failretrystrategy")).isDbIgnore());
        // Without the param, the value falls back to FailRetryStrategy.IGNORE's value.
        assertEquals(FailRetryStrategy.IGNORE.getValue(), open().getModel().getValue("failretrystrategy"));
        // A form with the retry plug-in but no plug-in that sets a new entity type.
        FormView retryOnly = TestHost.open(TestHost.param("lists_sch_retryonly", "failretrystrategy", "3"));
        // lists_sch_retryonly gets no failretrystrategy property at all, so both reads give null
        // even though "3" was passed.
        assertNull(retryOnly.getModel().getProperty("failretrystrategy"));
        assertNull(retryOnly.getModel().getValue("failretrystrategy"));
    }
}
