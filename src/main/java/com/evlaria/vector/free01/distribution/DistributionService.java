package com.evlaria.vector.free01.distribution;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.google.common.base.Strings;
import com.evlaria.vector.free01.ViewerExceptionCode;
import com.evlaria.vector.free01.auth.AuthenticationProvider;
import com.evlaria.vector.free01.configuration.SettingsService;
import com.evlaria.vector.free01.debug.log.DpsLog;
import com.evlaria.vector.free01.debug.log.DpsLogCategory;
import com.evlaria.vector.free01.entitlement.EntitlementService;
import com.evlaria.vector.free01.entitlement.exceptions.EntitlementException;
import com.evlaria.vector.free01.image.BitmapFactory;
import com.evlaria.vector.free01.image.RefCountedBitmap;
import com.evlaria.vector.free01.model.Folio;
import com.evlaria.vector.free01.model.FolioPart;
import com.evlaria.vector.free01.model.Orientation;
import com.evlaria.vector.free01.model.vo.FolioDescriptor;
import com.evlaria.vector.free01.signal.Signal;
import com.evlaria.vector.free01.signal.SignalFactory;
import com.evlaria.vector.free01.utils.HttpUtils;
import com.evlaria.vector.free01.utils.SharedPreferencesFactory;
import com.evlaria.vector.free01.utils.UriUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;

/**
 * Client of the fulfillment server: the folio list, download checks, manifests and metadata on
 * Endpoints/FulfillmentOrigin; part archives and library previews on Endpoints/FulfillmentEdge.
 * In content-viewer mode (no AccountId) it is also the authentication provider: signing in to the
 * fulfillment server gives the ticket that its calls carry. Otherwise they carry the entitlement
 * ticket.
 */
@Singleton
public class DistributionService implements AuthenticationProvider {

    private static final String LOCAL_PREFS_FILE = "DistributionPrefs";
    private static final String LOCAL_PREFS_TICKET = "distributionTicket";

    /**
     * Reply of a folio list request.
     */
    public static class GetFoliosResponse {
        public int responseCode;
        /**
         * Null unless the request succeeded.
         */
        public List<FolioDescriptor> descriptors;
        public boolean ticketIsExpired;
        public String lastModified;

        @Override
        public String toString() {
            return String.format("GetFoliosResponse[responseCode=%d, folios=%s, ticketIsExpired=%s, lastModified=%s]",
                    responseCode, descriptors != null ? descriptors.size() : null, ticketIsExpired, lastModified);
        }
    }

    @Inject
    HttpUtils _httpUtils;

    @Inject
    SettingsService _settingsService;

    @Inject
    EntitlementService _entitlementService;

    @Inject
    DistributionXmlParser _xmlParser;

    @Inject
    BitmapFactory _bitmapFactory;

    private final SharedPreferencesFactory _sharedPreferencesFactory;
    private final SignalFactory.SignalImpl<Boolean> _authenticationChangedSignal;

    /**
     * The content-viewer sign-in ticket, loaded from the preferences on first use; "" when signed out.
     */
    private String _ticket = null;

    @Inject
    public DistributionService(SignalFactory signalFactory, SharedPreferencesFactory sharedPreferencesFactory) {
        _sharedPreferencesFactory = sharedPreferencesFactory;
        _authenticationChangedSignal = signalFactory.createSignal();
    }

    /**
     * Gets the account's folio list. A list unchanged since serverLastModifiedDate answers 304 with
     * no descriptors.
     */
    public GetFoliosResponse getFolios(String serverLastModifiedDate, String supportedRenditions) {
        List<NameValuePair> params = createFolioListParams();
        if (supportedRenditions != null) {
            params.add(new BasicNameValuePair("targetDimensions", supportedRenditions));
        }
        List<Header> headers = new ArrayList<Header>();
        if (!Strings.isNullOrEmpty(serverLastModifiedDate)) {
            headers.add(new BasicHeader("If-Modified-Since", serverLastModifiedDate));
        }
        return createGetFoliosResponse(request("GET", origin("folios"), params, null, headers));
    }

    /**
     * Gets the folio with the given product id: a list of one, or empty if the server has none.
     */
    public GetFoliosResponse getFolio(String productId) {
        List<NameValuePair> params = createFolioListParams();
        params.add(new BasicNameValuePair("productId", productId));
        return createGetFoliosResponse(request("GET", origin("folios"), params, null, null));
    }

