/* Stand-in for the host platform's API. */
package kd.bos.mvc;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.MemoryStore;

/** The data model of an opened form: header and entry values, current rows, change events. */
public class FormModel implements IBillModel {
    private final MainEntityType type;
    private final FormView view;
    private DynamicObject data;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private boolean dataChanged;

    public FormModel(MainEntityType type, FormView view) {
        this.type = type;
        this.view = view;
        this.data = MemoryStore.newObject(type);
    }

    /** Loads a stored object into a new data object of this model's type; a copy gets id 0. */
    void load(Object pk, boolean copy) {
        // The stored bill comes from the in-memory MemoryStore rather than from the database that
        // the platform's model loads from.
        DynamicObject stored = MemoryStore.find(type.getName(), pk);
        data = MemoryStore.newObject(type);
        if (stored != null) {
            stored.getValues().forEach((k, v) -> {
                EntryType entry = type.getEntry(k);
                if (entry == null) {
                    data.set(k, v);
                    return;
                }
                DynamicObjectCollection rows = data.getDynamicObjectCollection(k);
                for (DynamicObject r : (DynamicObjectCollection) v) {
                    DynamicObject row = new DynamicObject(entry);
                    row.getValues().putAll(r.getValues());
                    rows.add(row);
                }
            });
        }
        if (copy) {
            data.set("id", 0L);
        }
        dataChanged = false;
    }

    private EntryType entryOf(String name) {
        if (type.getProperty(name) != null) {
            return null;
        }
        for (EntryType e : type.getEntries()) {
            if (e.getProperty(name) != null) {
                return e;
            }
        }
        return null;
    }

    private DynamicObject target(String name, int rowIndex) {
        EntryType entry = entryOf(name);
        if (entry == null) {
            return data;
        }
        return getEntryRowEntity(entry.getName(), rowIndex < 0 ? getEntryCurrentRowIndex(entry.getName()) : rowIndex);
    }

    @Override
    public Object getValue(String name) {
        return getValue(name, -1);
    }

    @Override
    public Object getValue(String name, int rowIndex) {
        DynamicObject t = target(name, rowIndex);
        return t == null ? null : t.get(name);
    }

    @Override
    public void setValue(String name, Object value) {
        setValue(name, value, -1);
    }

    @Override
    public void setValue(String name, Object value, int rowIndex) {
        IDataEntityProperty p = getProperty(name);
        DynamicObject t = target(name, rowIndex);
        if (p == null || t == null) {
            return;
        }
        Object newValue = convert(p, value);
        Object oldValue = t.get(name);
        if (Objects.equals(plain(oldValue), plain(newValue))) {
            return;
        }
        t.set(name, newValue);
        dataChanged = true;
        view.firePropertyChanged(new PropertyChangedArgs(this, p, new ChangeData[] {new ChangeData(newValue)}));
    }

    private static Object plain(Object v) {
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    private static Object convert(IDataEntityProperty p, Object value) {
        if (!(p instanceof BasedataProp)) {
            return ((DynamicProperty) p).convert(value);
        }
        BasedataProp bp = (BasedataProp) p;
        if (bp.isMulti()) {
            DynamicObjectCollection refs = new DynamicObjectCollection();
            if (value instanceof Collection) {
                ((Collection<?>) value).forEach(v -> refs.add(v instanceof DynamicObject ? (DynamicObject) v : MemoryStore.find(bp.getBaseEntityId(), v)));
            }
            return refs;
        }
        if (value instanceof DynamicObject || value == null || "".equals(value) || "0".equals(value.toString())) {
            return value instanceof DynamicObject ? value : null;
        }
        return MemoryStore.find(bp.getBaseEntityId(), value);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryName) {
        return data.getDynamicObjectCollection(entryName);
    }

    @Override
    public int getEntryRowCount(String entryName) {
        return getEntryEntity(entryName).size();
    }

    @Override
    public int createNewEntryRow(String entryName) {
        DynamicObjectCollection rows = getEntryEntity(entryName);
        rows.add(MemoryStore.newObject(type.getEntry(entryName)));
        currentRows.put(entryName, rows.size() - 1);
        dataChanged = true;
        return rows.size() - 1;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryName, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = createNewEntryRow(entryName);
        }
        return rows;
    }

    @Override
    public void deleteEntryRow(String entryName, int rowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryName);
        if (rowIndex >= 0 && rowIndex < rows.size()) {
            rows.remove(rowIndex);
            currentRows.put(entryName, Math.min(getEntryCurrentRowIndex(entryName), rows.size() - 1));
            dataChanged = true;
        }
    }

    @Override
    public void deleteEntryData(String entryName) {
        getEntryEntity(entryName).clear();
        currentRows.put(entryName, -1);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryName, int rowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryName);
        return rowIndex >= 0 && rowIndex < rows.size() ? rows.get(rowIndex) : null;
    }

    @Override
    public int getEntryCurrentRowIndex(String entryName) {
        return currentRows.getOrDefault(entryName, getEntryRowCount(entryName) > 0 ? 0 : -1);
    }

    @Override
    public void setEntryCurrentRowIndex(String entryName, int rowIndex) {
        currentRows.put(entryName, rowIndex);
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean changed) {
        dataChanged = changed;
    }

    @Override
    public IDataEntityProperty getProperty(String name) {
        return type.findProperty(name);
    }

    @Override
    public Object getService(Class<?> serviceType) {
        return serviceType.isInstance(this) ? this : null;
    }

    @Override
    public void setPKValue(Object pk) {
        data.set("id", convert(getProperty("id"), pk));
    }
}
