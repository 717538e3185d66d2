package com.evlaria.vector.free01.library.operation;

import com.google.common.base.Strings;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.evlaria.vector.free01.auth.AuthenticationProvider;
import com.evlaria.vector.free01.configuration.SettingsService;
import com.evlaria.vector.free01.debug.log.DpsLog;
import com.evlaria.vector.free01.debug.log.DpsLogCategory;
import com.evlaria.vector.free01.entitlement.Entitlement;
import com.evlaria.vector.free01.entitlement.EntitlementService;
import com.evlaria.vector.free01.entitlement.exceptions.EntitlementException;
import com.evlaria.vector.free01.library.model.LibraryModel;
import com.evlaria.vector.free01.model.Folio;
import com.evlaria.vector.free01.model.vo.FolioDescriptor;
import com.evlaria.vector.free01.persistence.PersistenceManager;
import com.evlaria.vector.free01.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.inject.Inject;

/**
 * SignOut is an operation that signs out the user from the library.
 *
 */
public class SignOut extends Operation<Void> {
	
	@Inject AuthenticationProvider _authenticationProvider;
	@Inject EntitlementService _entitlementService;
	@Inject LibraryModel _libraryModel;
	@Inject NetworkUtils _networkUtils;
	@Inject PersistenceManager _persistenceManager;
	@Inject SettingsService _settingsService;

	/**
	 * Constructs an instance of SignOut.
	 */
	protected SignOut() {
		super(true);
	}

