/*
 * Backs a dialog where the user picks a business application, a business type (an entity number),
 * an operation to run, an optional relation to a preceding business type and a data filter, and
 * then returns these choices to the calling page. On open, afterCreateNewData reads the custom
 * params "oper" and "initdata". It uses them to prefill fields, fill the operation and field
 * combos, rebuild the filter grid and embed a parameter sub-form through showOperParam, whose page
 * id is cached under paramPageId. afterBindData then restores any saved filter into the grid.
 * propertyChanged keeps the dependent fields, the filter grid and the parameter form in step while
 * the user edits. On OK, checkFilter compares the grid with the preset filters stored in
 * gl_intelloper_filter. After that, returnDataToParentAndClose validates the fields, gathers the
 * serialized filter and the parameter values, and hands the map back.
 */
package kd.fi.iep.formplugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.EntryType;
import kd.bos.entity.GetFilterFieldsParameter;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.DefaultFilterValueSetter;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterResult;
import kd.bos.entity.filter.FilterRow;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.TextAreaProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.fa.business.util.FiBillParamUtil;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.FilterGridF7CloseCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.domainmodel.DomainModelBinder;
import kd.bos.metadata.domainmodel.DomainModelType;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.service.TimeService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserService;
import kd.fi.iep.dao.FormDesignDao;
import kd.fi.iep.info.DynamicParamModel;
import kd.fi.iep.info.ParamEntry;
import kd.fi.iep.util.IntellExecSchemaUtil;

//事件方案 事件执行
public class EventSchemaOperPlugin extends AbstractFormPlugin implements ClickListener{
    //参数设置
    private static final String PARAM_PAGEID="paramPageId";
    /**
     * Wires the OK and cancel buttons and three listeners. The two F7 listeners run each time a
     * lookup opens, so their filters are rebuilt from the current grid and model state on every
     * call.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btncancel","btnok");
        BasedataEdit bizapp = this.getControl("bizapp");
        // Before the application lookup opens, the onlydeployed custom param asks the list to
        // include undeployed applications, and a "not like %ext%" filter drops every application
        // whose number contains "ext".
        bizapp.addBeforeF7SelectListener(evt->{
            ListShowParameter sp = (ListShowParameter)evt.getFormShowParameter();
            sp.getCustomParams().put("onlydeployed",false);
            ListFilterParameter listFilterParameter = sp.getListFilterParameter();
            List<QFilter> qFilters = listFilterParameter.getQFilters();
            qFilters.add(new QFilter("number", "not like", "%ext%"));
        });
        FilterGrid filterGrid = this.getView().getControl("filtergridap");
        //为过滤表上下文的基础资料添加级联
        filterGrid.addBeforeF7SelectListener(evt->{
            // Cascading lookup filter. The grid's entity number and the first segment of the field
            // name (for example "org.name" gives "org") select the base-data filter metadata
            // declared on that field. When such metadata exists, FilterBuilder resolves it against
            // the referenced entity type, FilterGridValueSetter supplies the values from the grid,
            // and the resulting QFilter narrows the lookup list.
            String entityNumber = filterGrid.getEntityNumber();
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(evt.getRefEntityId());
            String fieldName = evt.getFieldName();
            String fName = fieldName.split("\\.")[0];
            FilterCondition filterCondition = EntityMetadataCache.getBaseDataFieldFilterMeta(entityNumber, fName);
            if (filterCondition != null) {
                FilterBuilder builder = new FilterBuilder(entityType, filterCondition, new FilterGridValueSetter(filterGrid), true, null);
                builder.buildFilter();
                QFilter qFilter = builder.getQFilter();
                evt.getCustomQFilters().add(qFilter);
            }
        });
        filterGrid.addFilterGridF7CloseCallBackListeners((FilterGridF7CloseCallBackEvent evt)->{
            // After a multi-select lookup closes, the number of chosen rows is checked against a
            // configurable limit that defaults to 2000 when the parameter is unset. With the
            // default, 2001 rows throws a business exception whose message reports the limit, so
            // the selection is rejected.
            int limitSize = getIntegerValue("fi.iep.intell.basedata.f7selectlimitsize", 2000);
            int size =evt.getRows().size();
            if(size>limitSize) {
                throw new KDBizException(ResManager.loadKDString("最多只允许选择%s个，请缩小选择范围。","GLRptTemplatePlugin_34",
                    "fi-gl-formplugin", new Object[]{limitSize}));
            }
        });
    }

    /**
     * Value source for the FilterBuilder in the cascading lookup. A plain filter row yields its
     * own literal values, while a row whose first value is a "GetValue(" expression takes its
     * values from the grid's current condition.
     */
    static class FilterGridValueSetter extends DefaultFilterValueSetter {
        private FilterGrid filterGrid;

