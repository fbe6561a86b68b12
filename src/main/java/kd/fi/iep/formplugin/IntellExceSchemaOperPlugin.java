/*
 * Backs a dialog where the user picks a business application, a business object, an operation, a
 * batch size, group-by fields, a filter and dynamic operation parameters, then hands them back to
 * the calling form. Changing bizapp, bussiness or oper in the model resets the dependent combos
 * and the filter grid "filtergridap". initFilterCondition reloads the offered columns and adds
 * preset, bill-status and must-input rows. showOperParam embeds the parameter form and remembers
 * its page id in the page cache under PARAM_PAGEID. On OK, checkFilter validates the grid, then
 * returnDataToParentAndClose builds the result map, adds the serialized filter and the parameter
 * values read back through that cached page id, returns it and closes.
 */
package kd.fi.iep.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.GetFilterFieldsParameter;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.CompareTypeDto;
import kd.bos.entity.filter.DefaultFilterValueSetter;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterResult;
import kd.bos.entity.filter.FilterRow;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.UserProp;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.fa.business.util.FiBillParamUtil;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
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
import kd.fi.iep.billmapping.PageShowHelper;
import kd.fi.iep.dao.FormDesignDao;
import kd.fi.iep.info.DynamicParamModel;
import kd.fi.iep.info.ParamEntry;
import kd.fi.iep.strategy.FilterStrategy;
import kd.fi.iep.util.IntellExecSchemaUtil;

/**
 * Every handler reads and writes the same model fields (bizapp, bussiness, oper, eachbatchsize,
 * groupbyscoll, groupbys, remark, issingle) and the same filter grid control, so a change in one
 * handler affects what the others see.
 */
public class IntellExceSchemaOperPlugin extends AbstractFormPlugin{
	// 参数页面标识
	private static final String PARAM_PAGEID = "paramPageId";
	// 参数开关业务实体
	private static final String ENTITYNAME_BILLPARAM_TYPE = "fa_billparam_type";
	/**
	 * Hooks the five clickable controls, narrows the application lookup, scopes base-data lookups
	 * opened from filter grid rows, and caps how many rows such a lookup may return.
	 */
	@Override
	public void registerListener(EventObject e) {
		addClickListeners("btncancel", "btnok", "groupbys", "opentips", "closetips");
		BasedataEdit bizapp = this.getControl("bizapp");
		// The custom param lifts the deployed-only restriction on applications, and the added
		// QFilter hides any application whose number matches %ext%, so a number such as "abcext"
		// never appears.
		bizapp.addBeforeF7SelectListener(evt -> {
			ListShowParameter sp = (ListShowParameter)evt.getFormShowParameter();
			//不限于已部署的业务应用
			sp.getCustomParams().put("onlydeployed", Boolean.FALSE);
			ListFilterParameter listFilterParameter = sp.getListFilterParameter();
			List<QFilter> qFilters = listFilterParameter.getQFilters();
			// 增加number的过滤条件，过滤掉编码包含ext的应用
			qFilters.add(new QFilter("number", "not like", "%ext%"));
		});
		FilterGrid filterGrid = this.getView().getControl("filtergridap");
		// Before a base-data lookup opens from a grid row, it builds the filter configured for
		// that field on the grid's entity and appends it to the lookup's custom filters.
		// FilterGridValueSetter lets that filter draw values from the rows currently in the grid.
		filterGrid.addBeforeF7SelectListener(evt -> {
			String entityNumber = filterGrid.getEntityNumber();
			MainEntityType entityType = EntityMetadataCache.getDataEntityType(evt.getRefEntityId());
			String fieldName = evt.getFieldName();
			// Only the first segment of the field path is used for the metadata lookup, e.g.
			// "org.number" becomes "org".
			String fName = fieldName.split("\\.")[0];
			FilterCondition filterCondition = EntityMetadataCache.getBaseDataFieldFilterMeta(entityNumber, fName);
			if (filterCondition != null) {
				FilterBuilder builder = new FilterBuilder(entityType, filterCondition, new FilterGridValueSetter(filterGrid),
						true, null);
				builder.buildFilter();
				QFilter qFilter = builder.getQFilter();
				evt.getCustomQFilters().add(qFilter);
			}
		});
		// Rejects a lookup selection larger than the configured limit, which is 2000 when the
		// parameter is unset; for example, 2001 selected rows throws a KDBizException carrying the
		// limit in its message.
		filterGrid.addFilterGridF7CloseCallBackListeners(evt -> {
			int limitSize = getIntegerValue("fi.iep.intell.basedata.f7selectlimitsize", 2000);
			int size = evt.getRows().size();
			if (size > limitSize) {
				throw new KDBizException(ResManager.loadKDString("最多只允许选择%s个，请缩小选择范围。", "GLRptTemplatePlugin_34",
						"fi-gl-formplugin", new Object[] { limitSize }));
			}
		});

	}
	/**
	 * Resolves the values of a filter row while FilterBuilder builds the lookup filter for
	 * registerListener.
	 */
	static class FilterGridValueSetter extends DefaultFilterValueSetter {
		
		private FilterGrid filterGrid;

		private FilterGridValueSetter(FilterGrid filterGrid) {
			this.filterGrid = filterGrid;
		}

		@Override
		public List<Object> getFieldValue(SimpleFilterRow simpleFilterRow) {
			// A first value whose text contains "GetValue(" counts as a reference. The setter then
			// returns the values of the grid row with the same field name, or null when no such
			// row exists. Any other row returns its own values in their original order.
			if (simpleFilterRow.getValue().size() > 0
					&& simpleFilterRow.getValue().get(0).getValue().toString().contains("GetValue(")) {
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
			} else {
				List<Object> value = new ArrayList<Object>(simpleFilterRow.getValue().size());
				for (FilterValue filterValue : simpleFilterRow.getValue()) {
					value.add(filterValue.getValue());
				}
				return value;
			}
		}
	}
	@Override
	public void initialize() {
		super.initialize();
	}
	
