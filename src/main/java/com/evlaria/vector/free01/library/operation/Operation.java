package com.evlaria.vector.free01.library.operation;

import com.j256.ormlite.field.DatabaseField;
import com.evlaria.vector.free01.ViewerExceptionCode;
import com.evlaria.vector.free01.debug.log.DpsLog;
import com.evlaria.vector.free01.debug.log.DpsLogCategory;
import com.evlaria.vector.free01.library.operation.exceptions.OperationException;
import com.evlaria.vector.free01.model.Folio;
import com.evlaria.vector.free01.model.Section;
import com.evlaria.vector.free01.persistence.PostConstruct;
import com.evlaria.vector.free01.signal.Signal;
import com.evlaria.vector.free01.signal.SignalFactory;
import com.evlaria.vector.free01.utils.ModificationKey;
import com.evlaria.vector.free01.utils.concurrent.BackgroundExecutor;

import java.sql.SQLException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * Represents an asynchronous Operation.
 * All Operations should extend this class and implement a doWork() type of
 * method.
 */
public class Operation<T> implements PostConstruct, Runnable
{
    @Inject
    SignalFactory _signalFactory;

    @Inject
    OperationManager _operationManager;

    @Inject
    BackgroundExecutor _executor;


    /**
     * Created in postConstruct and null before then. Until then the getters return null, and
     * setState and updateProgress skip dispatching.
     */
    private SignalFactory.SignalImpl<Operation<T>> _workDoneSignal;
    private SignalFactory.SignalImpl<Operation<T>> _removedSignal;
    private SignalFactory.SignalImpl<Operation<T>> _stateChangeSignal;
    private SignalFactory.SignalImpl<Operation<T>> _progressSignal;

    /**
     * Counted down once per start by triggerCompletion. resume() replaces it before a restart.
     */
    private CountDownLatch _latch = new CountDownLatch(1);
    
    /**
     * True from start() until triggerCompletion runs. It guards against double starts and double
     * completion.
     */
    protected AtomicBoolean _started = new AtomicBoolean(false);

    /**
     * What object owns/triggered this operation (ie Folio, Subscription, etc)
     */
    protected OperationOwner _owner;

    /** Ensure we only ever postConstruct once. */
    private boolean _hasPostConstructed = false;

    /** Unique identifier for this Operation. */
    @DatabaseField(columnName="id", id=true)
    private String _id = null;

    /** Lock that is locked anytime we are changing _state */
    private Object _stateLock = new Object();

    /**
     * Persisted, so a reloaded Operation starts from its saved state. postConstruct turns a saved
     * ACTIVE into PAUSED.
     */
    @DatabaseField(columnName="state")
    private OperationState _state = OperationState.INITIALIZED;

    /** If this operation threw an exception, it will be stored here */
    private Throwable _throwable = null;

    /** Determinate Operations should use this to report how much progress was made */
    protected T _progress = null;

    @DatabaseField(columnName="isCancelable")
    protected boolean _isCancelable = false;

    @DatabaseField(columnName="isPausable")
    protected boolean _isPausable = false;
    
    @DatabaseField(columnName="isDeterminate")
    protected boolean _isDeterminate = false;

    @DatabaseField(columnName="isFailureTerminal")
    protected boolean _isFailureTerminal = true;

    protected ModificationKey _key = null;

    protected final Object _idLock = new Object();
    protected final Object _throwableLock = new Object();
    protected final Object _progressLock = new Object();
    protected final Object _isFailureTerminalLock = new Object();

    @DatabaseField(columnName="isStateChanging")
    private boolean _isStateChanging;

    public Operation()
    {
    }

    protected Operation(boolean isStateChanging) 
    {
        _isStateChanging = isStateChanging;
    }

    @Override
    public void postConstruct() 
    {
        _hasPostConstructed = true;

        if(this.isActive())
        {
            // An ACTIVE state at this point is stale. Downgrade to paused
            _state = OperationState.PAUSED;
        }

        _workDoneSignal = _signalFactory.createSignal();
        _removedSignal = _signalFactory.createSignal();
        _progressSignal = _signalFactory.createSignal();
        _stateChangeSignal = _signalFactory.createSignal();
        // Registration with the manager comes last, after the signals exist.
        _operationManager.registerOperation(this);
    }

    @Override
    public boolean shouldPostConstruct() 
    {
        return !_hasPostConstructed;
    }

