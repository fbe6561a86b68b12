/*
 * Tests for the intelligent-execution scheme dialog "iep_intellexecschemaoper", driven through
 * TestHost. setUp resets the host and seeds a preset amount filter for demo_bill's audit. open
 * passes a status and initdata built from key-value pairs. saved prefixes app1, demo_bill and an
 * operation and opens in "modify". The tests check grid rows, the batch-size property's range,
 * default and visibility, group-by fields, messages and the returned map, while editing fields and
 * clicking buttons.
 */
package kd.fi.iep.formplugin;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.IntegerProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormView;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.fi.iep.TestHost;
import kd.fi.iep.info.DynamicParamModel;

class IntellExceSchemaOperPluginTest {
    /**
     * Expected message whenever the preset amount row has been emptied or changed.
     */
    private static final String PRESET_GONE = "系统预置的前置条件不允许修改或删除，必须包含（条件：“金额 大于 100”）。";

    @BeforeEach
    void setUp() {
        TestHost.reset();
        // demo_bill's audit has the preset amount > 100
        MemoryStore.insert("gl_intelloper_filter", "[{id:1,bussiness:'demo_bill',hash:"
                + DynamicParamModel.getUniqueKey("app1", "demo_bill", "audit").hashCode()
                + ",datafilter_tag:'{\"filterRow\":[{\"compareType\":\"68\",\"fieldName\":\"amount\",\"value\":[{\"value\":\"100\"}]}]}'}]");
    }

    private static FormView open(String oper, Object... init) {
        Map<String, Object> data = new HashMap<>();
        // Arguments are read in pairs. An odd count throws ArrayIndexOutOfBoundsException at
        // init[i + 1].
        for (int i = 0; i < init.length; i += 2) {
            data.put((String) init[i], init[i + 1]);
        }
        return TestHost.open(TestHost.param("iep_intellexecschemaoper", "oper", oper, "initdata", data));
    }

    private static FormView saved(String oper, Object... more) {
        // Extra pairs are appended after the defaults, so a repeated key in more overwrites the
        // default in open's loop.
        Object[] init = {"appid", "app1", "bussiness", "demo_bill", "oper", oper};
        Object[] all = new Object[init.length + more.length];
        System.arraycopy(init, 0, all, 0, init.length);
        System.arraycopy(more, 0, all, init.length, more.length);
        return open("modify", all);
    }

    private static List<SimpleFilterRow> rows(FormView v) {
        return ((FilterGrid) v.getControl("filtergridap")).getFilterGridState().getFilterCondition().getFilterRow();
    }

    private static String grid(FormView v) {
        // Renders rows as "field type [values]" joined by "; ", for example "billstatus 105 [C]"
        // for one row.
        return rows(v).stream().map(r -> r.getFieldName() + " " + r.getCompareType() + " "
                + r.getValue().stream().map(FilterValue::getValue).collect(Collectors.toList())).collect(Collectors.joining("; "));
    }

    private static Object val(FormView v, String field) {
        return v.getModel().getValue(field);
    }

    private static IntegerProp batchSize(FormView v) {
        // The batch-size field's IntegerProp, whose data scope and default are expected to change
        // with the chosen operation.
        return (IntegerProp) ((FieldEdit) v.getControl("eachbatchsize")).getProperty();
    }