	/**
	 * For btnok, checkFilter runs before the result is assembled. Any RuntimeException, including
	 * the must-fill parameter errors thrown by storeParamValue, becomes an error notification and
	 * the dialog stays open.
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		if ("btnok".equals(key)) {
			try {
				if(checkFilter()) {
					returnDataToParentAndClose();
				}
			} catch (RuntimeException e) {
				this.getView().showErrorNotification(e.getMessage());
			}
		}else if("btncancel".equals(key)) {
			this.getView().close();
		}else if("groupbys".equals(key)) {
			// Group-by selection needs a chosen business object. The tree page opens with the
			// current keys preselected, and its result comes back through closedCallBack under the
			// action id "groupbys".
			Map<String,Object> data = getOperation();
			if(data==null) return;
			String bussiness[] = (String[])data.get("bussiness");
			if(bussiness == null || bussiness[0] == null) {
				return;
			}
			String groupbyscoll = (String)data.get("groupbyscoll");
			String caption = ResManager.loadKDString("请选择“分组字段”。", "IntellExceSchemaEdit_13", "fi-iep-formplugin");
			PageShowHelper.showColsTreePage(this.getView(), bussiness[0], groupbyscoll, 
					new FilterStrategy(null, true), new CloseCallBack(this, "groupbys"), caption);
		}else if("opentips".equals(key)) {
			this.getView().setVisible(true, "closetips","flexpanelap13");
			this.getView().setVisible(false, "opentips");
		}else if("closetips".equals(key)) {
			this.getView().setVisible(false, "closetips","flexpanelap13");
			this.getView().setVisible(true, "opentips");
		}
	}
	
	/**
	 * Stores the raw comma-separated field keys first, then their display names. Setting groupbys
	 * fires propertyChanged, and if the resolved names come out empty, that handler clears
	 * groupbyscoll again.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String actionId = e.getActionId();
		if("groupbys".equals(actionId) && e.getReturnData() != null) {
			this.getModel().setValue("groupbyscoll", e.getReturnData());
			this.getModel().setValue("groupbys", this.getGroupBys((String)e.getReturnData()));
		}
	}
	
	/**
	 * Converts comma-separated field keys into display names joined by commas, in whatever order
	 * the helper's map yields. It returns "" when there are no keys, no application or no business
	 * object.
	 */
	private String getGroupBys(String groupbyscoll) {
		if(groupbyscoll == null) {
			return "";
		}
		
		Map<String,Object> data = getOperation();
		if(data == null) {
			return "";
		}
		
		String[] bussiness = (String[])data.get("bussiness");
		if(bussiness == null || bussiness[0] == null) {
			return "";
		}
		
		// 获取groupbyscoll名称
		Map<String, String> groupbysMap = PageShowHelper.getSelectFieldsMap(this.getView(), bussiness[0], 
				groupbyscoll.split(","), new FilterStrategy(null, true));
		
		return StringUtils.join(groupbysMap.values().toArray(new String[] {}), ",");
	}
	
	/**
	 * Returns true at once when no business object is chosen. Otherwise it runs four checks, and
	 * the first failure shows a message and returns false. The checks are: a bill-status row must
	 * be present for bills; every offered must-input scheme field must have a row; every preset
	 * condition must survive unchanged; and entry fields are refused when the parameter restricts
	 * rows to main-entity fields.
	 */
	private boolean checkFilter() {
		FilterGrid filterGrid = this.getView().getControl("filtergridap");
		String bussValue = (String) this.getModel().getValue("bussiness");
		if (Objects.isNull(bussValue)){
			return true;
		}
		// The same form number serves as both form and entity here, so the offered columns match
		// what initFilterCondition loaded for this object.
		List<Map<String, Object>> availFilterColumns = this.getAvailFilterColumns(bussValue, bussValue);
		List<String> fieldNames = availFilterColumns.stream().map(v -> (String) v.get("fieldName")).collect(Collectors.toList());
		// The status row is demanded only when the object is a bill, has a status field, and that
		// field is among the offered columns. Otherwise the user could not add it.
		if (this.isBillEntryTypeByFormID(bussValue) && StringUtils.isNotEmpty(this.getBillStatusField(bussValue))) {
			FilterCondition filterCondition = filterGrid.getFilterGridState().getFilterCondition();
			Set<SimpleFilterRow> collect = filterCondition.getFilterRow().stream()
					.filter(v -> this.getBillStatusField(bussValue).equalsIgnoreCase(v.getFieldName()))
					.collect(Collectors.toSet());
			if (collect.isEmpty()) {
				String billStatusField = this.getBillStatusField(bussValue);
				if (fieldNames.contains(billStatusField)) {
					this.getView().showMessage(ResManager.loadKDString("业务类型是单据，过滤条件必需包含单据状态字段。",
									"IntellExceSchemaOperPlugin_6", "fi-iep-formplugin"));
					return false;
				}
			}
		}
		// 获取必录字段
		Map<String, String> mustInputFieldNames = this.getMustInputFieldFilter(bussValue);
		// 去除单据状态
		mustInputFieldNames.remove(this.getBillStatusField(bussValue));
		// 获取主实体
		MainEntityType type = EntityMetadataCache.getDataEntityType(bussValue);
		// 获取主实体的主组织字段
		String mainOrg = type.getMainOrg();
		// 去除主实体的主组织字段
		mustInputFieldNames.entrySet().removeIf(
				entry -> entry.getKey().equalsIgnoreCase(mainOrg) || entry.getKey().startsWith(mainOrg + "."));
		// Must-input fields the grid does not offer are dropped, since the user could never add a
		// row for them.
		mustInputFieldNames.entrySet().removeIf(entry -> !fieldNames.contains(entry.getKey()));
		if (!mustInputFieldNames.isEmpty()) {
			FilterCondition filterCondition = filterGrid.getFilterGridState().getFilterCondition();
			Set<String> allFilterFieldNames = filterCondition.getFilterRow().stream()
					.map(v -> v.getFieldName()).collect(Collectors.toSet());
			for (Map.Entry<String, String> mustInputFieldNamesEntry : mustInputFieldNames.entrySet()) {
				if (!allFilterFieldNames.contains(mustInputFieldNamesEntry.getKey())) {
					this.getView().showMessage(String.format(
							ResManager.loadKDString("业务对象的方案查询中的必录条件必须包含（条件：“%1$s”）。",
									"IntellExceSchemaOperPlugin_7", "fi-iep-formplugin"),
							mustInputFieldNamesEntry.getValue()));
					return false;
				}
			}
		}
		String appId = ((DynamicObject) this.getModel().getValue("bizapp")).getString("id");
		// 操作类型
		Object oper = this.getModel().getValue("oper");
		// Preset conditions are keyed by the hashCode of the unique key built from application id,
		// business object and operation. setDefaultFilter derives the same key, so the two
		// derivations must stay identical.
		Integer hash = DynamicParamModel.getUniqueKey(appId, bussValue, String.valueOf(oper)).hashCode();
		try (DataSet filterDataSet = QueryServiceHelper.queryDataSet("gl.intelaccounting.filter", "gl_intelloper_filter",
				"bussiness,hash,datafilter_tag", new QFilter[] { new QFilter("hash", "in", hash) }, null)) {
			for (Row r : filterDataSet) {
				String datafilterTag = r.getString("datafilter_tag");
				// An empty tag yields null from getFilter and that preset row is skipped.
				FilterCondition filter = getFilter(datafilterTag);
				if (filter != null) {
					FilterBuilder filterBuilder = new FilterBuilder(type, filter);
					filterBuilder.setUserService(new UserService());
					filterBuilder.setTimeService(new TimeService());
					filterBuilder.buildFilter(false);
					List<FilterRow> filterRows = filterBuilder.getFilterObject().getFilterRows();
					//方案查询的过滤
					FilterCondition filterCondition = filterGrid.getFilterGridState().getFilterCondition();
					// The user's whole grid is rendered into one QFilter. Each preset row's
					// rendered QFilter text must appear inside it verbatim, so changing a preset
					// row's operator or value, or deleting it, changes or removes that text and
					// fails the check.
					filterBuilder = new FilterBuilder(type, filterCondition);
					filterBuilder.buildFilter();
					QFilter qFilterSave = filterBuilder.getFilterObject().getQFilter();
					for (FilterRow filterRow : filterRows) {
						FilterResult filterResult = filterRow.getFilterResult();
						if (qFilterSave == null || !qFilterSave.toString().contains(filterResult.getQFilter().toString())) {
							this.getView().showMessage(String.format(
									ResManager.loadKDString("系统预置的前置条件不允许修改或删除，必须包含（条件：“%1$s”）。",
											"IntellExceSchemaOperPlugin_8", "fi-iep-formplugin"),
									filterResult.getFilterGroup()[1]));
							return false;
						}
					}
				}

			}
		}
		// When the operation restricts rows to main-entity fields, any grid row whose field is an
		// entry field offered by the list filter is refused.
		boolean istOnlyMainEntityField = this.istOnlyMainEntityFieldByParamConfig();
		if (istOnlyMainEntityField) {
			FilterCondition filterCondition = filterGrid.getFilterGridState().getFilterCondition();
			Set<String> allFilterFieldNames = filterCondition.getFilterRow().stream()
					.map(v -> v.getFieldName()).collect(Collectors.toSet());
			if (!allFilterFieldNames.isEmpty()) {
				// Only entry fields that also appear in the list-filter metadata are checked,
				// matching what getAvailFilterColumns could have offered.
				List<String> entityFieldNames = this.getAvailFilterColumnsEntityField(bussValue, bussValue);
				Set<String> intersectionFields = allFilterFieldNames.stream()
						.filter(entityFieldNames::contains).collect(Collectors.toSet());
				if (!intersectionFields.isEmpty()) {
					// 获取业务方案的过滤条件
					Map<String, Object> fields = this.getListFilter(bussValue);
					// Captions come from the list-filter metadata, falling back to the raw key,
					// and are joined with "、".
					String fieldCaptions = intersectionFields.stream().map(f ->
							fields.containsKey(f) ? (String) fields.get(f) : f
					).collect(Collectors.joining("、"));
					// The parameter record looked up is the one that decides the restriction for
					// this kind of operation, so the message names the setting that is in effect.
					QFilter qFilter = null;
					if("generatevoucher".equals(oper)) {
						qFilter = new QFilter("number", "=", "fi.iep.intell.isgeneratevoucherincludeentryfield");
					}else {
						qFilter = new QFilter("number", "=", "fi.iep.intell.iscommonoperincludeentryfield");
					}

					DynamicObject faBillparamType = BusinessDataServiceHelper.loadSingle(ENTITYNAME_BILLPARAM_TYPE,
							"name", new QFilter[] {  qFilter});
					this.getView().showMessage(String.format(
							ResManager.loadKDString("已开启“%1$s”参数，当前执行操作不允许配置分录字段“%2$s”。",
									"IntellExceSchemaOperPlugin_9", "fi-iep-formplugin"),
							faBillparamType.getString("name"), fieldCaptions));
					return false;
				}

			}

		}
		return true;
	}

