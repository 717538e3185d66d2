/*
 * Reads XML replies from the entitlement server using pull-parsing helpers inherited from
 * BaseXmlParser. parseTicketResponse and parseEntitlementsResponse fill response objects by
 * descending through private helpers. Each helper starts on its element's start tag and returns on
 * its end tag, so the caller's loop can continue with the next sibling. The three throw methods
 * parse an error body into a ResponseError, test operation-specific status and code pairs, then
 * the shared ones in throwGenericEntitlementError, and finally throw UNKNOWN_ERROR, so they never
 * return normally. Every public method closes the stream it receives.
 */
package com.evlaria.vector.free01.entitlement;

import com.evlaria.vector.free01.ViewerExceptionCode;
import com.evlaria.vector.free01.entitlement.exceptions.EntitlementException;
import com.evlaria.vector.free01.entitlement.exceptions.EntitlementsRetrievalException;
import com.evlaria.vector.free01.entitlement.exceptions.ReceiptRegistrationException;
import com.evlaria.vector.free01.utils.BaseXmlParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@Singleton
public class EntitlementXmlParser extends BaseXmlParser {

    /**************************************************************************
     * Constants
     *************************************************************************/    

    private static final Object VERIFICATION_FAILED = "VERIFICATION_FAILED";
    /**
     * Both constants are compared with equals against the parsed error code string, so matching is
     * by text.
     */
    private static final Object PUBLICATION_CONFIGURATION = "PUBLICATION_CONFIGURATION";

    /**************************************************************************
     * Ctor(s)
     *************************************************************************/    
    
    @Inject
    public EntitlementXmlParser() {
    }
    
    /**************************************************************************
     * Public Methods
     *************************************************************************/    

