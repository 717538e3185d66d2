/*
 * Turns overlay action descriptions into Runnables and defines how each kind runs.
 * createTaskForAction dispatches on the action's class. Groups become parallel or sequence tasks
 * whose children are built through the same dispatch, sleeps become timed waits, and link actions
 * are posted to the UI thread. Other actions go to a resolved IOverlayActionTarget. Cancellation
 * travels as CancellationException, raised when a wait is interrupted or a delegate is canceled,
 * and each group task catches it to stop all remaining passes.
 */
package com.evlaria.vector.free01.content.overlays.binding;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.View;

import com.evlaria.vector.free01.MainApplication;
import com.evlaria.vector.free01.R;
import com.evlaria.vector.free01.analytics.TrackerService;
import com.evlaria.vector.free01.analytics.UrlDestination;
import com.evlaria.vector.free01.content.overlays.IOverlayView;
import com.evlaria.vector.free01.debug.log.DpsLog;
import com.evlaria.vector.free01.debug.log.DpsLogCategory;
import com.evlaria.vector.free01.foliomodel.BaseOverlayAction;
import com.evlaria.vector.free01.foliomodel.OnEventOverlayBinding;
import com.evlaria.vector.free01.foliomodel.OpenLinkAction;
import com.evlaria.vector.free01.foliomodel.OverlayAction;
import com.evlaria.vector.free01.foliomodel.OverlayActionGroup;
import com.evlaria.vector.free01.foliomodel.SleepOverlayAction;
import com.evlaria.vector.free01.foliomodel.parser.OverlayType;
import com.evlaria.vector.free01.folioview.controller.NavigationController;
import com.evlaria.vector.free01.folioview.model.FolioViewModel;
import com.evlaria.vector.free01.utils.ExternalIntentHandler;
import com.evlaria.vector.free01.utils.FileUtils;
import com.evlaria.vector.free01.utils.UriUtils;
import com.evlaria.vector.free01.utils.concurrent.BackgroundExecutor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;

import javax.inject.Inject;

public class OverlayActionTasks {

	/**
	 * Adds waiting and a cancel query to the target's callback, so a task can block until the
	 * target reports back and then decide whether to abort.
	 */
	private interface ActionTaskDelegate extends IOverlayActionTarget.ExecutionDelegate {
		void await();
		boolean isCanceled();
	}

	/**
	 * Used for actions inside a group: await blocks until the target calls done or cancel, and
	 * either call releases the single-count latch.
	 */
	private static final class BlockingDelegate implements ActionTaskDelegate {

		private volatile boolean _canceled;
		private final CountDownLatch _flag;

		private BlockingDelegate() {
			_canceled = false;
			_flag = new CountDownLatch(1);
		}

		@Override
		public void done() {
			_flag.countDown();
		}

		@Override
		public void await() {
			try {
				// An interrupt while waiting becomes CancellationException, the same signal the
				// group tasks catch to stop.
				_flag.await();
			} catch (final InterruptedException e) {
				throw new CancellationException();
			}
		}

		@Override
		public void cancel() {
			// The flag is set before the latch opens, so a thread released from await by a cancel
			// sees isCanceled return true.
			synchronized (this) {
				_canceled = true;
				_flag.countDown();
			}
		}

		@Override
		public synchronized boolean isCanceled() {
			return _canceled;
		}
	}

	/**
	 * Used for top-level actions: the caller never waits for the target and never sees a cancel,
	 * since both callbacks are ignored.
	 */
	private static final class NonBlockingDelegate implements ActionTaskDelegate {

		@Override
		public void done() {

		}

		@Override
		public void await() {

		}

		@Override
		public void cancel() {

		}

		@Override
		public boolean isCanceled() {
			return false;
		}
	}

	/**
	 * Runs every child on the injected background executor in passes; a pass starts only after
	 * every child of the previous pass has returned.
	 */
	public static class ParallelActionTask implements Runnable {
		@Inject
		BackgroundExecutor _backgroundExecutor;
		private final List<Runnable> _tasks;
		private final OverlayActionGroup _group;