	/**
	 * 获取在允许过滤中的分录字段
	 */
	private List<String> getAvailFilterColumnsEntityField(String formNumber, String entityNumber) {
		// 获取业务方案的过滤条件
		Map<String, Object> fields = this.getListFilter(formNumber);
		List<Map<String, Object>> filterColumnsMain = getAllFilterColumns(entityNumber, true);
		// 所有字段（包含业务对象的分录字段）
		List<Map<String, Object>> filterColumnsEntity = getAllFilterColumns(entityNumber, false);
		List<String> entityFieldNames = filterColumnsEntity.stream().map(v -> (String) v.get("fieldName"))
				.collect(Collectors.toList());
		Set<String> mainFieldNames = filterColumnsMain.stream().map(v -> (String) v.get("fieldName"))
				.collect(Collectors.toSet());
		entityFieldNames.removeIf(mainFieldNames::contains);
		entityFieldNames.retainAll(fields.keySet());
		return entityFieldNames;
	}

	/**
	 * Normally follows the entry-field parameter. When an existing scheme is modified and its
	 * stored filter already uses entry fields, entry fields are offered anyway so those saved rows
	 * still have columns to bind to. The result is then trimmed to the list-filter fields and
	 * captioned.
	 */
	private List<Map<String, Object>> getAvailFilterColumns(String formNumber, String entityNumber) {
		// 获取业务方案的过滤条件
		Map<String, Object> fields = this.getListFilter(formNumber);
		FormShowParameter showParam = this.getView().getFormShowParameter();
		// 打开状态：add-新增，modify-修改
		String oper = (String) showParam.getCustomParam("oper");
		// 是否过滤掉分录字段
		boolean istOnlyMainEntityField = this.istOnlyMainEntityFieldByParamConfig();
		if (istOnlyMainEntityField && !StringUtils.isBlank(oper) && "modify".equals(oper)) {
			// 前置条件
			Object initdata = showParam.getCustomParam("initdata");
			if (initdata != null) {
				Map<String, Object> oldData = (Map<String, Object>) initdata;
				Object datafilter = oldData.get("datafilter");
				if (StringUtils.isNotBlank(datafilter)) {
					Map<String, Object> filterConditionMap = (Map<String, Object>) SerializationUtils
							.fromJsonString(datafilter.toString(), Map.class);
					List<IDataEntityType> dts = new ArrayList<>();
					dts.add(OrmUtils.getDataEntityType(FilterCondition.class));
					dts.add(OrmUtils.getDataEntityType(SimpleFilterRow.class));
					DcJsonSerializer ser = new DcJsonSerializer(dts);
					// The stored filter JSON is read back with the same two entity types that
					// setDataFilter and getFilter use.
					FilterCondition filterCondition = (FilterCondition) ser.deserializeFromMap(filterConditionMap, null);
					Set<String> allOldFilterFieldNames = filterCondition.getFilterRow().stream()
							.map(v -> v.getFieldName()).collect(Collectors.toSet());
					List<String> entityFieldNames = this.getAvailFilterColumnsEntityField(formNumber, entityNumber);
					boolean hasIntersection = !Collections.disjoint(allOldFilterFieldNames, entityFieldNames);
					if (hasIntersection) {
						istOnlyMainEntityField = false;
					}
				}
			}
		}
		// 所有字段
		List<Map<String, Object>> filterColumns = getAllFilterColumns(entityNumber, istOnlyMainEntityField);
		// 过滤出不在allowFilterFields中的字段
		filterColumnList(filterColumns, fields);
		return filterColumns;
	}

	/**
	 * 获取所有过滤字段
	 *
	 * @param bussValue 业务实体标识
	 * @param istOnlyMainEntityField 是否只取主实体字段
	 * @return 过滤字段列表
	 */
	private List<Map<String, Object>> getAllFilterColumns(String bussValue, boolean istOnlyMainEntityField) {
		// 获取实体对象
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(bussValue);

		// 是否兼容产品模式
		boolean bCompatibleProductMode = false;
		// 创建过滤列表用到的字段信息
		GetFilterFieldsParameter getFilterFieldsParameter = new GetFilterFieldsParameter(entityType);
		getFilterFieldsParameter.setNeedBasedataIdField(true);
		getFilterFieldsParameter.setbCompatibleProductMode(bCompatibleProductMode);
		// 需要字段的比较类型
		getFilterFieldsParameter.setNeedFieldCompareType(true);
		// When the flag is false the parameter keeps its default, so entry fields are included as
		// well.
		if (istOnlyMainEntityField) {
			getFilterFieldsParameter.setOnlyMainEntityField(true);
		}

		return EntityTypeUtil.createFilterColumns(getFilterFieldsParameter);
	}

