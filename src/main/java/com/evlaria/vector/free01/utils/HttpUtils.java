package com.evlaria.vector.free01.utils;

import com.google.common.base.Strings;
import com.evlaria.vector.free01.debug.log.DpsLog;
import com.evlaria.vector.free01.debug.log.DpsLogCategory;
import com.evlaria.vector.free01.net.HttpUrlConnectionFactory;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

@Singleton
public class HttpUtils {

    @Inject
    HttpUrlConnectionFactory _httpFactory;

    @Inject
    public HttpUtils() {}

    //----------------------------------------------------------------
    // Response Code tests
    //----------------------------------------------------------------

    public static boolean isHttpSuccessful(int httpResponseCode) {
        return (httpResponseCode >= 200 && httpResponseCode < 300);
    }

    public static boolean isHttpError(int httpResponseCode) {
        // Covers 4xx and 5xx only. 1xx and 3xx count neither as success nor as error.
        return (httpResponseCode >= 400 && httpResponseCode < 600);
    }

    public static boolean canSupportRange(int httpResponseCode) {
        // Only 206 Partial Content counts. A 200 means the server ignored the Range header and
        // sent the whole body.
        return httpResponseCode == HttpURLConnection.HTTP_PARTIAL;
    }

    //----------------------------------------------------------------
    // Method Overrides
    //----------------------------------------------------------------
    public HttpURLConnection createConnection(String urlString, List<NameValuePair> urlParameters, long range) {
        // forceRange is true here, so even range 0 sends "Range: bytes=0-".
        return createConnection(urlString, urlParameters, null, null, null, "GET", range, true);
    }

    public HttpURLConnection createConnection(String urlString,
            List<NameValuePair> urlParameters) {
        // With GET, urlParameters take the form-param path and end up in the query string.
        return createConnection(urlString, null, urlParameters, "GET");
    }

    public HttpURLConnection createConnection(String urlString, List<NameValuePair> queryParams, List<NameValuePair> formParams, String method) {
        // Range 0 without forceRange means no Range header is sent.
        return createConnection(urlString, queryParams, formParams, method, 0);
    }

    public HttpURLConnection createConnection(String urlString, List<NameValuePair> queryParams, List<NameValuePair> formParams,
            List<Header> advancedHeaders, String method) {
        return createConnection(urlString, queryParams, formParams, advancedHeaders, method, 0);
    }

    public HttpURLConnection createConnection(String urlString, List<NameValuePair> queryParams,
            List<NameValuePair> formParams, String requestMethod, long range) {
        return createConnection(urlString, queryParams, formParams, null, requestMethod, range);
    }

    /**
     * A helper method which simply takes a List of NameValuePairs, encodes them if necessary,
     * then creates the String string for passing to the String string-based createConnection()
     * signature will all defaults for content type.
     * @param urlString
     * @param queryParams A non-encoded list of Parameters to query string to the URl request
     * @param formParams A non-encoded list of Parameters to add to the message body of the request
     * @param headerList
     * @param range
     */
    public HttpURLConnection createConnection(String urlString, List<NameValuePair> queryParams,
            List<NameValuePair> formParams, List<Header> headerList, String requestMethod, long range) {
        // For requests other than POST, the form parameters are sent in the query string
        // instead of the message body.
        if (requestMethod.equals("POST") || formParams == null || formParams.isEmpty()) {
            // For POST, or when there are no form params, the form params become the body ("" when
            // null). queryParams always go in the query string.
            return createConnection(urlString, queryParams, encodeUrlParameters(formParams), headerList, requestMethod, range);
        } else {
            // For other methods with form params, both lists go in the query string, form params
            // first. Example: a=1 and b=2 give "?a=1&b=2". The body is then "", so nothing is
            // written.
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.addAll(formParams);
            if (queryParams != null) {
                nameValuePairs.addAll(queryParams);
            }

            return createConnection(urlString, nameValuePairs, "", headerList, requestMethod, range);
        }
    }

