/*
 * Base for content records that OrmLite stores under a string id. Each record tracks a server
 * version, an installed version, an installed flag, a temp file, a root folder, at most one
 * state-changing operation and a map of all current operations. Mutators hold a read-write lock
 * and require the ModificationKey that only the current state-changing operation receives. Each
 * mutation builds PropertyChange entries, including flips of the derived
 * canDownload/canArchive/canUpdate flags, and dispatches them on _changedSignal after the lock is
 * released. _persisted records whether unsaved changes exist, and persist writes them through the
 * subclass's DAO. postConstruct must run after injection, because it creates the signal.
 */
package com.evlaria.vector.free01.model;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.evlaria.vector.free01.MainApplication;
import com.evlaria.vector.free01.debug.log.DpsLog;
import com.evlaria.vector.free01.debug.log.DpsLogCategory;
import com.evlaria.vector.free01.library.operation.Operation;
import com.evlaria.vector.free01.persistence.ModelObjectCache;
import com.evlaria.vector.free01.persistence.PersistenceManager;
import com.evlaria.vector.free01.persistence.PostConstruct;
import com.evlaria.vector.free01.signal.Signal;
import com.evlaria.vector.free01.signal.SignalFactory;
import com.evlaria.vector.free01.signal.collection.SignalingHashMap;
import com.evlaria.vector.free01.signal.collection.SignalingMap;
import com.evlaria.vector.free01.utils.ModificationKey;
import com.evlaria.vector.free01.utils.concurrent.BackgroundExecutor;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

public abstract class ContentImpl<T> implements Content<T>, PostConstruct
{
    /**
     * Passed to the public constructor to mark a brand-new object; OrmLite instead uses the
     * package-private no-argument constructor when it loads a row.
     */
    public static final NewInstanceKey NEW_INSTANCE = new NewInstanceKey();
    @Inject
    PersistenceManager _persistenceManager;
    @Inject
    SignalFactory _signalFactory;
    @Inject
    BackgroundExecutor _executor;

    protected SignalFactory.SignalImpl<List<PropertyChange<T>>> _changedSignal;

    /**
     * Has no members; it serves only as the parameter type that selects the new-instance
     * constructor.
     */
    static protected class NewInstanceKey
    {
    }

    /**
     * Checked by reference in validateKey. registerOperation hands it to a state-changing
     * operation, and operationComplete replaces it, so the finished operation's key stops
     * validating.
     */
    protected ModificationKey modificationKey = new ModificationKey();

    protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
    protected final Lock _readLock = _lock.readLock();
    protected final Lock _writeLock = _lock.writeLock();

    /**
     * Keyed by operation id, so registering a second operation with the same id replaces the
     * first.
     */
    protected final SignalingHashMap<String, Operation<?>> _currentOperations = new SignalingHashMap<String, Operation<?>>();

    /**
     * -1 means no version is known; markForDeletion resets it to -1, which makes canUpdate false.
     */
    @DatabaseField(columnName = "currentServerVersion")
    protected int _currentServerVersion = -1;

    @DatabaseField(columnName = "installedVersion")
    protected int _installedVersion = -1;

    @DatabaseField(columnName = "isInstalled")
    protected boolean _isInstalled = false;

    /**
     * A loaded row gives the foreign operation field only its id; the first read swaps in the full
     * operation. New instances start with this flag true, so no load is tried.
     */
    private AtomicBoolean _haveLoadedCurrentStateChangingOperation = new AtomicBoolean(false);
    @DatabaseField(columnName = "currentStateChangingOperation", foreign = true)
    protected Operation<?> _currentStateChangingOperation = null;

    @DatabaseField(columnName = "tempFile", dataType = DataType.SERIALIZABLE)
    protected File _tempFile = null;

    @DatabaseField(columnName = "localRoot", dataType = DataType.SERIALIZABLE)
    protected File _root = null;

    /**
     * _persisted false means unsaved changes exist; _unpersisted true means the row was deleted,
     * after which persist writes nothing.
     */
    protected final AtomicBoolean _persisted = new AtomicBoolean(false);
    protected final AtomicBoolean _unpersisted = new AtomicBoolean(false);
    private boolean _hasPostConstructed = false;

    /**
     * Primary key; it also names the temp file and the root folder under the external files
     * directory.
     */
    @DatabaseField(id = true, columnName = "localStorageId")
    protected String _localStorageId;

    ContentImpl()
    {
        _persisted.set(true); // Created without the NewInstanceKey when loaded by OrmLite, so already persisted
    }

