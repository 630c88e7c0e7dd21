/* Stand-in for the host platform API: what to match print templates for. */
package kd.bos.print.matchtpl;

import java.util.List;

/**
 * Only the entity id is read back in this stub.
 */
public class TplMatcherParam {
    private String entityId;
    private List<Object> pkIds;
    private ViewType viewType;
    private String appId;

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public void setPkIds(List<Object> pkIds) {
        this.pkIds = pkIds;
    }

    public void setViewType(ViewType viewType) {
        this.viewType = viewType;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