		ParallelActionTask(final OverlayActionGroup group, IOverlayView sender,
                           String overlayId, OnEventOverlayBinding.Type eventType,
						   final OverlayBindingActionService bindingService) {
			MainApplication.getApplication().getApplicationGraph().inject(this);
			_tasks = new ArrayList<Runnable>();
			_group = group;
			// Children are built with forGroup true; unsupported children come back null and are
			// left out, so a group whose children are all unsupported does nothing in run but log.
			for(int i = 0; i < group.actions.size(); i++) {
				final Runnable task = internalCreateTaskForAction(group.actions.get(i), sender, overlayId, eventType, bindingService, true);
				if(task != null) {
					_tasks.add(task);
				}
			}
		}

		@Override
		public void run() {
			if(!_tasks.isEmpty()) {
				try {
					// A negative loopCount repeats forever and ends only through
					// CancellationException; zero runs no pass; for example 3 runs three full
					// passes.
					if (_group.loopCount < 0) {
						while (true) {
							runActions();
						}
					} else {
						for (int i = _group.loopCount; i > 0; i--) {
							runActions();
						}
					}
				}
				catch(CancellationException e) {
					// We were canceled, let's finish gracefully in the next sentence...
				}
			}
			DpsLog.d(DpsLogCategory.OVERLAYS, "Finished with parallel action %s", _group.toString());
		}

		/**
		 * Children are handed to the background executor, and a pass ends when every child has
		 * finished. Interrupting this thread ends the wait but does not reach children already
		 * submitted.
		 */
		private void runActions() throws CancellationException {
			// The latch is counted down in a finally block, so a child that throws still releases
			// the wait; such exceptions stay on the background thread and never reach this task.
			final CountDownLatch latch = new CountDownLatch(_tasks.size());
			for(final Runnable task: _tasks) {
				_backgroundExecutor.execute(new Runnable() {
					@Override
					public void run() {
						try {
							task.run();
						} finally {
							latch.countDown();
						}
					}
				});
			}
			try {
				latch.await();
			} catch (final InterruptedException e) {
				throw new CancellationException();
			}
		}
	}

	/**
	 * Runs children one after another on the calling thread; loopCount works as in
	 * ParallelActionTask.
	 */
	private static class SequenceActionTask implements Runnable {
		private final List<Runnable> _tasks;
		private final OverlayActionGroup _group;

		SequenceActionTask(final OverlayActionGroup group,
                           IOverlayView sender,
                           String overlayId,
                           OnEventOverlayBinding.Type eventType,
                           OverlayBindingActionService bindingService) {
			_tasks = new ArrayList<Runnable>();
			_group = group;
			for(int i = 0; i < group.actions.size(); i++) {
				final Runnable task = internalCreateTaskForAction(group.actions.get(i), sender, overlayId, eventType, bindingService, true);
				if(task != null) {
					_tasks.add(task);
				}
			}
		}

		@Override
		public void run() {
			if(!_tasks.isEmpty()) {
				try {
					if (_group.loopCount < 0) {
						while (true) {
							runActions();
						}
					} else {
						for (int i = _group.loopCount; i > 0; i--) {
							runActions();
						}
					}
				}
				catch(CancellationException e) {
					// We were canceled, let's finish gracefully in the next sentence...
				}
			}
			DpsLog.d(DpsLogCategory.OVERLAYS, "Finished with sequence action %s", _group.toString());
		}

		private void runActions() throws CancellationException {
			for(final Runnable task: _tasks) {
				// A CancellationException from any child skips the remaining children and every
				// later pass; other exceptions are not caught by run and leave it.
				task.run();
			}
		}
	}

	private static class SleepActionTask implements Runnable {

		private int _timeInMs;

		SleepActionTask(int timeInMs) {
			_timeInMs = timeInMs;
		}

		@Override
		public void run() {
			try {
				// An interrupt during the sleep becomes CancellationException, which lets an
				// enclosing sequence stop early.
				Thread.sleep(_timeInMs);
			} catch (InterruptedException e) {
				throw new CancellationException();
			}
		}
	}

	/**
	 * Hands a plain action to its IOverlayActionTarget and does nothing when no target resolves.
	 */
	private static class SimpleActionTask implements Runnable {
		private final OverlayBindingActionService _bindingService;
		private final OverlayAction _action;
		private final IOverlayView _sender;
		private final boolean _forGroup;
		private final OnEventOverlayBinding.Type _event;

