package nordevo.doctruyen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Looper;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.nostra13.universalimageloader.core.ImageLoader;

import nordevo.doctruyen.activity.ConnectActivity;
import nordevo.doctruyen.activity.DetailActivity;
import nordevo.doctruyen.activity.MainActivity;
import nordevo.doctruyen.fragment.DetailFragment;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/**
 * Starts the app as a phone does and follows it from screen to screen, against the stand-in site.
 * Every test starts from an empty pathRoot.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final String SITE = "http://m.blogtruyen.com";
    static final String CONAN = SITE + "/truyen/conan/";
    static final String CONAN_TITLE = "Thám Tử Lừng Danh Conan";
    static final String DOREMON = SITE + "/truyen/doremon/";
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

    /**
     * Runs the main looper until the condition holds, while the app's background tasks work. The
     * condition is checked before each run, so it also sees a background result not yet shown.
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // Advances the main looper's clock too, so layout passes and animations happen.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Lets the app run for a while, for checks that something did not happen. */
    public static void idleFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** The launcher's connect, then the main screen it opens (the one-time notice still up). */
    protected MainActivity startApp() {
        ConnectActivity connect = open(ConnectActivity.class, null);
        waitFor(connect::isFinishing);
        return follow(connect, MainActivity.class);
    }

    /** The activity that from started last, checked to be cls, created and shown. */
    protected <T extends Activity> T follow(Activity from, Class<T> cls) {
        return open(cls, nextStarted(from, cls.getName()));
    }

    /** The detail screen of one comic, opened as every list opens it. */
    protected static DetailActivity detail(String title, String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("url", url);
        return open(DetailActivity.class, intent);
    }

    /** The page of the detail screen's pager that shows cls, once it has its view. */
    protected static View page(DetailActivity d, Class<? extends Fragment> cls) {
        waitFor(() -> d.getSupportFragmentManager().getFragments() != null
                && d.getSupportFragmentManager().getFragments().stream().anyMatch(f -> cls.isInstance(f) && f.getView() != null));
        return d.getSupportFragmentManager().getFragments().stream().filter(cls::isInstance).findFirst().get().getView();
    }

    /** The detail screen once its page has loaded. */
    protected static DetailActivity loaded(String title, String url) {
        DetailActivity d = detail(title, url);
        View page = page(d, DetailFragment.class);
        waitFor(() -> text(page, R.id.tvDe).length() > 0);
        return d;
    }

    /** Downloads a comic with its detail screen's button and waits for the progress to close. */
    protected static DetailActivity download(String title, String url) {
        DetailActivity d = loaded(title, url);
        d.findViewById(R.id.btDownload).performClick();
        Dialog progress = latestDialog();
        waitFor(() -> !progress.isShowing());
        return d;
    }

    /**
     * Creates and resumes the activity as a launch does, then shows it. A phone lays a new screen
     * out on the next frame, after the results of loads that were quicker.
     */
    protected static <T extends Activity> T open(Class<T> cls, Intent intent) {
        ActivityController<T> launch = Robolectric.buildActivity(cls, intent).create().start().postCreate(null).resume();
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty()
                && shadowOf(Looper.getMainLooper()).isIdle());
        return launch.visible().topActivityResumed(true).get();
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

    /** Row i of the list once laid out after its last change. */
    protected static View row(ListView lv, int i) {
        waitFor(() -> lv.getChildCount() > i && !lv.isLayoutRequested());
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

    /** Opens a row's popup with its "more" image and picks an item. */
    protected static void choose(View more, int item) {
        more.performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
    }

    protected static Intent nextStarted(Activity from, String className) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", next);
        assertEquals(className, next.getComponent() == null ? next.getAction() : next.getComponent().getClassName());
        return next;
    }

    /** The app's tables: data.db holds comics, chapters and likes, data2.db read and recent. */
    static final String[] DATA_DB = {
        "CREATE TABLE IF NOT EXISTS table_comic(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, icon TEXT NOT NULL,title TEXT NOT NULL,url TEXT NOT NULL)",
        "CREATE TABLE IF NOT EXISTS table_chap(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,title TEXT NOT NULL,url TEXT NOT NULL,path TEXT NOT NULL,urlComic TEXT NOT NULL,mytom INTEGER)",
        "CREATE TABLE IF NOT EXISTS table_like(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, icon TEXT NOT NULL,title TEXT NOT NULL,url TEXT NOT NULL,note TEXT NOT NULL)"
    };
    static final String[] DATA2_DB = {
        "CREATE TABLE IF NOT EXISTS table_read(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, icon TEXT NOT NULL,title TEXT NOT NULL,url TEXT NOT NULL)",
        "CREATE TABLE IF NOT EXISTS table_recent(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, icon TEXT NOT NULL,title TEXT NOT NULL,url TEXT NOT NULL,titlechap TEXT NOT NULL)"
    };

    /** A row as the app writes it, into a database made with the app's tables when missing. */
    protected void insert(String db, String table, String... columnsAndValues) {
        new File(root).mkdirs();
        SQLiteDatabase d = SQLiteDatabase.openDatabase(root + db, null, SQLiteDatabase.CREATE_IF_NECESSARY);
        for (String sql : db.equals("data.db") ? DATA_DB : DATA2_DB) {
            d.execSQL(sql);
        }
        ContentValues values = new ContentValues();
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            values.put(columnsAndValues[i], columnsAndValues[i + 1]);
        }
        d.insert(table, null, values);
        d.close();
    }

    /** How many handles this process holds open on a file under pathRoot. */
    protected long handles(String file) throws IOException {
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            return fds.filter(fd -> Files.isSymbolicLink(fd)).filter(fd -> {
                try {
                    return Files.readSymbolicLink(fd).toString().equals(root + file);
                } catch (IOException e) {
                    return false;
                }
            }).count();
        }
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
