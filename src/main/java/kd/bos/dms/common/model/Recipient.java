/*
 * One recipient of an email: its sending mode (To, CC or BCC), the recipient type (customize or a
 * base data type), the contact and address, and for recipients found through a bill field that
 * field, its display name and the base data record's id and name. copy() gives a new recipient
 * with the same values, so one party can be expanded into one recipient per linkman.
 */
package kd.bos.dms.common.model;

public class Recipient {
    private String model;
    private String type;
    private String contacts;
    private String email;
    private String field;
    private String fieldName;
    private Long recipientId;
    private String recipientName;

    public Recipient copy() {
        Recipient copy = new Recipient();
        copy.setModel(model);
        copy.setType(type);
        copy.setContacts(contacts);
        copy.setEmail(email);
        copy.setField(field);
        copy.setFieldName(fieldName);
        copy.setRecipientId(recipientId);
        copy.setRecipientName(recipientName);
        return copy;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getContacts() {
        return contacts;
    }

    public void setContacts(String contacts) {
        this.contacts = contacts;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public Long getRecipientId() {
        return recipientId;
    }

    public void setRecipientId(Long recipientId) {
        this.recipientId = recipientId;
    }

    public String getRecipientName() {
        return recipientName;
    }

    public void setRecipientName(String recipientName) {
        this.recipientName = recipientName;
    }

    @Override
    public String toString() {
        return model + ":" + type + ":" + email;
    }
}
