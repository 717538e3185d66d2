/*
 * Signs a user in with email and password against the configured direct entitlement endpoint and
 * returns the parsed reply. getToken checks the credentials and reads the entitlement version
 * setting to choose how they are sent. It adds device identifiers as query parameters and opens a
 * connection through HttpUtils. On a success status it parses the body with
 * DirectEntitlementParser. Input and configuration problems are logged and yield a default
 * response, while network and parse exceptions propagate. The connection is disconnected in both
 * cases.
 */
package com.evlaria.vector.free01.entitlement;

import com.google.common.base.Strings;
import com.evlaria.vector.free01.configuration.SettingsService;
import com.evlaria.vector.free01.debug.log.DpsLog;
import com.evlaria.vector.free01.debug.log.DpsLogCategory;
import com.evlaria.vector.free01.signal.SignalFactory;
import com.evlaria.vector.free01.utils.DeviceUtils;
import com.evlaria.vector.free01.utils.HttpUtils;
import com.evlaria.vector.free01.utils.UriUtils;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;

@Singleton
public class DirectEntitlementService {
    
    //////////////////////////////////////////////////////////////////////////
    // Member Variables
    //////////////////////////////////////////////////////////////////////////
    
    private HttpUtils _httpUtils;
    private SettingsService _settingsService;
    private DeviceUtils _deviceUtils;
    private DirectEntitlementParser _xmlParser;
    
    //////////////////////////////////////////////////////////////////////////
    // Constructor(s)
    //////////////////////////////////////////////////////////////////////////
    
    @Inject
    public DirectEntitlementService(SignalFactory signalFactory, HttpUtils httpUtils,
            SettingsService settingsService, DeviceUtils deviceUtils, DirectEntitlementParser xmlParser) {
        _httpUtils = httpUtils;
        _settingsService = settingsService;
        _deviceUtils = deviceUtils;
        _xmlParser = xmlParser;
    }
    
    //////////////////////////////////////////////////////////////////////////
    // Public Methods
    //////////////////////////////////////////////////////////////////////////
    
    public DirectEntitlementResponse getToken(String username, String password) throws Exception {
        String method;
        String payload;
        DirectEntitlementResponse response = null;
        HttpURLConnection connection = null;
        
        // Created up front, so every early exit returns a non-null response with httpResponseCode
        // -1.
        response = new DirectEntitlementResponse();
        if (Strings.isNullOrEmpty(username) || Strings.isNullOrEmpty(password)) {
            DpsLog.e(DpsLogCategory.ENTITLEMENT, "username or password was null or empty");
        }
        else {
            List<NameValuePair> queryParams = new ArrayList<NameValuePair>();
            // Version 1 sends the credentials as GET query parameters and version 2 as an XML body
            // in a POST. Any other value, such as 0 or 3, sends a GET with no credentials at all,
            // only the device parameters.
            int entitlementVersion = _settingsService.getInteger("Endpoints/DirectEntitlementVersion");
            if (entitlementVersion == 1) {
                method = "GET";
                payload = null;
                queryParams.add(new BasicNameValuePair("emailAddress", username));
                queryParams.add(new BasicNameValuePair("password", password));
            }
            else if (entitlementVersion == 2) {
                method = "POST";
                payload = _xmlParser.createCredentialsPayload(username, password);
            }
            else {
                method = "GET";
                payload = null;
            }
            // Added after any credentials, so for version 1 the list holds emailAddress, password,
            // appId, appVersion and uuid in that order.
            queryParams.add(new BasicNameValuePair("appId", _deviceUtils.getApplicationId()));
            queryParams.add(new BasicNameValuePair("appVersion", _deviceUtils.getMarketingVersion()));
            queryParams.add(new BasicNameValuePair("uuid", _deviceUtils.getDeviceId()));
            
            try {
                // With no endpoint configured, nothing is sent and the default response is
                // returned.
                String deLocation = _settingsService.getString("Endpoints/DirectEntitlement");
                if (!Strings.isNullOrEmpty(deLocation)) {
                    List<Header> headers = new ArrayList<Header>();
                    headers.add(new BasicHeader("Accept", "application/xml"));

                    String fullUrl = UriUtils.combinePathParts(deLocation, "/SignInWithCredentials");
                    // The payload is null except for version 2; application/xml is passed as the
                    // content type and is also requested through the Accept header.
                    connection = _httpUtils.createConnection(fullUrl, queryParams, payload, headers, "application/xml", method, 0);
                    if (connection != null) {
                        connection.connect();
                        int responseCode = connection.getResponseCode();

                        // On success the parsed body replaces the default response, so the
                        // returned code is whatever the result element reports, not the HTTP
                        // status. Otherwise only the status is copied: for example, 401 gives
                        // httpResponseCode 401 with token null.
                        if (HttpUtils.isHttpSuccessful(responseCode)) {
                            response = _xmlParser.parseSignInResponse(connection.getInputStream());
                        }
                        else {
                            response.httpResponseCode = responseCode;

                            DpsLog.e(DpsLogCategory.ENTITLEMENT, "Unsuccessful response code [%d] received from direct entitlement server.", responseCode);
                        }
                    }
                    else {
                        DpsLog.e(DpsLogCategory.ENTITLEMENT, "no connection available for host: %s", deLocation);
                    }
                }
                else {
                    DpsLog.e(DpsLogCategory.ENTITLEMENT, "direct entitlement endpoint setting is null or empty, so no direct entitlement was attempted.");
                }                
            }
            finally {
                // Also runs when connect, getResponseCode or parsing throws, so the connection is
                // released before the exception leaves getToken.
                if (connection != null) {
                    connection.disconnect();
                }
            }
            
            // Guarantees a non-null return even if the parser gave back null.
            if (response == null) {
                response = new DirectEntitlementResponse();
            }
        }
        
        return response;
    }
}
