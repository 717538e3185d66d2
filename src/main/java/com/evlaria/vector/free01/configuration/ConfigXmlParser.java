/*
 * Turns the viewer-role XML reply into a flat map from names to endpoint URLs. parseViewerRoles
 * walks the children of the root result element and merges in the maps from parseEndpoints and
 * parseApis. parseApis keeps only the api element with the highest supported version and asks
 * parseApi to build its sign-in URL. IO and XML errors surface as ConfigParserException, and the
 * input stream is closed on every path.
 */
package com.evlaria.vector.free01.configuration;

import com.google.common.base.Strings;
import com.evlaria.vector.free01.configuration.exceptions.ConfigParserException;
import com.evlaria.vector.free01.debug.log.DpsLog;
import com.evlaria.vector.free01.debug.log.DpsLogCategory;
import com.evlaria.vector.free01.utils.BaseXmlParser;
import com.evlaria.vector.free01.utils.UriUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@Singleton
class ConfigXmlParser extends BaseXmlParser {

    /**
     * These are inclusive bounds on the api version attribute, so with these values only versions
     * 1 and 2 are accepted.
     */
    private int _minimumSupportedApiVersion = 1;
    private int _maximumSupportedApiVersion = 2;

    @Inject
    public ConfigXmlParser() {
    }

    /** Returns the endpoints available for viewers. */
    public Map<String, String> parseViewerRoles(InputStream xmlData) throws ConfigParserException {
        Map<String, String> entries = new HashMap<>();

        try {
            XmlPullParser parser = createParser(xmlData);

            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, null, "result");

            // The loop stops at the END_TAG of result because each child section is consumed to
            // its own end tag by a helper or by skipTag. putAll lets later sections overwrite keys
            // from earlier ones.
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {

                    String tagName = parser.getName();

                    if (tagName.equals("apis")) {
                        entries.putAll(parseApis(parser));
                    } else if (tagName.equals("endpoints")) {
                        entries.putAll(parseEndpoints(parser));
                    } else {
                        DpsLog.e(DpsLogCategory.CONFIG, "Skipping unexpected start tag [%s] while parsing viewer roles.", tagName);
                        skipTag(parser);
                    }
                }
            }

        } catch (IOException e) {
            throw new ConfigParserException(e);
        } catch (XmlPullParserException e) {
            throw new ConfigParserException(e);
        } finally {
            // The caller's stream is closed even after a successful parse. Close failures are
            // ignored so they cannot hide the parse result or the original error.
            if (xmlData != null) {
                try {
                    xmlData.close();
                } catch (Exception e) {
                } // no op
            }
        }

        return entries;
    }

    private Map<String, String> parseEndpoints(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, null, "endpoints");

        Map<String, String> entries = new HashMap<String, String>();
        while (parser.next() != XmlPullParser.END_TAG) {

            if (parser.getEventType() == XmlPullParser.START_TAG) {
                // Each child tag name becomes a key with that element's text as its value, and a
                // repeated tag keeps the last value seen.
                entries.put(parser.getName(), readXmlTextNoFail(parser));
            }
        }

        return entries;
    }

    private Map<String, String> parseApis(XmlPullParser parser) throws XmlPullParserException, IOException,
            ConfigParserException {
        parser.require(XmlPullParser.START_TAG, null, "apis");

        Map<String, String> entries = new HashMap<String, String>();
        String externalSigninUrl = null;
        int currentBestVersion = 0;

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String tagName = parser.getName();

            if (tagName.equals("api")) {
                String verValue = parser.getAttributeValue(null, "version");
                // The value stays -1 when the attribute is missing or not a number, because
                // parseInt(null) also throws. Since -1 is below the minimum, such an element is
                // skipped.
                int versionFromConfig = -1;

                try {
                    versionFromConfig = Integer.parseInt(verValue);
                } catch (NumberFormatException e) {
                    DpsLog.w(DpsLogCategory.CONFIG, "Unable to interpret API version of: %s", verValue);
                }

                // An api element is taken only if its version beats the best so far and is within
                // the maximum. For example, versions 2, 1 and 3 in that order give this result: 2
                // is taken, 1 is skipped as not better, and 3 is skipped as above the maximum.
                if (_minimumSupportedApiVersion > versionFromConfig) {

                    DpsLog.w(DpsLogCategory.CONFIG, "Received unsupported API version of: %s", verValue);
                    skipTag(parser);
                } else if (versionFromConfig > currentBestVersion
                        && versionFromConfig <= _maximumSupportedApiVersion) {
                    externalSigninUrl = parseApi(parser);

                    currentBestVersion = versionFromConfig;
                } else {

                    skipTag(parser);
                }
            } else {

                DpsLog.e(DpsLogCategory.CONFIG, "Skipping unexpected start tag [%s] while parsing apis.", tagName);
                skipTag(parser);
            }
        }

        // Both keys are written only when a URL was found, and external_signin_version holds the
        // version that URL came from, e.g. "2".
        if (!Strings.isNullOrEmpty(externalSigninUrl)) {
            entries.put("external_signin", externalSigninUrl);
            entries.put("external_signin_version", Integer.toString(currentBestVersion));
        } else {

            DpsLog.e(DpsLogCategory.CONFIG, "Parsed apis element but was unable to retrieve a serviceAuthUrl.");
        }

        return entries;
    }

    private static String parseApi(XmlPullParser parser) throws XmlPullParserException, IOException {

        parser.require(XmlPullParser.START_TAG, null, "api");
        String serviceHost = null;
        String servicePath = null;
        String serviceAuthUrl = null;

        while (parser.next() != XmlPullParser.END_TAG) {

            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String tagName = parser.getName();

            if (tagName.equals("serviceHost")) {
                serviceHost = readXmlTextNoFail(parser);
            } else if (tagName.equals("servicePath")) {
                servicePath = readXmlTextNoFail(parser);
            } else if (tagName.equals("serviceAuthURL")) {
                serviceAuthUrl = readXmlTextNoFail(parser);
            } else {

                DpsLog.e(DpsLogCategory.CONFIG, "Skipping unexpected start tag [%s] while parsing apis.", tagName);
                skipTag(parser);
            }
        }

        // An explicit serviceAuthURL wins. Otherwise the URL is built from serviceHost and
        // servicePath, with a missing path treated as empty. With no host, null or an empty string
        // is returned, and parseApis then logs an error.
        if (Strings.isNullOrEmpty(serviceAuthUrl) && !Strings.isNullOrEmpty(serviceHost)) {
            serviceAuthUrl = UriUtils.combinePathParts(serviceHost, Strings.nullToEmpty(servicePath));
        }

        return serviceAuthUrl;
    }
}
