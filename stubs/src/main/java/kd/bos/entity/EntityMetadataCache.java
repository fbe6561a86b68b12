/* Stand-in for the host platform's API. */
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.*;

/**
 * Builds entity types from the plain JSON files metadata/&lt;number&gt;.json on the classpath. Every
 * call builds a new type, so a form that changes its type changes no other form's.
 */
public class EntityMetadataCache {
    private static final Map<String, JSONObject> FILES = new ConcurrentHashMap<>();

    /** The metadata file of a form or entity, or null when there is none. */
    public static JSONObject getMeta(String number) {
        if (number == null) {
            return null;
        }
        JSONObject meta = FILES.computeIfAbsent(number, n -> {
            try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream("metadata/" + n + ".json")) {
                return in == null ? new JSONObject() : JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
        return meta.isEmpty() ? null : meta;
    }

    public static MainEntityType getDataEntityType(String number) {
        JSONObject meta = getMeta(number);
        if (meta == null) {
            return null;
        }
        String kind = meta.getString("kind");
        MainEntityType type = "bill".equals(kind) ? new BillEntityType()
                : "basedata".equals(kind) ? new BasedataEntityType() : new MainEntityType();
        type.setName(meta.getString("number"));
        type.setAlias(meta.getString("alias"));
        type.setDisplayName(LocaleString.of(meta.get("name")));
        type.setMainOrg(meta.getString("mainOrg"));
        if (type instanceof BillEntityType) {
            ((BillEntityType) type).setBillNo(meta.getString("billNo"));
            ((BillEntityType) type).setBillStatus(meta.getString("billStatus"));
        }
        JSONArray fields = meta.getJSONArray("fields");
        if (kind != null && (fields == null || fields.stream().noneMatch(f -> "id".equals(((JSONObject) f).getString("name"))))) {
            type.addProperty(field(JSONObject.parseObject("{\"name\":\"id\",\"type\":\"pk\"}")));
        }
        addFields(type, fields);
        for (Object o : list(meta, "entries")) {
            JSONObject e = (JSONObject) o;
            EntryType entry = new EntryType();
            entry.setName(e.getString("name"));
            entry.setParent(type);
            addFields(entry, e.getJSONArray("fields"));
            for (Object s : list(e, "subEntries")) {
                SubEntryType sub = new SubEntryType();
                sub.setName(((JSONObject) s).getString("name"));
                sub.setParent(entry);
                addFields(sub, ((JSONObject) s).getJSONArray("fields"));
                entry.getSubEntries().add(sub);
            }
            type.getEntries().add(entry);
        }
        return type;
    }

    private static List<Object> list(JSONObject o, String key) {
        JSONArray a = o.getJSONArray(key);
        return a == null ? new ArrayList<>() : a;
    }

    private static void addFields(EntityType type, JSONArray fields) {
        if (fields != null) {
            fields.forEach(f -> type.addProperty(field((JSONObject) f)));
        }
    }

    private static DynamicProperty field(JSONObject f) {
        String t = f.getString("type") == null ? "text" : f.getString("type");
        FieldProp p;
        switch (t) {
            case "pk": p = new PKFieldProp(); break;
            case "textarea": p = new TextAreaProp(); break;
            case "mltext": p = new MuliLangTextProp(); break;
            case "bigint": p = new BigIntProp(); break;
            case "integer": p = new IntegerProp(); break;
            case "decimal": p = new DecimalProp(); break;
            case "datetime": p = new DateTimeProp(); break;
            case "time": p = new TimeProp(); break;
            case "boolean": p = new BooleanProp(); break;
            case "combo": p = new ComboProp(); break;
            case "basedata": case "mulbasedata": p = new BasedataProp(); break;
            case "org": p = new OrgProp(); break;
            case "mainorg": p = new MainOrgProp(); ((MainOrgProp) p).setOrgFunc(f.getString("orgFunc")); break;
            case "user": p = new UserProp(); break;
            case "itemclass": p = new ItemClassProp(); break;
            case "flex": p = new FlexProp(); break;
            default: p = new TextProp();
        }
        p.setName(f.getString("name"));
        p.setAlias(f.getString("name"));
        p.setDisplayName(LocaleString.of(f.get("caption") != null ? f.get("caption") : f.getString("name")));
        p.setMustInput(f.getBooleanValue("mustInput"));
        p.setDefaultValue(f.get("default"));
        if (p instanceof BasedataProp) {
            ((BasedataProp) p).setBaseEntityId(f.getString("refEntity"));
            ((BasedataProp) p).setMulti("mulbasedata".equals(t));
        }
        if (p instanceof ComboProp) {
            for (Object i : list(f, "items")) {
                JSONObject item = (JSONObject) i;
                ((ComboProp) p).getComboItems().add(new ValueMapItem(null, item.getString("value"), LocaleString.of(item.get("caption"))));
            }
        }
        return p;
    }

    public static List<Map<String, Object>> getDataEntityOperate(String number) {
        JSONObject meta = getMeta(number);
        if (meta == null) {
            return null;
        }
        List<Map<String, Object>> ops = new ArrayList<>();
        list(meta, "operations").forEach(o -> ops.add(new LinkedHashMap<>((JSONObject) o)));
        return ops;
    }

    public static Map<String, Object> getDataEntityOperate(String number, String key) {
        List<Map<String, Object>> ops = getDataEntityOperate(number);
        return ops == null ? null : ops.stream().filter(o -> key.equals(o.get("key"))).findFirst().orElse(null);
    }

    /** The filter that the entity's metadata sets on a base-data field's lookup, or null. */
    public static FilterCondition getBaseDataFieldFilterMeta(String number, String fieldName) {
        JSONObject meta = getMeta(number);
        JSONObject filters = meta == null ? null : meta.getJSONObject("baseDataFieldFilters");
        JSONObject filter = filters == null ? null : filters.getJSONObject(fieldName);
        return filter == null ? null : filter.toJavaObject(FilterCondition.class);
    }
}
