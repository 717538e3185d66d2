package com.evlaria.vector.free01.entitlement;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.common.base.Strings;
import com.evlaria.vector.free01.ViewerExceptionCode;
import com.evlaria.vector.free01.auth.AuthenticationProvider;
import com.evlaria.vector.free01.configuration.SettingsService;
import com.evlaria.vector.free01.debug.log.DpsLog;
import com.evlaria.vector.free01.debug.log.DpsLogCategory;
import com.evlaria.vector.free01.entitlement.exceptions.EntitlementException;
import com.evlaria.vector.free01.entitlement.exceptions.EntitlementsRetrievalException;
import com.evlaria.vector.free01.library.model.Marketplace;
import com.evlaria.vector.free01.purchasing.Receipt;
import com.evlaria.vector.free01.signal.Signal;
import com.evlaria.vector.free01.signal.SignalFactory;
import com.evlaria.vector.free01.utils.DeviceUtils;
import com.evlaria.vector.free01.utils.HttpUtils;
import com.evlaria.vector.free01.utils.SharedPreferencesFactory;
import com.evlaria.vector.free01.utils.UriUtils;
import com.evlaria.vector.free01.utils.concurrent.BackgroundExecutor;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;

/**
 * Singleton that keeps the entitlement ticket, token, user name and queued-action flags in fields
 * and persists each one in the EntitlementPrefs file, so state survives restarts; every field is
 * loaded lazily on first read.
 */
@Singleton
public class EntitlementService implements AuthenticationProvider
{
    // local preferences keys
    private static final String LOCAL_PREFS_TICKET = "entitlementTicket";
    private static final String LOCAL_PREFS_TOKEN = "entitlementToken";
    private static final String LOCAL_PREFS_LOGGED_IN = "entitlementLoggedIn";
    private static final String LOCAL_PREFS_LOGOUT_QUEUED = "entitlementLogoutQueued";
    private static final String LOCAL_PREFS_AUTHENTICATE_QUEUED = "entitlementAuthenticateQueued";
    private static final String LOCAL_PREFS_REREGISTER_QUEUED = "entitlementReregisterQueued";
    private static final String LOCAL_PREFS_LOGIN_NAME = "entitlementLoginName";

    private static final String LOCAL_PREFS_FILE = "EntitlementPrefs";


    // Entitlement API header values
    private static final String ENTITLEMENT_API_VERSION_HTTP_HEADER = "x-api-version";
    private static final String ENTITLEMENT_API_VERSION = "201402";

    // local members
    private String _ticket = null;
    private Boolean _logoutQueued = null;
    private Boolean _authenticateQueued = null;
    private Boolean _reregisterQueued = null;
    private Boolean _isAuthenticated = null;

    @Inject
    HttpUtils _httpUtils;

    @Inject
    SettingsService _settingsService;

    @Inject
    EntitlementXmlParser _xmlParser;

    @Inject
    DeviceUtils _deviceUtils;

    @Inject
    DirectEntitlementService _directEntitlementService;

    SignalFactory _signalFactory;
    BackgroundExecutor _backgroundExecutor;
    SharedPreferencesFactory _sharedPreferencesFactory;

    private SignalFactory.SignalImpl<Boolean> _authenticationChangedSignal = null;
    private SignalFactory.SignalImpl<String> _tokenChangedSignal = null;

    private String _token = null;
    private String _userName = null;

