/*
 * Drives DetailActivity for comics served from SITE. It covers the description and chapter pages,
 * reads recorded in table_read of data2.db, and the like dialog writing notes to table_like of
 * data.db. It also covers the retry layout after a failed load and the two readers a chapter
 * opens, chosen by the screenP preference. Several tests queue the screen's AsyncTask work through
 * ShadowPausedAsyncTask.overrideExecutor into a list and run it later, so the screen can be
 * checked or measured while its load is still pending. The executor is reset to null as soon as
 * the screen has queued its work.
 */
package nordevo.doctruyen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import nordevo.doctruyen.activity.DetailActivity;
import nordevo.doctruyen.activity.ImageActivity;
import nordevo.doctruyen.fragment.ChapFragment;
import nordevo.doctruyen.fragment.DetailFragment;
import nordevo.doctruyen.screenland.ListImgActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

public class DetailTest extends AppTest {

    @Test
    public void detailShowsCoverAndDescriptionAndRecordsTheReadUnlessTurnedOff() {
        DetailActivity d = loaded(CONAN_TITLE, CONAN);
        assertEquals(CONAN_TITLE, d.getSupportActionBar().getTitle());
        assertTrue(text(d.findViewById(android.R.id.content), R.id.tvDe).startsWith("Cậu học sinh trung học"));
        waitFor(() -> isCover(d.findViewById(R.id.imgDe)));
        assertEquals("Tải truyện", text(d.findViewById(android.R.id.content), R.id.btDownload));
        // Exactly one read row exists for this comic, holding its url, title and cover.
        assertEquals(1, count("data2.db", "table_read", "url = ? AND title = ? AND icon = ?",
                CONAN, CONAN_TITLE, SITE + "/img/conan/cover.png"));

        // commit rather than apply, so the preference is already written when the next screen
        // reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("mydata", Context.MODE_PRIVATE).edit()
                .putBoolean("saveRead", false).commit();
        loaded("Đôrêmon", SITE + "/truyen/doremon/");
        // The count stays at 1: with saveRead false, opening the second comic adds no row.
        assertEquals(1, count("data2.db", "table_read", null));
    }

    @Test
    public void aRecreatedDetailScreenShowsTheSameComic() {
        // recreate() destroys and rebuilds the activity with the same intent, so the checks below
        // run against the rebuilt fragments.
        DetailActivity d = Robolectric.buildActivity(DetailActivity.class, detail(CONAN_TITLE, CONAN).getIntent())
                .setup().recreate().get();
        View page = page(d, DetailFragment.class);
        waitFor(() -> text(page, R.id.tvDe).length() > 0);
        assertTrue(text(page, R.id.tvDe).startsWith("Cậu học sinh trung học"));
        rows(page(d, ChapFragment.class), 3);
    }

