/*
 * Keeps a sorted, filtered list of the library's folios for display and signals listeners whenever
 * that list changes. Construction subscribes to library model changes and to newly added
 * operations. When the model reports a new state-changing operation that is a library update or
 * sign-out, a one-shot handler waits for it to finish and, on success, schedules a rebuild on the
 * background executor. The rebuild filters the model's folios, sorts them with the comparator, and
 * stores the result and dispatches the changed signal only if the list differs.
 */
package com.evlaria.vector.free01.library.model;

import com.google.common.base.Strings;
import com.evlaria.vector.free01.MainApplication;
import com.evlaria.vector.free01.configuration.SettingsService;
import com.evlaria.vector.free01.library.operation.FolioArchive;
import com.evlaria.vector.free01.library.operation.FolioDownload;
import com.evlaria.vector.free01.library.operation.FolioDownloadProgress;
import com.evlaria.vector.free01.library.operation.LibraryUpdate;
import com.evlaria.vector.free01.library.operation.Operation;
import com.evlaria.vector.free01.library.operation.OperationManager;
import com.evlaria.vector.free01.library.operation.SignOut;
import com.evlaria.vector.free01.model.Folio;
import com.evlaria.vector.free01.model.PropertyChange;
import com.evlaria.vector.free01.signal.Signal;
import com.evlaria.vector.free01.signal.SignalFactory;
import com.evlaria.vector.free01.utils.RenditionUtils;
import com.evlaria.vector.free01.utils.concurrent.BackgroundExecutor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class LibraryViewModel {
	
	@Inject
	LibraryModel _libraryModel;
	
	@Inject
	BackgroundExecutor _executor;
	
	@Inject
	RenditionUtils _renditionUtils;
	
	@Inject
	SettingsService _settingsService;
	
	@Inject
	OperationManager _operationManager;

	/**
	 * Null until the first rebuild. updateDisplayableFolios replaces the whole list rather than
	 * editing it.
	 */
	private List<Folio> _displayableFolios = null;
	private String _filterConstraint = null;
	
	@Inject
	public LibraryViewModel(SignalFactory signalFactory,
							LibraryModel libraryModel) {
		// Fields must be injected here, before the next line, because _operationManager would
		// otherwise still be null when its add signal is subscribed to.
		MainApplication.getApplication().getApplicationGraph().inject(this);
		_operationManager.getCurrentOperations().getAddSignal().add(_operationAddedHandler);
		_changedSignal = signalFactory.createSignal();
		libraryModel.getChangedSignal().add(_changeHandler);
	}
	
	private final Signal.Handler<List<PropertyChange<LibraryModel>>>  _changeHandler = new Signal.Handler<List<PropertyChange<LibraryModel>>>() {
		@Override public void onDispatch(List<PropertyChange<LibraryModel>> obsChanges) {
			
			for ( PropertyChange<LibraryModel> obsChange : obsChanges ) {
				String propertyName = obsChange.getPropertyName();
				// Only changes to this property matter; other property names in the batch are
				// ignored.
				if ( propertyName.equals("currentStateChangingOperation") ) {
					@SuppressWarnings("rawtypes") Operation op = _libraryModel.getCurrentStateChangingOperation();
					if ( op instanceof LibraryUpdate || op instanceof SignOut ) {
						Signal<Operation<Void>> updateSig = op.getWorkDoneSignal();
						// addOnce detaches the handler after the operation's first work-done
						// dispatch, so each update or sign-out triggers at most one rebuild.
						updateSig.addOnce(_updateDoneHandler);
					}
				}
			}
			
		}
	};

	private final Signal.Handler<Operation<Void>> _updateDoneHandler = new Signal.Handler<Operation<Void>>() {
		@Override public void onDispatch(Operation<Void> doneOp) {
			// Kick off an async update once the operation finished successfully
			if ( doneOp.getThrowable() == null ) {
				updateDisplayableFoliosAsync();
			}
		}
	};
	
	private final Signal.Handler<Operation<FolioDownloadProgress>> _folioDownloadDoneHandler = new Signal.Handler<Operation<FolioDownloadProgress>>() {
		@Override public void onDispatch(Operation<FolioDownloadProgress> doneOp) {
			// Nothing to do on removal
		}
	};
	
	private final Signal.Handler<Operation<Void>> _folioArchiveDoneHandler = new Signal.Handler<Operation<Void>>() {
		@Override public void onDispatch(Operation<Void> doneOp) {
			// Nothing to do on removal
		}
	};

    private final Signal.Handler<List<Operation<?>>> _operationAddedHandler = new Signal.Handler<List<Operation<?>>>() {
        @SuppressWarnings("unchecked")
		@Override public void onDispatch(List<Operation<?>> ops) {
            // Only the first operation in the dispatched list is examined.
            Operation<?> op = ops.get(0);
            if ( op != null ) {
            	if ( op instanceof FolioDownload ) {				
            		Signal<Operation<FolioDownloadProgress>> removalSig = ((FolioDownload)op).getRemovedSignal();
            		removalSig.add(_folioDownloadDoneHandler);
            	} else if ( op instanceof FolioArchive ) {
            		Signal<Operation<Void>> removalSig = ((FolioArchive)op).getRemovedSignal();
            		removalSig.add(_folioArchiveDoneHandler);
            	}
            }
        }
    };
	
	/**
	 * Orders folios by date with newer first and null dates before all dated ones, then by title
	 * and then by folio number, both ignoring case with nulls first, and finally with stage folios
	 * ahead of others. For example, with equal dates and titles, numbers "a2" and "A10" compare as
	 * positive because '2' follows '1', so "A10" sorts first.
	 */
	public final Comparator<Folio> _folioComparator = new Comparator<Folio>() {
		@Override public int compare(Folio a, Folio b) {
			
			Date aDate = a.getDate();
			Date bDate = b.getDate();
			int compareDates = 0;
			
			if ( aDate == null && bDate == null )
				compareDates = 0;
			else if ( aDate == null  )
				compareDates = -1;
			else if ( bDate == null )
				compareDates = 1;
			else
				compareDates = -aDate.compareTo(bDate); // Reversed so newer dates come first
			
			if ( compareDates != 0 ) {
				return compareDates;
			}
						
			String aTitle = a.getMagazineTitle();
			String bTitle = b.getMagazineTitle();
			int compareTitles = 0;
			
			if ( aTitle == null && bTitle == null )
				compareTitles = 0;
			else if ( aTitle == null )
				compareTitles = -1;
			else if ( bTitle == null )
				compareTitles = 1;
			else
				compareTitles = aTitle.compareToIgnoreCase(bTitle);
			
			if ( compareTitles != 0 ) {
				return compareTitles;
			}
			
			String aNumber = a.getFolioNumber();
			String bNumber = b.getFolioNumber();
			int compareNumbers = 0;
			
			if ( aNumber == null && bNumber == null )
				compareNumbers = 0;
			else if ( aNumber == null )
				compareNumbers = -1;
			else if ( bNumber == null )
				compareNumbers = 1;
			else
				compareNumbers = aNumber.compareToIgnoreCase(bNumber);
			
			if ( compareNumbers != 0 ) {
				return compareNumbers;
			}
			
			// Put Stage content at the top of the sort.
			Boolean aIsStage = a.isStage();
			Boolean bIsStage = b.isStage();
			// Swapping the arguments puts true first: if a is stage and b is not,
			// false.compareTo(true) is negative, so a sorts ahead.
			int compareStages = bIsStage.compareTo(aIsStage);

			if ( compareStages != 0 ) {
				return compareStages;
			}
			
			return 0;
			
		}
	};
	
	/* public */
	
	public SignalFactory.SignalImpl<Void> getChangedSignal() {
		return _changedSignal;
	}
	
	/**
	 * Hands the rebuild to the background executor and returns at once. The changed signal is
	 * dispatched from within that task.
	 */
	public void updateDisplayableFoliosAsync() {
		_executor.execute(new Runnable() {
			public void run() { updateDisplayableFolios();}
		});
	}


	public void updateDisplayableFolios() {
		
		// The constraint is read once, so a change made while the loop runs takes effect only on
		// the next rebuild.
		String constraint = getFilterConstraint();
		List<Folio> displayableFolios = new ArrayList<Folio>(_libraryModel.getFolios().values());
		Iterator<Folio> displayableIt = displayableFolios.iterator();
		while(displayableIt.hasNext()) {
			Folio folio = displayableIt.next();
			// When isAdobeContentViewer is true, a folio stays only if it is free or viewable.
			// Otherwise a non-viewable, non-free folio also stays if it has a state-changing
			// operation, an entitlement type or a price. Both branches drop folios that fail the
			// text constraint.
			if(_settingsService.isAdobeContentViewer()) {
				if ((!folio.isFree() && !folio.isViewable())|| !folioMatchesConstraint(folio, constraint)) {
					displayableIt.remove();
				}
			}
			else {
				if ((!folio.isViewable() && folio.getCurrentStateChangingOperation() == null && !folio.isFree() && Strings.isNullOrEmpty(folio.getEntitlementType()) && Strings.isNullOrEmpty(folio.getPrice())) || !folioMatchesConstraint(folio, constraint)) {
					displayableIt.remove();
				}
			}
		}
		
        Collections.sort(displayableFolios, _folioComparator);
		
		// ArrayList.equals returns false for null, so the first rebuild always stores its list and
		// dispatches, even when the list is empty. Later rebuilds dispatch only when element-wise
		// equality fails.
		boolean displayableHasChanged = !displayableFolios.equals(_displayableFolios);
		
		if ( displayableHasChanged ) {
			_displayableFolios = displayableFolios;
			_changedSignal.dispatch(null);
		}
		
	}
	
	/**
	 * Returns null before the first rebuild and otherwise the stored list itself, not a copy.
	 */
	public List<Folio> getDisplayableFolios() {
		return _displayableFolios;
	}
	
	/* private */
	
	private boolean folioMatchesConstraint(Folio folio, CharSequence constraint) {
		
		// A null or empty constraint matches every folio. Otherwise the match is a
		// case-insensitive substring test against the title, folio number or product ID, skipping
		// null fields; for example "spr" becomes "SPR" and matches the title "Spring Issue".
		boolean folioMatchesConstraint = true;
		if ( constraint != null && constraint.length() != 0 ) {
			String constraintString = constraint.toString().toUpperCase();
			if (	!(folio.getMagazineTitle() != null && folio.getMagazineTitle().toUpperCase().contains(constraintString))	&&
					!(folio.getFolioNumber() != null && folio.getFolioNumber().toUpperCase().contains(constraintString))	&&
					!(folio.getProductId() != null && folio.getProductId().toUpperCase().contains(constraintString)) ) {
				
				folioMatchesConstraint = false;
			}
		}
		
		return folioMatchesConstraint;
		
	}
	
	/* properties */
	
	private final SignalFactory.SignalImpl<Void> _changedSignal;
	
	/**
	 * Synchronized so that a constraint set on one thread is seen by a rebuild running on the
	 * executor. Setting it does not itself trigger a rebuild.
	 */
	public synchronized void setFilterConstraint(String filterConstraint) {
		_filterConstraint = filterConstraint;
	}
	public synchronized String getFilterConstraint() {
		return _filterConstraint;
	}
	
}
