/*
 * Builds the XML credentials body for the sign-in request and reads the sign-in reply into a
 * DirectEntitlementResponse. Reading uses pull-parser helpers inherited from BaseXmlParser.
 * parseSignInResponse closes the stream it is given and rethrows IO, XML and number-format
 * failures as DirectEntitlementParserException.
 */
package com.evlaria.vector.free01.entitlement;

import com.google.common.escape.Escaper;
import com.google.common.xml.XmlEscapers;
import com.evlaria.vector.free01.utils.BaseXmlParser;

import java.io.IOException;
import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@Singleton
public class DirectEntitlementParser extends BaseXmlParser {
    
    @Inject
    DirectEntitlementParser() {
    }
    
    /**************************************************************************
     * Public Methods
     *************************************************************************/ 
    
    public String createCredentialsPayload(String emailAddress, String password) 
            throws DirectEntitlementParserException {
        // Content escaping turns &, < and > into entities, so credentials cannot break the markup:
        // "a&b" becomes "a&amp;b". A null argument becomes an empty element rather than the text
        // "null".
        Escaper escaper = XmlEscapers.xmlContentEscaper();
        return String.format("<credentials>" +
                "<emailAddress>%s</emailAddress>" +
                "<password>%s</password>" +
                "</credentials>",
                escaper.escape(emailAddress == null ? "" : emailAddress),
                escaper.escape(password == null ? "" : password));
    }

    public DirectEntitlementResponse parseSignInResponse(InputStream xml) 
            throws DirectEntitlementParserException {
        
        DirectEntitlementResponse response = new DirectEntitlementResponse();
        // A null stream skips parsing and returns the defaults: httpResponseCode -1, with token
        // and errorCode null.
        if (xml != null) {
            try {
                XmlPullParser parser = createParser(xml);
                // The loop stops at the first END_TAG that next() returns. A result start tag is
                // read only for its attributes and is not consumed, so the following iterations
                // walk into its children, where an authToken element can set the token.
                while (parser.next() != XmlPullParser.END_TAG) {
                    if (parser.getEventType() == XmlPullParser.START_TAG) {
                        String name = parser.getName();
                        if (name.equals("result")) {
                            // A missing or non-numeric httpResponseCode attribute makes parseInt
                            // throw NumberFormatException, which is rethrown below. A missing
                            // errorCode attribute leaves the field null.
                            response.httpResponseCode = Integer.parseInt(parser.getAttributeValue(null, "httpResponseCode"));
                            response.errorCode = parser.getAttributeValue(null, "errorCode");
                        } else if (name.equals("authToken")) {
                            response.token = readXmlTextNoFail(parser);
                        }
                        else {
                            // Any other element goes to skipTag, so only result and authToken
                            // affect the response.
                            skipTag(parser);
                        }
                    }
                }
            }
            catch (IOException e) {
                throw new DirectEntitlementParserException(e);
            } catch (XmlPullParserException e) {
                throw new DirectEntitlementParserException(e);
            } catch (NumberFormatException e) {
                throw new DirectEntitlementParserException(e);
            }
            finally {
                // An exception from close is ignored, so it cannot replace the parse result or the
                // parse error.
                if (xml != null) {
                    try {
                        xml.close();
                    } catch (Exception e) {}
                }
            }
        }
        
        return response;
    }
}
