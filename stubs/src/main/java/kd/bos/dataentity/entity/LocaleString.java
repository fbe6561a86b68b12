/* Stand-in for the host platform's API. */
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.lang.Lang;

public class LocaleString extends HashMap<String, String> {

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    /** A map of language name to text, or a plain text for the current language. */
    public static LocaleString of(Object value) {
        LocaleString s = new LocaleString();
        if (value instanceof Map) {
            ((Map<?, ?>) value).forEach((k, v) -> s.put(String.valueOf(k), v == null ? null : v.toString()));
        } else if (value != null) {
            s.setLocaleValue(value.toString());
        }
        return s;
    }

    public void setLocaleValue(String value) {
        put(Lang.get().name(), value);
    }

    public String getLocaleValue() {
        return get(Lang.get().name());
    }

    @Override
    public String toString() {
        String v = getLocaleValue();
        return v == null ? "" : v;
    }
}
