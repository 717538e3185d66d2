/*
 * Checks under Robolectric that a created ViewerSdkService answers a bind request with its
 * SdkBinder.
 */
package com.adobe.dps.sdk;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewerSdkServiceTest {

    @Test
    public void bindingReturnsTheSdkBinder() {
        // Calling create runs the service's onCreate before onBind, as a real bind would.
        ViewerSdkService service = Robolectric.buildService(ViewerSdkService.class).create().get();
        assertTrue(service.onBind(new Intent(service, ViewerSdkService.class)) instanceof ViewerSdkService.SdkBinder);
    }
}
