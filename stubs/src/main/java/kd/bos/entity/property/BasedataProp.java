/* Stand-in for the host platform's API. */
package kd.bos.entity.property;

public class BasedataProp extends FieldProp {
    private String baseEntityId;
    private boolean multi;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    /** A multi-select field holds a collection of the referenced objects. */
    public boolean isMulti() {
        return multi;
    }

    public void setMulti(boolean multi) {
        this.multi = multi;
    }
}