	/**
	 * 根据配置项获取是否过滤掉分录字段
	 */
	private boolean istOnlyMainEntityFieldByParamConfig() {
		// 执行操作：generatevoucher-生成凭证
		String oper = (String) this.getModel().getValue("oper");
		return ("generatevoucher".equals(oper)
				&& this.getBooleanValue("fi.iep.intell.isgeneratevoucherincludeentryfield", false))
				|| (!"generatevoucher".equals(oper)
				&& this.getBooleanValue("fi.iep.intell.iscommonoperincludeentryfield", true));
	}

	/**
	 * 获取布尔型配置项
	 */
	private boolean getBooleanValue(String paramKey, boolean defaultVal) {
		String valueStr = FiBillParamUtil.getStringValue("83bfebc8000002ac", "3815fd11000209ac",
				paramKey, null, false);
		return StringUtils.isEmpty(valueStr) ? defaultVal : Boolean.parseBoolean(valueStr);
	}

	/**
	 * 获取integer型配置项
	 */
	private int getIntegerValue(String paramKey, int defaultVal) {
		Integer value = FiBillParamUtil.getIntegerValue("83bfebc8000002ac", "3815fd11000209ac",
				paramKey, null);
		return value == null ? defaultVal : value;
	}

	/**
	 * Validates the assembled map in order: application, business object, operation, batch size,
	 * group-by count. Each failure shows a message and leaves the dialog open. Only after all of
	 * them pass does it add the filter and parameters and return.
	 */
	private void returnDataToParentAndClose() {
		Map<String,Object> data = getOperation();
		if(data==null) {
			this.getView().showMessage(ResManager.loadKDString("业务应用不能为空。", "IntellExceSchemaOperPlugin_0", "fi-iep-formplugin"));
			return;
		}
		String bussiness[] = (String[])data.get("bussiness");
		if(StringUtils.isBlank(data.get("bizapp"))) {
			this.getView().showMessage(ResManager.loadKDString("业务应用不能为空。", "IntellExceSchemaOperPlugin_0", "fi-iep-formplugin"));
			return ;
		}
		
		if(bussiness == null || bussiness[0] == null) {
			this.getView().showMessage(ResManager.loadKDString("“业务类型”不能为空。", "IntellExceSchemaOperPlugin_1", "fi-iep-formplugin"));
			return;
		}
		
		if(StringUtils.isBlank(data.get("oper"))) {
			this.getView().showMessage(ResManager.loadKDString("执行操作不能为空。", "IntellExceSchemaOperPlugin_2", "fi-iep-formplugin"));
			return;
		}
		
		// The batch size comes unboxed from the model value that getOperation copied into the map.
		int eachbatchsize = (int)data.get("eachbatchsize");
		Map<String, String> oper = (Map<String, String>)data.get("oper");
		// getOperation stores a single operation entry, so its one key is the operation number.
		boolean isVchOpe = IntellExecSchemaUtil.isGenerateVoucherOperation(bussiness[0], oper.keySet().toArray(new String[] {})[0]);
		// Voucher operations accept (0,100000] and others accept (0,1000]. For example, 0 is
		// always rejected, 1000 passes for a non-voucher operation, and 1001 does not.
		if(isVchOpe && (eachbatchsize>100000 || eachbatchsize <=0)) {
			this.getView().showMessage(String.format(ResManager.loadKDString("每批执行条数的值%1$d超出限定范围(0,%2$d]。", "IntellExceSchemaEdit_9", "fi-iep-formplugin"), 
					eachbatchsize,100000));
			return;
		}
		if(!isVchOpe && (eachbatchsize>1000 || eachbatchsize<=0)) {
			this.getView().showMessage(String.format(ResManager.loadKDString("每批执行条数的值%1$d超出限定范围(0,%2$d]。", "IntellExceSchemaEdit_9", "fi-iep-formplugin"), 
					eachbatchsize,1000));
			return;
		}

		// 分组字段个数
		String groupbyscoll = (String)data.get("groupbyscoll");
		// At most 10 group-by keys are allowed, so "a,b,c,d,e,f,g,h,i,j,k" with 11 keys is
		// rejected.
		if(groupbyscoll != null && groupbyscoll.split(",").length > 10) {
			this.getView().showMessage(String.format(ResManager.loadKDString("选择的分组字段不能超过“%1$d”个。", "IntellExceSchemaEdit_12", "fi-iep-formplugin"), 10));
			return;
		}
		
		// Both enrichments must happen before returnDataToParent. If storeParamValue throws on a
		// missing required parameter, nothing is returned and click shows the error.
		getDataFilter(data); // 过滤条件，fitergrid
		storeParamValue(data); // 动态参数
		this.getView().returnDataToParent(data);
		this.getView().close();
	}
	
	/**
	 * Requires showOperParam to have opened the embedded parameter form and cached its page id.
	 * Every property of that form is copied into "operParam" under its property name. An empty
	 * BigIntProp, or an empty must-input FieldProp, throws instead.
	 */
	private void storeParamValue(Map<String,Object> data) {
		String pageId = this.getPageCache().get(PARAM_PAGEID);
		IFormView paramView = SessionManager.getCurrent().getView(pageId);
		DataEntityPropertyCollection props = paramView.getModel().getDataEntityType().getProperties();
		Iterator<IDataEntityProperty> its = props.iterator();
		IDataEntityProperty prop = null;
		String fieldName = null;
		Map<String, Object> paramMap = new HashMap<>(props.size());
		while(its.hasNext()){
			prop = its.next();
			fieldName = prop.getName();
			Object value = paramView.getModel().getValue(fieldName);
			if(prop instanceof BigIntProp && value == null){
				throw new RuntimeException (String.format(ResManager.loadKDString("参数“%1$s”为必填参数，请填写。", "IntellExceSchemaOperPlugin_3",
						"fi-iep-formplugin"),prop.getDisplayName()));
			}
			if (prop instanceof FieldProp) {
				boolean isMustInput = ((FieldProp) prop).isMustInput();
				if (isMustInput && (value==null || StringUtils.isEmpty(value.toString()))) {
					throw new RuntimeException(String.format(
							ResManager.loadKDString("参数“%1$s”为必填参数，请填写。", "IntellExceSchemaOperPlugin_3",
									"fi-iep-formplugin"),
							prop.getDisplayName()));
				}
			}
			paramMap.put(fieldName, value);
		}
		data.put("operParam", paramMap);
	}

	/**
	 * Writes the grid's condition as JSON under "datafilter" using the dynamic-form domain model
	 * binder. When the grid has no rows the key is left absent. setDataFilter reads this JSON back
	 * later.
	 */
	private void getDataFilter(Map<String,Object> data) {
		//封装filter
		FilterGrid filterGrid = this.getControl("filterGridap");
		FilterCondition filterCondition = filterGrid.getFilterGridState().getFilterCondition();
		List<SimpleFilterRow> filteList = filterCondition.getFilterRow();
		if(filteList==null || filteList.isEmpty()) {
			return;
		}
		String modelType="DynamicFormModel";
		DomainModelBinder binder = new DomainModelBinder(DomainModelType.getDomainModelType(modelType,false));
		DcJsonSerializer ser = new DcJsonSerializer(binder);
		// The flag is set on the binder the serializer holds, so it takes effect because it comes
		// before serializeToMap.
		binder.setWriteInheritFlag(true);
		Map<String, Object> filterConditionMap = ser.serializeToMap(filterCondition, null);
		String filterJson = SerializationUtils.toJsonString(filterConditionMap);
		data.put("datafilter", filterJson);
	}

