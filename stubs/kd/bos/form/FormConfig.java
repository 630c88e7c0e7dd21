/* Stand-in for the host platform API: a form's app, entity type and its controls (key to control type). */
package kd.bos.form;

import java.util.Map;

public class FormConfig {
    private final String bizAppNumber;
    private final String entityTypeId;
    private final Map<String, String> controls;

    public FormConfig(String bizAppNumber, String entityTypeId, Map<String, String> controls) {
        this.bizAppNumber = bizAppNumber;
        this.entityTypeId = entityTypeId;
        this.controls = controls;
    }

    public String getBizAppNumber() {
        return bizAppNumber;
    }

    public String getEntityTypeId() {
        return entityTypeId;
    }

    public Map<String, String> getControls() {
        return controls;
    }
}
