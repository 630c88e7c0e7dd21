/* Stand-in for the host platform API: texts by language name; a plain text is held for the current language. */
package kd.bos.dataentity.entity;

import java.util.HashMap;

import kd.bos.lang.Lang;

public class LocaleString extends HashMap<String, String> implements ILocaleString {
    public LocaleString() {
    }

    public LocaleString(String text) {
        put(Lang.get().name(), text);
    }

    @Override
    public String getLocaleValue() {
        return get(Lang.get().name());
    }
}
