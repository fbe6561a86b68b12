/*
 * Tests for the event-scheme operation dialog "iep_eventexecshemaoper", driven through TestHost.
 * Each test opens the form with a status and an initdata map, then sets values, clicks buttons or
 * opens lookups. It then checks the model, the combo items, the filter-grid rows, the embedded
 * parameter form, the collected messages and the returned data. setUp resets the host and seeds
 * MemoryStore with two rows: a preset filter for demo_bill's audit, keyed by the hash of the
 * operation's unique key, and a parameter definition holding one required bigint entry "size". The
 * cond and json helpers build conditions and their JSON text in one way, so saved and returned
 * filter strings can be compared as plain text.
 */
package kd.fi.iep.formplugin;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.domainmodel.DomainModelBinder;
import kd.bos.metadata.domainmodel.DomainModelType;
import kd.bos.mvc.FormView;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.fi.iep.TestHost;
import kd.fi.iep.info.DynamicParamModel;

class EventSchemaOperPluginTest {
    private static final String PARAM = "gl_intellfoper_param";
    /**
     * Appending the parameter number "size" to the operation's unique key gives the field key used
     * in the parameter sub-form PARAM and in the returned operParam map.
     */
    private static final String KEY = DynamicParamModel.getUniqueKey("app1", "demo_bill", "audit") + "size";

    @BeforeEach
    void setUp() {
        TestHost.reset();
        // The preset row is tied to app1/demo_bill/audit only through this hash. O2 relies on it:
        // switching the operation to save empties the grid.
        int hash = DynamicParamModel.getUniqueKey("app1", "demo_bill", "audit").hashCode();
        // The preset condition is stored through json(), so its text has the same shape as the
        // conditions the grid holds and returns.
        MemoryStore.insert("gl_intelloper_filter", "[{'id':1,'bussiness':'demo_bill','hash':" + hash
                + ",'datafilter_tag':" + JSON.toJSONString(json(cond("billstatus", "C"))) + "}]");
        // One required bigint parameter, "size". O3 expects the required-parameter error until it
        // is filled in.
        MemoryStore.insert("gl_intelloper_param", "[{'id':1,'bizapp':'app1','bussiness':'demo_bill','oper':'audit',"
                + "'entryentity':[{'number':'size','name':'批量','type':'bigint','mustinput':true}]}]");
    }

    /** A condition of "field = value" rows, as the grid holds it. */
    private static FilterCondition cond(String... fieldValues) {
        FilterCondition fc = new FilterCondition();
        // Arguments are read in pairs. For example, cond("billstatus", "C", "billno", "X1") builds
        // two rows. An odd count throws ArrayIndexOutOfBoundsException at fieldValues[i + 1].
        for (int i = 0; i < fieldValues.length; i += 2) {
            SimpleFilterRow row = new SimpleFilterRow();
            row.setFieldName(fieldValues[i]);
            // Every row gets compare type "67", which is why the expected row strings all carry
            // 67.
            row.setCompareType("67");
            row.getValue().add(new FilterValue(fieldValues[i + 1]));
            fc.getFilterRow().add(row);
        }
        return fc;
    }

    /** The condition as JSON, serialized as the plug-in does. */
    private static String json(FilterCondition fc) {
        // O3 compares datafilter strings as text, so a change to the binder or serializer here
        // changes every expected value built from json().
        DcJsonSerializer ser = new DcJsonSerializer(new DomainModelBinder(DomainModelType.getDomainModelType("DynamicFormModel", false)));
        return SerializationUtils.toJsonString(ser.serializeToMap(fc, null));
    }

    /** The scheme form's initdata for demo_bill's audit after demo_target, with overrides. */
    private static Map<String, Object> init(Object... kv) {
        // The defaults are copied into a HashMap because Map.of is immutable. Overrides then
        // replace defaults, so init("oper", "save") swaps "audit" for "save".
        Map<String, Object> init = new HashMap<>(Map.of("appid", "app1", "srcapp", "app1", "srcbussiness", "demo_target",
                "bussiness", "demo_bill", "oper", "audit", "entryIndex", 0));
        for (int i = 0; i < kv.length; i += 2) {
            init.put((String) kv[i], kv[i + 1]);
        }
        return init;
    }

