/*
 * Drives the edit form of an event execution scheme, in which a source business object and its
 * source operation trigger a list of follow-up operations that run for a set of organizations. A
 * license check can stop the form from opening, and it also locks the content panels on new and
 * copied bills. Follow-up operations are edited in a modal form, and its return data is written
 * back into the operationentry card entry through closedCallBack, keyed by the action ids
 * "newoper" and "modifyoper". Organizations are added through an org list lookup whose callback id
 * is "addorg". The page-cache key oldSrcBussinessId holds the last accepted source business id, so
 * a later change can be confirmed or reverted. A save is checked by checkDraft, and a successful
 * save registers an event definition and its subscription through IntellExceEventHelper.
 */
package kd.fi.iep.formplugin;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.lang.Lang;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.iep.dao.FormDesignDao;
import kd.fi.iep.util.ContextUtil;
import kd.fi.iep.util.GLFabulousOperation;
import kd.fi.iep.util.IntellExceEventHelper;

/**
 * 事件执行方案编辑页插件
 */
public class EventSchemaEdit extends AbstractBillPlugIn implements ClickListener,BeforeF7SelectListener {
    
    /** 字段标识定义 */
    private static final String KEY_ORG = "orgid";
    /**
     * Serves as both the model field name and the control key in REQUIRED_FIELDS, so it must stay
     * blank-checked before a save.
     */
    private static final String KEY_EXECUTOR = "executor";
    /**
     * initNotificationTypes fills this combo, and checkDraft requires a value in it whenever
     * notificationusers holds at least one receiver.
     */
    private static final String KEY_MSG_SENDTYPES = "notificationtypes";
    /** 必填字段定义：[字段编码, 字段控件Key] */
    private static final String[][] REQUIRED_FIELDS = {
            {"number", "number"},
            {"name", "name"},
            {KEY_EXECUTOR, KEY_EXECUTOR},
            {"srcbussiness", "srcbussiness"},
            {"srcoper", "srcoper"}
    };


    /**
     * Runs before the form is built; super.preOpenForm is reached only when the license group
     * check succeeds, and otherwise the open is cancelled with the message and fallback form taken
     * from the check result.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // 校验许可，无许可时取消打开并给出提示
        LicenseCheckResult result = LicenseServiceHelper.checkPerformGroup("PRO_IEP");
        if (result.getHasLicense() != true) {
            String msg = result.getMsg();
            e.setCancel(true);
            e.setCancelMessage(msg);
            e.setCancelFormShowParameter(result.getCancelFormShowParameter());
        } else {
            super.preOpenForm(e);
        }
    }
    
    
    /**
     * Registers this plugin as the before-F7 listener on the basedata fields, so beforeF7Select
     * sees their lookups; of these, only the srcbussiness control is null-checked before use.
     */
    @Override
    public void initialize() {
        BasedataEdit executorF7 = getView().getControl("executor");
        executorF7.addBeforeF7SelectListener(this);

        BasedataEdit notificationUsersF7 = getView().getControl("notificationusers");
        notificationUsersF7.addBeforeF7SelectListener(this);

        ((BasedataEdit) getView().getControl(KEY_ORG)).addBeforeF7SelectListener(this);

        BasedataEdit srcbussinessF7 = getView().getControl("srcbussiness");
        if (srcbussinessF7 != null) {
            srcbussinessF7.addBeforeF7SelectListener(this);
        }
        
        // The save button is hidden only when the form was opened with the custom param apptype
        // "mcenter" and the current user is neither a super user nor holds the given permission on
        // iep_eventexecschema.
        if("mcenter".equals(getView().getFormShowParameter().getCustomParams().get("apptype"))) {
            long userId = ContextUtil.getUserId();
            if(!(PermissionServiceHelper.isSuperUser(userId) ||
                    PermissionServiceHelper.checkPermission(userId, "iep", "iep_eventexecschema", "47156aff000000ac"))) {
                getView().setVisible(false, "bar_save");
            }
        }
        
    }
    
    
    @Override
    public void registerListener(EventObject e) {
        // Both toolbars send their items to itemClick, and the listed card, image, label and panel
        // keys send their clicks to click.
        super.registerListener(e);
        this.addItemClickListeners("execopertoolbarap");
        this.addItemClickListeners("orgtoolbarap");
        this.addClickListeners("addcard", "addimg","modifycard","fabulousimage","addlabel","deleteoper","cardentryflexpanelap6");
    }
    
    @Override
    public void afterLoadData(EventObject e) {
        // The order matters: card titles, combos and user labels are set first, and
        // setDataChanged(false) comes last, so the setValue calls made while loading do not mark a
        // freshly loaded bill as modified.
        IDataModel dataModel = this.getModel();
        setCardTitleName(dataModel);
        initNotificationTypes();
        initUserInfo();

        // 初始化前序业务对象对应的下拉选项
        DynamicObject srcBussiness = (DynamicObject) dataModel.getValue("srcbussiness");
        if (srcBussiness != null) {
            // Caches the loaded source business id, so that handleSrcBussinessChanged knows a
            // previous value exists and confirmCallBack can restore it if the user declines a
            // change.
            this.getPageCache().put("oldSrcBussinessId", String.valueOf(srcBussiness.getPkValue()));
            loadSrcOperComboItems(srcBussiness.getString("number"));
        }
        this.getModel().setDataChanged(false);
    }