        private FilterGridValueSetter(FilterGrid filterGrid) {
            super();
            this.filterGrid = filterGrid;
        }
        @Override
        public List<Object> getFieldValue(SimpleFilterRow simpleFilterRow) {
            // For an expression row, the first grid row with the same field name supplies its
            // values, mapped to their raw objects. If no grid row matches, null is returned. An
            // empty value list never reaches this branch, because the size check runs before
            // get(0).
            if (simpleFilterRow.getValue().size() > 0 && simpleFilterRow.getValue().get(0).getValue().toString()
                .contains("GetValue(")) {
                List<SimpleFilterRow> filterRow = filterGrid.getFilterGridState().getFilterCondition().getFilterRow();
                String srcName = simpleFilterRow.getFieldName();
                for (SimpleFilterRow row : filterRow) {
                    String fieldName = row.getFieldName();
                    if (srcName.equals(fieldName)) {
                        List<FilterValue> value = row.getValue();
                        return value.stream().map(FilterValue::getValue).collect(Collectors.toList());
                    }
                }
                return null;
            }
            // Ordinary case: each FilterValue's raw value is copied in order, so an empty row
            // gives an empty list rather than null.
            List<Object> value = new ArrayList<>(simpleFilterRow.getValue().size());
            for (FilterValue filterValue : simpleFilterRow.getValue()) {
                value.add(filterValue.getValue());
            }
            return value;
        }
    }

    @Override
    public void click(EventObject evt) {
        // OK runs the preset-filter check first and only then the field validation and return. Any
        // RuntimeException, including the required-parameter errors thrown by storeParamValue, is
        // shown as an error notification and leaves the dialog open. Cancel closes without
        // returning data.
        String key = ((Control)evt.getSource()).getKey();
        if("btnok".equals(key)) {
            try {
                if(checkFilter()) {
                    returnDataToParentAndClose();
                }
            } catch (RuntimeException ex) {
            	this.getView().showErrorNotification(ex.getMessage());
            }
        } else if("btncancel".equals(key)) {
        	this.getView().close();
        }
    }

    private boolean checkFilter() {
        FilterGrid filterGrid = this.getView().getControl("filtergridap");
        //如果上下文的业务类型为空，则不去校验前置条件
        String bussValue = (String)this.getModel().getValue("bussiness");
        if(Objects.isNull(bussValue)){
            return true;
        }
        //校验过滤条件值，包括目标实体是否包含业务类型中系统默认设置的条件
        if(!checkPresetFilter(filterGrid,bussValue)){
            return false;
        }
        return true;
    }

    /**
     * 获取系统内部数据里面的过滤条件，判断保存的时候是否包含
     */
    private boolean checkPresetFilter(FilterGrid filterGrid,String bussValue) {
        // Without an application or an operation there is no key to find presets by, so the check
        // passes.
        DynamicObject appObj = (DynamicObject)this.getModel().getValue("bizapp");
        if(appObj == null) {
            return true;
        }
        String appId = appObj.getString("id");
        Object oper = this.getModel().getValue("oper");
        if(oper == null) {
            return true;
        }

        // Presets are found by the hash code of the unique key built from application id, business
        // type and operation. setDefaultFilter uses the same key, so the conditions enforced here
        // are the ones the grid was prefilled with.
        Integer hash = DynamicParamModel.getUniqueKey(appId, bussValue, oper.toString()).hashCode();
        DataSet filterDataSet = QueryServiceHelper.queryDataSet(
            "gl.intelaccounting.filter",
            "gl_intelloper_filter",
            "bussiness,hash,datafilter_tag",
            new QFilter[] {
                new QFilter("hash", "in", hash)
            }, null);

        // try-with-resources closes the DataSet on every exit, including the early return false
        // from inside the loop.
        try(DataSet ds = filterDataSet) {
            for (Row r : filterDataSet) {
                String datafilterTag = r.getString("datafilter_tag");
                // Each stored row carries a serialized FilterCondition. A row with an empty tag
                // yields null and is skipped.
                FilterCondition filter = getFilter(datafilterTag);
                if (filter != null) {
                    MainEntityType type = EntityMetadataCache.getDataEntityType(bussValue);
                    // The preset is built with user and time services, so conditions that depend
                    // on the current user or date can resolve to concrete values.
                    FilterBuilder filterBuilder = new FilterBuilder(type, filter);
                    filterBuilder.setUserService(new UserService());
                    filterBuilder.setTimeService(new TimeService());
                    filterBuilder.buildFilter(false);

                    // The preset keeps its separate rows, while the user's whole grid condition is
                    // built into one QFilter against the same entity type so the two can be
                    // compared.
                    List<FilterRow> filterRows = filterBuilder.getFilterObject().getFilterRows();
                    FilterCondition filterCondition = filterGrid.getFilterGridState().getFilterCondition();
                    filterBuilder = new FilterBuilder(type, filterCondition);
                    filterBuilder.buildFilter();
                    QFilter qFilterSave = filterBuilder.getFilterObject().getQFilter();

                    // Every preset row's QFilter text must appear inside the string of the user's
                    // combined QFilter. The first missing row shows a message quoting element 1 of
                    // its filter group and fails the check. When the grid builds no QFilter, the
                    // first preset row already counts as missing.
                    for (FilterRow filterRow : filterRows) {
                        FilterResult filterResult = filterRow.getFilterResult();
                        if(qFilterSave != null && qFilterSave.toString().contains(filterResult.getQFilter().toString())){
                            continue;
                        }
                        this.getView().showMessage(String.format(ResManager.loadKDString(
                            "系统预置的前置条件不允许修改或删除，必须包含（条件：“%1$s”）。",
                            "EventSchemaOperPlugin_8", "fi-iep-formplugin"), filterResult.getFilterGroup()[1]));
                        return false;
                    }
                }
            }
        }
        return true;
    }