    private static FormView open(String status, Map<String, Object> init) {
        // The status travels as the "oper" show parameter. O1 shows that "modify" disables the
        // identity fields and "add" leaves them editable.
        return TestHost.open(TestHost.param("iep_eventexecshemaoper", "oper", status, "initdata", init));
    }

    private static FilterGrid grid(FormView v) {
        return v.getControl("filtergridap");
    }

    private static String rows(FormView v) {
        // Assertions compare the toString of the grid's row list, with each row printed as field,
        // compare type, values and a trailing number.
        return grid(v).getFilterGridState().getFilterCondition().getFilterRow().toString();
    }

    private static List<String> items(FormView v, String key) {
        // Returns the combo item values, not their captions, in the order the control lists them.
        return ((ComboEdit) v.getControl(key)).getComboItems().stream().map(ComboItem::getValue).collect(Collectors.toList());
    }

    @Test
    void O1_openFillsTheDialogFromItsInitdata() {
        // In modify mode the dialog restores the full initdata, including relation type, field
        // mapping, remark, saved filter and a parameter value of 500.
        FormView v = open("modify", init("entryIndex", 1, "relationtype", "customDown", "srcfield", "billno",
                "targetfield", "srcid", "remark", "r1", "datafilter", json(cond("billstatus", "C", "billno", "X1")),
                "param", Map.of(KEY, 500)));
        assertEquals("app1", ((DynamicObject) v.getModel().getValue("bizapp")).getPkValue());
        assertEquals(List.of("demo_bill", "demo_target"), items(v, "bussiness"));
        assertEquals(List.of("save", "audit", "generatevoucher", "push"), items(v, "oper"));
        assertEquals(List.of("audit", "r1", "customDown", "billno", "srcid"), List.of(v.getModel().getValue("oper"),
                v.getModel().getValue("remark"), v.getModel().getValue("relationtype"),
                v.getModel().getValue("srcfield"), v.getModel().getValue("targetfield")));
        // The filter columns come from demo_bill's fields, including an entry field and the
        // properties of base-data references.
        assertEquals(Map.of("billno", "编号", "billstatus", "状态", "org.name", "组织名称", "amount", "金额",
                "customer.number", "客户编码", "entryentity.qty", "数量"), grid(v).getFilterColumns().stream()
                .collect(Collectors.toMap(c -> c.get("fieldName"), c -> c.get("fieldCaption"))));
        // The preset billstatus row comes first, followed by the saved billno row.
        assertEquals("[billstatus 67 [C] 0, billno 67 [X1] 0]", rows(v));
        assertEquals(List.of("id", "billno"), items(v, "srcfield"));
        // Under customDown the srcfield list is short and the targetfield list is long. The add
        // case below with customUp shows the two lists the other way round.
        assertEquals(List.of("id", "billno", "srcid", "entryentity.material"), items(v, "targetfield"));
        // The int 500 from initdata is read back as 500L, because the parameter is typed bigint.
        assertEquals(500L, v.getShownView(PARAM).getModel().getValue(KEY));
        // The parameter form opens inside the flexpanelparam container.
        assertEquals("flexpanelparam", v.shownForms.get(0).getOpenStyle().getTargetKey());
        assertTrue(v.isVisible("relationtype") && v.isVisible("srcfield") && v.isVisible("targetfield"));
        // In modify mode these five keys are disabled, while oper and remark are not checked here.
        for (String key : List.of("bizapp", "bussiness", "relationtype", "srcfield", "targetfield")) {
            assertFalse(v.isEnabled(key), key);
        }

        // With no datafilter in initdata, the grid still starts with the preset row alone.
        v = open("add", init("relationtype", "customUp"));
        assertEquals("[billstatus 67 [C] 0]", rows(v));
        assertEquals(List.of("id", "billno", "srcbill", "entryentity.srcentryid"), items(v, "srcfield"));
        assertEquals(List.of("id", "billno"), items(v, "targetfield"));
        assertNull(v.getShownView(PARAM).getModel().getValue(KEY));
        assertTrue(v.isEnabled("bizapp") && v.isEnabled("bussiness") && v.isEnabled("relationtype"));

        // Without a status nothing is restored, no parameter form is shown and the relation type
        // is hidden.
        v = TestHost.open(TestHost.param("iep_eventexecshemaoper", "initdata", init()));
        assertNull(v.getModel().getValue("bizapp"));
        assertNull(v.getModel().getValue("bussiness"));
        assertTrue(v.shownForms.isEmpty());
        assertFalse(v.isVisible("relationtype"));
    }

