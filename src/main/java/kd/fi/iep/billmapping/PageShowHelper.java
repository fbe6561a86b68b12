package kd.fi.iep.billmapping;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.fi.iep.strategy.FilterStrategy;

/**
 * The field picker of an entity. A field's key is its name for a main-entity field and
 * entryName.fieldName for a field of an entry (subEntryName.fieldName in a sub-entry).
 */
public class PageShowHelper {
    private static final String FIELD_PICKER = "bos_fieldpicker";

    /**
     * Opens the host's modal field picker with custom params entity, caption and fields (a list of
     * maps key, name, selected); the picker returns the chosen keys joined by commas.
     */
    public static void showColsTreePage(IFormView view, String entity, String selectedCols, FilterStrategy strategy,
            CloseCallBack closeCallBack, String caption) {
        Set<String> selected = new HashSet<>();
        if (selectedCols != null) {
            Arrays.stream(selectedCols.split(",")).forEach(k -> selected.add(k.trim()));
        }
        List<Map<String, Object>> fields = new ArrayList<>();
        getFields(entity, strategy).forEach((key, name) -> {
            Map<String, Object> field = new HashMap<>();
            field.put("key", key);
            field.put("name", name);
            field.put("selected", selected.contains(key));
            fields.add(field);
        });
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(FIELD_PICKER);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("entity", entity);
        parameter.setCustomParam("fields", fields);
        parameter.setCustomParam("caption", caption);
        parameter.setCloseCallBack(closeCallBack);
        view.showForm(parameter);
    }

    /** Each key that is a field the strategy allows, with its display name, in key order. */
    public static Map<String, String> getSelectFieldsMap(IFormView view, String entity, String[] keys, FilterStrategy strategy) {
        Map<String, String> fields = getFields(entity, strategy);
        Map<String, String> result = new LinkedHashMap<>();
        for (String key : keys == null ? new String[0] : keys) {
            String name = fields.get(key.trim());
            if (name != null) {
                result.put(key.trim(), name);
            }
        }
        return result;
    }

    private static Map<String, String> getFields(String entity, FilterStrategy strategy) {
        Map<String, String> fields = new LinkedHashMap<>();
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        if (type == null) {
            return fields;
        }
        addFields(fields, type, null, strategy);
        for (EntryType entry : type.getEntries()) {
            addFields(fields, entry, entry.getName() + ".", strategy);
            entry.getSubEntries().forEach(sub -> addFields(fields, sub, sub.getName() + ".", strategy));
        }
        return fields;
    }

    private static void addFields(Map<String, String> fields, EntityType type, String prefix, FilterStrategy strategy) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (strategy == null || strategy.accept(p)) {
                fields.put(prefix == null ? p.getName() : prefix + p.getName(), p.getDisplayName().toString());
            }
        }
    }
}