    private List<Map<String,Object>> getAvailFilterColumns(String formNumber,String entityNumber) {
        //对应列表的过滤字段
        Map<String,Object> fields = getListFilter(formNumber);

        // Column list for the filter grid. It starts from all filterable fields of the entity,
        // including base-data id fields and compare types. filterColumnList then narrows it to the
        // fields the form's list filter declares and relabels them with the list captions.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        //对应实体的全部字段
        GetFilterFieldsParameter getFilterFieldsParameter = new GetFilterFieldsParameter(entityType);
        getFilterFieldsParameter.setNeedBasedataIdField(true);
        getFilterFieldsParameter.setbCompatibleProductMode(false);
        getFilterFieldsParameter.setNeedFieldCompareType(true);
        List<Map<String,Object>> filterColumns = EntityTypeUtil.createFilterColumns(getFilterFieldsParameter);
        filterColumnList(filterColumns, fields);
        return filterColumns;
    }

    private int getIntegerValue(String paramKey, int defaultVal){
        // Reads an integer from a fixed application parameter set through FiBillParamUtil. A null
        // result, meaning the parameter is unset, falls back to defaultVal.
        Integer value = FiBillParamUtil
            .getIntegerValue("83bfebc8000002ac","3815fd11000209ac", paramKey,null);
        return value == null ? defaultVal : value.intValue();
    }

    /**
     * 回传数据并关闭窗口
     *
     */
    @SuppressWarnings("unchecked")
	private void returnDataToParentAndClose() {

        // Validation checks application, business type and operation in that order. It stops at
        // the first empty one, shows a message and returns without closing the dialog.
        IDataModel dataModel = this.getModel();
        DynamicObject appObj =(DynamicObject) dataModel.getValue("bizapp");
        Object bussiness = dataModel.getValue("bussiness");
        Object oper = dataModel.getValue("oper");

        if(appObj == null) {
        	this.getView().showMessage(
                ResManager.loadKDString("业务应用不能为空。",
                    "EventSchemaOperPlugin_0", "fi-iep-formplugin"));
            return;
        } else if(bussiness ==null || StringUtils.isBlank(bussiness)) {
        	this.getView().showMessage(
                ResManager.loadKDString("“业务类型”不能为空。",
                    "EventSchemaOperPlugin_1", "fi-iep-formplugin"));
            return;
        } else if(oper ==null || StringUtils.isBlank(oper)) {
        	this.getView().showMessage(
                ResManager.loadKDString("执行操作不能为空。",
                    "EventSchemaOperPlugin_2", "fi-iep-formplugin"));
            return;
        }else{
            // A relation type is required only when a preceding business type was passed in and
            // differs from the chosen one. For example, srcbussiness "A" with business type "B"
            // needs one, while "A" with "A", or no srcbussiness at all, does not.
            String srcBussinessKey = getSrcBussinessKey();
            String bussValue = String.valueOf(bussiness);
            Object relationtype = dataModel.getValue("relationtype");
            if(srcBussinessKey!=null && !srcBussinessKey.equals(bussValue)){
                if(relationtype == null || StringUtils.isBlank(relationtype)){
                	this.getView().showMessage(
                        ResManager.loadKDString("关系类型不能为空。",
                            "EventSchemaOperPlugin_10", "fi-iep-formplugin"));
                    return;
                }
            }
            // The custom relation types customUp and customDown also require both the source field
            // and the target field to be chosen.
            if("customUp".equals(String.valueOf(relationtype)) || "customDown".equals(String.valueOf(relationtype))){
                Object srcfield = dataModel.getValue("srcfield");
                Object targetfield = dataModel.getValue("targetfield");
                if(srcfield == null || StringUtils.isBlank(srcfield) || targetfield == null || StringUtils.isBlank(targetfield)){
                	this.getView().showMessage(ResManager.loadKDString("自定义关系类型下，业务属性和前序业务属性不能为空。",
                        "EventSchemaOperPlugin_11", "fi-iep-formplugin"));
                    return ;
                }
            }
        }

        Map<String, Object> data = new HashMap<>();

        // The bizapp entry holds the application id. The bussiness entry is a three-element array:
        // the chosen number, its real entity from IntellExecSchemaUtil.getRealEntity, and its form
        // name from FormDesignDao.
        data.put("bizapp", appObj.get("id"));
        data.put("bussiness", new String[]{String.valueOf(bussiness),
            IntellExecSchemaUtil.getRealEntity(String.valueOf(bussiness)),
            FormDesignDao.getFormNameWithPeriodClose(String.valueOf(bussiness), null)});
        String operValue = String.valueOf(oper);
        // oper is returned as a one-entry map from the operation number to its display name, so
        // the caller gets both without another lookup.
        Map<String, String>operRtnMap = new HashMap<>();
        operRtnMap.put(operValue, FormDesignDao.getOperationNameWithVoucher(String.valueOf(bussiness), operValue));
        data.put("oper", operRtnMap);
        //获取备注和过滤数据传入源单
        data.put("remark", dataModel.getValue("remark"));
        data.put("relationtype", dataModel.getValue("relationtype"));
        data.put("targetfield", dataModel.getValue("targetfield"));
        data.put("srcfield", dataModel.getValue("srcfield"));
        //数据过滤数据存储到源单
        getDataFilter(data);
        //获取参数数据
        storeParamValue(data);
        this.getView().returnDataToParent(data);
        this.getView().close();
    }