		SimpleActionTask(final OverlayAction action,
                         IOverlayView sender,
                         OnEventOverlayBinding.Type eventType,
                         final OverlayBindingActionService bindingService,
                         boolean forGroup) {
			_bindingService = bindingService;
			_action = action;
			_sender = sender;
			_forGroup = forGroup;
			_event = eventType;
		}

		@Override
		public void run() {
			final IOverlayActionTarget actionTarget = resolveTarget();
			if(actionTarget != null) {
				invokeActionOnTarget(actionTarget);
			}
		}

		private void invokeActionOnTarget(final IOverlayActionTarget target) {
			final ActionTaskDelegate delegate;
			// Inside a group the call waits for the target's done or cancel, so a sequence keeps
			// its order; outside a group await returns at once.
			if(_forGroup) {
				delegate = new BlockingDelegate();
			}
			else {
				delegate = new NonBlockingDelegate();
			}
			target.executeAction(_action, delegate, _event);
			delegate.await();

			// A cancel reported by the target becomes CancellationException, so the enclosing
			// group stops too.
			if(delegate.isCanceled()) {
				throw new CancellationException();
			}
		}

		private IOverlayActionTarget resolveTarget() {
			IOverlayActionTarget target = null;
			// With an article and a named target, the view is looked up by that id and used only
			// if it implements IOverlayActionTarget; a failed lookup yields null and does not fall
			// back to the sender.
			if(_sender.getArticle() != null && _action.target != null) {
				final View view = _bindingService.getOverlayById(_sender.getArticle(), _action.target);
				if(view instanceof IOverlayActionTarget) {
					target = (IOverlayActionTarget) view;
				}
			}
			else {
				// With no article or no target id, the action applies to the sender itself, if the
				// sender can take actions.
				if(_sender instanceof IOverlayActionTarget) {
					target = (IOverlayActionTarget) _sender;
				}
			}
			return target;
		}

	}

	/**
	 * Opens the link from an OpenLinkAction; run posts the work to the UI thread and returns
	 * without waiting, so a sequence moves on before the link is handled.
	 */
	public static class OpenLinkActionTask implements Runnable {
		@Inject
		NavigationController _navigationController;
		@Inject
		TrackerService _trackerService;
		@Inject
		ExternalIntentHandler _externalIntentHandler;
		@Inject
		FolioViewModel _folioViewModel;
		@Inject
		FileUtils _fileUtils;

		private final Uri _uri;
		private final boolean _requestConfirmation;
		private final boolean _openInApp;
		private final String _overlayId;

		OpenLinkActionTask(final OpenLinkAction action, String overlayId) {
			_uri = action.uri;
			_requestConfirmation = action.requestConfirmation;
			_openInApp = action.openInApp;
			_overlayId = overlayId;
			MainApplication.getApplication().getApplicationGraph().inject(this);
		}

