/*
 * Offers static helpers to subclasses that read XML with a pull parser. They create a parser over
 * a stream with namespace processing off, read an element's text, skip whole subtrees, convert
 * text to numbers or booleans, and parse timestamps. The text readers expect the parser on a
 * START_TAG and leave it on the matching END_TAG when the element holds only text. One shared date
 * formatter serves all callers, and access to it is synchronized because SimpleDateFormat keeps
 * mutable state.
 */
package com.evlaria.vector.free01.utils;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class BaseXmlParser {

    // custom date parser so that date strings with a trailing 'Z' or with a colon
    // in the timezone offset are accepted by the 'Z' pattern.
    private static final DateFormat _dateParser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US) {
        @Override
        public Date parse(String dateString, ParsePosition position) {
            // A trailing Z becomes GMT, which the Z pattern accepts as a general time zone when
            // parsing; for example "2015-03-01T10:00:00Z" is parsed as "2015-03-01T10:00:00GMT".
            if(dateString.endsWith("Z")) {
                return super.parse(dateString.substring(0, dateString.length() - 1) + "GMT", position);
            }

            // Removes only a colon that sits before the final two digits, so "+05:30" becomes
            // "+0530", the form the Z pattern parses. Strings without such a colon pass through
            // unchanged.
            dateString = dateString.replaceFirst(":(?=[0-9]{2}$)","");
            return super.parse(dateString, position);
        }
    };

    protected static XmlPullParser createParser(InputStream source) throws XmlPullParserException {
        XmlPullParser parser = PullParserFactory.getInstance().buildParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        // A null encoding lets the parser detect the encoding from the stream itself.
        parser.setInput(source, null);
        return parser;
    }

    protected static String readXmlText(XmlPullParser parser) throws XmlPullParserException, IOException {
        String text = null;
        // If the next event is not TEXT, as with an empty element that yields END_TAG at once, the
        // method returns null and the parser stays on that event. Otherwise nextTag moves past the
        // text to the closing tag, and it throws if non-whitespace content follows the text.
        if (parser.next() == XmlPullParser.TEXT) {
            text = parser.getText();
            parser.nextTag();
        }
        return text;
    }

    protected static String readXmlTextNoFail(XmlPullParser parser) throws XmlPullParserException, IOException {
        String text = readXmlText(parser);
        if(text == null) {
            text = "";
        }
        return text;
    }

    /**
     * A missing text yields 0 through convertToInt, while non-numeric text throws
     * NumberFormatException.
     */
    protected static int readTextAsInt(XmlPullParser parser) throws XmlPullParserException, IOException {
        String text = readXmlText(parser);
        return convertToInt(text);
    }

    protected static boolean readTextAsBoolean(XmlPullParser parser) throws XmlPullParserException, IOException {
        String text = readXmlText(parser);
        return convertToBoolean(text);
    }

    protected static boolean readTextAsBoolean(XmlPullParser parser, boolean defaultValue) throws XmlPullParserException, IOException {
        String text = readXmlText(parser);
        return convertToBoolean(text, defaultValue);
    }

    protected static void skipTag(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Must be called with the parser on a START_TAG. For <a><b/></a> the depth goes 1, 2, 1,
        // 0, and the loop stops on the END_TAG of a.
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

    public static long convertToLong(String string, long defaultValue) {
        long value = defaultValue;

        if(string != null) {
            // Only null falls back to the default; an empty or non-numeric string throws
            // NumberFormatException.
            value = Long.parseLong(string);
        }

        return value;
    }

    public static int convertToInt(String string, int defaultValue) {
        int value = defaultValue;

        if(string != null) {
            value = Integer.parseInt(string);
        }

        return value;
    }

    public static int convertToInt(String string) {
        return convertToInt(string, 0);
    }

    public static boolean convertToBoolean(String string) {
        return convertToBoolean(string, false);
    }

    public static boolean convertToBoolean(String string, boolean defaultValue) {
        boolean value = defaultValue;

        if(string != null) {
            // The comparison is exact and case-sensitive, so "TRUE" or "1" give false rather than
            // the default.
            value = string.equals("true");
        }

        return value;
    }

    public static Date parseDateString(String string) throws ParseException {
        Date date = null;

        // Null or empty input yields null instead of an exception, while malformed text throws
        // ParseException.
        if (string != null && !string.isEmpty()) {
            // The formatter is a shared static instance, so calls are serialized on it.
            synchronized (_dateParser) {
                date = _dateParser.parse(string);
            }
        }

        return date;
    }
}
