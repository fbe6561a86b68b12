/* Stand-in for the host platform's API. */
package kd.bos.metadata.domainmodel;

/** A kind of metadata model, known by its name. */
public class DomainModelType {
    private final String name;

    private DomainModelType(String name) {
        this.name = name;
    }

    public static DomainModelType getDomainModelType(String name, boolean loadFromCache) {
        return new DomainModelType(name);
    }

    public String getName() {
        return name;
    }
}
