package nordevo.doctruyen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.RadioButton;

import nordevo.doctruyen.activity.MainActivity;
import nordevo.doctruyen.activity.SettingActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SettingTest extends AppTest {

    @Test
    public void settingsKeepTheReaderAndHistoryChoicesAndClearAListOnlyAfterConfirm() {
        insert("data.db", "table_like", "icon", "i", "title", CONAN_TITLE, "url", CONAN, "note", "hay");
        insert("data2.db", "table_read", "icon", "i", "title", CONAN_TITLE, "url", CONAN);
        insert("data2.db", "table_recent", "icon", "i", "title", CONAN_TITLE, "url", CONAN, "titlechap", "Online :Chương 1");
        MainActivity main = startApp();
        shadowOf(main).clickMenuItem(R.id.actionSetting);
        SettingActivity settings = follow(main, SettingActivity.class);
        SharedPreferences pref = settings.getSharedPreferences("mydata", 0);

        assertTrue(((RadioButton) settings.findViewById(R.id.rdP)).isChecked());
        settings.findViewById(R.id.rdL).performClick();
        assertFalse(pref.getBoolean("screenP", true));
        settings.findViewById(R.id.cbRead).performClick();
        assertFalse(pref.getBoolean("saveRead", true));
        settings.findViewById(R.id.cbRecent).performClick();
        assertFalse(pref.getBoolean("saveRecent", true));

        settings.findViewById(R.id.btLike).performClick();
        assertEquals("Xóa toàn bộ:Yêu thích", text(latestDialog().getWindow().getDecorView(), R.id.tvRemoveData));
        click(latestDialog(), R.id.btCancel);
        assertEquals(1, count("data.db", "table_like", null));
        settings.findViewById(R.id.btLike).performClick();
        click(latestDialog(), R.id.btRemove);
        assertEquals(0, count("data.db", "table_like", null));
        assertEquals("Đã xóa Yêu thích", ShadowToast.getTextOfLatestToast());

        settings.findViewById(R.id.btRead).performClick();
        click(latestDialog(), R.id.btRemove);
        assertEquals(0, count("data2.db", "table_read", null));
        assertEquals(1, count("data2.db", "table_recent", null));
        settings.findViewById(R.id.btRecent).performClick();
        click(latestDialog(), R.id.btRemove);
        assertEquals(0, count("data2.db", "table_recent", null));

        SettingActivity again = open(SettingActivity.class, settings.getIntent());
        assertTrue(((RadioButton) again.findViewById(R.id.rdL)).isChecked());
        assertFalse(((CheckBox) again.findViewById(R.id.cbRead)).isChecked());
        assertFalse(((CheckBox) again.findViewById(R.id.cbRecent)).isChecked());
    }
}
