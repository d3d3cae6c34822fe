package com.telberex.merchant.sdk.utils;

import com.telberex.merchant.sdk.base.MightypayConstants;

/**
 * Takes the content that the gateway signed from the raw reply text.
 */
public class SignContentExtractor {

    /**
     * The raw text of the reply's top-level "data" value, exactly as it stands in the body, or
     * null where the body has none.
     */
    public static String getSignSourceData(String body) {
        int depth = 0;
        boolean key = false;
        for (int i = 0; i < body.length(); i++) {
            char c = body.charAt(i);
            if (c == '"') {
                int end = skipString(body, i);
                if (depth == 1 && key && MightypayConstants.DATA.equals(body.substring(i + 1, end - 1))) {
                    int colon = skipSpace(body, end);
                    if (colon < body.length() && body.charAt(colon) == ':') {
                        int start = skipSpace(body, colon + 1);
                        return body.substring(start, skipValue(body, start)).trim();
                    }
                }
                i = end - 1;
                key = false;
            } else if (c == '{' || c == '[') {
                depth++;
                key = c == '{';
            } else if (c == '}' || c == ']') {
                depth--;
            } else if (c == ',') {
                key = depth == 1;
            }
        }
        return null;
    }

    /**
     * The index just past the string whose opening quote stands at start.
     */
    private static int skipString(String body, int start) {
        int i = start + 1;
        while (i < body.length() && body.charAt(i) != '"') {
            i += body.charAt(i) == '\\' ? 2 : 1;
        }
        return i + 1;
    }

    private static int skipSpace(String body, int i) {
        while (i < body.length() && Character.isWhitespace(body.charAt(i))) {
            i++;
        }
        return i;
    }

    /**
     * The index just past the value that starts at start: an object, an array, a string or a
     * literal.
     */
    private static int skipValue(String body, int start) {
        int depth = 0;
        int i = start;
        while (i < body.length()) {
            char c = body.charAt(i);
            if (c == '"') {
                i = skipString(body, i);
                if (depth == 0) {
                    return i;
                }
                continue;
            }
            if (c == '{' || c == '[') {
                depth++;
            } else if (c == '}' || c == ']') {
                if (depth == 0) {
                    return i;
                }
                if (--depth == 0) {
                    return i + 1;
                }
            } else if (c == ',' && depth == 0) {
                return i;
            }
            i++;
        }
        return i;
    }
}
