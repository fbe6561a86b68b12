/*
 * Adds a "stop execution time range" field to the schedule form that is never saved to the
 * database, and removes the "mi" option from the repeatmode dropdown. getEntityType clones the
 * entity type and registers two database-ignored time properties for the range's start and end.
 * beforeBindData inserts the field's layout into fieldsetpanelap, and onGetControl returns a
 * TimeRangeEdit bound to those two properties when that key is asked for. afterBindData fills both
 * properties from the form's custom params, refreshes the control, hides several buttons and
 * fields, and adds a cron hint tooltip to plan.
 */
package kd.fi.iep.formplugin;

import java.util.Collections;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.Tips;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.container.Container;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.TimeRangeEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TimeRangeField;
import kd.bos.metadata.form.control.FieldAp;

/**
 * @description: 定时调度插件
 */
public class SchScheduleLayoutPlugin extends AbstractFormPlugin {

    /**
     * One key links the layout item, the TimeRangeField and the onGetControl lookup, so the
     * control built in onGetControl is the one that gets rendered.
     */
    private static final String STOPTIMERANGE_KEY = "stoptimerange";

    /**
     * This key names a virtual property and also the custom param it is loaded from in
     * afterBindData.
     */
    private static final String STOPTIMERANGE_STARTTIME = "stoptimerange_starttime";

    private static final String STOPTIMERANGE_ENDTIME = "stoptimerange_endtime";


    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 新增时或重复周期不是 每分钟 Mi 时，删除 每分钟 Mi 的选项
        IDataModel model = this.getModel();
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // A record that is being edited and already has "mi" keeps the option, so its value can
        // still be shown. A new record, or one with any other repeat mode, loses the option.
        if ("ADDNEW".equals(status.name()) || !Objects.equals("mi", model.getValue("repeatmode"))) {
            this.setComboEditNoMi();
        }

