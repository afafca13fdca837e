/*
 * Exercises MainActivity's home screen: the notice dialog, and the hot, new, list, genre and
 * search fragments placed in R.id.layout_main. It also covers the two drawers, the menu actions
 * that start other apps, and the exit dialog. A fresh MainActivity is started before each test.
 * shown waits until the fragment in layout_main is of the wanted class and has a view. For paged
 * lists, the tests queue the AsyncTask work, measure the list, run the background part and only
 * then lay it out, checking that rows arrive only with each result.
 */
package nordevo.doctruyen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.ListView;

import nordevo.doctruyen.activity.DetailActivity;
import nordevo.doctruyen.activity.MainActivity;
import nordevo.doctruyen.fragment.HotFragment;
import nordevo.doctruyen.fragment.ListFragment;
import nordevo.doctruyen.fragment.NewFragment;
import nordevo.doctruyen.fragment.SearchFragment;
import nordevo.doctruyen.fragment.TypeFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

public class HomeTest extends AppTest {
    /**
     * Set by start before every test; the recreate test replaces it with a rebuilt activity.
     */
    private MainActivity main;

    @Before
    public void start() {
        main = startApp();
    }

    private View shown(Class<? extends Fragment> cls) {
        // The class check alone is not enough, since a fragment's view is null until it has been
        // created.
        waitFor(() -> {
            Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.layout_main);
            return cls.isInstance(f) && f.getView() != null;
        });
        // Looked up again after the wait, so the view belongs to the fragment that passed it.
        return main.getSupportFragmentManager().findFragmentById(R.id.layout_main).getView();
    }

    /**
     * Measures the screen, runs the held loads' background work, then lays the screen out before
     * their results arrive: the rows must reach the list only with their result.
     */
    private static void layOutBeforeTheResults(View screen, List<Runnable> held) {
        // Exact 480 by 800 specs size the screen without attaching it to a window.
        screen.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY));
        held.forEach(Runnable::run);
        screen.layout(0, 0, 480, 800);
    }

    /** Waits for the drawer to settle open or shut; its slide moves as frames draw it. */
    private static void settle(DrawerLayout drawers, View drawer, boolean open) {
        waitFor(() -> {
            // computeScroll moves the slide on at each poll, since no frames are drawn to do it.
            drawers.computeScroll();
            return drawers.isDrawerOpen(drawer) == open;
        });
    }

    @Test
    public void homeShowsTheNoticeOnceThenHotComicsWithCoversAndOpensOne() {
        // The notice shows at start while noShow is unset; btKnown sets it to true.
        Dialog notice = latestDialog();
        assertTrue(notice.isShowing());
        click(notice, R.id.btKnown);
        assertTrue(main.getSharedPreferences("mydata", Context.MODE_PRIVATE).getBoolean("noShow", false));

        ListView lv = rows(shown(HotFragment.class), 8);
        assertEquals("Truyện hot", main.getSupportActionBar().getTitle());
        assertEquals("Đảo Hải Tặc", text(row(lv, 0), R.id.tvHot));
        assertEquals("Thám Tử Lừng Danh Conan", text(row(lv, 1), R.id.tvHot));
        waitFor(() -> isCover(row(lv, 0).findViewById(R.id.imgHot)));

        // Row 1's title and url reach DetailActivity as extras.
        lv.performItemClick(row(lv, 1), 1, 1);
        Intent detail = nextStarted(main, DetailActivity.class.getName());
        assertEquals("Thám Tử Lừng Danh Conan", detail.getStringExtra("title"));
        assertEquals("http://m.blogtruyen.com/truyen/conan/", detail.getStringExtra("url"));

        // The current fragment is kept so the wait below can see a new instance replace it after
        // actionHot.
        Fragment first = main.getSupportFragmentManager().findFragmentById(R.id.layout_main);
        shadowOf(main).clickMenuItem(R.id.actionHot);
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.layout_main) != first);
        rows(shown(HotFragment.class), 8);
    }

    @Test
    public void aRecreatedHomeScreenShowsTheHotListAgain() {
        // Builds a second MainActivity from the same intent, then recreates it.
        main = Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup().recreate().get();
        rows(shown(HotFragment.class), 8);
    }

    @Test
    public void newListsTheComicsLatestFirst() {
        shadowOf(main).clickMenuItem(R.id.actionNew);
        ListView lv = rows(shown(NewFragment.class), 8);
        assertEquals("Truyện mới", main.getSupportActionBar().getTitle());
        assertEquals("Đảo Hải Tặc", text(row(lv, 0), R.id.tvHot));
        assertEquals("Thần Đồng Đất Việt", text(row(lv, 1), R.id.tvHot));
    }

    @Test
    public void listDrawerOpensAListThatLoadsPagesUntilAnEmptyOne() {
        DrawerLayout drawers = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        View left = main.findViewById(R.id.lvML);
        shadowOf(main).clickMenuItem(R.id.actionList);
        // actionList opens the left drawer.
        settle(drawers, left, true);

        ListView menu = (ListView) left;
        // The second page is held, then run once the list is measured.
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        menu.performItemClick(row(menu, 0), 0, 0);
        settle(drawers, left, false);
        View list = shown(ListFragment.class);
        // Runs only the first queued load; its result queues the next page's load into held, which
        // the wait below picks up.
        held.remove(0).run();
        waitFor(() -> !held.isEmpty());
        // Reset before the layout, so later page loads run without being queued.
        ShadowPausedAsyncTask.overrideExecutor(null);
        layOutBeforeTheResults(list, held);
        assertEquals("Đang tiến hành", main.getSupportActionBar().getTitle());
        ListView lv = (ListView) list.findViewById(R.id.lvAll);
        // Five rows a page: page 2 holds the sixth, page 3 is empty and ends the paging.
        waitFor(() -> lv.getFooterViewsCount() == 0);
        assertEquals(6, lv.getAdapter().getCount());
        // The load-again layout stays hidden, since no page failed.
        assertEquals(View.GONE, list.findViewById(R.id.layoutLoadAgain).getVisibility());
    }

    @Test
    public void typeDrawerClosesTheListDrawerAndOpensAGenre() {
        DrawerLayout drawers = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        View left = main.findViewById(R.id.lvML);
        View right = main.findViewById(R.id.lvMR);
        shadowOf(main).clickMenuItem(R.id.actionList);
        settle(drawers, left, true);
        // Opening the genre drawer while the list drawer is open also closes the list drawer, so
        // both waits below must pass.
        shadowOf(main).clickMenuItem(R.id.actionType);
        settle(drawers, right, true);
        settle(drawers, left, false);

        ListView menu = (ListView) right;
        // Row 3 of the genre drawer is the genre opened below.
        assertEquals("Trinh thám", text(row(menu, 3), R.id.tvMR));
        // The genre's first page is held, then run once the list is measured.
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        menu.performItemClick(row(menu, 3), 3, 3);
        View type = shown(TypeFragment.class);
        ShadowPausedAsyncTask.overrideExecutor(null);
        layOutBeforeTheResults(type, held);
        ListView lv = rows(type, 2);
        assertEquals("Trinh thám", main.getSupportActionBar().getTitle());
        waitFor(() -> lv.getFooterViewsCount() == 0);
        assertEquals(2, lv.getAdapter().getCount());
        // Genre rows use the tvSearch view, the same id as search results.
        assertEquals("Thám Tử Lừng Danh Conan", text(row(lv, 0), R.id.tvSearch));
    }

    @Test
    public void searchFindsByTheAccentlessKeyAndSaysWhenNothingMatches() {
        // simplifyString drops the accents, turns Đ into d, lower-cases and joins the words with
        // '+': "Đảo Hải Tặc" becomes "dao+hai+tac".
        assertEquals("dao+hai+tac", main.simplifyString("Đảo Hải Tặc"));

        // The query still matches despite surrounding spaces, mixed case and accents; true submits
        // it.
        search(main).setQuery("  đảo Hải ", true);
        ListView lv = rows(shown(SearchFragment.class), 1);
        assertEquals(1, lv.getAdapter().getCount());
        assertEquals("Đảo Hải Tặc", text(row(lv, 0), R.id.tvSearch));

        Fragment found = main.getSupportFragmentManager().findFragmentById(R.id.layout_main);
        // A query with no match puts a new SearchFragment in place, which then shows load_empty.
        search(main).setQuery("khong co", true);
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.layout_main) != found);
        View none = shown(SearchFragment.class);
        waitFor(() -> none.findViewById(R.id.load_empty).getVisibility() == View.VISIBLE);
        assertEquals("Không tìm thấy truyện nào", text(none, R.id.tvEmpty));
    }

    @Test
    public void rateShareFeedbackAndMoreAppsStartTheirApps() {
        shadowOf(main).clickMenuItem(R.id.actionRate);
        // Rate opens the app's own store page through a market URI.
        assertEquals("market://details?id=nordevo.doctruyen", shadowOf(main).getNextStartedActivity().getDataString());
        shadowOf(main).clickMenuItem(R.id.actionShare);
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=nordevo.doctruyen", share.getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(main).clickMenuItem(R.id.actionFeedBack);
        // Feedback is sent to the Gmail compose activity, named by its class.
        Intent mail = nextStarted(main, "com.google.android.gm.ComposeActivityGmail");
        assertEquals("gopy.doctruyen@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Góp ý Đọc Truyện", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        shadowOf(main).clickMenuItem(R.id.actionMoreApp);
        assertTrue(shadowOf(main).getNextStartedActivity().getDataString().startsWith("market://search?q=pub:"));
    }

    @Test
    public void backAsksBeforeExitAndPromotesTheConfiguredApp() {
        main.onBackPressed();
        Dialog out = latestDialog();
        // The exit dialog shows the promoted app; its install button below opens the market page
        // of the package the config gave ConnectModel.
        assertEquals("Truyện Tranh Hay", text(out.getWindow().getDecorView(), R.id.tvAdTitle));
        assertEquals("Hàng nghìn bộ truyện tranh, cập nhật mỗi ngày.", text(out.getWindow().getDecorView(), R.id.tvAdDes));
        waitFor(() -> isCover(out.findViewById(R.id.imgAds)));

        // Cancel closes the dialog and leaves the activity running.
        click(out, R.id.btCancel);
        assertFalse(out.isShowing());
        assertFalse(main.isFinishing());

        main.onBackPressed();
        click(latestDialog(), R.id.btInstallAd);
        assertEquals("market://details?id=com.example.truyenhay", shadowOf(main).getNextStartedActivity().getDataString());

        main.onBackPressed();
        // Of the three buttons, only btOut finishes the activity.
        click(latestDialog(), R.id.btOut);
        assertTrue(main.isFinishing());
    }
}
