package nordevo.doctruyen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ListView;

import com.nostra13.universalimageloader.core.ImageLoader;

import nordevo.doctruyen.activity.ConnectActivity;
import nordevo.doctruyen.activity.MainActivity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Starts the app as a phone does and follows it from screen to screen, against the stand-in site.
 * Every test starts from an empty pathRoot.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected String root;

    @Before
    public void cleanStart() {
        root = RuntimeEnvironment.getApplication().getString(R.string.pathRoot);
        delete(new File(root));
        // The loader is a process-wide singleton: let this test's first screen configure it.
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }
    }

    static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        f.delete();
    }

    /** Runs the main looper until the condition holds, while the app's background tasks work. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Advances the main looper's clock too, so layout passes and drawer slides happen.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The launcher's connect, then the main screen it opens (the one-time notice still up). */
    protected MainActivity startApp() {
        ConnectActivity connect = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        waitFor(connect::isFinishing);
        return follow(connect, MainActivity.class);
    }

    /** The activity that from started last, checked to be cls, created and shown. */
    protected <T extends Activity> T follow(Activity from, Class<T> cls) {
        return Robolectric.buildActivity(cls, nextStarted(from, cls.getName())).setup().get();
    }

    protected static <T extends Activity> T open(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    protected static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    protected static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
    }

    /** Waits until the list shows at least n rows. */
    protected static ListView rows(View root, int n) {
        ListView lv = (ListView) root.findViewById(R.id.lvAll);
        waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() - lv.getFooterViewsCount() >= n);
        return lv;
    }

    /** Row i of the list once laid out. */
    protected static View row(ListView lv, int i) {
        waitFor(() -> lv.getChildCount() > i);
        return lv.getChildAt(i);
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** True once the view shows a stand-in cover (60x80), not the placeholder. */
    protected static boolean isCover(View image) {
        Drawable d = ((ImageView) image).getDrawable();
        return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == 60;
    }

    /** The action bar's search field, opened as a tap on its icon opens it. */
    protected static SearchView search(Activity activity) {
        waitFor(() -> activity.findViewById(R.id.actionSearch) != null);
        activity.findViewById(R.id.actionSearch).performClick();
        waitFor(() -> activity.findViewById(R.id.search_src_text) != null);
        View field = activity.findViewById(R.id.search_src_text);
        field.requestFocus();
        // Robolectric answers getCurrentFocus() from its own record of the focused view.
        shadowOf(activity).setCurrentFocus(field);
        View view = field;
        while (!(view instanceof SearchView)) {
            view = (View) view.getParent();
        }
        return (SearchView) view;
    }

    protected static Intent nextStarted(Activity from, String className) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", next);
        assertEquals(className, next.getComponent() == null ? next.getAction() : next.getComponent().getClassName());
        return next;
    }

    protected int count(String db, String table, String where, String... args) {
        SQLiteDatabase d = SQLiteDatabase.openDatabase(root + db, null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = d.query(table, null, where, args, null, null, null)) {
            return c.getCount();
        } finally {
            d.close();
        }
    }
}
