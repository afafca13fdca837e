/*
 * Runs a one-off scrape when the activity opens: a background task downloads a fixed page with
 * Jsoup and logs the link and title of each matching row. It shows a start toast first, then a
 * success or error toast on the main thread.
 */
package nordevo.doctruyen.test;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.widget.Toast;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class Test extends ActionBarActivity {
	private String url="http://m.blogtruyen.com/truyen/conan/";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new AsTest().execute();
		
	}
	private class AsTest extends AsyncTask<Void,Void,Boolean>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Toast.makeText(Test.this, "start", Toast.LENGTH_SHORT).show();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean b;
			try {
				Document doc=Jsoup.connect(url)
						.userAgent("Mozilla/5.0")
						.get();
				// The attribute selector matches a class attribute exactly equal to row, so a span
				// that also has other classes is skipped.
				Elements docItems=doc.select("span[class=row]");
				for (int i = 0; i < docItems.size(); i++) {
					Element docItem=docItems.get(i);
					String contentMore=docItem.html();
					// Each row's inner HTML is parsed again and its first anchor is taken; a row
					// without an anchor gives null, whose attr call throws, so the whole run ends
					// as error.
					Element a=Jsoup.parse(contentMore).select("a").first();
					Log.v("url", a.attr("href"));
					Log.v("title", a.attr("title"));
				}
				b=true;
			} catch (Exception e) {
				e.printStackTrace();
				b=false;
			}
			return b;
		}

		@Override
		protected void onPostExecute(Boolean aBoolean) {
			super.onPostExecute(aBoolean);
			if(aBoolean){
				Toast.makeText(Test.this, "success", Toast.LENGTH_SHORT).show();
			}else{
				Toast.makeText(Test.this, "error", Toast.LENGTH_SHORT).show();
			}
		}
	}

}
