/*
 * What one print needs: the ids of the bills to print, the app and entity they belong to, and the
 * print template to print them with.
 */
package kd.bos.dms.business.mail;

import java.util.List;

public class PrintParam {
    private List<Object> pkIds;
    private String appNumber;
    private String entityNumber;
    private String tplId;

    public List<Object> getPkIds() {
        return pkIds;
    }

    public void setPkIds(List<Object> pkIds) {
        this.pkIds = pkIds;
    }

    public String getAppNumber() {
        return appNumber;
    }

    public void setAppNumber(String appNumber) {
        this.appNumber = appNumber;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getTplId() {
        return tplId;
    }

    public void setTplId(String tplId) {
        this.tplId = tplId;
    }
}
