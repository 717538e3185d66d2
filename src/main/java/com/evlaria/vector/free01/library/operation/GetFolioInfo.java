package com.evlaria.vector.free01.library.operation;

import android.app.Activity;
import android.app.AlertDialog;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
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
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/**
 * Refreshes one folio, looked up by product id, from the distribution service. It folds store
 * receipts, subscriptions, entitlements and store price into the descriptor, then merges the
 * result into the library model. getFolio() returns the result.
 */
public class GetFolioInfo extends Operation<Void> {
   protected Folio _existingFolio = null;
   private final String _productId;
   private LibraryModel _libraryModel;

   public GetFolioInfo(LibraryModel libraryModel, String productId) {
      super(true);
      _libraryModel = libraryModel;
      _isCancelable = true;
      _productId = productId;
   }

   @Override
   public void postConstruct() {
      super.postConstruct();
      this.setOwner(_libraryModel);
   }

   @Inject DistributionService _distributionService;
   @Inject EntitlementService _entitlementService;
   @Inject RenditionUtils _renditionUtils;
   @Inject PurchasingServiceFactory _purchasingServiceFactory;
   @Inject SettingsService _settingsService;
   @Inject PersistenceManager _persistenceManager;
   @Inject FolioFactory _folioFactory;

   @Override
   public void doWork() throws Throwable {

      // _existingFolio is protected and may already be set, so the database is only queried when
      // it is null. Only the first row with this productId is used. A database failure is logged,
      // and the run continues as if no folio were stored.
      if (_existingFolio == null) {
         try {
            List<Folio> folios = Folio.getDao().queryForEq("productId", _productId);
            if (folios != null && folios.size() > 0) {
               _existingFolio = folios.get(0);
            } else {
               _existingFolio = null;
            }
         } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failure reading from Folio table");
         }
      }

      // Get the folio from the distribution service
      DistributionService.GetFoliosResponse response = _distributionService.getFolio(_productId);
      try {
         checkResponse(response);
      } catch (DistributionException e) {
         // The alert is queued before the rethrow so the user still sees it after the caller
         // aborts.
         handleException(e, response);
         // Always throw the exception back to the previous operation to abort it.
         throw e;
      }

      DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 1] GetfolioInfo: checkForInterruption()");
      checkForInterruption();

      FolioDescriptor descriptor = null;
      // A descriptor is only taken from a successful response that carries a list. For any other
      // response that passed checkResponse, descriptor stays null.
      if ( response != null && response.descriptors != null && HttpUtils.isHttpSuccessful(response.responseCode) ) {
         // Filter out unsupported folio assets
         if ( response.descriptors.size() > 0 ) {
            // Only the first descriptor that survives rendition filtering is used.
            List<FolioDescriptor> supported = _renditionUtils.filterFolioByRenditions(response.descriptors);
            if (supported != null && supported.size() > 0) {
               descriptor = supported.get(0);
            }
         }

         // With no usable descriptor, a stored folio is dropped from both the model and the
         // database. The run then ends without persisting the model or throwing.
         if (descriptor == null && _existingFolio != null) {
            // this folio is not supported on this device and can no long be read, so we remove it
            _libraryModel.removeFolios(_key, Lists.newArrayList(_existingFolio));
            _existingFolio.unpersist();
            return;
         }
      }
      DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 1A] GetfolioInfo: checkForInterruption()");
      checkForInterruption();


      boolean persistNeeded = false;
      // A descriptor with an empty productId skips the receipt, entitlement and price steps. It is
      // still merged below, but the model is not persisted for it.
      if (descriptor != null && !Strings.isNullOrEmpty(descriptor.productId)) {

         // if the folio is not currently flag as 'free', but the descriptor indicate that it is,
         // clear out the price
         if ( _existingFolio != null && !_existingFolio.isFree() && descriptor.isFree) {
            descriptor.price = "";
         }

         persistNeeded = true;
         // If subscriptionMap contains values after the below loop,
         // those are subscriptions which have been removed
         Map<Subscription.SubscriptionHashKey, Subscription> subscriptionMap = _libraryModel.getSubscriptions().clone();
         List<Receipt> receipts = null;

         try {
            if(_purchasingServiceFactory.getPurchasingService() != null){
               receipts = _purchasingServiceFactory.getPurchasingService().getReceipts();
            }
         } catch (InterruptedException e) {
            DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e,
                     "Got an interrupted exception while attempting to retrieve receipts from purchasing store.");
         }

         if (receipts != null) {
            boolean subscriptionAdded = false;
            for (Receipt receipt : receipts) {
               if (receipt.type == Product.Type.SINGLE){
                  if (receipt.productId.equals(descriptor.productId)){
                     // If purchase is before an entitlement, it isn't processed
                     String entitlementType = _existingFolio != null ? _existingFolio.getEntitlementType() : null;
                     // Registration is only tried when no entitlement is recorded or the last
                     // attempt ended UNSYNCED. It repeats on each run until it settles.
                     if (Strings.isNullOrEmpty(entitlementType) || entitlementType.equals("UNSYNCED")) {
                        // Receipt validation takes time
                        // This may happen multiple time if folio and receipt are not synced up properly
                        try {
                           _entitlementService.registerReceipt(descriptor.id, receipt);
                           descriptor.entitlementType = "receipt";
                        } catch (Exception ex) {
                           // If it is a real problem that we should not retry then leave it else unsync it and retry later
                           if (ex instanceof ViewerException && (
                                          ((ViewerException)ex).getErrorCode() == ViewerExceptionCode.INVALID_PURCHASE ||
                                          ((ViewerException)ex).getErrorCode() == ViewerExceptionCode.PUBLICATION_CONFIGURATION ||
                                          ((ViewerException)ex).getErrorCode() == ViewerExceptionCode.NOT_FOUND
                                       )) {
                              DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, ex, "Receipt validation for %s failed. Folio not marked entitled.", descriptor.productId);
                           } else {
                              // We don't leave it blank it is either unknown or error just mark it as unsynced
                              descriptor.entitlementType = "UNSYNCED";
                              DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, ex, "Receipt validation for %s failed. Folio marked as unsynced.", descriptor.productId);
                           }
                        }
                     }
                  }
               } else if (receipt.type == Product.Type.SUBSCRIPTION) {
                  Subscription subscription = _folioFactory.createSubscription(receipt);
                  // Subscriptions are matched by getHashKey(). A new one joins the model only
                  // after its receipt registers successfully. A known one is updated from the
                  // receipt.
                  if (!_libraryModel.getSubscriptions().containsKey(subscription.getHashKey())) {
                     // There could be more subscription receipts than folios in the library
                     try {
                        _entitlementService.registerSubscriptionReceipt(receipt);
                        _libraryModel.addSubscriptions(_key, Arrays.asList(subscription));
                        subscriptionAdded = true;
                     } catch (Exception ex) {
                        // it is ok if 'similar' subscription are rejected because we are newer and are already subscribe to them.
                        DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, ex, "Receipt validation for subscription %s failed. Not added to subscription list", receipt.productId);
                     }
                  } else {
                     subscriptionAdded = _libraryModel.getSubscriptions().get(subscription.getHashKey()).updateWith(_key, receipt) || subscriptionAdded;
                  }
                  // This subscription is active, remove it from the list of subscription to be removed
                  subscriptionMap.remove(subscription.getHashKey());
               }
            }

            // Anything still left here had no subscription receipt in this pass. It is removed
            // from the model and deleted from the database.
            if (subscriptionMap.size() > 0) {
               // deleted subscriptions
               ArrayList<Subscription> removeList = new ArrayList<Subscription>(subscriptionMap.values());
               _libraryModel.removeSubscriptions(_key, removeList);
               for (Subscription subscription: removeList) {
                  subscription.unpersist();
               }
            }

            DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 2] GetFolioInfo: checkForInterruption()");
            checkForInterruption();
         }

         // Get any entitlement for this folio (if present this is the easiest way to know if this is entitle at this time)
         List<Entitlement> entitlements = _entitlementService.getEntitlements(Arrays.asList(descriptor.productId));
         if (entitlements != null) {
            Entitlement entitlement = entitlements.size() > 0 ? entitlements.get(0) : null;
            if (entitlement != null) {
               descriptor.entitlementType = Strings.nullToEmpty(entitlement.type);
               descriptor.subscriberId = Strings.nullToEmpty(entitlement.subscriberId);
               descriptor.subscriberType = Strings.nullToEmpty(entitlement.subscriberType);
            } else {
               descriptor.entitlementType = "";
            }
         }
         DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 3] GetFolioInfo: checkForInterruption()");
         checkForInterruption();

         // update the price
         List<Product> productInfo = getProductInfo(_productId);
         DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 4] GetFolioInfo: checkForInterruption()");
         checkForInterruption();

         // A null list, which means no purchasing service or an interruption, changes nothing. An
         // empty list clears the price but keeps the description. More than one product is only
         // logged.
         if (productInfo != null) {
            if (productInfo.size() > 1) {
               // This should NEVER happen but we never know
               DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, "More then one productInfo returned for a single productId");
            } else if (productInfo.size() == 1) {
               Product productInfoResult = productInfo.get(0);
               updatePrice(descriptor, productInfoResult.price);
               updateStoreDescription(descriptor, productInfoResult.description);
            } else {
               // Price not found => folio removed
               updatePrice(descriptor, null);
            }
         }
      }

      if (descriptor == null) {
         // A not-modified answer keeps the stored folio as it is.
         if (_existingFolio != null && response.responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
            return;
         }
         // Reached when the response produced no descriptor and no stored folio was found.
         throw new IllegalArgumentException("No folio found with the provided productId");
      }

      // Merge with existing folio (if any) or add a new one
      if (_existingFolio != null) {
         // Same id: the stored folio is updated in place. A different id replaces it only when it
         // is neither installed nor downloading. Otherwise the stored folio is kept unchanged and
         // this descriptor is dropped.
         if (_existingFolio.getId().equals(descriptor.id)) { // we update it
            _existingFolio.updateWith(_key, descriptor);

         } else if (!_existingFolio.isInstalled() && !_existingFolio.isDownloading()) { // remove existing folio and replace it

            // A version change on the server means the Id will change and we need to remove the former one
            _libraryModel.removeFolios(_key, Lists.newArrayList(_existingFolio));
            _existingFolio.unpersist();

            // Add the new folio
            Folio newFolio = _folioFactory.createFolio(descriptor);
            _libraryModel.addFolios(_key, Lists.newArrayList(newFolio));

            _existingFolio = newFolio;
         }
      } else {
         // Add the new folio
         Folio newFolio = _folioFactory.createFolio(descriptor);
         _libraryModel.addFolios(_key, Lists.newArrayList(newFolio));
         _existingFolio = newFolio;
      }

      // True only when the descriptor carried a productId.
      if (persistNeeded) {
         _libraryModel.persist();
      }
   }

   private List<Product> getProductInfo(String productId) {
      List<Product> productInfoList = null;
      try {
         if(_purchasingServiceFactory.getPurchasingService() != null){
            productInfoList = _purchasingServiceFactory.getPurchasingService()
               .getProducts(Lists.newArrayList(productId));
         }
      } catch (InterruptedException e1) {
         DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e1,
                  "Got an interrupted exception while attempting to retrieve products from purchasing store.");
      }
      return productInfoList;
   }

   /**
    * Throws if the distribution server request has not been successful.
    * 
    * @param response
    * @throws DistributionException
    */
   private void checkResponse(DistributionService.GetFoliosResponse response) throws DistributionException {
      // The expired flag is checked first, so it wins even on a success code. A null response, or
      // success with no list, gives UNKNOWN_ERROR. Any other failing code except 304 gives
      // BAD_RESPONSE with that code. A 304 passes.
      if (response != null && response.ticketIsExpired) {
         throw new DistributionException(ViewerExceptionCode.INVALID_TICKET,
                  "UpdateLibrary failed due to expired ticket", null, null, 0);
      } else if (response == null || (HttpUtils.isHttpSuccessful(response.responseCode) && response.descriptors == null)) {
         throw new DistributionException(ViewerExceptionCode.UNKNOWN_ERROR,
                  "UpdateLibrary Failed due to null response", null, null, 0);
      } else if (!HttpUtils.isHttpSuccessful(response.responseCode) && response.responseCode != HttpURLConnection.HTTP_NOT_MODIFIED) {
         throw new DistributionException(ViewerExceptionCode.BAD_RESPONSE,
                  "UpdateLibrary Failed due to Bad Distribution Response", null, null, response.responseCode);
      }
   }
   
   /**
    * When some kind of error happens during an update, handle the problem
    * depending on whether or not the user has any content available.
    * 
    */
   private void handleException(final DistributionException e, DistributionService.GetFoliosResponse response) {
      DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e,
               "Unable to check response code after attempting to get folios from distribution server. Response: %s", response);
      // The dialog is shown only when the library is empty or the error is INVALID_TICKET;
      // otherwise the error is only logged. The dialog is built inside runOnUiThread because
      // dialogs must be created on the UI thread.
      if (_libraryModel.getFolios().isEmpty() || e.getErrorCode() == ViewerExceptionCode.INVALID_TICKET) {
         Activity currentActivity = MainApplication.getCurrentActivity();
         if (currentActivity != null && currentActivity instanceof LibraryActivity && !((LibraryActivity) currentActivity).shouldDisableNativeAlert()) {
            final Activity finalActivity = currentActivity;
            finalActivity.runOnUiThread(new Runnable() {
               @Override
               public void run() {
                  String errorMessage = e.getUserFacingErrorMessage();
                  AlertDialog.Builder builder = new AlertDialog.Builder(finalActivity);
                  builder.setMessage(errorMessage);
                  builder.setNegativeButton(R.string.label_ok, null);
                  AlertDialog dialog = builder.create();
                  dialog.show();
               }
            });
         } else {
            DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot show exception dialog because the currentActivity is null");
         }
      }
   }

   /**
    * A null or empty store price becomes "".
    */
   private void updatePrice(FolioDescriptor descriptor, String price) {
      if (!Strings.isNullOrEmpty(price)) {
         descriptor.price = price;
      } else {
         // The product is no longer available in the store
         descriptor.price = "";
      }
   }
   
   private void updateStoreDescription(FolioDescriptor descriptor, String storeDescription) {
      if (!Strings.isNullOrEmpty(storeDescription)) {
         descriptor.storeDescription = storeDescription;
      } else {
         // The product is no longer available in the store
         descriptor.storeDescription = "";
      }
   }

   /**
    * Holds the stored, replaced or newly added folio after doWork. It stays null if no folio was
    * stored and the run failed before a descriptor was merged.
    */
   public Folio getFolio() {
      return _existingFolio;
   }

}
