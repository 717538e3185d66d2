/*
 * Starts the app the way the launcher would: it resolves the launch intent from the package
 * manager and builds whatever activity that intent names. It then waits until every folio in
 * LibraryModel has a visible cover with a bitmap preview. Next it prints the visible texts and
 * covers of the activity and of any dialog over it, and draws the whole window into a PNG. The
 * printing walks the view tree recursively, and the screenshot relies on native graphics mode and
 * the fixed screen qualifiers set on the class.
 */
package com.evlaria.vector.free01;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlaria.vector.free01.library.CoverView;
import com.evlaria.vector.free01.library.model.LibraryModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start (README): with the stub server running, MainApplication and then the manifest's launcher
 * activity, as Android starts them, under Robolectric. It waits for the library to load, prints what the screen
 * shows and writes target/library.png. Not a test: only `mvn -B -Pstart test` runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
public class LibraryStart {

    @Rule
    public AppRule app = new AppRule();

    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        final Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        AppRule.waitUntil("the library", 30000, () -> {
            List<CoverView> covers = NativeLibraryTest.covers(activity.getWindow().getDecorView());
            for (CoverView cover : covers) {
                if (!NativeLibraryTest.hasPreview(cover)) {
                    return false;
                }
            }
            // Done only when there is at least one cover, every cover has a bitmap preview, and
            // the cover count matches the model's folios; with no covers this never holds, and the
            // wait runs to its limit of 30000.
            return !covers.isEmpty() && covers.size() == AppRule.get(LibraryModel.class).getFolios().size();
        });

        System.out.println("== " + launcher.getSimpleName());
        print(activity.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog shown earlier and since closed is skipped.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== Dialog over it");
            print(dialog.getWindow().getDecorView());
        }

        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, which follows from the class's
        // w480dp-h800dp qualifiers.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        // The path is relative, so the file lands in target under the directory the run starts in.
        File png = new File("target/library.png");
        try (OutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== Screen " + screen.getWidth() + "x" + screen.getHeight() + " written to " + png.getAbsolutePath());
    }

    /** The texts of the visible views, and each cover with its preview's size. */
    private static void print(View view) {
        // An invisible view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Covers are matched before TextView and ViewGroup, so each cover prints as one line and
        // its children are not walked.
        if (view instanceof CoverView) {
            ImageView preview = (ImageView) view.findViewById(R.id.cover_image);
            // The second action button is printed only while it is visible.
            System.out.println("cover: " + text(view, R.id.cover_title) + " | " + text(view, R.id.cover_date)
                    + " | [" + text(view, R.id.cover_action_button) + "]"
                    + (view.findViewById(R.id.cover_second_action_button).getVisibility() == View.VISIBLE ? " [" + text(view, R.id.cover_second_action_button) + "]" : "")
                    + " | preview " + preview.getDrawable().getIntrinsicWidth() + "x" + preview.getDrawable().getIntrinsicHeight());
        } else if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() > 0) {
                // Button extends TextView, so buttons land in this branch and get their own
                // prefix; empty texts are not printed.
                System.out.println((view instanceof Button ? "button: " : "text: ") + text);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static String text(View cover, int id) {
        return ((TextView) cover.findViewById(id)).getText().toString();
    }
}
