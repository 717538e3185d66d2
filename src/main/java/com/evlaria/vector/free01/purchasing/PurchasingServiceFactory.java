/*
 * Picks the store-specific PurchasingService from the marketplace the settings report and caches
 * it on first request. Google gets a GooglePurchasingService and Amazon an
 * AmazonPurchasingService, and as a singleton the factory hands the same service to every caller
 * in the object graph.
 */
package com.evlaria.vector.free01.purchasing;

import com.evlaria.vector.free01.configuration.SettingsService;
import com.evlaria.vector.free01.debug.log.DpsLog;
import com.evlaria.vector.free01.debug.log.DpsLogCategory;
import com.evlaria.vector.free01.library.model.Marketplace;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton public class PurchasingServiceFactory
{

    @Inject SettingsService _settingsService;

    @Inject
    public PurchasingServiceFactory()
    {

    }

    /**
     * The cached service. It stays null while the marketplace is neither Google nor Amazon.
     */
    private PurchasingService enabledPurchasingService = null;

    /**
     * synchronized so that two first calls cannot build two services. For any other marketplace it
     * returns null and checks again on the next call.
     */
    public synchronized PurchasingService getPurchasingService()
    {

        if (enabledPurchasingService == null)
        {

            if(_settingsService.getMarketplace() == Marketplace.GOOGLE)
            {
                DpsLog.i(DpsLogCategory.PURCHASING, "GooglePurchasingService registered");
                enabledPurchasingService = new GooglePurchasingService();
            }

            else if (_settingsService.getMarketplace() == Marketplace.AMAZON)
            {
                DpsLog.i(DpsLogCategory.PURCHASING, "AmazonPurchasingService registered");
                enabledPurchasingService = new AmazonPurchasingService(new AmazonPurchasingManager());
            }
        }

        return enabledPurchasingService;
    }
}
