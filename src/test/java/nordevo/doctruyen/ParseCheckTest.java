/*
 * Opens the app's Test activity directly, with an Intent naming that class, and checks the toasts
 * it shows: one reading "start" and, as the latest of exactly two, one reading "success".
 */
package nordevo.doctruyen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class ParseCheckTest extends AppTest {

    @Test
    public void parseCheckReadsTheComicPageAndSaysSuccess() {
        open(nordevo.doctruyen.test.Test.class,
                new Intent(RuntimeEnvironment.getApplication(), nordevo.doctruyen.test.Test.class));
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertTrue(ShadowToast.showedToast("start"));
        assertEquals("success", ShadowToast.getTextOfLatestToast());
    }
}
