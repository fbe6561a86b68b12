/* Stand-in for the host platform's API. */
package kd.bos.metadata.domainmodel;

/** Binds a serializer to a metadata model; the stand-in only keeps its settings. */
public class DomainModelBinder {
    private final DomainModelType domainModelType;
    private boolean writeInheritFlag;

    public DomainModelBinder(DomainModelType domainModelType) {
        this.domainModelType = domainModelType;
    }

    public DomainModelType getDomainModelType() {
        return domainModelType;
    }

    public boolean isWriteInheritFlag() {
        return writeInheritFlag;
    }

    public void setWriteInheritFlag(boolean writeInheritFlag) {
        this.writeInheritFlag = writeInheritFlag;
    }
}
