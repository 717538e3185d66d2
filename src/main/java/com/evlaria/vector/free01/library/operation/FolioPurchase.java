/*
 * Runs one store purchase for a folio as an Operation and turns the store's answer into an
 * entitlement on that folio. doWork tracks a start event and asks the store to buy the folio's
 * product id. On OK or ITEM_ALREADY_OWNED it registers the receipt with the entitlement service
 * and records an entitlement type through setEntitled. A missing service, a null response or any
 * other response ends in a PurchasingException. alert shows a dialog only when a library screen is
 * current and allows native alerts.
 */
package com.evlaria.vector.free01.library.operation;

import android.app.Activity;
import android.app.AlertDialog;

import com.evlaria.vector.free01.LibraryActivity;
import com.evlaria.vector.free01.MainApplication;
import com.evlaria.vector.free01.R;
import com.evlaria.vector.free01.ViewerException;
import com.evlaria.vector.free01.analytics.PurchaseType;
import com.evlaria.vector.free01.analytics.TrackEventType;
import com.evlaria.vector.free01.analytics.TrackerService;
import com.evlaria.vector.free01.debug.log.DpsLog;
import com.evlaria.vector.free01.debug.log.DpsLogCategory;
import com.evlaria.vector.free01.entitlement.EntitlementService;
import com.evlaria.vector.free01.library.operation.exceptions.PurchasingException;
import com.evlaria.vector.free01.model.Folio;
import com.evlaria.vector.free01.model.vo.FolioDescriptor;
import com.evlaria.vector.free01.persistence.PersistenceManager;
import com.evlaria.vector.free01.purchasing.PurchasingActivity;
import com.evlaria.vector.free01.purchasing.PurchasingService;
import com.evlaria.vector.free01.purchasing.PurchasingServiceFactory;
import com.evlaria.vector.free01.purchasing.Receipt;

import java.sql.SQLException;
import java.util.List;

import javax.inject.Inject;

/**
 * Handles the purchase of a single folio
 * 
 */
public class FolioPurchase extends Operation<Void> {
	@Inject
	EntitlementService _entitlementService;
	@Inject
	TrackerService _trackerService;
	@Inject
	PurchasingServiceFactory _purchasingServiceFactory;
	@Inject
	PersistenceManager _persistenceManager;

	private Folio _folio;
	private PurchasingActivity _activity;

	/**
	 * Construct a folio purchase operation
	 * @param folio the folio to purchase
	 * @param activity the purchasing activity currently in use
	 */
	protected FolioPurchase(Folio folio, PurchasingActivity activity) {
		super(true);
		_folio = folio;
		_activity = activity;
	}

	@Override
	public void postConstruct() {
		super.postConstruct();
		// setOwner runs after super.postConstruct, the same order FolioParse uses, so the folio is
		// linked only once base setup is done.
		setOwner(_folio);
	}
	