    @Test
    public void aComicThatFailsToLoadIsRetriedThenOffersTheReloadButtonAndNoLike() {
        List<Runnable> held = new ArrayList<>();
        // From here each AsyncTask the screen starts is queued in held instead of running.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        DetailActivity d = detail("Không có", SITE + "/truyen/khong-co/");
        ShadowPausedAsyncTask.overrideExecutor(null);
        // While the load is still pending, like opens no dialog.
        d.findViewById(R.id.btLike).performClick();
        assertNull(latestDialog());
        // Running the queued work lets both failing loads finish; each fragment then shows its
        // layoutLoadAgain.
        held.forEach(Runnable::run);
        View page = page(d, DetailFragment.class);
        waitFor(() -> page.findViewById(R.id.layoutLoadAgain).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, page.findViewById(R.id.layout_load).getVisibility());
        View chapters = page(d, ChapFragment.class);
        waitFor(() -> chapters.findViewById(R.id.layoutLoadAgain).getVisibility() == View.VISIBLE);

        // The reload click swaps the two layouts at once, before the retried load has failed
        // again.
        page.findViewById(R.id.btLoadAgain).performClick();
        assertEquals(View.VISIBLE, page.findViewById(R.id.layout_load).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.layoutLoadAgain).getVisibility());
        waitFor(() -> page.findViewById(R.id.layoutLoadAgain).getVisibility() == View.VISIBLE);
        // After the retry fails as well, like still refuses to open a dialog.
        d.findViewById(R.id.btLike).performClick();
        assertNull(latestDialog());
    }

    @Test
    public void likeRefusesAnEmptyNoteThenSavesAndUpdatesItAndShowsItOnReturn() {
        DetailActivity d = loaded(CONAN_TITLE, CONAN);
        d.findViewById(R.id.btLike).performClick();
        Dialog note = latestDialog();
        // With the note empty, the click only shows a toast and leaves the dialog open.
        click(note, R.id.btUpdateLike);
        assertEquals("Hãy nhập ghi chú", ShadowToast.getTextOfLatestToast());
        assertTrue(note.isShowing());

        ((EditText) note.findViewById(R.id.edLike)).setText("đọc tiếp chương 2");
        click(note, R.id.btUpdateLike);
        assertFalse(note.isShowing());
        assertEquals("Đã thêm vào yêu thích", ShadowToast.getTextOfLatestToast());
        assertEquals(1, count("data.db", "table_like", "url = ? AND title = ? AND note = ?", CONAN, CONAN_TITLE, "đọc tiếp chương 2"));

        // A second like on a comic already liked edits its note: the counts below show one row,
        // updated rather than duplicated.
        d.findViewById(R.id.btLike).performClick();
        ((EditText) latestDialog().findViewById(R.id.edLike)).setText("đã xong");
        click(latestDialog(), R.id.btUpdateLike);
        assertEquals("Đã sửa ghi chú", ShadowToast.getTextOfLatestToast());
        assertEquals(1, count("data.db", "table_like", null));
        assertEquals(1, count("data.db", "table_like", "note = ?", "đã xong"));

        // Reopening the liked comic shows a dialog with the saved note.
        loaded(CONAN_TITLE, CONAN);
        Dialog shown = latestDialog();
        assertTrue(shown.isShowing());
        assertEquals("Ghi chú: đã xong", text(shown.getWindow().getDecorView(), R.id.tvNote));
    }

    @Test
    public void chaptersListNewestFirstFilterAndOpenThePagedReaderWhichRecordsRecent() {
        DetailActivity d = detail(CONAN_TITLE, CONAN);
        // Three chapters, listed newest first, so row 0 is the last chapter.
        ListView lv = rows(page(d, ChapFragment.class), 3);
        assertEquals("Chương 3", text(row(lv, 0), R.id.tvChap));
        assertNotNull(((ImageView) row(lv, 0).findViewById(R.id.imgChap)).getDrawable());

        ((ViewPager) d.findViewById(R.id.pagerDetail)).setCurrentItem(1);
        // The query is set after switching to the chapter page; "chuong 1", typed without accents,
        // matches "Chương 1".
        search(d).setQuery("chuong 1", false);
        waitFor(() -> lv.getAdapter().getCount() == 1);
        assertEquals("Chương 1", text(row(lv, 0), R.id.tvChap));
        // Opening row 0 of the filtered list starts the reader for chapter 1, as the url extra
        // checked below confirms.
        lv.performItemClick(row(lv, 0), 0, 0);

        // The reader's load is held, then run once it is shown: its pages must reach the pager
        // only with its result, so a measure in between must not break the pager.
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        ImageActivity reader = Robolectric.buildActivity(ImageActivity.class,
                nextStarted(d, ImageActivity.class.getName())).setup().get();
        assertEquals(CONAN + "chuong-1/", reader.getIntent().getStringExtra("url"));
        held.forEach(Runnable::run);
        ViewPager pager = (ViewPager) reader.findViewById(R.id.pagerImage);
        // Exact 480 by 800 specs give the pager a size without a window.
        pager.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY));
        // The counter shows the 1-based position over the total: index 0 of 3 reads "1/3" and
        // index 2 reads "3/3".
        waitFor(() -> "1/3".equals(text(reader.findViewById(android.R.id.content), R.id.tvNumImage)));
        assertEquals(3, pager.getAdapter().getCount());
        pager.setCurrentItem(2);
        assertEquals("3/3", text(reader.findViewById(android.R.id.content), R.id.tvNumImage));
        // Chapters read online are recorded in table_recent with the "Online :" prefix before the
        // chapter title.
        assertEquals(1, count("data2.db", "table_recent", "url = ? AND title = ? AND titlechap = ?",
                CONAN, CONAN_TITLE, "Online :Chương 1"));
    }

    @Test
    public void withLandscapeSetTheChapterOpensTheScrollingReader() {
        // screenP false makes a chapter open the scrolling reader instead of the paged one.
        RuntimeEnvironment.getApplication().getSharedPreferences("mydata", Context.MODE_PRIVATE).edit()
                .putBoolean("screenP", false).commit();
        DetailActivity d = detail(CONAN_TITLE, CONAN);
        ListView lv = rows(page(d, ChapFragment.class), 3);
        // Row 0 is chapter 3, since the list is newest first; the first image url and the recent
        // entry below confirm it.
        lv.performItemClick(row(lv, 0), 0, 0);

        ListImgActivity reader = follow(d, ListImgActivity.class);
        ListView images = rows(reader.findViewById(android.R.id.content), 3);
        assertEquals(SITE + "/img/conan/3/1.png", images.getAdapter().getItem(0));
        assertEquals(1, count("data2.db", "table_recent", "titlechap = ?", "Online :Chương 3"));
    }
}
