/*
 * Reports client-side error events to a remote logging endpoint as HTTP query parameters. The
 * logClientEvent overloads fold optional details into space-separated key=value strings. They all
 * end at sendClientEventInBackground, which hands the request to the injected BackgroundExecutor
 * so the caller does not wait on the network. sendClientEvent resolves the endpoint from settings
 * and returns without sending when none is configured. Otherwise it adds device and account
 * defaults plus any non-empty event fields, sends once, and only logs the outcome. The four
 * injected fields are filled after construction, so no method can work before injection.
 */
package com.evlaria.vector.free01.logging;

import android.os.Build;

import com.google.common.base.Strings;
import com.evlaria.vector.free01.configuration.SettingsService;
import com.evlaria.vector.free01.debug.log.DpsLog;
import com.evlaria.vector.free01.debug.log.DpsLogCategory;
import com.evlaria.vector.free01.utils.DeviceUtils;
import com.evlaria.vector.free01.utils.HttpUtils;
import com.evlaria.vector.free01.utils.UriUtils;
import com.evlaria.vector.free01.utils.concurrent.BackgroundExecutor;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

@Singleton
public class LoggingService {
    @Inject
    SettingsService _settingsService;
    @Inject
    DeviceUtils _deviceUtils;
    @Inject
    HttpUtils _httpUtils;
    @Inject
    BackgroundExecutor _backgroundExecutor;
    /**
     * The string from toString is what goes out as the "code" query parameter.
     */
    public enum ClientEvent {
        ViewerIssueListError("ViewerIssueListError"), 
        ViewerCatalogError("ViewerCatalogError"), 
        ViewerManifestError("ViewerManifestError"), 
        ViewerArticleError("ViewerArticleError"),
        ViewerEntitlementRejection("ViewerEntitlementRejection"),
        ViewerLibraryUpdateFailed("ViewerLibraryUpdateFailed"),
        ViewerFolioPurchaseError("ViewerFolioPurchaseError"),
        ViewerReceiptError("ViewerReceiptError"),
        IssueDownloadStarted("IssueDownloadStarted");
        
        private String _event;
        
        private ClientEvent(String event) {
            _event = event;
        }
        
        @Override
        public String toString() {
            return _event;
        }
    }
    
    /**
     * The string from toString is embedded in the description as errorType=value.
     */
    public enum ClientEventErrorType {
        xmlParse("xmlParse"), 
        jsonParse("jsonParse"), 
        incompleteDownload("jsonParse"),
        entitlement("entitlement"),
        failureResponse("failureResponse"),
        missingData("missingData"),
        extraction("extraction");
        
        private String _type;
        
        private ClientEventErrorType(String type) {
            _type = type;
        }
        
        @Override
        public String toString() {
            return _type;
        }
    }
    
    /**
     * The string from toString ends up in the data string as underlayingReason=value.
     */
    public enum ClientEventUnderlyingReason {
        CannotParseResponse("CannotParseResponse"), 
        RequestFailed("RequestFailed"), 
        MD5Mismatch("MD5Mismatch"), 
        ArticleSizeMismatch("ArticleSizeMismatch"),
        CannotOpenArchive("CannotOpenArchive"),
        ArchiveUnpackingFailed("ArchiveUnpackingFailed"),
        ArticleDownloadFailed("ArticleDownloadFailed"),
        CannotAddReceipt("CannotAddReceipt"),
        PurchaseFailed("PurchaseFailed"),
        CannotOpenPurchaseDialog("CannotOpenPurchaseDialog"),
        MissingPurchaseInfo("MissingPurchaseInfo"),
        WrongUserSignedIn("WrongUserSignedIn"),
        UserNotSignedIn("UserNotSignedIn"),
        PublisherQuotaExceeded("PublisherQuotaExceeded"),
        CannotContactStore("CannotContactStore"),
        CannotLoadArticle("CannotLoadArticle");
        
        private String _reason;
        
        private ClientEventUnderlyingReason(String reason) {
            _reason = reason;
        }
        
        @Override
        public String toString() {
            return _reason;
        }
    }