    /**
     * 设置执行方案-右侧卡片标题
     * @param dataModel
     */
    private void setCardTitleName(IDataModel dataModel) {
        // Rebuilds the display-only title fields of each operation card from the stored codes; an
        // empty or missing entry returns at once, and rows without appid are skipped because they
        // show no card.
        DynamicObjectCollection entryentity = dataModel.getEntryEntity("operationentry");
        if (entryentity==null || entryentity.isEmpty()) {
            return;
        }
       for(int index=0;index<entryentity.size();index++) {
            Object appobj = entryentity.get(index).get("appid");
            if (StringUtils.isBlank(appobj)) {
                // 若不存在后序单据选中项，不会产生卡片，跳过后续代码
                continue;
            }
            String bussiness = (String)entryentity.get(index).get("bussiness");
            if (bussiness !=null) {
                // 设置 后序单据 名称
                dataModel.setValue("bussinessname", FormDesignDao.getFormNameWithPeriodClose(bussiness, null), index);
                String oper = (String)entryentity.get(index).get("oper");
                if (oper !=null) {
                        dataModel.setValue("opername", oper,index);
                }//  设置 后序单据 标题： 操作名称（操作编码） 
                // The title is derived from both codes even when oper is null, because this call
                // sits outside the oper null check.
                dataModel.setValue("opertitle", FormDesignDao.getOperationNameWithVoucher(bussiness, oper), index);
            }          
        }
    }
    
    @Override
    public void click(EventObject evt) {
        // All registered click keys arrive here; the three add controls share one path, and the
        // card panel and modify icon both edit the current row.
        String key = ((Control) evt.getSource()).getKey();
        if ("addimg".equals(key) || "addcard".equals(key) || "addlabel".equals(key)) {
            // 新增后序单据（即操作配置中的后序单据）
            addOperation();
        }else if ("cardentryflexpanelap6".equals(key) || "modifycard".equals(key)) {
            // 修改后序单据（操作配置）
            int index = this.getModel().getEntryCurrentRowIndex("operationentry");
            // Uses the operationentry current row index, which the card entry sets when a card is
            // focused or clicked.
            modifyOperation(index);
        } else if ("fabulousimage".equals(key)) {
            doFabulous();
        } else if ("deleteoper".equals(key)) {
            // 删除单个操作
            deleteSingleOper();
        }
    }

    /**
     * 删除单个操作
     */
    private void deleteSingleOper() {
        // Takes the row from the card entry's focus row, not from the model's current row index,
        // and deletes only that row.
        CardEntry operEntry = this.getControl("operationentry");
        // 获取当前焦点行
        int focusRow = operEntry.getEntryState().getFocusRow();
        this.getModel().deleteEntryRow("operationentry", focusRow);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The user labels are set while the id is still zero, so a new bill shows its creator.
        initUserInfo();
        // 设置主键
        IBillModel billmodel = (IBillModel) this.getModel();
        String tableName = billmodel.getDataEntityType().getAlias();
        // Reserves one id from the sequence of the entity's table alias and assigns it as the
        // primary key, so a new bill has an id before its first save.
        long[] ids = DBServiceHelper.genLongIds(tableName, 1);
        billmodel.setPKValue(ids[0]);

        initNotificationTypes();

        // Repeats the license check from preOpenForm; without a license the main panels are
        // disabled and the message is shown, but the form stays open.
        LicenseCheckResult result = LicenseServiceHelper.checkPerformGroup("PRO_IEP");
        if (result.getHasLicense() != true) {
            getView().setEnable(false,"conentpanel","titleapanel");
            getView().showMessage(result.getMsg());
        }
        // The org toolbar and the advconap1 panel are only available once an operation row 0
        // exists; putOperRowData turns them on later, and confirmCallBack turns them off again
        // when the rows are cleared.
        if(getModel().getEntryRowEntity("operationentry", 0)== null) {
            getView().setEnable(false, "advconap1");
            getView().setVisible(false, "orgtoolbarap");
        }else {
            getView().setVisible(true, "orgtoolbarap");
            getView().setEnable(true, "advconap1");
        }
    }

