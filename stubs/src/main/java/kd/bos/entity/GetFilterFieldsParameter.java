/* Stand-in for the host platform's API. */
package kd.bos.entity;

/** What EntityTypeUtil.createFilterColumns lists for an entity type. */
public class GetFilterFieldsParameter {
    private final MainEntityType entityType;
    private boolean needBasedataIdField;
    private boolean bCompatibleProductMode;
    private boolean needFieldCompareType;
    private boolean onlyMainEntityField;

    public GetFilterFieldsParameter(MainEntityType entityType) {
        this.entityType = entityType;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    public boolean isNeedBasedataIdField() {
        return needBasedataIdField;
    }

    public void setNeedBasedataIdField(boolean needBasedataIdField) {
        this.needBasedataIdField = needBasedataIdField;
    }

    public void setbCompatibleProductMode(boolean bCompatibleProductMode) {
        this.bCompatibleProductMode = bCompatibleProductMode;
    }

    public boolean isNeedFieldCompareType() {
        return needFieldCompareType;
    }

    public void setNeedFieldCompareType(boolean needFieldCompareType) {
        this.needFieldCompareType = needFieldCompareType;
    }

    public boolean isOnlyMainEntityField() {
        return onlyMainEntityField;
    }

    public void setOnlyMainEntityField(boolean onlyMainEntityField) {
        this.onlyMainEntityField = onlyMainEntityField;
    }
}
