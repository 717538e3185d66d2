/*
 * Exposes the library's folio collection to the page under the name "libraryService". Activation
 * creates signal handlers, hooks them to the model's add and remove signals and to every existing
 * folio, and returns an init payload listing all folios as "folioMap". Later add and remove
 * signals become "add" and "remove" updates on folioMap. Per-folio changes reported through the
 * parent class become updates on folioMap['id']. Because the service is a singleton, its updates
 * go to every mediator that has activated it.
 */
package com.evlaria.vector.free01.jsapi;

import com.evlaria.vector.free01.debug.log.DpsLog;
import com.evlaria.vector.free01.debug.log.DpsLogCategory;
import com.evlaria.vector.free01.library.model.LibraryModel;
import com.evlaria.vector.free01.model.Folio;
import com.evlaria.vector.free01.signal.Signal;
import com.evlaria.vector.free01.signal.collection.SignalingMap;

import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Singleton
public class LibraryApi extends FolioApiService {
    private Signal.Handler<List<Folio>> _folioRemovedHandler = null;
    private Signal.Handler<List<Folio>> _folioAddedHandler = null;

    private LibraryModel _libraryModel = null;

    @Inject
    LibraryApi( final LibraryModel libraryModel ) {
        _libraryModel = libraryModel;
    }

    @Override
    public String getName() {
        return "libraryService";
    }

    @Override
    public JSONObject onActivate() {
        // The handlers must exist before they are added below. activate calls onActivate only on
        // the first activation, so the handlers are created and attached once.
        init();
        // Listen for updates
        SignalingMap<String, Folio> folios = _libraryModel.getFolios();
        // If there is no folio map, no listeners are attached, and getInitJson sends an empty
        // folioMap.
        if( folios != null ) {
            folios.getAddSignal().add( _folioAddedHandler );
            folios.getRemoveSignal().add( _folioRemovedHandler );

            // Set the signals for each folio
            for( Folio folio : folios.values() ) {
                addFolioSignals( folio );
            }
        }
        return super.onActivate();
    }

    @Override
    protected JSONObject getInitJson() {
        JSONObject result = null;
        try {
            result = new JSONObject();
            result.put( "path", getName() );

            JSONObject changes = new JSONObject();

            // The folioMap is sent as an array of folios
            JSONArray firstUpdate = new JSONArray();
            SignalingMap<String, Folio> source = _libraryModel.getFolios();
            Map<String, Folio> folios = source != null ? source.clone() : null;

            if( folios != null ) {
                for( Folio folio : folios.values() ) {
                    firstUpdate.put( getFolioJson( folio ) );
                }
            }
            // The payload shape is {"path":"libraryService","update":{"folioMap":[folio, ...]}}.
            changes.put( "folioMap", firstUpdate );

            result.put( "update", changes );
        }catch( JSONException ex ) {
            DpsLog.e( DpsLogCategory.JS_BRIDGE, ex );
            // JsApiMediator.initializeServices skips a null result, so the page gets no init entry
            // for this service.
            result = null;
        }
        return result;
    }

    @Override
    protected void init() {
        super.init();

        _folioAddedHandler = new Signal.Handler<List<Folio>>() {
            @Override
            public void onDispatch( List<Folio> details ) {
                onFolioAdded( details );
            }
        };

        _folioRemovedHandler = new Signal.Handler<List<Folio>>() {
            @Override
            public void onDispatch( List<Folio> details ) {
                onFolioRemoved( details );
            }
        };
    }

    // Sends an update for a single folio
    @Override
    protected void sendFolioUpdate( JSONObject folioJson, Folio folio ) throws JSONException {
        JSONObject changes = new JSONObject();
        changes.put( "update", folioJson );
        // For example, folio id abc gives folioMap['abc'], which sendUpdate turns into
        // libraryService.folioMap['abc'].
        sendUpdate( changes, "folioMap" + "['" + folio.getId()
                                   + "']" );
    }

    private void sendFolioMapUpdate( JSONObject folioMapUpdate ) throws JSONException {
        sendUpdate( folioMapUpdate, "folioMap" );
    }

    /**
     * Attaches per-folio listeners and sends {"add":[folio json, ...]}. A JSONException on any
     * folio logs the error and sends nothing for the whole batch.
     */
    private void onFolioAdded( List<Folio> folios ) {
        try{
            JSONObject changes = new JSONObject();
            JSONArray added = new JSONArray();
            for( Folio folio : folios ) {
                addFolioSignals( folio );
                added.put( getFolioJson( folio ) );
            }
            changes.put( "add", added );
            sendFolioMapUpdate( changes );
        }catch( JSONException ex ) {
            DpsLog.e( DpsLogCategory.JS_BRIDGE, ex );
        }
    }

    /**
     * Detaches per-folio listeners and sends only the ids, as {"remove":["id", ...]}.
     */
    private void onFolioRemoved( List<Folio> folios ) {
        try{
            JSONObject changes = new JSONObject();
            JSONArray removed = new JSONArray();
            for( Folio folio : folios ) {
                removeFolioSignals( folio );
                removed.put( folio.getId() );
            }
            changes.put( "remove", removed );
            sendFolioMapUpdate( changes );
        }catch( JSONException ex ) {
            DpsLog.e( DpsLogCategory.JS_BRIDGE, ex );
        }
    }

}
