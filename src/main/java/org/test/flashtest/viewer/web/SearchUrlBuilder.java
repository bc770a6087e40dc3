/*
 * Turns the address bar's text into the URL to load: an address is loaded as it is (a bare host
 * gets http://), anything else is searched for.
 */
package org.test.flashtest.viewer.web;

import android.net.Uri;
import android.util.Patterns;

public class SearchUrlBuilder {
    static final String SEARCH_URL = "https://www.google.com/search?q=";

    public static String buildUrl(String text) {
        String s = text.trim();
        if (s.contains("://") || s.startsWith("about:") || s.startsWith("javascript:")) {
            return s;
        }
        if (!s.contains(" ") && Patterns.WEB_URL.matcher(s).matches()) {
            return "http://" + s;
        }
        return SEARCH_URL + Uri.encode(s);
    }
}
