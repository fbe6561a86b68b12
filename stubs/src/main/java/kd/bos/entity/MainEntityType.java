/* Stand-in for the host platform's API. */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** A main entity with its entries and main org. */
public class MainEntityType extends EntityType {
    private String mainOrg;
    private List<EntryType> entries = new ArrayList<>();

    public String getMainOrg() {
        return mainOrg;
    }

    public void setMainOrg(String mainOrg) {
        this.mainOrg = mainOrg;
    }

    public List<EntryType> getEntries() {
        return entries;
    }

    public EntryType getEntry(String name) {
        for (EntryType e : entries) {
            if (e.getName().equalsIgnoreCase(name)) {
                return e;
            }
        }
        return null;
    }

    /** Every field of the header, the entries and their sub-entries, by name. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> all = new LinkedHashMap<>();
        properties.forEach(p -> all.put(p.getName(), p));
        for (EntryType e : entries) {
            e.getProperties().forEach(p -> all.put(p.getName(), p));
            e.getSubEntries().forEach(s -> s.getProperties().forEach(p -> all.put(p.getName(), p)));
        }
        return all;
    }

    public IDataEntityProperty findProperty(String name) {
        for (Map.Entry<String, IDataEntityProperty> e : getAllFields().entrySet()) {
            if (e.getKey().equalsIgnoreCase(name)) {
                return e.getValue();
            }
        }
        return null;
    }

    public void registerSimpleProperty(DynamicProperty prop) {
        addProperty(prop);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        MainEntityType copy = (MainEntityType) super.clone();
        copy.entries = new ArrayList<>(entries);
        return copy;
    }
}