    @Override
    public void afterCopyData(EventObject e) {
        // Mirrors afterLoadData for a copied bill, then applies the same license and panel rules
        // as afterCreateNewData; unlike afterLoadData, it does not reset the data-changed flag.
        IDataModel dataModel = this.getModel();
        //设置执行方案-右侧卡片标题
        setCardTitleName(dataModel);
        initNotificationTypes();
        initUserInfo();

        // 初始化前序业务对象对应的下拉选项
        DynamicObject srcBussiness = (DynamicObject) dataModel.getValue("srcbussiness");
        if (srcBussiness != null) {
            this.getPageCache().put("oldSrcBussinessId", String.valueOf(srcBussiness.getPkValue()));
            loadSrcOperComboItems(srcBussiness.getString("number"));
        }

        LicenseCheckResult result = LicenseServiceHelper.checkPerformGroup("PRO_IEP");
        if (result.getHasLicense() != true) {
            getView().setEnable(false,"conentpanel","titleapanel");
            getView().showMessage(result.getMsg());
        }
        if(getModel().getEntryRowEntity("operationentry", 0)== null) {
            getView().setEnable(false, "advconap1");
            getView().setVisible(false, "orgtoolbarap");
        }
        else {
            getView().setVisible(true, "orgtoolbarap");
            getView().setEnable(true, "advconap1");
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // The addoperation toolbar item takes the same path as the add card; addorg opens a modal
        // org tree list in lookup mode, and its selection comes back to closedCallBack under the
        // "addorg" action id.
        if ("addoperation".equals(evt.getItemKey())) {
            addOperation();
        } else if ("addorg".equals(evt.getItemKey())) {
            ListShowParameter para = new ListShowParameter();
            para.setLookUp(true);// 以查找模式打开
            para.setBillFormId("bos_org");
            para.setFormId("bos_orgtreelistf7"); // 列表表单
            para.getOpenStyle().setShowType(ShowType.Modal); //设置列表打开方式
            para.setShowTitle(false);
            //设置主组织功能指向
            String orgFunc = getBillsMainOrgFunc();
            if(orgFunc != null && orgFunc.trim().length() > 0) {
                para.setCustomParam("orgFuncId", orgFunc);
            }
            StyleCss css = new StyleCss(); // 设置组织F7窗口的大小
            css.setWidth("960");
            css.setHeight("580");
            para.getOpenStyle().setInlineStyleCss(css);
            para.setCloseCallBack(new CloseCallBack(this, "addorg"));
            this.getView().showForm(para);
        }
    }

    /**
     * 获取执行操作中首个定义了主组织的业务对象的主组织功能指向
     * return 组织功能指向，未找到时返回null
     * */
    private String getBillsMainOrgFunc() {
        // Scans operation rows in order and returns the org function of the main-org property of
        // the first row whose business entity declares a main org; for rows [blank, A, B] where A
        // has a main org, A's function is returned and B is never read.
        DynamicObjectCollection operationentryData = this.getModel().getEntryEntity("operationentry");
        for (int i = 0; i < operationentryData.size(); i++) {
            DynamicObject dynamicObject = operationentryData.get(i);

            String business = dynamicObject.getString("bussiness");
            if (business != null && !business.trim().isEmpty()) {
                MainEntityType type = EntityMetadataCache.getDataEntityType(business);
                String mainOrg = type.getMainOrg();
                if (mainOrg != null && mainOrg.trim().length() > 0) {
                    MainOrgProp findProperty = (MainOrgProp) type.findProperty(mainOrg);
                    return findProperty.getOrgFunc();
                }
            }
        }
        return null;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Only operations whose source is an AbstractOperate are inspected, and only the save key
        // is validated; cancelling here stops the save before it reaches the server.
        super.beforeDoOperation(args);
        if (args.getSource() instanceof AbstractOperate) {
            AbstractOperate oper = (AbstractOperate) args.getSource();
            // 保存操作检查是否满足保存要求
            if ("save".equals(oper.getOperateKey()) && !checkDraft()){
                args.setCancel(true);
            }
        }
    }
    
    /**
     * 提交数据时，数据校验
     */
    private boolean checkDraft() {
        // Checks run in a fixed order and stop at the first failure: required header fields, then
        // receivers versus send type, then the operation rows, and last the database lookup for a
        // duplicate number; each failure shows exactly one message and returns false.
        IDataModel datamodel = this.getModel();
        int operRowCount = datamodel.getEntryRowCount("operationentry");
        String errMsg = null;
        Object number = datamodel.getValue("number");
        
        // Each pair reads the value by its first element and finds the control by its second; the
        // control's display name goes into the message and that control receives focus.
        for (String[] requiredField : REQUIRED_FIELDS) {
            String field = requiredField[0];
            Object val = this.getModel().getValue(field);
            if (val == null || StringUtils.isBlank(val)) {
                FieldEdit control = this.getControl(requiredField[1]);
                String errField = control.getProperty().getDisplayName().toString();
                this.getView().showTipNotification(
                        String.format(ResManager.loadKDString("字段不能为空（字段：%1$s）。", "EventSchemaEdit_0", "fi-iep-formplugin", new Object[0]), errField));
                control.setFocus(true);
                return false;
            }
        }
        
        // 若执行消息配置了接收人，则发送方式必填
        if(!((DynamicObjectCollection)datamodel.getValue("notificationusers")).isEmpty() && StringUtils.isEmpty((String)datamodel.getValue("notificationtypes"))) {
            FieldEdit control = this.getControl("notificationtypes");
            control.setFocus(true);
            this.getView().showTipNotification(ResManager.loadKDString("请选择“消息发送方式”。", "EventSchemaEdit_1", "fi-iep-formplugin", new Object[0]));
            return false;
        }
        
        // A scheme with zero operation rows is rejected with a message rather than a focus, since
        // there is no row to focus.
        if(operRowCount < 1) {
            errMsg = ResManager.loadKDString("请添加操作。", "EventSchemaEdit_2", "fi-iep-formplugin", new Object[0]);
        }
        else {
            Set<String> businessSet = new HashSet<>();
            String firstBussiness = null;
            String firstAppId = null;
            // Each row runs its checks in this order: same application as row 0, bussiness and
            // oper present, same business as row 0, the row-0-only custom relation check, and no
            // repeated business plus operation; the first failing check breaks the loop, and row
            // numbers in messages are 1-based.
            for(int i = 0; i<operRowCount;i++) {
                // 校验各行业务应用是否一致
                Object appidObj = datamodel.getValue("appid", i);
                String appidStr = null;
                // appid may be a basedata object or a raw value, so both forms are reduced to a
                // string id; if either side is null, the comparison is skipped for that row.
                if (appidObj instanceof DynamicObject) {
                    appidStr = String.valueOf(((DynamicObject) appidObj).get("id"));
                } else if (appidObj != null) {
                    appidStr = String.valueOf(appidObj);
                }
                if (i == 0) {
                    firstAppId = appidStr;
                } else if (firstAppId != null && appidStr != null && !firstAppId.equals(appidStr)) {
                    errMsg = ResManager.loadKDString("同一方案内所有执行操作的业务应用需保持一致。", "EventSchemaEdit_3", "fi-iep-formplugin", new Object[0]);
                    break;
                }
                // 校验单据操作是否维护完整
                Object bussiness = datamodel.getValue("bussiness", i);
                Object oper = datamodel.getValue("oper", i);
                if(bussiness == null || oper == null) {
                    errMsg = String.format(ResManager.loadKDString("第%1$d行数据不完整。", "EventSchemaEdit_4", "fi-iep-formplugin", new Object[0]), i+1);
                    break;
                }
                
                // 校验各行业务类型是否一致
                if (firstBussiness == null) {
                    // Row 0 sets the reference business, so a later row with a different value,
                    // such as A in row 1 and B in row 2, fails with the business-type message.
                    firstBussiness = bussiness.toString();
                } else if (!firstBussiness.equals(bussiness.toString())) {
                    errMsg = ResManager.loadKDString("同一方案内所有执行操作的业务类型需保持一致。", "EventSchemaEdit_5", "fi-iep-formplugin", new Object[0]);
                    break;
                }
                // 只在循环第一次校验：若关系类型是自定义类型，则 前序业务字段和业务字段  不可为空
                if(i == 0) {
                    Object relationtype = datamodel.getValue("relationtype", i);
                    if ("customUp".equals(String.valueOf(relationtype)) || "customDown".equals(String.valueOf(relationtype))) {
                        Object srcfield = datamodel.getValue("srcfield", i);
                        Object targetfield = datamodel.getValue("targetfield", i);
                        if (srcfield == null || StringUtils.isBlank(srcfield) || targetfield == null || StringUtils.isBlank(targetfield)) {
                            errMsg = ResManager.loadKDString("前序业务属性和业务属性不能为空。", "EventSchemaEdit_6", "fi-iep-formplugin", new Object[0]);
                            break;
                        }
                    }
                }
                // 如果组合出来前序单据+操作重复则抛出提示信息
                String key = bussiness.toString() + oper.toString();
                if (businessSet.contains(key)) {
                    errMsg = String.format(ResManager.loadKDString("“事件触发方案>执行操作”中存在重复数据（行号：%1$d）。", "EventSchemaEdit_7", "fi-iep-formplugin", new Object[0]), i+1);
                    break;
                }
                businessSet.add(key);
            }
        }
        if (errMsg != null) {
            this.getView().showErrorNotification(errMsg);
            return false;
        }
        // 校验方案编号是否重复
        long id = (long) datamodel.getValue("id");
        DynamicObject checkNumber = QueryServiceHelper.queryOne("iep_eventexecschema", "id,number",
                new QFilter[] {new QFilter("number", "=", number)});
        if (checkNumber != null && (id != checkNumber.getLong("id"))) {
            this.getView().showTipNotification(ResManager.loadKDString("“方案编号”已存在，请修改。", "EventSchemaEdit_8", "fi-iep-formplugin", new Object[0]));
            return false;
        }
        return true;
    }
    
    
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // A null operation result or a failed save ends here, so event registration runs only
        // after a save that succeeded.
        super.afterDoOperation(args);
        // 操作结果为空，直接返回
        if (args.getOperationResult() == null) {
            return;
        }
        if (args.getOperationResult().isSuccess() && "save".equals(args.getOperateKey())) {
            // 保存成功后，注册前序业务的事件定义及订阅
            handleEventAfterSave();
        } 
    }
    