    public ContentImpl(NewInstanceKey key)
    {
        super();
        // Each new object gets its own random key, so a later createOrUpdate inserts a new row.
        _localStorageId = UUID.randomUUID().toString();
        _haveLoadedCurrentStateChangingOperation.set(true); // We know that a newly created object cannot have an
                                                            // operation
        _persisted.set(false);
    }

    @Override
    public void postConstruct()
    {
        // Uses the injected SignalFactory, so injection must already have happened; setting the
        // flag makes shouldPostConstruct report false from then on.
        _hasPostConstructed = true;
        _changedSignal = _signalFactory.<List<PropertyChange<T>>> createSignal();
    }

    @Override
    public boolean shouldPostConstruct()
    {
        return !_hasPostConstructed;
    }

    protected void addToCache(Class<T> k)
    {
        // Puts this object into the DAO's cache under its class and id; the cast requires that
        // cache to be a ModelObjectCache. A SQLException from getInternalDao is logged and not
        // rethrown.
        try
        {
            ((ModelObjectCache) this.getInternalDao().getObjectCache()).silentPut(k, _localStorageId, getTyped());
        }
        catch (SQLException ex)
        {
            DpsLog.e(DpsLogCategory.DATABASE, ex, "The was a problem adding an [%s] to the database cache", this);
        }
    }

