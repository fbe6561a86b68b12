/* Stand-in for the host platform's API. */
package kd.bos.mvc;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.TextProp;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

/**
 * An opened form: its plug-ins (from the form metadata), model and controls, what it shows, and
 * the user acts that tests and tries perform on it.
 */
public class FormView implements IFormView {
    private final FormShowParameter parameter;
    private final FormView parent;
    private final boolean list;
    private final String formId;
    private final JSONObject meta;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private FormModel model;
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final Map<String, List<ClickListener>> clickListeners = new HashMap<>();
    private final List<AbstractFormPlugin> itemClickListeners = new ArrayList<>();
    private final Map<String, String> cache = new HashMap<>();
    /** What the view shows. */
    public final List<String> messages = new ArrayList<>();
    public final List<String> tips = new ArrayList<>();
    public final List<String> errors = new ArrayList<>();
    public final List<Object[]> confirms = new ArrayList<>();
    public final List<FormShowParameter> shownForms = new ArrayList<>();
    public final Map<String, FormView> children = new HashMap<>();
    public final Map<String, Boolean> visible = new HashMap<>();
    public final Map<String, Boolean> enabled = new HashMap<>();
    public final Map<String, Map<String, Object>> controlMetadata = new HashMap<>();
    public final List<QFilter> listFilters = new ArrayList<>();
    public DynamicObjectCollection listRows;
    public Object returnData;
    public boolean closed;
    public String cancelMessage;
    public FormShowParameter cancelForm;

