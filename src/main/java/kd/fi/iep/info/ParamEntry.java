/*
 * Carries one operation parameter from the gl_intelloper_param entry rows, where
 * IntellExecSchemaUtil.getParamList fills it, to the parameter form. There IntellOperParamPlugin
 * makes it a field, a bigint field only for type "bigint", marks it must-input from mustinput, and
 * shows paramval when it is not null.
 */
package kd.fi.iep.info;

/** A parameter of an operation: number, name, type ("bigint" or "text"), must-input and its value. */
public class ParamEntry {
    private String number;
    private String name;
    private String type;
    private boolean mustinput;
    private String paramval;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isMustinput() {
        return mustinput;
    }

    public void setMustinput(boolean mustinput) {
        this.mustinput = mustinput;
    }

    public String getParamval() {
        return paramval;
    }

    public void setParamval(String paramval) {
        this.paramval = paramval;
    }
}
