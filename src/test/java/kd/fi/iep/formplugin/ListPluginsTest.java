/*
 * Checks the list plug-ins of iep_eventexecschema and iep_event_fail_log through TestHost. A plain
 * open is cancelled with the licence refusal. A list opened with TestHost.behindGate shows its
 * rows with operation and business-object codes turned into names, and answers hyperlink clicks by
 * opening forms or adding tips. Each test starts from TestHost.reset(), may insert rows into
 * MemoryStore next to rows already stored, and reads the result from fields the FormView records.
 */
package kd.fi.iep.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.FormView;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.fi.iep.TestHost;

class ListPluginsTest {
    /**
     * Licence result for group PRO_IEP, taken once; refused opens and the unlicensed filter pass
     * are compared with its message and cancel form, not with fixed text.
     */
    private static final LicenseCheckResult REFUSAL = LicenseServiceHelper.checkPerformGroup("PRO_IEP");

    @BeforeEach
    void reset() {
        // L3 expects exactly 2 stored schemes and F3 removes a stored row, so these counts depend
        // on each test starting from the reset state.
        TestHost.reset();
    }

    /**
     * A refused open must also leave listRows null, so no rows were loaded at all, unlike L3 where
     * the rows are filtered to an empty list.
     */
    private static void assertOpenRefused(String entity) {
        FormView v = TestHost.open(TestHost.list(entity));
        assertEquals(REFUSAL.getMsg(), v.cancelMessage);
        assertEquals(REFUSAL.getCancelFormShowParameter().getFormId(), v.cancelForm.getFormId());
        assertEquals("PRO_IEP", v.cancelForm.getCustomParam("group"));
        assertNull(v.listRows);
    }

    /** The forms shown: id, pk, status, show type, target. */
    private static List<String> shown(FormView v) {
        // The cast fails the test if any shown form is not a BillShowParameter; a line reads like
        // "demo_bill 7002 EDIT MainNewTabPage _submaintab_".
        return v.shownForms.stream().map(f -> f.getFormId() + " " + ((BillShowParameter) f).getPkId() + " " + f.getStatus()
                + " " + f.getOpenStyle().getShowType() + " " + f.getOpenStyle().getTargetKey()).toList();
    }

    @Test
    void L1_openIsCancelledByTheLicence() {
        assertOpenRefused("iep_eventexecschema");
    }

    @Test
    void L2_rowsShowTheSourceOperationAsNameAndCode() {
        // Adds a third row to the two stored schemes; its unknown srcoper is expected to stay as
        // the bare code, while known ones read name-code, e.g. 保存-save.
        MemoryStore.insert("iep_eventexecschema", "[{\"id\":502,\"number\":\"S-502\",\"srcbussiness\":1,\"srcoper\":\"nosuchop\"}]");
        FormView v = TestHost.behindGate(TestHost.list("iep_eventexecschema"));
        // setFilter's licence condition empties the host's rows (L3); the provider is asked without it.
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(v);
        ((AbstractListPlugin) v.getPlugins().get(0)).beforeCreateListDataProvider(args);
        ListDataProvider provider = args.getListDataProvider();
        // getData(0, 10) asks for up to ten rows from offset 0; three are expected, two stored and
        // one inserted.
        provider.setEntityType(v.getModel().getDataEntityType());
        assertEquals(List.of("保存-save", "Save-save", "nosuchop"),
                provider.getData(0, 10).stream().map(r -> r.getString("srcoper")).toList());
    }

    @Test
    void L3_unlicensedFilterPassShowsTheMessageAndEmptiesTheList() {
        FormView v = TestHost.behindGate(TestHost.list("iep_eventexecschema"));
        assertEquals(List.of(REFUSAL.getMsg()), v.messages);
        // 1 != '1' never matches, so the list is emptied by filtering: the store keeps its 2 rows
        // while listRows is empty.
        assertEquals("[1 != '1']", v.listFilters.toString());
        assertEquals(2, MemoryStore.rows("iep_eventexecschema").size());
        assertTrue(v.listRows.isEmpty());
    }

    @Test
    void F1_openIsCancelledByTheLicence() {
        assertOpenRefused("iep_event_fail_log");
    }

    @Test
    void F2_rowsShowBusinessObjectAndOperationByName() {
        MemoryStore.insert("iep_event_fail_log", "[{\"id\":9005,\"bussiness\":\"nosuch_entity\",\"oper\":\"save\"}]");
        FormView v = TestHost.behindGate(TestHost.list("iep_event_fail_log"));
        // Known entities show names, an unknown operation of a known entity stays a code
        // (unknownop), and the inserted row with an entity that has no metadata shows both raw
        // codes.
        assertEquals(List.of("演示单据 审核", "Demo Data Save", "演示单据 unknownop", "nosuch_entity save"),
                v.listRows.stream().map(r -> r.get("bussiness") + " " + r.get("oper")).toList());
    }

    @Test
    void F3_sourceBillLinkOpensTheFocusedRowsBill() {
        // A business object with neither billno nor number; a bill number whose id is another bill's.
        MemoryStore.insert("iep_event_fail_log", "[{\"id\":9004,\"srcbillnumber\":\"X\",\"srcbillid\":1,\"bussiness\":\"iep_event_fail_log\"},"
                + "{\"id\":9005,\"srcbillnumber\":\"DB-001\",\"srcbillid\":7002,\"bussiness\":\"demo_bill\"}]");
        FormView v = TestHost.behindGate(TestHost.list("iep_event_fail_log"));
        // Clicks go by list row index; rows 0 and 1 each open a bill in EDIT status in a new main
        // tab, with pks 7002 and 8001.
        v.hyperLinkClick("srcbillnumber", 0);
        v.hyperLinkClick("srcbillnumber", 1);
        assertEquals(List.of("demo_bill 7002 EDIT MainNewTabPage _submaintab_", "demo_basedata 8001 EDIT MainNewTabPage _submaintab_"), shown(v));
        assertEquals(7002L, v.getShownView("demo_bill").getModel().getDataEntity().getPkValue());
        // Rows 2 to 4 open nothing; each adds the tip 找不到该来源单据编码字段 (the source bill number field
        // cannot be found).
        v.hyperLinkClick("srcbillnumber", 2);
        v.hyperLinkClick("srcbillnumber", 3);
        v.hyperLinkClick("srcbillnumber", 4);
        // The click looks the log record up in the store again, so after the first stored row is
        // removed, row 0 gives 该记录不存在 (the record does not exist) and no third form opens.
        MemoryStore.rows("iep_event_fail_log").remove(0);
        v.hyperLinkClick("srcbillnumber", 0);
        String gone = "找不到该来源单据编码字段。";
        assertEquals(List.of(gone, gone, gone, "该记录不存在。"), v.tips);
        assertEquals(2, v.shownForms.size());
    }

    @Test
    void F4_schemeLinkOpensTheScheme() {
        FormView v = TestHost.behindGate(TestHost.list("iep_event_fail_log"));
        // Only the schemanumber click opens a form; clicks on the oper and errormsg columns add
        // nothing to shownForms.
        v.hyperLinkClick("oper", 0);
        v.hyperLinkClick("errormsg", 1);
        v.hyperLinkClick("schemanumber", 2);
        assertEquals(List.of("iep_eventexecschema 501 EDIT MainNewTabPage _submaintab_"), shown(v));
    }
}