	/**
	 * Returns null when no application is chosen. bussiness holds [form number, real entity,
	 * period-close form name], and oper is a one-entry map from operation number to its display
	 * name, present only when both object and operation are set. remark, issingle, eachbatchsize
	 * and groupbyscoll are always copied, even when null.
	 */
	private Map<String,Object> getOperation() {
		Map<String,Object> op = new HashMap<>();
		IDataModel model = this.getModel();
		
		DynamicObject appObj = (DynamicObject)model.getValue("bizapp");
		if(appObj == null) return null;
		String appId = (String)appObj.get("id");
		
		op.put("bizapp", appId);
		
		String[] bussiness = new String[3]; 
		
		String bussValue = (String)model.getValue("bussiness");
		if(bussValue != null) {
			bussiness[0]=bussValue;
			bussiness[1]=IntellExecSchemaUtil.getRealEntity(bussValue);
			bussiness[2]=FormDesignDao.getFormNameWithPeriodClose(bussValue, appId);
			op.put("bussiness", bussiness);
			
			Map<String,String> operRtnMap = new HashMap<>();
			String operValue = (String)model.getValue("oper");
			if(operValue != null) {
				operRtnMap.put(operValue, FormDesignDao.getOperationNameWithVoucher(bussValue, operValue));
				op.put("oper", operRtnMap);
			}
		}
		
		op.put("remark",model.getValue("remark"));
		op.put("issingle",model.getValue("issingle"));
		op.put("eachbatchsize",model.getValue("eachbatchsize"));
		op.put("groupbyscoll", model.getValue("groupbyscoll"));
	
		return op;
	}
	
	/**
	 * Restores a saved scheme from the "initdata" custom param. If the "oper" custom param is
	 * blank, it hides batch size and group-bys and stops there.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		this.getView().setVisible(false, "flexpanelap7");  
		FormShowParameter showParam = this.getView().getFormShowParameter();
		String oper = (String)showParam.getCustomParam("oper");
		if(StringUtils.isBlank(oper) && !"modify".equals(oper) && !"add".equals(oper)) {
			this.getView().setVisible(false, "eachbatchsize");
			this.getView().setVisible(false, "groupbys");
			return;
		}

		Object initdata = showParam.getCustomParam("initdata");
		if(initdata==null) return;
		IDataModel model = this.getModel();
		Map<String, Object> oldData = (Map<String, Object>) initdata;
		Object appId = oldData.get("appid");
		if (StringUtils.isNotBlank(appId)) {
			// The application is locked once restored, so an edited scheme cannot move to another
			// application.
			DynamicObject appObj = BusinessDataServiceHelper.loadSingleFromCache(appId, "bos_devportal_bizapp");
			model.setValue("bizapp", appObj.getPkValue());
			IntellExecSchemaUtil.setBussinessComnoByData(appId.toString(), this.getView());
			BasedataEdit control = this.getControl("bizapp");
			control.setEnable(null, false, 0);
		}
		Object bussiness = oldData.get("bussiness");
		if (StringUtils.isNotBlank(bussiness)) {
			model.setValue("bussiness", bussiness);
			String bussValue = bussiness.toString();
			// The returned entity number is the one the filter grid is bound to.
			String entityNumber = IntellExecSchemaUtil.setOperComboByData(bussValue, this.getView());
			// 初始化过滤条件
			initFilterCondition(bussValue,entityNumber,oper,null);
			Object opernumber = oldData.get("oper");
			// A saved "buildvoucher" operation is mapped to "generatevoucher" when the business
			// object defines an operation of that type.
			if("buildvoucher".equals(opernumber)) {
				List<Map<String, Object>> ops = EntityMetadataCache.getDataEntityOperate(bussiness.toString());
				for(Map<String,Object> operMpas:ops) {
					String type = operMpas.get("type").toString();
					if("generatevoucher".equals(type)) {
						opernumber="generatevoucher";
					}
				}
			}
			model.setValue("oper",opernumber);
			model.setValue("remark",oldData.get("remark"));
			model.setValue("issingle",oldData.get("issingle"));
			model.setValue("eachbatchsize",oldData.get("eachbatchsize"));
			model.setValue("groupbyscoll",oldData.get("groupbyscoll"));
			// Display names are recomputed from the saved keys rather than stored.
			model.setValue("groupbys", this.getGroupBys((String)oldData.get("groupbyscoll")));

			Object datafilter = oldData.get("datafilter");
			if (StringUtils.isNotBlank(datafilter)) {
				setDataFilter(datafilter.toString(),opernumber.toString());
			}
		}
		
		// false keeps the restored batch size except in the reset case inside showOperParam.
		this.showOperParam(false);
	}
	
	/**
	 * Embeds the parameter form "gl_intellfoper_param" in "flexpanelparam", then sets visibility
	 * and bounds for batch size. Saved values are prefilled under the key uniqueKey + param
	 * number, e.g. unique key K and parameter "p1" look up "Kp1". Only the first matching
	 * parameter model is used, and an empty model is shown when none matches.
	 */
	private void showOperParam(boolean isPropertyChanged) {
		Object appId = this.getModel().getValue("bizapp");
		Object bussiness = this.getModel().getValue("bussiness");
		Object oper = this.getModel().getValue("oper");
		Map<String, Object> initData = (Map<String, Object>)this.getView().getFormShowParameter().getCustomParam("initdata");
        Map<String,Object> paramVal = null;
        if(initData != null) {
            Object paramObj = initData.get("param");
            if(paramObj != null) paramVal = (Map<String, Object>)initData.get("param");
        }
		
		if(bussiness !=null) {
			QFilter[] qf = new QFilter[3];
			// Assumes an application is chosen whenever a business object is, because the pk is
			// read from it directly.
			qf[0]= new QFilter("bizapp", "=", ((DynamicObject)appId).getPkValue());
			qf[1]= new QFilter("bussiness", "=", bussiness);
			qf[2]= new QFilter("oper", "=", oper);
			List<DynamicParamModel> params = IntellExecSchemaUtil.getParamList(qf);
			FormShowParameter para = new FormShowParameter();
			if(params.size()>0) {
				DynamicParamModel model = params.get(0);
				if(paramVal !=null && paramVal.size()>0) {
					String key = model.getUniqueKey();
	                List<ParamEntry> allParams = model.getParams();
	                for(ParamEntry each:allParams) {
	                	Object val = paramVal.get(key+each.getNumber());
	                	if(val != null) each.setParamval(val.toString());
	                }
				}
				
				para.setFormId("gl_intellfoper_param");
				para.getOpenStyle().setTargetKey("flexpanelparam");
				para.getOpenStyle().setShowType(ShowType.InContainer);
				para.setCustomParam("operParam", SerializationUtils.toJsonString(model));
				this.getView().showForm(para);
			}else {
				para.setFormId("gl_intellfoper_param");
				para.getOpenStyle().setTargetKey("flexpanelparam");
				para.getOpenStyle().setShowType(ShowType.InContainer);
				para.setCustomParam("operParam", SerializationUtils.toJsonString(new DynamicParamModel()));
				this.getView().showForm(para);
			}
			// storeParamValue later finds the embedded form through this cached page id.
			this.getPageCache().put(PARAM_PAGEID, para.getPageId());
		}

		boolean isVchOpe = IntellExecSchemaUtil.isGenerateVoucherOperation((String)bussiness, (String)oper);
		IntellExecSchemaUtil.isPushandsaveOperation((String)bussiness, (String)oper);
		// Batch size and group-bys show for voucher operations or when the per-object parameter
		// enables them. The tips panels follow the voucher flag alone.
		this.getView().setVisible(isVchOpe || isEnableeachbatchsize((String)bussiness, (String)oper), "eachbatchsize"); 
		this.getView().setVisible(isVchOpe || isEnableeachbatchsize((String)bussiness, (String)oper), "groupbys"); 
		this.getView().setVisible(isVchOpe, "flexpanelap7","flexpanelap13","closetips"); 
		this.getView().setVisible(!isVchOpe, "opentips"); 

		// Voucher operations get [10000,100000] with default 10000, and others get [1,1000] with
		// default 50. Both the field property and the client control metadata are updated so the
		// bounds agree. The OK-time check in returnDataToParentAndClose tests (0,100000] and
		// (0,1000].
		FieldEdit fieldEdit  = this.getControl("eachbatchsize");
		String dataScope = isVchOpe?"[10000,100000]":"[1,1000]";
		String max = isVchOpe?"100000":"1000";
		String min = isVchOpe?"10000":"1";
		String defaultValue = isVchOpe?"10000":"50";
		IntegerProp integerProp = (IntegerProp)fieldEdit.getProperty();
		integerProp.setDataScope(dataScope);
		integerProp.setMax(new BigDecimal(max));
		integerProp.setMin(new BigDecimal(min));
		integerProp.setDefaultValue(new BigDecimal(defaultValue));
		Map<String, Object> fieldMap = new HashMap<>();
		Map<String, Object> itemMap = new HashMap<>();
		itemMap.put("max", new BigDecimal(max));
		itemMap.put("min", new BigDecimal(min));
		itemMap.put("minm", "[");
		fieldMap.put("item", itemMap);
		this.getView().updateControlMetadata("eachbatchsize", fieldMap);
		// After a property change, the batch size resets to the new default. On load, a
		// non-voucher scheme whose saved size is missing (read as 0) or exactly 10000 is reset to
		// 50, while other saved values stay.
		if (isPropertyChanged) {
			this.getModel().setValue("eachbatchsize", new BigDecimal(defaultValue));
		} else {
			int eachbatchsize = initData == null || initData.get("eachbatchsize") == null ? 0 : (int) initData.get("eachbatchsize");

			if (!isVchOpe && (eachbatchsize == 0 || eachbatchsize == 10000)) {
				this.getModel().setValue("eachbatchsize", new BigDecimal(defaultValue));
			}
		}
	}