    public void setOwner(OperationOwner owner)
    {
        // A null owner is ignored and leaves any previous owner in place.
        if(owner != null)
        {
            _owner = owner;
            _owner.registerOperation(this);
        }
    }


    public void start(Executor executor) throws DoubleStartException
    {
        // getAndSet makes the check and the flag change one atomic step, so two racing callers
        // cannot both submit this.
        if (_started.getAndSet(true))
        {
            throw new DoubleStartException("An Operation can't be started more than once");
        }
        else 
        {
            executor.execute(this);
        }
    }

    /**
     * This gets called by the Executor and does some standard Operation-y things
     * before/after running the doWork method.
     */
    @Override
    public void run() 
    {
        Thread currentThread = Thread.currentThread();
        String threadName = currentThread.getName();
        // The thread carries Class@hash while working, and its old name is restored at the end.
        currentThread.setName(getClass().getSimpleName() + "@" + Integer.toHexString(
                hashCode()));
        // Marks the run as started even when run() is called without start(), so triggerCompletion
        // still counts down the latch.
        _started.set(true);

        try
        {                
            // A state other than INITIALIZED, such as ACTIVE after resume(), passes through.
            // PAUSED blocks until resumed, and CANCELLED or SUSPENDED throw.
            if (!compareAndSetState(OperationState.INITIALIZED, OperationState.ACTIVE))
            {
                checkForInterruption();
            }

            this.doWork();

            // if doWork exits quietly (ie, without an exception) while in the ACTIVE state,
            // its completed
            if (!compareAndSetState(OperationState.ACTIVE, OperationState.COMPLETED))
            {
                // doWork ended while the state was not ACTIVE. A pause blocks here, and a cancel
                // or suspend becomes the matching exception.
                checkForInterruption();

                // If we made it here, we finished our work but got interrupted and were
                // never notified of it, so just set it to be completed.
                compareAndSetState(OperationState.ACTIVE, OperationState.COMPLETED);
            }
        }
        catch (SuspensionException nce)
        {
            // Must stay ahead of the CancellationException catch, since SuspensionException is a
            // subclass.
            setState(OperationState.SUSPENDED);
        }
        catch (PausedException pe)
        {
            // The state stays PAUSED and the operation stays registered, so resume() can run it
            // again.
        }
        catch (CancellationException ce)
        {
            // PausedException is caught above, although it extends CancellationException.
            setState(OperationState.CANCELLED);
        }
        catch (Throwable t)
        {
            DpsLog.e(DpsLogCategory.OPERATIONS, t);
            synchronized (_throwableLock)
            {
                _throwable = t;
            }
            // The throwable is stored before the state changes, so state-change listeners can read
            // it.
            setState(OperationState.FAILED);

            // If this operation failed and is considered terminal, clean things up.
            if(isFailureTerminal())
            {
                // With a non-terminal failure cleanUp is skipped, and triggerCompletion keeps the
                // operation registered so resume() can run it again.
                cleanUp();
            }

        }

        // Runs after every outcome above, so waiters are released even on failure.
        try
        {
            // countDown the latch so anyone waiting will know this Operation
            // is finished.
            triggerCompletion(false);
        }
        catch (OperationException oe)
        {
            DpsLog.e(DpsLogCategory.OPERATIONS, oe);
        }

        currentThread.setName(threadName);
    }

    /**
     * This is called when the Operation exits either successfully, or due to it being
     * failed or cancelled.
     * THIS CAN BE CALLED MORE THAN ONCE.
     * @throws OperationException 
     */
    protected void triggerCompletion(boolean forced) throws OperationException
    {
        // Only the first completion per start releases the latch and dispatches workDone. Later
        // calls, such as a forced one after run() finished, go straight to the cleanup block.
        if (_started.getAndSet(false))
        {
            if (_latch.getCount() == 0)
            {
                // Reached if the operation is started again without a new latch such as resume()
                // creates.
                throw new OperationException(ViewerExceptionCode.DOUBLE_COMPLETION,
                        "triggerCompletion has already been called!");
            }

            _latch.countDown();

            // tell whoever was waiting on this operation that we're done.
            _workDoneSignal.dispatch(this);
        }

        // Clean up the Operation if it was FORCED (ie for CANCEL operations), or unless
        // it was PAUSED or FAILED with a non-terminal failure.
        if (forced || (getState() != OperationState.PAUSED
                && (!(getState() == OperationState.FAILED) || isFailureTerminal())))
        {
            // Internal Operation Cleanup Block
            _owner.operationComplete(this);
            // Skipped, like the owner call above, for an unforced completion of a PAUSED operation
            // or a FAILED operation whose failure is not terminal.
            _operationManager.operationComplete(this);
            // Removed listeners fire last, after owner and manager were notified.
            _removedSignal.dispatch(this);
        }
    }

