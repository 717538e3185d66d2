package com.evlaria.vector.free01.configuration;

import static org.junit.Assert.assertEquals;

import com.evlaria.vector.free01.AppRule;
import com.evlaria.vector.free01.LibraryActivity;
import com.evlaria.vector.free01.library.model.LibraryModel;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** SettingsService from the app's start, with the stub server as the config service. */
@RunWith(RobolectricTestRunner.class)
public class SettingsServiceTest {

    @Rule
    public final AppRule app = new AppRule();

    /** Endpoints that did not come in would be asked for again at each read. */
    @Test
    public void theStartTakesTheEndpointsOfTheConfigServiceOnceAndTheLibraryLoadsThroughThem() throws Exception {
        Robolectric.buildActivity(LibraryActivity.class).setup();
        AppRule.waitUntil("the library", 10000, () -> AppRule.get(LibraryModel.class).getFolios().size() == 2);

        assertEquals(Arrays.asList("/config/1/accounts/sample-account?role=viewer&integratorId=sample-integrator"), app.server().configRequests());
        assertEquals("http://127.0.0.1:18765/fulfillment", AppRule.get(SettingsService.class).getString("Endpoints/FulfillmentOrigin"));
    }
}
