/* Stand-in for the host platform's API. */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** One grid row: brackets, field, compare-type id, values, and logic to the next row ("0" and, "1" or). */
public class SimpleFilterRow {
    private String fieldName;
    private String compareType;
    private List<FilterValue> value = new ArrayList<>();
    private String leftBracket = "";
    private String rightBracket = "";
    private String logic = "0";

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getCompareType() {
        return compareType;
    }

    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }

    public List<FilterValue> getValue() {
        return value;
    }

    public void setValue(List<FilterValue> value) {
        this.value = value == null ? new ArrayList<>() : value;
    }

    public String getLeftBracket() {
        return leftBracket;
    }

    public void setLeftBracket(String leftBracket) {
        this.leftBracket = leftBracket == null ? "" : leftBracket;
    }

    public String getRightBracket() {
        return rightBracket;
    }

    public void setRightBracket(String rightBracket) {
        this.rightBracket = rightBracket == null ? "" : rightBracket;
    }

    public String getLogic() {
        return logic;
    }

    public void setLogic(String logic) {
        this.logic = logic;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SimpleFilterRow)) {
            return false;
        }
        SimpleFilterRow r = (SimpleFilterRow) o;
        return Objects.equals(fieldName, r.fieldName) && Objects.equals(compareType, r.compareType)
                && value.equals(r.value) && leftBracket.equals(r.leftBracket)
                && rightBracket.equals(r.rightBracket) && Objects.equals(logic, r.logic);
    }

    @Override
    public int hashCode() {
        return Objects.hash(fieldName, compareType, value, leftBracket, rightBracket, logic);
    }

    @Override
    public String toString() {
        return leftBracket + fieldName + " " + compareType + " " + value + rightBracket + " " + logic;
    }
}
