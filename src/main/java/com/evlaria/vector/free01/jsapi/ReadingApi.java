/*
 * Exposes the folio currently open in the folio view to the page under
 * "readingService.currentFolio". Activation creates the change handler, attaches per-folio
 * listeners to the current folio and subscribes to the view model's current-folio signal. When the
 * current folio changes, the listeners move from the old folio to the new one and a full
 * currentFolio update is sent. Per-folio changes arrive through sendFolioUpdate.
 */
package com.evlaria.vector.free01.jsapi;

import com.evlaria.vector.free01.debug.log.DpsLog;
import com.evlaria.vector.free01.debug.log.DpsLogCategory;
import com.evlaria.vector.free01.folioview.model.FolioViewModel;
import com.evlaria.vector.free01.model.Folio;
import com.evlaria.vector.free01.signal.ChangeSignalMessage;
import com.evlaria.vector.free01.signal.Signal;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

@Singleton
public class ReadingApi extends FolioApiService{
    private Signal.Handler<ChangeSignalMessage<Folio>> _currentFolioChanged = null;
    private FolioViewModel _folioViewModel;

    @Inject
    public ReadingApi( final FolioViewModel folioViewModel ) {
        _folioViewModel = folioViewModel;
    }

    @Override
    public String getName() {
        return "readingService";
    }

    @Override
    protected JSONObject getInitJson() {
        JSONObject result = null;
        try {
            result = getFolioUpdateJson( getCurrentFolio() );
        }catch( JSONException ex ) {
            DpsLog.e( DpsLogCategory.JS_BRIDGE, ex );
            result = null;
        }
        return result;
    }

    @Override
    public JSONObject onActivate() {
        // The handler must exist before it is added to the view model's signal below.
        init();
        addFolioSignals( getCurrentFolio() );

        // Set sub-object listeners
        _folioViewModel.getCurrentFolioChangedSignal().add( _currentFolioChanged );

        return super.onActivate();
    }

    @Override
    protected void sendFolioUpdate( JSONObject folioJson, Folio folio ) throws JSONException {
        JSONObject updateJson = new JSONObject();
        updateJson.put( "update", folioJson );
        // This goes out as {"update":folioJson,"path":"readingService.currentFolio"}.
        sendUpdate( updateJson, "currentFolio" );
    }

    @Override
    protected void init() {
        super.init();
        _currentFolioChanged = new Signal.Handler<ChangeSignalMessage<Folio>>() {
            @Override
            public void onDispatch( ChangeSignalMessage<Folio> details ) {
                onCurrentFolioChanged( details.getOldValue(), details.getNewValue() );
            }
        };
    }

    private Folio getCurrentFolio() {
        return _folioViewModel.getCurrentFolio();
    }

   private void onCurrentFolioChanged( Folio oldFolio, Folio newFolio ) {
        removeFolioSignals( oldFolio );

        // When the new value is null, the old folio's listeners are still removed but no update is
        // sent, so the page keeps the last folio it received.
        if ( newFolio != null ) {
            addFolioSignals( newFolio );
            try{
                // No path is passed, so sendUpdate targets "readingService", and sendJsonUpdate
                // overwrites this payload's own "path" with that same value.
                sendUpdate( getFolioUpdateJson( newFolio ) );
            }catch( JSONException ex ) {
                DpsLog.e( DpsLogCategory.JS_BRIDGE, ex );
            }
        }
    }

    private JSONObject getFolioUpdateJson( Folio folio ) throws JSONException {
        JSONObject result = new JSONObject();
        result.put( "path", getName() );
        JSONObject initJson = new JSONObject();
        initJson.put( "currentFolio", getFolioJson( folio ) );
        result.put( "update", initJson );

        return result;
    }
}
