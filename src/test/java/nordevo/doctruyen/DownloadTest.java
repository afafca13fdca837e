/*
 * Covers saving comics for offline reading. The download dialog started from DetailActivity writes
 * each chapter's pages as numbered .jpg files in its own folder under root, and records rows in
 * table_comic and table_chap of data.db. The tests then check skipping saved chapters, cancelling,
 * the downloaded list, offline mode and the readers for saved chapters. savedChapters builds the
 * same rows and files directly, so the reader tests do not go through the download. folders lists
 * the direct subfolders of root and shows whether cancel and remove leave chapter folders behind.
 */
package nordevo.doctruyen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import nordevo.doctruyen.activity.DLChapActivity;
import nordevo.doctruyen.activity.DLImageActivity;
import nordevo.doctruyen.activity.DetailActivity;
import nordevo.doctruyen.activity.DowLoadActivity;
import nordevo.doctruyen.activity.MainActivity;
import nordevo.doctruyen.fragment.DownLoadFragment;
import nordevo.doctruyen.screenland.ListImgActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DownloadTest extends AppTest {

    /** The chapter folders under pathRoot. */
    private List<File> folders() {
        List<File> list = new ArrayList<>();
        // listFiles returns null when root does not exist or is not a directory; the loop then
        // walks an empty array.
        File[] files = new File(root).listFiles();
        for (File f : files == null ? new File[0] : files) {
            if (f.isDirectory()) {
                list.add(f);
            }
        }
        return list;
    }

    @Test
    public void downloadSavesEveryChapterInADatedFolderThenOffersUpdate() throws Exception {
        // Another comic's pages, saved in the folders of the coming seconds, must stay.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
        List<File> others = new ArrayList<>();
        // One folder for each of the next 30 seconds, named in the same yyyyMMdd_HHmmss form, each
        // holding a single one-byte 0.jpg.
        for (int s = 0; s < 30; s++) {
            others.add(new File(root + sdf.format(new Date(System.currentTimeMillis() + s * 1000L))));
            others.get(s).mkdirs();
            Files.write(new File(others.get(s), "0.jpg").toPath(), new byte[] {1});
        }
        DetailActivity d = loaded(CONAN_TITLE, CONAN);
        d.findViewById(R.id.btDownload).performClick();
        Dialog progress = latestDialog();
        assertEquals(CONAN_TITLE, text(progress.getWindow().getDecorView(), R.id.tvDcom));
        waitFor(() -> !progress.isShowing());
        // The latest wake lock is no longer held once the progress dialog has closed.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(0, handles("data.db"));

        assertEquals(1, count("data.db", "table_comic", "url = ? AND title = ? AND icon = ?",
                CONAN, CONAN_TITLE, SITE + "/img/conan/cover.png"));
        // Read-only access is enough for the checks; the database is closed in the finally block
        // even if an assertion fails.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(root + "data.db", null, SQLiteDatabase.OPEN_READONLY);
        // Sorted by mytom so the first row is the first chapter, whose mytom is 0.
        try (Cursor c = db.query("table_chap", new String[] {"title", "url", "path", "mytom"}, "urlComic = ?",
                new String[] {CONAN}, null, null, "mytom ASC")) {
            assertEquals(3, c.getCount());
            c.moveToFirst();
            assertEquals("Chương 1", c.getString(0));
            assertEquals(CONAN + "chuong-1/", c.getString(1));
            assertEquals(0, c.getInt(3));
            Set<String> paths = new HashSet<>();
            do {
                // Each path is root, the timestamp, an underscore, a number and a trailing slash,
                // so chapters saved within the same second still get separate folders; the set
                // below checks that no two chapters share one.
                assertTrue(c.getString(2).matches(root + "\\d{8}_\\d{6}_\\d+/"));
                assertTrue("chapters share a folder", paths.add(c.getString(2)));
                for (int i = 0; i < 3; i++) {
                    byte[] png = Files.readAllBytes(new File(c.getString(2), i + ".jpg").toPath());
                    // A second byte of 'P' matches the PNG signature, showing the site's PNG files
                    // were saved as they are despite the .jpg name.
                    assertEquals('P', png[1]);
                }
            } while (c.moveToNext());
        } finally {
            db.close();
        }
        // Every folder made beforehand still holds exactly its one file of one byte.
        for (File other : others) {
            assertEquals(1, other.list().length);
            assertEquals(1, other.listFiles()[0].length());
        }

        DetailActivity again = loaded(CONAN_TITLE, CONAN);
        // For a comic already saved, the download button changes its label.
        assertEquals("Cập nhật", text(again.findViewById(android.R.id.content), R.id.btDownload));
    }

    @Test
    public void aDownloadSkipsChaptersAlreadySaved() {
        DetailActivity d = loaded(CONAN_TITLE, CONAN);
        // A saved chapter 2 with path root + "saved/" and mytom 1, inserted after the detail has
        // loaded but before the click.
        insert("data.db", "table_chap", "title", "Chương 2", "url", CONAN + "chuong-2/", "path", root + "saved/",
                "urlComic", CONAN, "mytom", "1");
        d.findViewById(R.id.btDownload).performClick();
        Dialog progress = latestDialog();
        waitFor(() -> !progress.isShowing());
        // Three rows in all, with chapter 2 still holding the inserted path, so the download added
        // only chapters 1 and 3.
        assertEquals(3, count("data.db", "table_chap", "urlComic = ?", CONAN));
        assertEquals(1, count("data.db", "table_chap", "url = ?", CONAN + "chuong-2/"));
        assertEquals(1, count("data.db", "table_chap", "path = ?", root + "saved/"));
    }

    @Test
    public void aChapterPageWithoutImagesStillEndsTheDownload() {
        download("Truyện Sắp Ra Mắt", SITE + "/truyen/sap-ra-mat/");
        // The download still writes one chapter row although that chapter page has no images.
        assertEquals(1, count("data.db", "table_chap", null));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void cancelStopsTheDownloadAndRemovesTheUnfinishedChapterFolder() {
        DetailActivity d = loaded("Đảo Hải Tặc", SITE + "/truyen/dao-hai-tac/");
        d.findViewById(R.id.btDownload).performClick();
        Dialog progress = latestDialog();
        View panel = progress.getWindow().getDecorView();
        // The first image is on disk and the chapter not yet finished.
        waitFor(() -> folders().size() == 1 && folders().get(0).list().length > 0
                && text(panel, R.id.tvPercomC).equals("Đang lấy danh sách ảnh…"));
        // Cancel closes the dialog and releases the wake lock at once, without waiting for the
        // current chapter.
        click(progress, R.id.btCanDcom);
        assertFalse(progress.isShowing());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        // The unfinished folder is removed straight away.
        assertEquals(0, folders().size());

        // After another second of idle time no folder reappears and no chapter row has been
        // written, so the download did not go on after cancel.
        idleFor(1000);
        assertEquals(0, folders().size());
        assertEquals(0, count("data.db", "table_chap", null));
    }

    @Test
    public void downloadedComicsListWithCoversFilterOpenUpdateAndRemove() {
        download(CONAN_TITLE, CONAN);
        // Đôrêmon is added with no chapters, so the list shows two comics.
        insert("data.db", "table_comic", "icon", SITE + "/img/doremon/cover.png", "title", "Đôrêmon", "url", DOREMON);
        MainActivity main = startApp();
        shadowOf(main).clickMenuItem(R.id.actionDownload);
        DownLoadFragment downloads = follow(main, DownLoadFragment.class);
        // Conan, downloaded first, is row 0; the cover check below is on row 1.
        ListView lv = rows(downloads.findViewById(android.R.id.content), 2);
        assertEquals(CONAN_TITLE, text(row(lv, 0), R.id.tvDownLoad));
        waitFor(() -> isCover(row(lv, 1).findViewById(R.id.imgDownLoad)));

        search(downloads).setQuery("doremon", false);
        waitFor(() -> lv.getAdapter().getCount() == 1);
        assertEquals("Đôrêmon", text(row(lv, 0), R.id.tvDownLoad));
        // With the list filtered down to one row, detailComic starts DetailActivity with that
        // comic's url.
        choose(row(lv, 0).findViewById(R.id.imgDLRComic), R.id.detailComic);
        assertEquals(DOREMON, nextStarted(downloads, DetailActivity.class.getName()).getStringExtra("url"));
        // Clearing the query brings back both rows.
        search(downloads).setQuery("", false);
        waitFor(() -> lv.getAdapter().getCount() == 2);

        // A plain click on row 0, which is Conan, opens its saved chapters.
        lv.performItemClick(row(lv, 0), 0, 0);
        Intent chapters = nextStarted(downloads, DLChapActivity.class.getName());
        assertEquals(CONAN, chapters.getStringExtra("urlComic"));

        // updateComic reruns the download for Conan; table_chap stays at 3 rows, so no chapter is
        // added twice.
        choose(row(lv, 0).findViewById(R.id.imgDLRComic), R.id.updateComic);
        Dialog update = latestDialog();
        waitFor(() -> !update.isShowing());
        assertEquals(3, count("data.db", "table_chap", null));

        // Taken while Conan's folders exist; Đôrêmon has none, so removing Conan must bring the
        // count to zero.
        int before = folders().size();
        search(downloads).setQuery("conan", false);
        waitFor(() -> lv.getAdapter().getCount() == 1);
        // removecComic deletes the comic's row, its chapter rows and its folders, as the counts
        // below check.
        choose(row(lv, 0).findViewById(R.id.imgDLRComic), R.id.removecComic);
        Dialog removing = latestDialog();
        waitFor(() -> !removing.isShowing());
        search(downloads).setQuery("", false);
        waitFor(() -> lv.getAdapter().getCount() > 0);
        assertEquals("Đôrêmon", text(row(lv, 0), R.id.tvDownLoad));
        assertEquals(1, lv.getAdapter().getCount());
        assertEquals(0, count("data.db", "table_chap", null));
        assertEquals(0, count("data.db", "table_comic", "url = ?", CONAN));
        assertEquals(1, count("data.db", "table_comic", null));
        assertTrue(before > 0);
        assertEquals(0, folders().size());
    }

    @Test
    public void offlineDownloadsRefuseDetailAndUpdate() {
        insert("data.db", "table_comic", "icon", SITE + "/img/doremon/cover.png", "title", "Đôrêmon", "url", DOREMON);
        // checkOff true starts the downloads screen in offline mode, the same extra the connect
        // screen sets.
        Intent offline = new Intent(RuntimeEnvironment.getApplication(), DowLoadActivity.class);
        offline.putExtra("checkOff", true);
        DowLoadActivity downloads = open(DowLoadActivity.class, offline);
        ListView lv = rows(downloads.findViewById(android.R.id.content), 1);

        choose(row(lv, 0).findViewById(R.id.imgDLRComic), R.id.detailComic);
        // In offline mode, detailComic shows only a toast.
        assertEquals("Ứng dụng đang được bảo trì. Bạn vẫn có thể đọc truyện đã tải.", ShadowToast.getTextOfLatestToast());
        choose(row(lv, 0).findViewById(R.id.imgDLRComic), R.id.updateComic);
        // updateComic shows a second toast and starts no screen.
        assertEquals(2, ShadowToast.shownToastCount());
        assertNull(shadowOf(downloads).getNextStartedActivity());

        // Saved chapters can still be opened offline.
        lv.performItemClick(row(lv, 0), 0, 0);
        assertEquals(DOREMON, nextStarted(downloads, DLChapActivity.class.getName()).getStringExtra("urlComic"));
    }

    /** Three saved chapters of Conan, each in its own folder with its pages fetched from the site. */
    private Intent savedChapters() throws Exception {
        insert("data.db", "table_comic", "icon", SITE + "/img/conan/cover.png", "title", CONAN_TITLE, "url", CONAN);
        for (int n = 1; n <= 3; n++) {
            // One folder per chapter, named in the yyyyMMdd_HHmmss form that downloads use and
            // differing only in the digit n; the remove test below checks two of them by name.
            File folder = new File(root + "2026120" + n + "_100000/");
            folder.mkdirs();
            for (int p = 1; p <= 3; p++) {
                // Pages are fetched from SITE, and page p is saved as (p - 1).jpg to match the
                // 0-based names downloads write.
                try (InputStream in = new URL(SITE + "/img/conan/" + n + "/" + p + ".png").openStream()) {
                    Files.copy(in, new File(folder, (p - 1) + ".jpg").toPath());
                }
            }
            // The path keeps its trailing slash, as downloaded rows do, and mytom n - 1 gives 0, 1
            // and 2.
            insert("data.db", "table_chap", "title", "Chương " + n, "url", CONAN + "chuong-" + n + "/", "path", folder.getPath() + "/",
                    "urlComic", CONAN, "mytom", String.valueOf(n - 1));
        }
        // The three extras name the comic whose saved chapters DLChapActivity lists.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DLChapActivity.class);
        intent.putExtra("urlComic", CONAN);
        intent.putExtra("icon", SITE + "/img/conan/cover.png");
        intent.putExtra("title", CONAN_TITLE);
        return intent;
    }

    @Test
    public void savedChaptersListFilterOpenThePagedReaderAndRemove() throws Exception {
        DLChapActivity chapters = open(DLChapActivity.class, savedChapters());
        ListView lv = rows(chapters.findViewById(android.R.id.content), 3);
        // Saved chapters are listed oldest first, unlike the online chapter list.
        assertEquals("Chương 1", text(row(lv, 0), R.id.tvDLChap));
        assertNotNull(((ImageView) row(lv, 0).findViewById(R.id.imgDLChap)).getDrawable());

        search(chapters).setQuery("chuong 2", false);
        waitFor(() -> lv.getAdapter().getCount() == 1);
        lv.performItemClick(row(lv, 0), 0, 0);
        DLImageActivity reader = follow(chapters, DLImageActivity.class);
        waitFor(() -> "1/3".equals(text(reader.findViewById(android.R.id.content), R.id.tvNumImage)));
        ViewPager pager = (ViewPager) reader.findViewById(R.id.pagerImage);
        assertEquals(3, pager.getAdapter().getCount());
        pager.setCurrentItem(1);
        assertEquals("2/3", text(reader.findViewById(android.R.id.content), R.id.tvNumImage));
        // Saved chapters are recorded in table_recent with the "Offline :" prefix.
        assertEquals(1, count("data2.db", "table_recent", "url = ? AND titlechap = ?", CONAN, "Offline :Chương 2"));

        // Row 0 of the list, which is still filtered down to chapter 2.
        choose(row(lv, 0).findViewById(R.id.imgDLRChap), R.id.removechap);
        Dialog removing = latestDialog();
        waitFor(() -> !removing.isShowing());
        search(chapters).setQuery("", false);
        waitFor(() -> lv.getAdapter().getCount() > 0);
        assertEquals(2, lv.getAdapter().getCount());
        // With chapter 2 removed, chapter 3 moves up to row 1.
        assertEquals("Chương 3", text(row(lv, 1), R.id.tvDLChap));
        assertEquals(2, count("data.db", "table_chap", null));
        assertEquals(0, count("data.db", "table_chap", "title = ?", "Chương 2"));
        // Only chapter 2's folder is deleted; chapter 1's remains.
        assertFalse(new File(root + "20261202_100000").exists());
        assertTrue(new File(root + "20261201_100000").exists());
    }

    @Test
    public void withLandscapeSetASavedChapterOpensTheScrollingReaderOverItsFiles() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("mydata", Context.MODE_PRIVATE).edit()
                .putBoolean("screenP", false).commit();
        DLChapActivity chapters = open(DLChapActivity.class, savedChapters());
        ListView lv = rows(chapters.findViewById(android.R.id.content), 3);
        // Row 2 is chapter 3 in the oldest-first list.
        lv.performItemClick(row(lv, 2), 2, 2);
        ListImgActivity reader = follow(chapters, ListImgActivity.class);
        assertTrue(reader.getIntent().getBooleanExtra("checkDown", false));
        ListView images = rows(reader.findViewById(android.R.id.content), 3);
        assertTrue(((String) images.getAdapter().getItem(0)).startsWith("file://" + root + "20261203_100000/"));
        assertEquals(1, count("data2.db", "table_recent", "titlechap = ?", "Offline :Chương 3"));
    }
}