	/**
	 * Sets the library model as the owner of this operation.
	 */
	@Override
	public void postConstruct() {
		super.postConstruct();
		setOwner(_libraryModel);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void doWork() throws Throwable {
		// Sign out of the authentication provider.
		_authenticationProvider.logout();
		
		// Only the non-content-viewer branch below touches entitlements; either way, the provider
		// logout above has already run.
		if (_settingsService.isAdobeContentViewer()) {
			// ACV removes incomplete folios instead of updating entitlements.
			doWorkForAdobeContentViewer();
		} else {
			boolean folioUpdated = false;
	
			// Group the folios that have a product id by that id.
			Multimap<String, Folio> foliosByProductId = HashMultimap.create();
			// Only folios with a non-empty product id are collected. Folios without one are never
			// changed or cancelled by this branch.
			for (Folio folio: _libraryModel.getFolios().values()) {
				if (!Strings.isNullOrEmpty(folio.getProductId())) {
					foliosByProductId.put(folio.getProductId(), folio);
				
					// If the download is in-progress, attempt to cancel it as we will be unable to complete
					// it without an entitlement.
					if (!folio.isFree() && folio.isDownloading() && folio.getEntitlementType() != null) {
						// Cancel the operation.
						Operation op = folio.getCurrentStateChangingOperation();
						if (op != null && op instanceof BaseFolioDownload) {
							op.cancel();
						}
					}
				}
			}
	
			// If online, search for entitlements to update folios with.
			if (_networkUtils.isOnline()) {
				boolean entitlementsUpdated = false;
				// Attempt to get entitlements for folios.
				try {
					List<Entitlement> entitlements = _entitlementService.getEntitlements();
					if (entitlements != null) {
						for (Entitlement entitlement : entitlements) {
							// HashMultimap.get never returns null; an unknown product id yields an
							// empty collection.
							Collection<Folio> folios = foliosByProductId.get(entitlement.productId);
							if (!folios.isEmpty()) {
								for (Folio folio: folios) {
									FolioDescriptor descriptor = new FolioDescriptor();
									descriptor.id = folio.getId();
									// nullToEmpty keeps descriptor fields non-null; a null
									// subscriberId is stored as "".
									descriptor.entitlementType = Strings.nullToEmpty(entitlement.type);
									descriptor.subscriberId = Strings.nullToEmpty(entitlement.subscriberId);
									descriptor.subscriberType = Strings.nullToEmpty(entitlement.subscriberType);
									entitlementsUpdated |= folio.updateWith(_key, descriptor) || entitlementsUpdated;
								}
								
								// Removing the folios from the map so we can clear out non-entitled folios later.
								foliosByProductId.removeAll(entitlement.productId);
							} else {
								// No folio in the library has this product id.
								DpsLog.e(DpsLogCategory.AUTHENTICATION, 
									"A pending update for folio with product id %s" +
									"could not complete because the folio could not be found.",
									entitlement.productId);
							}
						}
						
						// Clear entitlements off all non-entitled folios.
						for (Folio folio: foliosByProductId.values()) {
							// Whatever is still in the map matched no entitlement; an empty
							// entitlementType clears it.
							FolioDescriptor descriptor = new FolioDescriptor();
							descriptor.id = folio.getId();
							descriptor.entitlementType = "";
							entitlementsUpdated |= folio.updateWith(_key, descriptor) || entitlementsUpdated;
						}
						
						// The success path saves here; folioUpdated stays false, so the later save
						// does not repeat.
						if (entitlementsUpdated) {
							_libraryModel.persist();
						}					
					}	
				} catch (EntitlementException e) {
					// An exception occurred while trying to get entitlements so if this is from Integrator, clear out
					// folios that may have been entitled.
					DpsLog.e(DpsLogCategory.AUTHENTICATION, e, "exception while trying to get entitlements.");
					// Folios already matched before the failure were removed from the map and are
					// not cleared. Only "integrator" entries are cleared.
					if (clearIntegratorEntitlements(foliosByProductId.values()) || entitlementsUpdated) {
						folioUpdated = true;
					}
				}		
			} else {
				// Not on-line, so clear any Integrator entitlements.
				if (clearIntegratorEntitlements(foliosByProductId.values())) {
					folioUpdated = true;
				}
			}
			
			if (folioUpdated) {
				_libraryModel.persist();
			}
		}
	}
		
	/**
	 * Handles folios according to ACV.  If anything is in-progress, cancel it, then remove all folios
	 * that are not installed.
	 * @throws Throwable 
	 */
	private void doWorkForAdobeContentViewer() throws Throwable {
		// Folios are collected first so the model's map is not changed while it is iterated.
		List<Folio> foliosToRemove = new ArrayList<Folio>();
		for (Folio folio: _libraryModel.getFolios().values()) {
			// If a download is running, cancel it.
			Operation op = folio.getCurrentStateChangingOperation();
			// instanceof is false for null, so folios with no running operation are skipped.
			// Installed folios are cancelled too, but kept.
			if (op instanceof BaseFolioDownload) {
				op.cancel();
			}

			if (!folio.isInstalled()) {
				foliosToRemove.add(folio);
			}  
		}
		
		// Make sure we found folios to remove and then remove them.
		if (foliosToRemove.size() > 0) {
			// The library is saved without these folios before each folio is unpersisted.
			_libraryModel.removeFolios(_key, foliosToRemove);
			_libraryModel.persist();
			
			// Unpersist the folios.
			for (Folio folio: foliosToRemove) {
				folio.unpersist();
			}
		}
	}
	
	/**
	 * Clears all integrator entitlements.
	 * @param folios the folios.
	 * @return true if the folios changed and we should persist the library.
	 */
	private boolean clearIntegratorEntitlements(Collection<Folio> folios) {
		boolean anyUpdate = false;
		
		for (Folio folio: folios) {
			// Exact, case-sensitive match; a null type never matches. An empty collection returns
			// false.
			if ("integrator".equals(folio.getEntitlementType())) {
				FolioDescriptor descriptor = new FolioDescriptor();
				descriptor.id = folio.getId();
				descriptor.entitlementType = "";
				boolean folioUpdated = folio.updateWith(_key, descriptor);
				anyUpdate = folioUpdated || anyUpdate;
			}
		}
		
		return anyUpdate;
	}
}