    @Inject
    public LoggingService() {
    }
    
    public void logClientEvent(String issueId, ClientEvent event, String externalErrorCode, ClientEventErrorType errorType) {
        // Passing null data means sendClientEvent omits the "data" parameter, because it skips
        // null or empty values.
        logClientEvent(issueId, event, externalErrorCode, errorType, null);
    }

    /**
     * Optional HTTP details for an event; fields left null are dropped when the map is joined by
     * getKeyValuePairsString.
     */
    public static class ClientEventPayload {
        public String httpStatusCode;
        public String httpStatusString;
        public String message;        
        public String requestUrl;
        public String entitlementTicket;
        
        public Map<String, String> getPropertiesMap(){
            // A HashMap does not keep insertion order, so the order of keys in the joined string
            // is not fixed.
            Map<String, String> map = new HashMap<String, String>();
            map.put("httpStatusCode", httpStatusCode);
            map.put("httpStatusString", httpStatusString);
            map.put("message", message);
            map.put("requestUrl", requestUrl);
            map.put("entitlementTicket", entitlementTicket);
            return map;
        }
    }
    
    public void logClientEvent(String issueId, ClientEvent event, String externalErrorCode, ClientEventErrorType errorType, String integratorId, String articleId, String responseSizeExpected,
            String responseSizeActual, ClientEventUnderlyingReason underlayingReason, ClientEventPayload clientEventPayload) {
        
        // Builds the data string from article-level fields. For example, articleId "a1" with every
        // other argument null gives "articleId=a1". A payload's pairs are then appended after one
        // space.
        Map<String, String> map = new HashMap<String, String>();
        map.put("articleId", articleId);
        map.put("integratorId", integratorId);
        map.put("responseSizeActual", responseSizeActual);
        map.put("responseSizeExpected", responseSizeExpected);
        // A null reason stays null, so getKeyValuePairsString skips that key instead of writing
        // "null".
        map.put("underlayingReason", underlayingReason == null ? null : underlayingReason.toString());
        String data = getKeyValuePairsString(map);
        
        if (clientEventPayload != null) {
            data = data + " " + getKeyValuePairsString(clientEventPayload.getPropertiesMap());
        }
        logClientEvent(issueId, event, externalErrorCode, errorType, data);
    }
    
    /**
     * Every path ends here. Null event or errorType become null strings and are simply left out.
     * For example, externalErrorCode "500" with failureResponse yields a description holding
     * "externalErrorCode=500" and "errorType=failureResponse", in either order.
     */
    public void logClientEvent(String issueId, ClientEvent event, String externalErrorCode, ClientEventErrorType errorType, String data) {
        String eventString = event == null ? null : event.toString();
        
        Map<String, String> map = new HashMap<String, String>();
        map.put("externalErrorCode", externalErrorCode);
        map.put("errorType", errorType == null ? null : errorType.toString());
        String description = getKeyValuePairsString(map);
        sendClientEventInBackground(issueId, eventString, description, data);
    }
    
