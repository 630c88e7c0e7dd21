/* Stand-in for the host platform API: the languages; the request language is zh_CN. */
package kd.bos.lang;

public enum Lang {
    zh_CN, zh_TW, en_US;

    public static Lang get() {
        return zh_CN;
    }

    public static Lang from(String name) {
        return name == null ? null : valueOf(name);
    }
}
