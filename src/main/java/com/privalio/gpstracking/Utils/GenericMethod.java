package com.privalio.gpstracking.Utils;

public class GenericMethod {

    /**
     * Upper-cases the first letter and leaves the rest unchanged, e.g. "online" gives "Online".
     */
    public static String capitalize(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        return text.substring(0, 1).toUpperCase() + text.substring(1);
    }
}
