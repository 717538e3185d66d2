package com.evlaria.vector.free01.jsapi;

import com.google.common.base.Strings;
import com.evlaria.vector.free01.debug.log.DpsLog;
import com.evlaria.vector.free01.debug.log.DpsLogCategory;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONObject;

/**
 * Base for objects exposed to the page. One instance may serve several mediators.
 */
public abstract class JsApiService {
    /**
     * Set on the first activation and never cleared here. sendUpdate sends nothing while this is
     * false.
     */
    protected boolean _active = false;
    // Derived classes should use this set to push updates to the webview
    // using "sendUpdate"
    protected Set<JsApiMediator> _mediators = new CopyOnWriteArraySet<JsApiMediator>();

    // Use this for act on specific data or do any post-data processing
    public JSONObject onActivate() {
        return getInitJson();
    }

    public JSONObject activate( JsApiMediator mediator ) {
        JSONObject result = null;
        // The set ignores duplicates, so activating again from the same mediator does not double
        // its updates.
        _mediators.add( mediator );
        // Only the first activation runs onActivate, so listeners are registered once. Later
        // mediators just get the current init JSON.
        if( !_active) {
            // Used for service specific initialization. Will return an intialization update to
            // send to the mediator
            _active = true;
            result = onActivate();
        }else{
            result = getInitJson();
        }
        return result;
    }

    // Friendly name to register on the mediator
    public abstract String getName();

    // Should return an init json object to initialize the object in the view
    protected abstract JSONObject getInitJson();

    /**
     * Matching is exact and case-sensitive. Any other action is logged and dropped.
     */
    public void processAction( JsApiAction action ) {
        if( action.action.equals( "add" ) ) {
            add( action );
        }else if( action.action.equals( "call" ) ) {
            call( action );
        }else{
            DpsLog.w( DpsLogCategory.JS_BRIDGE, "Unknown JS action: %s", action.action );
        }
    }

    // Called to do any state processing
    protected void add( JsApiAction action ) {
        //OVERRIDE
    }

    // Called when the view calls a function on this object
    protected void call( JsApiAction action ) {
        //OVERRIDE
    }

    // Sends an update for this service to all mediators
    protected void sendUpdate( JSONObject sourceJson ) {
        sendUpdate( sourceJson, null );
    }

    // Builds the object path and sends the update to all mediators
    protected void sendUpdate( JSONObject sourceJson, String path ) {
        if( _active ) {
            String objectPath = getName();
            // For example, name "libraryService" with path "folioMap" gives
            // "libraryService.folioMap". A null or empty path gives just the name.
            if( !Strings.isNullOrEmpty( path ) ) {
                objectPath += "." + path;
            }
            for( JsApiMediator mediator : _mediators ) {
                mediator.sendJsonUpdate( sourceJson, objectPath );
            }
        }
    }

}
