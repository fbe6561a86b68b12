/* Stand-in for the host platform's API. */
package kd.bos.metadata.domainmodel;

/** Binds a serializer to a metadata model; the stand-in's serializer needs none of its settings. */
public class DomainModelBinder {

    public DomainModelBinder(DomainModelType domainModelType) {
    }

    public void setWriteInheritFlag(boolean writeInheritFlag) {
    }
}
