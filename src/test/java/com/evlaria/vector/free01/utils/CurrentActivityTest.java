/*
 * Checks MainApplication.getCurrentActivity while Robolectric drives two activities through their
 * lifecycles. The resumed activity becomes current, and pausing it clears the value. The last
 * steps resume the browser before pausing the library, and show that the library's pause leaves
 * the browser current.
 */
package com.evlaria.vector.free01.utils;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.evlaria.vector.free01.AppRule;
import com.evlaria.vector.free01.LibraryActivity;
import com.evlaria.vector.free01.MainApplication;
import com.evlaria.vector.free01.placeholder.SdcardBrowserActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CurrentActivityTest {

    @Rule
    public final AppRule app = new AppRule();

    @Test
    public void theResumedActivityIsCurrentUntilItPauses() {
        // LibraryActivity is a DpsFragmentActivity, SdcardBrowserActivity a DpsActivity.
        ActivityController<LibraryActivity> library = Robolectric.buildActivity(LibraryActivity.class).setup();
        assertSame(library.get(), MainApplication.getCurrentActivity());

        // The library opens the browser, and the browser goes back to the library.
        library.pause();
        assertNull(MainApplication.getCurrentActivity());
        ActivityController<SdcardBrowserActivity> browser = Robolectric.buildActivity(SdcardBrowserActivity.class).setup();
        assertSame(browser.get(), MainApplication.getCurrentActivity());
        browser.pause();
        assertNull(MainApplication.getCurrentActivity());
        // Resuming the same controller again makes the library current once more.
        library.resume();
        assertSame(library.get(), MainApplication.getCurrentActivity());

        // A pause that comes after another activity's resume leaves that one current.
        browser.resume();
        library.pause();
        assertSame(browser.get(), MainApplication.getCurrentActivity());
    }
}
