/*
 * Checks how the connect screen reacts to the config file on disk. The unchanged config leads into
 * MainActivity, carrying a ConnectModel, and saves two ids in the "mydata" preferences. A config
 * with show turned off, or one cut short, keeps ConnectActivity open with a message and two
 * buttons. connectWith rewrites CONFIG before the screen opens and puts the saved content back in
 * its finally block, so each later test reads the file unchanged.
 */
package nordevo.doctruyen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import nordevo.doctruyen.activity.ConnectActivity;
import nordevo.doctruyen.activity.DowLoadActivity;
import nordevo.doctruyen.activity.MainActivity;
import nordevo.doctruyen.activity.SettingActivity;
import nordevo.doctruyen.model.ConnectModel;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class ConnectTest extends AppTest {
    /**
     * A relative path, so it is resolved against the working directory the tests run in.
     */
    static final Path CONFIG = Path.of("stubs/config.json");

    @Test
    public void connectOpensMainWithTheConfigAndSavesTheAdIds() {
        MainActivity main = startApp();
        // The model arrives as a serializable extra named "model" on the intent that started
        // MainActivity.
        ConnectModel model = (ConnectModel) main.getIntent().getSerializableExtra("model");
        assertTrue(model.isShow());
        assertEquals("com.example.truyenhay", model.getPackagename());
        assertEquals("101912345", main.getSharedPreferences("mydata", Context.MODE_PRIVATE).getString("devID", null));
        assertEquals("201912345", main.getSharedPreferences("mydata", Context.MODE_PRIVATE).getString("appID", null));
    }

    /** Starts the connect with the stand-in's config file changed, and waits for its buttons. */
    private ConnectActivity connectWith(String config) throws Exception {
        // The old content is read before any write, so the finally block can restore it even when
        // opening the screen or waiting throws.
        String saved = Files.readString(CONFIG, StandardCharsets.UTF_8);
        try {
            Files.writeString(CONFIG, config, StandardCharsets.UTF_8);
            ConnectActivity connect = open(ConnectActivity.class, null);
            // The file is put back only after this wait, so by then the screen has already acted
            // on the changed content.
            waitFor(() -> connect.findViewById(R.id.btOff).getVisibility() == View.VISIBLE);
            return connect;
        } finally {
            Files.writeString(CONFIG, saved, StandardCharsets.UTF_8);
        }
    }

    @Test
    public void withShowOffTheConnectSaysFixingAndOffersOfflineReadingAndSettings() throws Exception {
        // Only the exact text "\"show\": true" is replaced; with other spacing in the file the
        // config would be written back unchanged and the test would fail.
        ConnectActivity connect = connectWith(Files.readString(CONFIG).replace("\"show\": true", "\"show\": false"));
        assertEquals("Ứng dụng đang được bảo trì. Bạn vẫn có thể đọc truyện đã tải.", text(connect.findViewById(android.R.id.content), R.id.tvConnect));
        assertFalse(connect.isFinishing());
        // The ids are still saved with show off, unlike the failed case below, where devID stays
        // null.
        assertEquals("101912345", connect.getSharedPreferences("mydata", Context.MODE_PRIVATE).getString("devID", null));

        connect.findViewById(R.id.btOff).performClick();
        Intent offline = nextStarted(connect, DowLoadActivity.class.getName());
        assertTrue(offline.getBooleanExtra("checkOff", false));
        connect.findViewById(R.id.btSetting).performClick();
        nextStarted(connect, SettingActivity.class.getName());
    }

    @Test
    public void aFailedConfigFetchShowsTheConnectErrorWithTheSameButtons() throws Exception {
        // A JSON document cut off partway through, so the config cannot be parsed.
        ConnectActivity connect = connectWith("{\"show\": tr");
        assertEquals("Không kết nối được máy chủ. Hãy kiểm tra mạng rồi thử lại.", text(connect.findViewById(android.R.id.content), R.id.tvConnect));
        assertEquals(View.VISIBLE, connect.findViewById(R.id.btSetting).getVisibility());
        // Nothing is saved from a config that cannot be parsed.
        assertNull(connect.getSharedPreferences("mydata", Context.MODE_PRIVATE).getString("devID", null));
        connect.findViewById(R.id.btOff).performClick();
        assertTrue(nextStarted(connect, DowLoadActivity.class.getName()).getBooleanExtra("checkOff", false));
    }
}