    /**参数数据存储到data中
     */
    @SuppressWarnings("unchecked")
	private void storeParamValue(Map<String, Object> data) {
        // The parameter sub-form opened by showOperParam is found through the page id cached under
        // paramPageId. Its model is then read one property at a time.
        String pageId = getPageCache().get("paramPageId");
        IFormView paramView = SessionManager.getCurrent().getView(pageId);
        DataEntityPropertyCollection props = paramView.getModel().getDataEntityType().getProperties();
        Iterator<IDataEntityProperty> its = props.iterator();
        IDataEntityProperty prop = null;
        String fieldName = null;
        Map<String, Object> paramMap = new HashMap<>(props.size());
        while(its.hasNext()) {
            prop = its.next();
            fieldName = prop.getName();
            Object value = paramView.getModel().getValue(fieldName);
            // A BigIntProp parameter with a null value always fails. Other FieldProp parameters
            // fail only when marked must-input and null or empty as a string. The thrown message
            // names the parameter's display name.
            if(prop instanceof BigIntProp && value == null){
                throw new RuntimeException(String.format(
                    ResManager.loadKDString("参数“%1$s”为必填参数，请填写。","EventSchemaOperPlugin_3",
                        "fi-iep-formplugin"),prop.getDisplayName()));
            }
            if(prop instanceof FieldProp){
                boolean isMustInput = ((FieldProp)prop).isMustInput();
                if(isMustInput && (value == null || StringUtils.isEmpty(value.toString()))){
                    throw new RuntimeException(String.format(ResManager.loadKDString("参数“%1$s”为必填参数，请填写。","EventSchemaOperPlugin_3",
                        "fi-iep-formplugin"),prop.getDisplayName()));
                }
            }
            // Every property of the parameter form's entity becomes a key of operParam, including
            // those whose value is null.
            paramMap.put(fieldName, value);
        }
        data.put("operParam", paramMap);
    }

    /**
     * 数据过滤数据存储到data中
     * @param data
     */
    @SuppressWarnings("unchecked")
	private void getDataFilter(Map<String, Object> data) {
        // An empty grid adds no datafilter key, so the caller sees no filter rather than an empty
        // one.
        FilterGrid filterGrid = getControl("filterGridap");
        FilterCondition filterCondition = filterGrid.getFilterGridState().getFilterCondition();
        List<SimpleFilterRow> filteList = filterCondition.getFilterRow();
        if(filteList == null || filteList.isEmpty()){
            return;
        }
        //序列化entity===>map
        String modelType = "DynamicFormModel";
        // The condition is serialized to a map with a DcJsonSerializer bound to the
        // DynamicFormModel domain model, with inherit flags written, and then to a JSON string.
        // setDataFilter and getFilter read this same format back.
        DomainModelBinder binder = new DomainModelBinder(DomainModelType.getDomainModelType(modelType, false));
        DcJsonSerializer ser = new DcJsonSerializer(binder);
        binder.setWriteInheritFlag(true);

        Map<String, Object> filterConditionMap = ser.serializeToMap(filterCondition,null);

        //map==>Json
        String filterJson = SerializationUtils.toJsonString(filterConditionMap);
        data.put("datafilter", filterJson);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The relation and custom-field controls start hidden and are only revealed by
        // showOperParam or by later changes to the business type or relation type.
        this.getView().setVisible(false, "relationtype","targetfield","srcfield","comparetype");
        FormShowParameter showParam = this.getView().getFormShowParameter();
        String oper = (String)showParam.getCustomParam("oper");
        // When the oper custom param is blank, the form stays in this bare state. No initdata is
        // read and no parameter form is shown.
        if (StringUtils.isBlank(oper) && !"modify".equals(oper) && !"add".equals(oper)) {
        	this.getView().setVisible(false, "relationtype","targetfield","srcfield","comparetype");
            return;
        }
        // Without initdata there is nothing to prefill, and the parameter form is not loaded here
        // either.
        Map<String, Object> initData = (Map<String, Object>)showParam.getCustomParam("initdata");
        //无初始化数据则无法再获取
        if(initData == null) {
            return;
        }

        IDataModel dataModel = this.getModel();
        //设置业务应用初始化的数据
        Object appId = initData.get("appid");
        // appid is resolved through the cached application lookup. Only when the application is
        // found is bizapp set and the business-type combo filled for that application.
        if(StringUtils.isNotBlank(appId)) {
            DynamicObject appObj = BusinessDataServiceHelper.loadSingleFromCache(appId,"bos_devportal_bizapp");
            if(appObj != null) {
                dataModel.setValue("bizapp", appObj.getPkValue());
                // 设置业务应用对应的业务类型
                IntellExecSchemaUtil.setBussinessComnoByData(appId.toString(),this.getView());
            }
        }
        //设置业务类型的初始化数据
        Object bussiness = initData.get("bussiness");
        // The steps run in order. The business type is set, then setOperComboByData fills the
        // operation combo and returns the entity number used for the grid. initFilterCondition
        // then rebuilds the grid columns with a null operation for the default filter, and only
        // after that is oper set.
        if(StringUtils.isNotBlank(bussiness)) {
            dataModel.setValue("bussiness", bussiness);
            String bussValue = bussiness.toString();
            //设置业务类型对应的执行操作数据
            String entityNumber = IntellExecSchemaUtil.setOperComboByData(bussValue,this.getView());
            //数据过滤未关联实体设置
            initFilterCondition(bussValue,entityNumber,null,null);

            Object opernumber = initData.get("oper");
            if(opernumber != null) {
                dataModel.setValue("oper", opernumber);
            }
            //设置备注的初始化数据
            dataModel.setValue("remark", initData.get("remark"));
            //设置关系类型的初始化数据
            dataModel.setValue("relationtype", initData.get("relationtype"));
            //设置源字段的初始化数据
            dataModel.setValue("srcfield", initData.get("srcfield"));
            dataModel.setValue("targetfield", initData.get("targetfield"));
            //关系类型为自定义时，加载源字段和目标字段数据
            Object relationtype = initData.get("relationtype");
            // For custom relations, both field selectors get their combo items back. In customUp,
            // targetfield lists the current type's key fields and srcfield lists fields of the
            // preceding type. customDown swaps the two roles.
            if("customUp".equals(relationtype) || "customDown".equals(relationtype)){
                String srcBussinessKey = getSrcBussinessKey();
                if("customUp".equals(relationtype)){
                    loadUpstreamFields(bussValue,"targetfield");
                    loadDownstreamFields(srcBussinessKey,bussValue,"srcfield");
                }else{
                    loadUpstreamFields(srcBussinessKey,"srcfield");
                    loadDownstreamFields(bussValue,srcBussinessKey,"targetfield");
                }
            }
        }
        //加载参数
        showOperParam();
    }

