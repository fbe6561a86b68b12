/*
 * A list plugin for event failure log records that refuses to open without the PRO_IEP
 * performance-group license, supplies its rows through BussinessAndOperProviderNew, and turns
 * hyperlink clicks into navigation. A click reloads the focused log row by id. A map from field
 * name to handler then picks the target: the source bill column opens the business entity the log
 * names, and the scheme number column opens iep_eventexecschema. Both handlers end in
 * openFormByPKId, which opens the record in edit status on a new main tab.
 */
package kd.fi.iep.formplugin;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.fi.iep.util.BussinessAndOperProviderNew;
import kd.fi.iep.util.LogORMHelper;

public class EventFailLogList extends AbstractListPlugin {

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		// When the group is unlicensed, opening is cancelled and both the message and the cancel
		// form come from the check result; only a licensed open reaches the base handler.
		LicenseCheckResult result = LicenseServiceHelper.checkPerformGroup("PRO_IEP");
		if(!result.getHasLicense() ) {
			String msg = result.getMsg();
			e.setCancel(Boolean.TRUE);
			e.setCancelMessage(msg);
			e.setCancelFormShowParameter(result.getCancelFormShowParameter());
		}
		else {
			super.preOpenForm(e);
		}
	}

	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		super.beforeCreateListDataProvider(args);
		args.setListDataProvider(new BussinessAndOperProviderNew(getView()));
	}

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs e) {
		super.billListHyperLinkClick(e);
		// Cancelling suppresses the default hyperlink behaviour so that only the navigation below
		// runs.
		e.setCancel(true);
		// The focused row's primary key is cast to Long, so a key of any other type would throw
		// ClassCastException here.
		Long id = (Long) this.<BillList>getControl("billlistap").getFocusRowPkId();
		// Reads the log fields the handlers need, filtered by that id; a null or empty result
		// means the row no longer exists, and a tip is shown instead.
		DynamicObjectCollection dyns=LogORMHelper.query("iep_event_fail_log", "id,schemanumber,srcbillnumber,srcbillid,bussiness,schemaid",
				new QFilter[] {new QFilter("id","=",id)},1,0);
		if(dyns!=null&&dyns.size()!=0) {
			openFormByField(e.getHyperLinkClickEvent().getFieldName(),dyns.get(0));
		}
		else {
			this.getView().showTipNotification(ResManager.loadKDString("该记录不存在。", "EventFailLogList_1", "fi-iep-formplugin", new Object[0]));
		}
	}
	private void openFormByField(String fieldId,DynamicObject dyn) {
		Map<String, Consumer<DynamicObject>>map=new HashMap<String, Consumer<DynamicObject>>();
		map.put("srcbillnumber", this::openSrcBill);
		map.put("schemanumber", this::openSchema);
		// Fields without a handler are ignored, so clicks on other hyperlink columns do nothing.
		Consumer<DynamicObject>handler=map.get(fieldId);
		if(handler!=null) {
			handler.accept(dyn);
		}
	}
	private void openSrcBill(DynamicObject dyn) {
		String billno=dyn.getString("srcbillnumber");
		String bussiness=dyn.getString("bussiness");
		// The log's bussiness value is used as an entity number, and that entity's metadata
		// decides which field holds the bill code, preferring billno over number; an entity that
		// has both uses billno.
		Set<String>fieldsSet=EntityMetadataCache.getDataEntityType(bussiness).getAllFields().keySet();
		String number="";
		if(fieldsSet.contains("billno")) {
			number="billno";
		}
		else if(fieldsSet.contains("number")) {
			number="number";
		}
		else {
			this.getView().showTipNotification(ResManager.loadKDString("找不到该来源单据编码字段。", "IntellExecDetailLogList_5", "fi-iep-formplugin", new Object[0]));
			return;
		}
		QFilter filter=new QFilter(number,"=",billno);
		// Requiring both the code and srcbillid to match means a renumbered bill is reported as
		// not found instead of opening another record.
		filter.and(new QFilter("id","=",dyn.get("srcbillid")));
		DynamicObject []objs = BusinessDataServiceHelper.load(bussiness,"id,"+number,filter.toArray());
		if(objs==null||objs.length==0) {
			this.getView().showTipNotification(ResManager.loadKDString("找不到该来源单据编码字段。", "IntellExecDetailLogList_5", "fi-iep-formplugin", new Object[0]));
			return;
		}
		openFormByPKId(objs[0].get("id"),bussiness);
	}
	private void openSchema(DynamicObject dyn) {
		openFormByPKId(dyn.getLong("schemaid"),"iep_eventexecschema");
	}
	/**
	 * Opens the given entity's form for pkId on a new main tab inside the _submaintab_ target, in
	 * edit status.
	 */
	private void openFormByPKId(Object pkId,String bussiness) {
		BillShowParameter parameter = new BillShowParameter();
		parameter.setFormId(bussiness);
		parameter.setPkId(pkId);
		parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		parameter.getOpenStyle().setTargetKey("_submaintab_");
		parameter.setStatus(OperationStatus.EDIT);
		this.getView().showForm(parameter);
	}
}
