/* Stand-in for the host platform API: a registry of form configs by form number. */
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

public class FormMetadataCache {
    private static final Map<String, FormConfig> FORMS = new HashMap<>();

    public static void putFormConfig(String formNumber, FormConfig config) {
        FORMS.put(formNumber, config);
    }

    public static FormConfig getFormConfig(String formNumber) {
        return FORMS.get(formNumber);
    }
}
