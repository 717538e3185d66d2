/*
 * Bridges library operations to JavaScript mediators as "transactions" keyed by id. JavaScript
 * creates a transaction through `add`, which builds an operation from the transaction type, and
 * then drives it through `call` with start, pause, resume, cancel or suspend. `getInitJson`
 * reports operations that are already running. Each tracked operation sits in `_allOperations`
 * with the shared signal handlers attached by `registerSignalHandler`. Its state, progress and
 * removal signals flow into updates under the "_allTransactions" path. `onActivate` must run
 * before any registration, because `init` creates the handlers that registration adds to signals.
 */
package com.evlaria.vector.free01.jsapi;

import android.app.Activity;

import com.google.common.base.Strings;
import com.evlaria.vector.free01.LibraryActivity;
import com.evlaria.vector.free01.MainApplication;
import com.evlaria.vector.free01.ViewerException;
import com.evlaria.vector.free01.ViewerExceptionCode;
import com.evlaria.vector.free01.auth.AuthenticationProvider;
import com.evlaria.vector.free01.debug.log.DpsLog;
import com.evlaria.vector.free01.debug.log.DpsLogCategory;
import com.evlaria.vector.free01.entitlement.exceptions.EntitlementException;
import com.evlaria.vector.free01.library.model.LibraryModel;
import com.evlaria.vector.free01.library.operation.BaseFolioDownload;
import com.evlaria.vector.free01.library.operation.FolioArchive;
import com.evlaria.vector.free01.library.operation.FolioDownload;
import com.evlaria.vector.free01.library.operation.FolioDownloadProgress;
import com.evlaria.vector.free01.library.operation.FolioPurchase;
import com.evlaria.vector.free01.library.operation.FolioUpdate;
import com.evlaria.vector.free01.library.operation.GetFolioInfo;
import com.evlaria.vector.free01.library.operation.LibraryUpdate;
import com.evlaria.vector.free01.library.operation.LoadPreview;
import com.evlaria.vector.free01.library.operation.Operation;
import com.evlaria.vector.free01.library.operation.OperationFactory;
import com.evlaria.vector.free01.library.operation.OperationManager;
import com.evlaria.vector.free01.library.operation.OperationOwner;
import com.evlaria.vector.free01.library.operation.OperationState;
import com.evlaria.vector.free01.library.operation.ViewFolio;
import com.evlaria.vector.free01.library.operation.exceptions.DistributionException;
import com.evlaria.vector.free01.library.operation.exceptions.FolioDownloadException;
import com.evlaria.vector.free01.library.operation.exceptions.ManifestRetrievalFailedException;
import com.evlaria.vector.free01.library.operation.exceptions.MetadataRetrievalFailedException;
import com.evlaria.vector.free01.library.operation.exceptions.NetworkUnavailableException;
import com.evlaria.vector.free01.library.operation.exceptions.OperationException;
import com.evlaria.vector.free01.library.operation.exceptions.PartDownloadException;
import com.evlaria.vector.free01.library.operation.exceptions.PurchasingException;
import com.evlaria.vector.free01.library.operation.exceptions.SectionDownloadException;
import com.evlaria.vector.free01.model.Folio;
import com.evlaria.vector.free01.model.Orientation;
import com.evlaria.vector.free01.signal.Signal;
import com.evlaria.vector.free01.utils.concurrent.BackgroundExecutor;

import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Singleton
public class TransactionApi extends JsApiService {
    /**
     * Filled by the generated adapter after construction, so these fields are null inside the
     * constructor.
     */
    @Inject OperationFactory _libraryOperationFactory;
    @Inject AuthenticationProvider _authenticationProvider;
    @Inject LibraryModel _libraryModel;
    @Inject OperationManager _operationManager;
    @Inject BackgroundExecutor _executor;

    /**
     * One handler object per kind is shared by all tracked operations, and each stays null until
     * `init` runs. Removing a handler in `onOperationRemove` detaches it only from the operation
     * being removed.
     */
    private Signal.Handler<Operation<Void>> _operationRemovedHandler;
    private Signal.Handler<Operation<Void>> _operationStateChangeHandler = null;
    private Signal.Handler<Operation<FolioDownloadProgress>> _downloadCompleteHandler = null;
    private Signal.Handler<Operation<FolioDownloadProgress>> _downloadStateChangeHandler = null;
    private Signal.Handler<Operation<FolioDownloadProgress>> _downloadProgressHandler = null;

