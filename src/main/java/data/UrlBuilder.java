/*
 * Builds a query URL step by step, choosing '?' for the first parameter and '&' after it.
 */
package data;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Appends URL-encoded query parameters to a base URL: new UrlBuilder(base).addParam(n, v).build().
 * A null value is sent empty.
 */
public class UrlBuilder {
    private final StringBuilder url;
    private boolean hasQuery;

    public UrlBuilder(String base) {
        url = new StringBuilder(base);
        // A base that already has a query makes the first parameter start with '&': base "q?a=1"
        // plus ("b", "x y") gives "q?a=1&b=x+y".
        hasQuery = base.indexOf('?') >= 0;
    }

    public UrlBuilder addParam(String name, String value) {
        url.append(hasQuery ? '&' : '?');
        hasQuery = true;
        url.append(encode(name)).append('=');
        if (value != null) url.append(encode(value));
        return this;
    }

    public String build() {
        return url.toString();
    }

    /**
     * UTF-8 support is required of every Java platform, so the checked exception is only
     * rewrapped.
     */
    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
}