    public SignalingMap<String, Operation<?>> getCurrentOperations()
    {
        _readLock.lock();
        try
        {
            // Returns the live map itself; the read lock covers only this field read, not the
            // caller's later use.
            return _currentOperations;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public Operation<?> getCurrentStateChangingOperation()
    {
        return this._getCurrentStateChangingOperation();
    }

    protected Operation<?> _getCurrentStateChangingOperation()
    {
        // Synchronizing on the flag keeps two threads from both loading. getAndSet(true) limits it
        // to one successful attempt; a failed attempt is tried again on the next read.
        synchronized (_haveLoadedCurrentStateChangingOperation)
        {
            // Load the operation from the database only once
            if (!_haveLoadedCurrentStateChangingOperation.getAndSet(true) && this._currentStateChangingOperation != null)
            {
                try
                {
                    // Replaces the id-only stub with the stored operation. If none is found, the
                    // field becomes null and the content counts as free for a new state-changing
                    // operation.
                    this._currentStateChangingOperation = Operation.getOperationById(this, this._currentStateChangingOperation.getId());
                    if (this._currentStateChangingOperation != null)
                    {
                        // A loaded operation is owned and listed in _currentOperations in the same
                        // way as one added by registerOperation.
                        this._currentStateChangingOperation.setOwner(this);
                        this._currentOperations.put(this._currentStateChangingOperation.getId(), this._currentStateChangingOperation);
                    }
                }
                catch (SQLException ex)
                {
                    _haveLoadedCurrentStateChangingOperation.set(false);
                    DpsLog.e(DpsLogCategory.DATABASE, ex, "Unable to load [%s] from the database", this);
                }
            }
        }

        // registerOperation calls this while holding the write lock; ReentrantReadWriteLock lets
        // the write-lock holder also take the read lock, so this does not deadlock.
        _readLock.lock();
        try
        {
            // No need to check validateKey here as no changes are being made
            return _currentStateChangingOperation;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    @Override
    public void registerOperation(Operation<?> operation)
    {
        List<PropertyChange<T>> signalChanges = null;
        Queue<Object> oldValues = null;
        _writeLock.lock();
        try
        {
            // Snapshot of the derived flags taken before the change, so getCalculatedChanges can
            // report which ones flipped.
            oldValues = getCalculatedPropertyValues();
            if (operation.isStateChanging())
            {
                Operation<?> coso = this._getCurrentStateChangingOperation();

                // A second state-changing operation is rejected, but the same operation, or one
                // equal to it or with the same id, may register again.
                if (coso != null && !coso.equals(operation) && !coso.getId().equals(operation.getId()))
                {
                    throw new IllegalArgumentException("Cannot add a StateChanging Operation when one already exists");
                }
                // Compared by reference: a different object with the same id replaces the stored
                // one and is reported as a change.
                if (this._getCurrentStateChangingOperation() != operation)
                {
                    this._currentStateChangingOperation = operation;
                    _persisted.set(false);
                    signalChanges = PropertyChange.<T> createList(getTyped(), "currentStateChangingOperation", null, this._getCurrentStateChangingOperation());
                }

                // The key is handed over even on re-registration, so the operation can always call
                // the key-checked setters.
                operation.provideKey(modificationKey);

                if (signalChanges != null)
                {
                    // persist takes the read lock, so the background save waits until this method
                    // releases the write lock.
                    this.backgroundPersist();
                }
            }

            // Every operation is listed, whether or not it changes state.
            this._currentOperations.put(operation.getId(), operation);
        }
        finally
        {
            _writeLock.unlock();
            // The flag diff is finished and dispatched only after unlocking, so listeners run
            // without the write lock. If the IllegalArgumentException above was thrown,
            // signalChanges is null and nothing is dispatched.
            if (signalChanges != null)
            {
                signalChanges.addAll(this.getCalculatedChanges(oldValues));
                _changedSignal.dispatch(signalChanges);
            }
        }
    }

    private void backgroundPersist()
    {
        // Nothing waits on the FutureTask and its result is null; a failed save is only logged.
        FutureTask<Void> ft = new FutureTask<Void>(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    ContentImpl.this.persist();
                }
                catch (SQLException ex)
                {
                    DpsLog.e(DpsLogCategory.DATABASE, ex, "Unable to persist content [%s]", ContentImpl.this);
                }
            }
        }, null);
        this._executor.execute(ft);
    }

    @Override
    public void operationComplete(Operation<?> operation)
    {
        List<PropertyChange<T>> signalChanges = null;
        Queue<Object> oldValues = null;
        _writeLock.lock();
        try
        {
            oldValues = getCalculatedPropertyValues();

            // Removal by id, so it also drops a different object registered under the same id.
            this._currentOperations.remove(operation.getId());

            // Only the exact stored instance clears the slot. The new key at the next step
            // invalidates the key the finished operation held.
            if (this._getCurrentStateChangingOperation() == operation)
            {
                this._currentStateChangingOperation = null;
                _persisted.set(false);
                modificationKey = new ModificationKey();

                signalChanges = PropertyChange.<T> createList(getTyped(), "currentStateChangingOperation", operation, null);
            }
        }
        finally
        {
            _writeLock.unlock();
            if (signalChanges != null)
            {
                signalChanges.addAll(this.getCalculatedChanges(oldValues));
                _changedSignal.dispatch(signalChanges);
            }
        }

        try
        {
            // Saves on the calling thread after dispatching. If nothing was marked unsaved,
            // persist finds _persisted already true and writes nothing.
            this.persist();
        }
        catch (SQLException ex)
        {
            DpsLog.e(DpsLogCategory.DATABASE, ex, "Unable to persist content [%s]", this);
        }
    }

    public int getCurrentServerVersion()
    {
        _readLock.lock();
        try
        {
            return this._currentServerVersion;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public void markForDeletion(ModificationKey key)
    {
        // The key is checked before the lock is taken, so a concurrent operationComplete can
        // replace the key between the check and the write.
        if (!validateKey(key))
        {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }
        List<PropertyChange<T>> signalChanges;
        _writeLock.lock();
        int oldCurrentServerVersion = this._currentServerVersion;
        Queue<Object> oldValues = null;
        try
        {
            oldValues = this.getCalculatedPropertyValues();
            this._currentServerVersion = -1;
        }
        finally
        {
            _writeLock.unlock();

            // Always dispatched, even when the version was already -1. For example, with server
            // version 4, installed version 3 and no operation, the list holds currentServerVersion
            // 4→-1 and canUpdate true→false.
            signalChanges = PropertyChange.<T> createList(getTyped(), "currentServerVersion", oldCurrentServerVersion, this._currentServerVersion);
            signalChanges.addAll(this.getCalculatedChanges(oldValues));
            _changedSignal.dispatch(signalChanges);
        }
    }

    public int getInstalledVersion()
    {
        _readLock.lock();
        try
        {
            return _installedVersion;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public boolean isInstalled()
    {
        _readLock.lock();
        try
        {
            return _isInstalled;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public boolean canDownload()
    {
        boolean can = false;
        // Computed before taking the read lock because it may load the operation from the database
        // and lock on its own. For example, no operation, not installed and installed version -1
        // give true.
        boolean allowed = this.isNewStateChangingOperationAllowed();
        this._readLock.lock();
        try
        {
            if (allowed && !this._isInstalled && this._installedVersion == -1)
            {
                can = true;
            }
        }
        finally
        {
            this._readLock.unlock();
        }

        return can;
    }

    public boolean canArchive()
    {
        boolean can = false;
        boolean allowed = this.isNewStateChangingOperationAllowed();
        this._readLock.lock();
        try
        {
            // True for any installed record while no state-changing operation is present, whatever
            // its versions.
            if (allowed && this._isInstalled)
            {
                can = true;
            }
        }
        finally
        {
            this._readLock.unlock();
        }

        return can;
    }

    public boolean canUpdate()
    {
        boolean can = false;
        boolean allowed = this.isNewStateChangingOperationAllowed();
        this._readLock.lock();
        try
        {
            // For example, installed 3 and server 4 with no operation give true. Installed -1,
            // server -1 or equal versions give false.
            if (allowed && this._installedVersion > -1 && this._currentServerVersion != -1 && this._installedVersion != this._currentServerVersion)
            {
                can = true;
            }
        }
        finally
        {
            this._readLock.unlock();
        }

        return can;
    }

    public void setInstalledVersion(ModificationKey key, int value)
    {
        if (!validateKey(key))
        {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }
        List<PropertyChange<T>> signalChanges = new ArrayList<PropertyChange<T>>();

        _writeLock.lock();
        try
        {
            // Setting the same value does nothing, and no signal is sent.
            if (this._installedVersion != value)
            {
                Queue<Object> oldValues = this.getCalculatedPropertyValues();
                signalChanges.add(new PropertyChange<T>(getTyped(), "installedVersion", this._installedVersion, value));
                this._installedVersion = value;
                _persisted.set(false);

                signalChanges.addAll(this.getCalculatedChanges(oldValues));
            }
        }
        finally
        {
            _writeLock.unlock();
            if (signalChanges.size() > 0)
            {
                _changedSignal.dispatch(signalChanges);
            }
        }
    }

    public void setInstalled(ModificationKey key, boolean value)
    {
        if (!validateKey(key))
        {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }
        // The comparison and the flag snapshot happen before the write lock; the can* methods take
        // the read lock themselves.
        if (this._isInstalled != value)
        {
            List<PropertyChange<T>> signalChanges = new ArrayList<PropertyChange<T>>();
            Queue<Object> oldValues = this.getCalculatedPropertyValues();
            signalChanges.add(new PropertyChange<T>(getTyped(), "isInstalled", this._isInstalled, value));

            _writeLock.lock();
            try
            {
                this._isInstalled = value;
                _persisted.set(false);
            }
            finally
            {
                _writeLock.unlock();

                signalChanges.addAll(this.getCalculatedChanges(oldValues));
                if (signalChanges.size() > 0)
                {
                    _changedSignal.dispatch(signalChanges);
                }
            }
        }
    }

    public File getTempFile(ModificationKey key) throws IOException
    {
        this._writeLock.lock();
        try
        {
            // The key is validated under the write lock here, unlike in the other setters.
            if (!validateKey(key))
            {
                throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
            }
            // A new temp file in the app cache folder is made when none is recorded or the
            // recorded one was deleted. It is marked unsaved but not saved; an IOException from
            // createTempFile propagates.
            if (this._tempFile == null || !this._tempFile.exists())
            {
                File cacheDir = MainApplication.getAppContext().getCacheDir();
                this._tempFile = File.createTempFile(this._localStorageId, "temp_folio", cacheDir);
                this._persisted.set(false);
            }

            return this._tempFile;
        }
        finally
        {
            this._writeLock.unlock();
        }
    }

    public File getRoot()
    {
        // The write lock is needed because the path may be set lazily; getLocalStorageId then
        // takes the read lock inside it, which the reentrant lock allows.
        this._writeLock.lock();
        try
        {
            if (this._root == null)
            {
                File store = MainApplication.getAppContext().getExternalFilesDir(null);
                // The path is fixed on first use and kept, even if it later disagrees with the
                // current external files directory.
                this._root = new File(store, this.getLocalStorageId());
                this._persisted.set(false);
            }

            return this._root;
        }
        finally
        {
            this._writeLock.unlock();
        }
    }

    @Override
    public String getLocalStorageId()
    {
        _readLock.lock();
        try
        {
            return this._localStorageId;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public Signal<List<PropertyChange<T>>> getChangedSignal()
    {
        return this._changedSignal;
    }

    public boolean isNewStateChangingOperationAllowed()
    {
        // May trigger the one-time operation load, so it can hit the database.
        return this._getCurrentStateChangingOperation() == null;
    }

    protected Queue<Object> getCalculatedPropertyValues()
    {
        // This order must match the order in which getCalculatedChanges removes entries: download,
        // archive, update.
        Queue<Object> oldValues = new LinkedList<Object>();
        // Order is Important
        oldValues.add(this.canDownload());
        oldValues.add(this.canArchive());
        oldValues.add(this.canUpdate());

        return oldValues;
    }

    protected List<PropertyChange<T>> getCalculatedChanges(Queue<Object> oldValues)
    {
        // Order is Important
        List<PropertyChange<T>> changes = new ArrayList<PropertyChange<T>>();
        Object oldValue;

        // The queue holds only non-null Booleans, so a null peek means it has too few entries, for
        // example one that was already consumed.
        if (oldValues.peek() == null)
        {
            throw new IllegalArgumentException("The provided oldValues appears to be malformed");
        }
        if ((boolean) (oldValue = oldValues.remove()) != this.canDownload())
        {
            // For example, canDownload was true before an operation was registered and is false
            // now, which records canDownload true→false.
            changes.add(new PropertyChange<>(getTyped(), "canDownload", oldValue, this.canDownload()));
        }

        if (oldValues.peek() == null)
        {
            throw new IllegalArgumentException("The provided oldValues appears to be malformed");
        }
        if ((boolean) (oldValue = oldValues.remove()) != this.canArchive())
        {
            changes.add(new PropertyChange<>(getTyped(), "canArchive", oldValue, this.canArchive()));
        }

        if (oldValues.peek() == null)
        {
            throw new IllegalArgumentException("The provided oldValues appears to be malformed");
        }
        if ((boolean) (oldValue = oldValues.remove()) != this.canUpdate())
        {
            changes.add(new PropertyChange<>(getTyped(), "canUpdate", oldValue, this.canUpdate()));
        }

        return changes;
    }

    /**
     * Returns newValue, recording the change, when it is non-null and differs from oldValue.
     * Otherwise returns oldValue.
     */
    protected <V> V change(List<PropertyChange<T>> changes, String name, V oldValue, V newValue)
    {
        // For example, old 3 and new 4 records name 3→4 and returns 4; a new value of null keeps 3
        // and records nothing.
        if (newValue == null || newValue.equals(oldValue))
        {
            return oldValue;
        }
        changes.add(new PropertyChange<T>(getTyped(), name, oldValue, newValue));
        return newValue;
    }

    protected boolean safeAssign(Boolean variable)
    {
        // Null maps to the same defaults the fields start with: false for flags and -1 for
        // versions.
        return (variable != null) ? variable : false;
    }

    protected int safeAssign(Integer variable)
    {
        return (variable != null) ? variable : -1;
    }

    protected long safeAssign(Long variable)
    {
        return (variable != null) ? variable : -1;
    }

    /**
     * modificationKey is never set to null here, so a null key never validates.
     */
    public boolean validateKey(ModificationKey key)
    {
        _readLock.lock();
        try
        {
            // Direct object comparison is fine as we are just trying to allow things on the same object only
            // We are also reading and does not need a writelock
            return (key == this.modificationKey);
        }
        finally
        {
            _readLock.unlock();
        }
    }

    @SuppressWarnings("unchecked")
    private T getTyped()
    {
        // The cast is correct only when a subclass uses its own type as T.
        return (T) this;
    }

    /**
     * The read lock is enough because only fields are read. getAndSet marks the object saved
     * before writing, and a failed write clears _persisted again.
     */
    public void persist() throws SQLException
    {
        _readLock.lock();
        try
        {
            // getAndSet runs first, so even when the record was unpersisted, _persisted is set
            // true and no write happens.
            if (!this._persisted.getAndSet(true) && !this._unpersisted.get())
            {
                try
                {
                    this.getInternalDao().createOrUpdate(getTyped());
                }
                catch (SQLException ex)
                {
                    this._persisted.set(false);
                    throw ex;
                }
            }
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public void unpersist() throws SQLException
    {
        // The write lock keeps any persist, which needs the read lock, from running during the
        // delete.
        _writeLock.lock();
        try
        {
            if (!this._unpersisted.getAndSet(true))
            {
                try
                {
                    this.getInternalDao().delete(getTyped());
                }
                catch (SQLException ex)
                {
                    this._unpersisted.set(false);
                    throw ex;
                }
                // After a delete, the object reports nothing pending; _unpersisted already blocks
                // any later write.
                _persisted.set(true);
            }
        }
        finally
        {
            _writeLock.unlock();
        }
    }

    /**
     * Each subclass supplies the DAO for its own table, keyed by localStorageId.
     */
    protected abstract Dao<T, String> getInternalDao() throws SQLException;
}