    protected void doWork() throws Throwable
    { /* Subclasses override this. */
    }

    /**
     * Call this EVERY loop in your doWork() method. It tells this Operation that it is ok
     * to pause, and blocks all progress if indeed we are PAUSED or have been halted
     * 
     * @throws InterruptedException
     * @throws PausedException
     */
    protected synchronized void checkForInterruption(boolean throwPauseException)
            throws InterruptedException
    {
        // The method is synchronized on this so waitForResume holds the monitor that wait() needs.
        if (wasInterrupted())
        {
            if (isPaused())
            {
                try
                {
                    if (throwPauseException)
                    {
                        // PausedException is not an InterruptedException, so it escapes the catch
                        // below and ends the run.
                        throw new PausedException();
                    }

                    // Blocks this thread. The monitor is released while waiting, so resume(),
                    // cancel() and suspend() can notify.
                    waitForResume();
                }
                catch (InterruptedException ie)
                {
                    // The state is read after the interruption, so a cancel or suspend during the
                    // wait decides the exception. Any other interrupt is rethrown.
                    if (isCancelled())
                    {
                        // cleanUp runs on the working thread before run() records CANCELLED.
                        cleanUp();
                        throw new CancellationException();
                    }
                    else if (isSuspended())
                    {
                        throw new SuspensionException();
                    }
                    else
                    {
                        throw ie;
                    }
                }
            }
            else
            {
                if (isCancelled())
                {
                    cleanUp();
                    throw new CancellationException();
                }
                else
                {
                    // Not paused and not cancelled means SUSPENDED here.
                    throw new SuspensionException();
                }
            }

        }
    }

    protected void checkForInterruption() throws InterruptedException
    {
        // Paused operations wait here rather than throw.
        checkForInterruption(false);
    }

    /**
     * Has this Operation been PAUSED, CANCELED or SUSPENDED?
     */
    protected boolean wasInterrupted()
    {
        synchronized (_stateLock)
        {
            return _state == OperationState.PAUSED || _state == OperationState.CANCELLED
                            || _state == OperationState.SUSPENDED;
        }
    }

    /**
     * If the Operation has been paused, wait until notified (sleeping the current
     * thread) and then check for CANCELED or SUSPENDED status.
     * 
     * @throws InterruptedException
     */
    protected void waitForResume() throws InterruptedException
    {
        // Loops so a wake-up that leaves the state PAUSED waits again. The caller must hold this
        // object's monitor.
        while (this.getState() == OperationState.PAUSED)
        {
            wait();

            synchronized (_stateLock)
            {
                // Checked under _stateLock after each wake. ACTIVE ends the loop normally.
                if (_state == OperationState.CANCELLED || _state == OperationState.SUSPENDED)
                {
                    throw new InterruptedException(
                            "Operation was halted via cancel or suspend");
                }
            }
        }
    }

    /**
     * Call this in Longer Determinate OPUSs to report progress.
     */
    protected void updateProgress(T progress)
    {
        // Set and dispatch happen under one lock, so no other progress update can slip between
        // them.
        synchronized (_progressLock)
        {
            setProgress(progress);
    
            // Null before postConstruct. The progress is still stored.
            if (_progressSignal != null)
            {
                _progressSignal.dispatch(this);
            }
        }
    }

    protected void setProgress(T progress)
    {
        synchronized (_progressLock)
        {
            this._progress = progress;
        }
    }

    /**
     * Clean up anything that Op is doing on a cancel.
     */
    protected void cleanUp()
    {

    }

    /**
     * Thread safe way to update operation state only if the state is in a certain
     * state
     */
    public boolean compareAndSetState(OperationState expectedState, OperationState newState)
    {
        synchronized (_stateLock)
        {
            if (_state.equals(expectedState))
            {
                // setState takes _stateLock again. Java monitors are reentrant, and the check and
                // set stay atomic.
                setState(newState);
                return true;
            }
            else
            {
                return false;
            }
        }
    }

