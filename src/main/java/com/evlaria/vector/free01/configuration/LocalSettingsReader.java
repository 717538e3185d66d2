package com.evlaria.vector.free01.configuration;

import android.content.Context;
import android.content.res.Resources;

import com.google.common.base.Strings;
import com.google.common.primitives.Ints;
import com.evlaria.vector.free01.R;
import com.evlaria.vector.free01.debug.log.DpsLog;
import com.evlaria.vector.free01.debug.log.DpsLogCategory;
import com.evlaria.vector.free01.foliomodel.TargetDimension;
import com.evlaria.vector.free01.utils.BaseXmlParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Loader for application settings on the local device (assets/resources). These settings are typically defined in build
 * parameters or other operational characteristics for the device at install time.
 */
@Singleton
class LocalSettingsReader {
    private Context _context;

    /**
     * Creates a new {@link LocalSettingsReader} object with the context specified.
     *
     * @param context
     *            Context to be used for retrieving resources/assets.
     */
    @Inject
    public LocalSettingsReader(Context context) {

        _context = context;
    }

    /**
     * Returns a map of setting definitions found on the local device.
     *
     * @return Map holding string key/value pairs for settings.
     */
    public Map<String, Object> getSettings() {

        // Filled in place, so a parse failure returns whatever was read before it. Values are
        // Strings except SupportedRenditions.
        Map<String, Object> appSettings = new HashMap<>();

        InputStream inStream = null;

        try {
            // NotFoundException is unchecked and is caught explicitly so a missing resource yields
            // an empty map.
            inStream = _context.getResources().openRawResource(R.raw.application_settings);
            AppSettingsXmlParser.parseAppSettingsXml(inStream, appSettings);

        } catch (Resources.NotFoundException nfEx) {
            DpsLog.e(DpsLogCategory.SETTINGS, "Failed to find the application-settings.xml file", nfEx);
        } catch (XmlPullParserException parserEx) {
            DpsLog.e(DpsLogCategory.SETTINGS, "Failed to parse the application-settings.xml file", parserEx);
        } catch (IOException e) {
            DpsLog.e(DpsLogCategory.SETTINGS, "Failed to parse the application-settings.xml file", e);
        }

        return appSettings;
    }

    /**
     * Helper parser class used for parsing XML settings specific to this overlay. The document format is different that
     * other standard configuration files so this is managed in its own class.
     */
    private static class AppSettingsXmlParser extends BaseXmlParser {

        /**
         * Adds into the caller's map rather than returning a new one.
         */
        public static void parseAppSettingsXml(InputStream xmlInputStream, Map<String, Object> entries)
                throws XmlPullParserException, IOException {

            XmlPullParser parser = createParser(xmlInputStream);

            // Positions the parser on the root start tag.
            parser.nextTag();

            try {
                int eventType = parser.getEventType();
                String name;
                while (eventType != XmlPullParser.END_TAG) {
                    if (parser.getEventType() == XmlPullParser.START_TAG) {

                        name = parser.getName();

                        // The wrapper is not skipped, so the loop goes on to visit its children.
                        if ("Settings".equals(name)) {
                            // Simply throw away this master wrapper tag.
                        } else if ("Android".equals(name)) {
                            processAndroidTag(parser, entries);
                        } else {
                            // skipTag consumes the whole unknown element, so the next() below
                            // moves past it.
                            skipTag(parser);
                        }
                    }

                    eventType = parser.next();
                }
            } finally {
                if (xmlInputStream != null) {
                    try {
                        xmlInputStream.close();
                    } catch (Exception e) {
                        // There was an issue closing the stream; however, there is nothing to do with this found here.
                        // No use re-throwing and causing more problems as existing resources should already be cleaned
                        // up.
                    }
                }
            }
        }

        private static void processAndroidTag(XmlPullParser parser, Map<String, Object> entries) throws XmlPullParserException,
                IOException {
            // Empty prefix: direct children of Android give unprefixed keys.
            String currentTag = "";

            // Move past the Android start tag.
            parser.next();

            processSubTag(parser, entries, currentTag);
        }

        private static void processSubTag(XmlPullParser parser, Map<String, Object> entries, String currentTag) throws XmlPullParserException,
                IOException {

            String name;
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_TAG) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {

                    name = parser.getName();

                    // Attributes can only be read while on the START_TAG, so renditions are
                    // handled before the text is read.
                    if (currentTag.startsWith("SupportedRenditions")
                            && name.equals("Rendition")) {
                        processRenditionTag(parser, entries);
                    }

                    // Trimmed so a whitespace-only element counts as empty and is treated as a
                    // container. For example, <Store><Name>x</Name></Store> stores "Store/Name" =
                    // "x".
                    String value = readXmlTextNoFail(parser).trim();

                    // Only these three child names under Marketplace count; if several appear, the
                    // last one seen wins.
                    if (currentTag.startsWith("Marketplace") && (name.equals("GooglePlay") || name.equals("Amazon") || name.equals("Samsung"))) {
                        entries.put("Marketplace", name);
                    }

                    if (!Strings.isNullOrEmpty(value)) {
                        // This is a leaf node. Store the value in the corresponding settings entry.
                        entries.put(currentTag.concat(name), value);
                    } else {
                        // A node is empty, look for the next set of children (if any) and process them individually.
                        processSubTag(parser, entries, currentTag.concat(name + "/"));
                    }
                }

                eventType = parser.next();
            }
        }

        private static void processRenditionTag(XmlPullParser parser, Map<String, Object> entries) {
            // Both attributes are required; if either is missing, the rendition is silently
            // dropped.
            String shortEdgeText = parser.getAttributeValue(null, "ShortEdge");
            String longEdgeText = parser.getAttributeValue(null, "LongEdge");
            Integer shortEdge;
            Integer longEdge;

            // Make sure the values are not null.
            if (shortEdgeText == null || longEdgeText == null) {
                return;
            }

            // Validate the values using Guava's Ints and non-throwing utilities.
            shortEdge = Ints.tryParse(shortEdgeText);
            longEdge = Ints.tryParse(longEdgeText);

            if (shortEdge == null || longEdge == null) {
                return;
            }

            // Get out the rendition key or create a new value for it.
            Collection<TargetDimension> renditions = (Collection<TargetDimension>) entries
                    .get("SupportedRenditions");

            // Created on first use; the list is shared under one key for all renditions.
            if (renditions == null) {
                renditions = new ArrayList<TargetDimension>();
                entries.put("SupportedRenditions", renditions);
            }

            try {
                // Store the validated value
                renditions.add(new TargetDimension(longEdge, shortEdge));
            } catch (IllegalArgumentException illegalArgEx) {
                // Invalid value used for rendition
                DpsLog.e(DpsLogCategory.SETTINGS, illegalArgEx);
            }
        }
    }
}