    // The key is an operation's id, and the value is the operation
    protected Map<String, Operation<?>> _allOperations = new HashMap<String, Operation<?>>();

    @Inject
    public TransactionApi() {
    }

    @Override
    public String getName() {
        // Root of every update path, for example "transactionManager._allTransactions".
        return "transactionManager";
    }

    @Override
    public JSONObject onActivate() {
        // The handlers must exist before any operation is registered, because registration adds
        // these fields to signals.
        init();
        return super.onActivate();
    }

    private void init() {
        _operationRemovedHandler = new Signal.Handler<Operation<Void>>() {
            @Override
            public void onDispatch(Operation<Void> operation) {
                onOperationRemove(operation);
            }
        };

        _operationStateChangeHandler = new Signal.Handler<Operation<Void>>() {
            @Override
            public void onDispatch(Operation<Void> operation) {
                onOperationStateChange(operation);
            }
        };

        // A finished download takes the same removal path as a plain operation. It needs its own
        // field only because download signals carry `FolioDownloadProgress` rather than `Void`.
        _downloadCompleteHandler = new Signal.Handler<Operation<FolioDownloadProgress>>() {
            @Override
            public void onDispatch(Operation<FolioDownloadProgress> operation) {
                onOperationRemove(operation);
            }
        };

        _downloadStateChangeHandler = new Signal.Handler<Operation<FolioDownloadProgress>>() {
            @Override
            public void onDispatch(Operation<FolioDownloadProgress> operation) {
                onOperationStateChange(operation);
            }
        };

        _downloadProgressHandler = new Signal.Handler<Operation<FolioDownloadProgress>>() {
            // Last per-mille value sent. This single handler object is added to every download's
            // progress signal, so the value is compared across all downloads, not per download.
            private int _lastProgress = -1;
            @Override
            public void onDispatch(Operation<FolioDownloadProgress> operation) {
                try {
                    FolioDownloadProgress folioDownloadProgress = operation.getProgress();
                    // convert double to int, with one decimal point for percentage
                    int p = (int) (folioDownloadProgress.getBytesDownloaded() * 1000.0 / folioDownloadProgress
                            .getTotalBytes());

                    if (p != _lastProgress) {
                        // The value is recorded before the JSON is built, so if building fails,
                        // the same value is not retried.
                        _lastProgress = p;

                        JSONObject update = new JSONObject();
                        update.put("step", getDownloadStep(operation));
                        update.put("progress", normalizeProgress(folioDownloadProgress));
                        // The update goes to this transaction's own path and carries the coarse
                        // step alongside the percentage.
                        TransactionApi.this.sendTransactionUpdate(update, operation);
                    }
                } catch (JSONException e) {
                    DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
                }
            }
        };
    }

