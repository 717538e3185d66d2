package com.evlaria.vector.free01.content.overlays;

import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.evlaria.vector.free01.AppRule;
import com.evlaria.vector.free01.LibraryActivity;
import com.evlaria.vector.free01.content.IContent;
import com.evlaria.vector.free01.content.delegates.IContentLifecycle;
import com.evlaria.vector.free01.folioview.FolioActivity;
import com.evlaria.vector.free01.library.FolioOpenController;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The reader on the sample folio, opened from its folder the way FolioOpenController opens one
 * (from the library), with taps on its views as a finger gives them.
 */
public class SampleReader {

    public static final File FOLIO = new File("stubs/folios/sample").getAbsoluteFile();

    public final ActivityController<FolioActivity> controller;
    public final FolioActivity activity;

    public SampleReader() {
        LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        AppRule.get(FolioOpenController.class).openFolio(FOLIO);
        controller = Robolectric.buildActivity(FolioActivity.class, Shadows.shadowOf(library).getNextStartedActivity()).setup();
        activity = controller.get();
    }

    /** Gives the media file of the raster page's overlays a duration for Robolectric's MediaPlayer. */
    public static Uri media(String name, int durationMs) {
        Uri uri = Uri.fromFile(new File(FOLIO, "art_raster/OverlayResources/" + name));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri), new ShadowMediaPlayer.MediaInfo(durationMs, 10));
        return uri;
    }

    /** The views of the type on screen, once the first of them is in view. */
    public <T> List<T> views(final Class<T> type) throws Exception {
        final List<T> found = new ArrayList<T>();
        AppRule.waitUntil(type.getSimpleName() + " in view", 10000, () -> {
            found.clear();
            collect(activity.getWindow().getDecorView(), type, found);
            return !found.isEmpty() && ((IContent) found.get(0)).getLifecycleDelegate().getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW;
        });
        return found;
    }

    public <T> T view(Class<T> type) throws Exception {
        return views(type).get(0);
    }

    private static <T> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }

    /** A finger down and up on the middle of the view, then past the double-tap timeout. */
    public void tap(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(400);
    }

    /** Waits on the condition while the main looper's clock runs on. */
    public static void waitFor(String what, final Callable<Boolean> condition) throws Exception {
        AppRule.waitUntil(what, 10000, () -> {
            idle(20);
            return condition.call();
        });
    }

    /** Lets the main looper's clock run on. */
    public static void idle(long ms) {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
