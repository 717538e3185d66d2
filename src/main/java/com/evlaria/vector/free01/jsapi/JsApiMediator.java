/*
 * Relays JSON messages between a web page's JavaScript bridge and named JsApiService objects.
 * processJson handles each event from out() in three ways. A bridge-initialized event records the
 * bridge location, the ready event stores the API version and id and activates every registered
 * service, and an actions event routes each action to the service named by its destination.
 * Outgoing data goes through sendToBridge, which reads both the bridge location and the API
 * version, so it relies on those two events having been handled first.
 */
package com.evlaria.vector.free01.jsapi;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.evlaria.vector.free01.MainApplication;
import com.evlaria.vector.free01.debug.log.DpsLog;
import com.evlaria.vector.free01.debug.log.DpsLogCategory;
import com.evlaria.vector.free01.utils.Version;
import com.evlaria.vector.free01.utils.concurrent.ThreadUtils;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JsApiMediator {


    /**
     * Compared with the character length of the outgoing message string, so 1024 * 1024 means
     * 1,048,576 characters.
     */
    public static int MESSAGE_CHUNK_SIZE =    1024 * 1024; //1 MB

    @Inject
    ThreadUtils _threadUtils;

    /**
     * Keyed by each service's getName(). The map keeps insertion order, so services are activated
     * and their init payloads are batched in the order subclasses register them.
     */
    protected Map<String, JsApiService> _services = new LinkedHashMap<String, JsApiService>();
    private String _bridgeLocation = null;
    private Version _apiVersion = null;
    private String _apiId = null;
    private Boolean _canSendPartialInput = null;

    private WebView _webView = null;

    public JsApiMediator( WebView webView ) {
        _webView = webView;
        // Injection runs on the runtime object, so a subclass's injected fields are already set
        // when its constructor body continues.
        MainApplication.getApplication().getApplicationGraph().inject( this );
    }

    /**
     * Entry point for messages sent from the web page's bridge.
     * @param data a JSON object or an array of JSON objects.
     */
    @JavascriptInterface
    public void out( String data ) {
        // A top-level array is processed element by element. A JSONException in one element,
        // including a missing "event" or "type", skips the rest of the array. Values that are
        // neither arrays nor objects are ignored.
        try {
            final JSONTokener jsonTokener = new JSONTokener( data );
            final Object jsonValue = jsonTokener.nextValue();

            if (jsonValue instanceof JSONArray) {
                JSONArray jsonArray = (JSONArray) jsonValue;
                int length = jsonArray.length();
                for (int i = 0; i < length; i++) {
                    final JSONObject obj = jsonArray.getJSONObject( i );
                    this.processJson( obj );
                }
            }else if ( jsonValue instanceof JSONObject ) {
                final JSONObject jsonObject = ( JSONObject ) jsonValue;
                this.processJson( jsonObject );
            }

        }catch( JSONException ex ) {
            DpsLog.e( DpsLogCategory.JS_BRIDGE, "Can't parse JSON data from bridge: %s",
                      data );
        }
    }

    // Sends an update for the given path to the bridge
    public void sendJsonUpdate( JSONObject json, String path ) {
        // The caller's object is changed in place: its "path" key is set before it is wrapped in a
        // one-element array and sent with the "_update" callback.
        try {
            json.put( "path", path );
            JSONArray messages = new JSONArray();
            messages.put( json );
            sendToBridge( messages, "_update" );
        } catch(JSONException e) {
            DpsLog.e( DpsLogCategory.JS_BRIDGE, e );
        }
    }

    protected String getJsApiReadyEventType() {
        //Override in derived class
        return "";
    }

    protected String getJsApiActionsEventType() {
        //Override in derived class
        return "";
    }

    /**
     * A service that returns null is left out, but the batch is still sent under "_initialize"
     * even when it is empty.
     */
    private void initializeServices() {
        final JSONArray inits = new JSONArray();
        final Collection<JsApiService> serviceList = _services.values();
        for( JsApiService service : serviceList ) {
            JSONObject json = service.activate( this );
            if( json != null  ) {
                inits.put( json );
            }
        }

        sendToBridge( inits, "_initialize" );
    }

    /**
     * The first matching event type returns. An action whose destination names no registered
     * service is dropped without a log.
     */
    private void processJson( JSONObject json ) throws JSONException {
        final JSONObject eventJson = json.getJSONObject( "event" );
        final String eventType = eventJson.getString( "type" );
        if( eventType.equals( "BridgeInitialized" ) ) {
            _bridgeLocation = eventJson.getString( "bridgeLocation" );
            return;
        }

        if( eventType.equals( getJsApiReadyEventType() ) ) {
            // Version and id are stored before activation because the send it triggers reads
            // _apiVersion.
            _apiVersion = Version.fromString( eventJson.getString( "version" ) );
            _apiId = eventJson.getString( "id" );
            DpsLog.v( DpsLogCategory.JS_BRIDGE, "%s: version: %s id: %s", getJsApiReadyEventType(),
                      _apiVersion, _apiId );
            initializeServices();
            return;
        }

        if ( eventType.equals( getJsApiActionsEventType() ) ) {
            JSONArray actions = eventJson.getJSONArray( "actions" );
            int count = actions.length();
            for( int i = 0; i < count; i++ ) {
                JSONObject actionJson = actions.getJSONObject( i );
                JsApiAction action = new JsApiAction( actionJson );
                if ( _services.containsKey( action.getDestination() ) ) {
                    _services.get( action.getDestination() ).processAction( action );
                }
            }

            return;
        }
    }

    /**
     * True only when the reported version compares greater than 1.0. The answer is cached, so a
     * later ready event with another version does not change it.
     */
    private boolean canSendPartialInput() {
        if ( _canSendPartialInput == null ) {
            Version testVersion = new Version( 1, 0 );
            _canSendPartialInput = _apiVersion.compareTo( testVersion ) > 0;
        }
        return _canSendPartialInput;
    }

    private void sendToBridge( JSONArray messages, String eventCallback ) {
        final String messageString = messages.toString();
        if ( canSendPartialInput() && messageString.length() > MESSAGE_CHUNK_SIZE ) {
            //TODO: partial send
        }
        // Run the script on the UI thread
        _threadUtils.runOnUiThread( new Runnable() {
            @Override
            public void run() {
                // If the bridge location is B, the page runs B.input([...],'_update') with the
                // message JSON inserted literally. The call is posted to the UI thread because
                // WebView methods must run there, while out() is called on a background thread.
                _webView.loadUrl( String.format( Locale.US,
                                                 "javascript:%s.input(%s,'%s')",
                                                 _bridgeLocation, messageString, eventCallback ) );
            }
        } );
    }

    public String getId() {
        return _apiId;
    }

}