    /**
     * @return whether the account may serve another download
     */
    public boolean verifyDownloadAllowed() {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("accountId", _settingsService.getString("AccountId")));
        DistributionXmlParser.Reply reply = request("GET", origin("downloadAllowed"), params, null, null);
        return isSuccessful(reply) && "true".equals(reply.values.get("downloadAllowed"));
    }

    /**
     * @return the folio's server descriptor and download-complete nonce, or null when the folio may
     *         not be downloaded
     */
    public EntitlementVerificationResponse verifyEntitlement(Folio folio) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("ticket", getTicket()));
        DistributionXmlParser.Reply reply = request("GET", origin("folios", Uri.encode(folio.getId()), "entitlement"), params, null, null);
        if (!isSuccessful(reply) || reply.folios.isEmpty()) {
            return null;
        }
        return new EntitlementVerificationResponse(reply.folios.get(0), reply.values.get("downloadCompleteNonce"));
    }

    /**
     * @return the folio's sections and parts (sizes, MD5s, priorities, order), or null on failure
     */
    public FolioDescriptor retrieveManifest(Folio folio) {
        DistributionXmlParser.Reply reply = request("GET", origin("folios", Uri.encode(folio.getId()), "manifest"), null, null, null);
        return isSuccessful(reply) && !reply.folios.isEmpty() ? reply.folios.get(0) : null;
    }

    /**
     * @return the titles, authors and other display fields of the folio's parts, or null on
     *         failure. It only updates parts that the manifest made.
     */
    public FolioDescriptor retrieveMetadata(Folio folio) {
        DistributionXmlParser.Reply reply = request("GET", origin("folios", Uri.encode(folio.getId()), "metadata"), null, null, null);
        if (!isSuccessful(reply) || reply.folios.isEmpty()) {
            return null;
        }
        FolioDescriptor descriptor = reply.folios.get(0);
        descriptor.updateOnly = true;
        return descriptor;
    }

    /**
     * Tells the server that the folio is downloaded. The folio may only be installed when the
     * server accepts the nonce of its entitlement check.
     */
    public boolean sendDownloadComplete(Folio folio, String downloadCompleteNonce) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("nonce", downloadCompleteNonce));
        DistributionXmlParser.Reply reply = request("POST", origin("folios", Uri.encode(folio.getId()), "downloadComplete"), params, null, null);
        return isSuccessful(reply) && "true".equals(reply.values.get("accepted"));
    }

    /**
     * The preview version is part of the path, because the image loader's disc cache ignores the
     * query.
     */
    public String getLibraryPreviewURL(Folio folio, Orientation orientation) {
        int version = orientation == Orientation.PORTRAIT ? folio.getPortraitPreviewVersion() : folio.getLandscapePreviewVersion();
        return edge("folios", Uri.encode(folio.getId()), "preview", orientation.name().toLowerCase(Locale.US), version + ".png");
    }

    /**
     * Downloads and decodes the folio's library preview.
     *
     * @return the preview, or null if it could not be downloaded or decoded
     * @throws InterruptedException if the thread is interrupted during the download
     */
    public RefCountedBitmap getLibraryPreview(Folio folio, Orientation orientation) throws InterruptedException {
        byte[] image = null;
        HttpURLConnection connection = null;
        try {
            connection = _httpUtils.createConnection(getLibraryPreviewURL(folio, orientation), null);
            if (connection != null && HttpUtils.isHttpSuccessful(connection.getResponseCode())) {
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    if (Thread.interrupted()) {
                        throw new InterruptedException();
                    }
                    out.write(buffer, 0, read);
                }
                in.close();
                image = out.toByteArray();
            }
        } catch (IOException e) {
            DpsLog.e(DpsLogCategory.PREVIEW_IMAGES, e, "Unable to download the preview of %s", folio.getId());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return image != null ? _bitmapFactory.decodeByteArray(image, 0, image.length) : null;
    }

    /**
     * @return the http URL of the zip archive of the part, for the folio's current server version
     */
    public String getPartDownloadURL(FolioPart<?> part) {
        Folio folio = part.getFolio();
        return edge("folios", Uri.encode(folio.getId()), Integer.toString(folio.getCurrentServerVersion()), "parts",
                Uri.encode(part.getId()) + ".zip");
    }

    //----------------------------------------------------------------
    // AuthenticationProvider (content-viewer mode)
    //----------------------------------------------------------------

    @Override
    public Signal<Boolean> getAuthenticationChangedSignal() {
        return _authenticationChangedSignal;
    }

    /**
     * Signs in to the fulfillment server with the user's credentials.
     *
     * @throws EntitlementException INVALID_CREDENTIALS when the server refuses them or cannot be reached
     */
    @Override
    public boolean authenticate(String username, String password, String securityToken) throws Exception {
        if (Strings.isNullOrEmpty(username) || Strings.isNullOrEmpty(password)) {
            throw new EntitlementException(ViewerExceptionCode.INVALID_CREDENTIALS, "Empty username or password", false);
        }
        List<NameValuePair> content = new ArrayList<NameValuePair>();
        content.add(new BasicNameValuePair("emailAddress", username));
        content.add(new BasicNameValuePair("password", password));
        DistributionXmlParser.Reply reply = request("POST", origin("signin"), null, content, null);
        if (!isSuccessful(reply) || Strings.isNullOrEmpty(reply.values.get("ticket"))) {
            throw new EntitlementException(ViewerExceptionCode.INVALID_CREDENTIALS, "Invalid username and/or password", false);
        }
        setTicket(reply.values.get("ticket"));
        return isAuthenticated();
    }

    @Override
    public boolean isAuthenticated() {
        return !Strings.isNullOrEmpty(getSignInTicket());
    }

    /**
     * Forgets the ticket, then tells the server; a failure of that call is only logged.
     */
    @Override
    public void logout() {
        String ticket = getSignInTicket();
        if (!Strings.isNullOrEmpty(ticket)) {
            setTicket("");
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("ticket", ticket));
            request("POST", origin("signout"), params, null, null);
        }
    }

    //----------------------------------------------------------------
    // Private
    //----------------------------------------------------------------

    /**
     * The content-viewer sign-in ticket, else the entitlement ticket.
     */
    private String getTicket() {
        return _settingsService.isAdobeContentViewer() ? getSignInTicket() : _entitlementService.getTicket();
    }

    private synchronized String getSignInTicket() {
        if (_ticket == null) {
            _ticket = _sharedPreferencesFactory.getSharedPreferences(LOCAL_PREFS_FILE, Context.MODE_PRIVATE)
                    .getString(LOCAL_PREFS_TICKET, "");
        }
        return _ticket;
    }

    private synchronized void setTicket(String ticket) {
        boolean wasAuthenticated = isAuthenticated();
        _ticket = ticket;
        SharedPreferences.Editor editor = _sharedPreferencesFactory.getSharedPreferences(LOCAL_PREFS_FILE, Context.MODE_PRIVATE).edit();
        editor.putString(LOCAL_PREFS_TICKET, ticket);
        editor.apply();
        if (wasAuthenticated != isAuthenticated()) {
            _authenticationChangedSignal.dispatch(isAuthenticated());
        }
    }

    /**
     * The folio list is the account's; in content-viewer mode it is the signed-in user's.
     */
    private List<NameValuePair> createFolioListParams() {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        if (_settingsService.isAdobeContentViewer()) {
            params.add(new BasicNameValuePair("ticket", getSignInTicket()));
        } else {
            params.add(new BasicNameValuePair("accountId", _settingsService.getString("AccountId")));
        }
        return params;
    }

    private GetFoliosResponse createGetFoliosResponse(DistributionXmlParser.Reply reply) {
        if (reply == null) {
            return null;
        }
        GetFoliosResponse response = new GetFoliosResponse();
        response.responseCode = reply.responseCode;
        response.lastModified = reply.lastModified;
        if (isSuccessful(reply)) {
            response.descriptors = reply.folios;
        }
        response.ticketIsExpired = "INVALID_TICKET".equals(reply.values.get("errorCode"));
        return response;
    }

    private String origin(String... pathParts) {
        return UriUtils.combinePathParts(_settingsService.getString("Endpoints/FulfillmentOrigin"), pathParts);
    }

    private String edge(String... pathParts) {
        return UriUtils.combinePathParts(_settingsService.getString("Endpoints/FulfillmentEdge"), pathParts);
    }

    private static boolean isSuccessful(DistributionXmlParser.Reply reply) {
        return reply != null && HttpUtils.isHttpSuccessful(reply.responseCode);
    }

    /**
     * Sends one request and reads its reply, successful or not (an error reply carries an
     * errorCode). Returns null when the server cannot be reached or the reply cannot be read.
     */
    private DistributionXmlParser.Reply request(String method, String url, List<NameValuePair> params,
            List<NameValuePair> content, List<Header> headers) {
        HttpURLConnection connection = null;
        try {
            connection = _httpUtils.createConnection(url, params, content, headers, method);
            if (connection == null) {
                return null;
            }
            connection.connect();
            int responseCode = connection.getResponseCode();
            InputStream body = HttpUtils.isHttpSuccessful(responseCode) ? connection.getInputStream() : connection.getErrorStream();
            DistributionXmlParser.Reply reply = body != null ? _xmlParser.parse(body) : new DistributionXmlParser.Reply();
            reply.responseCode = responseCode;
            reply.lastModified = connection.getHeaderField("Last-Modified");
            return reply;
        } catch (Exception e) {
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e, "Request to %s failed", url);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