    //----------------------------------------------------------------
    //
    //----------------------------------------------------------------
    /**
     *
     * @param urlString
     * @param queryParameters A non-encoded list of Parameters to query string to the URl request
     * @param postBodyParameters A non-encoded message body String to send to the host
     */
    public HttpURLConnection createConnection(String urlString,
            List<NameValuePair> queryParameters, String postBodyParameters, List<Header> headerList, String requestMethod, long range) {

        // Defaults the body's content type to application/x-www-form-urlencoded.
        return createConnection(urlString, queryParameters, postBodyParameters, headerList, "application/x-www-form-urlencoded", requestMethod, range);
    }

    public HttpURLConnection createConnection(String urlString,
            List<NameValuePair> queryParameters, String postBodyParameters, List<Header> headerList, String contentType, String requestMethod, long range) {

        // forceRange is false here, so a Range header is sent only when range > 0.
        return createConnection(urlString, queryParameters, postBodyParameters, headerList, contentType, requestMethod, range, false);
    }


    // This method does all the real work
    private HttpURLConnection createConnection(String urlString,
            List<NameValuePair> queryParameters, String postBodyParameters, List<Header> headerList, String contentType, String requestMethod, long range, boolean forceRange) {
        // Every public createConnection overload ends here.
        DpsLog.v(DpsLogCategory.NETWORK, "URL connect: %s", urlString);

        String url = urlString;
        // Encode String query parameters for URL endpoints
        String encodedQueryParameters = encodeUrlParameters(queryParameters);
        if (encodedQueryParameters != null && !encodedQueryParameters.isEmpty()) {
            // "?" is always appended, so urlString must not already carry a query string. Example:
            // [("q","a b")] gives "?q=a+b".
            url += "?" + encodedQueryParameters;
        }

        // When the factory returns null, null is returned without further setup.
        HttpURLConnection urlConnection = _httpFactory.createConnection(url);

        // If we get a connection to the host
        if (urlConnection != null) {
            OutputStream out = null;
            try {
                // Timeouts are 10 s to connect and 60 s per read.
                urlConnection.setConnectTimeout(10000);
                urlConnection.setReadTimeout(60000);

                urlConnection.setRequestMethod(requestMethod);

                // ---- Set up the request headers/properties
                if (range > 0 || forceRange) {
                    // The range is open-ended: 1024 gives "bytes=1024-", meaning from byte 1024 to
                    // the end.
                    urlConnection.addRequestProperty("Range", "bytes=" + range + "-");
                }
                if (headerList != null) {
                    for(Header header: headerList) {
                        // addRequestProperty appends, so repeated names in headerList are all sent
                        // rather than replaced.
                        urlConnection.addRequestProperty(header.getName(), header.getValue());
                    }
                }
                // ----

                // For POST and other request methods with a body to send
                if (!Strings.isNullOrEmpty(postBodyParameters)) {
                    if (Strings.isNullOrEmpty(contentType)) {
                        contentType = "application/x-www-form-urlencoded";
                    }

                    urlConnection.setDoOutput(true);
                    urlConnection.setRequestProperty("Content-Type", contentType);
                    // Content-Length is the byte count, not the char count. It matches the written
                    // data because both come from getBytes().
                    urlConnection.setRequestProperty("Content-Length", "" + Integer.toString(postBodyParameters.getBytes().length));

                    out = urlConnection.getOutputStream();
                    out.write(postBodyParameters.getBytes());
                    out.flush();
                }
            } catch (IOException e) {
                // The IOException is only logged, and the connection is still returned to the
                // caller.
                DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException ioException) {
                        DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
                    }
                }
            }
        }

        return urlConnection;
    }

    public String encodeUrlParameters(List<NameValuePair> urlParameters) {
        // A null list gives "" so callers can simply test for emptiness.
        return (urlParameters != null) ? URLEncodedUtils.format(urlParameters, "utf-8") : "";
    }
}