    //
    // STATE CHANGES - Control whole OPUS flow (ie pause, cancel, etc)
    //
    /**
     * Set an OPUS state to PAUSED.
     */
    public boolean pause()
    {
        synchronized (_stateLock)
        {
            // Already PAUSED returns true without checking _isPausable.
            if (!_state.equals(OperationState.PAUSED))
            {
                // Only ACTIVE or INITIALIZED can pause. Any other state returns false.
                if (_isPausable
                                && (_state.equals(OperationState.ACTIVE) || _state
                                                .equals(OperationState.INITIALIZED)))
                {
                    setState(OperationState.PAUSED);
                }
                else
                {
                    return false;
                }
            }

            return true;
        }
    }

    /**
     * Set an OPUS state back to ACTIVE and wake up the sleeping PAUSE lock.
     * If the Operation is not running, it is started again.
     */
    public boolean resume()
    {
        boolean wasPaused;
    	// Locks are taken as this, then _stateLock, the same order as checkForInterruption.
    	// notifyAll needs this monitor.
    	synchronized(this)
    	{
    		synchronized (_stateLock)
    		{
                if (_state.equals(OperationState.PAUSED))
                {
                    setState(OperationState.ACTIVE);
                    this.notifyAll();
                    wasPaused = true;
                }
                else
                {
                    wasPaused = false;
                }
    		}
		}

        // _started is false before the first start and after triggerCompletion. So this also
        // restarts a finished operation, such as one that FAILED with a non-terminal failure, with
        // a fresh latch and a cleared throwable.
        if (!this._started.get())
        {
            try
            {
                // We have to set the operation back to ACTIVE to insure that it isn't
                // paused on starting
                setState(OperationState.ACTIVE);

                // Reset throwable.
                _throwable = null;

                // Reset latch
                _latch = new CountDownLatch(1);

                // Start the operation
                this.start(_executor);
                // Returns true after a restart even if the operation was not paused.
                return true;
            }
            catch (DoubleStartException dse)
            {
                DpsLog.w(
                                DpsLogCategory.OPERATIONS,
                                dse,
                                "Tried to start this operation [%s], but it was already started.",
                                this);
            }

        }
    	return wasPaused;
    }

    /**
     * Set an OPUS state to CANCELLED and wake up the sleeping PAUSE lock
     */
    public boolean cancel()
    {
        // Non-cancelable operations keep their state and return false.
        if (_isCancelable)
        {
            boolean wasFailed;
            boolean wasCancelled;

            // Check if the Operation was previously failed
            synchronized (_stateLock)
            {
                wasFailed = _state == OperationState.FAILED;
                wasCancelled = _state == OperationState.CANCELLED;

                // Overwrites any state, including COMPLETED.
                setState(OperationState.CANCELLED);
            }

            // With no running thread to notice the cancel, completion is forced here. Never
            // started or FAILED means cleanUp and forced completion. A running operation is woken
            // instead, or sees the cancel at its next checkForInterruption. A second cancel does
            // neither.
            if ((!_started.get() || wasFailed) && !wasCancelled)
            {
                cleanUp();
                // If the Operation was never started OR was previously failed,
                // and was not already cancelled, trigger the operation as being
                // completed (to clean it up) and notify anyone waiting on this.
                try
                {
                    triggerCompletion(true);
                }
                catch (OperationException oe)
                {
                    DpsLog.e(DpsLogCategory.OPERATIONS, oe);
                }
            }
            else
            {
                synchronized (this)
                {
                    this.notifyAll();
                }
            }

            return true;
        }
        else
        {
            return false;
        }
    }
    
    /**
     * Set an OPUS state to SUSPENDED, wake up the sleeping PAUSE lock and
     * trigger completion on the executor.
     */
    public boolean suspend()
    {
    	
    	// Unlike pause and cancel, suspend checks no capability flag and accepts any state.
    	setState(OperationState.SUSPENDED);
    	
    	synchronized(this)
    	{
    		this.notifyAll();
    	}
    	// Forced completion runs on the executor, not the caller's thread. The _started flag lets
    	// only one of this and run() release the latch.
    	_executor.execute(new Runnable() {

				@Override
				public void run() 
				{
					try 
					{
						triggerCompletion(true);
					} 
					catch (OperationException e) 
					{
						 DpsLog.e(DpsLogCategory.OPERATIONS, e);
					}	
				}
			});
    			
        
    	// Always true.
    	return true;
    }

    //
    // STATE QUERIES
    //

    public String getId()
    {
        synchronized (_idLock)
        {
            return this._id;
        }
    }

    public void setId(String id)
    {
        synchronized (_idLock)
        {
            this._id = id;
        }
    }

    public OperationOwner getOwner()
    {
        return this._owner;
    }

