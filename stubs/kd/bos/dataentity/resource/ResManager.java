/* Stand-in for the host platform API: gives the text itself; there are no translations here. */
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String key, String project) {
        return text;
    }
}
