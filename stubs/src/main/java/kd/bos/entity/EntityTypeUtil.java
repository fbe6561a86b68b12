/* Stand-in for the host platform's API. */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.filter.CompareTypeDto;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.TimeProp;

public class EntityTypeUtil {
    private static final String[] TEXT = {"67", "83", "17", "34", "10", "11", "12", "13"};
    private static final String[] COMBO = {"105", "106", "17", "34"};
    private static final String[] ORG_ID = {"110", "111", "114", "115"};
    private static final String[] ITEM = {"800", "801", "802", "803"};
    private static final String[] NUMBER = {"67", "83", "68", "69"};
    private static final String[] OTHER = {"67", "83", "17", "34"};

    /**
     * The filterable fields of the entity type, each a map with "fieldName", "fieldCaption" and, when
     * asked, "compareTypes" (a List of CompareTypeDto). Base data "x" gives "x.number", "x.name" and,
     * when asked, "x.id"; entry fields read "entry.field" and have the caption "entry caption.field
     * caption". The primary key is left out.
     */
    public static List<Map<String, Object>> createFilterColumns(GetFilterFieldsParameter param) {
        List<Map<String, Object>> columns = new ArrayList<>();
        MainEntityType type = param.getEntityType();
        if (type == null) {
            return columns;
        }
        addColumns(columns, param, type, "", "");
        if (!param.isOnlyMainEntityField()) {
            for (EntryType entry : type.getEntries()) {
                addColumns(columns, param, entry, entry.getName() + ".", entry.getDisplayName() + ".");
            }
        }
        return columns;
    }

    private static void addColumns(List<Map<String, Object>> columns, GetFilterFieldsParameter param, EntityType type,
            String prefix, String captionPrefix) {
        for (IDataEntityProperty p : type.getProperties()) {
            String name = prefix + p.getName();
            String caption = captionPrefix + p.getDisplayName();
            if (p instanceof PKFieldProp) {
                continue;
            }
            if (p instanceof BasedataProp) {
                String[] types = p instanceof ItemClassProp ? ITEM : OTHER;
                addColumn(columns, param, name + ".number", caption + ".编码", types);
                addColumn(columns, param, name + ".name", caption + ".名称", types);
                if (param.isNeedBasedataIdField()) {
                    addColumn(columns, param, name + ".id", caption + ".ID", p instanceof OrgProp ? ORG_ID : types);
                }
            } else if (p instanceof ComboProp) {
                addColumn(columns, param, name, caption, COMBO);
            } else if (p instanceof TextProp) {
                addColumn(columns, param, name, caption, TEXT);
            } else if (p instanceof IntegerProp || p instanceof BigIntProp || p instanceof DecimalProp
                    || p instanceof DateTimeProp || p instanceof TimeProp) {
                addColumn(columns, param, name, caption, NUMBER);
            } else {
                addColumn(columns, param, name, caption, p instanceof BooleanProp ? new String[] {"67", "83"} : OTHER);
            }
        }
    }

    private static void addColumn(List<Map<String, Object>> columns, GetFilterFieldsParameter param, String name,
            String caption, String[] compareTypes) {
        Map<String, Object> column = new LinkedHashMap<>();
        column.put("fieldName", name);
        column.put("fieldCaption", caption);
        if (param.isNeedFieldCompareType()) {
            List<CompareTypeDto> types = new ArrayList<>();
            for (String id : compareTypes) {
                types.add(CompareTypeDto.of(id));
            }
            column.put("compareTypes", types);
        }
        columns.add(column);
    }
}