    @Test
    void I1_openRestoresTheSavedOperation() {
        // The parameter is defined for generatevoucher, while the saved oper is buildvoucher. The
        // test expects the dialog to show generatevoucher and restore p1 as 7L.
        MemoryStore.insert("gl_intelloper_param",
                "[{id:1,bizapp:'app1',bussiness:'demo_bill',oper:'generatevoucher',entryentity:[{number:'p1',type:'bigint'}]}]");
        FormView v = saved("buildvoucher", "remark", "r", "issingle", true, "eachbatchsize", 20000,
                "groupbyscoll", "billno,entryentity.qty", "param", Map.of("app1_demo_bill_generatevoucherp1", 7),
                "datafilter", "{\"filterRow\":[{\"compareType\":\"105\",\"fieldName\":\"billstatus\",\"value\":[{\"value\":\"C\"}]}]}");
        assertFalse(v.isEnabled("bizapp"));
        Map<Object, Object> columns = ((FilterGrid) v.getControl("filtergridap")).getFilterColumns().stream()
                .collect(Collectors.toMap(c -> c.get("fieldName"), c -> c.get("fieldCaption")));
        assertEquals(List.of("组织名称", "数量"), List.of(columns.get("org.name"), columns.get("entryentity.qty")));
        assertEquals(7L, v.getShownView("gl_intellfoper_param").getModel().getValue("app1_demo_bill_generatevoucherp1"));
        // groupbys holds the captions of the keys in groupbyscoll, in the same order: billno gives
        // 单据编号 and entryentity.qty gives 数量.
        assertEquals(List.of("generatevoucher", "r", true, 20000, "billno,entryentity.qty", "单据编号,数量"),
                List.of(val(v, "oper"), val(v, "remark"), val(v, "issingle"), val(v, "eachbatchsize"), val(v, "groupbyscoll"), val(v, "groupbys")));
        assertEquals("billstatus 105 [C]", grid(v));
        // For generatevoucher the range is [10000,100000] with default 10000, and the control
        // metadata's min is 10000 as a BigDecimal.
        assertEquals("[10000,100000]", batchSize(v).getDataScope());
        assertEquals(10000, batchSize(v).getDefaultValue());
        assertEquals(new BigDecimal(10000), ((Map<?, ?>) v.controlMetadata.get("eachbatchsize").get("item")).get("min"));
        assertTrue(v.isVisible("eachbatchsize") && v.isVisible("groupbys"));
        // another operation: [1,1000], a saved 10000 becomes 50, shown when the object's parameter enables it
        MemoryStore.insert("fa_billparam", "[{id:1,number:'fi.iep.formplugin.enableeachbatchsize',value:'true',entity:'demo_bill',org:0,depreuse:0}]");
        // For save the range is [1,1000]. A saved 10000 falls outside it and is expected as 50,
        // the same value audit shows in I2.
        v = saved("save", "eachbatchsize", 10000);
        assertEquals("[1,1000]", batchSize(v).getDataScope());
        assertEquals(50, val(v, "eachbatchsize"));
        assertTrue(v.isVisible("eachbatchsize") && v.isVisible("groupbys"));
        // without oper nothing is restored and batch size and group-bys are hidden
        v = TestHost.open(TestHost.param("iep_intellexecschemaoper", "initdata", Map.of("appid", "app1")));
        assertNull(val(v, "bizapp"));
        assertFalse(v.isVisible("eachbatchsize") || v.isVisible("groupbys"));
    }

    @Test
    void I2_editsResetTheDependentFields() {
        FormView v = open("add");
        v.setValue("bizapp", "app1");
        v.setValue("bussiness", "demo_bill");
        v.setValue("oper", "save");
        // Each operation rebuilds the grid. Audit puts the preset amount row first and changes the
        // billstatus value.
        assertEquals("billstatus 105 [A]; amount 67 []; billno 67 []", grid(v));
        v.setValue("oper", "audit");
        assertEquals("amount 68 [100]; billstatus 105 [B]; billno 67 []", grid(v));
        // Audit resets the batch size to 50 and, with no enabling parameter in this test, hides it
        // and the group-bys. generatevoucher shows both with 10000.
        assertEquals(50, val(v, "eachbatchsize"));
        assertFalse(v.isVisible("eachbatchsize") || v.isVisible("groupbys"));
        v.setValue("oper", "generatevoucher");
        assertEquals("billstatus 105 [C]; amount 67 []; billno 67 []", grid(v));
        assertEquals(10000, val(v, "eachbatchsize"));
        assertTrue(v.isVisible("eachbatchsize") && v.isVisible("groupbys"));
        v.setValue("groupbyscoll", "billno");
        v.setValue("groupbys", "单据编号");
        // Clearing the captions also clears the stored keys.
        v.setValue("groupbys", "");
        assertEquals("", val(v, "groupbyscoll"));
        v.setValue("groupbyscoll", "billno");
        v.setValue("groupbys", "单据编号");
        // Changing the business clears the grid and the group-bys and hides them. Changing the app
        // also clears the business.
        v.setValue("bussiness", "demo_target");
        assertEquals("", grid(v));
        assertEquals(List.of("", ""), List.of(val(v, "groupbyscoll"), val(v, "groupbys")));
        assertFalse(v.isVisible("eachbatchsize") || v.isVisible("groupbys"));
        v.setValue("groupbyscoll", "billno");
        v.setValue("groupbys", "单据编号");
        v.setValue("bizapp", "app2");
        assertNull(val(v, "bussiness"));
        assertEquals(List.of("", ""), List.of(val(v, "groupbyscoll"), val(v, "groupbys")));
        assertEquals("[demo_basedata=Demo Data]", ((ComboEdit) v.getControl("bussiness")).getComboItems().toString());
    }

