package com.mivorio.dev455392.app1026522;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Reads an episode's date as feeds write it (RFC 822 as in RSS, or ISO 8601); null when it is none of them. */
final class DateParser {
    private static final String[] FORMATS = {"EEE, d MMM yyyy HH:mm:ss Z", "d MMM yyyy HH:mm:ss Z",
            "EEE, d MMM yyyy HH:mm Z", "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd"};

    private DateParser() {
    }

    static Date parse(String text) {
        if (text != null) {
            for (String format : FORMATS) {
                try {
                    // parse may stop before the end of the text, so the fuller patterns must come
                    // before the bare date pattern.
                    return new SimpleDateFormat(format, Locale.US).parse(text.trim());
                } catch (ParseException e) {
                    // try the next format
                }
            }
        }
        return null;
    }
}