    @Test
    void O2_editsKeepTheDialogInStep() {
        FormView v = open("add", init());
        // Save has neither a preset nor a parameter definition, so the grid empties and the KEY
        // property disappears. Going back to audit restores both.
        v.setValue("oper", "save");
        assertEquals("[]", rows(v));
        assertNull(v.getShownView(PARAM).getModel().getProperty(KEY));
        v.setValue("oper", "audit");
        assertEquals("[billstatus 67 [C] 0]", rows(v));
        assertNotNull(v.getShownView(PARAM).getModel().getProperty(KEY));

        v.setValue("relationtype", "customDown");
        assertTrue(v.isVisible("srcfield") && v.isVisible("targetfield"));
        assertEquals(List.of("id", "billno"), items(v, "srcfield"));
        assertEquals(List.of("id", "billno", "srcid", "entryentity.material"), items(v, "targetfield"));
        v.setValue("srcfield", "billno");
        // A relation type other than the custom ones clears srcfield and hides the field mapping.
        v.setValue("relationtype", "up");
        assertNull(v.getModel().getValue("srcfield"));
        assertFalse(v.isVisible("srcfield"));

        // demo_target is the srcbussiness in init(). Choosing it clears the operation, narrows the
        // operation list, resets the relation type to an empty string and hides it.
        v.setValue("bussiness", "demo_target");
        assertEquals("[]", rows(v));
        assertNull(v.getModel().getValue("oper"));
        assertEquals(List.of("save", "audit"), items(v, "oper"));
        assertEquals("", v.getModel().getValue("relationtype"));
        assertFalse(v.isVisible("relationtype"));

        // Changing the app clears the business and leaves the operation list empty until a
        // business is chosen again.
        v.setValue("bizapp", "app2");
        assertNull(v.getModel().getValue("bussiness"));
        assertEquals(List.of("demo_basedata"), items(v, "bussiness"));
        assertEquals(List.of(), items(v, "oper"));
        v.setValue("bussiness", "demo_basedata");
        assertTrue(v.isVisible("relationtype"));
        // srcfield stays hidden because the relation type is still empty after the earlier reset.
        assertFalse(v.isVisible("srcfield"));
    }