    public TicketResponse parseTicketResponse(InputStream xml) throws EntitlementParserException {
        TicketResponse response = new TicketResponse();
        
        try {
            XmlPullParser parser = createParser(xml);
            
            // nextTag moves past the prolog and whitespace to the root start tag. require then
            // throws XmlPullParserException, rethrown as EntitlementParserException, unless the
            // root is named response; any namespace is accepted because null is passed.
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, null, "response");

            // Iterates over the root's children until the root's end tag. Each handler must leave
            // the parser on the end tag of the child it read, otherwise the loop would stop early
            // at that child's end tag.
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    
                    if (name.equals("ticket")) {
                        response.ticket = readXmlTextNoFail(parser); 
                    }
                    else if (name.equals("isLoggedIn")) {
                        // When no isLoggedIn element appears, the field keeps whatever
                        // TicketResponse initially holds.
                        response.isLoggedIn = readTextAsBoolean(parser, false);
                    }
                    else {
                        skipTag(parser);                        
                    }
                }
            }
        }
        catch (IOException e) {
            throw new EntitlementParserException(e);
        }
        catch (XmlPullParserException e) {
            throw new EntitlementParserException(e);
        }
        finally {
            if (xml != null) {
                try {
                    xml.close();
                } catch (Exception e) {}
            }
        }
        
        return response;
    }
    
    public EntitlementsResponse parseEntitlementsResponse(InputStream xml) throws EntitlementParserException {
        EntitlementsResponse response = new EntitlementsResponse();
        // Created here so the ticket and isLoggedIn branches can write into it without a null
        // check, and so it is present even when neither element appears.
        response.ticketResponse = new TicketResponse();
        
        try {
            XmlPullParser parser = createParser(xml);
            
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, null, "entitlementsDetailsResponse");

            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    
                    if (name.equals("ticket")) {
                        response.ticketResponse.ticket = readXmlTextNoFail(parser); 
                    }
                    else if (name.equals("isLoggedIn")) {
                        response.ticketResponse.isLoggedIn = readTextAsBoolean(parser, false);
                    }
                    else if (name.equals("entitlements")) {
                        // If an element appears twice, the later list replaces the earlier one.
                        // When entitlements or integrators are absent, those fields keep what the
                        // EntitlementsResponse constructor sets.
                        response.entitlements = parseEntitlements(parser);
                    }
                    else if (name.equals("integrators")) {
                        response.integrators = parseIntegrators(parser);
                    }
                    else {
                        skipTag(parser);                        
                    }
                }
            }
        }
        catch (IOException e) {
            throw new EntitlementParserException(e);
        }
        catch (XmlPullParserException e) {
            throw new EntitlementParserException(e);
        }
        finally {
            if (xml != null) {
                try {
                    xml.close();
                } catch (Exception e) {}
            }
        }
        
        return response;
    }
    
    public void throwReceiptRegistrationError(InputStream xml) throws EntitlementException {
        // parseError closes the stream, and itself throws UNKNOWN_ERROR if the body cannot be
        // parsed.
        ResponseError responseError = parseError(xml);
        
        // Receipt-specific pairs are checked before the shared ones. For example, 400 with
        // INVALID_TICKET falls through to throwGenericEntitlementError and becomes
        // EntitlementException INVALID_TICKET. A 400 with an unlisted code passes through that
        // method too and ends as ReceiptRegistrationException UNKNOWN_ERROR.
        switch(responseError.responseCode) {
        case 400:
            
            if ("INVALID_PURCHASE".equals(responseError.errorCode)) {
                throw new ReceiptRegistrationException(ViewerExceptionCode.INVALID_PURCHASE, responseError.errorMessage, true);
            }
            
            if ("INVALID_BROKER".equals(responseError.errorCode)) {
                throw new ReceiptRegistrationException(ViewerExceptionCode.INVALID_BROKER, responseError.errorMessage, true);
            }
            
            if (PUBLICATION_CONFIGURATION.equals(responseError.errorCode)) {
                throw new ReceiptRegistrationException(ViewerExceptionCode.PUBLICATION_CONFIGURATION, responseError.errorMessage, true);                    
            }
            
            break;
            
        // A 503 without STORE_DOWN is reported by the shared handler as SERVICE_UNAVAILABLE.
        case 503:

            if ("STORE_DOWN".equals(responseError.errorCode)) {
                throw new ReceiptRegistrationException(ViewerExceptionCode.STORE_DOWN, responseError.errorMessage, true);
            }

            break;
        }

        throwGenericEntitlementError(responseError);
        
        // Reached only when no earlier case threw; this constructor form takes no third flag.
        throw new ReceiptRegistrationException(ViewerExceptionCode.UNKNOWN_ERROR, responseError.errorMessage);
    }
    
    public void throwEntitlementsRetrievalError(InputStream xml) throws EntitlementException {
        ResponseError responseError = parseError(xml);

        switch(responseError.responseCode) {
            case 503:
                // Only 503 with VERIFICATION_FAILED is specific to retrieval. Any other 503
                // becomes EntitlementException SERVICE_UNAVAILABLE in the shared handler.
                if (VERIFICATION_FAILED.equals(responseError.errorCode)) {
                    throw new EntitlementsRetrievalException(ViewerExceptionCode.VERIFICATION_FAILED, responseError.errorMessage, true);
                }
                break;
        }

        throwGenericEntitlementError(responseError);

        throw new EntitlementsRetrievalException(ViewerExceptionCode.UNKNOWN_ERROR, responseError.errorMessage);
    }
    
    public void throwTicketParseError(InputStream xml) throws EntitlementException {
        ResponseError responseError = parseError(xml);

        // Ticket errors have no codes of their own, and unmatched ones end as
        // EntitlementsRetrievalException UNKNOWN_ERROR.
        throwGenericEntitlementError(responseError);
        
        throw new EntitlementsRetrievalException(ViewerExceptionCode.UNKNOWN_ERROR, responseError.errorMessage);
    }
    
    /**************************************************************************
     * Private Methods
     *************************************************************************/    

    private void throwGenericEntitlementError(ResponseError responseError) throws EntitlementException {
        // Returns without throwing only in two cases: a 400 whose code is neither INVALID_TICKET
        // nor INVALID_ARGUMENTS, or a status not listed, such as 403 or the default 0 when
        // httpStatus is missing. Callers then throw their own UNKNOWN_ERROR. 401 is the only case
        // built with false as the third argument.
        switch(responseError.responseCode) {
        case 400:
            if ("INVALID_TICKET".equals(responseError.errorCode)) {
                throw new EntitlementException(ViewerExceptionCode.INVALID_TICKET, responseError.errorMessage, true);
            }
            
            if ("INVALID_ARGUMENTS".equals(responseError.errorCode)) {
                throw new EntitlementException(ViewerExceptionCode.INVALID_ARGUMENTS, responseError.errorMessage, true);
            }
            break;
            
        case 401:
            throw new EntitlementException(ViewerExceptionCode.UNAUTHORIZED, responseError.errorMessage, false);

        case 404:
            throw new EntitlementException(ViewerExceptionCode.NOT_FOUND, responseError.errorMessage, true);
            
        case 500:
            throw new EntitlementException(ViewerExceptionCode.UNKNOWN_ERROR, responseError.errorMessage, true);

        case 503:
            throw new EntitlementException(ViewerExceptionCode.SERVICE_UNAVAILABLE, responseError.errorMessage, true);
        }        
    }
    
    private ResponseError parseError(InputStream xml) throws EntitlementException {
        // With these defaults, a body with no recognised children yields status 0 and an empty
        // code and message. That status matches no case, so the error ends in UNKNOWN_ERROR with
        // an empty message.
        ResponseError responseError = new ResponseError();
        
        try {
            XmlPullParser parser = createParser(xml);
            
            // No require follows, so the root element may have any name; the loop then reads the
            // root's children.
            parser.nextTag();

            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    
                    if (name.equals("httpStatus")) {
                        // Non-numeric text such as "abc" makes parseInt throw
                        // NumberFormatException, which is caught below.
                        responseError.responseCode = Integer.parseInt(readXmlTextNoFail(parser));
                    }
                    else if (name.equals("errorCode")) {
                        responseError.errorCode = readXmlTextNoFail(parser);
                    }
                    else if (name.equals("errorMessage")) {
                        responseError.errorMessage = readXmlTextNoFail(parser);
                    }
                    else {
                        skipTag(parser);                        
                    }
                }
            }
        }
        catch (XmlPullParserException e) {
            // Every parse failure becomes an EntitlementException with UNKNOWN_ERROR, so callers
            // see the same type whether the XML or the stream failed; only the message differs.
            throw new EntitlementException(ViewerExceptionCode.UNKNOWN_ERROR, "Unable to parse server error message");
        }
        catch (IOException e) {
            throw new EntitlementException(ViewerExceptionCode.UNKNOWN_ERROR, "Trouble reading server error message");
        }
        catch (NumberFormatException e) {
            throw new EntitlementException(ViewerExceptionCode.UNKNOWN_ERROR, "Unable to parse server error message");
        }
        finally {
            if (xml != null) {
                try {
                    xml.close();
                } catch (Exception e) {}
            }
        }
        
        return responseError;
    }
    
    private List<Entitlement> parseEntitlements(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Requires the parser on the entitlements start tag. On return it sits on the matching end
        // tag, which the caller's loop relies on.
        parser.require(XmlPullParser.START_TAG, null, "entitlements");
        // ArrayList keeps entitlements in document order, and an entitlements element with no
        // entitlement children gives an empty list, not null.
        List<Entitlement> entitlements = new ArrayList<Entitlement>();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                String name = parser.getName();
                
                if (name.equals("entitlement")) {
                    entitlements.add(parseEntitlement(parser));
                }
                else {
                    skipTag(parser);                    
                }
            }
        }
        
        return entitlements;
    }
    
    private Entitlement parseEntitlement(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, null, "entitlement");
        Entitlement entitlement = new Entitlement();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                String name = parser.getName();
                
                if (name.equals("productId")) {
                    entitlement.productId = readXmlTextNoFail(parser);
                }
                else if (name.equals("source")) {
                    // The source element is stored as the entitlement's type. A repeated child
                    // overwrites the earlier value.
                    entitlement.type = readXmlTextNoFail(parser);
                }
                else if (name.equals("subscriberInfo")) {
                    // Subscriber fields are written straight into this entitlement rather than
                    // returned.
                    parseSubscriberInfo(entitlement, parser);
                }
                else {
                    skipTag(parser);                    
                }
            }
        }
        
        return entitlement;
    }
    
    private List<IntegratorDetails> parseIntegrators(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Integrators are collected in document order, and an integrators element with no
        // integratorDetails children yields an empty list.
        List<IntegratorDetails> integrators = new LinkedList<IntegratorDetails>();
        
        parser.require(XmlPullParser.START_TAG, null, "integrators");
        
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                String name = parser.getName();
                
                if (name.equals("integratorDetails")) {
                    integrators.add(parseIntegratorDetails(parser));
                }
                else {
                    skipTag(parser);                    
                }
            }
        }
        
        return integrators;
    }
    
    private IntegratorDetails parseIntegratorDetails(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, null, "integratorDetails");
        IntegratorDetails integratorDetails = new IntegratorDetails();
        
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                String name = parser.getName();
                
                if (name.equals("integratorId")) {
                    // integratorId maps to id and authToken to authToken; any other child goes to
                    // skipTag.
                    integratorDetails.id = readXmlTextNoFail(parser);
                }
                else if (name.equals("authToken")) {
                    integratorDetails.authToken = readXmlTextNoFail(parser);
                }
                else {
                    skipTag(parser);                    
                }
            }
        }
        
        return integratorDetails;
    }
    
    private void parseSubscriberInfo(Entitlement entitlement, XmlPullParser parser) throws XmlPullParserException, IOException {
        // Both id and type are optional; a missing one leaves that entitlement field null.
        parser.require(XmlPullParser.START_TAG, null, "subscriberInfo");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                String name = parser.getName();
                
                if (name.equals("id")) {
                    entitlement.subscriberId = readXmlTextNoFail(parser);
                }
                else if (name.equals("type")) {
                    entitlement.subscriberType = readXmlTextNoFail(parser);
                }
                else {
                    skipTag(parser);                    
                }
            }
        }
    }
    
    /**************************************************************************
     * Private Classes
     *************************************************************************/    

    private class ResponseError {
        
        //////////////////////////////////////////////////////////////////////////
        // Public Instance Properties
        //////////////////////////////////////////////////////////////////////////
        
        public int responseCode;
        public String errorCode;
        public String errorMessage;
        
        //////////////////////////////////////////////////////////////////////////
        // Ctor
        //////////////////////////////////////////////////////////////////////////
        
        public ResponseError() {
            responseCode = 0;
            errorCode = "";
            errorMessage = "";
        }
    }
}
