/*
 * Drives the event execution scheme form and its operation dialog through the test host, against
 * store data reset before each test with current user 1. Most tests open the form behind the
 * licence gate, either new or loaded as record 500 or 501. They then act on the view through
 * values, clicks, dialog closes and operations, and check the model, the controls and the view's
 * recorded messages, tips, confirms and shown forms. Each dialog is read back with getShownView(D)
 * after the click that opens it.
 */
package kd.fi.iep.formplugin;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormView;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.DBServiceHelper;
import kd.fi.iep.TestHost;

class EventSchemaEditTest {
    /**
     * F is the scheme form and D the operation dialog it opens; LIC is the exact licence message
     * that the gate cancels with and the form shows again.
     */
    static final String F = "iep_eventexecschema", D = "iep_eventexecshemaoper", LIC = "没有“PRO_IEP”的许可，请联系管理员。";
    static final String PRAISED = "/icons/pc/state/praised.png";

    @BeforeEach
    void reset() {
        TestHost.reset();
    }

    /**
     * EDIT keeps the record's id; ADDNEW opens a copy under id 0, as E3 checks.
     */
    static FormView load(long pk, OperationStatus status) {
        return TestHost.behindGate(TestHost.bill(F, pk, status));
    }

    static String label(FormView v, String key) {
        return ((Label) v.getControl(key)).getText();
    }

    /**
     * Compared as toString text, so item order and captions must match exactly.
     */
    static String combo(FormView v, String key) {
        return ((ComboEdit) v.getControl(key)).getComboItems().toString();
    }

    static Object row(FormView v, String field, int row) {
        return v.getModel().getValue(field, row);
    }

    @Test
    void E1_newBillBehindTheLicenceGate() {
        // The host's own open stops at preOpenForm with the licence message as cancel reason, so
        // the rest of the test goes behind the gate.
        FormView open = TestHost.open(TestHost.param(F));
        assertEquals(LIC, open.cancelMessage);
        // A like by user 2, not by the current user, makes the fabulous label read 1 while the
        // image URL stays null.
        MemoryStore.insert("gl_fabulous", "[{\"id\":1,\"user\":1,\"formid\":\"" + F + "\",\"creator\":2}]");

        FormView v = TestHost.behindGate(TestHost.param(F));
        long id = (long) v.getModel().getValue("id");
        // A new bill draws its id from the t_iep_eventexecschema sequence, so the next id drawn is
        // exactly one higher.
        assertEquals(id + 1, DBServiceHelper.genLongIds("t_iep_eventexecschema", 1)[0]);
        assertEquals(List.of(LIC), v.messages);
        assertFalse(v.isEnabled("conentpanel") || v.isEnabled("titleapanel") || v.isEnabled("advconap1"));
        assertFalse(v.isVisible("orgtoolbarap"));
        assertEquals("[chat=聊天, mcenter=消息中心, wechat=微信]", combo(v, "notificationtypes"));
        assertEquals(List.of("张三", "财务部", "13800000001", "1"),
                List.of(label(v, "personname"), label(v, "persondpt"), label(v, "personphone"), label(v, "fabulous")));
        assertNull(((Image) v.getControl("fabulousimage")).getUrl());
    }

    @Test
    void E2_loadShowsCardTitlesSourceOperationsAndModifier() {
        // Loading must fill the card titles and the srcoper combo of demo_bill without marking the
        // model changed or showing a message.
        FormView v = load(500, OperationStatus.EDIT);
        assertEquals(List.of("目标单据", "audit", "审核", "保存"),
                List.of(row(v, "bussinessname", 0), row(v, "opername", 0), row(v, "opertitle", 0), row(v, "opertitle", 1)));
        assertEquals("[save=保存-save, audit=审核-audit, generatevoucher=生成凭证-generatevoucher, push=Push-push]", combo(v, "srcoper"));
        assertEquals("王五", label(v, "personname"));
        assertTrue(v.isVisible("modifieravatar"));
        assertFalse(v.getModel().getDataChanged());
        assertTrue(v.messages.isEmpty());
    }

    @Test
    void E3_copyAddsTheLicenceAndPanelRules() {
        // The copy keeps the rows and combo, shows the current user as person and gets the licence
        // rules, but the org toolbar and advconap1 stay available because rows exist.
        FormView v = load(500, OperationStatus.ADDNEW);
        assertEquals(0L, v.getModel().getValue("id"));
        assertEquals("审核", row(v, "opertitle", 0));
        assertTrue(combo(v, "srcoper").startsWith("[save=保存-save"));
        assertEquals("张三", label(v, "personname"));
        assertEquals(List.of(LIC), v.messages);
        assertFalse(v.isEnabled("conentpanel") || v.isEnabled("titleapanel"));
        assertTrue(v.isVisible("orgtoolbarap") && v.isEnabled("advconap1"));
    }

