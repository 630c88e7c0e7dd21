/* Stand-in for the host platform API: users' saved parameters by user, form and key. */
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

public class UserParamterServiceHelper {
    private static final Map<String, String> PARAMETERS = new HashMap<>();

    public static void setUserCustParameter(Long userId, String formId, String key, String value) {
        PARAMETERS.put(userId + "/" + formId + "/" + key, value);
    }

    public static String getUserCustParameter(Long userId, String formId, String key) {
        return PARAMETERS.get(userId + "/" + formId + "/" + key);
    }
}
