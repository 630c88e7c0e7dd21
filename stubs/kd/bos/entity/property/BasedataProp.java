/* Stand-in for the host platform API: a field that points at a base-data record of another entity. */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class BasedataProp implements IDataEntityProperty {
    private final String name;
    private final String displayName;
    private final String baseEntityId;

    public BasedataProp(String name, String displayName, String baseEntityId) {
        this.name = name;
        this.displayName = displayName;
        this.baseEntityId = baseEntityId;
    }

    @Override
    public String getName() {
        return name;
    }

    public LocaleString getDisplayName() {
        return new LocaleString(displayName);
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }
}