    @Override
    protected JSONObject getInitJson() {
        // Returns null if any JSON put fails, discarding the entries already built.
        JSONObject result = null;
        try {
            result = new JSONObject();
            result.put("path", getName());
            JSONObject data = new JSONObject();
            JSONArray array = new JSONArray();
            // Only operations owned by a `Folio` are listed. Those same operations are also
            // tracked and subscribed, so their later signals reach JavaScript.
            for (Operation<?> operation : _operationManager.getCurrentOperations().values()) {
                OperationOwner owner = operation.getOwner();
                if ((owner != null) && (owner instanceof Folio)) {
                    Folio folio = (Folio) owner;
                    // Each entry combines the property set from `getOperationPropsJSON` with the
                    // id, the owning folio id and the type string from `getOperationType`.
                    JSONObject transactionData = getOperationPropsJSON(operation);
                    transactionData.put("id", operation.getId());
                    transactionData.put("folio", folio.getId());
                    transactionData.put("type", getOperationType(operation));
                    array.put(transactionData);
                    // Track the operation and subscribe to its signals so the handlers can be released when it is done.
                    registerSignalHandler(operation.getId(), operation);
                }
            }
            // Resulting shape: {"path":"transactionManager","update":{"_allTransactions":[...]}}.
            data.put("_allTransactions", array);
            result.put("update", data);
        } catch (JSONException e) {
            result = null;
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void add(JsApiAction action) {
        // check action type
        try {
            JSONObject data = action.data;
            Operation<FolioDownloadProgress> folioOperation = null;
            Operation<Void> operation = null;
            // `type` and `id` are required: `getString` throws `JSONException`, which is logged
            // below and sends nothing back. `folio` is optional, and an unknown folio id leaves
            // `folio` null.
            String type = data.getString("type");
            String id = data.getString("id");
            String folioId = data.optString("folio");
            Folio folio = null;
            if (!Strings.isNullOrEmpty(folioId)) {
                folio = _libraryModel.getFolios().get(folioId);
            }

            // Library-wide state-changing transactions are created only when the model has no
            // current state-changing operation. Folio transactions ask the folio instead, and
            // previews and views are not gated at all.
            if (type.equals("LibraryUpdateTransaction")) {
                if (_libraryModel.getCurrentStateChangingOperation() == null) {
                    operation = _libraryOperationFactory.createUpdate(id, _libraryModel);
                }
            } else if (type.equals("PreviewImageTransaction")) {
                if (folio != null) {
                    // Absent values default to false and 0, so a request without `isPortrait`
                    // loads the landscape preview.
                    boolean isPortrait = action.data.optBoolean("isPortrait");
                    int width = action.data.optInt("width");
                    int height = action.data.optInt("height");
                    operation = _libraryOperationFactory.createLoadPreview(id, folio,
                            isPortrait ? Orientation.PORTRAIT : Orientation.LANDSCAPE, width, height);
                }
            } else if (type.equals("DownloadTransaction")) {
                if ((folio != null) && folio.isNewStateChangingOperationAllowed()) {
                    folioOperation = _libraryOperationFactory.createFolioDownload(id, folio);
                }
            } else if (type.equals("ViewTransaction")) {
                if (folio != null) {
                    operation = _libraryOperationFactory.createViewFolio(id, folio);
                }
            } else if (type.equals("UpdateTransaction")) {
                if ((folio != null) && folio.isNewStateChangingOperationAllowed()) {
                    folioOperation = _libraryOperationFactory.createFolioUpdate(id, folio);
                }
            } else if (type.equals("ArchiveTransaction")) {
                if ((folio != null) && folio.isNewStateChangingOperationAllowed()) {
                    operation = _libraryOperationFactory.createFolioArchive(id, folio);
                }
            } else if (type.equals("PurchaseTransaction")) {
                if ((folio != null) && folio.isNewStateChangingOperationAllowed()) {
                    // A purchase needs the current activity to be a `LibraryActivity`. Otherwise
                    // no operation is created and the transaction is removed below.
                    Activity activity = MainApplication.getCurrentActivity();
                    if (activity instanceof LibraryActivity) {
                        operation = _libraryOperationFactory.createFolioPurchase(id, folio,
                                (LibraryActivity) activity);
                    }
                }
            } else if (type.equals("UserSigninTransaction")) {
                if (_libraryModel.getCurrentStateChangingOperation() == null) {
                    String username = action.data.optString("username");
                    String password = action.data.optString("password");
                    String token = action.data.optString("token");
                    operation = _libraryOperationFactory.createSignIn(id, username, password, token);
                }
            } else if (type.equals("UserSignoutTransaction")) {
                if (_libraryModel.getCurrentStateChangingOperation() == null) {
                    operation = _libraryOperationFactory.createSignOut(id);
                }
            } else if (type.equals("FolioInfoTransaction")) {
                if (_libraryModel.getCurrentStateChangingOperation() == null) {
                    String productId = action.data.optString("productId");
                    // The product id is passed on even when absent, in which case `optString`
                    // yields an empty string.
                    operation = _libraryOperationFactory.createGetFolioInfo(id, productId, _libraryModel);
                }
            } else {
                // An unrecognized type creates nothing and so also ends in the remove signal
                // below.
                DpsLog.w(DpsLogCategory.JS_BRIDGE, "Warning: transaction type received from javascript is not recognized");
            }

            //If any operation is initiated
            if ((folioOperation != null) || (operation != null)) {
                if (folioOperation != null) {
                    // The double cast changes only the static type; the same download object is
                    // registered.
                    operation = (Operation<Void>) (Operation<?>) folioOperation;
                }

                // The operation is registered and announced but not started; JavaScript must send
                // a "start" call for it. Registering first means the other mediators receive the
                // add before the first property update.
                registerOperation(id, operation, data);
                sendOperationProperties(operation);

            } else {
                // The operation could not be created, so send a remove signal for its id.
                sendRemoveSignal(id);
            }
        } catch (JSONException e) {
            // A missing type or id ends here, and in that case no remove signal is sent.
            DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Method not found on add action");
        }
    }

    @Override
    protected void call(JsApiAction action) {
        try {
            // extract the operation id from the path transactionManager._allTransactions['<id>']
            int beginIndex = "transactionManager._allTransactions['".length();
            int endIndex = action.path.length() - "']".length();
            String operationId = action.path.substring(beginIndex, endIndex);
            Operation<?> operation = _allOperations.get(operationId);
            // An absent "method" throws and is logged below. A method name matching no branch is
            // ignored without a log.
            String method = action.data.getString("method");

            if((operation != null) && (method != null)) {
                if(method.equals("start")) {
                    try {
                        // Runs the operation on the injected background executor; a repeated start
                        // is only logged.
                        operation.start(_executor);
                    } catch(Operation.DoubleStartException exc) {
                        DpsLog.w(DpsLogCategory.JS_BRIDGE, exc, "Unexpected double start");
                    }
                } else if (method.equals("pause")) {
                    // `pause`, `resume`, `cancel` and `suspend` report refusal by returning false,
                    // which is only logged. Any resulting state change reaches JavaScript through
                    // the state-change signal, not from here.
                    if (!operation.pause()) {
                        DpsLog.w(DpsLogCategory.JS_BRIDGE, "pause failed, operation id =%s", operationId);
                    }
                } else if (method.equals("resume")) {
                    if (!operation.resume()) {
                        DpsLog.w(DpsLogCategory.JS_BRIDGE, "resume failed, operation id =%s", operationId);
                    }
                } else if (method.equals("cancel")) {
                    if (!operation.cancel()) {
                        DpsLog.w(DpsLogCategory.JS_BRIDGE, "cancel failed, operation id =%s", operationId);
                    }
                } else if(method.equals("suspend")) {
                    if (!operation.suspend()) {
                        DpsLog.w(DpsLogCategory.JS_BRIDGE, "suspend failed, operation id =%s", operationId);
                    }
                }
            } else {
                DpsLog.w(DpsLogCategory.JS_BRIDGE,
                         "Warning: the opertion id or method received from javascript is not " +
                         "recognized by native viewer");
            }
        } catch (JSONException e) {
            DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Method not found on call action");
        }
    }


    @SuppressWarnings({"unchecked", "rawtypes"})
    protected void registerSignalHandler(final String id, final Operation<?> op) {
        // An existing entry under the same id is replaced; the earlier operation keeps whatever
        // handlers it had.
        _allOperations.put(id, op);

        // Downloads get the three download handlers, including progress. Every other operation
        // gets only the removal and state handlers, so it never sends progress updates.
        if (op instanceof BaseFolioDownload) {
            BaseFolioDownload operation = (BaseFolioDownload) op;

            // Listen to download finished/failed
            operation.getRemovedSignal().add(_downloadCompleteHandler);

            // Listen to download state changes
            operation.getStateChangeSignal().add(_downloadStateChangeHandler);

            // Listen to download progress changes
            operation.getProgressSignal().add(_downloadProgressHandler);

        } else {
            // The raw cast lets the `Void`-typed handler sit on a signal of any operation type;
            // the handler only passes the operation along.
            op.getRemovedSignal().add((Signal.Handler) _operationRemovedHandler);

            // Listen to transaction state changes
            op.getStateChangeSignal().add((Signal.Handler) _operationStateChangeHandler);
        }

    }

    protected void registerOperation(final String id, final Operation<?> op, JSONObject actionData)
            throws JSONException {

        registerSignalHandler(id,op);
        // `getInitJson` tracks operations through `registerSignalHandler` directly. `add` always
        // passes its action data, which `sendTransactionAdd` relays to the other mediators.
        if (actionData != null) {
            sendTransactionAdd(actionData);
        }
    }

    private void sendOperationProperties(Operation<?> operation) {
        try {
            // A JSON error is only logged, leaving JavaScript without the initial properties.
            sendTransactionUpdate(getOperationPropsJSON(operation), operation);
        } catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
        }
    }

    private JSONObject getOperationPropsJSON(Operation<?> operation) {
        JSONObject opJSON = new JSONObject();
        // A null operation yields an empty object, and a JSON error keeps the keys already put.
        if (operation != null) {
            try {
                opJSON.put("isCancelable", operation.isCancelable());
                opJSON.put("isPausable", operation.isPausable());
                opJSON.put("isDeterminate", operation.isDeterminate());
                opJSON.put("state", getOperationState(operation));

                if (operation instanceof BaseFolioDownload) {
                    BaseFolioDownload dlop = (BaseFolioDownload) operation;
                    opJSON.put("step", getDownloadStep(dlop));
                    // The cast relies on a `BaseFolioDownload` reporting its progress as
                    // `FolioDownloadProgress`.
                    opJSON.put("progress", normalizeProgress((FolioDownloadProgress) operation.getProgress()));
                }
            } catch (JSONException e) {
                DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
            }
        }
        return opJSON;
    }

    private void operationComplete(final Operation<?> operation) {
        // The id is dropped first, so later `call` actions for it are ignored even if the JSON
        // below fails.
        _allOperations.remove(operation.getId());

        try {
            Throwable throwable = operation.getThrowable();
            // The error update is sent before the remove signal, so JavaScript receives the code
            // before dropping the transaction. An operation without a throwable gets only the
            // remove signal.
            if (throwable != null) {
                JSONObject error = new JSONObject();
                if (throwable instanceof ViewerException) {
                    error.put("code", getErrorCode((ViewerException) throwable));
                }
                else {
                    error.put("code", getGenericErrorCode(throwable));
                }
                JSONObject data = new JSONObject();
                data.put("error", error);
                sendTransactionUpdate(data, operation);
            }
            sendRemoveSignal(operation.getId());
        } catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
        }
    }