    @Test
    void I3_okRefusesEachGapThenReturnsTheMap() {
        MemoryStore.insert("gl_intelloper_param",
                "[{id:1,bizapp:'app1',bussiness:'demo_bill',oper:'audit',entryentity:[{number:'p1',name:'参数一',type:'text'}]}]");
        // Each click below hits one gap, and v.messages records them in the order asserted further
        // down.
        FormView v = open("add");
        v.click("btnok");
        v.setValue("bizapp", "app1");
        v.click("btnok");
        v.setValue("bussiness", "demo_bill");
        v.setValue("oper", "audit");
        rows(v).forEach(r -> r.getValue().clear());
        v.click("btnok");
        // Switching to save and back rebuilds the audit rows, restoring the preset value 100 that
        // the previous step cleared.
        v.setValue("oper", "save");
        v.setValue("oper", "audit");
        rows(v).get(0).getValue().get(0).setValue("50");
        v.click("btnok");
        rows(v).get(0).getValue().get(0).setValue("100");
        // Rows are amount, billstatus, billno, so index 1 is billstatus. Adding it back puts it
        // last.
        SimpleFilterRow status = rows(v).remove(1);
        v.click("btnok");
        rows(v).add(status);
        // The order is now amount, billno, billstatus, so index 1 is billno.
        SimpleFilterRow billno = rows(v).remove(1);
        v.click("btnok");
        rows(v).add(billno);
        v.setValue("eachbatchsize", 1001);
        v.click("btnok");
        v.setValue("eachbatchsize", 1000);
        v.setValue("groupbyscoll", "a,b,c,d,e,f,g,h,i,j,k");
        v.click("btnok");
        v.setValue("groupbyscoll", "billno");
        v.setValue("oper", null);
        v.click("btnok");
        assertEquals(List.of("业务应用不能为空。", "“业务类型”不能为空。", PRESET_GONE, PRESET_GONE,
                "业务类型是单据，过滤条件必需包含单据状态字段。", "业务对象的方案查询中的必录条件必须包含（条件：“编号”）。",
                "每批执行条数的值1001超出限定范围(0,1000]。", "选择的分组字段不能超过“10”个。", "执行操作不能为空。"), v.messages);
        v.setValue("oper", "generatevoucher");
        // generatevoucher allows up to 100000. This tenth message sits at index 9.
        v.setValue("eachbatchsize", 100001);
        v.click("btnok");
        assertEquals("每批执行条数的值100001超出限定范围(0,100000]。", v.messages.get(9));
        v.setValue("oper", "audit");
        v.setValue("groupbyscoll", "billno");
        v.getShownView("gl_intellfoper_param").setValue("app1_demo_bill_auditp1", "x");
        v.click("btnok");
        Map<?, ?> data = (Map<?, ?>) v.returnData;
        // eachbatchsize is 50, not the 1000 set earlier, because switching oper back to audit
        // reset it to audit's default.
        assertEquals(List.of("app1", Map.of("audit", "审核"), 50, "billno", Map.of("app1_demo_bill_auditp1", "x")),
                List.of(data.get("bizapp"), data.get("oper"), data.get("eachbatchsize"), data.get("groupbyscoll"), data.get("operParam")));
        assertTrue(data.get("datafilter").toString().contains("\"fieldName\":\"amount\""));
        assertTrue(v.closed && v.errors.isEmpty());
        // a saved entry-field row is refused while the parameter restricts the operation to header fields
        MemoryStore.insert("fa_billparam_type", "[{id:1,number:'fi.iep.intell.iscommonoperincludeentryfield',name:'仅表头字段'}]");
        v = saved("save", "datafilter", "{\"filterRow\":[{\"compareType\":\"105\",\"fieldName\":\"billstatus\",\"value\":[{\"value\":\"A\"}]},"
                + "{\"compareType\":\"67\",\"fieldName\":\"billno\"},{\"compareType\":\"67\",\"fieldName\":\"amount\"},"
                + "{\"compareType\":\"67\",\"fieldName\":\"entryentity.qty\",\"value\":[{\"value\":\"5\"}]}]}");
        v.click("btnok");
        assertEquals(List.of("已开启“仅表头字段”参数，当前执行操作不允许配置分录字段“数量”。"), v.messages);
        assertFalse(v.closed);
    }

