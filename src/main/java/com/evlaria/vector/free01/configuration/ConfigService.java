package com.evlaria.vector.free01.configuration;

import com.google.common.base.Strings;
import com.evlaria.vector.free01.configuration.exceptions.ConfigParserException;
import com.evlaria.vector.free01.debug.log.DpsLog;
import com.evlaria.vector.free01.debug.log.DpsLogCategory;
import com.evlaria.vector.free01.utils.HttpUtils;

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

/**
 * Used to retrieve services specified for the application's operation. This class is currently scoped to tools for retrieving
 * data associated with the viewer role.
 */
@Singleton
class ConfigService {

    private ConfigXmlParser _configParser = null;
    private HttpUtils _httpUtils = null;
    private boolean _hasRetrievedEndpoints = false;

    @Inject
    public ConfigService(ConfigXmlParser configParser, HttpUtils httpUtils) {
        _configParser = configParser;
        _httpUtils = httpUtils;
    }

    /**
     * Returns viewer role endpoints using the settings provided.
     *
     * @param baseUri
     *            Base URI required to reach the service
     * @param accountId
     *            account id to be used when requesting viewer roles (can be NULL)
     * @param integratorId
     *            integrator ID to append to the route request if available.
     * @param lastModifiedDate value of the Last-Modified header of the last version of this data received.
     *
     * @return viewer roles response object containing the modified date and roles if available.
     */
    public ViewerRoleResponse getViewerRoleEndpoints(String baseUri,
                                                     String accountId, String integratorId,
                                                     String lastModifiedDate) {
        // Stays null until a connection exists, so finally only disconnects one that was created.
        HttpURLConnection connection = null;
        // Returned as is on any failure or a 304: lastModifiedDate null and an empty endpoints
        // map.
        ViewerRoleResponse viewerRoleResponse = new ViewerRoleResponse();

        List<NameValuePair> parameters = new ArrayList<>();
        parameters.add(new BasicNameValuePair("role", "viewer"));

        if (!Strings.isNullOrEmpty(integratorId)) {
            parameters.add(new BasicNameValuePair("integratorId", integratorId));
        }

        try {
            // With baseUri "X" and accountId "42" the endpoint is "X/1/accounts/42"; a null or
            // empty accountId leaves "X/1".
            String endpoint = baseUri + "/1";

            if (!Strings.isNullOrEmpty(accountId)) {
                endpoint = endpoint + "/accounts/" + accountId;
            }

            connection = _httpUtils.createConnection(endpoint, parameters);

            if (connection != null) {
                // Read timeout in milliseconds, 5 seconds; no connect timeout is set here.
                connection.setReadTimeout(5000);

                // Conditional request; if the data is unchanged the server answers 304 with no
                // body.
                if(!Strings.isNullOrEmpty(lastModifiedDate)){
                    connection.setRequestProperty("If-Modified-Since", lastModifiedDate);
                }

                connection.connect();
                int status = connection.getResponseCode();

                if(HttpUtils.isHttpSuccessful(status)) {
                    // Kept so the caller can send it back as If-Modified-Since next time.
                    viewerRoleResponse.lastModifiedDate = connection.getHeaderField("Last-Modified");
                    viewerRoleResponse.endpoints = _configParser.parseViewerRoles(connection.getInputStream());
                    // Set only after parsing succeeds; a parser exception skips it.
                    _hasRetrievedEndpoints = true;

                } else if(HttpURLConnection.HTTP_NOT_MODIFIED == status){
                    DpsLog.i(DpsLogCategory.CONFIG, "Successfully communicated with Config Service, but data has not changed since we last checked.");
                }
            }
        } catch (IOException e) {
            // Network and parse errors are logged, not thrown; the caller still gets a response
            // object.
            DpsLog.e(DpsLogCategory.CONFIG, e, "Error while fetching config endpoints.");
        } catch (ConfigParserException e) {
            DpsLog.e(DpsLogCategory.CONFIG, e, "Error while fetching config endpoints.");
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        return viewerRoleResponse;
    }

    /**
     * Becomes true after the first fetch that parses, and nothing here resets it.
     */
    public boolean hasRetrievedEndpoints(){
        return _hasRetrievedEndpoints;
    }

    /**
     * Data holder for viewer role responses.
     */
    class ViewerRoleResponse {

        /**
         * Null when absent; endpoints are never null.
         */
        String lastModifiedDate = null;
        Map<String, String> endpoints = new HashMap<String, String>(0);
    }
}
