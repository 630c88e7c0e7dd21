/* Stand-in for the host platform API: an entity type and its properties. */
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * getProperty gives the first property of that exact name, or null in this stub.
 */
public class MainEntityType extends DynamicObjectType {
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public MainEntityType(String name, IDataEntityProperty... properties) {
        super(name);
        this.properties.addAll(java.util.List.of(properties));
    }

    public IDataEntityProperty getProperty(String name) {
        return properties.stream().filter(p -> p.getName().equals(name)).findFirst().orElse(null);
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }
}
