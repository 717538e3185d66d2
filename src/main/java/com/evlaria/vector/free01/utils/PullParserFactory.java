package com.evlaria.vector.free01.utils;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/// Utility class for accessing the platform specific XmlPullParser
public class PullParserFactory {
    private XmlPullParserFactory _factory = null;

    /**
     * Created lazily. Access goes through the synchronized getInstance, so only one instance is
     * ever built.
     */
    private static PullParserFactory _instance = null;

    /// Create a new factory when a pull parser is required. Singleton.
    private PullParserFactory() {
        try {
            // Created even when the Android parser is later used, so it is ready for the fallback
            // in buildParser.
            _factory = XmlPullParserFactory.newInstance();
        } catch (XmlPullParserException e) {
            // The checked exception is rethrown unchecked, so getInstance fails and _instance
            // stays null.
            throw new RuntimeException(e);
        }
    }

    /// Return the singleton
    public synchronized static PullParserFactory getInstance() {
        if (_instance == null) {
            _instance = new PullParserFactory();
        }

        return _instance;
    }

    /// Builds a XmlPullParser object.
    public XmlPullParser buildParser() {
        XmlPullParser result;
        
        // An AssertionError from Xml.newPullParser is swallowed and sends the call to the generic
        // factory.
        try {
            // Try using android's factory explicitly, if it fails revert to the other method
            result = Xml.newPullParser();
        } catch (AssertionError ae) {
            result = null;
        }

        try {
            if (result == null) {

                // Fall back to the generic XmlPullParserFactory
                result = _factory.newPullParser();
            }
        } catch (XmlPullParserException e) {
            // Fails unchecked when neither source can supply a parser. Each call returns a new
            // parser.
            throw new RuntimeException(e);
        }

        return result;
    }
}
