/* Stand-in for the host platform's API. */
package kd.bos.dataentity.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class OrmUtils {

    /** A type describing a plain Java class: its simple name and its instance fields. */
    public static IDataEntityType getDataEntityType(Class<?> type) {
        return new BeanType(type);
    }

    /** The entity type of a Java class, as made by getDataEntityType. */
    public static class BeanType implements IDataEntityType {
        private final Class<?> javaClass;
        private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

        BeanType(Class<?> javaClass) {
            this.javaClass = javaClass;
            for (Field f : javaClass.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers())) {
                    DynamicProperty p = new DynamicProperty();
                    p.setName(f.getName());
                    p.setParent(this);
                    properties.add(p);
                }
            }
        }

        public Class<?> getJavaClass() {
            return javaClass;
        }

        @Override
        public String getName() {
            return javaClass.getSimpleName();
        }

        @Override
        public DataEntityPropertyCollection getProperties() {
            return properties;
        }
    }
}