		@Override
		public void run() {
			// Without a current activity there is no UI thread to post to, so the link is dropped
			// after logging.
			final Activity activity = MainApplication.getCurrentActivity();
			if (activity == null) {
				DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot open link because the currentActivity is null");
				return;
			}
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					final String uriSchemeStr = _uri.getScheme();
					// A URI with no scheme is passed to FileUtils as a link resolved against the
					// current folio's root.
					if (uriSchemeStr == null) {
						_fileUtils.handleAbsoluteHtmlResourcesLink(_uri.toString(), _folioViewModel.getCurrentFolio().getRoot());
					} else if (uriSchemeStr.equalsIgnoreCase("navto")) {
						_trackerService.trackFolioOverlayStartedAtCurrentPosition(_overlayId, OverlayType.HYPERLINK);
						_navigationController.handleNavToUri(_uri);
					}else if (uriSchemeStr.equalsIgnoreCase("goto")) {
						_trackerService.trackFolioOverlayStartedAtCurrentPosition(_overlayId, OverlayType.HYPERLINK);
						_navigationController.handleGoToUri(_uri);
					} else {
						_trackerService.trackFolioOverlayStartedAtCurrentPosition(_overlayId, OverlayType.HYPERLINK);

						// Any other scheme is tracked as an overlay start, and links that
						// UriUtils.isHttpUri accepts are also recorded as URL clicks bound for the
						// device browser.
						if (UriUtils.isHttpUri(_uri)) {
							_trackerService.trackURLClicks(_uri.toString(), UrlDestination.IN_DEVICE_BROWSER,
									_overlayId, OverlayType.HYPERLINK);
						}

						// A confirmation dialog appears only when the link leaves the app and
						// confirmation was requested; Yes opens the URI, and Cancel closes the
						// dialog with no action.
						if (!_openInApp && _requestConfirmation) {
							// The activity is read again at the moment the dialog is built instead
							// of reusing the one read before posting.
							final Activity currentActivity = MainApplication.getCurrentActivity();
							if (currentActivity != null) {
								final AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
								builder.setTitle(R.string.hyperlink_leave_dialog_title);
								builder.setMessage(R.string.hyperlink_leave_dialog_body);
								builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										openUri();
									}
								});
								builder.setNegativeButton(R.string.cancel, null);
								AlertDialog alert = builder.create();
								alert.show();
							} else {
								DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot show external link dialog because the currentActivity is null");
							}
						} else {
							openUri();
						}
					}
				}
			});
		}

		private void openUri() {
			_navigationController.handleHttpUri(_uri, _openInApp);
		}
	}

	/**
	 * Checks the action's class in order, and the first match wins. Returns null after a debug log
	 * for a null action, an unsupported class, or a group of another type. forGroup decides
	 * whether a SimpleActionTask blocks on its target.
	 */
	private static Runnable internalCreateTaskForAction(
			final BaseOverlayAction action,
            final IOverlayView sender,
            final String overlayId,
            final OnEventOverlayBinding.Type eventType,
			final OverlayBindingActionService bindingService,
			boolean forGroup) {

		Runnable task = null;

		if(action instanceof OverlayActionGroup) {
			final OverlayActionGroup group = (OverlayActionGroup) action;
			if(group.type == OverlayActionGroup.Type.PARALLEL) {
				// Some optimization here to take "short paths".
				if(group.actions != null && group.actions.size() == 1 && group.loopCount == 1) {
					return internalCreateTaskForAction(group.actions.get(0), sender, overlayId, eventType, bindingService, forGroup);
				}
				else {
					task = new ParallelActionTask(group, sender, overlayId, eventType, bindingService);
				}
			}
			else if(group.type == OverlayActionGroup.Type.SEQUENCE) {
				task = new SequenceActionTask(group, sender, overlayId, eventType, bindingService);
			}
		}
		else if (action instanceof SleepOverlayAction) {
			final SleepOverlayAction sleepOverlayAction = (SleepOverlayAction) action;
			// A loopCount of zero or less counts as one; for example loopCount 3 with timeInMs 500
			// sleeps 1500 ms, while loopCount 0 sleeps 500 ms.
			int loopCount = sleepOverlayAction.loopCount > 0 ? sleepOverlayAction.loopCount : 1;
			task = new SleepActionTask(loopCount * sleepOverlayAction.timeInMs);
		}
		else if (action instanceof OpenLinkAction) {
			task = new OpenLinkActionTask((OpenLinkAction) action, overlayId);
		}
		else if (action instanceof OverlayAction) {
			task = new SimpleActionTask((OverlayAction) action, sender, eventType, bindingService, forGroup);
		}

		if(task == null) {
			DpsLog.d(DpsLogCategory.OVERLAYS, "Asked to create unsupported action %s", action != null ? action.getClass().getName() : "null");
		}

		return task;
	}

	/**
	 * Entry point for a top-level action: forGroup is false, so a simple action does not block the
	 * calling thread while its target works.
	 */
	public static Runnable createTaskForAction(
			final BaseOverlayAction action,
            final IOverlayView sender,
            final String overlayId,
            final OnEventOverlayBinding.Type eventType,
            final OverlayBindingActionService bindingService) {
		return internalCreateTaskForAction(action, sender, overlayId, eventType, bindingService, false);
	}
}
