package com.evlaria.vector.free01.persistence;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import com.evlaria.vector.free01.AppRule;
import com.evlaria.vector.free01.MainApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpgradeHelperTest {

    private static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Runs the viewer upgrade over the stored version (null: none stored) and an entitlement ticket
     * (null: none), and tells what the entitlement service has been asked to redo so far:
     * "reregister", "authenticate" or both, comma separated.
     */
    private static String upgradeFrom(String storedVersion, String ticket) {
        prefs("UpgradePrefs").edit().putString("oldViewerVersion", storedVersion).commit();
        prefs("EntitlementPrefs").edit().putString("entitlementTicket", ticket).commit();
        AppRule.get(UpgradeHelper.class).upgradeViewer();
        assertEquals(MainApplication.VIEWER_VERSION.toString(), prefs("UpgradePrefs").getString("oldViewerVersion", null));
        SharedPreferences entitlement = prefs("EntitlementPrefs");
        return (entitlement.getBoolean("entitlementReregisterQueued", false) ? "reregister," : "")
                + (entitlement.getBoolean("entitlementAuthenticateQueued", false) ? "authenticate" : "");
    }

    @Test
    public void upgradeFromAnOlderViewerQueuesReregisterAndAuthenticate() {
        assertEquals("reregister,authenticate", upgradeFrom("31.2.0", "t1"));
    }

    @Test
    public void eachStepRunsOnlyForVersionsBeforeIt() {
        assertEquals("", upgradeFrom(MainApplication.VIEWER_VERSION.toString(), "t1"));
        assertEquals("", upgradeFrom("31.4", "t1"));
        // No stored version and no ticket: a new install.
        assertEquals("", upgradeFrom(null, null));
        assertEquals("authenticate", upgradeFrom("31.3", "t1"));
        // No stored version but a ticket: an install from before versions were stored, upgraded.
        assertEquals("reregister,authenticate", upgradeFrom(null, "t1"));
    }
}
