package com.evlaria.vector.free01.library.operation;

import android.app.Activity;
import android.app.AlertDialog;

import com.google.common.base.Strings;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimap;
import com.evlaria.vector.free01.LibraryActivity;
import com.evlaria.vector.free01.MainApplication;
import com.evlaria.vector.free01.R;
import com.evlaria.vector.free01.ViewerException;
import com.evlaria.vector.free01.ViewerExceptionCode;
import com.evlaria.vector.free01.configuration.SettingsService;
import com.evlaria.vector.free01.debug.log.DpsLog;
import com.evlaria.vector.free01.debug.log.DpsLogCategory;
import com.evlaria.vector.free01.distribution.DistributionService;
import com.evlaria.vector.free01.entitlement.Entitlement;
import com.evlaria.vector.free01.entitlement.EntitlementService;
import com.evlaria.vector.free01.entitlement.exceptions.EntitlementException;
import com.evlaria.vector.free01.library.model.LibraryModel;
import com.evlaria.vector.free01.library.operation.exceptions.DistributionException;
import com.evlaria.vector.free01.model.Folio;
import com.evlaria.vector.free01.model.FolioFactory;
import com.evlaria.vector.free01.model.Subscription;
import com.evlaria.vector.free01.model.vo.FolioDescriptor;
import com.evlaria.vector.free01.persistence.PersistenceManager;
import com.evlaria.vector.free01.purchasing.Product;
import com.evlaria.vector.free01.purchasing.PurchasingServiceFactory;
import com.evlaria.vector.free01.purchasing.Receipt;
import com.evlaria.vector.free01.utils.HttpUtils;
import com.evlaria.vector.free01.utils.RenditionUtils;

import java.net.HttpURLConnection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/**
 * Starts the library download operation. Call this to trigger an update of library from the
 * distribution server.
 *
 */
public class LibraryUpdate extends Operation<Void> {

    private LibraryModel _libraryModel;

    /**
     * Dependencies
     */

    @Inject DistributionService _distributionService;
    @Inject PurchasingServiceFactory _purchasingServiceFactory;
    @Inject EntitlementService _entitlementService;
    @Inject PersistenceManager _persistenceManager;
    @Inject RenditionUtils _renditionUtils;
    @Inject FolioFactory _folioFactory;
    @Inject SettingsService _settingsService;

    /**
     * Member variables
     */

    Map<String, Folio> _pendingRemovals = null;

    Multimap<String, FolioDescriptor> _pendingFolioUpdates = null;

    /**
     * Ctor
     *
     * @param libraryModel Library that will be updated
     */
    public LibraryUpdate(LibraryModel libraryModel) {
        super(true);

        _libraryModel = libraryModel;
        // doWork calls checkForInterruption() between its steps.
        _isCancelable = true;
    }

    @Override
    public void postConstruct() {
        super.postConstruct();
        setOwner(_libraryModel);
    }

    /**
     * Runs the update in a fixed order: fetch the folio list, then receipts, then entitlements,
     * then store prices, then persist. Later steps overwrite fields that earlier ones set on the
     * pending descriptors, so reordering them changes the resulting entitlement types.
     */
    @Override
    public void doWork() throws Throwable {
        DistributionService.GetFoliosResponse response = null;

        // Whether the library needs to be persisted at the end
        boolean needsToBeSaved = false;

        // Keep track of the folios for removal
        _pendingRemovals = _libraryModel.getFolios().clone();

        // _pendingRemovals starts as a copy of every library folio. Entries are taken out as the
        // server returns them, so whatever remains afterwards is absent from the server list.
        // _pendingFolioUpdates holds descriptors per product ID, with several allowed per ID,
        // until store and entitlement data arrive.
        _pendingFolioUpdates = HashMultimap.create();

        // Holds a bad distribution response until the end instead of throwing at once, so the
        // remaining steps still run.
        DistributionException exception = null;

        // Get the Folio list.
        // In the case of Adobe Content Viewer, getFolios is only called when authenticated.
        if (!_settingsService.isAdobeContentViewer() || _distributionService.isAuthenticated()) {
            // Sends the last-modified date stored by the previous successful run, and the 304
            // branch below handles an unchanged list. When the fetch is skipped, response stays
            // null and only the fallback branch runs.
            response = _distributionService.getFolios(_libraryModel.getServerLastModifiedDate()
                        , _settingsService.getSupportedRenditionsAsServerString());
            try {
                checkResponse(response);

                // Handle the bad response if possible.
            } catch (DistributionException dEx) {
                handleException(dEx, response);
                exception = dEx;
            }
        }

        DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 1A] LibraryUpdate: checkForInterruption()");
        checkForInterruption();