    protected void sendClientEventInBackground(final String issueId, final String eventString, final String description, final String data) {
        // The parameters are final so the anonymous Runnable can capture them; by the time it
        // runs, the caller has already returned and never sees the result.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                sendClientEvent(issueId, eventString, description, data);
            }
        };
        
        _backgroundExecutor.execute(task);
    }
    
    /**
     * Runs on an executor thread; nothing is returned and failures surface only through DpsLog.
     */
    protected void sendClientEvent(String issueId, String eventString, String description, String data) {
        String url = getServiceUrl();
        if (Strings.isNullOrEmpty(url)) {
            return;
        }
        HttpURLConnection connection = null;
        // getDefaultQueryParams builds a new list on each call, so appending event fields here
        // cannot leak into another send.
        List<NameValuePair> queryParams = getDefaultQueryParams();
        if (!Strings.isNullOrEmpty(issueId)) {
            queryParams.add(new BasicNameValuePair("issueId", issueId));
        }

        if (!Strings.isNullOrEmpty(eventString)) {
            queryParams.add(new BasicNameValuePair("code", eventString));
        }

        if (!Strings.isNullOrEmpty(description)) {
            queryParams.add(new BasicNameValuePair("description", description));
        }

        if (!Strings.isNullOrEmpty(data)) {
            queryParams.add(new BasicNameValuePair("data", data));
        }

        try {
            // Appends the endpoint path to the base resolved by getServiceUrl.
            url = UriUtils.combinePathParts(url, "/logClientEvent");
            connection = _httpUtils.createConnection(url, queryParams);
            // If createConnection returns null, nothing is sent and nothing is logged.
            if (connection != null) {
                // A 5-second read timeout limits how long the background worker waits for a
                // response; no connect timeout is set here.
                connection.setReadTimeout(5000);
                connection.connect();
                // getResponseCode makes the request and reads the status, so a network failure
                // here raises IOException and goes to the catch.
                if (HttpUtils.isHttpSuccessful(connection.getResponseCode())) {
                    DpsLog.d(DpsLogCategory.LOGGING, "logClientEvent succeeded: URL=%s", connection.getURL().toString());
                } else {
                    DpsLog.e(DpsLogCategory.LOGGING, "logClientEvent failed with response code: %d for URL=%s", connection.getResponseCode(), connection.getURL().toString());
                }
            }
        } catch (IOException e) {
            // Only IOException is caught; any other exception propagates to the executor.
            DpsLog.e(DpsLogCategory.LOGGING, e, "Error while logClientEvent");
        } finally {
            if (connection != null) {
                // Disconnecting in finally releases the connection on success, on failure and
                // after an exception.
                connection.disconnect();
            }
        }

    }
    
    /**
     * A protected hook, called by getDefaultQueryParams, so a subclass can change the reported
     * version.
     */
    protected String getClientVersion() {
        return _deviceUtils.getClientVersion();
    }

    protected List<NameValuePair> getDefaultQueryParams() {
        // Sends five defaults on every event: device name as clientId, device id as sessionId,
        // client version, the Android release string as clientOs, and the AccountId setting.
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("clientId", _deviceUtils.getDeviceName()));

        params.add(new BasicNameValuePair("sessionId", _deviceUtils.getDeviceId()));

        params.add(new BasicNameValuePair("clientVersion", getClientVersion()));

        String osVersion = Build.VERSION.RELEASE;
        params.add(new BasicNameValuePair("clientOs", osVersion));
        params.add(new BasicNameValuePair("accountId", _settingsService.getString("AccountId")));
        return params;
    }
    
    protected String getServiceUrl() {
        // Prefers the dedicated logging endpoint and joins "loggingservice" onto it unless it
        // already ends with that. For example, a value ending "/api" gets the suffix, while one
        // ending "loggingservice" is kept as is. If it is null or empty, FulfillmentOrigin is used
        // unchanged. If that is empty too, sendClientEvent sends nothing.
        String serviceUrl = _settingsService.getString("Endpoints/LoggingService");
        if (Strings.isNullOrEmpty(serviceUrl)) {
            serviceUrl = _settingsService.getString("Endpoints/FulfillmentOrigin");
        } else if (!serviceUrl.endsWith("loggingservice")) {
            serviceUrl = UriUtils.combinePathParts(serviceUrl, "loggingservice");
        }
        return serviceUrl;
    }
    
    protected String getKeyValuePairsString(Map<String, String> params) {
        // Joins non-null entries as key=value separated by single spaces. For example, {a=1,
        // b=null, c=2} gives "a=1 c=2" in HashMap order. An empty map or all-null values give "".
        String descriptionExtra = "";
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (entry.getValue() != null) {
                descriptionExtra += String.format("%s=%s", entry.getKey(), entry.getValue()) + " ";
            }
        }
        if (!Strings.isNullOrEmpty(descriptionExtra)) {
            // Each appended pair ends with a space, so a non-empty string always has one trailing
            // space to cut.
            descriptionExtra = descriptionExtra.substring(0, descriptionExtra.length() - 1);
        }
        return descriptionExtra;
    }
    
}