	/**
	 * Reads the enable-batch-size parameter scoped to organization 0, depreuse 0 and the given
	 * business object.
	 */
	private boolean isEnableeachbatchsize(String bussiness, String oper) {
		List<QFilter> customFilters = new ArrayList<>(3);
		customFilters.add(new QFilter("org", "=", 0L));
		customFilters.add(new QFilter("depreuse", "=", 0L));
		customFilters.add(new QFilter("entity", "=", bussiness));
		return FiBillParamUtil.getBooleanValue("83bfebc8000002ac", "3815fd11000209ac",
				"fi.iep.formplugin.enableeachbatchsize", customFilters);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		FormShowParameter showParam = this.getView().getFormShowParameter();
		String oper = (String)showParam.getCustomParam("oper");
		if(StringUtils.isBlank(oper) && !"modify".equals(oper) && !"add".equals(oper)) {
			return;
		}

		Object initdata = showParam.getCustomParam("initdata");
		if(initdata==null) return;
	}
	
	/**
	 * Rebuilds the FilterCondition from JSON produced by getDataFilter and pushes it to both the
	 * control and its state, so checkFilter and getDataFilter see the restored rows.
	 */
	private void setDataFilter(String dataFilter,String oper) {
		Map<String, Object> filterConditionMap = (Map<String, Object>)SerializationUtils.fromJsonString(dataFilter, Map.class);
		List<IDataEntityType> dts = new ArrayList<>();
		dts.add(OrmUtils.getDataEntityType(FilterCondition.class));
		dts.add(OrmUtils.getDataEntityType(SimpleFilterRow.class));
		DcJsonSerializer ser = new DcJsonSerializer(dts);
		FilterCondition filterCondition = (FilterCondition) ser.deserializeFromMap(filterConditionMap, null);
		FilterGrid filterGrid = this.getControl("filterGridap");
		filterGrid.SetValue(filterCondition);
		filterGrid.getFilterGridState().setState(filterCondition);
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		if(e.getProperty().getName() == null)
			return;
		switch(e.getProperty().getName()) {
			// A new application invalidates the business combo and any chosen group-by fields.
			case "bizapp":
				IntellExecSchemaUtil.setBussinessComnoByData(e, this.getView());
				this.getView().setVisible(false, "eachbatchsize"); 					
				this.getView().setVisible(false, "groupbys"); 
				this.getView().getModel().setValue("groupbyscoll", "");
				this.getView().getModel().setValue("groupbys", "");
				break;
			case "bussiness":
				{
					ChangeData[] cd = e.getChangeSet();
					String number = (String)cd[0].getNewValue();
					// Clearing the business object returns before the grid reset, so the old rows
					// remain.
					if(number==null) return ;
					FilterGrid filterGrid = this.getView().getControl("filtergridap");
					// The grid is emptied before the operation combo is reloaded, so rows from the
					// previous object never survive.
					filterGrid.SetValue(new FilterCondition());
				    this.getView().updateView("filtergridap");
					IntellExecSchemaUtil.setOperComboListOperByData(e, this.getView());
					this.getView().setVisible(false, "eachbatchsize");					
					this.getView().setVisible(false, "groupbys");
					this.getView().setVisible(false, "flexpanelap7");
					this.getView().getModel().setValue("groupbyscoll", "");
					this.getView().getModel().setValue("groupbys", "");
					break;
				}
			case "oper":
				String number = (String)this.getModel().getValue("bussiness");
				String oper = (String) e.getChangeSet()[0].getNewValue();
				if (Objects.nonNull(oper)) {
					// Uses "add" status so the bill-status row is added, and passes the new
					// operation so presets and must-input rows for it are applied.
					// showOperParam(true) then resets the batch size to the operation's default.
					this.initFilterCondition(number, number, "add", oper);
					showOperParam(true);
				}
				break;
			case "groupbys":
				// Clearing the displayed names also clears the stored keys, keeping the two fields
				// consistent.
				String groupbys = (String) e.getChangeSet()[0].getNewValue();
				if(StringUtils.isEmpty(groupbys)) {
					this.getView().getModel().setValue("groupbyscoll", "");
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Returns null for an empty string. Otherwise it deserializes the stored JSON the same way
	 * setDataFilter does.
	 */
	private FilterCondition getFilter(String filter) {
		if (kd.bos.util.StringUtils.isEmpty(filter)) {
            return null;
        }
        Map<String, Object> filterConditionMap = (Map<String, Object>) SerializationUtils.fromJsonString(filter, Map.class);
        List<IDataEntityType> dts = new ArrayList<>(1);
		dts.add(OrmUtils.getDataEntityType(FilterCondition.class));
		dts.add(OrmUtils.getDataEntityType(SimpleFilterRow.class));
        DcJsonSerializer ser = new DcJsonSerializer(dts);
        return (FilterCondition) ser.deserializeFromMap(filterConditionMap, null);
	}

	/**
	 * Clears all rows, loads the offered columns (none when the form number is blank), binds them
	 * to the grid, then applies preset conditions. The bill-status and must-input rows come after
	 * the presets and are added only when the grid state lacks a row for that field, so nothing is
	 * duplicated. The view is refreshed once at the end.
	 */
	private void initFilterCondition(String formNumber,String entityNumber,String viewStatus,String oper){
		FilterGrid filterGrid = this.getView().getControl("filtergridap");
		FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
		FilterCondition fc = filterGridState.getFilterCondition();
		fc.getFilterRow().clear();
		List<Map<String, Object>> filterColumns = new ArrayList<>();
		if(formNumber!=null && !"".equals(formNumber.trim())) {
			filterColumns = getAvailFilterColumns(formNumber,entityNumber);
		}
		filterGrid.setEntityNumber(entityNumber);
		filterGrid.setFilterColumns(filterColumns);
		setDefaultFilter(filterGrid, oper);
		// The status row is added only for new schemes, so a modified scheme keeps whatever the
		// user saved.
		if (this.isBillEntryTypeByFormID(formNumber) && "add".equals(viewStatus)) {
			String billStatusField = this.getBillStatusField(formNumber);
			List<String> fieldNames = filterColumns.stream().map(v -> (String) v.get("fieldName"))
					.collect(Collectors.toList());
			if (Objects.nonNull(billStatusField) && fieldNames.contains(billStatusField)) {
				FilterCondition filterCondition = filterGrid.getFilterGridState().getFilterCondition();
				boolean isExistStatusField = filterCondition.getFilterRow().stream()
						.anyMatch(v -> billStatusField.equals(v.getFieldName()));
				if (!isExistStatusField) {
					// 添加单据状态过滤条件
					this.setBillStatusFilter(filterGrid, billStatusField);
				}
			}
		}
		// Must-input rows are seeded only when an operation is known.
		if(!StringUtils.isEmpty(oper)) {
			// 获取必录字段
			Map<String, String> mustInputFieldNames = this.getMustInputFieldFilter(formNumber);
			// 去除单据状态
			mustInputFieldNames.remove(this.getBillStatusField(formNumber));
			if (!mustInputFieldNames.isEmpty()) {
				MainEntityType entityType = EntityMetadataCache.getDataEntityType(formNumber);
				Map<String, IDataEntityProperty> allFields = entityType.getAllFields();
				List<String> fieldNames = filterColumns.stream().map(v -> (String) v.get("fieldName"))
						.collect(Collectors.toList());
				for (Map.Entry<String, String> mustInputFieldNamesEntry : mustInputFieldNames.entrySet()) {
					if (fieldNames.contains(mustInputFieldNamesEntry.getKey())) {
						FilterCondition filterCondition = filterGrid.getFilterGridState().getFilterCondition();
						boolean isExistField = filterCondition.getFilterRow().stream().
								anyMatch(v -> mustInputFieldNamesEntry.getKey().equals(v.getFieldName()));
						if (!isExistField) {
							// 添加必录条件过滤条件

							String fieldName = mustInputFieldNamesEntry.getKey();
							// The entity property is found by the first path segment, e.g.
							// "org.number" resolves through "org".
							String[] fieldKeys = fieldName.split("\\.");
							IDataEntityProperty fieldProperty = allFields.get(fieldKeys[0]);
							
							// 从filterColumns中获取该字段的compareTypes
							Optional<Map<String, Object>> filterColumn = filterColumns.stream()
									.filter(v -> mustInputFieldNamesEntry.getKey().equals(v.get("fieldName")))
									.findFirst();
							// The first compare type offered for the column wins, along with its
							// default value. When there is none, getCompareType supplies one.
							CompareTypeDto compareTypeDto = null;
							if (filterColumn.isPresent()) {
								Object compareTypesObj = filterColumn.get().get("compareTypes");
								if (compareTypesObj instanceof List && !((List) compareTypesObj).isEmpty()) {
									Object firstCompareType = ((List) compareTypesObj).get(0);
									if (firstCompareType instanceof CompareTypeDto) {
										compareTypeDto = (CompareTypeDto) firstCompareType;
									}
								}
							}
							
							this.setMustInputFieldFilter(filterGrid, fieldName, (DynamicProperty) fieldProperty, compareTypeDto);

						}

					}
				}
			}

		}

		this.getView().updateView("filtergridap");
	}

	/**
	 * 设置方案查询过滤
	 * @param filterGrid 过滤控件
	 * @param oper 执行操作
	 */
	private void setDefaultFilter(FilterGrid filterGrid, String oper) {
		String appId = ((DynamicObject) this.getModel().getValue("bizapp")).getString("id"); // appid
		// 业务类型
		String formNumber = (String) this.getModel().getValue("bussiness");
		// Must match the key derivation in checkFilter exactly, or presets applied here would not
		// be the ones verified there.
		Integer hash = DynamicParamModel.getUniqueKey(appId, formNumber, oper).hashCode();
		// 查询预置的过滤条件
		try (DataSet filterDataSet = QueryServiceHelper.queryDataSet("gl.intelaccounting.filter", "gl_intelloper_filter",
				"bussiness,hash,datafilter_tag", new QFilter[] { new QFilter("hash", "in", hash) }, null)) {
			for (Row r : filterDataSet) {
				FilterCondition filter = getFilter(r.getString("datafilter_tag"));
				filterGrid.SetValue(filter);
			}
		}

	}

	/**
	 * 添加单据状态过滤条件
	 * @param filterGrid 过滤控件
	 * @param billStatusField 单据状态字段
	 */
	private void setBillStatusFilter(FilterGrid filterGrid, String billStatusField) {
		SimpleFilterRow billStatusFilter = new SimpleFilterRow();
		billStatusFilter.setFieldName(billStatusField);
		billStatusFilter.setCompareType("105");
		List<FilterValue> values = new ArrayList<>(10);
		FilterValue filterValue = new FilterValue();
		String oper = (String) this.getModel().getValue("oper");
		filterValue.setValue("A");
		if ("audit".equals(oper)){
			filterValue.setValue("B");
		}
		if ("generatevoucher".equals(oper)){
			filterValue.setValue("C");
		}
		values.add(filterValue);
		billStatusFilter.setValue(values);

		billStatusFilter.setLeftBracket("");
		billStatusFilter.setRightBracket("");
		billStatusFilter.setLogic("0");

		FilterCondition filterCondition = filterGrid.getFilterGridState().getFilterCondition();
		filterCondition.getFilterRow().add(billStatusFilter);
		filterGrid.SetValue(filterCondition);
	}

    /**
     * 利用业务实体中的字段属性（IDataEntityProperty）创建比较类型（compareType）和值（value列表）
     * @param filterGrid 过滤控件
     * @param mustInputField 必录字段
     * @param fieldProperty 字段属性
     * @param compareTypeDto 比较类型
     */
	private void setMustInputFieldFilter(FilterGrid filterGrid, String mustInputField, DynamicProperty fieldProperty, CompareTypeDto compareTypeDto) {
		SimpleFilterRow simpleFilterRow = new SimpleFilterRow();
		simpleFilterRow.setFieldName(mustInputField);

		if (compareTypeDto == null) {
			String filterCompareType = getCompareType(fieldProperty,"=", 1);
			simpleFilterRow.setCompareType(filterCompareType);
		} else {
			simpleFilterRow.setCompareType(compareTypeDto.getId());
			if (StringUtils.isNotEmpty(compareTypeDto.getValue())) {
				List<FilterValue> values = new ArrayList<>(10);
				FilterValue filterValue = new FilterValue();
				filterValue.setValue(compareTypeDto.getValue());
				values.add(filterValue);
				simpleFilterRow.setValue(values);
			}
		}

		simpleFilterRow.setLogic("0");
		FilterCondition filterCondition = filterGrid.getFilterGridState().getFilterCondition();
		filterCondition.getFilterRow().add(simpleFilterRow);
		filterGrid.SetValue(filterCondition);
	}

	/**
	 * Parses the form's filter metadata and maps every FieldName in every item group to its
	 * caption in the current language. It returns an empty map when the container has no Items,
	 * and a later duplicate FieldName overwrites an earlier one.
	 */
	private Map<String, Object> getListFilter(String formId) {
		Map<String, Object> fields = new HashMap<>();
		Map<String, Object> filterMeta = FormMetadataCache.getFilterMeta(formId);
		Map<String, Object> filterContainer = (Map<String, Object>) SerializationUtils
				.fromJsonString((String) filterMeta.get("FilterContainer"), Map.class);
		ArrayList<Map<String, Object>> itemsParent = (ArrayList<Map<String, Object>>) filterContainer.get("Items");
		if (itemsParent == null)
			return fields;
		for (Map<String, Object> itemMap : itemsParent) {
			ArrayList<Map<String, Object>> items = (ArrayList<Map<String, Object>>) itemMap.get("Items");
			if (items == null)
				continue;
			for (Map<String, Object> item : items) {
				fields.put((String) item.get("FieldName"), ((Map<String, String>) item.get("Caption")).get(Lang.get().toString()));
			}
		}
		return fields;
	}

	/**
	 * 获取方案查询中的必录字段（包括详细查询中必录的字段）
	 */
	private Map<String, String> getMustInputFieldFilter(String formId) {
		Map<String, String> mustInputFieldNumberAndNames = new HashMap<>(10);
		Map<String, Object> filterMeta = FormMetadataCache.getFilterMeta(formId);
		Map<String, Object> filterContainer = (Map<String, Object>) SerializationUtils.fromJsonString((String) filterMeta.get("FilterContainer"), Map.class);
		ArrayList<Map<String, Object>> itemsParent = (ArrayList<Map<String, Object>>) filterContainer.get("Items");
		if (itemsParent == null) {
			return mustInputFieldNumberAndNames;
		}

		String fieldName = null;
		Set<String> filtergridviewMustInputField = new HashSet<>(10);

		for (Map<String, Object> itemMap : itemsParent) {
			String key = (String) itemMap.get("Key");
			// 判断详细查询中必录的key
			if (key.equals("filtergridview")) {
				ArrayList<Map<String, Object>> items = (ArrayList<Map<String, Object>>) itemMap.get("Items");
				if (items == null) {
					continue;
				}
				// 遍历必录key下面的所有子元素
				for (Map<String, Object> item : items) {
					if (item.get("MustInput") != null && (Boolean) item.get("MustInput")) {
						fieldName = (String) item.get("FieldName");
						filtergridviewMustInputField.add(fieldName);
					}
				}
			}
		}

		for (Map<String, Object> itemMap : itemsParent) {
			String key = (String) itemMap.get("Key");
			// 判断方案查询
			if (key.equals("schemefilterview")) {
				ArrayList<Map<String, Object>> items = (ArrayList<Map<String, Object>>) itemMap.get("Items");
				if (items == null) {
					continue;
				}
				for (Map<String, Object> item : items) {
					fieldName = (String) item.get("FieldName");
					// 方案查询中必录，或者在详细查询中必录
					if ((item.get("MustInput") != null && (Boolean) item.get("MustInput"))
							|| filtergridviewMustInputField.contains(fieldName)) {
						mustInputFieldNumberAndNames.put((String) item.get("FieldName"), ((Map<String, String>) item.get("Caption")).get(Lang.get().toString()));
					}
				} // items end
			} // if end
		}
		return mustInputFieldNumberAndNames;
	}

	/**
	 * 从指定条件列表中过滤不存在的字段
	 */
	private void filterColumnList(List<Map<String, Object>> filterColumns, Map<String, Object> fields) {
		Iterator<Map<String, Object>> iter = filterColumns.iterator();
		Set<String> filterSet = fields.keySet();
		Object fieldName = null;
		while (iter.hasNext()) {
			Map<String, Object> column = iter.next();
			fieldName = column.get("fieldName");
			if (!filterSet.contains(fieldName)) {
				iter.remove();
				continue;
			}
			column.put("fieldCaption", fields.get(fieldName));
		}
	}

	/**
	 * 判断是否是单据类型
	 */
	private boolean isBillEntryTypeByFormID(String formId) {
		MainEntityType type = EntityMetadataCache.getDataEntityType(formId);
	    return Objects.nonNull(type)
	            && type.getClass().getSimpleName().equals("BillEntityType");
	}

	/**
	 * 获取单据状态字段
	 */
	private String getBillStatusField(String formId) {
		MainEntityType type = EntityMetadataCache.getDataEntityType(formId);
		if (type.getClass().getSimpleName().equals("BillEntityType")) {
			return ((BillEntityType) type).getBillStatus();
		}
		return "";

	}

	/**
	 * 根据指定字段获取查询的类型 <br>
	 *
	 * @param fieldProperty 属性
	 * @param compareType 类型
	 * @param size size
	 * @return 查询的类型
	 */
	private String getCompareType(IDataEntityProperty fieldProperty,String compareType,int size){
		if(fieldProperty instanceof OrgProp){
			if("=".equals(compareType)){
				return size>1?"111":"110";
			}else {
				return size>1?"115":"114";
			}
		}else if(fieldProperty instanceof TextProp){
			if("=".equals(compareType)){
				return size>1?"17":"67";
			}else {
				return size>1?"34":"83";
			}
		}
		else if(fieldProperty instanceof ComboProp){
			if("=".equals(compareType)){
				return size>1?"17":"105";
			}else {
				return size>1?"34":"106";
			}
		}
		else if(fieldProperty instanceof UserProp){
			if("=".equals(compareType)){
				return size>1?"17":"67";
			}else {
				return size>1?"34":"83";
			}
		}
		else if(fieldProperty instanceof DateTimeProp){
			if("=".equals(compareType)){
				return "67";
			}else {
				return "83";
			}
		}
		else if(fieldProperty instanceof DecimalProp){
			if("=".equals(compareType)){
				return "67";
			}else {
				return "83";
			}
		}else if(fieldProperty instanceof ItemClassProp){
			if("=".equals(compareType)){
				return size>1?"802":"800";
			}else {
				return size>1?"803":"801";
			}
		}
		else if(fieldProperty instanceof FlexProp){
			if("=".equals(compareType)){
				return size>1?"17":"67";
			}else {
				return size>1?"34":"83";
			}
		}
		else {
			if("=".equals(compareType)){
				return size>1?"17":"67";
			}else {
				return size>1?"34":"83";
			}
		}
	}


}