    /**
     * 将初始化数据中已保存的过滤条件回显到过滤组件
     */
    @SuppressWarnings("unchecked")
	@Override
    public void afterBindData(EventObject e) {
        // A saved filter JSON in initdata is restored after binding, so it replaces the cleared or
        // default condition the grid received during afterCreateNewData.
        super.afterBindData(e);
        FormShowParameter showParam = this.getView().getFormShowParameter();
        String oper = (String)showParam.getCustomParam("oper");
        Map<String, Object> initData = (Map<String, Object>)showParam.getCustomParam("initdata");
        if(initData != null) {
            Object datafilter = initData.get("datafilter");
            if (datafilter != null && StringUtils.isNotEmpty(String.valueOf(datafilter))) {
                String operValue = (String) this.getModel().getValue("oper");
                setDataFilter(String.valueOf(datafilter), operValue);
            }
        }
    }

    /**
     *
     * 执行操作参数
     */
     @SuppressWarnings("unchecked")
     private void showOperParam() {
         // The parameter form is shown only when both application and business type are set.
         // Parameter definitions come from IntellExecSchemaUtil.getParamList for the three-field
         // filter, and only the first definition is used.
         Object appId = getModel().getValue("bizapp");
         Object bussiness = getModel().getValue("bussiness");
         Object oper = getModel().getValue("oper");
         Map<String, Object> initData = (Map<String, Object>)getView().getFormShowParameter().getCustomParam("initdata");
         Map<String, Object> paramVal = null;
         if(initData != null) {
             Object paramObj = initData.get("param");
             if(paramObj != null) {
                 paramVal = (Map<String, Object>)initData.get("param");
             }
         }

         if(bussiness != null && appId != null) {
             //按业务应用、业务类型和执行操作查询参数配置
             QFilter[] qf = new QFilter[3];
             qf[0] = new QFilter("bizapp", "=", ((DynamicObject)appId).getPkValue());
             qf[1] = new QFilter("bussiness", "=", bussiness);
             qf[2] = new QFilter("oper", "=", oper);

            List<DynamicParamModel> params = IntellExecSchemaUtil.getParamList(qf);

             FormShowParameter para = new FormShowParameter();
             if(params.size() > 0) {
                DynamicParamModel model = params.get(0);
                 //已编辑过的，取配置参数
                 if(paramVal != null && paramVal.size() > 0) {
                     String key = model.getUniqueKey();
                     List<ParamEntry> allParams = model.getParams();
                     for(ParamEntry each:allParams) {
                         Object val = paramVal.get(key + each.getNumber());
                         if(val != null) {
                             each.setParamval(val.toString());
                         }
                     }
                 }

                 // The model is serialized to JSON into operParam, and form gl_intellfoper_param
                 // opens inside container flexpanelparam. With no definitions, an empty
                 // DynamicParamModel is passed so the panel still shows an empty form.
                 para.setFormId("gl_intellfoper_param");
                para.getOpenStyle().setTargetKey("flexpanelparam");
                para.getOpenStyle().setShowType(ShowType.InContainer);
                para.setCustomParam("operParam", SerializationUtils.toJsonString(model));

                 this.getView().showForm(para);
             } else {
                 //没有参数则显示空表单
                 para.setFormId("gl_intellfoper_param");
                 para.getOpenStyle().setTargetKey("flexpanelparam");
                 para.getOpenStyle().setShowType(ShowType.InContainer);
                 para.setCustomParam("operParam", SerializationUtils.toJsonString(new DynamicParamModel()));
                 this.getView().showForm(para);
             }
             //将事件方案执行页面入参的pageid放入弹出框的pageid中，以供业务应用和业务类型字段进行级联清空时，回显信息
             getPageCache().put(PARAM_PAGEID, para.getPageId());
         }

        //只要构造期参数，有一个是从entryIndex>0过来的，那就都要不可改
         int entryIndex = 0;
         // entryIndex must be an Integer when present. Any value other than 0 locks the
         // application, the business type and later the relation controls, so only the first entry
         // can change them.
         if(initData != null) {
             entryIndex = initData.get("entryIndex") != null ? (Integer)initData.get("entryIndex") : 0;
         }
         boolean isFirstEntry = (entryIndex == 0);
         if(!isFirstEntry) {
            ((BasedataEdit)getControl("bizapp")).setEnable(null, false, 0);
             getView().setEnable(false,"bussiness");
         }
         // With no business type, or one equal to the preceding type, the relation controls are
         // hidden. Otherwise relation type is shown, and the source, target and compare-type
         // controls appear only for customUp or customDown.
         String bussValue = (String)getModel().getValue("bussiness");
         if(StringUtils.isEmpty(bussValue)){
            getView().setVisible(false, "relationtype","targetfield","srcfield","comparetype");
         }else{
            String srcBussinessKey = getSrcBussinessKey();
            if(srcBussinessKey!=null && srcBussinessKey.equals(bussValue)){
                getView().setVisible(false, "relationtype","targetfield","srcfield","comparetype");
            }else{
                getView().setVisible(true,"relationtype");
                if(!isFirstEntry){
                    getView().setEnable(false,"relationtype");
                }
                String relationType = (String)this.getModel().getValue("relationtype");
                boolean needCustomFields = "customUp".equals(relationType) || "customDown".equals(relationType);
                getView().setVisible(needCustomFields, "targetfield","srcfield","comparetype");
                if(!isFirstEntry){
                    getView().setEnable(false,"targetfield","srcfield","comparetype");
                }
            }
         }
    }

