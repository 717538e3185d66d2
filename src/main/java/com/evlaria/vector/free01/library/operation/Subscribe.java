/*
 * Applies the result of a store purchase of a subscription to the library model. The caller passes
 * a LibraryModel, the product id and the purchase response, injection then fills the entitlement
 * service and folio factory, and postConstruct makes the model the operation's owner. For an OK
 * response, doWork turns the receipt into a Subscription. A new subscription is registered with
 * the entitlement service before it is added and persisted, while an existing one is updated in
 * place. The other known responses are only logged.
 */
package com.evlaria.vector.free01.library.operation;

import com.evlaria.vector.free01.ViewerException;
import com.evlaria.vector.free01.ViewerExceptionCode;
import com.evlaria.vector.free01.debug.log.DpsLog;
import com.evlaria.vector.free01.debug.log.DpsLogCategory;
import com.evlaria.vector.free01.entitlement.EntitlementService;
import com.evlaria.vector.free01.library.model.LibraryModel;
import com.evlaria.vector.free01.library.operation.exceptions.PurchasingException;
import com.evlaria.vector.free01.model.FolioFactory;
import com.evlaria.vector.free01.model.Subscription;
import com.evlaria.vector.free01.purchasing.PurchasingService;
import com.evlaria.vector.free01.purchasing.Receipt;

import java.util.Arrays;

import javax.inject.Inject;

public class Subscribe extends Operation<Void>
{
    @Inject EntitlementService _entitlementService;
    @Inject FolioFactory _folioFactory;

    private PurchasingService.PurchaseResponse _response;
    private String _productId;
    private LibraryModel _libraryModel;

    protected Subscribe(LibraryModel libraryModel, String productId, PurchasingService.PurchaseResponse response)
    {
        super(true);
        _libraryModel = libraryModel;
        _response = response;
        _productId = productId;
    }

    @Override
    public void postConstruct()
    {
        super.postConstruct();

        setOwner(_libraryModel);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void doWork() throws Throwable
    {
        // A missing response fails the operation at once; without this check, the response
        // comparisons below would dereference null.
        if( _response == null )
        {
            throw new PurchasingException("No PurchaseResponse for Subscribe operation to work with");
        }

        // Handle response
        if (_response.response == PurchasingService.Response.OK)
        {
            DpsLog.d(DpsLogCategory.PURCHASING, "Subscription successful.");

            if (_response.receipt == null)
            {
                DpsLog.e(DpsLogCategory.ENTITLEMENT, "No receipt found");
                throw new PurchasingException("No receipt found");
            }
            else
            {
                // The subscription built from the receipt is first used only to look up its hash
                // key among the model's existing subscriptions.
                Subscription subscription = _folioFactory.createSubscription(_response.receipt);

                if (!_libraryModel.getSubscriptions().containsKey(subscription.getHashKey()))
                {
                    // Registration runs before the model is touched, so if it throws a
                    // PurchasingException the new subscription is neither added nor persisted.
                    registerSubscriptionReceipt(_response.receipt);
                    _libraryModel.addSubscriptions(_key, Arrays.asList(subscription));

                    // Since we successfully purchased (including validating), save the state
                    subscription.persist();
                }
                else
                {
                    //this must be a subscription update
                    Subscription stored = _libraryModel.getSubscriptions().get(subscription.getHashKey());
                    // The stored subscription is persisted only when updateWith reports true; the
                    // newly built subscription object is then dropped.
                    if (stored.updateWith(_key, _response.receipt))
                    {
                        stored.persist();
                    }
                }
            }
        }
        else if(_response.response == PurchasingService.Response.ITEM_ALREADY_OWNED)
        {
            // ITEM_ALREADY_OWNED, ITEM_UNAVAILABLE and ERROR only log and return normally, so the
            // operation does not fail for them.
            DpsLog.e(DpsLogCategory.PURCHASING, "Attempted to subscribe to something that is already subscribed.");
        }
        else if (_response.response == PurchasingService.Response.ITEM_UNAVAILABLE)
        {
            DpsLog.e(DpsLogCategory.PURCHASING, "[%s] SKU does not exist.", _productId);
        }
        else if(_response.response == PurchasingService.Response.ERROR)
        {
            DpsLog.w(DpsLogCategory.PURCHASING, "Subscription dialog cancelled or failed.");
        }
        else
        {
            // Any response value not matched above fails the operation, with the whole response in
            // the exception message.
            DpsLog.e(DpsLogCategory.PURCHASING, "Unhandled response: %s", _response.response);
            throw new PurchasingException("Reponse: " + _response);
        }
    }

    /**
     * Turns a failure from the entitlement service into a PurchasingException. The caught
     * exception goes only to the log and is not attached as the cause.
     */
    private void registerSubscriptionReceipt(Receipt subscriptionReceipt) throws PurchasingException
    {
        // Validate the receipt with the service

        try
        {
            _entitlementService.registerSubscriptionReceipt(subscriptionReceipt);
        }
        catch (Exception e)
        {
            if( e instanceof ViewerException && ((ViewerException) e).getErrorCode() == ViewerExceptionCode.INVALID_PURCHASE )
            {
                DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Subscription receipt validation reported INVALID_PURCHASE.");
                // With a null message, PurchasingException falls back to its default text, and the
                // number is passed on as the alert message id.
                throw new PurchasingException(null, 2131296341);
            }
            else if( e instanceof ViewerException && ((ViewerException) e).getErrorCode() == ViewerExceptionCode.PUBLICATION_CONFIGURATION )
            {
                DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Subscription receipt validation reported PUBLICATION_CONFIGURATION.");
                throw new PurchasingException(null, 2131296344);
            }
            else if( e instanceof  ViewerException && ((ViewerException) e).getErrorCode() == ViewerExceptionCode.NOT_FOUND )
            {
                DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Subscription receipt validation reported NOT_FOUND. Account ID doesn't exist.");
                throw new PurchasingException("Account ID not found");
            }

            // Any other exception, including a ViewerException with a different code, ends up
            // here.
            DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Subscription receipt validation failed.");
            throw new PurchasingException("Subscription receipt validation failed.");
        }
    }
}