    /**
     * 新增一行操作
     */
    private void addOperation() {
        IDataModel dataModel = this.getModel();
        // A source business object is required, since the operation dialog and the event
        // registration both depend on it.
        Object srcbussiness = dataModel.getValue("srcbussiness");
        if(srcbussiness == null || StringUtils.isBlank(srcbussiness)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择前序业务对象。", "EventSchemaEdit_9", "fi-iep-formplugin", new Object[0]));
            return;
        }
        Map<String, Object> defOperData = new HashMap<>();
        // 初始化：前序业务对象(bizappid、number)
        DynamicObject srcBussinessObj = (DynamicObject) dataModel.getValue("srcbussiness");
        if (srcBussinessObj != null) {
            // appid starts as the source object's application id and is replaced by row 0's
            // application when rows exist, which keeps the one-application rule of checkDraft
            // satisfied.
            defOperData.put("appid", srcBussinessObj.getString("bizappid.id"));
            defOperData.put("srcapp", srcBussinessObj.getString("bizappid.id"));
            defOperData.put("srcbussiness", srcBussinessObj.getString("number"));
        }
        // entryIndex is the index the new row will receive; with two existing rows it is 2.
        defOperData.put("entryIndex", dataModel.getEntryRowCount("operationentry"));

        // 继承第一行操作的配置信息(业务应用ID、业务类型、关系类型、目标字段、源字段)
        int operRowCount = dataModel.getEntryRowCount("operationentry");
        // New rows inherit row 0's application, business, relation type and fields, so they pass
        // the consistency checks in checkDraft.
        if (operRowCount > 0) {
            Object firstAppId = dataModel.getValue("appid", 0);
            if (firstAppId instanceof DynamicObject) {
                defOperData.put("appid", ((DynamicObject) firstAppId).get("id"));
            } else if (firstAppId != null) {
                defOperData.put("appid", firstAppId);
            }

            Object firstBussiness = dataModel.getValue("bussiness", 0);
            if (firstBussiness != null) {
                defOperData.put("bussiness", firstBussiness.toString());
            }

            defOperData.put("relationtype", dataModel.getValue("relationtype", 0));
            defOperData.put("srcfield", dataModel.getValue("srcfield", 0));
            defOperData.put("targetfield", dataModel.getValue("targetfield", 0));
        }

        openOperationUI("newoper", defOperData, "add");
    }
    
    /**
     * 修改一行操作
     * @param index
     */
    private void modifyOperation(int index) {
        // entryIndex tells the dialog which row it is editing; the row written on close is still
        // the current row index, read again in closedCallBack.
        Map<String, Object> curOperData = getCurrentOperation(index);
        curOperData.put("entryIndex", index);
        openOperationUI("modifyoper", curOperData, "modify");
    }

    /**
     * 启动执行操作界面
     *
     * @param closeActionID 回调ID
     * @param customParam 初始化参数
     * @param oper 操作类型：add(新增)，modify(修改)
     */
    private void openOperationUI(String closeActionID, Map<String, Object> customParam, String oper) {
        // Both callers pass a non-null map, which this method fills further, and it overwrites
        // srcapp and srcbussiness with the current header values, so the dialog always sees the
        // present source object.
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("iep_eventexecshemaoper");

        IDataModel dataModel = this.getModel();
        DynamicObject srcBussinessObj = (DynamicObject) dataModel.getValue("srcbussiness");
        if (srcBussinessObj != null) {
            customParam.put("srcapp", srcBussinessObj.getString("bizappid.id"));
            customParam.put("srcbussiness", srcBussinessObj.getString("number"));
        }

        // The oper mode ("add" or "modify") and the initdata map are sent only when the map has
        // entries.
        if (customParam != null && !customParam.isEmpty()) {
            parameter.setCustomParam("oper", oper);
            parameter.setCustomParam("initdata", customParam);
        }
        // closeActionID becomes the action id that closedCallBack uses to tell a new row from an
        // edited one.
        parameter.setCloseCallBack(new CloseCallBack(this, closeActionID));
        this.getView().showForm(parameter);
    }
    
