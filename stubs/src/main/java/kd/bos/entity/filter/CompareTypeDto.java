/* Stand-in for the host platform's API. */
package kd.bos.entity.filter;

/**
 * A compare type offered for a filter column. The stand-in's own fixed table of ids gives each a
 * name and the QFilter operator that FilterBuilder uses.
 */
public class CompareTypeDto {
    private static final String[][] TABLE = {
        {"10", "包含", "like"}, {"11", "不包含", "not like"}, {"12", "为空", "is null"}, {"13", "不为空", "is not null"},
        {"17", "在其中", "in"}, {"34", "不在其中", "not in"}, {"67", "等于", "="}, {"68", "大于", ">"},
        {"69", "小于", "<"}, {"83", "不等于", "!="}, {"105", "等于", "="}, {"106", "不等于", "!="},
        {"110", "等于", "="}, {"111", "在其中", "in"}, {"114", "不等于", "!="}, {"115", "不在其中", "not in"},
        {"800", "等于", "="}, {"801", "不等于", "!="}, {"802", "在其中", "in"}, {"803", "不在其中", "not in"},
    };
    private String id;
    private String name;
    private String value;

    public CompareTypeDto(String id, String name, String value) {
        this.id = id;
        this.name = name;
        this.value = value;
    }

    /** The compare type of the table with this id, or null when the id is unknown. */
    public static CompareTypeDto of(String id) {
        String[] row = row(id);
        return row == null ? null : new CompareTypeDto(row[0], row[1], null);
    }

    /** The QFilter operator of an id, or null when the id is unknown. */
    static String operator(String id) {
        String[] row = row(id);
        return row == null ? null : row[2];
    }

    private static String[] row(String id) {
        for (String[] row : TABLE) {
            if (row[0].equals(id)) {
                return row;
            }
        }
        return null;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** The default value a new row of this compare type starts with; null here. */
    public String getValue() {
        return value;
    }
}
