// Stand-in for the host platform (not its code): written from the module's calls, only what they use.
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.lang.Lang;

public class LocaleString {
    private final Map<String, String> values = new HashMap<>();

    public LocaleString() {
    }

    public LocaleString(String value) {
        values.put(Lang.zh_CN.name(), value);
    }

    public static LocaleString fromMap(Map<String, String> map) {
        LocaleString localeString = new LocaleString();
        localeString.values.putAll(map);
        return localeString;
    }

    public String get(String lang) {
        return values.get(lang);
    }

    @Override
    public String toString() {
        return values.get(Lang.zh_CN.name());
    }
}