    @Test
    void E4_mcenterHidesSaveUnlessSuperUserOrPermitted() {
        List<Boolean> shown = new ArrayList<>();
        // Only user 1 loses bar_save under apptype mcenter. The check without apptype runs as user
        // 3, the last user set.
        for (long user = 1; user <= 3; user++) {
            RequestContext.get().setCurrUserId(user);
            shown.add(TestHost.behindGate(TestHost.param(F, "apptype", "mcenter")).isVisible("bar_save"));
        }
        assertEquals(List.of(false, true, true), shown);
        assertTrue(TestHost.behindGate(TestHost.param(F)).isVisible("bar_save"));
    }

    @Test
    void E5_addOperationsThroughTheDialog() {
        FormView v = TestHost.behindGate(TestHost.param(F));
        // With no source object, addcard only gives a tip and opens nothing.
        v.click("addcard");
        assertEquals(List.of("请先选择前序业务对象。"), v.tips);
        assertTrue(v.shownForms.isEmpty());

        v.setValue("srcbussiness", 1L);
        // With source object 1 the dialog opens for add, with the next entry index and the source
        // values as initdata.
        v.itemClick("addoperation");
        assertEquals("{oper=add, initdata={entryIndex=0, srcbussiness=demo_bill, appid=app1, srcapp=app1}}",
                v.shownForms.get(0).getCustomParams().toString());
        FormView d = v.getShownView(D);
        d.setValue("bussiness", "demo_target");
        d.setValue("oper", "audit");
        d.setValue("relationtype", "customUp");
        d.setValue("targetfield", "id");
        d.setValue("srcfield", "srcbill");
        d.click("btnok");
        assertTrue(d.closed);
        // btnok writes the dialog's choices into row 0, with the object and operation names filled
        // in.
        assertEquals(List.of("app1", "demo_target", "目标单据", "audit", "审核", "customUp", "id", "srcbill"),
                List.of(row(v, "appid", 0), row(v, "bussiness", 0), row(v, "bussinessname", 0), row(v, "oper", 0),
                        row(v, "opertitle", 0), row(v, "relationtype", 0), row(v, "targetfield", 0), row(v, "srcfield", 0)));
        assertTrue(v.isVisible("orgtoolbarap") && v.isEnabled("advconap1"));

        // A second add passes the last row's relation, fields, app and object as initdata for row
        // 1, so the dialog needs only a new operation.
        v.click("addimg");
        FormShowParameter second = v.shownForms.get(1);
        assertEquals("{entryIndex=1, relationtype=customUp, targetfield=id, srcbussiness=demo_bill, appid=app1, bussiness=demo_target, srcfield=srcbill, srcapp=app1}",
                second.getCustomParam("initdata").toString());
        d = v.getShownView(D);
        d.setValue("oper", "save");
        d.click("btnok");
        assertEquals(List.of("save", "保存", "customUp"), List.of(row(v, "oper", 1), row(v, "opertitle", 1), row(v, "relationtype", 1)));
    }

    @Test
    void E6_modifyRowZeroRewritesItAndSpreadsTheRelation() {
        FormView v = load(500, OperationStatus.EDIT);
        // param is set as JSON text; the initdata shows it as a map.
        v.getModel().setValue("param", "{\"a\":1}", 0);
        v.click("modifycard");
        assertEquals("modify", v.shownForms.get(0).getCustomParam("oper"));
        assertEquals("{entryIndex=0, relationtype=customUp, targetfield=id, param={a=1}, srcbussiness=demo_bill, appid=app1, datafilter=null, oper=audit, remark=null, bussiness=demo_target, srcfield=srcbill, srcapp=app1}",
                v.shownForms.get(0).getCustomParam("initdata").toString());
        FormView d = v.getShownView(D);
        d.setValue("relationtype", "customDown");
        d.setValue("targetfield", "billno");
        d.setValue("srcfield", "id");
        d.setValue("remark", "r0");
        // A one-row condition is set straight on the dialog's filter grid, to be checked after
        // reopening.
        SimpleFilterRow f = new SimpleFilterRow();
        f.setFieldName("billno");
        f.setCompareType("67");
        f.setValue(new ArrayList<>(List.of(new FilterValue("X"))));
        FilterCondition c = new FilterCondition();
        c.getFilterRow().add(f);
        ((FilterGrid) d.getControl("filtergridap")).SetValue(c);
        d.click("btnok");
        // Changing row 0 spreads relationtype, targetfield and srcfield to row 1 too, while remark
        // stays on row 0 only.
        assertEquals(List.of("r0", "customDown", "billno", "id", "customDown", "billno", "id"),
                List.of(row(v, "remark", 0), row(v, "relationtype", 0), row(v, "targetfield", 0), row(v, "srcfield", 0),
                        row(v, "relationtype", 1), row(v, "targetfield", 1), row(v, "srcfield", 1)));
        assertNull(row(v, "remark", 1));

        // Clicking the card panel reopens the dialog with the filter condition saved above.
        v.click("cardentryflexpanelap6");
        d = v.getShownView(D);
        assertEquals(c, ((FilterGrid) d.getControl("filtergridap")).getFilterGridState().getFilterCondition());
    }