    /**
     * 获取执行操作单据分录 单行（含前序操作等信息）的数据
     * @param rowIndex
     * @return
     */
    private Map<String, Object> getCurrentOperation(int rowIndex) {
        // Builds the same initdata shape that addOperation sends, from the stored row values, so
        // the dialog can reopen an existing operation.
        Map<String, Object> map = new HashMap<>();
        IDataModel dataModel = this.getModel();
        // appid可能为基础资料，此时取其id
        Object appidObj = dataModel.getValue("appid", rowIndex);
        if (appidObj instanceof DynamicObject) {
            map.put("appid", ((DynamicObject) appidObj).get("id"));
        } else {
            map.put("appid", appidObj);
        }
        map.put("bussiness",dataModel.getValue("bussiness", rowIndex) );
        map.put("oper", dataModel.getValue("oper", rowIndex));
        map.put("datafilter", dataModel.getValue("datafilter", rowIndex));
        // datafilter_tag is read here without a row index; a null value prints as "null" and takes
        // the else branch, so only an empty string copies datafilter into datafilter_tag, and
        // otherwise datafilter is replaced by the row's datafilter_tag.
        if(String.valueOf(dataModel.getValue("datafilter_tag")).length() == 0) {
            map.put("datafilter_tag", dataModel.getValue("datafilter", rowIndex));
        }else {
            map.put("datafilter", dataModel.getValue("datafilter_tag", rowIndex));
        }
        map.put("remark", dataModel.getValue("remark", rowIndex));
        map.put("relationtype", dataModel.getValue("relationtype", rowIndex));
        map.put("targetfield", dataModel.getValue("targetfield", rowIndex));
        map.put("srcfield", dataModel.getValue("srcfield", rowIndex));
        Object paramObj = dataModel.getValue("param", rowIndex);
        // The param column holds JSON written by putOperRowData; it is parsed back into a Map, and
        // a blank value leaves the key out.
        if (!StringUtils.isBlank(paramObj)) {
            map.put("param",JSONObject.parseObject(paramObj.toString(),Map.class));
        }
        return map;
    }
    
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // A dialog closed without returning data, such as a cancel, changes nothing.
        if (e.getReturnData() == null) {
            return;
        }
        IDataModel dataModel = this.getModel();
        if ("newoper".equals(e.getActionId())) {
            // 处理执行操作弹窗的保存操作，左侧执行操作列表新增一行
            int rowIndex = dataModel.createNewEntryRow("operationentry");
            putOperRowData(rowIndex, (Map<String, Object>) e.getReturnData());
        } else if ("modifyoper".equals(e.getActionId())) {
            // 关闭对话框，修改左侧 执行操作分录中选中行的 数据
            int rowIndex = dataModel.getEntryCurrentRowIndex("operationentry");
            putOperRowData(rowIndex, (Map<String, Object>) e.getReturnData());
            // 修改第一行配置时，自动同步给后续操作
            syncMasterFieldsToFollowingRows(rowIndex);

        } else if ("addorg".equals(e.getActionId())) {
            // 获取选中组织的主键
            Object[] pk = getSelectedEntryPK(e);
            // 若首行组织为空，先清空组织分录
            DynamicObject  firstOrg  = (DynamicObject)dataModel.getValue(KEY_ORG,0);
            // An empty first org row, either null or with id 0, is treated as a placeholder, so
            // the whole org entry is cleared before new orgs are appended.
            if(firstOrg==null || firstOrg.getLong("id")==0) {
                dataModel.deleteEntryData("orgentryentity");
            }
            // 防止重复新增
            int count = dataModel.getEntryRowCount("orgentryentity");
            // Used only as a set of the org ids already present or picked; the values are null and only
            // containsKey is used.
            Map<Object, Boolean> filterMap = new HashMap<>();
            for (int i = 0; i < count; i++) {
                DynamicObject org = (DynamicObject)dataModel.getValue(KEY_ORG, i);
                if(org != null) {
                    filterMap.put(org.get("id"), null);
                }
            }
            List<Object> newOrgList = new ArrayList<>();
            for (Object p : pk) {
                if(p == null) {
                    continue;
                }
                // Matching relies on equals between the returned key and the stored id, so an org
                // picked twice or already listed is not added again.
                if (!filterMap.containsKey(p)) {
                    newOrgList.add(p);
                    filterMap.put(p, null);
                }
            }
            if (newOrgList.isEmpty()) {
                return;
            }
            // 在对应分录中插入并绑定选中行
            int[] rowIndexs = dataModel.batchCreateNewEntryRow("orgentryentity", newOrgList.size());
            for (int i = 0; i < rowIndexs.length; i++) {
                dataModel.setValue(KEY_ORG, newOrgList.get(i), rowIndexs[i]);
            }
        }
   }

    
    /**
     * 将 执行操作界面 中的数据 ，填入  方案左侧执行操作分录的一行 中
     * @param rowIndex 行号
     * @param op 执行操作界面中的数据封装到Map中
     */
    private void putOperRowData(int rowIndex, Map<String, Object> op) {
        // Reads the dialog's return map: bizapp, a three-part bussiness array, an oper map from
        // key to title, datafilter, remark, relation fields and operParam; it also turns on the
        // org toolbar and the advconap1 panel now that a row exists.
        IDataModel dataModel = this.getModel();
        String appid = (String)op.get("bizapp");
        dataModel.setValue("appid", appid, rowIndex);
        this.getView().setVisible(true, "orgtoolbarap");
        this.getView().setEnable(true, "advconap1");
        String[] bussiness = (String[])op.get("bussiness");
        // The business array is written only when it has exactly three elements (number, id,
        // name); otherwise the row keeps its previous business values.
        if (bussiness != null && bussiness.length == 3) {
            // 单据编码、单据Id、名称
            dataModel.setValue("bussiness", bussiness[0], rowIndex);
            dataModel.setValue("entity", bussiness[1], rowIndex);
            dataModel.setValue("bussinessname", bussiness[2], rowIndex);
        }
        Map<String, String> operValueMap = (Map<String, String>)op.get("oper");
        // Every entry overwrites the same three fields, so with more than one entry the last one
        // iterated is what remains.
        for (Map.Entry<String, String> entry : operValueMap.entrySet()) {
            dataModel.setValue("oper", entry.getKey(), rowIndex);
            dataModel.setValue("opername", entry.getKey(), rowIndex);
            dataModel.setValue("opertitle", entry.getValue(),rowIndex);
        }
        // The dialog's datafilter is stored in datafilter_tag, which getCurrentOperation reads
        // back when reopening the row.
        dataModel.setValue("datafilter_tag", op.get("datafilter"), rowIndex);
        dataModel.setValue("remark", op.get("remark"), rowIndex);
        dataModel.setValue("relationtype", op.get("relationtype"), rowIndex);
        dataModel.setValue("targetfield", op.get("targetfield"), rowIndex);
        dataModel.setValue("srcfield", op.get("srcfield"), rowIndex);
        Object paramObj = op.get("operParam");
        if(paramObj != null) {
            // The operation parameter map is stored as a JSON string, and getCurrentOperation
            // parses it back into a Map.
            dataModel.setValue("param", JSONObject.toJSONString(paramObj), rowIndex);
        }
    }
    
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        // Answers the confirm shown by handleSrcBussinessChanged, by which time the model already
        // holds the newly chosen source object.
        if ("confirmsrcbussiness".equals(e.getCallBackId())) {
            if (e.getResult() == MessageBoxResult.Yes) {
                // 用户确认更换业务对象：清空执行操作单据分录，恢复相关操作按钮状态
                IDataModel dataModel = this.getModel();
                int rowCount = dataModel.getEntryRowCount("operationentry");
                // Rows are deleted from the last index down, so earlier indexes stay valid after
                // each delete.
                for (int i = rowCount - 1; i >= 0; i--) {
                    dataModel.deleteEntryRow("operationentry", i);
                }
                this.getView().setEnable(false, "advconap1");
                this.getView().setVisible(false, "orgtoolbarap");

                // 重新初始化下拉选项并更新缓存
                DynamicObject srcBussiness = (DynamicObject) dataModel.getValue("srcbussiness");
                ComboEdit srcOperCombo = this.getView().getControl("srcoper");
                // With the rows gone, the change goes through the same path as an unconfirmed
                // change: srcoper is cleared, the combo is reloaded and the cache is updated.
                doApplySrcBussinessChange(srcBussiness, srcOperCombo);
            } else {
                // 用户取消：恢复前序业务对象旧值
                String oldId = this.getPageCache().get("oldSrcBussinessId");
                if (StringUtils.isNotEmpty(oldId)) {
                    // Declining writes the cached id back into srcbussiness; nothing happens when
                    // no previous id was cached.
                    this.getModel().setValue("srcbussiness", Long.parseLong(oldId));
                }
            }
        }
    }
    
    
    /**
     * 获取选中行的主键
     * @param e
     * @return
     */
    private Object[] getSelectedEntryPK(ClosedCallBackEvent e) {
        // Returns one slot per selected row, in selection order, and leaves a slot null when that
        // row's primary key is blank.
        ListSelectedRowCollection rowDataCol = (ListSelectedRowCollection)e.getReturnData();
        Object[] pk = new Object[rowDataCol.size()];
        for (int i = 0; i < rowDataCol.size(); i++) {
            ListSelectedRow selectrow = rowDataCol.get(i);
            if (!StringUtils.isBlank(selectrow.getPrimaryKeyValue())) {
                pk[i] = selectrow.getPrimaryKeyValue();
            }
        }
        return pk;
    }
    
    
    /**
     * 初始化创建人和修改人的信息
     */
    protected void initUserInfo() {
        // A non-zero id shows the modifier and its avatar, while a zero id shows the creator; with
        // no such user the labels stay unchanged.
        long id = (long) this.getModel().getValue("id");
        DynamicObject user = null;
        if (id != 0) {
            user = (DynamicObject) this.getModel().getValue("modifier");
            getView().setVisible(false, "creatoravatar");// 隐藏创建人头像
            getView().setVisible(true, "modifieravatar");// 显示修改人头像
            
        } else {
            user = (DynamicObject) this.getModel().getValue("creator");
            getView().setVisible(true, "creatoravatar");// 显示创建人头像
            getView().setVisible(false, "modifieravatar");// 隐藏修改人头像
        }
        if (user == null) {
            return;
        }
        
        // 查询创建人或修改人信息
        DynamicObjectCollection cols = QueryServiceHelper.query("gl.GLIndexPlugin.getMyVoucher", "bos_user",
                "id,name,phone,picturefield,entryentity.dpt.id,entryentity.dpt.name",
                new QFilter[] { new QFilter("id", "=", user.get("id")) }, null);
        // The first matching bos_user row fills the name, department and phone labels; if the
        // query finds nothing, the labels stay unchanged.
        if (cols == null || cols.isEmpty()) {
            return;
        }
        DynamicObject userInfo = cols.get(0);
        ((Label) this.getControl("personname")).setText(userInfo.getString("name"));
        ((Label) this.getControl("persondpt")).setText(userInfo.getString("entryentity.dpt.name"));
        ((Label) this.getControl("personphone")).setText(userInfo.getString("phone"));
        // 点赞数
        int count = GLFabulousOperation.getFabulousOne(userInfo.getLong("id"), null, false, true);
        ((Label) this.getControl("fabulous")).setText(count+"");
        if(GLFabulousOperation.isThumbUp(userInfo.getLong("id"), "iep_eventexecschema")) {
            ((Image) this.getControl("fabulousimage")).setUrl("/icons/pc/state/praised.png");
        }
    }
    /**
     * 点赞
     */
    private void doFabulous() {
        // Likes go to the creator of the scheme; without a creator, nothing happens.
        DynamicObject user = (DynamicObject) this.getModel().getValue("creator");
        if (user == null) {
            return;
        }
        long userid = user.getLong("id");
        // A like is recorded only when isCanThumbUp allows it, and then the count label and icon
        // are refreshed; otherwise the click does nothing.
        if (GLFabulousOperation.isCanThumbUp(userid, "iep_eventexecschema")) {
            GLFabulousOperation.createFabulous(userid, "iep_eventexecschema");
            int count = GLFabulousOperation.getFabulousOne(userid, "iep_eventexecschema", false, true);
            ((Label) this.getControl("fabulous")).setText(count+"");
            ((Image) this.getControl("fabulousimage")).setUrl("/icons/pc/state/praised.png");
        }
    }
    
    
    /**
     * select，基础资料【选择】前设置过滤条件
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Only the org property gets multi-select, the main-org function and the exclusion filter;
        // every other registered lookup opens without changes.
        String name = beforeF7SelectEvent.getProperty().getName();
        if (KEY_ORG.equals(name)) {
            // 需要设置当前方案中，非已存在的执行组织可供选择
            ListShowParameter showParam = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // 多选
            showParam.setMultiSelect(Boolean.TRUE);
            //设置主组织功能指向
            showParam.setCustomParam("orgFuncId", getBillsMainOrgFunc());
            // Adds a "not in" filter built from the current org rows, so orgs already in the
            // scheme cannot be picked again.
            showParam.getListFilterParameter().getQFilters().add(getSelectOrg());
        }
    }

    /**
     * 已选择的组织（禁止重复新增）
     * @return
     */
    private QFilter getSelectOrg() {
        // Collects the orgid_id of every org row, in row order, into a "not in" id filter.
        DynamicObjectCollection orgInfo = this.getModel().getEntryEntity("orgentryentity");
        List<Object> list = new ArrayList<>(orgInfo.size());
        for (int i = 0; i < orgInfo.size(); i++) {
            list.add(orgInfo.get(i).get("orgid_id"));
        }
        return new QFilter("id", "not in", list);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only srcbussiness changes are handled; every other property change is ignored here.
        String propName = e.getProperty().getName();
        if ("srcbussiness".equals(propName)) {
            handleSrcBussinessChanged(e);
        }
    }

    /**
     * 初始化 发送方式 下拉选项
     */
    private void initNotificationTypes() {
        // Offers every enabled message channel except sysnotice, sms and email, matched
        // case-insensitively, plus a fixed mcenter item, sorted by value; enabled chat and sms
        // channels give the items chat and mcenter, in that order.
        Map<Object, DynamicObject> msgChanelsMap = BusinessDataServiceHelper.loadFromCache("msg_channel",
                "id,number,name,enable", null);
        // The extra slot is for the mcenter item added after the loop.
        List<ComboItem> list = new ArrayList<>(msgChanelsMap.size() + 1);
        msgChanelsMap.values().forEach(msgChanel -> {
            String channelNumber = msgChanel.getString("number");
            if (msgChanel.getBoolean("enable") && !"sysnotice".equalsIgnoreCase(channelNumber)
                    && !"sms".equalsIgnoreCase(channelNumber) && !"email".equalsIgnoreCase(channelNumber)) {
                ComboItem comboItem = new ComboItem();
                comboItem.setValue(channelNumber);
                comboItem.setCaption(new LocaleString(msgChanel.getString("name")));
                list.add(comboItem);
            }
        });
        list.add(new ComboItem(new LocaleString(ResManager.loadKDString("消息中心", "EventSchemaEdit_10", "fi-iep-formplugin", new Object[0])), "mcenter"));
        list.sort(Comparator.comparing(ComboItem::getValue));
        ComboEdit combo = this.getView().getControl(KEY_MSG_SENDTYPES);
        combo.setComboItems(list);
    }

    /**
     * 处理 前序业务对象 变更事件
     * 若单据体存在执行操作行，弹确认框，确认后清空单据体并更新前序操作下拉选项；
     * 否则直接更新前序操作下拉选项
     *
     * @param e 属性变更事件参数
     */
    private void handleSrcBussinessChanged(PropertyChangedArgs e) {
        // Asks for confirmation only when operation rows exist and a previous source id is cached;
        // on first selection or with an empty entry, the change is applied at once. The cached id
        // written back after a declined confirm is no change, so nothing is asked or cleared.
        IDataModel dataModel = this.getModel();
        DynamicObject srcBussiness = (DynamicObject) dataModel.getValue("srcbussiness");
        ComboEdit srcOperCombo = this.getView().getControl("srcoper");

        // 防御性检查：当单据体存在执行操作行时，先弹确认框
        int operRowCount = dataModel.getEntryRowCount("operationentry");
        String oldSrcBussinessId = this.getPageCache().get("oldSrcBussinessId");
        if (srcBussiness != null && String.valueOf(srcBussiness.getPkValue()).equals(oldSrcBussinessId)) {
            return;
        }

        // 如果是首次加载（oldSrcBussinessId为空）或单据体无数据，直接执行
        if (operRowCount > 0 && StringUtils.isNotEmpty(oldSrcBussinessId)) {
            // 弹出确认框让用户确认
            ConfirmCallBackListener confirmListener =
                    new ConfirmCallBackListener("confirmsrcbussiness", this);
            this.getView().showConfirm(
                    ResManager.loadKDString("更改业务对象将清空执行操作配置，是否继续？",
                            "EventSchemaEdit_11", "fi-iep-formplugin", new Object[0]),
                    MessageBoxOptions.YesNo,
                    confirmListener);
            // Returns without touching the rows; confirmCallBack finishes the change or reverts it
            // once the user answers.
            return;
        }

        // 无需确认，直接执行变更
        doApplySrcBussinessChange(srcBussiness, srcOperCombo);
    }

    /**
     * 执行前序业务对象变更的实际操作
     * 清空旧选中值、更新下拉选项、更新缓存
     *
     * @param srcBussiness 新选中的前序业务对象
     * @param srcOperCombo 前序操作下拉控件
     */
    private void doApplySrcBussinessChange(DynamicObject srcBussiness, ComboEdit srcOperCombo) {
        // srcoper is cleared first, because its old key may not exist among the new object's
        // operations.
        IDataModel dataModel = this.getModel();
        // 清空旧选中值
        dataModel.setValue("srcoper", null);
        // 更新前序操作下拉选项
        if (srcBussiness == null) {
            // Clearing the source object empties the combo and drops the cached id, so the next
            // selection is applied without a confirm.
            srcOperCombo.setComboItems(new ArrayList<>());
            this.getPageCache().remove("oldSrcBussinessId");
            return;
        }
        // 初始化前序操作下拉选项
        loadSrcOperComboItems(srcBussiness.getString("number"));
        this.getPageCache().put("oldSrcBussinessId", String.valueOf(srcBussiness.getPkValue()));
    }

    /**
     * 保存成功后，注册前序业务操作的事件定义及订阅
     */
    private void handleEventAfterSave() {
        // Registration needs both a source object and a source operation, and returns silently if
        // either is missing.
        IDataModel dataModel = this.getModel();
        DynamicObject srcBussiness = (DynamicObject) dataModel.getValue("srcbussiness");
        String srcOper = (String) dataModel.getValue("srcoper");

        if (srcBussiness == null || StringUtils.isEmpty(srcOper)) {
            return;
        }

        String srcBussinessKey = srcBussiness.getString("number");
        String srcAppId = srcBussiness.getString("bizappid.id");

        MainEntityType entityType = EntityMetadataCache.getDataEntityType(srcBussinessKey);
        // The entity display name falls back to the business number when no metadata is found.
        String entityName = entityType != null ? entityType.getDisplayName().toString() : srcBussinessKey;

        String operationName = srcOper;
        List<Map<String, Object>> operations = EntityMetadataCache.getDataEntityOperate(srcBussinessKey);
        if (operations != null) {
            for (Map<String, Object> op : operations) {
                if (srcOper.equals(op.get("key"))) {
                    Object nameObj = op.get("name");
                    if (nameObj instanceof Map) {
                        // Operation names may be a map keyed by language name; the current
                        // language's entry is used, falling back to the key, while a non-map name
                        // is printed as is.
                        Object val = ((Map<?, ?>) nameObj).get(Lang.get().name());
                        operationName = val != null ? val.toString() : srcOper;
                    } else {
                        operationName = String.valueOf(nameObj);
                    }
                    break;
                }
            }
        }

        // The event definition is ensured first because its returned id is needed to ensure the
        // subscription.
        long eventId = IntellExceEventHelper.ensureEventDefinition(
                srcBussinessKey, srcOper, srcAppId, entityName, operationName);
        IntellExceEventHelper.ensureEventSubscription(
                eventId, srcBussinessKey, srcOper, srcAppId, entityName, operationName);
    }

    /**
     * 根据前序业务对象编码加载前序操作下拉选项
     *
     * @param entityNumber 前序业务对象编码
     */
    private void loadSrcOperComboItems(String entityNumber) {
        // Each caption is the operation name, a hyphen and the key, with the key as value; name
        // Save with key save gives "Save-save", and a missing name uses the key.
        ComboEdit srcOperCombo = this.getView().getControl("srcoper");
        List<Map<String, Object>> operations = EntityMetadataCache.getDataEntityOperate(entityNumber);
        List<ComboItem> comboItems = new ArrayList<>();
        if (operations != null) {
            for (Map<String, Object> op : operations) {
                String opKey = (String) op.get("key");
                Object nameObj = op.get("name");
                Object nameVal = nameObj instanceof Map
                        ? ((Map<?, ?>) nameObj).get(Lang.get().name()) : null;
                String opName = nameVal != null ? nameVal.toString()
                        : (nameObj != null ? String.valueOf(nameObj) : opKey);
                comboItems.add(new ComboItem(new LocaleString(opName + "-" + opKey), opKey));
            }
        }
        // When the entity has no operations, an empty list is set, which clears any earlier items.
        srcOperCombo.setComboItems(comboItems);
    }

    /**
     * 第一行操作的 关系类型/目标字段/源字段 同步给后续操作
     * @param rowIndex 行号
     */
    private void syncMasterFieldsToFollowingRows(int rowIndex) {
        // Only row 0 acts as the master row; with three rows, rows 1 and 2 receive row 0's
        // relation type, target field and source field.
        if (rowIndex != 0) {
            //仅第一行修改时向后续行同步
            return;
        }
        IDataModel dataModel = this.getModel();
        int rowCount = dataModel.getEntryRowCount("operationentry");
        if (rowCount <= 1) {
            return;
        }
        Object relationtype = dataModel.getValue("relationtype", 0);
        Object targetfield = dataModel.getValue("targetfield", 0);
        Object srcfield = dataModel.getValue("srcfield", 0);
        for (int i = 1; i < rowCount; i++) {
            dataModel.setValue("relationtype", relationtype, i);
            dataModel.setValue("targetfield", targetfield, i);
            dataModel.setValue("srcfield", srcfield, i);
        }
    }

}
