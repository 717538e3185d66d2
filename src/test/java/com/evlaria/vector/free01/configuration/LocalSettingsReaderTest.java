/*
 * Checks what LocalSettingsReader makes of its raw settings resource: the shipped file, a crafted
 * one and a missing one. Keys of nested elements are joined with slashes, Marketplace also holds
 * the name of its child element, and SupportedRenditions becomes a list of TargetDimension.
 */
package com.evlaria.vector.free01.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import com.evlaria.vector.free01.foliomodel.TargetDimension;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs under Robolectric, so the app's real resources and a Context are available to the reader.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalSettingsReaderTest {

    @Test
    public void shippedSettingsGiveValuesNestedKeysMarketplaceAndRenditions() {
        Map<String, Object> settings = new LocalSettingsReader(RuntimeEnvironment.getApplication()).getSettings();

        assertEquals("sample-account", settings.get("AccountId"));
        // The endpoints point at the local stub server's port.
        assertEquals("http://127.0.0.1:18765/entitlement", settings.get("Endpoints/EntitlementOrigin"));
        assertEquals("2", settings.get("Endpoints/DirectEntitlementVersion"));
        assertEquals("sample-analytics", settings.get("Analytics/AccountId"));
        assertEquals("com.evlaria.vector.free01.subscription.monthly", settings.get("Marketplace/Amazon/DefaultSubscription"));
        assertEquals("Amazon", settings.get("Marketplace"));
        assertEquals("http://127.0.0.1:18765/config", settings.get("Endpoints/ConfigurationServiceOrigin"));
        assertEquals(Arrays.asList(new TargetDimension(1024, 768), new TargetDimension(2048, 1536)), settings.get("SupportedRenditions"));
    }

    @Test
    public void otherElementsBadRenditionsAndAMissingFileAreLeftOut() {
        // Only the Android element is read, so the AccountId under iOS is ignored.
        Map<String, Object> settings = read("<Settings><iOS><AccountId>other</AccountId></iOS><Android>"
                + "<Marketplace><GooglePlay><Key>k</Key></GooglePlay></Marketplace><Blank>  </Blank>"
                + "<SupportedRenditions><Rendition ShortEdge=\"600\"/><Rendition ShortEdge=\"x\" LongEdge=\"1\"/>"
                + "<Rendition ShortEdge=\"900\" LongEdge=\"800\"/><Rendition ShortEdge=\"600\" LongEdge=\"1024\"/></SupportedRenditions>"
                + "<AccountId>mine</AccountId></Android></Settings>");

        assertEquals("mine", settings.get("AccountId"));
        assertEquals("GooglePlay", settings.get("Marketplace"));
        assertEquals("k", settings.get("Marketplace/GooglePlay/Key"));
        assertFalse(settings.containsKey("Blank"));
        // Of the four renditions only the last survives: the first lacks LongEdge, the second has
        // a non-number, and the third has a short edge above its long edge; the survivor is built
        // long edge first, 1024 by 600.
        assertEquals(Arrays.asList(new TargetDimension(1024, 600)), settings.get("SupportedRenditions"));

        // A missing resource gives an empty map rather than an exception.
        assertTrue(read(null).isEmpty());
    }

    /** Reads the given text as the raw settings resource; null stands for a missing resource. */
    private static Map<String, Object> read(final String xml) {
        final Context app = RuntimeEnvironment.getApplication();
        // A Resources subclass over the app's own assets and display makes openRawResource return
        // the given text for any ID.
        final Resources resources = new Resources(app.getAssets(), app.getResources().getDisplayMetrics(), app.getResources().getConfiguration()) {
            @Override
            public InputStream openRawResource(int id) {
                if (xml == null) {
                    throw new NotFoundException("no settings");
                }
                return new ByteArrayInputStream(xml.getBytes());
            }
        };
        // The ContextWrapper hands the reader those resources while keeping everything else from
        // the app.
        return new LocalSettingsReader(new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return resources;
            }
        }).getSettings();
    }
}
