/*
 * Feeds hand-written XML to DirectEntitlementParser and checks the status, token and error code it
 * reads from a result element, and that a reply missing httpResponseCode throws
 * DirectEntitlementParserException. The last test checks that createCredentialsPayload builds the
 * credentials XML with the ampersand and angle brackets escaped as entities.
 */
package com.evlaria.vector.free01.entitlement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DirectEntitlementParserTest {

    private static InputStream xml(String text) {
        // Encodes with the platform's default charset; every payload here is ASCII, so the bytes
        // come out the same on any platform.
        return new ByteArrayInputStream(text.getBytes());
    }

    @Test
    public void signInReplyGivesStatusAndToken() throws Exception {
        DirectEntitlementResponse response = new DirectEntitlementParser().parseSignInResponse(
                xml("<result httpResponseCode=\"200\"><authToken>TOKEN-1</authToken></result>"));

        assertEquals(200, response.httpResponseCode);
        assertEquals("TOKEN-1", response.token);
        assertNull(response.errorCode);
    }

    @Test
    public void errorReplyGivesStatusAndErrorCodeWithoutToken() throws Exception {
        DirectEntitlementResponse response = new DirectEntitlementParser().parseSignInResponse(
                xml("<result httpResponseCode=\"401\" errorCode=\"InvalidCredentials\"><other>x</other></result>"));

        assertEquals(401, response.httpResponseCode);
        assertEquals("InvalidCredentials", response.errorCode);
        assertNull(response.token);
    }

    @Test(expected = DirectEntitlementParserException.class)
    public void replyWithoutStatusIsRefused() throws Exception {
        // Has a token but no httpResponseCode attribute, which the parser refuses.
        new DirectEntitlementParser().parseSignInResponse(xml("<result><authToken>T</authToken></result>"));
    }

    @Test
    public void credentialsPayloadEscapesItsValues() throws Exception {
        // & becomes &amp; and < > become &lt; &gt; inside the emailAddress and password elements.
        assertEquals("<credentials><emailAddress>a&amp;b@example.com</emailAddress><password>&lt;p&gt;</password></credentials>",
                new DirectEntitlementParser().createCredentialsPayload("a&b@example.com", "<p>"));
    }
}