        // Runs on every bind, so the range control exists in the container before values are bound
        // to it.
        this.buildTimeRangeContrl();
    }

    /**
     * 构建中止执行时间
     */
    private void buildTimeRangeContrl() {
        Container container = this.getControl("fieldsetpanelap");
        FieldAp fieldAp = new FieldAp();
        fieldAp.setKey(STOPTIMERANGE_KEY);
        fieldAp.setFieldId(STOPTIMERANGE_KEY);
        fieldAp.setName(new LocaleString(ResManager.loadKDString("中止执行时间", "SchScheduleLayoutPlugin_0",
                "fi-iep-formplugin", new Object[0])));
        fieldAp.setFireUpdEvt(true);
        fieldAp.setCtlTips(
                new Tips("text", null, new LocaleString(ResManager.loadKDString("定义方案中止执行时间，例如设置9:00-18:00中止执行，则每天在这个时间范围内智能方案不执行。", "SchScheduleLayoutPlugin_1",
                        "fi-iep-formplugin", new Object[0])), false, null));
        TimeRangeField timeRangeField = new TimeRangeField();
        timeRangeField.setKey(STOPTIMERANGE_KEY);
        timeRangeField.setName(new LocaleString(STOPTIMERANGE_KEY));
        fieldAp.setField(timeRangeField);
        // Inserts at child position 6 of the container. SchScheduleRetryPlugin inserts at 7 in the
        // same container, so the final order depends on which insertion runs first.
        container.insertControls(6, Collections.singletonList(fieldAp.createControl()));
    }

    /**
     * 加载数据后
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Both values come from custom params rather than the stored record because the properties
        // are dbIgnore. A missing key yields null.
        this.getModel().setValue(STOPTIMERANGE_STARTTIME, customParams.get(STOPTIMERANGE_STARTTIME));
        this.getModel().setValue(STOPTIMERANGE_ENDTIME, customParams.get(STOPTIMERANGE_ENDTIME));
        // Refreshes the control from onGetControl so it shows the values just set on the model.
        this.getView().updateView(STOPTIMERANGE_KEY);
        this.getView().setVisible(false, "btnexecute");    //隐藏 立即执行按钮
        this.getView().setVisible(false, "btndetecttask"); // 隐藏 btndetecttask 按钮
        this.getView().setVisible(false, "isv");           // 隐藏 isv字段
        this.getView().setVisible(false, "isvcontrol");    // 隐藏 isvcontrol字段
        this.getView().setVisible(false, "description");   // 隐藏 description 字段
        this.getView().setVisible(false, "planruleflex");   // 隐藏 planruleflex

        // 定义控件提示
        Tips tips = new Tips();
        LocaleString local = new LocaleString();
        local.setLocaleValue(ResManager.loadKDString("注意：目前只支持重复周期为小时级别的定时任务，" +
                        "cron表达式格式： {秒数} {分钟} {小时} {日期} {月份} {星期} {年份(可为空)}，示例： 0 */1 * * * ? 每隔1分钟执行一次。", "SchScheduleLayoutPlugin_2",
                "fi-iep-formplugin", new Object[0]));
        tips.setContent(local);
        tips.setType("text");
        // 设置显示图标
        tips.setShowIcon(true);
        // 设置显示类型
        tips.setTriggerType("hover");
        TextEdit plan = this.getControl("plan");
        plan.addTips(tips);
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        super.getEntityType(e);
        //克隆对象， 必须复制，否则不生效
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType = null;
        try {
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException exp) {
            throw new KDException(exp, new ErrorCode("LoadCustomControlMetasSample", exp.getMessage()));
        }

        //注册动态属性
        this.registDynamicProps(newMainType);
        // The clone replaces the original type for this form. SchScheduleRetryPlugin only
        // registers its property when a new type is already set, so it depends on a clone such as
        // this one.
        e.setNewEntityType(newMainType);
    }

    private void registDynamicProps(MainEntityType newMainType) {
        // 注册自定义实体bos需要用到的虚化字段
        TimeProp stoptimerangestart = this.buildTimeProp(STOPTIMERANGE_STARTTIME);
        newMainType.registerSimpleProperty(stoptimerangestart);

        TimeProp stoptimerangeend = this.buildTimeProp(STOPTIMERANGE_ENDTIME);
        newMainType.registerSimpleProperty(stoptimerangeend);
    }

    /**
     * 构造一个虚拟属性：TimeProp字段
     * @param key
     * @return
     */
    private TimeProp buildTimeProp(String key) {
        TimeProp timeProp = new TimeProp();
        timeProp.setName(key);
        // setDbIgnore keeps the value out of persistence. Name and alias both equal the key, so
        // model.setValue(key, ...) and the range control's field keys resolve to this property.
        timeProp.setDbIgnore(true);
        timeProp.setAlias(key);
        return timeProp;
    }

    /**
     * 构造时间范围的控件
     * @param e
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String key = e.getKey();
        // Any other key falls through to the default control lookup.
        if (STOPTIMERANGE_KEY.equals(key)) {
            TimeRangeEdit timeRangeEdit = new TimeRangeEdit();
            timeRangeEdit.setKey(key);
            // The start and end keys must match the properties registered in registDynamicProps,
            // or the range control binds to nothing.
            timeRangeEdit.setStartDateFieldKey(STOPTIMERANGE_STARTTIME);
            timeRangeEdit.setEndDateFieldKey(STOPTIMERANGE_ENDTIME);
            // The control is built by hand, so it has no view or model until both are attached
            // here.
            timeRangeEdit.setView(this.getView());
            timeRangeEdit.setModel(this.getModel());
            e.setControl(timeRangeEdit);
        }
    }

    /**
     * 删除 每分钟 Mi 的选项功能
     * @param args
     */
    public void createNewData(BizDataEventArgs args) {
        // On new data the option is removed here, and beforeBindData's ADDNEW branch removes it
        // again. Repeating the call changes nothing because only items whose value equals "mi" are
        // removed.
        this.setComboEditNoMi();
    }

    /**
     * 删除重复周期中 每分钟 Mi 的选项
     */
    private List<ComboItem> setComboEditNoMi() {
        IDataModel model = (IDataModel) this.getModel().getService(IDataModel.class);
        ComboProp comboProp = (ComboProp) model.getProperty("repeatmode");
        List<ValueMapItem> comboItems = comboProp.getComboItems();
        // Removing through the iterator edits the property's item list in place without a
        // ConcurrentModificationException.
        Iterator<ValueMapItem> iterator = comboItems.iterator();
        while (iterator.hasNext()) {
            ValueMapItem next = iterator.next();
            if (Objects.equals("mi", next.getValue())) {
                iterator.remove();
            }
        }
        // Converts each remaining ValueMapItem into a view ComboItem, using its name as the
        // caption.
        List<ComboItem> combos = comboItems.stream().map(s -> {
            ComboItem cm = new ComboItem();
            cm.setValue(s.getValue());
            cm.setImageKey(s.getImageKey());
            cm.setCaption(s.getName());
            return cm;
        }).collect(Collectors.toList());
        ComboEdit comboEdit = this.getView().getControl("repeatmode");
        // Pushes the trimmed list to the on-screen repeatmode dropdown. Editing the property list
        // alone does not change what the control shows.
        comboEdit.setComboItems(combos);
        return combos;
    }

}
