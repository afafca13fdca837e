/*
 * Relies on AppTest.open and waitFor, which pump the main looper while background loads finish, so
 * every view read below reflects work that has completed. If connect shows its offline button
 * instead of finishing, the dump and the screenshot are of ConnectActivity itself.
 */
package nordevo.doctruyen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import nordevo.doctruyen.activity.ConnectActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

/**
 * The app's start on its host: launches ConnectActivity as a phone's launcher does, follows it to
 * the screen it opens, prints the texts on that screen and writes target/screenshot.png.
 * Run with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Activity screen = AppTest.open(ConnectActivity.class, null);
        View offline = screen.findViewById(R.id.btOff);
        // A final copy for the lambdas, since screen is reassigned below.
        Activity connect = screen;
        // Connect either finishes after starting the next screen or shows its offline button, and
        // waiting for either keeps an offline run from timing out.
        AppTest.waitFor(() -> connect.isFinishing() || offline.getVisibility() == View.VISIBLE);
        if (connect.isFinishing()) {
            Intent next = shadowOf(connect).getNextStartedActivity();
            // The started Intent is handed over, so the new screen gets the extras connect put in
            // it.
            screen = AppTest.open(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
            // The hot list and its covers arrive from the stand-in site.
            long end = System.currentTimeMillis() + 4000;
            AppTest.waitFor(() -> System.currentTimeMillis() > end);
        }
        System.out.println("== " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a dialog still showing is printed; one dismissed earlier is skipped.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog over it:");
            print(dialog.getWindow().getDecorView());
        }
        View decor = screen.getWindow().getDecorView();
        // The sizes come from the layout done while opening; Bitmap.createBitmap throws if either
        // one is zero.
        Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bmp));
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: target/screenshot.png");
    }

    private static void print(View v) {
        // A hidden or gone view is skipped together with all its children.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("  " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                print(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}