    private void sendRemoveSignal(String id) {
        try {
            JSONObject data = new JSONObject();
            data.put("remove", id);
            // Sent on the collection path as {"remove": id}, unlike per-transaction updates, which
            // use "_allTransactions['<id>']".
            sendUpdate(data, "_allTransactions");
        } catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
        }
    }

    private void onOperationStateChange(Operation<?> operation) {
        DpsLog.d(DpsLogCategory.JS_BRIDGE, "operationStateChange, %s", operation.getState());
        try {
            JSONObject data = new JSONObject();
            data.put("state", getOperationState(operation));
            // Extra fields depend on the operation class: a preview adds its image path, a
            // download adds its step, and a completed folio-info lookup with a folio adds a
            // one-element array holding that folio's id.
            if(operation instanceof LoadPreview) {
                LoadPreview loadPreview = (LoadPreview) operation;
                data.put("previewImageURL", loadPreview.getPreviewImagePath());
            } else if(operation instanceof BaseFolioDownload) {
                BaseFolioDownload dlop = (BaseFolioDownload) operation;
                data.put("step", getDownloadStep(dlop));
            } else if (operation instanceof GetFolioInfo) {
                if (operation.getState().equals(OperationState.COMPLETED) &&
                    (((GetFolioInfo) operation).getFolio() != null))
                {
                    JSONArray folios = new JSONArray();
                    Folio folio = ((GetFolioInfo) operation).getFolio();
                    folios.put(folio.getId());
                    data.put("folios", folios);
                }
            }

            sendTransactionUpdate(data, operation);
        } catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void onOperationRemove(Operation<?> operation) {
        DpsLog.d(DpsLogCategory.JS_BRIDGE, "operation[%s] removed", operation.getId());

        if (operation instanceof BaseFolioDownload) {
            BaseFolioDownload folioOperation = (BaseFolioDownload) operation;

            // Handlers stay attached when the operation failed without a terminal failure, so its
            // later signals still reach JavaScript. `operationComplete` runs in every case,
            // dropping the id from `_allOperations` and sending the remove signal.
            if((folioOperation.getState() != OperationState.FAILED) || folioOperation.isFailureTerminal()) {
                folioOperation.getRemovedSignal().remove(_downloadCompleteHandler);
                folioOperation.getProgressSignal().remove(_downloadProgressHandler);
                folioOperation.getStateChangeSignal().remove(_downloadStateChangeHandler);
            }
        } else if((operation.getState() != OperationState.FAILED) || operation.isFailureTerminal()) {
            operation.getRemovedSignal().remove((Signal.Handler) _operationRemovedHandler);
            operation.getStateChangeSignal().remove((Signal.Handler) _operationStateChangeHandler);
        }
        operationComplete(operation);
    }

    private void sendTransactionUpdate(JSONObject update, Operation<?> operation) throws JSONException {

        JSONObject data = new JSONObject();
        data.put("update", update);
        // Example: id "abc" gives the path "_allTransactions['abc']" with the payload {"update":
        // {...}}.
        String path = "_allTransactions['" + operation.getId() + "']";
        sendUpdate(data, path);
    }

    private void sendTransactionAdd(JSONObject data) throws JSONException {

        // Nothing is sent while inactive, and adds made during that time are not queued.
        if(_active) {
            String id = data.getString("id");
            String senderId = null;
            String[] result = null;
            // Ids not starting with "Native-" are read as "<sender>-<rest>": "abc-12" gives sender
            // "abc", and the mediator with that id is skipped. "Native-" ids go to every mediator.
            if(!id.startsWith("Native-") && (result = id.split("-")) != null && result.length > 0) {
                senderId = result[0];
            }
            for (JsApiMediator mediator : _mediators) {
                DpsLog.d(DpsLogCategory.JS_BRIDGE,
                         "TransactionManager.sendTransactionAdd, message.id=%s, mediatorId=%s",
                         (senderId != null ? senderId : "null"), mediator.getId());
                if ((senderId == null) || (!(senderId.equals(mediator.getId())))) {
                    JSONArray array = new JSONArray();
                    array.put(data);
                    JSONObject update = new JSONObject();
                    update.put("add", array);
                    // Each mediator gets its own one-element "add" array under the full path,
                    // including the service name.
                    mediator.sendJsonUpdate(update, getName() + "._allTransactions");
                }
            }
        }
    }

    /**
     * Returns the download progress as a percentage.
     *
     * @param folioDownloadProgress FolioDownloadProgress
     * @return normalized progress
     */
    private float normalizeProgress(FolioDownloadProgress folioDownloadProgress) {
        double totalBytes = folioDownloadProgress.getTotalBytes();
        // Example: 512 of 2048 bytes gives 25.0. The result stays between 0 and 100 while the
        // downloaded bytes do not exceed the total.
        return (float) (folioDownloadProgress.getBytesDownloaded() / totalBytes * 100);
    }

    private int getOperationState(Operation<?> operation) {

        // A state matching no branch keeps this default of 0, the same code as `INITIALIZED`.
        int r = 0;

        OperationState state;

        state = operation.getState();

        if(state == OperationState.INITIALIZED) {
            r = 0;
        } else if(state == OperationState.PAUSED) {
            // paused is reported as in progress
            r = 100;
        } else if(state == OperationState.ACTIVE) {
            r = 200;
        } else if(state == OperationState.COMPLETED) {
            r = 400;
        } else if(state == OperationState.FAILED) {
            // Non-download failures report -100; a failed download instead reports the same 100 as
            // a paused operation.
            r = -100;
            if (operation instanceof BaseFolioDownload) {
                // a failed download is reported as in progress
                r = 100;
            }

        } else if(state == OperationState.CANCELLED) {
            // cancel and suspend are both reported as cancelled
            r = -1;
        } else if(state == OperationState.SUSPENDED) {
            r = -1;
        }
        
        return r;
    }

    private int getDownloadStep(Operation<FolioDownloadProgress> operation) {
        int step;

        FolioDownloadProgress.State folioDownloadProgressState = operation.getProgress().getState();

        // Relies on the declaration order of `FolioDownloadProgress.State`: states before
        // `DOWNLOADING` give 0, `DOWNLOADING` gives 1, and later ones give 2. Reordering the enum
        // changes the steps sent.
        if(folioDownloadProgressState.ordinal() < FolioDownloadProgress.State.DOWNLOADING.ordinal()) {
            step = 0;
        } else if(folioDownloadProgressState.ordinal() > FolioDownloadProgress.State.DOWNLOADING.ordinal()) {
            step = 2;
        } else {
            step = 1;
        }

        return step;
    }

    private String getOperationType(Operation<?> operation) {
        // Checked in order, and the first `instanceof` match wins; an operation of no listed class
        // yields "". Only `getInitJson` uses this.
        return operation instanceof FolioDownload ? "DownloadTransaction"
                                                   : operation instanceof FolioUpdate ? "UpdateTransaction"
                                                                                       : operation instanceof LoadPreview ? "PreviewImageTransaction"
                                                                                                                           : operation instanceof LibraryUpdate ? "LibraryUpdateTransaction"
                                                                                                                                                                 : operation instanceof ViewFolio ? "ViewTransaction"
                                                                                                                                                                                                   : operation instanceof FolioArchive ? "ArchiveTransaction"
                                                                                                                                                                                                                                       : operation instanceof FolioPurchase ? "PurchaseTransaction"
                                                                                                                                                                                                                                                                           : operation instanceof GetFolioInfo ? "FolioInfoTransaction"
                                                                                                                                                                                                                                                                                                              : "";
    }

    private int getGenericErrorCode(Throwable ex) {
        // `UnknownHostException` maps to -100, the same code `getErrorCode` gives
        // `NetworkUnavailableException`; every other non-viewer throwable gives -900.
        return ex instanceof UnknownHostException ? -100
                                                   : -900;
    }

    private int getErrorCode(ViewerException ex) {
        int theErrorCode;

        // The first matching `instanceof` branch wins, so a subclass of a class tested earlier in
        // this chain gets the earlier class's code.
        if (ex instanceof DistributionException) {
            ViewerExceptionCode errorCode = ex.getErrorCode();
            // Distribution failures split by error code into -150, -510 and, for any other code,
            // -110.
            if (errorCode == ViewerExceptionCode.INVALID_TICKET) {
                theErrorCode = -150;
            } else if ((errorCode == ViewerExceptionCode.BAD_RESPONSE) ||
                       (errorCode == ViewerExceptionCode.UNEXPECTED_CONTENT_TYPE)) {
                theErrorCode = -510;
            } else {
                theErrorCode = -110;
            }
        } else if (ex instanceof FolioDownloadException) {
            // Both space and storage codes give -500, both version codes give -400, and any
            // unlisted code gives -900.
            switch (ex.getErrorCode()) {
                case DOWNLOAD_COMPLETE_NOT_ACCEPTED:
                    theErrorCode = -100;
                    break;

                case ENTITLEMENT_VERIFICATION_FAILED:
                    theErrorCode = -150;
                    break;

                case DOWNLOAD_VERIFICATION_FAILED:
                    theErrorCode = -300;
                    break;

                case NOT_ENOUGH_SPACE_TO_DOWNLOAD:
                    theErrorCode = -500;
                    break;

                case EXTERNAL_STORAGE_ERROR:
                    theErrorCode = -500;
                    break;

                case FOLIO_FORMAT_VERSION_NOT_SUPPORTED:
                    theErrorCode = -400;
                    break;

                case SD_FILESYSTEM_ERROR:
                    theErrorCode = -500;
                    break;

                case APP_VERSION_NOT_SUPPORTED:
                    theErrorCode = -400;
                    break;

                default:
                    theErrorCode = -900;
                    break;
            }
        } else if (ex instanceof EntitlementException) {
            // Only invalid credentials get -150, the same code as an invalid ticket; every other
            // entitlement code gives -900.
            switch (ex.getErrorCode()) {
                case INVALID_CREDENTIALS:
                    theErrorCode = -150;
                    break;

                default:
                    theErrorCode = -900;
                    break;
            }
        } else if (ex instanceof ManifestRetrievalFailedException) {
            theErrorCode = -510;
        } else if (ex instanceof MetadataRetrievalFailedException) {
            theErrorCode = -510;
        } else if (ex instanceof NetworkUnavailableException) {
            theErrorCode = -100;
        } else if (ex instanceof OperationException) {
            theErrorCode = -900;
        } else if (ex instanceof PurchasingException) {
            theErrorCode = -210;
        } else if (ex instanceof SectionDownloadException) {
            theErrorCode = -510;
        } else if (ex instanceof PartDownloadException) {
            theErrorCode = -510;
        } else {
            // Any other viewer exception gives -900, the same code as a plain
            // `OperationException`.
            theErrorCode = -900;
        }

        return theErrorCode;
    }
}
