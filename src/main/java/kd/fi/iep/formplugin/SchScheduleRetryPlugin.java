/*
 * Adds a required "plan retry strategy" dropdown to the schedule form that is never saved to the
 * database. getEntityType registers a database-ignored combo property, but only on an entity type
 * that an earlier handler has already replaced. beforeBindData inserts the field layout into
 * fieldsetpanelap, and onGetControl supplies a ComboEdit whose three items take their values from
 * FailRetryStrategy. afterBindData sets the value from the form's custom params, falling back to
 * IGNORE, and refreshes the control.
 */
package kd.fi.iep.formplugin;

import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.container.Container;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.control.FieldAp;
import kd.fi.iep.enums.FailRetryStrategy;

/**
 * 方案调度层-设置方案重试策略插件
 */
public class SchScheduleRetryPlugin extends AbstractFormPlugin {

    /**
     * One key links the layout item, the combo field, the registered property, the custom param
     * and the onGetControl lookup.
     */
    private static final String FAIL_RETRY_STRATEGY_KEY = "failretrystrategy";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 在字段面板上添加重试策略字段
        this.buildComboField();
    }

    /**
     * 构建下拉框字段
     */
    private void buildComboField() {
        Container container = this.getControl("fieldsetpanelap");
        FieldAp retryAp = new FieldAp();
        retryAp.setKey(FAIL_RETRY_STRATEGY_KEY);
        retryAp.setFieldId(FAIL_RETRY_STRATEGY_KEY);
        retryAp.setName(new LocaleString(ResManager.loadKDString("方案重试策略", "SchScheduleRetryPlugin_0",
                "fi-iep-formplugin", new Object[0])));
        retryAp.setCtlTips(new Tips("text", null, new LocaleString(ResManager.loadKDString("重试间隔时间分别为：1h、5h、12h，每次间隔时间是相较于上次执行失败的时间开始算起。",
                "SchScheduleRetryPlugin_4", "fi-iep-formplugin", new Object[0])), false, null));
        ComboField comboField = new ComboField();
        comboField.setKey(FAIL_RETRY_STRATEGY_KEY);
        // Marks the field as required, so the dropdown always needs a selection.
        comboField.setMustInput(true);
        retryAp.setField(comboField);
        // Inserts at child position 7 of the same container where SchScheduleLayoutPlugin inserts
        // at 6. The relative order of the two fields depends on which insertion runs first.
        container.insertControls(7, Collections.singletonList(retryAp.createControl()));
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // A blank or missing param defaults to FailRetryStrategy.IGNORE, which is one of the
        // dropdown's own values. For example, an absent key gives null, which counts as blank, so
        // IGNORE's value is used.
        String strategyValue = StringUtils.isBlank(customParams.get(FAIL_RETRY_STRATEGY_KEY)) ? FailRetryStrategy.IGNORE.getValue() :
                String.valueOf(customParams.get(FAIL_RETRY_STRATEGY_KEY));
        this.getModel().setValue(FAIL_RETRY_STRATEGY_KEY, strategyValue);
        // Refreshes the control from onGetControl so the chosen value is shown.
        this.getView().updateView(FAIL_RETRY_STRATEGY_KEY);
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        super.getEntityType(e);
        // With no new entity type set, nothing is registered and the model has no
        // failretrystrategy property for afterBindData to write to.
        if (Objects.nonNull(e.getNewEntityType())) {
            MainEntityType newEntityType = e.getNewEntityType();
            ComboProp comboProp = new ComboProp();
            comboProp.setName(FAIL_RETRY_STRATEGY_KEY);
            // setDbIgnore keeps the value out of persistence; it is carried only through custom
            // params.
            comboProp.setDbIgnore(true);
            comboProp.setAlias(FAIL_RETRY_STRATEGY_KEY);
            newEntityType.registerSimpleProperty(comboProp);
            e.setNewEntityType(newEntityType);
        }
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String key = e.getKey();
        if (FAIL_RETRY_STRATEGY_KEY.equals(key)) {
            ComboEdit comboEdit = new ComboEdit();
            comboEdit.setKey(FAIL_RETRY_STRATEGY_KEY);
            comboEdit.setView(this.getView());
            comboEdit.setModel(this.getModel());

            // Item values come from the same enum as the default in afterBindData, so the default
            // always matches one of these three items.
            comboEdit.setComboItems(Arrays.asList(
                    new ComboItem(new LocaleString(ResManager.loadKDString("直接挂起", "SchScheduleRetryPlugin_1",
                            "fi-iep-formplugin", new Object[0])), FailRetryStrategy.IGNORE.getValue())
                    , new ComboItem(new LocaleString(ResManager.loadKDString("重试1次挂起", "SchScheduleRetryPlugin_2",
                    "fi-iep-formplugin", new Object[0])), FailRetryStrategy.TRYAGAIN.getValue())
                    , new ComboItem(new LocaleString(ResManager.loadKDString("重试3次挂起", "SchScheduleRetryPlugin_3",
                    "fi-iep-formplugin", new Object[0])), FailRetryStrategy.TRYAGAINTHREE.getValue())));
            e.setControl(comboEdit);
        }
    }
}