    @Inject
    public EntitlementService(SignalFactory signalFactory,
                              BackgroundExecutor backgroundExecutor,
                              SharedPreferencesFactory sharedPreferencesFactory)
    {
        _sharedPreferencesFactory = sharedPreferencesFactory;
        _signalFactory = signalFactory;
        _backgroundExecutor = backgroundExecutor;
        // Seeding runs in the background; isAuthenticated() also seeds on demand, so a caller that
        // gets there first still reads the stored value.
        _authenticationChangedSignal = _signalFactory.createSignal();
        _tokenChangedSignal = _signalFactory.createSignal();
        // seed the authentication value in the background
        _backgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                seedAuthenticationValue();
            }
        });
    }

    /**
     * @return The entitlement ticket
     */
    public synchronized String getTicket()
    {
        // If the local preferences already contain a ticket, then we are done.
        if (_ticket == null)
        {
            // Lazy load: a ticket already in the field is never re-read from preferences.
            SharedPreferences preferences = _sharedPreferencesFactory.getSharedPreferences(LOCAL_PREFS_FILE, Context.MODE_PRIVATE);
            _ticket = preferences.getString(LOCAL_PREFS_TICKET, null);
        }

        if (_ticket == null)
        {
            // We need to generate a ticket, since we don't have one.

            // try registering device
            try
            {
                // registerDevice returns null on any failure, and setTicket(null) throws
                // IllegalArgumentException when no ticket is held, so this catch is the
                // registration-failed path and the method can return null.
                setTicket(registerDevice(null));
            }
            catch (IllegalArgumentException iae)
            {
                // ticket returned from service was empty or we were unable to register the device
                _ticket = null;
            }
        }
        else if (isReregisterQueued())
        {
            // re-register device
            try
            {
                setTicket(registerDevice(_ticket));
            }
            catch (IllegalArgumentException iae)
            {
                // no ticket came back; keep the current one and leave the reregistration queued
            }
        }

        // logout() calls getTicket() again; it clears the queued flag first, so this branch is not
        // re-entered.
        if (isLogoutQueued())
        {
            // some attempt to log out of entitlement has already been attempted.
            if (_ticket != null)
            {
                // We cannot authenticate when we are logging out.
                logout();
            }
            else
            {
                // we have no ticket and we're hoping to log out
                // what we need to do is just unset that queued logout
                setLogoutQueued(false);
            }
        }
        
        // A replay is skipped while a reregistration is pending, because registerDevice clears
        // that flag only after the server returns a ticket.
        if (isAuthenticateQueued() && !isReregisterQueued())
        {
            // some attempt to authenticate the entitlement has already been attempted

            // did we previously log in?
            if (isAuthenticated())
            {
                // need to authenticate again since previously we were logged in
                try
                {
                    // Failures are printed and swallowed so the ticket is still returned; the
                    // authenticate flag is cleared for the call so the nested getTicket does not
                    // replay it, and set again unless the server reports logged in.
                    setAuthenticateQueued(false);
                    if (!authenticate(getToken()))
                    {
                        setAuthenticateQueued(true);
                    }
                }
                catch (Exception e)
                {
                    setAuthenticateQueued(true);
                    e.printStackTrace();
                }
            }
            else
            {
                // we were never logged in, and so re-authenticating is wrong
                setAuthenticateQueued(false);
            }
        }

        return _ticket;
    }

    /**
     * Sets the token and writes it to local preferences
     *
     * @param token non-empty token string
     */
    private void setToken(String token)
    {
        // The branch also runs when both values are null, so setToken(null) on every logout writes
        // the key and dispatches null.
        if (_token == null || !_token.equals(token))
        {
            _token = token;
            SharedPreferences preferences = _sharedPreferencesFactory.getSharedPreferences(LOCAL_PREFS_FILE, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            // A null value removes the key from preferences.
            editor.putString(LOCAL_PREFS_TOKEN, token);
            editor.apply();
            _tokenChangedSignal.dispatch(_token);
        }
    }

    private void setUserName(String userName)
    {
        // Same compare-then-persist rule as setToken; a null name removes the stored key.
        if (_userName == null || !_userName.equals(userName))
        {
            _userName = userName;
            SharedPreferences preferences = _sharedPreferencesFactory.getSharedPreferences(LOCAL_PREFS_FILE, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(LOCAL_PREFS_LOGIN_NAME, userName);
            editor.apply();
        }
    }

    /**
     * Returns the token if we are authenticated. Null otherwise
     *
     * @return the authentication token
     */
    public String getToken()
    {
        String result = null;

        // The token is withheld while logged out, even if one is still stored.
        if (isAuthenticated())
        {
            if (_token == null)
            {
                SharedPreferences preferences = _sharedPreferencesFactory.getSharedPreferences(LOCAL_PREFS_FILE, Context.MODE_PRIVATE);
                _token = preferences.getString(LOCAL_PREFS_TOKEN, null);
            }

            result = _token;
        }

        return result;
    }

    /**
     * Reads the user name from shared preferences
     *
     * @return the user name, or null if it was never stored, or the user is not authenticated.
     */
    public String getUserName()
    {
        String result = null;

        // Same gating as getToken: a stored name is only returned while authenticated.
        if (isAuthenticated())
        {
            if (_userName == null)
            {
                SharedPreferences preferences = _sharedPreferencesFactory.getSharedPreferences(LOCAL_PREFS_FILE, Context.MODE_PRIVATE);
                _userName = preferences.getString(LOCAL_PREFS_LOGIN_NAME, null);
            }

            result = _userName;
        }

        return result;
    }

    /**
     * For register a Receipt with the entitlement service
     *
     * @param issueId the issue that this receipt corresponds to
     * @param receipt a receipt for a marketplace purchase
     * @throws EntitlementException
     * @throws IOException
     */
    public void registerReceipt(String issueId, Receipt receipt) throws EntitlementException, IOException
    {
        HttpURLConnection httpConnection = null;

        List<NameValuePair> params = new ArrayList<>();
        List<NameValuePair> content = new ArrayList<>();

        // getTicket() may make its own register, logout or authenticate requests before this one
        // is built, and it may add a null ticket.
        params.add(new BasicNameValuePair("ticket", getTicket()));
        content.add(new BasicNameValuePair("receipt", receipt.toString()));

        try
        {
            String baseUrl = UriUtils.combinePathParts(_settingsService.getString("Endpoints/EntitlementOrigin"), "/accounts/");
            httpConnection = _httpUtils.createConnection(baseUrl + _settingsService.getString("AccountId") + "/issues/" + issueId + "/receipt", params, content, "POST");

            if (httpConnection != null)
            {
                httpConnection.connect();

                int c = httpConnection.getResponseCode();

                if (HttpUtils.isHttpSuccessful(c))
                {
                    // A successful response carries a ticket and login state, which replace the
                    // stored ones.
                    updateFromTicketResponse(_xmlParser.parseTicketResponse(httpConnection.getInputStream()));
                }
                else
                {
                    _xmlParser.throwReceiptRegistrationError(httpConnection.getErrorStream());
                }
            }
        }
        catch (EntitlementParserException e)
        {
            DpsLog.e(DpsLogCategory.ENTITLEMENT, e);
        }
        finally
        {
            if (httpConnection != null)
            {
                httpConnection.disconnect();
            }
        }
    }

    /**
     * For register a subscription Receipt with the entitlement service
     *
     * @param receipt a receipt for a marketplace purchase
     * @throws EntitlementException
     * @throws IOException
     */
    public void registerSubscriptionReceipt(Receipt receipt) throws EntitlementException, IOException
    {
        HttpURLConnection httpConnection = null;

        List<NameValuePair> params = new ArrayList<>();
        List<NameValuePair> content = new ArrayList<>();

        params.add(new BasicNameValuePair("ticket", getTicket()));
        content.add(new BasicNameValuePair("receipt", receipt.toString()));

        try
        {
            String baseUrl = UriUtils.combinePathParts(_settingsService.getString("Endpoints/EntitlementOrigin"), "/accounts/");
            // Same flow as registerReceipt, posting to the account-level receipt path with no
            // issue segment.
            httpConnection = _httpUtils.createConnection(baseUrl + _settingsService.getString("AccountId") + "/receipt", params, content, "POST");

            if (httpConnection != null)
            {
                httpConnection.connect();

                int c = httpConnection.getResponseCode();

                if (HttpUtils.isHttpSuccessful(c))
                {
                    updateFromTicketResponse(_xmlParser.parseTicketResponse(httpConnection.getInputStream()));
                }
                else
                {
                    _xmlParser.throwReceiptRegistrationError(httpConnection.getErrorStream());
                }
            }
        }
        catch (EntitlementParserException e)
        {
            DpsLog.e(DpsLogCategory.ENTITLEMENT, e);
        }
        finally
        {
            if (httpConnection != null)
            {
                httpConnection.disconnect();
            }
        }
    }

    /**
     * Returns the list of all purchased products for the current authenticated user (all Integrators)
     *
     * @return list of entitlements for all products for the current account
     * @throws EntitlementException
     */
    public List<Entitlement> getEntitlements() throws EntitlementException
    {
        // An empty product list tells _getEntitlements to return entitlements for every product.
        return _getEntitlements(new ArrayList<String>());
    }

    /**
     * Returns the list of all purchased entitlements for the specified productIds for the current authenticated user
     *
     * @param productIds list of productIDs to query
     * @return list of entitlements corresponding to ALL of the specified productId's for the current account
     * @throws EntitlementException
     */
    public List<Entitlement> getEntitlements(List<String> productIds) throws EntitlementException
    {
        // An empty list returns no entitlements without a request, because passing it on would ask
        // for all products.
        return productIds.isEmpty() ? new ArrayList<Entitlement>() : _getEntitlements(productIds);
    }

    /**
     * Retrieves the list of entitlements from the entitlements web service
     *
     * @param productIds an optional list of productIDs to query. If all entitlements for this account should be listed instead, use an empty list
     * @return a list of entitlements
     * @throws EntitlementException
     */
    private List<Entitlement> _getEntitlements(List<String> productIds) throws EntitlementException
    {
        List<Entitlement> accountEntitlements = null;
        HttpURLConnection httpConnection = null;

        List<NameValuePair> params = new ArrayList<>();
        List<NameValuePair> productParams = new ArrayList<>();

        params.add(new BasicNameValuePair("ticket", getTicket()));

        // One "productId" pair per id, so ["a", "b"] sends the key twice.
        for (String productId : productIds)
        {
            productParams.add(new BasicNameValuePair("productId", productId));
        }

        try
        {
            // Create additional headers for the request
            List<Header> headers = new LinkedList<>();
            // The API version header is sent only on this request.
            headers.add(new BasicHeader(ENTITLEMENT_API_VERSION_HTTP_HEADER, ENTITLEMENT_API_VERSION));

            String baseUrl = UriUtils.combinePathParts(_settingsService.getString("Endpoints/EntitlementOrigin"), "/accounts/");

            // Generate a request and wait for response
            httpConnection = _httpUtils.createConnection(baseUrl + _settingsService.getString("AccountId"), params, productParams, headers, "POST");

            if (httpConnection != null)
            {
                httpConnection.connect();

                int c = httpConnection.getResponseCode();

                if (HttpUtils.isHttpSuccessful(c))
                {
                    EntitlementsResponse entitlementsResponse = _xmlParser.parseEntitlementsResponse(httpConnection.getInputStream());
                    // The ticket and login state are applied before the integrator token, and both
                    // before the list is returned.
                    updateFromTicketResponse(entitlementsResponse.ticketResponse);
                    updateFromIntegratorDetailsResponse(entitlementsResponse.integrators);
                    accountEntitlements = entitlementsResponse.entitlements;
                    DpsLog.d(DpsLogCategory.ENTITLEMENT, "Got entitlements %s", accountEntitlements);
                }
                else
                {
                    _xmlParser.throwEntitlementsRetrievalError(httpConnection.getErrorStream());
                }
            }
        }
        catch (EntitlementParserException e)
        {
            // Unlike the receipt methods, parse and I/O failures here reach the caller wrapped as
            // EntitlementsRetrievalException.
            throw new EntitlementsRetrievalException(ViewerExceptionCode.UNKNOWN_ERROR, "unable to parse entitlements response.", e);
        }
        catch (IOException e)
        {
            throw new EntitlementsRetrievalException(ViewerExceptionCode.UNKNOWN_ERROR, "IOException while trying to connect to communicate with entitlement server.", e);
        }
        finally
        {
            if (httpConnection != null)
            {
                httpConnection.disconnect();
            }
        }

        // Stays null unless a successful response was parsed, for example when no connection could
        // be created.
        return accountEntitlements;
    }

    @Override
    public boolean isAuthenticated()
    {
        if(_isAuthenticated == null)
        {
            // Covers calls that arrive before the constructor's background seeding has run.
            seedAuthenticationValue();
        }

        return _isAuthenticated.booleanValue();
    }

    @Override
    public Signal<Boolean> getAuthenticationChangedSignal()
    {
        return _authenticationChangedSignal;
    }

    public Signal<String> getTokenChangedChangedSignal()
    {
        return _tokenChangedSignal;
    }

    @Override
    public void logout()
    {

        // Logout of entitlement but only if we are logged in or a logout was already requested
        if (isAuthenticated() || isLogoutQueued())
        {
            // Local state is cleared before the request, so the app is logged out locally even if
            // the server call fails.
            setAuthenticationValue(false);
            setToken(null);
            setUserName(null);

            // Clear the send attempted flag to false since we are not sending a logout request.
            // But unset the queued FLAG since we are actively attempting one.
            setLogoutQueued(false);

            // local variable
            HttpURLConnection httpConnection = null;

            List<NameValuePair> params = new ArrayList<>();

            // Reentrant: getTicket() sees the queued flag already cleared and does not call
            // logout() again.
            params.add(new BasicNameValuePair("ticket", getTicket()));

            try
            {
                String baseUrl = UriUtils.combinePathParts(_settingsService.getString("Endpoints/EntitlementOrigin"), "/user/logout");
                // Generate a request and wait for response
                httpConnection = _httpUtils.createConnection(baseUrl, params, null, "POST");

                if (httpConnection != null)
                {
                    httpConnection.connect();

                    // Get and validate status code
                    int c = httpConnection.getResponseCode();

                    if (HttpUtils.isHttpSuccessful(c))
                    {
                        // A response with isLoggedIn false clears the queued logout a second time
                        // through updateFromTicketResponse.
                        updateFromTicketResponse(_xmlParser.parseTicketResponse(httpConnection.getInputStream()));
                    }
                    else
                    {
                        _xmlParser.throwTicketParseError(httpConnection.getErrorStream());
                    }
                }
            }
            catch (Exception exception)
            {
                // Any failure re-queues the logout; the next getTicket() with a ticket calls
                // logout() again.
                setLogoutQueued(true);

                // Since we weren't successful, the log out is queued again
                // Log the presented error so that we have information about what went wrong
                if (exception instanceof IOException)
                {
                    DpsLog.e(DpsLogCategory.ENTITLEMENT, exception, "Error while authenticating.");
                }
                else if (exception instanceof EntitlementParserException)
                {
                    DpsLog.e(DpsLogCategory.ENTITLEMENT, exception, "Error while parsing authentication response.");
                }
                else if (exception instanceof EntitlementException)
                {
                    DpsLog.e(DpsLogCategory.ENTITLEMENT, exception, "Unsuccessful response from the entitlement server.");
                }
            }
            finally
            {
                if (httpConnection != null)
                {
                    httpConnection.disconnect();
                }
            }
        }
    }

    @Override
    public boolean authenticate(String email, String password, String existingAuthToken) throws Exception
    {
        // Either a non-empty existing token, or both email and password, must be given.
        if (Strings.isNullOrEmpty(existingAuthToken)
                && (Strings.isNullOrEmpty(email) || Strings.isNullOrEmpty(password)))
        {
            DpsLog.e(DpsLogCategory.ENTITLEMENT, "username or password and token was null or empty");
            throw new EntitlementException(ViewerExceptionCode.INVALID_CREDENTIALS, "Empty username or password with empty token", false);
        }

        String authToken = existingAuthToken;
        // With an existing token the email and password are ignored and no direct login is made.
        if (Strings.isNullOrEmpty(existingAuthToken))
        {

            DirectEntitlementResponse directEntitlementResponse = _directEntitlementService.getToken(email, password);
            if(HttpUtils.isHttpSuccessful(directEntitlementResponse.httpResponseCode) && !Strings.isNullOrEmpty(directEntitlementResponse.token))
            {
                // The name and token are stored only after the direct service returned a success
                // code and a non-empty token.
                setUserName(email);
                setToken(directEntitlementResponse.token);
                authToken = directEntitlementResponse.token;
            }
            else
            {
                throw new EntitlementException(ViewerExceptionCode.INVALID_CREDENTIALS, "Invalid username and/or password", false);
            }

        }

        // For a caller-supplied token this is the only place it is stored.
        setToken(authToken);
        authenticate(authToken);
        // The result is the login state from the server's ticket response, not just the success of
        // the request.
        return isAuthenticated();
    }


    /**
     * Informs the entitlement service that if/when possible it should re-register the current device.
     */
    public void queueReregisterDevice()
    {
        // Picked up by the next getTicket() that already holds a ticket.
        setReregisterQueued(true);
    }

    /**
     * Adds a request to authenticate this account in a later attempt.  This method sets a flag that informs
     * the entitlement service that the next call to authenticate should be executed.  This method is
     * useful when a server based authentication attempt fails, but will possibly succeed through another
     * authentication attempt at a later time.  By placing a queued request, the client can insure that
     * an authenticate attempt will be attempted the next time an entitlement ticket is requested.
     */
    public void queueAuthenticate()
    {
        // Replayed by getTicket() only while still authenticated and no reregistration is pending.
        setAuthenticateQueued(true);
    }

    /**
     * Sets the authentication ticket provided by the service and writes it to local preferences.
     *
     * @param newTicket -- a non-empty ticket string
     */
    protected synchronized void setTicket(String newTicket)
    {
        // Passing the current ticket does nothing; any other null or empty value throws, e.g.
        // current "t1" with new "" throws IllegalArgumentException.
        if (_ticket == null || !_ticket.equals(newTicket))
        {
            if (!Strings.isNullOrEmpty(newTicket))
            {
                _ticket = newTicket;
            }
            else
            {
                throw new IllegalArgumentException("Ticket must be non-empty. Ticket passed in was: " + newTicket);
            }

            // write new ticket to local preferences
            SharedPreferences preferences = _sharedPreferencesFactory.getSharedPreferences(LOCAL_PREFS_FILE, Context.MODE_PRIVATE);
            SharedPreferences.Editor mEditor = preferences.edit();
            mEditor.putString(LOCAL_PREFS_TICKET, _ticket);
            mEditor.apply();
        }
    }

    /**
     * registerDevice method
     * <p/>
     * Method to register the device with the Entitlement server. Upon success the
     * response will contain an Entitlement ticket that we will store in client local storage
     * for immediate use and future retrieval. If you have a ticket to use in the http get request,
     * pass it, otherwise pass null.
     */
    protected String registerDevice(String ticket)
    {
        String returnTicket = null;

        List<NameValuePair> params = new ArrayList<>();
        // add store
        String store = (Marketplace.AMAZON == _settingsService.getMarketplace()) ? "amazon"
                    : (Marketplace.SAMSUNG == _settingsService.getMarketplace()) ? "samsung" : "android";
        params.add(new BasicNameValuePair("store", store));
        // add deviceId
        params.add(new BasicNameValuePair("deviceId", _deviceUtils.getDeviceId()));
        // add targetDimension
        final String dimension = _settingsService.getSupportedRenditionsAsServerString();
        // Without supported renditions the server is asked for "all" dimensions.
        if (dimension != null)
        {
            params.add(new BasicNameValuePair("targetDimension", dimension));
        }
        else
        {
            // fall back on all dimensions
            params.add(new BasicNameValuePair("targetDimension", "all"));
        }
        // add ticket if there is one
        if (!Strings.isNullOrEmpty(ticket))
        {
            params.add(new BasicNameValuePair("ticket", ticket));
        }

        // local variable
        HttpURLConnection httpConnection = null;
        try
        {
            String url = UriUtils.combinePathParts(_settingsService.getString("Endpoints/EntitlementOrigin"), "/ticket");
            // Create the connection
            httpConnection = _httpUtils.createConnection(url, params);

            if (httpConnection != null)
            {
                httpConnection.connect();

                // Get and validate status code
                int c = httpConnection.getResponseCode();

                if (HttpUtils.isHttpSuccessful(c))
                {
                        // The result is the ticket in the response, which may itself be null.
                        returnTicket = updateFromTicketResponse(_xmlParser.parseTicketResponse(httpConnection.getInputStream()));
                }
            }
        }
        catch (IOException ioException)
        {
            // I/O and parse errors are only logged; the caller sees null.
            DpsLog.e(DpsLogCategory.ENTITLEMENT, ioException, "Error while registering the device.");
        }
        catch (EntitlementParserException parseException)
        {
            DpsLog.e(DpsLogCategory.ENTITLEMENT, parseException);
        }
        finally
        {
            if (httpConnection != null)
            {
                httpConnection.disconnect();
            }
        }

        // The reregister flag is cleared only when a ticket came back, so a failed attempt stays
        // queued.
        if (returnTicket != null)
        {
            // we successfully re-registered the device
            setReregisterQueued(false);
        }

        return returnTicket;
    }

    /**
     * Accepts a TicketResponse object and sets it.
     * The ticket and the authenticated status contained therein replaces any previously stored values.
     *
     * @param response -- a parameterized object containing response data
     */
    protected String updateFromTicketResponse(TicketResponse response)
    {
        // isLoggedIn false from the server counts as a completed logout.
        if (!response.isLoggedIn)
        {
            // logging out was successful
            setLogoutQueued(false);
        }

        // Fires the authentication changed signal only when the value actually changes.
        setAuthenticationValue(response.isLoggedIn);

        // update the ticket too
        if (response.ticket != null)
        {
            setTicket(response.ticket);
        }
        // The raw response ticket is returned, so callers can tell when none was sent.
        return response.ticket;
    }

    /**
     * Accepts a list of Integrator objects and sets the auth token from the value of any non-empty AuthTokens.
     *
     * @param integrators -- a List parameterized with object containing integrator data
     */
    protected void updateFromIntegratorDetailsResponse(List<IntegratorDetails> integrators)
    {
        // the return from entitlement service may include the store specific AuthToken for this user
        // lets update our store of it. Only checks the first one
        if (integrators != null && integrators.size() > 0 )
        {
            // Only the first integrator is consulted; an empty or missing token leaves the stored
            // one.
            final String authToken = integrators.get(0).authToken;
            if (!Strings.isNullOrEmpty(authToken))
            {
                setToken(authToken);
            }
        }
    }

    /**
     * Load the stored authentication value
     */
    private void seedAuthenticationValue()
    {
        SharedPreferences preferences = _sharedPreferencesFactory.getSharedPreferences(LOCAL_PREFS_FILE, Context.MODE_PRIVATE);
        // Defaults to false when nothing was ever stored.
        _isAuthenticated = preferences.getBoolean(LOCAL_PREFS_LOGGED_IN, false);
    }

    /**
     * Set the stored authentication value. If the new value differs from the current
     * fire the authentication changed signal.
     *
     * @param value the new authentication value
     */
    private void setAuthenticationValue(boolean value)
    {
        // Reading through isAuthenticated() loads the stored value first, so an unchanged value
        // causes no write and no signal.
        final boolean current = isAuthenticated();

        if(value != current)
        {
            _isAuthenticated = value;

            SharedPreferences preferences = _sharedPreferencesFactory.getSharedPreferences(LOCAL_PREFS_FILE, Context.MODE_PRIVATE);
            SharedPreferences.Editor mEditor = preferences.edit();
            mEditor.putBoolean(LOCAL_PREFS_LOGGED_IN, _isAuthenticated);
            mEditor.apply();

            // Dispatched after the preference write has been queued.
            _authenticationChangedSignal.dispatch(_isAuthenticated);
        }
    }

    /**
     * Reads the "logout queued" flag from local preferences
     *
     * @return true if logout was queued
     */
    private boolean isLogoutQueued()
    {
        // Null means not yet loaded; a missing key reads as false.
        if (_logoutQueued == null)
        {
            SharedPreferences preferences = _sharedPreferencesFactory.getSharedPreferences(LOCAL_PREFS_FILE, Context.MODE_PRIVATE);
            _logoutQueued = preferences.getBoolean(LOCAL_PREFS_LOGOUT_QUEUED, false);
        }

        return _logoutQueued;
    }

    /**
     * Sets (and writes to local preferences) the logout queued flag
     *
     * @param newFlagStatus -- the new status of the flag
     */
    private void setLogoutQueued(boolean newFlagStatus)
    {
        // The comparison loads the stored value first, so setting the same value writes nothing.
        if (newFlagStatus != isLogoutQueued())
        {
            _logoutQueued = newFlagStatus;

            SharedPreferences preferences = _sharedPreferencesFactory.getSharedPreferences(LOCAL_PREFS_FILE, Context.MODE_PRIVATE);
            SharedPreferences.Editor mEditor = preferences.edit();
            mEditor.putBoolean(LOCAL_PREFS_LOGOUT_QUEUED, _logoutQueued);
            mEditor.apply();
        }
    }

    /**
     * Reads the "authenticate queued" flag from local preferences
     *
     * @return true if authenticate was queued
     */
    private boolean isAuthenticateQueued()
    {
        if (_authenticateQueued == null)
        {
            SharedPreferences preferences = _sharedPreferencesFactory.getSharedPreferences(LOCAL_PREFS_FILE, Context.MODE_PRIVATE);
            _authenticateQueued = preferences.getBoolean(LOCAL_PREFS_AUTHENTICATE_QUEUED, false);
        }

        return _authenticateQueued;
    }

    /**
     * Sets (and writes to local preferences) the authenticate queued flag
     *
     * @param newFlagStatus -- the new status of the flag
     */
    private void setAuthenticateQueued(boolean newFlagStatus)
    {
        // Same load-then-compare rule as setLogoutQueued.
        if (newFlagStatus != isAuthenticateQueued())
        {
            _authenticateQueued = newFlagStatus;

            SharedPreferences preferences = _sharedPreferencesFactory.getSharedPreferences(LOCAL_PREFS_FILE, Context.MODE_PRIVATE);
            SharedPreferences.Editor mEditor = preferences.edit();
            mEditor.putBoolean(LOCAL_PREFS_AUTHENTICATE_QUEUED, _authenticateQueued);
            mEditor.apply();
        }
    }

    /**
     * Reads the value of the queued re-register device flag.
     *
     * @return the value of the flag.
     */
    private boolean isReregisterQueued()
    {
        if (_reregisterQueued == null)
        {
            SharedPreferences preferences = _sharedPreferencesFactory.getSharedPreferences(LOCAL_PREFS_FILE, Context.MODE_PRIVATE);
            _reregisterQueued = preferences.getBoolean(LOCAL_PREFS_REREGISTER_QUEUED, false);
        }

        return _reregisterQueued.booleanValue();
    }

    /**
     * Sets and writes to local preferences the reregister queued flag.
     *
     * @param newFlagStatus -- the new status of the flag.
     */
    private void setReregisterQueued(boolean newFlagStatus)
    {
        // Same load-then-compare rule as setLogoutQueued.
        if (newFlagStatus != isReregisterQueued())
        {
            _reregisterQueued = newFlagStatus;

            SharedPreferences preferences = _sharedPreferencesFactory.getSharedPreferences(LOCAL_PREFS_FILE, Context.MODE_PRIVATE);
            SharedPreferences.Editor mEditor = preferences.edit();
            mEditor.putBoolean(LOCAL_PREFS_REREGISTER_QUEUED, _reregisterQueued);
            mEditor.apply();
        }
    }

    /**
     * Tries to authenticate with the server
     *
     * @param authToken   -- the authentication token provided by the marketplace
     * @return true if authentication was successful
     * @throws Exception
     */
    private boolean authenticate(String authToken) throws Exception
    {
        boolean result = false;

        // An empty token makes no request and returns false.
        if (!Strings.isNullOrEmpty(authToken))
        {
            List<NameValuePair> params = new ArrayList<>();
            List<NameValuePair> content = new ArrayList<>();

            // getTicket() can replay a queued authenticate and call back into this method.
            params.add(new BasicNameValuePair("ticket", getTicket()));
            content.add(new BasicNameValuePair("authToken", authToken));
            content.add(new BasicNameValuePair("appId", _deviceUtils.getApplicationId()));
            content.add(new BasicNameValuePair("appVersion", _deviceUtils.getMarketingVersion()));

            // local variable
            HttpURLConnection httpConnection = null;

            try
            {
                String baseUrl = UriUtils.combinePathParts(_settingsService.getString("Endpoints/EntitlementOrigin"), "/integrators/");
                httpConnection = _httpUtils.createConnection(baseUrl + _settingsService.getString("IntegratorId") + "/accounts/" + _settingsService.getString("AccountId") + "/tickets", params, content, "POST");
            }
            catch (Exception ex)
            {
                // URL or connection setup failures are wrapped as EntitlementException with the
                // final flag true.
                throw new EntitlementException(ViewerExceptionCode.UNKNOWN_ERROR, ex.getMessage(), ex, true);
            }

            try
            {
                if (httpConnection != null)
                {
                    try
                    {
                        httpConnection.connect();
                    }
                    catch (Exception ex)
                    {
                        // Connect failures are wrapped the same way as setup failures.
                        throw new EntitlementException(ViewerExceptionCode.UNKNOWN_ERROR, ex.getMessage(), ex, true);
                    }

                    // An IOException from here on is not wrapped and reaches the caller as is.
                    int c = httpConnection.getResponseCode();

                    if (HttpUtils.isHttpSuccessful(c))
                    {
                        updateFromTicketResponse(_xmlParser.parseTicketResponse(httpConnection.getInputStream()));
                    }
                    else
                    {
                        _xmlParser.throwTicketParseError(httpConnection.getErrorStream());
                    }
                }
            }
            finally
            {
                if (httpConnection != null)
                {
                    httpConnection.disconnect();
                }
            }

            // The authenticate flag is cleared only when the server reports logged in; otherwise
            // the next getTicket() replays it.
            if (isAuthenticated())
            {
                setAuthenticateQueued(false);
            }

            result = isAuthenticated();
        }
        else
        {
            DpsLog.e(DpsLogCategory.ENTITLEMENT, "authToken was null or empty");
        }

        return result;
    }
}
