/* Stand-in for the host platform's API. */
package kd.bos.dataentity.utils;

import kd.bos.dataentity.metadata.IDataEntityType;

public class OrmUtils {

    /** A type describing a plain Java class. */
    public static IDataEntityType getDataEntityType(Class<?> type) {
        return new BeanType(type);
    }

    /** The entity type of a Java class, as made by getDataEntityType. */
    public static class BeanType implements IDataEntityType {
        private final Class<?> javaClass;

        BeanType(Class<?> javaClass) {
            this.javaClass = javaClass;
        }

        public Class<?> getJavaClass() {
            return javaClass;
        }
    }
}
