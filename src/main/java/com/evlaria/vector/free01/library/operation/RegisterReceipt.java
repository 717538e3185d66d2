/*
 * Records a purchase or subscription receipt with the entitlement service and then marks the folio
 * with the matching entitlement type. OperationFactory creates it, the graph injects
 * _entitlementService, and postConstruct makes the folio its owner; doWork then registers the
 * receipt, updates the folio descriptor and persists the folio.
 */
package com.evlaria.vector.free01.library.operation;

import com.evlaria.vector.free01.debug.log.DpsLog;
import com.evlaria.vector.free01.debug.log.DpsLogCategory;
import com.evlaria.vector.free01.entitlement.EntitlementService;
import com.evlaria.vector.free01.model.Folio;
import com.evlaria.vector.free01.model.vo.FolioDescriptor;
import com.evlaria.vector.free01.purchasing.Product;
import com.evlaria.vector.free01.purchasing.Receipt;

import java.sql.SQLException;

import javax.inject.Inject;

public class RegisterReceipt extends Operation<Void> {
	
	private Folio _folio;
	private Receipt _receipt;
	
	@Inject
	EntitlementService _entitlementService; 
	
	protected RegisterReceipt(Folio folio, Receipt receipt) {
		super(true);
		this._folio = folio;
		this._receipt = receipt;
	}
	
	@Override
	public void postConstruct() {
		super.postConstruct();
		this.setOwner(_folio);
	}

	@Override
	protected void doWork() throws Throwable {
    	// Register the receipt with the server.
		if (_receipt.type == Product.Type.SUBSCRIPTION)
			_entitlementService.registerSubscriptionReceipt(_receipt);
		else
			_entitlementService.registerReceipt(_folio.getId(), _receipt);
		
		// Update the folio with the entitlement information.
		FolioDescriptor descriptor = new FolioDescriptor();
		descriptor.id = _folio.getId();
		// Subscription receipts give "subscription"; every other product type gives "receipt".
		descriptor.entitlementType = _receipt.type == Product.Type.SUBSCRIPTION ? "subscription" : "receipt";
		_folio.updateWith(_key, descriptor);
		try {
			// A database failure here is only logged, so doWork does not throw for it after the
			// receipt has been registered.
			_folio.persist();
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e, "Error when trying to persist folio to database");
		}
	}
	
	
	
}
