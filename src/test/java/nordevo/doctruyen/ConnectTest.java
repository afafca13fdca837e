package nordevo.doctruyen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import nordevo.doctruyen.activity.MainActivity;
import nordevo.doctruyen.model.ConnectModel;

import org.junit.Test;

public class ConnectTest extends AppTest {

    @Test
    public void connectOpensMainWithTheConfigAndSavesTheAdIds() {
        MainActivity main = startApp();
        ConnectModel model = (ConnectModel) main.getIntent().getSerializableExtra("model");
        assertTrue(model.isShow());
        assertEquals("com.example.truyenhay", model.getPackagename());
        assertEquals("101912345", main.getSharedPreferences("mydata", Context.MODE_PRIVATE).getString("devID", null));
    }
}