    @Test
    void O3_okRefusesAnIncompleteDialogAndReturnsAValidOne() {
        FormView v = open("add", init("relationtype", "customUp"));
        String preset = "系统预置的前置条件不允许修改或删除，必须包含（条件：“单据状态 等于 C”）。";
        // Each OK appends at most one message. A changed preset value, an empty grid, and a valid
        // filter without the customUp field mapping give the first three entries in order.
        grid(v).SetValue(cond("billstatus", "A"));
        v.click("btnok");
        grid(v).SetValue(new FilterCondition());
        v.click("btnok");
        grid(v).SetValue(cond("billstatus", "C", "billno", "X1"));
        v.click("btnok");
        assertEquals(List.of(preset, preset, "自定义关系类型下，业务属性和前序业务属性不能为空。"), v.messages);
        v.setValue("srcfield", "srcbill");
        v.setValue("targetfield", "id");
        // The missing required parameter is reported through v.errors, not v.messages, and the
        // dialog stays open.
        v.click("btnok");
        assertEquals(List.of("参数“批量”为必填参数，请填写。"), v.errors);
        assertFalse(v.closed);

        // Setting 7 satisfies the parameter; it is returned as 7L in operParam.
        v.getShownView(PARAM).setValue(KEY, 7);
        v.click("btnok");
        assertTrue(v.closed);
        Map<?, ?> data = (Map<?, ?>) v.returnData;
        assertEquals("app1", data.get("bizapp"));
        assertArrayEquals(new String[] {"demo_bill", "demo_bill", "演示单据"}, (String[]) data.get("bussiness"));
        assertEquals(Map.of("audit", "审核"), data.get("oper"));
        assertEquals(List.of("customUp", "srcbill", "id"), List.of(data.get("relationtype"), data.get("srcfield"), data.get("targetfield")));
        assertEquals(json(cond("billstatus", "C", "billno", "X1")), data.get("datafilter"));
        assertEquals(Map.of(KEY, 7L), data.get("operParam"));

        // With the init() defaults, only the relation type is missing. Clearing oper, then
        // bussiness, then bizapp before each click makes each OK report the next field up.
        v = open("add", init());
        v.click("btnok");
        v.setValue("oper", null);
        v.click("btnok");
        v.setValue("bussiness", null);
        v.click("btnok");
        v.setValue("bizapp", null);
        v.click("btnok");
        assertEquals(List.of("关系类型不能为空。", "执行操作不能为空。", "“业务类型”不能为空。", "业务应用不能为空。"), v.messages);
        // Cancel closes the dialog without return data.
        v.click("btncancel");
        assertTrue(v.closed);
        assertNull(v.returnData);
    }

    @Test
    void O3_theSourceObjectNeedsNoRelationTypeAndAnEmptyGridNoFilter() {
        // Here the business equals srcbussiness and save has no preset or parameter. OK succeeds
        // without a relation type, omits datafilter for the empty grid and returns an empty
        // operParam.
        FormView v = open("add", init("srcbussiness", "demo_bill", "oper", "save"));
        assertFalse(v.isVisible("relationtype"));
        v.click("btnok");
        assertTrue(v.closed);
        Map<?, ?> data = (Map<?, ?>) v.returnData;
        assertFalse(data.containsKey("datafilter"));
        assertEquals(Map.of("save", "保存"), data.get("oper"));
        assertEquals(Map.of(), data.get("operParam"));
    }

    @Test
    void O4_lookupsAreFiltered() {
        FormView v = open("add", init());
        // The app lookup asks for undeployed apps too. Running its filters against the store
        // selects only app1.
        BeforeF7SelectEvent evt = ((BasedataEdit) v.getControl("bizapp")).openF7();
        ListShowParameter sp = (ListShowParameter) evt.getFormShowParameter();
        assertEquals(false, sp.getCustomParams().get("onlydeployed"));
        List<QFilter> filters = sp.getListFilterParameter().getQFilters();
        assertEquals(List.of("app1"), MemoryStore.query("bos_devportal_bizapp", filters.toArray(new QFilter[0]))
                .stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));

        // A grid row on org.number limits the customer lookup to that org, while the org lookup
        // gets no custom filter.
        grid(v).SetValue(cond("billno", "X1", "org.number", "d1"));
        assertEquals("[org.number = 'd1']", grid(v).openF7("customer.number", "bos_adminorg").getCustomQFilters().toString());
        assertEquals("[]", grid(v).openF7("org.name", "bos_org").getCustomQFilters().toString());

        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        // 2001 selected rows exceed the default limit of 2000. After removing one, 2000 rows pass,
        // but once fa_billparam sets the limit to 1999 the same 2000 rows are refused.
        for (int i = 0; i < 2001; i++) {
            rows.add(new ListSelectedRow(i));
        }
        assertEquals("最多只允许选择2000个，请缩小选择范围。", assertThrows(KDBizException.class, () -> grid(v).closeF7(rows)).getMessage());
        rows.remove(0);
        grid(v).closeF7(rows);
        MemoryStore.insert("fa_billparam", "[{'id':1,'number':'fi.iep.intell.basedata.f7selectlimitsize','value':'1999'}]");
        assertThrows(KDBizException.class, () -> grid(v).closeF7(rows));
    }
}
