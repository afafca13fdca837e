/*
 * Checks the liked, read and recent lists opened from the main screen's menu. Each test writes
 * rows straight into the app's databases with insert, opens the list through a fresh startApp,
 * then filters it with the search field, opens a row, removes one row through its popup and clears
 * the table from the menu. After each removal it checks both the list's adapter and the table's
 * row count. The empty-state text is checked while the table has no rows.
 */
package nordevo.doctruyen;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import nordevo.doctruyen.activity.DetailActivity;
import nordevo.doctruyen.activity.MainActivity;
import nordevo.doctruyen.fragment.LikeFragment;
import nordevo.doctruyen.fragment.ReadFragment;
import nordevo.doctruyen.fragment.RecentFragment;

import org.junit.Test;

public class SavedListsTest extends AppTest {

    /**
     * Each call starts the app again, so every list is opened from a new main screen; follow
     * asserts that the started activity is cls.
     */
    private <T extends Activity> T fromMenu(int item, Class<T> cls) {
        MainActivity main = startApp();
        shadowOf(main).clickMenuItem(item);
        return follow(main, cls);
    }

    private static View content(Activity a) {
        return a.findViewById(android.R.id.content);
    }

    /**
     * The empty-state view appears only once the list has loaded, so the text is compared after
     * waiting for it.
     */
    private static void emptySays(Activity a, String text) {
        waitFor(() -> a.findViewById(R.id.load_empty).getVisibility() == View.VISIBLE);
        assertEquals(text, text(content(a), R.id.tvEmpty));
    }

    /**
     * The confirm dialog must name the list being cleared before btRemove is clicked.
     */
    private static void removeAll(Activity a, String title) {
        shadowOf(a).clickMenuItem(R.id.actionRemove);
        assertEquals("Xóa toàn bộ:" + title, text(latestDialog().getWindow().getDecorView(), R.id.tvRemoveData));
        click(latestDialog(), R.id.btRemove);
    }

    /** Conan and Doremon saved in a table, with one more column's value for each. */
    private void saveTwo(String db, String table, String column, String conanValue, String doremonValue) {
        // Doremon is written second, so its row gets the larger _id.
        insert(db, table, "icon", SITE + "/img/conan/cover.png", "title", CONAN_TITLE, "url", CONAN, column, conanValue);
        insert(db, table, "icon", SITE + "/img/doremon/cover.png", "title", "Đôrêmon", "url", DOREMON, column, doremonValue);
    }

    @Test
    public void likedListFiltersOpensRemovesOneAndRemovesAll() throws Exception {
        // cleanStart deleted pathRoot, so no database exists yet when the list first opens.
        emptySays(fromMenu(R.id.actionLike, LikeFragment.class), "Chưa có truyện yêu thích");

        saveTwo("data.db", "table_like", "note", "hay", "vui");
        LikeFragment likes = fromMenu(R.id.actionLike, LikeFragment.class);
        ListView lv = rows(content(likes), 2);
        // After loading, the list must not keep data.db open.
        assertEquals(0, handles("data.db"));
        assertEquals(CONAN_TITLE, text(row(lv, 0), R.id.tvLike));
        waitFor(() -> isCover(row(lv, 1).findViewById(R.id.imgLike)));

        // Passing false changes the query without submitting it.
        search(likes).setQuery("dore", false);
        waitFor(() -> lv.getAdapter().getCount() == 1);
        lv.performItemClick(row(lv, 0), 0, 0);
        assertEquals(DOREMON, nextStarted(likes, DetailActivity.class.getName()).getStringExtra("url"));
        // Removing the only filtered row empties the shown list at once.
        choose(row(lv, 0).findViewById(R.id.imgRLike), R.id.rLike);
        assertEquals(0, lv.getAdapter().getCount());
        // Clearing the query brings back the full list; the wait ends at the first rows, then
        // exactly one must remain, proving the removal reached the full set too.
        search(likes).setQuery("", false);
        waitFor(() -> lv.getAdapter().getCount() > 0);
        assertEquals(1, lv.getAdapter().getCount());
        assertEquals(CONAN_TITLE, text(row(lv, 0), R.id.tvLike));
        assertEquals(0, count("data.db", "table_like", "url = ?", DOREMON));
        assertEquals(1, count("data.db", "table_like", null));

        removeAll(likes, "Yêu thích");
        assertEquals(0, count("data.db", "table_like", null));
        assertEquals(0, lv.getAdapter().getCount());
    }

