/*
 * Maps a locale to a charset name, trying language_country before the bare language.
 */
package org.jalvovia.util;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The usual legacy charset of a language's web pages.
 */
public class LocaleToCharsetMap {
    private static final Map<String, String> map = new HashMap<String, String>();

    static {
        map.put("ko", "EUC-KR");
        map.put("ja", "Shift_JIS");
        map.put("zh", "GB2312");
        map.put("zh_TW", "Big5");
        map.put("ru", "windows-1251");
        map.put("el", "ISO-8859-7");
        map.put("tr", "ISO-8859-9");
    }

    public static String getCharsetForLocale(Locale locale, String defaultCharset) {
        // zh_TW gives Big5, zh_CN falls back to zh and gives GB2312, and en_US gives
        // defaultCharset.
        String cs = map.get(locale.getLanguage() + "_" + locale.getCountry());
        if (cs == null) {
            cs = map.get(locale.getLanguage());
        }
        return cs != null ? cs : defaultCharset;
    }
}