	@Override
	protected void doWork() throws Throwable {
		String productId = _folio.getProductId();
		// The start event is tracked before the service check, so a start is recorded even when
		// the purchase then fails for lack of a service.
		_trackerService.trackFolioPurchase(TrackEventType.FOLIO_PURCHASE_START, PurchaseType.SINGLE,
				productId, _folio.getId(), _folio.getIssueId(),
				_folio.getPrice(), _folio.getPriceAmountMicros(), _folio.getPriceCurrencyCode());

		// A missing service and a null response both throw with a null message and show no alert.
		if (_purchasingServiceFactory.getPurchasingService() == null)
		{
			throw new PurchasingException(null);
		}
		
		PurchasingService.PurchaseResponse purchaseResponse = _purchasingServiceFactory.getPurchasingService().purchase(_activity, productId, "");
	    //Handle response
	    if (purchaseResponse == null) {
			throw new PurchasingException(null);
		} else if (purchaseResponse.response == PurchasingService.Response.ITEM_ALREADY_OWNED || purchaseResponse.response == PurchasingService.Response.OK) {
	    	if (purchaseResponse.response == PurchasingService.Response.OK) {
	    		_trackerService.trackFolioPurchase(TrackEventType.FOLIO_PURCHASE_COMPLETE, PurchaseType.SINGLE,
						productId, _folio.getId(), _folio.getIssueId(),
						_folio.getPrice(), _folio.getPriceAmountMicros(), _folio.getPriceCurrencyCode());	    		
	    	} else if (purchaseResponse.response == PurchasingService.Response.ITEM_ALREADY_OWNED) {
	    		//Try to fetch the receipt
	    		DpsLog.w(DpsLogCategory.PURCHASING, "Item already owned but no store receipt yet. Marking entitled and calling getReceipts()...");
	    		List<Receipt> receipts = null;
	    		// An InterruptedException is only logged, which leaves receipts null. The flow
	    		// then fails at the missing-receipt check unless the response already carried a
	    		// receipt.
	    		try {
	    			receipts = _purchasingServiceFactory.getPurchasingService().getReceipts();
				} catch (InterruptedException e1) {
					DpsLog.e(DpsLogCategory.PURCHASING, e1, "Got an interrupted exception while attempting to retrieve receipts from purchasing store.");
				} 
	    		if (receipts != null) {
		    		for(Receipt receipt : receipts) {
		    			// The first receipt with a matching product id is taken, and the loop
		    			// stops there.
		    			if (productId.equals(receipt.productId)) {
		    				//then found 
		    				purchaseResponse.receipt = receipt;
		    				DpsLog.d(DpsLogCategory.PURCHASING, "Found receipt for %s after ITEM_ALREADY_OWNED response", productId);
		    				break;
		    			}
		    		}
	    		}
	    		if (purchaseResponse.receipt == null) {
	    			//still didn't find it...
	    			DpsLog.e(DpsLogCategory.ENTITLEMENT, "No receipt found for %s", productId);
	    			this.alert(MainApplication.getResourceString(R.string.store_unkownerror_message));
	    			throw new PurchasingException("Response: " + purchaseResponse.response);
	    		}
	    	}
	    	//Register receipt with server
	    	try {
		    	// If registration throws, only INVALID_PURCHASE, PUBLICATION_CONFIGURATION and
		    	// NOT_FOUND stop the purchase. Every other exception, including ones that are not
		    	// a ViewerException, reaches setEntitled("UNSYNCED") instead of "receipt".
		    	this._entitlementService.registerReceipt(_folio.getId(), purchaseResponse.receipt);
		    	//mark entitled
		    	setEntitled("receipt");
	    	} catch (Exception e) {
	    		if (e instanceof ViewerException) {
		    		ViewerException ve = (ViewerException)e;
		    		switch(ve.getErrorCode()) {
		    		case INVALID_PURCHASE:
		    			//fall through
		    		case PUBLICATION_CONFIGURATION:
		    			DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Receipt validation reported %s. Folio not entitled.", ve.getErrorCode());
	    				this.alert(ve.getUserFacingErrorMessage());
		    			throw new PurchasingException(null);
		    		case NOT_FOUND:
		    			DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Receipt validation reported %s. Folio not entitled.", ve.getErrorCode());
	    				this.alert(MainApplication.getResourceString(R.string.issue_notavailable_message));
		    			throw new PurchasingException(null);
		    		default:
		    			//other error codes still mark the folio entitled
		    			break;
		    		}
		    	}
	    		setEntitled("UNSYNCED");
	    		DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Receipt validation failed. Folio marked entitled anyway.");
	    	}
	    } else {
	    	if (purchaseResponse.response == PurchasingService.Response.BILLING_UNAVAILABLE) {
	    		this.alert(MainApplication.getResourceString(R.string.store_unknownpurchaseerror_message));
	    	}
	    	// Every remaining response fails here, and only BILLING_UNAVAILABLE shows the user an
	    	// alert first.
	    	throw new PurchasingException("Response: " + purchaseResponse.response);
	    }
	}
	
	/**
	 * Builds a descriptor that carries only the folio id and the entitlement type, and applies it
	 * to the folio in place.
	 */
	private void setEntitled(String entitlementType) {
		FolioDescriptor folioUpdate = new FolioDescriptor();
		folioUpdate.id = this._folio.getId();
		folioUpdate.entitlementType = entitlementType;
		this._folio.updateWith(_key, folioUpdate);
		try {
			// A persist failure is logged and not rethrown, so the in-memory entitlement stands
			// even if it was not saved.
			this._folio.persist();
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e, "Error when trying to persist folio to database");
		}
	}
	
	private void alert(final String message) {
		Activity parentActivity = MainApplication.getCurrentActivity();
		// Nothing is shown if the message is null, if the current activity is not a
		// LibraryActivity, or if that activity disables native alerts. The check looks at the
		// current activity, but the dialog is built on _activity.
		if (message != null && parentActivity instanceof LibraryActivity && !((LibraryActivity)parentActivity).shouldDisableNativeAlert()) {
			// Android dialogs must be shown on the UI thread, so the builder is posted through the
			// purchasing activity, which also serves as the dialog's context.
			this._activity.runOnUiThread(new Runnable() { 
				@Override
				public void run() {
					new AlertDialog.Builder(_activity)
							.setMessage(message)
							.setPositiveButton(R.string.ok, null).show();
				}
			});
		}
	}
}
