/*
 * Holds the client's in-memory view of the library: folios and subscriptions are read lazily from
 * their DAOs into signaling maps, and the operations currently running are tracked by id. At most
 * one state-changing operation runs at a time; registerOperation hands it the current
 * ModificationKey, and the key-checking mutators only accept that key. When the operation
 * completes, the key is replaced, so older keys stop working. update, signIn, signOut and
 * subscribe only start a new operation when no state-changing one is registered. Changes to
 * currentStateChangingOperation, isSignedIn and isCurrentlySubscribed are published as
 * PropertyChange lists on _changedSignal.
 */
package com.evlaria.vector.free01.library.model;

import com.evlaria.vector.free01.auth.AuthenticationProvider;
import com.evlaria.vector.free01.configuration.SettingsService;
import com.evlaria.vector.free01.debug.log.DpsLog;
import com.evlaria.vector.free01.debug.log.DpsLogCategory;
import com.evlaria.vector.free01.library.operation.LibraryUpdate;
import com.evlaria.vector.free01.library.operation.Operation;
import com.evlaria.vector.free01.library.operation.OperationFactory;
import com.evlaria.vector.free01.library.operation.OperationOwner;
import com.evlaria.vector.free01.library.operation.SignIn;
import com.evlaria.vector.free01.library.operation.SignOut;
import com.evlaria.vector.free01.library.operation.Subscribe;
import com.evlaria.vector.free01.model.Folio;
import com.evlaria.vector.free01.model.FolioFactory;
import com.evlaria.vector.free01.model.PropertyChange;
import com.evlaria.vector.free01.model.Subscription;
import com.evlaria.vector.free01.persistence.PersistenceManager;
import com.evlaria.vector.free01.purchasing.PurchasingService;
import com.evlaria.vector.free01.signal.Signal;
import com.evlaria.vector.free01.signal.SignalFactory;
import com.evlaria.vector.free01.signal.collection.SignalingHashMap;
import com.evlaria.vector.free01.signal.collection.SignalingMap;
import com.evlaria.vector.free01.utils.AssetUtils;
import com.evlaria.vector.free01.utils.ModificationKey;
import com.evlaria.vector.free01.utils.concurrent.BackgroundExecutor;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * LibraryModel
 * <p/>
 * This represents all of the information on the client about the shared library: folios, subscriptions and
 * the operations currently running against it. Folios and subscriptions are loaded lazily from the database.
 */
@Singleton
public class LibraryModel implements OperationOwner {
    @Inject FolioFactory _folioFactory;
    @Inject OperationFactory _operationFactory;
    @Inject BackgroundExecutor _executor;
    @Inject SignalFactory _signalFactory;
    @Inject PersistenceManager _persistenceManager;
    @Inject AssetUtils _assetUtils;
    @Inject SettingsService _settingsService;

    /**
     * Compared by identity in validateKey, and replaced with a fresh instance in
     * operationComplete, so a key held by a finished operation no longer validates.
     */
    protected ModificationKey _modificationKey = new ModificationKey();
    /**
     * Holds every registered operation by its id, state-changing or not; entries are removed in
     * operationComplete.
     */
    protected final SignalingHashMap<String, Operation<?>> _currentOperations = new SignalingHashMap<String, Operation<?>>();
    /**
     * Set and cleared only inside synchronized registerOperation and operationComplete; a second
     * state-changing registration throws instead of replacing it.
     */
    protected Operation<?> _currentStateChangingOperation = null;

    /**
     * These flags also serve as lock objects, and getAndSet(true) lets only the first caller
     * inside the lock run the load.
     */
    private AtomicBoolean _haveLoadedFolios = new AtomicBoolean(false);
    protected AtomicBoolean _haveLoadedSubscriptions = new AtomicBoolean(false);

