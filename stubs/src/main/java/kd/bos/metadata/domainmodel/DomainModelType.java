/* Stand-in for the host platform's API. */
package kd.bos.metadata.domainmodel;

/** A kind of metadata model, known by its name. */
public class DomainModelType {

    private DomainModelType() {
    }

    public static DomainModelType getDomainModelType(String name, boolean loadFromCache) {
        return new DomainModelType();
    }
}