    @Test
    void I4_groupBysArePickedFromTheFields() {
        FormView v = saved("generatevoucher", "groupbyscoll", "billno");
        // Clicking groupbys opens bos_fieldpicker with the saved keys marked as selected. Closing
        // it with "billno,amount" sets both the keys and their captions.
        v.click("groupbys");
        FormShowParameter picker = v.shownForms.get(v.shownForms.size() - 1);
        assertEquals("bos_fieldpicker", picker.getFormId());
        assertEquals(List.of("billno"), ((List<Map<String, Object>>) picker.getCustomParam("fields")).stream()
                .filter(f -> (Boolean) f.get("selected")).map(f -> f.get("key")).collect(Collectors.toList()));
        v.closeShownForm(picker, "billno,amount");
        assertEquals(List.of("billno,amount", "单据编号,金额"), List.of(val(v, "groupbyscoll"), val(v, "groupbys")));
    }

    @Test
    void I5_tipsToggleAndCancelCloses() {
        FormView v = open("add");
        // The tip links swap visibility with the tip panel flexpanelap13.
        v.click("opentips");
        assertTrue(v.isVisible("closetips") && v.isVisible("flexpanelap13") && !v.isVisible("opentips"));
        v.click("closetips");
        assertTrue(!v.isVisible("closetips") && !v.isVisible("flexpanelap13") && v.isVisible("opentips"));
        v.click("btncancel");
        assertTrue(v.closed);
        assertNull(v.returnData);
    }

    @Test
    void I6_lookups() {
        FormView v = saved("save", "datafilter", "{\"filterRow\":[{\"compareType\":\"67\",\"fieldName\":\"org.number\",\"value\":[{\"value\":\"o1\"}]}]}");
        // As in the event-scheme dialog, the app lookup includes undeployed apps and its filters
        // select only app1.
        ListShowParameter apps = (ListShowParameter) ((BasedataEdit) v.getControl("bizapp")).openF7().getFormShowParameter();
        assertEquals(false, apps.getCustomParam("onlydeployed"));
        assertEquals(List.of("app1"), MemoryStore.query("bos_devportal_bizapp", apps.getListFilterParameter().getQFilters()
                .toArray(new QFilter[0])).stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
        FilterGrid grid = v.getControl("filtergridap");
        // The saved org.number row limits the customer lookup.
        assertEquals("[org.number = 'o1']", grid.openF7("customer.number", "bos_adminorg").getCustomQFilters().toString());
        ListSelectedRowCollection picked = new ListSelectedRowCollection();
        for (int i = 0; i <= 2000; i++) {
            picked.add(new ListSelectedRow(i));
        }
        assertEquals("最多只允许选择2000个，请缩小选择范围。", assertThrows(KDBizException.class, () -> grid.closeF7(picked)).getMessage());
        picked.remove(0);
        grid.closeF7(picked);
        MemoryStore.insert("fa_billparam", "[{id:2,number:'fi.iep.intell.basedata.f7selectlimitsize',value:'3'}]");
        // After remove(0), clearing from index 4 leaves four rows, which exceeds the limit of 3
        // set in fa_billparam.
        picked.subList(4, picked.size()).clear();
        assertThrows(KDBizException.class, () -> grid.closeF7(picked));
    }
}