    @Test
    void E7_deleteTheFocusedCard() {
        FormView v = load(500, OperationStatus.EDIT);
        // Deletion acts on the focused row, here the second, so audit remains in row 0.
        v.getModel().setEntryCurrentRowIndex("operationentry", 1);
        v.click("deleteoper");
        assertEquals(1, v.getModel().getEntryRowCount("operationentry"));
        assertEquals("audit", row(v, "oper", 0));
    }

    /**
     * Duplicate ids are kept, so a test can pass the same org twice.
     */
    static ListSelectedRowCollection picked(long... ids) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (long id : ids) {
            rows.add(new ListSelectedRow(id));
        }
        return rows;
    }

    static List<String> orgs(FormView v) {
        List<String> ids = new ArrayList<>();
        v.getModel().getEntryEntity("orgentryentity").forEach(r -> ids.add(String.valueOf(r.get("orgid_id"))));
        return ids;
    }

    @Test
    void E8_addOrganizationsFromTheLookup() {
        FormView v = load(500, OperationStatus.EDIT);
        v.getModel().setValue("bussiness", "demo_bill", 0);
        v.itemClick("addorg");
        ListShowParameter p = (ListShowParameter) v.shownForms.get(0);
        assertEquals(List.of("bos_orgtreelistf7", "bos_org", "01", "960", "580"), List.of(p.getFormId(), p.getBillFormId(),
                p.getCustomParam("orgFuncId"), p.getOpenStyle().getInlineStyleCss().getWidth(), p.getOpenStyle().getInlineStyleCss().getHeight()));
        assertTrue(p.isLookUp());
        // Picking 100, 200 and 200 leaves each org once: 100 then 200.
        v.closeShownForm(p, picked(100, 200, 200));
        assertEquals(List.of("100", "200"), orgs(v));

        // On a new bill with one empty org row, the pick fills that row rather than adding one
        // after it.
        FormView n = TestHost.behindGate(TestHost.param(F));
        n.getModel().createNewEntryRow("orgentryentity");
        n.itemClick("addorg");
        n.closeShownForm(n.shownForms.get(0), picked(200));
        assertEquals(List.of("200"), orgs(n));
    }

    @Test
    void E9_orgLookupExcludesListedOrgs() {
        FormView v = load(500, OperationStatus.EDIT);
        v.getModel().setValue("bussiness", "demo_bill", 1);
        // The org F7 is multi-select, keeps org function 01 and excludes the org already listed,
        // 100.
        ListShowParameter p = (ListShowParameter) ((BasedataEdit) v.getControl("orgid")).openF7().getFormShowParameter();
        assertTrue(p.isMultiSelect());
        assertEquals("01", p.getCustomParam("orgFuncId"));
        assertEquals("[id not in (100)]", p.getListFilterParameter().getQFilters().toString());
    }

    @Test
    void E10_changeTheSourceObject() {
        FormView n = TestHost.behindGate(TestHost.param(F));
        // A new bill has no operation rows, so the change asks nothing and only refills srcoper.
        n.setValue("srcbussiness", 3L);
        assertTrue(n.confirms.isEmpty());
        assertEquals("[save=Save-save]", combo(n, "srcoper"));

        FormView v = load(500, OperationStatus.EDIT);
        v.setValue("srcbussiness", 3L);
        assertEquals("更改业务对象将清空执行操作配置，是否继续？", v.confirms.get(0)[0]);
        // Answering No restores demo_bill and keeps both rows and srcoper.
        v.answerConfirm(MessageBoxResult.No);
        assertEquals(1, v.confirms.size());
        assertEquals("demo_bill", ((DynamicObject) v.getModel().getValue("srcbussiness")).getString("number"));
        assertEquals(2, v.getModel().getEntryRowCount("operationentry"));
        assertEquals("save", v.getModel().getValue("srcoper"));

        v.setValue("srcbussiness", 3L);
        // Answering Yes clears the rows and srcoper, locks the row panels and reloads srcoper for
        // the new object.
        v.answerConfirm(MessageBoxResult.Yes);
        assertEquals(0, v.getModel().getEntryRowCount("operationentry"));
        assertFalse(v.isEnabled("advconap1") || v.isVisible("orgtoolbarap"));
        assertNull(v.getModel().getValue("srcoper"));
        assertEquals("[save=Save-save]", combo(v, "srcoper"));
    }

    /**
     * Clears earlier tips and errors, so exactly one refusal text must come from this save.
     */
    static void refused(FormView v, String message) {
        v.tips.clear();
        v.errors.clear();
        assertFalse(v.invokeOperation("save"));
        List<String> shown = new ArrayList<>(v.tips);
        shown.addAll(v.errors);
        assertEquals(List.of(message), shown);
    }

    @Test
    void E11_saveChecksInTheirOrderThenSaves() {
        FormView v = TestHost.behindGate(TestHost.param(F));
        IDataModel m = v.getModel();
        m.setValue("notificationusers", List.of(2L));
        String[][] header = {{"number", "方案编号", "S-501"}, {"name", "方案名称", "N"}, {"executor", "执行人", "1"},
                {"srcbussiness", "前序业务对象", "1"}, {"srcoper", "前序操作", "audit"}};
        // Header fields are checked one at a time in this order; each refusal names the empty
        // field and focuses its editor before the test fills it.
        for (String[] h : header) {
            refused(v, "字段不能为空（字段：" + h[1] + "）。");
            assertTrue(((FieldEdit) v.getControl(h[0])).isFocus());
            m.setValue(h[0], h[2]);
        }
        refused(v, "请选择“消息发送方式”。");
        m.setValue("notificationtypes", "chat");
        refused(v, "请添加操作。");
        // Two rows, so that the cross-row checks below have something to compare.
        m.createNewEntryRow("operationentry");
        m.createNewEntryRow("operationentry");
        m.setValue("appid", "app1", 0);
        m.setValue("bussiness", "demo_target", 0);
        m.setValue("oper", "audit", 0);
        m.setValue("relationtype", "customUp", 0);
        m.setValue("appid", "app2", 1);
        m.setValue("bussiness", "demo_bill", 1);
        // Row checks run in this order: relation fields, same app, complete rows, same business
        // object, duplicate rows, and then the unique scheme number, where S-501 is taken.
        refused(v, "前序业务属性和业务属性不能为空。");
        m.setValue("srcfield", "srcbill", 0);
        m.setValue("targetfield", "id", 0);
        refused(v, "同一方案内所有执行操作的业务应用需保持一致。");
        m.setValue("appid", "app1", 1);
        refused(v, "第2行数据不完整。");
        m.setValue("oper", "audit", 1);
        refused(v, "同一方案内所有执行操作的业务类型需保持一致。");
        m.setValue("bussiness", "demo_target", 1);
        refused(v, "“事件触发方案>执行操作”中存在重复数据（行号：2）。");
        m.setValue("oper", "save", 1);
        refused(v, "“方案编号”已存在，请修改。");
        m.setValue("number", "S-9");
        // Once every check passes, the saved record holds both rows.
        assertTrue(v.invokeOperation("save"));
        DynamicObject saved = MemoryStore.find(F, m.getValue("id"));
        assertEquals("S-9", saved.getString("number"));
        assertEquals(2, saved.getDynamicObjectCollection("operationentry").size());
    }

    @Test
    void E12_saveRegistersTheEventAndSubscriptionOnce() {
        FormView v = load(500, OperationStatus.EDIT);
        // Saving twice must find the event and subscription from the first save rather than add
        // new ones.
        assertTrue(v.invokeOperation("save"));
        assertTrue(v.invokeOperation("save"));
        List<DynamicObject> events = MemoryStore.rows("evt_event"), subs = MemoryStore.rows("evt_subscription");
        assertEquals(1, events.size());
        assertEquals(1, subs.size());
        // The event number is entity_oper, its name is object name-operation name and its app is
        // the scheme's app; the subscription points to that event.
        assertEquals(List.of("demo_bill_save", "演示单据-保存", "app1"), List.of(events.get(0).getString("number"),
                events.get(0).getString("name"), events.get(0).getString("bizappid")));
        assertEquals("iep_demo_bill_save", subs.get(0).getString("number"));
        assertEquals(events.get(0).getLong("id"), subs.get(0).getLong("event"));
    }

    @Test
    void E13_likeTheCreatorOnce() {
        // Two clicks by user 1 save one like for user 2, show the count 1 and the praised image,
        // and a reload shows the image too.
        FormView v = load(501, OperationStatus.EDIT);
        assertNull(((Image) v.getControl("fabulousimage")).getUrl());
        v.click("fabulousimage");
        v.click("fabulousimage");
        List<DynamicObject> likes = MemoryStore.rows("gl_fabulous");
        assertEquals(1, likes.size());
        assertEquals(List.of(2L, 1L), List.of(likes.get(0).getLong("user"), likes.get(0).getLong("creator")));
        assertEquals("1", label(v, "fabulous"));
        assertEquals(PRAISED, ((Image) v.getControl("fabulousimage")).getUrl());
        assertEquals(PRAISED, ((Image) load(501, OperationStatus.EDIT).getControl("fabulousimage")).getUrl());
    }
}
