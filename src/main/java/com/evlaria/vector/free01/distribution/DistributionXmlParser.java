package com.evlaria.vector.free01.distribution;

import com.evlaria.vector.free01.foliomodel.SupportedOrientations;
import com.evlaria.vector.free01.foliomodel.TargetDimension;
import com.evlaria.vector.free01.model.DistributionState;
import com.evlaria.vector.free01.model.vo.ArticleDescriptor;
import com.evlaria.vector.free01.model.vo.DownloadPriority;
import com.evlaria.vector.free01.model.vo.FolioDescriptor;
import com.evlaria.vector.free01.model.vo.SectionDescriptor;
import com.evlaria.vector.free01.utils.BaseXmlParser;
import com.evlaria.vector.free01.utils.Version;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads the fulfillment server's replies. Each folio is a folio element holding its section and
 * article elements; their attributes are named after the fields of FolioDescriptor,
 * SectionDescriptor and ArticleDescriptor. Any other element that holds text is a named value,
 * e.g. downloadAllowed, downloadCompleteNonce, accepted, ticket or errorCode.
 */
@Singleton
public class DistributionXmlParser extends BaseXmlParser {

    /**
     * A parsed reply with the response code and Last-Modified header of its request.
     */
    public static class Reply {
        public final List<FolioDescriptor> folios = new ArrayList<FolioDescriptor>();
        public final Map<String, String> values = new HashMap<String, String>();
        public int responseCode;
        public String lastModified;
    }

    @Inject
    public DistributionXmlParser() {
    }

    /**
     * Reads the whole document and closes the stream.
     */
    public Reply parse(InputStream xml) throws XmlPullParserException, IOException, ParseException {
        Reply reply = new Reply();
        try {
            XmlPullParser parser = createParser(xml);
            FolioDescriptor folio = null;
            String element = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    element = parser.getName();
                    if (element.equals("folio")) {
                        folio = readAttributes(parser, new FolioDescriptor());
                        reply.folios.add(folio);
                    } else if (element.equals("section")) {
                        folio.sectionDescriptors.add(readAttributes(parser, new SectionDescriptor()));
                    } else if (element.equals("article")) {
                        folio.articleDescriptors.add(readAttributes(parser, new ArticleDescriptor()));
                    }
                } else if (event == XmlPullParser.TEXT && !parser.isWhitespace()) {
                    reply.values.put(element, parser.getText());
                }
            }
        } finally {
            try {
                xml.close();
            } catch (Exception e) {}
        }
        return reply;
    }

    /**
     * Sets each descriptor field named by an attribute; attributes that name no field, or a field
     * of another type (lists, files), are skipped.
     */
    private static <T> T readAttributes(XmlPullParser parser, T descriptor) throws ParseException {
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            try {
                Field field = descriptor.getClass().getField(parser.getAttributeName(i));
                Object value = toFieldValue(field.getType(), parser.getAttributeValue(i));
                if (value != null) {
                    field.set(descriptor, value);
                }
            } catch (NoSuchFieldException e) {
                // not a descriptor field
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return descriptor;
    }

    private static Object toFieldValue(Class<?> type, String value) throws ParseException {
        if (type == String.class) {
            return value;
        } else if (type == Boolean.class) {
            return convertToBoolean(value);
        } else if (type == Integer.class) {
            return convertToInt(value);
        } else if (type == Long.class) {
            return convertToLong(value, 0);
        } else if (type == Date.class) {
            return parseDateString(value);
        } else if (type == Version.class) {
            return Version.fromString(value);
        } else if (type == TargetDimension.class) {
            return TargetDimension.fromString(value);
        } else if (type == SupportedOrientations.class) {
            return SupportedOrientations.fromString(value);
        } else if (type == DistributionState.class) {
            return DistributionState.fromString(value);
        } else if (type == DownloadPriority.class) {
            return DownloadPriority.fromString(value);
        }
        return null;
    }
}