    @Test
    public void readListFiltersOpensRemovesOneAndRemovesAll() throws Exception {
        // table_read has no extra column, so url is passed twice and the second put replaces the
        // first with the same value.
        saveTwo("data2.db", "table_read", "url", CONAN, DOREMON);
        ReadFragment read = fromMenu(R.id.actionRead, ReadFragment.class);
        ListView lv = rows(content(read), 2);
        assertEquals(0, handles("data2.db"));
        assertEquals("Đôrêmon", text(row(lv, 1), R.id.tvRead));
        waitFor(() -> isCover(row(lv, 0).findViewById(R.id.imgRead)));

        // A lowercase, unaccented query with a space must still match only the Conan title.
        search(read).setQuery("tham tu", false);
        waitFor(() -> lv.getAdapter().getCount() == 1);
        lv.performItemClick(row(lv, 0), 0, 0);
        assertEquals(CONAN, nextStarted(read, DetailActivity.class.getName()).getStringExtra("url"));
        choose(row(lv, 0).findViewById(R.id.imgRRead), R.id.rRead);
        search(read).setQuery("", false);
        waitFor(() -> lv.getAdapter().getCount() > 0);
        assertEquals(0, count("data2.db", "table_read", "url = ?", CONAN));
        assertEquals(1, lv.getAdapter().getCount());
        assertEquals("Đôrêmon", text(row(lv, 0), R.id.tvRead));

        removeAll(read, "Đã đọc");
        assertEquals(0, count("data2.db", "table_read", null));
        assertEquals(0, lv.getAdapter().getCount());
        // Reopening after removing all shows the empty-state text.
        emptySays(fromMenu(R.id.actionRead, ReadFragment.class), "Chưa đọc truyện nào");
    }

    @Test
    public void recentListShowsTheLatestFirstWithItsChapterOpensAndRemoves() throws Exception {
        emptySays(fromMenu(R.id.actionRecent, RecentFragment.class), "Chưa đọc gần đây truyện nào");

        saveTwo("data2.db", "table_recent", "titlechap", "Online :Chương 3", "Offline :Chương 1");
        RecentFragment recent = fromMenu(R.id.actionRecent, RecentFragment.class);
        ListView lv = rows(content(recent), 2);
        assertEquals(0, handles("data2.db"));
        // The row inserted last comes first, with its chapter text beside it.
        assertEquals("Đôrêmon", text(row(lv, 0), R.id.tvRecent));
        assertEquals("Offline :Chương 1", text(row(lv, 0), R.id.tvChapRecent));
        assertEquals("Online :Chương 3", text(row(lv, 1), R.id.tvChapRecent));

        lv.performItemClick(row(lv, 1), 1, 1);
        assertEquals(CONAN, nextStarted(recent, DetailActivity.class.getName()).getStringExtra("url"));

        // No filter is set, so removing row 0 drops the adapter's count from 2 to 1 at once.
        choose(row(lv, 0).findViewById(R.id.imgRRecent), R.id.rRecent);
        assertEquals(0, count("data2.db", "table_recent", "url = ?", DOREMON));
        assertEquals(1, lv.getAdapter().getCount());

        removeAll(recent, "Gần đây");
        assertEquals(0, count("data2.db", "table_recent", null));
        assertEquals(0, lv.getAdapter().getCount());
    }
}