    private final SignalingHashMap<String, Folio> _folios = new SignalingHashMap<String, Folio>();
    private final SignalingHashMap<Subscription.SubscriptionHashKey, Subscription> _subscriptions = new SignalingHashMap<Subscription.SubscriptionHashKey, Subscription>();
    private String _serverLastModifiedDate = null;

    private Subscription _activeSubscription = null;

    /**
     * Falls back to the raw _folios map if an SQLException escapes the loader, so callers always
     * get a map, possibly an incomplete one.
     */
    public SignalingMap<String, Folio> getFolios() {
        SignalingHashMap<String, Folio> returnFolios = _folios;
        try {
            returnFolios = _getFolios();
        }
        catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem accessing the Database");
        }

        return returnFolios;
    }

    private SignalingHashMap<String, Folio> _getFolios() throws SQLException {
        // Locks on the flag so only one thread loads. A load that throws keeps the rows read
        // before the error and is tried again on the next call.
        synchronized (_haveLoadedFolios) {
            // The inner lock on this serializes the DAO reads with the mutators, which also write
            // to the maps while holding this.
            if (!_haveLoadedFolios.getAndSet(true))
                synchronized (this) {
                    try {
                        for (Folio folio : Folio.getDao())
                            _folios.put(folio.getId(), folio);
                    }
                    catch (SQLException e) {
                        DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem accessing the Database");
                        // Clearing the flag makes the next call run the load again; rows already
                        // put stay in the map and are overwritten by id.
                        _haveLoadedFolios.set(false);
                    }
                }
        }

        return _folios;
    }

    public SignalingMap<Subscription.SubscriptionHashKey, Subscription> getSubscriptions() {
        return _getSubscriptions();
    }

    /**
     * Unlike the folio loader, an SQLException here leaves the flag set, so later calls return
     * whatever was read and do not retry.
     */
    private SignalingHashMap<Subscription.SubscriptionHashKey, Subscription> _getSubscriptions() {
        synchronized (_haveLoadedSubscriptions) {
            if (!_haveLoadedSubscriptions.getAndSet(true))
                try {
                    synchronized (this) {
                        for (Subscription subscription : Subscription.getDao())
                            _subscriptions.put(subscription.getHashKey(), subscription);

                        // This call re-enters _getSubscriptions on the same thread; the flag is
                        // already true and both monitors are reentrant, so it returns the map
                        // without loading again.
                        refreshIsCurrentlySubscribed();
                    }
                }
                catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem accessing the Database");
                }
        }

        return _subscriptions;
    }

    /**
     * Single outgoing change signal for the model, created in the constructor from the injected
     * SignalFactory.
     */
    private final SignalFactory.SignalImpl<List<PropertyChange<LibraryModel>>> _changedSignal;

    public Signal<List<PropertyChange<LibraryModel>>> getChangedSignal() {
        return _changedSignal;
    }

    /**
     * Collecting into a HashMap first means that if the list has duplicate ids, the later folio
     * wins. Folios are loaded from the database before merging, so added entries overlay the
     * stored ones.
     */
    public void addFolios(ModificationKey key,
                          List<Folio> folios) {

        if (!validateKey(key))
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");

        try {
            final Map<String, Folio> folioMap = new HashMap<String, Folio>();
            for (Folio folio : folios)
                folioMap.put(folio.getId(), folio);

            SignalingHashMap<String, Folio> folioMapFromDb = _getFolios();
            synchronized (this) {
                folioMapFromDb.putAll(folioMap);
            }
        }
        catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem accessing the Database");
        }
    }

    /**
     * Accepts the model's key or, failing that, a key that every listed folio validates. For
     * example, if the second folio rejects the key, the loop stops with false and the call throws.
     * An empty list with a wrong model key also throws, because the flag never becomes true.
     */
    public void removeFolios(ModificationKey key, List<Folio> folios) {
        // Need to check if this key is valid or if the keys from the folios have been given
        boolean foliosKeyValid = validateKey(key);
        if (!foliosKeyValid) {
            for (Folio folio : folios) {
                foliosKeyValid = folio.validateKey(key);
                if (!foliosKeyValid) break;
            }
        }

        if (!foliosKeyValid)
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");

        try {
            List<String> folioIds = new ArrayList<String>();
            for (Folio folio : folios)
                folioIds.add(folio.getId());

            SignalingHashMap<String, Folio> folioMapFromDb = _getFolios();
            synchronized (this) {
                folioMapFromDb.removeAll(folioIds);
            }
        }
        catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem accessing the Database");
        }

    }

    /**
     * Same key rule as addFolios; entries with equal hash keys collapse to the last one in the
     * list.
     */
    public void addSubscriptions(ModificationKey key,
                                 List<Subscription> subscriptions) {

        if (!validateKey(key))
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");

        final Map<Subscription.SubscriptionHashKey, Subscription> subscriptionMap = new HashMap<Subscription.SubscriptionHashKey, Subscription>();
        for (Subscription subscription : subscriptions)
            subscriptionMap.put(subscription.getHashKey(), subscription);

        SignalingHashMap<Subscription.SubscriptionHashKey, Subscription> subscriptionMapFromMemory = _getSubscriptions();
        synchronized (this) {
            subscriptionMapFromMemory.putAll(subscriptionMap);

            // Runs with the model lock held, so refresh re-enters the lock, and any
            // isCurrentlySubscribed dispatch it makes happens before this lock is released.
            refreshIsCurrentlySubscribed();
        }
    }

    public void removeSubscriptions(ModificationKey key, List<Subscription> subscriptions) {
        if (!validateKey(key))
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");

        List<Subscription.SubscriptionHashKey> subscriptionHashKeys = new ArrayList<Subscription.SubscriptionHashKey>();
        for (Subscription subscription : subscriptions)
            subscriptionHashKeys.add(subscription.getHashKey());

        SignalingHashMap<Subscription.SubscriptionHashKey, Subscription> libSubscriptions = _getSubscriptions();
        synchronized (this) {
            libSubscriptions.removeAll(subscriptionHashKeys);

            refreshIsCurrentlySubscribed();
        }
    }

    /**
     * Returns null if a state-changing operation is already registered or the start fails with a
     * double start; otherwise it returns the running update.
     */
    public LibraryUpdate update() {
        final Operation<?> stateOperation = getCurrentStateChangingOperation();
        if (stateOperation != null) return null;

        final LibraryUpdate update = _operationFactory.createUpdate(this);

        try {
            update.start(_executor);
        }
        catch (Operation.DoubleStartException e) {
            DpsLog.w(DpsLogCategory.MODEL, e, "Unexpected double start");
            return null;
        }

        return update;
    }

    public SignIn signIn(String username, String password) {
        final Operation<?> stateOperation = getCurrentStateChangingOperation();
        if (stateOperation != null) return null;

        // The third argument is passed as null; signIn follows the same null-on-busy rule as
        // update.
        final SignIn signIn = _operationFactory.createSignIn(username, password, null);

        try {
            signIn.start(_executor);
        }
        catch (Operation.DoubleStartException e) {
            DpsLog.w(DpsLogCategory.MODEL, e, "Unexpected double start");
            return null;
        }

        return signIn;
    }

    /**
     * If a LibraryUpdate holds the state slot, it is cancelled and sign-out is queued to run once
     * the update is removed, and this call returns null. If another kind of state-changing
     * operation is running, nothing happens and null is returned.
     */
    public SignOut signOut() {
        final Operation<?> stateOperation = getCurrentStateChangingOperation();
        SignOut signOut = null;
        if (stateOperation == null) {
            signOut = _signOut();
        }
        else if (stateOperation instanceof LibraryUpdate) {
            ((LibraryUpdate) stateOperation).getRemovedSignal().addOnce(_chainedSignOutHandler);

            stateOperation.cancel();
        }

        return signOut;
    }

    private SignOut _signOut() {
        final Operation<?> stateOperation = getCurrentStateChangingOperation();
        if (stateOperation != null) return null;

        final SignOut signOut = _operationFactory.createSignOut();

        try {
            signOut.start(_executor);
        }
        catch (Operation.DoubleStartException e) {
            DpsLog.w(DpsLogCategory.MODEL, e, "Unexpected double start");
            return null;
        }

        return signOut;
    }


    /**
     * Runs once after the cancelled update is removed. _signOut checks the state slot again, so if
     * another operation has registered in the meantime, no sign-out starts.
     */
    private final Signal.Handler<Operation<Void>> _chainedSignOutHandler =
            new Signal.Handler<Operation<Void>>() {
                @Override
                public void onDispatch(Operation<Void> token) {
                    _signOut();
                }
            };

    /**
     * Unlike the other starters, this returns the created operation even when start throws a
     * double start, and returns null only when a state-changing operation is already registered.
     */
    public Subscribe subscribe(String skuCode, PurchasingService.PurchaseResponse receipt) {
        Subscribe subscribe = null;
        if (getCurrentStateChangingOperation() == null) {
            subscribe = _operationFactory.createSubscribe(this, skuCode, receipt);

            try {
                subscribe.start(_executor);
            }
            catch (Operation.DoubleStartException e) {
                DpsLog.w(DpsLogCategory.MODEL, e, "Unexpected double start");
            }
        }

        return subscribe;
    }

    /**
     * _modificationKey is never null, so a null argument never validates; only the exact current
     * instance does.
     */
    public synchronized boolean validateKey(ModificationKey modificationKey) {
        return modificationKey == _modificationKey;
    }

    public synchronized Operation<?> getCurrentStateChangingOperation() {
        return _currentStateChangingOperation;
    }

    /**
     * Only a state-changing operation receives the key. The change list is built while the lock is
     * held and dispatched before the method returns, still under the lock.
     */
    @Override
    public synchronized void registerOperation(Operation<?> operation) {
        List<PropertyChange<LibraryModel>> changeList = null;
        if (operation.isStateChanging()) {
            if (_currentStateChangingOperation != null)
                throw new IllegalArgumentException("Cannot add a StateChanging Operation when one already exists");
            _currentStateChangingOperation = operation;
            operation.provideKey(_modificationKey);
            changeList = PropertyChange.createList(this, "currentStateChangingOperation", null, _currentStateChangingOperation);
        }
        _currentOperations.put(operation.getId(), operation);
        if (changeList != null)
            _changedSignal.dispatch(changeList);
    }

    /**
     * Operations that are not state-changing are just dropped from the map. Completing the
     * state-changing one clears the slot, replaces the key and dispatches the old operation to
     * null.
     */
    @Override
    public synchronized void operationComplete(Operation<?> operation) {
        _currentOperations.remove(operation.getId());
        if (_currentStateChangingOperation == operation) {
            _currentStateChangingOperation = null;
            _modificationKey = new ModificationKey();
            List<PropertyChange<LibraryModel>> changeList = PropertyChange.createList(this, "currentStateChangingOperation", operation, null);
            _changedSignal.dispatch(changeList);
        }
    }

    public synchronized String getServerLastModifiedDate() {
        return _serverLastModifiedDate;
    }

    public void setServerLastModifiedDate(ModificationKey modificationKey, String serverLastModifiedDate) {
        if (!validateKey(modificationKey))
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");

        synchronized (this) {
            _serverLastModifiedDate = serverLastModifiedDate;
        }
    }

    /**
     * Its authentication-changed signal feeds _authenticationChangedHandler, and isSignedIn reads
     * it directly.
     */
    final AuthenticationProvider _authenticationProvider;

    private final Signal.Handler<Boolean> _authenticationChangedHandler =
            new Signal.Handler<Boolean>() {
                @Override
                public void onDispatch(Boolean isAuthenticated) {
                    // Unboxing throws if the signal dispatches null. The old value is reported as
                    // the opposite of the new one.
                    final boolean authenticated = isAuthenticated;
                    _changedSignal.dispatch(PropertyChange.createList(LibraryModel.this, "isSignedIn", !authenticated, authenticated));
                }
            };

    @Inject
    public LibraryModel(SignalFactory signalFactory, AuthenticationProvider authenticationProvider) {
        _changedSignal = signalFactory.createSignal();
        _authenticationProvider = authenticationProvider;
        _authenticationProvider.getAuthenticationChangedSignal().add(_authenticationChangedHandler);
    }

    public boolean isSignedIn() {
        return _authenticationProvider.isAuthenticated();
    }


    /*
        Indicates whether there is an active subscription, loading the subscriptions first if
        they have not been loaded yet.  The value changes when an active subscription is added,
        or when the active subscription is removed or gets an end date.
     */
    public boolean isCurrentlySubscribed() {
        // The loader calls refreshIsCurrentlySubscribed, which sets _activeSubscription before
        // this check reads it.
        if (!_haveLoadedSubscriptions.get())
            _getSubscriptions();

        return _activeSubscription != null;
    }

    /**
     * Picks the first subscription without an end date, in HashMap iteration order, so the choice
     * among several open subscriptions is unspecified. changed is set only on a null to non-null
     * or non-null to null transition. For example, switching from open subscription A to open
     * subscription B moves the handler from A to B but dispatches nothing.
     */
    private void refreshIsCurrentlySubscribed() {
        final SignalingHashMap<Subscription.SubscriptionHashKey, Subscription> subs = _getSubscriptions();
        boolean nowCurrentlySubscribed = false;
        boolean changed = false;

        synchronized (this) {
            // A subscription without an end date counts as the active one
            Subscription s = null;
            // The scan and the handler move happen under the model lock, but the dispatch below is
            // outside this block.
            for (Subscription subscription : subs.values()) {
                if (subscription.getEndDate() == null) {
                    s = subscription;
                    break;
                }
            }
            nowCurrentlySubscribed = s != null;

            if (nowCurrentlySubscribed) {
                if (_activeSubscription != s) {
                    changed = _activeSubscription == null;
                    if (_activeSubscription != null) {
                        _activeSubscription.getChangedSignal()
                                .remove(_subscriptionChangedHandler);
                    }

                    _activeSubscription = s;
                    _activeSubscription.getChangedSignal()
                            .add(_subscriptionChangedHandler);
                }
            }
            else {
                if (_activeSubscription != null) {
                    _activeSubscription.getChangedSignal()
                            .remove(_subscriptionChangedHandler);
                    _activeSubscription = null;
                    changed = true;
                }
            }
        }

        if (changed) {
            // The old value is the negation of the new one, which holds because changed is only
            // true when activity flips.
            _changedSignal.dispatch(PropertyChange.createList(this, "isCurrentlySubscribed", !nowCurrentlySubscribed, nowCurrentlySubscribed));
        }
    }

    /**
     * Attached only to the current active subscription. Every endDate entry in a change list
     * triggers a full refresh, so a list with two such entries refreshes twice.
     */
    private final Signal.Handler<List<PropertyChange<Subscription>>> _subscriptionChangedHandler =
            new Signal.Handler<List<PropertyChange<Subscription>>>() {
                @Override
                public void onDispatch(List<PropertyChange<Subscription>> changes) {
                    for (PropertyChange<Subscription> change : changes) {
                        if (change.getPropertyName().equals("endDate"))
                            refreshIsCurrentlySubscribed();
                    }
                }
            };

    /**
     * Subscriptions are written before folios. The first SQLException stops the loop, so the
     * remaining items are not persisted.
     */
    public void persist() {
        try {
            for (Subscription subscription : _getSubscriptions().values()) {
                subscription.persist();
            }
            for (Folio folio : _getFolios().values()) {
                folio.persist();
            }
        }
        catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Error when trying to persist LibraryModel state to database");
        }
    }
}