    public OperationState getState()
    {
        synchronized (_stateLock)
        {
            return this._state;
        }
    }

    /**
     * Set the state in a thread safe way
     * 
     * If the new state is different the _stateChangeSignal is dispatched
     * 
     * @param state
     * @return Returns the Operation's previous state
     */
    protected OperationState setState(OperationState state)
    {
        // Listeners are dispatched while _stateLock is held, and only when the state actually
        // changes.
        synchronized (_stateLock)
        {
            OperationState previousState = _state;
            if (!_state.equals(state))
            {
                _state = state;

                if (_stateChangeSignal != null)
                {
                    _stateChangeSignal.dispatch(this);
                }

            }

            return previousState;
        }
    }

    public boolean isActive()
    {
        return this.getState() == OperationState.ACTIVE;
    }

    public boolean isCancelled()
    {
        return this.getState() == OperationState.CANCELLED;
    }

    public boolean isPaused()
    {
        return this.getState() == OperationState.PAUSED;
    }

    public boolean isSuspended()
    {
        return this.getState() == OperationState.SUSPENDED;
    }


    public boolean isDone()
    {
        // Depends on the declaration order of OperationState. COMPLETED and every state declared
        // after it count as done.
        return this.getState().compareTo(OperationState.COMPLETED) >= 0;
    }

    //
    // CAPABILITY QUERIES - What can be done with this Operation's state?
    //

    public boolean isCancelable()
    {
        return this._isCancelable;
    }

    public boolean isPausable()
    {
        return this._isPausable;
    }

    public boolean isDeterminate()
    {
        return this._isDeterminate;
    }

    public boolean isFailureTerminal()
    {
        synchronized(_isFailureTerminalLock)
        {
            return this._isFailureTerminal;
        }
    }

    //
    // PROGRESS AND THROWABLE ACCESSORS
    //

    /**
     * Get a thread-safe reference to the current progress object reported.
     */
    public T getProgress()
    {
        synchronized(_progressLock)
        {
            return this._progress;
        }
    }

    public Throwable getThrowable()
    {
        synchronized(_throwableLock)
        {
            return this._throwable;
        }
    }

    public boolean isStateChanging()
    {
        return this._isStateChanging;
    }

    //
    // SIGNAL ACCESSORS - get these so you can subscribe to events!
    //

    public Signal<Operation<T>> getWorkDoneSignal()
    {
        return this._workDoneSignal;
    }

    public Signal<Operation<T>> getStateChangeSignal()
    {
        return this._stateChangeSignal;
    }

    public Signal<Operation<T>> getRemovedSignal()
    {
        return this._removedSignal;
    }

    public Signal<Operation<T>> getProgressSignal()
    {
        return this._progressSignal;
    }

    public void provideKey(ModificationKey key)
    {
        this._key = key;
    }

    public static Operation<?> getOperationById(OperationOwner owner, String id) throws SQLException
    {
        Operation<?> result = null;
        // Folio operations are looked up as download, update, then archive, and the first hit
        // wins.
        if (owner instanceof Folio)
        {
            result = FolioDownload.getDao().queryForId(id);
            if (result != null)
            {
                return result;
            }
            result = FolioUpdate.getDao().queryForId(id);
            if (result != null)
            {
                return result;
            }
            result = FolioArchive.getDao().queryForId(id);
            if (result != null)
            {
                return result;
            }
            DpsLog.w(DpsLogCategory.DATABASE,
                    "Unable to load Operation associated with Folio [%s]", id);
        }
        else if (owner instanceof Section)
        {
            // Section operations are looked up as download, then update.
            result = SectionDownload.getDao().queryForId(id);
            if (result != null)
            {
                return result;
            }
            result = SectionUpdate.getDao().queryForId(id);
            if (result != null)
            {
                return result;
            }
            DpsLog.w(DpsLogCategory.DATABASE,
                    "Unable to load Operation associated with Section [%s]", id);
        }

        // Owners of other types, including null, return null without a warning.
        return null;
    }

    /**
     * Both exceptions extend CancellationException, so a catch for them must come before one for
     * CancellationException.
     */
    public static class SuspensionException extends CancellationException
    {
    	private static final long serialVersionUID = 1L;
    }
    public static class PausedException extends CancellationException
    {
        private static final long serialVersionUID = 1L;
    }

    public static class DoubleStartException extends Exception
    {
        private static final long serialVersionUID = 8758051277016709586L;

        public DoubleStartException(String string)
        {
            super(string);
        }

    }
}