    /**
     * 设置之前的过滤数据到状态容器
     * @param dataFilter
     * @param oper
     */
    @SuppressWarnings("unchecked")
	private void setDataFilter(String dataFilter, String oper) {
        // Parses JSON written by getDataFilter back into a FilterCondition, using a serializer
        // that knows FilterCondition and SimpleFilterRow. The result is set both as the grid value
        // and as its state; the state is what checkPresetFilter and getDataFilter read.
        Map<String, Object> filterConditionMap = (Map<String, Object>)SerializationUtils.fromJsonString(dataFilter, Map.class);
        List<IDataEntityType> dts = new ArrayList<>();
        dts.add(OrmUtils.getDataEntityType(FilterCondition.class));
        dts.add(OrmUtils.getDataEntityType(SimpleFilterRow.class));
        DcJsonSerializer ser = new DcJsonSerializer(dts);
        FilterCondition filterCondition = (FilterCondition)ser.deserializeFromMap(filterConditionMap, null);

        FilterGrid filterGrid = getControl("filterGridap");
        filterGrid.SetValue(filterCondition);
        //设置状态
        filterGrid.getFilterGridState().setState(filterCondition);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Dispatches by changed field. bizapp refills the business types, relationtype goes to
        // handleRelationtypeChanged, and bussiness and oper are handled inline below.
        String propName = e.getProperty().getName();
         if("bizapp".equals(propName)) {
            //清空业务应用，业务类型也要一起清空掉，无论之前有没有选中
            //设置业务类型对应的业务应用数据
            IntellExecSchemaUtil.setBussinessComnoByData(e,this.getView());
         } else if ("relationtype".equals(propName)) {
            handleRelationtypeChanged(e);
         } else if ("bussiness".equals(propName)) {
             // A cleared business type returns early and leaves the grid and relation fields as
             // they were.
             ChangeData[] cd = e.getChangeSet();
            String number = (String)cd[0].getNewValue();
             if(number == null) {
                 return;
             }
            //清空操作后，将原过滤条件清除
            FilterGrid filterGrid = this.getView().getControl("filtergridap");
            filterGrid.SetValue(new FilterCondition());
            getView().updateView("filtergridap");
            //设置业务类型对应的执行操作数据
            IntellExecSchemaUtil.setOperComboListOperByData(e,this.getView());

            String srcBussinessKey = getSrcBussinessKey();
            if(srcBussinessKey!=null && srcBussinessKey.equals(number)){
                getView().setVisible(false, "relationtype","srcfield","targetfield","comparetype");
                getModel().setValue("relationtype", "");
                getModel().setValue("srcfield", "");
                getModel().setValue("targetfield", "");
            }else{
               getView().setVisible(true,"relationtype");
               getView().setVisible(false, "srcfield","targetfield","comparetype");
               getModel().setValue("relationtype", "");
               getModel().setValue("srcfield", "");
               getModel().setValue("targetfield", "");
            }

         } else if("oper".equals(propName)) {
             // A new operation rebuilds the grid using the business type as both form and entity
             // number, loads that operation's default filter, and reshows the parameter form. A
             // null new value is ignored.
             String bussValue = (String)this.getModel().getValue("bussiness");
             String operValue = (String)e.getChangeSet()[0].getNewValue();
            if(Objects.nonNull(operValue)) {
                initFilterCondition(bussValue, bussValue, "add", operValue);
                //显示执行参数
                showOperParam();
            }
         }
    }

    @SuppressWarnings("unchecked")
	private FilterCondition getFilter(String filter) {
        // A null or empty tag gives null. Otherwise the JSON is turned into a map and then
        // deserialized the same way as in setDataFilter.
        if(kd.bos.util.StringUtils.isEmpty(filter)) {
            return null;
        }
        Map<String, Object> filterConditionMap = (Map<String, Object>)SerializationUtils.fromJsonString(filter, Map.class);
        List<IDataEntityType> dts = new ArrayList<>(1);
        dts.add(OrmUtils.getDataEntityType(FilterCondition.class));
        dts.add(OrmUtils.getDataEntityType(SimpleFilterRow.class));
        DcJsonSerializer ser = new DcJsonSerializer(dts);
        return (FilterCondition)ser.deserializeFromMap(filterConditionMap, null);
    }

