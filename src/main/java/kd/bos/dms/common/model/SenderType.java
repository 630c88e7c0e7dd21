/*
 * Tells where an email's sender comes from: its type names the source (for example "senderfield"
 * when the template takes the sender from a bill field) and user is the user found there.
 */
package kd.bos.dms.common.model;

import kd.bos.dataentity.entity.DynamicObject;

public class SenderType {
    private String type;
    private DynamicObject user;

    public String getType() {
        return type;
    }

    public SenderType setType(String type) {
        this.type = type;
        return this;
    }

    public DynamicObject getUser() {
        return user;
    }

    public void setUser(DynamicObject user) {
        this.user = user;
    }
}