    private FormView(FormShowParameter parameter, FormView parent) {
        this.parameter = parameter;
        this.parent = parent;
        this.list = parameter instanceof ListShowParameter && ((ListShowParameter) parameter).getBillFormId() != null;
        this.formId = list ? ((ListShowParameter) parameter).getBillFormId() : parameter.getFormId();
        this.meta = EntityMetadataCache.getMeta(formId);
        List<Object> names = new ArrayList<>(list(meta, list ? "listPlugins" : "plugins"));
        if (!list) {
            list(meta, "extensions").forEach(ext -> names.addAll(list(EntityMetadataCache.getMeta((String) ext), "plugins")));
        }
        for (Object name : names) {
            try {
                AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName((String) name).getDeclaredConstructor().newInstance();
                plugin.setView(this);
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        SessionManager.getCurrent().register(this);
    }

    private static List<Object> list(JSONObject o, String key) {
        JSONArray a = o == null ? null : o.getJSONArray(key);
        return a == null ? new ArrayList<>() : a;
    }

    /** The host's open: preOpenForm first; a cancelled open stops there and shows the cancel message. */
    public static FormView open(FormShowParameter parameter) {
        return open(parameter, null);
    }

    private static FormView open(FormShowParameter parameter, FormView parent) {
        FormView view = new FormView(parameter, parent);
        PreOpenFormEventArgs e = new PreOpenFormEventArgs(parameter);
        view.fire(p -> p.preOpenForm(e));
        if (e.isCancel()) {
            view.cancelMessage = e.getCancelMessage();
            view.cancelForm = e.getCancelFormShowParameter();
            return view;
        }
        view.build();
        return view;
    }

    /** A form made without its open, for tests and tries that begin behind preOpenForm; build() fires the later events. */
    public static FormView create(FormShowParameter parameter) {
        return new FormView(parameter, null);
    }

    public void build() {
        MainEntityType original = EntityMetadataCache.getDataEntityType(formId);
        GetEntityTypeEventArgs typeArgs = new GetEntityTypeEventArgs(this, original);
        fire(p -> p.getEntityType(typeArgs));
        model = new FormModel(typeArgs.getNewEntityType() != null ? typeArgs.getNewEntityType() : original, this);
        fire(AbstractFormPlugin::initialize);
        EventObject e = new EventObject(this);
        fire(p -> p.registerListener(e));
        if (list) {
            SetFilterEvent filterEvent = new SetFilterEvent(this, listFilters);
            fireList(p -> p.setFilter(filterEvent));
            BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(this);
            fireList(p -> p.beforeCreateListDataProvider(args));
            ListDataProvider provider = args.getListDataProvider() != null ? args.getListDataProvider() : new ListDataProvider();
            provider.setEntityType(original);
            provider.setQFilters(listFilters);
            listRows = provider.getData(0, 10000);
            return;
        }
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        if (pk != null) {
            boolean copy = parameter.getStatus() == OperationStatus.ADDNEW;
            model.load(pk, copy);
            fire(copy ? p -> p.afterCopyData(e) : p -> p.afterLoadData(e));
        } else {
            fire(p -> p.createNewData(new BizDataEventArgs(this)));
            fire(p -> p.afterCreateNewData(e));
        }
        fire(p -> p.beforeBindData(e));
        fire(p -> p.afterBindData(e));
    }

    private void fire(Consumer<AbstractFormPlugin> event) {
        plugins.forEach(event);
    }

    private void fireList(Consumer<AbstractListPlugin> event) {
        plugins.stream().filter(p -> p instanceof AbstractListPlugin).forEach(p -> event.accept((AbstractListPlugin) p));
    }

    void firePropertyChanged(PropertyChangedArgs args) {
        fire(p -> p.propertyChanged(args));
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            @Override
            public String get(String key) {
                return cache.get(key);
            }

            @Override
            public void put(String key, String value) {
                cache.put(key, value);
            }

            @Override
            public void remove(String key) {
                cache.remove(key);
            }
        };
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        String k = key.toLowerCase();
        Control control = controls.get(k);
        if (control == null) {
            OnGetControlArgs args = new OnGetControlArgs(this, key);
            fire(p -> p.onGetControl(args));
            control = args.getControl() != null ? args.getControl() : createControl(k);
            if (control != null) {
                control.setKey(control.getKey() == null ? k : control.getKey());
                control.setView(control.getView() == null ? this : control.getView());
                control.setModel(control.getModel() == null ? model : control.getModel());
                controls.put(k, control);
            }
        }
        return (T) control;
    }

    private Control createControl(String key) {
        JSONObject kinds = meta == null ? null : meta.getJSONObject("controls");
        Object kind = null;
        if (kinds != null) {
            kind = kinds.entrySet().stream().filter(en -> en.getKey().equalsIgnoreCase(key)).map(Map.Entry::getValue).findFirst().orElse(null);
        }
        if (kind instanceof JSONArray) {
            Container container = new Container();
            ((JSONArray) kind).forEach(child -> container.getItems().add(new LinkedHashMap<>(Map.of("key", child))));
            return container;
        }
        if (kind != null) {
            switch (kind.toString()) {
                case "label": return new Label();
                case "image": return new Image();
                case "cardentry": return new CardEntry();
                case "container": return new Container();
                case "filtergrid": return new FilterGrid();
                case "billlist": return new BillList();
                default: return new Control();
            }
        }
        IDataEntityProperty p = model == null ? null : model.getProperty(key);
        if (p instanceof ComboProp) {
            ComboEdit combo = new ComboEdit();
            List<ComboItem> items = new ArrayList<>();
            ((ComboProp) p).getComboItems().forEach(i -> items.add(new ComboItem(i.getName(), i.getValue())));
            combo.setComboItems(items);
            return combo;
        }
        return p instanceof BasedataProp ? new BasedataEdit() : p instanceof TextProp ? new TextEdit()
                : p instanceof FieldProp ? new FieldEdit() : list && "billlistap".equals(key) ? new BillList() : null;
    }

    public void addClickListener(ClickListener listener, String... keys) {
        for (String key : keys) {
            clickListeners.computeIfAbsent(key.toLowerCase(), k -> new ArrayList<>()).add(listener);
        }
    }

    /**
     * The toolbar keys are ignored, so a plug-in registered here receives item clicks from every
     * toolbar, unlike the platform, which passes it only clicks on items of the toolbars it named.
     */
    public void addItemClickListener(AbstractFormPlugin plugin, String... toolbarKeys) {
        if (!itemClickListeners.contains(plugin)) {
            itemClickListeners.add(plugin);
        }
    }

    @Override
    public void showMessage(String message) {
        // The message is only added to messages for the test to read, unlike the platform, which
        // shows it to the user; tips and errors below are kept the same way.
        messages.add(message);
    }

    @Override
    public void showTipNotification(String message) {
        tips.add(message);
    }

    @Override
    public void showErrorNotification(String message) {
        errors.add(message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        // The options are ignored and nothing is shown to a user; the listener is called only when
        // answerConfirm is used, and that method answers only the latest confirm.
        confirms.add(new Object[] {message, listener});
    }

    /** Records the form; one with metadata is opened for real as a child view. */
    @Override
    public void showForm(FormShowParameter p) {
        // Unlike the platform, which opens any form it is given, a form whose id has no metadata
        // here is only recorded; its close callback can then come only through closeShownForm.
        shownForms.add(p);
        String id = p instanceof ListShowParameter && ((ListShowParameter) p).getBillFormId() != null
                ? ((ListShowParameter) p).getBillFormId() : p.getFormId();
        if (EntityMetadataCache.getMeta(id) != null) {
            children.put(p.getPageId(), open(p, this));
        }
    }

    @Override
    public void setVisible(Boolean value, String... keys) {
        for (String key : keys) {
            visible.put(key.toLowerCase(), value);
        }
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
        for (String key : keys) {
            enabled.put(key.toLowerCase(), value);
        }
    }

    public boolean isVisible(String key) {
        return visible.getOrDefault(key.toLowerCase(), true);
    }

    public boolean isEnabled(String key) {
        return enabled.getOrDefault(key.toLowerCase(), true);
    }

    /** Pushes a control to the client: the control is (re)read, through onGetControl when a plug-in supplies it. */
    @Override
    public void updateView(String key) {
        getControl(key);
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        controlMetadata.put(key.toLowerCase(), metadata);
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    @Override
    public void close() {
        closed = true;
        if (parent != null) {
            parent.childClosed(parameter, returnData);
        }
    }

    private void childClosed(FormShowParameter p, Object data) {
        CloseCallBack callBack = p.getCloseCallBack();
        if (callBack != null && callBack.getPlugin() instanceof AbstractFormPlugin) {
            ((AbstractFormPlugin) callBack.getPlugin()).closedCallBack(new ClosedCallBackEvent(this, callBack.getActionId(), data));
        }
    }

    // ---- user acts ----

    public void click(String key) {
        Control control = getControl(key);
        if (control == null) {
            control = new Control();
            control.setKey(key);
        }
        EventObject evt = new EventObject(control);
        new ArrayList<>(clickListeners.getOrDefault(key.toLowerCase(), List.of())).forEach(l -> l.click(evt));
    }

    public void itemClick(String itemKey) {
        ItemClickEvent evt = new ItemClickEvent(this, itemKey);
        new ArrayList<>(itemClickListeners).forEach(p -> p.itemClick(evt));
    }

    public void setValue(String name, Object value) {
        model.setValue(name, value);
    }

    public void answerConfirm(MessageBoxResult result) {
        ConfirmCallBackListener listener = (ConfirmCallBackListener) confirms.get(confirms.size() - 1)[1];
        ((AbstractFormPlugin) listener.getPlugin()).confirmCallBack(new MessageBoxClosedEvent(this, listener.getCallBackId(), result));
    }

    /** Closes a form this view showed, returning the data (null for a cancel). */
    public void closeShownForm(FormShowParameter p, Object data) {
        FormView child = children.get(p.getPageId());
        if (child != null) {
            child.returnData = data;
            child.close();
        } else {
            childClosed(p, data);
        }
    }

    public FormView getShownView(String formId) {
        for (int i = shownForms.size() - 1; i >= 0; i--) {
            if (formId.equals(shownForms.get(i).getFormId())) {
                return children.get(shownForms.get(i).getPageId());
            }
        }
        return null;
    }

    /** Runs an operation: beforeDoOperation; unless cancelled, a save stores the bill and afterDoOperation follows. */
    public boolean invokeOperation(String key) {
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(new AbstractOperate(key));
        fire(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            return false;
        }
        // Only save does any work here, and all it does is hand the data entity to MemoryStore;
        // any other key only fires the two events, unlike the platform, where operations such as
        // delete or submit do their own work.
        if ("save".equals(key)) {
            MemoryStore.save(model.getDataEntity());
            model.setDataChanged(false);
        }
        // The result passed to afterDoOperation always reports success, because no step here can
        // fail.
        fire(p -> p.afterDoOperation(new AfterDoOperationEventArgs(this, key, new OperationResult(true))));
        return true;
    }

    /** Clicks a list hyperlink on a row, which becomes the focused row. */
    public void hyperLinkClick(String fieldName, int rowIndex) {
        BillList billList = getControl("billlistap");
        billList.setFocusRowPkId(listRows.get(rowIndex).getPkValue());
        HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(billList, fieldName));
        fireList(p -> p.billListHyperLinkClick(args));
    }

    /** What the view shows, as text. */
    public String describe() {
        StringBuilder sb = new StringBuilder("form " + formId + "\n");
        if (cancelMessage != null) {
            return sb.append("open cancelled: ").append(cancelMessage).append("\ncancel form: ")
                    .append(cancelForm == null ? null : cancelForm.getFormId()).append('\n').toString();
        }
        if (listRows != null) {
            listRows.forEach(r -> sb.append("row ").append(r).append('\n'));
        } else {
            model.getDataEntityType().getProperties().forEach(p -> sb.append("field ").append(p.getName()).append(" = ").append(model.getValue(p.getName())).append('\n'));
            model.getDataEntityType().getEntries().forEach(en -> sb.append("entry ").append(en.getName()).append(" = ").append(model.getEntryEntity(en.getName())).append('\n'));
        }
        controls.forEach((k, c) -> {
            if (c instanceof ComboEdit) {
                sb.append("combo ").append(k).append(" = ").append(((ComboEdit) c).getComboItems()).append('\n');
            } else if (c instanceof Container) {
                sb.append("container ").append(k).append(" = ").append(((Container) c).getItems()).append('\n');
            } else if (c instanceof Label) {
                sb.append("label ").append(k).append(" = ").append(((Label) c).getText()).append('\n');
            }
        });
        visible.forEach((k, v) -> sb.append("visible ").append(k).append(" = ").append(v).append('\n'));
        enabled.forEach((k, v) -> sb.append("enabled ").append(k).append(" = ").append(v).append('\n'));
        messages.forEach(m -> sb.append("message: ").append(m).append('\n'));
        tips.forEach(m -> sb.append("tip: ").append(m).append('\n'));
        errors.forEach(m -> sb.append("error: ").append(m).append('\n'));
        shownForms.forEach(f -> sb.append("shown form: ").append(f.getFormId()).append('\n'));
        return sb.toString();
    }
}