    /**
     * @param formNumber
     * @param entityNumber
     * @param viewStatus
     * @param oper
     */
    private void initFilterCondition(String formNumber, String entityNumber, String viewStatus, String oper) {
        // The rows of the state's existing condition are cleared in place, so the grid value and
        // its state are both empty before the rebuild. A blank formNumber leaves the grid with no
        // columns.
        FilterGrid filterGrid = this.getView().getControl("filtergridap");

        FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
        FilterCondition fc = filterGridState.getFilterCondition();
        fc.getFilterRow().clear();
        filterGrid.SetValue(fc);
        List<Map<String,Object>> filterColumns = new ArrayList<>();
        if(!(formNumber == null || "".equals(formNumber.trim()))) {
            filterColumns = getAvailFilterColumns(formNumber,entityNumber);
        }
        // Entity number and columns are set before setDefaultFilter, and updateView then pushes
        // the rebuilt grid to the client.
        filterGrid.setEntityNumber(entityNumber);
        filterGrid.setFilterColumns(filterColumns);
        setDefaultFilter(filterGrid, oper);
        getView().updateView("filtergridap");
    }

    /**
     * 获取设置的默认过滤条件
     * @param filterGrid
     * @param oper
     */
    private void setDefaultFilter(FilterGrid filterGrid, String oper) {
        // Uses the same hash key as checkPresetFilter, but with the oper argument. Each stored
        // row's condition is passed to SetValue in query order, and a row with an empty tag passes
        // null. Without an application nothing is set.
        DynamicObject appObj = (DynamicObject)this.getModel().getValue("bizapp");
        if(appObj == null) {
            return;
        }
        String appId = appObj.getString("id");
        String formNumber = (String)getModel().getValue("bussiness");
        Integer hash = DynamicParamModel.getUniqueKey(appId, formNumber, oper).hashCode();
        DataSet filterDataSet = QueryServiceHelper.queryDataSet(
            "gl.intelaccounting.filter",
            "gl_intelloper_filter",
            "bussiness,hash,datafilter_tag",
            new QFilter[] {
                new QFilter("hash", "in", hash)
            }, null);
        try(DataSet ds = filterDataSet) {
            for (Row r : filterDataSet) {
                FilterCondition filter = getFilter(r.getString("datafilter_tag"));
                filterGrid.SetValue(filter);
            }
        }
    }

    /**
     * 获取列表的过滤数据，用于查询参数的配置
     * @return
     */
    private Map<String,Object> getListFilter(String formId) {
        Map<String,Object> fields = new HashMap<>();

        // Reads the FilterContainer JSON from the form's list filter metadata and walks two levels
        // of Items, mapping each FieldName to its caption in the current language. A missing
        // container or top-level Items gives an empty map, and filterColumnList then drops every
        // column.
        Map<String, Object> filterMeta = FormMetadataCache.getFilterMeta(formId);
        String filterContainerStr = (String)filterMeta.get("FilterContainer");
        if(StringUtils.isEmpty(filterContainerStr)){
            return fields;
        }
        Map<String, Object> filterContainer = (Map<String, Object>)SerializationUtils.fromJsonString(filterContainerStr, Map.class);
        ArrayList<Map<String, Object>> itemsParent = (ArrayList<Map<String, Object>>)filterContainer.get("Items");

        if(itemsParent == null){
            return fields;
        }
        for (Map<String, Object> itemMap : itemsParent) {
            ArrayList<Map<String, Object>> items = (ArrayList<Map<String, Object>>)itemMap.get("Items");
            if(items == null) {
                continue;
            }
            for (Map<String, Object> item : items) {
                fields.put((String)item.get("FieldName"), ((Map<String, Object>)item.get("Caption")).get(Lang.get().toString()));
            }
        }
        return fields;
    }

    /**
     * 过滤字段，将不在对应列表过滤字段中的进行剔除
     * 并将列表中的字段标题（部分字段会自定义标题）作为过滤字段的标题
     * @param filterColumns
     * @param fields
     */
    private void filterColumnList(List<Map<String, Object>> filterColumns, Map<String, Object> fields) {
        // Columns are removed through the iterator so the list can be changed while walking it. A
        // kept column gets the list caption, which is null when the caption has no entry for the
        // current language.
        Iterator<Map<String, Object>> iter = filterColumns.iterator();
        Set<String> filterSet = fields.keySet();
        Object fieldName = null;
        while (iter.hasNext()) {
            Map<String, Object> column = iter.next();
            fieldName = column.get("fieldName");
            if(!filterSet.contains(fieldName)){
                iter.remove();
            }else{
                //取列表中的过滤标题
                column.put("fieldCaption", fields.get(fieldName));
            }
        }
    }
    /**
     * 关系类型的值变化处理
     * @param e
     */
    private void handleRelationtypeChanged(PropertyChangedArgs e){
        // For custom relations, both fields are blanked and their combos reloaded. In customUp,
        // targetfield lists the current type's key fields and srcfield lists preceding-type fields
        // that refer to it; customDown reverses this. Any other relation type sets both fields to
        // null.
        String relationType = (String)e.getChangeSet()[0].getNewValue();
        //只有自定义(关系类型)才能进行选择
        boolean needCustomFields = "customUp".equals(relationType) ||  "customDown".equals(relationType);
        getView().setVisible(needCustomFields, "srcfield","targetfield","comparetype");
        if(needCustomFields){
            getModel().setValue("srcfield", "");
            getModel().setValue("targetfield", "");
            String srcBussinessKey = getSrcBussinessKey();
            String bussValue = (String)this.getModel().getValue("bussiness");
            if("customUp".equals(relationType)){
                loadUpstreamFields(bussValue,"targetfield");
                loadDownstreamFields(srcBussinessKey, bussValue, "srcfield");
            }else{
                loadUpstreamFields(srcBussinessKey,"srcfield");
                loadDownstreamFields(bussValue, srcBussinessKey, "targetfield");
            }
        }else{
            getModel().setValue("srcfield",null);
            getModel().setValue("targetfield", null);
        }

    }

