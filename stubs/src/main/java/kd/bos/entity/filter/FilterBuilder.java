/* Stand-in for the host platform's API. */
package kd.bos.entity.filter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.GetFilterFieldsParameter;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.orm.query.QFilter;
import kd.bos.service.TimeService;
import kd.bos.servicehelper.user.UserService;

/**
 * Turns a FilterCondition into QFilters: one per row (by the compare-type table of CompareTypeDto,
 * with the field name as the property), and the whole condition joined by the rows' brackets and
 * logic, "and" binding before "or". A row without a field name, or whose values are missing or empty (and
 * whose compare type needs one), is left out. Values of number fields and of base-data ".id" become numbers, others
 * text, so the same row always prints the same.
 */
public class FilterBuilder {
    private final MainEntityType entityType;
    private final FilterCondition filterCondition;
    private final DefaultFilterValueSetter valueSetter;
    private UserService userService;
    private TimeService timeService;
    private FilterObject filterObject;
    private Map<String, String> captions;

    public FilterBuilder(MainEntityType entityType, FilterCondition filterCondition) {
        this(entityType, filterCondition, new DefaultFilterValueSetter(), false, null);
    }

    public FilterBuilder(MainEntityType entityType, FilterCondition filterCondition, DefaultFilterValueSetter valueSetter,
            boolean checkPermission, Object context) {
        this.entityType = entityType;
        this.filterCondition = filterCondition == null ? new FilterCondition() : filterCondition;
        this.valueSetter = valueSetter == null ? new DefaultFilterValueSetter() : valueSetter;
    }

    public void setUserService(UserService userService) {
        this.userService = userService;
    }

    public void setTimeService(TimeService timeService) {
        this.timeService = timeService;
    }

    public void buildFilter() {
        buildFilter(true);
    }

    /** The flag changes nothing in the stand-in. */
    public void buildFilter(boolean ignored) {
        List<FilterRow> rows = new ArrayList<>();
        List<Object> tokens = new ArrayList<>();
        for (SimpleFilterRow row : filterCondition.getFilterRow()) {
            List<Object> values = values(row);
            QFilter q = values == null ? null : toQFilter(row.getCompareType(), row.getFieldName(), values);
            if (q != null) {
                rows.add(new FilterRow(new FilterResult(q, new String[] {row.getFieldName(), text(row, values), row.getCompareType()})));
            }
            row.getLeftBracket().chars().filter(c -> c == '(').forEach(c -> tokens.add("("));
            if (q != null) {
                tokens.add(toQFilter(row.getCompareType(), row.getFieldName(), values));
            }
            row.getRightBracket().chars().filter(c -> c == ')').forEach(c -> tokens.add(")"));
            tokens.add("1".equals(row.getLogic()) || "or".equalsIgnoreCase(row.getLogic()) ? "OR" : "AND");
        }
        QFilter all = null;
        int[] pos = {0};
        while (pos[0] < tokens.size()) {
            all = join(all, parseOr(tokens, pos), true);
            pos[0]++;
        }
        filterObject = new FilterObject(rows, all);
    }

    public QFilter getQFilter() {
        return getFilterObject().getQFilter();
    }

    public FilterObject getFilterObject() {
        if (filterObject == null) {
            buildFilter();
        }
        return filterObject;
    }

    private static QFilter join(QFilter left, QFilter right, boolean and) {
        return left == null ? right : right == null ? left : and ? left.and(right) : left.or(right);
    }

    private static QFilter parseOr(List<Object> tokens, int[] pos) {
        QFilter left = parseAnd(tokens, pos);
        while (pos[0] < tokens.size() && "OR".equals(tokens.get(pos[0]))) {
            pos[0]++;
            left = join(left, parseAnd(tokens, pos), false);
        }
        return left;
    }

    private static QFilter parseAnd(List<Object> tokens, int[] pos) {
        QFilter left = primary(tokens, pos);
        while (pos[0] < tokens.size() && "AND".equals(tokens.get(pos[0]))) {
            pos[0]++;
            left = join(left, primary(tokens, pos), true);
        }
        return left;
    }

    private static QFilter primary(List<Object> tokens, int[] pos) {
        Object t = pos[0] < tokens.size() ? tokens.get(pos[0]) : null;
        if (t instanceof QFilter) {
            pos[0]++;
            return (QFilter) t;
        }
        if (!"(".equals(t)) {
            return null;
        }
        pos[0]++;
        QFilter q = parseOr(tokens, pos);
        if (pos[0] < tokens.size() && ")".equals(tokens.get(pos[0]))) {
            pos[0]++;
        }
        return q;
    }

    private List<Object> values(SimpleFilterRow row) {
        if (row.getFieldName() == null || row.getFieldName().isEmpty()) {
            return null;
        }
        List<Object> raw = valueSetter.getFieldValue(row);
        String op = CompareTypeDto.operator(row.getCompareType());
        if (op != null && op.endsWith("null")) {
            return new ArrayList<>();
        }
        if (raw == null || raw.isEmpty()) {
            return null;
        }
        boolean number = isNumber(row.getFieldName());
        List<Object> values = new ArrayList<>();
        for (Object v : raw) {
            values.add(number ? toNumber(v) : v instanceof Number ? v.toString() : v);
        }
        return values;
    }

    private static QFilter toQFilter(String compareType, String fieldName, List<Object> values) {
        String op = CompareTypeDto.operator(compareType);
        if (op == null) {
            throw new IllegalArgumentException("unknown compare type: " + compareType);
        }
        if (op.endsWith("in")) {
            return new QFilter(fieldName, op, new ArrayList<>(values));
        }
        if (op.endsWith("like")) {
            return new QFilter(fieldName, op, "%" + values.get(0) + "%");
        }
        return new QFilter(fieldName, op, values.isEmpty() ? null : values.get(0));
    }

    private String text(SimpleFilterRow row, List<Object> values) {
        if (captions == null) {
            captions = new HashMap<>();
            if (entityType != null) {
                GetFilterFieldsParameter p = new GetFilterFieldsParameter(entityType);
                p.setNeedBasedataIdField(true);
                EntityTypeUtil.createFilterColumns(p).forEach(c ->
                        captions.put(String.valueOf(c.get("fieldName")).toLowerCase(), String.valueOf(c.get("fieldCaption"))));
            }
        }
        String caption = captions.getOrDefault(String.valueOf(row.getFieldName()).toLowerCase(), row.getFieldName());
        String right = values.stream().map(String::valueOf).collect(Collectors.joining(","));
        return caption + " " + CompareTypeDto.of(row.getCompareType()).getName() + (right.isEmpty() ? "" : " " + right);
    }

    private boolean isNumber(String fieldName) {
        if (entityType == null || fieldName == null) {
            return false;
        }
        String[] path = fieldName.split("\\.");
        EntityType owner = path.length > 1 && entityType.getEntry(path[0]) != null ? entityType.getEntry(path[0]) : entityType;
        int i = owner == entityType ? 0 : 1;
        IDataEntityProperty prop = owner.getProperty(path[i]);
        if (prop instanceof BasedataProp) {
            return path.length == i + 2 && "id".equalsIgnoreCase(path[i + 1]);
        }
        return path.length == i + 1 && (prop instanceof IntegerProp || prop instanceof BigIntProp
                || prop instanceof DecimalProp || prop instanceof PKFieldProp);
    }

    private static Object toNumber(Object v) {
        try {
            BigDecimal d = new BigDecimal(v.toString().trim()).stripTrailingZeros();
            return d.scale() <= 0 ? (Object) d.longValueExact() : d;
        } catch (RuntimeException e) {
            return v;
        }
    }
}