        // If we get 304, then skip processing latest folio list, we still /might/ need
        // to do the following ops, if not done on last run
        if (response != null && response.descriptors != null &&
                HttpUtils.isHttpSuccessful(response.responseCode)) {
            needsToBeSaved = processLatestFolioList(response);
        } else {
            // A 304 brings no list, so only folios already known to be gone are dropped.
            if (response != null && response.responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                needsToBeSaved = removeUnavailableFolios();
            }
            // Without a fresh list, every library folio with a product ID is queued with a
            // descriptor that carries only its ID, so receipts, entitlements and prices are still
            // refreshed for it.
            for (Folio folio : _libraryModel.getFolios().values()) {
                if (!Strings.isNullOrEmpty(folio.getProductId())) {
                    FolioDescriptor fd = new FolioDescriptor();
                    fd.id = folio.getId();
                    _pendingFolioUpdates.put(folio.getProductId(), fd);
                }
                checkForInterruption();
            }
        }

        DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 1B] LibraryUpdate: checkForInterruption()");
        checkForInterruption();

        if (!_settingsService.isAdobeContentViewer()) {
            // Called before the OR so it always runs, even when a save is already needed.
            boolean updateFoliosNeedSaving = updatePendingFolioDescriptorsWithReceiptsAndGrabSubscriptions();

            needsToBeSaved = needsToBeSaved || updateFoliosNeedSaving;

            DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 2] LibraryUpdate: checkForInterruption()");
            checkForInterruption();

            // update the pending folios that are purchaseable:
            if (_pendingFolioUpdates.size() > 0) {
                updatePendingFolioDescriptorsWithEntitlements();

                DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 3] LibraryUpdate: checkForInterruption()");
                checkForInterruption();

                List<Product> products = getProducts();

                DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 4] LibraryUpdate: checkForInterruption()");
                checkForInterruption();

                // A null list, from no purchasing service or an interrupted request, leaves every
                // descriptor pending for the fallback below.
                if (products != null) {
                    for (Product p : products) {
                        String productId = p.id;
                        for (FolioDescriptor folioDescriptor : _pendingFolioUpdates.get(productId)) {
                            updatePrice(folioDescriptor,
                                        p.price,
                                        p.priceAmountMicros,
                                        p.priceCurrencyCode);
                            updateStoreDescription(folioDescriptor, p.description);
                            applyDescriptorForFolio(folioDescriptor);
                        }
                        // Removal happens after the inner loop because get() returns a live view
                        // of the multimap, and removing inside it would break the iteration.
                        _pendingFolioUpdates.removeAll(productId);
                    }

                    // Products not returned by the store: clear the price and apply
                    Iterator<FolioDescriptor> itr = _pendingFolioUpdates.values().iterator();
                    // Whatever the store did not return is applied with empty price fields. It is
                    // dropped from the map even when its folio is missing.
                    while (itr.hasNext()) {
                        FolioDescriptor fd = itr.next();
                        updatePrice(fd, null, null, null);
                        applyDescriptorForFolio(fd);
                        itr.remove();
                    }
                }
            // Set whenever anything was pending, whether or not the store answered.
            needsToBeSaved = true;
            }
        }

        if (_pendingFolioUpdates.size() > 0) {
            // Apply any remaining pending entitlements and pricing changes.
            // These can occur if the app is running in "non-commerce" mode, or there in an exception
            // looking up folios in the store.
            Iterator<FolioDescriptor> itr = _pendingFolioUpdates.values().iterator();
            // Only descriptors whose folio exists are removed; the rest are discarded with the map
            // below.
            while (itr.hasNext()) {
                FolioDescriptor fd = itr.next();
                if (applyDescriptorForFolio(fd)) {
                    itr.remove();
                }
            }
            needsToBeSaved = true;
        }

        if (needsToBeSaved) {
            _libraryModel.persist();
        }

        // Released before the deferred exception is thrown.
        _pendingRemovals = null;
        _pendingFolioUpdates = null;

        // The distribution error is thrown only here, after receipts, entitlements and prices were
        // applied and the library persisted. A failed folio fetch still refreshes the folios
        // already held.
        if (exception != null) {
            throw exception;
        }
    }

    private boolean removeUnavailableFolios() throws SQLException {
        // On 304, remove the folios that are not viewable and have no server version.
        List<Folio> foliosToRemove = new ArrayList<Folio>();

        // A folio is kept unless it is both not viewable and has server version -1.
        for (Folio folio : _pendingRemovals.values()) {
            // If isViewable == false, that means it is deleted/unavailable.
            if (!folio.isViewable() &&
                    folio.getCurrentServerVersion() == -1) {
                foliosToRemove.add(folio);
            }
        }

        if (foliosToRemove.size() > 0) {
            // Folios are detached from the model before unpersist() is called on each.
            _libraryModel.removeFolios(_key, foliosToRemove);
            for (Folio folio : foliosToRemove) {
                folio.unpersist();
            }
            return true;
        }
        return false;
    }

    /**
     * Processes the raw descriptors in the latest folio list
     * 1. filtering descriptors by supported renditions
     * 2. updating folios already in the library
     * 3. creating new folios
     *
     * Update strategy:
     * - For each new folio, look if it is already in the library:
     *   - Yes: update the library folio based off of the descriptor
     *   - Not in library: create a folio for addition to the library, and mark it
     *     for pending folio descriptor update if it has a product ID
     * - process remaining library folios marked for removal (ones that server didn't return)
     *
     * @param response GetFoliosResponse that contains wrapped descriptors
     * @return indicator if the library needs to be persisted
     * @throws SQLException
     */
    protected boolean processLatestFolioList(DistributionService.GetFoliosResponse response) throws SQLException {

        // True whenever any folio is removed. Otherwise it reports whether folios were added or
        // updated in place; marking viewable folios for deletion does not count on its own.
        boolean returnValue = true;

        List<Folio> newFoliosToAdd = new ArrayList<Folio>();
        List<Folio> foliosToRemove = new ArrayList<Folio>();

        boolean updated = false;

        // Descriptors for unsupported renditions are filtered out first. Their folios stay in
        // _pendingRemovals and are handled as no longer returned.
        for (FolioDescriptor newFolioFD : _renditionUtils.filterFolioByRenditions(response.descriptors)) {
            Folio existingFolio = _pendingRemovals.get(newFolioFD.id);

            // processUpdatedFolioDetails is placed first in the OR so it runs for every
            // descriptor. It also takes the folio out of _pendingRemovals.
            if (existingFolio != null) {
                // Check to see if the details were updated in the model and
                // attempt to update in place.
                updated = processUpdatedFolioDetails(newFolioFD, existingFolio) || updated;
            } else {
                // Add this folio to the list of folios that we need to process later, as
                // we might not have updates to name, price, etc.
                //
                // The first pass creates the folio w/ the information we know.
                newFoliosToAdd.add(_folioFactory.createFolio(newFolioFD));

                // New folios without a product ID need no store data and are complete once
                // created.
                if (!Strings.isNullOrEmpty(newFolioFD.productId)) {
                    _pendingFolioUpdates.put(newFolioFD.productId, newFolioFD);
                }
            }
        }

        for (Folio folio : _pendingRemovals.values()) {
            // Folios left here were not in the server list.
            if (folio.isViewable()) {
                // Viewable folios are only marked for deletion.
                folio.markForDeletion(_key);
            } else {
                // Not viewable and not returned by the server: remove it.
                foliosToRemove.add(folio);
            }
        }


        //
        // Add the new folios to library
        //
        if (newFoliosToAdd.size() > 0) {
            // New folios enter the library before receipts are processed, because that step looks
            // folios up by ID.
            _libraryModel.addFolios(_key, newFoliosToAdd);
            updated = true;
        }

        //
        // Remove the folios that the server no longer returns.
        //
        if (foliosToRemove.size() > 0) {
            _libraryModel.removeFolios(_key, foliosToRemove);
            for (Folio folio : foliosToRemove) {
                folio.unpersist();
            }
         } else {
            returnValue = updated;
        }

        // Stored even when nothing changed, and passed to the next getFolios call.
        _libraryModel.setServerLastModifiedDate(_key, response.lastModified);

        return returnValue;
    }

    /**
     * @param fd - the new folio details for the update
     * @param existingFolio - the existing folio.
     * @return true if the folio was updated.
     * */
    private boolean processUpdatedFolioDetails(FolioDescriptor fd, Folio existingFolio) {
        boolean updated = false;
        // A folio that turns free gets its price fields emptied on the descriptor before the
        // descriptor is applied.
        if (!existingFolio.isFree() && fd.isFree) {
            // The folio became free, so clear its price.
            fd.price = "";
            fd.priceAmountMicros = "";
            fd.priceCurrencyCode = "";
        }

        /**
         * Remove the item from pending removals.
         */
        _pendingRemovals.remove(fd.id);

        // Mark folio for updates as long as there is a purchaseID.
        // Reserved to be applied after purchase updates have been received
        if (!Strings.isNullOrEmpty(existingFolio.getProductId()) &&
             !Strings.isNullOrEmpty(fd.productId)) {
            // This folio is applied only after receipts, entitlements and prices are gathered. The
            // method then returns false, and the later steps request the save.
            _pendingFolioUpdates.put(fd.productId, fd);
        } else {
            // Update all other values on the folio immediately
            if (existingFolio.updateWith(_key, fd)) {
                updated = true;
            }
        }
        return updated;
    }

    /**
     * Gets the product details from the storefront about pending (non-free)
     * folios.
     */
    private List<Product> getProducts() {
        List<Product> products = null;
        try {
            if (_purchasingServiceFactory.getPurchasingService() != null) {
                products = _purchasingServiceFactory.getPurchasingService().getProducts(
                        new ArrayList<String>(_pendingFolioUpdates.keySet()));
            }
        } catch (InterruptedException e) {
            DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e, "Got an interrupted exception while attempting to retrieve products from purchasing store.");
        }
        return products;
    }

    /**
     * Sets the entitlement type of the pending folio descriptors from the
     * entitlement service, and clears it on the rest unless they are unsynced.
     *
     */
    private void updatePendingFolioDescriptorsWithEntitlements() {
        // A copy, so entitled descriptors can be struck off while the original map is read.
        // Whatever remains afterwards had no entitlement.
        Multimap<String, FolioDescriptor> singleFolios =
                HashMultimap.create(_pendingFolioUpdates);

        List<Entitlement> entitlements = null;
        try {
            entitlements = _entitlementService.getEntitlements();
        } catch (EntitlementException ee) {
            DpsLog.e(DpsLogCategory.ENTITLEMENT, ee, "exception while trying to get entitlements.");
        }

        // When entitlements could not be fetched, no descriptor is reset.
        if (entitlements != null) {
            Collection<FolioDescriptor> descriptors;

            for (Entitlement entitlement : entitlements) {
                descriptors = _pendingFolioUpdates.get(entitlement.productId);

                for (FolioDescriptor folioDescriptor : descriptors) {
                    // Null fields from the entitlement become empty strings.
                    folioDescriptor.entitlementType = Strings.nullToEmpty(entitlement.type);
                    folioDescriptor.subscriberId = Strings.nullToEmpty(entitlement.subscriberId);
                    folioDescriptor.subscriberType = Strings.nullToEmpty(entitlement.subscriberType);

                    // Entitled descriptors are left out of the reset below.
                    singleFolios.remove(entitlement.productId, folioDescriptor);
                }

                if (descriptors.isEmpty()) {
                    DpsLog.w(DpsLogCategory.ENTITLEMENT, "productID: [%s] is entitled, but unavailable in our non-free list.",
                            entitlement.productId);
                }

            }

            Folio folio;
            Iterator<FolioDescriptor> itr = singleFolios.values().iterator();
            FolioDescriptor fd;
            while (itr.hasNext()) {
                fd = itr.next();

                folio = _libraryModel.getFolios().get(fd.id);
                // The stored folio's type is tested, not the descriptor's. A type set on the
                // descriptor from a receipt is therefore also reset unless the stored folio is
                // UNSYNCED.
                if (!"UNSYNCED".equals(folio.getEntitlementType())) {
                    fd.entitlementType = "";
                }
            }
        }
    }

    /**
     * Update the pending folio descriptors with purchase data
     * if the storefront receipt exists.
     * @return True if folio receipts were applied.
     * @throws java.sql.SQLException
     */
    private boolean updatePendingFolioDescriptorsWithReceiptsAndGrabSubscriptions() throws SQLException {
        boolean foliosUpdated = false;

        FolioDescriptor fd;

        // Copy of the subscriptions; the ones without a receipt are removed at the end.
        Map<Subscription.SubscriptionHashKey, Subscription> subscriptions = _libraryModel.getSubscriptions().clone();

        Folio folio;

        // The subscription copy made above loses a key for every subscription receipt, and what
        // remains is removed at the end. With no receipts at all, from no purchasing service or an
        // interruption, every stored subscription is removed.
        List<Receipt> receipts = null;
        try {
            if (_purchasingServiceFactory.getPurchasingService() != null) {
                receipts = _purchasingServiceFactory.getPurchasingService().getReceipts();
            }
        } catch (InterruptedException e) {
            DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e, "Got an interrupted exception while attempting to retrieve receipts from purchasing store.");
        }
        if (receipts != null) {
            for (Receipt r : receipts) {
                if (r.type == Product.Type.SINGLE) {
                    // Only one descriptor per product ID is registered. When several folios share
                    // an ID, which one is chosen depends on HashMultimap's iteration order.
                    fd = Iterables.getFirst(_pendingFolioUpdates.get(r.productId), null);

                    if (fd != null) {
                        folio = _libraryModel.getFolios().get(fd.id);
                        // Registration is attempted only when the stored folio has no entitlement
                        // type or is UNSYNCED, so UNSYNCED folios are tried again on every run.
                        String entitlementType = folio.getEntitlementType();

                        // Only perform receipt registration if we have
                        // not applied them during entitlements update.
                        if (Strings.isNullOrEmpty(entitlementType) ||
                            entitlementType.equals("UNSYNCED")) {
                            // We have not updated this folio yet.
                            try {
                                // Registration has succeeded if this does not throw an exception.
                                _entitlementService.registerReceipt(fd.id, r);

                                fd.entitlementType = "receipt";
                            } catch (Exception ex) {
                                // Registration failed. Unless the purchase was rejected,
                                // leave the folio unsynced so that it is synced again.
                                if (ex instanceof ViewerException &&
                                    (((ViewerException)ex).getErrorCode() == ViewerExceptionCode.INVALID_PURCHASE ||
                                     ((ViewerException)ex).getErrorCode() == ViewerExceptionCode.PUBLICATION_CONFIGURATION ||
                                     ((ViewerException)ex).getErrorCode() == ViewerExceptionCode.NOT_FOUND)
                                   ) {
                                     // These rejections leave the descriptor's entitlement type as
                                     // it was, so the descriptor is not marked "receipt" or
                                     // UNSYNCED.
                                     DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, ex, "Receipt validation for %s failed. Folio not marked entitled.", fd.productId);
                                } else {
                                    // Leave in unsynced state.
                                    fd.entitlementType = "UNSYNCED";
                                    // Any other failure marks the descriptor UNSYNCED, so
                                    // registration is retried on a later run.
                                    DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, ex, "Receipt validation for %s failed. Folio marked as unsynced.", fd.productId);
                                }
                            }
                        }
                    } else {
                        // This folio was purchased, but we have not discovered the product yet.
                        DpsLog.w(DpsLogCategory.LIBRARY_UPDATE, "productID: [%s] has a receipt, but unavailable in our non-free list.",
                                r.productId);
                    }
                } else if (r.type == Product.Type.SUBSCRIPTION) {
                    Subscription sub = _folioFactory.createSubscription(r);

                    // A subscription already stored is updated from the receipt instead of
                    // registered again. A failed registration leaves a new subscription out of the
                    // model.
                    if (!_libraryModel.getSubscriptions().containsKey(sub.getHashKey())) {
                        try {
                            // Registration has succeeded if this does not throw an exception.
                            _entitlementService.registerSubscriptionReceipt(r);
                            // Add subscriptions to the model
                            _libraryModel.addSubscriptions(_key, Arrays.asList(sub));
                            foliosUpdated = true;
                        } catch (Exception e) {
                            // The subscription was purchased, but we can't register it.
                            DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e, "Receipt validation for subscription %s failed. Not added to subscription list", r.productId);
                        }
                    } else {
                        Subscription existingSubscription = _libraryModel.getSubscriptions().get(sub.getHashKey());

                        if (existingSubscription.updateWith(_key, r)) {
                            foliosUpdated = true;
                        }
                    }
                    // Struck off for both new and existing subscriptions, so only subscriptions
                    // without any receipt are removed below.
                    subscriptions.remove(sub.getHashKey());
                }
            }
        }

        // Existing subscriptions without a receipt are removed.
        if (subscriptions.size() > 0) {
            ArrayList<Subscription> subscriptionsToRemove = new ArrayList<Subscription>(subscriptions.values());
            _libraryModel.removeSubscriptions(_key, subscriptionsToRemove);
            for (Subscription sub : subscriptionsToRemove) {
                sub.unpersist();
            }
        }

        return foliosUpdated;
    }

    private boolean applyDescriptorForFolio(FolioDescriptor descriptor) {
        // Returns true whenever the folio is found, whether or not updateWith changed it.
        Folio folio = _libraryModel.getFolios().get(descriptor.id);
        if (folio != null) {
            // Update the folio object.
            folio.updateWith(_key, descriptor);
            return true;
        }
        DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, "A pending update for folio with ID %s cannot complete because the folio cannot be found.",
                descriptor.id);
        return false;
    }

    /**
     * Checks the response for HTTP errors and expired tickets
     *
     * @param response from the distribution updateLibrary call
     * @throws DistributionException
     */
    private void checkResponse(DistributionService.GetFoliosResponse response) throws DistributionException {
        // Inspects the response for ticket expiration
        if (response != null && response.ticketIsExpired) {
            // Checked first, so an expired ticket is reported as INVALID_TICKET whatever the
            // response code.
            throw new DistributionException(ViewerExceptionCode.INVALID_TICKET, "UpdateLibrary failed due to expired ticket", null, null, 0);
        }

        // A missing response, or a successful one without descriptors, is an error
        if (response == null || (HttpUtils.isHttpSuccessful(response.responseCode) && response.descriptors == null)) {
            // A successful code with no descriptors is treated like a missing response.
            throw new DistributionException(ViewerExceptionCode.UNKNOWN_ERROR, "UpdateLibrary Failed due to null response", null, null, 0);
        }

        // Checks the response code
        // 304 is acceptable and need to go for next step
        if (!HttpUtils.isHttpSuccessful(response.responseCode) && response.responseCode != HttpURLConnection.HTTP_NOT_MODIFIED) {
            // Any other non-success code fails with the code attached, while 304 passes through.
            throw new DistributionException(ViewerExceptionCode.BAD_RESPONSE, "UpdateLibrary Failed due to Bad Distribution Response", null, null, response.responseCode);
        }
    }


    private void handleException(final DistributionException dEx, DistributionService.GetFoliosResponse response) {
        DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, dEx,
                "Unable to check response code after attempting to get folios from distribution server. Response: %s", response);

        // If there were no folios or the ticket expired, show an alert
        if (_libraryModel.getFolios().isEmpty() || dEx.getErrorCode() == ViewerExceptionCode.INVALID_TICKET) {
            // The alert is shown only when the library is empty or the ticket expired. Otherwise
            // the error is only logged here and thrown at the end of doWork.
            final Activity currentActivity = MainApplication.getCurrentActivity();

            // We don't want to show the alert if we are using a custom
            // view to handle the work of showing the alert.
            if (currentActivity != null && currentActivity instanceof LibraryActivity
                    && !((LibraryActivity)currentActivity).shouldDisableNativeAlert()) {
                //runOnUiThread to avoid exception: only the original thread that created a view hierarchy can touch its views.
                currentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String message = dEx.getUserFacingErrorMessage();
                        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(currentActivity);
                        dlgAlert.setMessage(message);
                        dlgAlert.setNegativeButton(R.string.ok, null);
                        dlgAlert.create().show();
                    }
                });
            } else {
                // Also reached when the current activity is not a LibraryActivity or disables
                // native alerts, not only when it is null.
                DpsLog.e(DpsLogCategory.ACTIVITY,
                        "Cannot show exception dialog because the currentActivity is null");
            }
        }
    }

    /**
     * Updates the price of the folio descriptor with the
     * values specified.
     *
     * @param fd
     * @param price
     * @param priceAmountMicros
     * @param priceCurrencyCode
     */
    private void updatePrice(FolioDescriptor fd, String price, String priceAmountMicros, String priceCurrencyCode) {
        // If the store returned prices,
        // then we want to apply this to the catalog price.
        if (!Strings.isNullOrEmpty(price)) {
            // Null and empty inputs both become "", so the price fields are never null after this
            // method.
            fd.price = price;
        } else {
            fd.price = "";
        }

        if (!Strings.isNullOrEmpty(priceAmountMicros)) {
            fd.priceAmountMicros = priceAmountMicros;
        } else {
            fd.priceAmountMicros = "";
        }

        if (!Strings.isNullOrEmpty(priceCurrencyCode)) {
            fd.priceCurrencyCode = priceCurrencyCode;
        } else {
            fd.priceCurrencyCode = "";
        }
    }

    /**
     * Updates the store-specific description
     * of the folio descriptor with description provided
     * @param fd
     * @param description
     */
    private void updateStoreDescription(FolioDescriptor fd, String description) {
        if (!Strings.isNullOrEmpty(description)) {
            // A null description is stored as "" as well.
            fd.storeDescription = description;
        } else {
            // Initialize this to empty string.
            fd.storeDescription = "";
        }
    }
}
