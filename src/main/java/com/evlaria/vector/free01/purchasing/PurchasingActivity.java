/*
 * Base activity for purchase screens: it forwards every activity result to the purchasing service
 * from the injected factory, which is how a blocked Google purchase is woken.
 */
package com.evlaria.vector.free01.purchasing;

import android.content.Intent;

import com.evlaria.vector.free01.utils.DpsFragmentActivity;

import javax.inject.Inject;

public abstract class PurchasingActivity extends DpsFragmentActivity
{
    @Inject PurchasingServiceFactory _purchasingServiceFactory;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Forward the result to the purchasing service, if one is available
        if (_purchasingServiceFactory.getPurchasingService() != null)
        {
            // The factory caches its service, so both calls return the same instance. The handled
            // flag it returns is ignored here.
            _purchasingServiceFactory.getPurchasingService().handleActivityResult(requestCode, resultCode, data);
        }
    }
}