    /**获取初始化数据中的前序业务类型
     *
     * @return
     */
    @SuppressWarnings("unchecked")
	private String getSrcBussinessKey(){
        // Read from initdata on every call, so it reflects the opening parameters only. It is null
        // when there is no initdata or no srcbussiness entry.
        Map<String, Object> initData = (Map<String, Object>)getView().getFormShowParameter().getCustomParam("initdata");
        return initData!=null ? (String)initData.get("srcbussiness") : null;
    }

    /**通过实体编号加载当前实体的业务主键和单据编码字段
     *
     * @param entityNumber
     * @param fieldKey
     */
    private void loadUpstreamFields(String entityNumber,String fieldKey){
        // An empty number or an unknown entity leaves the combo unchanged.
        if(StringUtils.isEmpty(entityNumber)){
            return;
        }
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        if(entityType == null){
            return;
        }
        // "id" is always offered as the business key. A bill entity that is not base data also
        // offers its bill number field when one is defined.
        List<ComboItem> items = new ArrayList<>();
        items.add(new ComboItem(new LocaleString(
            ResManager.loadKDString("业务主键","EventSchemaOperPlugin_12",
                "fi-iep-formplugin")),"id"));
        //基础资料只展示业务主键
        if(!(entityType instanceof BasedataEntityType) && entityType instanceof BillEntityType){
            String billNo = ((BillEntityType) entityType).getBillNo();
            if(StringUtils.isNotEmpty(billNo)) {
                items.add(new ComboItem(new LocaleString(
                    ResManager.loadKDString("单据编码","EventSchemaOperPlugin_13",
                        "fi-iep-formplugin")), billNo));
            }
        }
        ComboEdit combo = this.getView().getControl(fieldKey);
        combo.setComboItems(items);
    }

    /**
     * Lists fields of the downstream entity as combo items: every BigInt, PK and single-line text
     * field, excluding text areas and multilanguage text. It also lists base-data fields whose
     * referenced entity equals upEntityNumber. An empty number or an unknown entity leaves the
     * combo unchanged.
     */
    private void loadDownstreamFields(String downEntityNumber,String upEntityNumber,String fieldKey){
        if(StringUtils.isEmpty(downEntityNumber)){
            return;
        }
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(downEntityNumber);
        if(entityType == null){
            return;
        }
        Collection<IDataEntityProperty> values = entityType.getAllFields().values();
        List<ComboItem> items= new ArrayList<ComboItem>();
        for (IDataEntityProperty prop : values) {
            if(prop instanceof BigIntProp || prop instanceof PKFieldProp
                || (prop instanceof TextProp && !(prop instanceof TextAreaProp)&& !(prop instanceof MuliLangTextProp))){
                //BigInt,PK,Text
                Object parent = prop.getParent();
                // The item value is the field name prefixed by its entry name, or by its entry and
                // subentry names. For example, field "srcid" in subentry "sub" of entry "entry"
                // gives "entry.sub.srcid".
                StringBuilder prefix  = new StringBuilder();
                if(parent instanceof EntryType){
                    prefix.append(((EntryType)parent).getName()).append('.');
                }else if(parent instanceof SubEntryType){
                    SubEntryType subEntryType = (SubEntryType) parent;
                    prefix.append(((EntryType)subEntryType.getParent()).getName()).
                        append('.').append(subEntryType.getName()).append('.');
                }
                prefix.append(prop.getName());
                items.add(new ComboItem(prop.getDisplayName(),prefix.toString()));
            }else if(prop instanceof BasedataProp){
                String baseEntityId = ((BasedataProp)prop).getBaseEntityId();
                // A base-data field counts only when it points at the upstream entity, so a null
                // upEntityNumber excludes every base-data field.
                if(upEntityNumber != null && upEntityNumber.equals(baseEntityId)){
                    Object parent = prop.getParent();
                    StringBuilder prefix  = new StringBuilder();
                    if(parent instanceof EntryType){
                        prefix.append(((EntryType)parent).getName()).append('.');
                    }else if(parent instanceof SubEntryType){
                        SubEntryType subEntryType = (SubEntryType) parent;
                        prefix.append(((EntryType)subEntryType.getParent()).getName()).
                            append('.').append(subEntryType.getName()).append('.');
                    }
                    prefix.append(prop.getName());
                    items.add(new ComboItem(prop.getDisplayName(),prefix.toString()));
                }
            }
        }
        ComboEdit combo = this.getView().getControl(fieldKey);
        combo.setComboItems(items);
    }

}
