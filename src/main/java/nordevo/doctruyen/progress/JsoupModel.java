/*
 * Loads comic listings, details, chapter lists and page images by fetching HTML pages and scraping
 * them with Jsoup, and reads saved favourites, history, recent, downloaded comics and chapters
 * from SQLite files and image files from a folder on disk. Each loader fills a list the caller
 * passes in, but builds its own list first and appends it only after every item has parsed, so a
 * failure partway leaves the caller's list unchanged. Errors are swallowed and recorded in
 * checkLoad, and scraped listings with no rows are recorded in checkEmpty, so callers check these
 * flags after each call. Jsoup's get() blocks until the page arrives.
 */
package nordevo.doctruyen.progress;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import nordevo.doctruyen.R;
import nordevo.doctruyen.model.ChapModel;
import nordevo.doctruyen.model.ConnectModel;
import nordevo.doctruyen.model.DLChapModel;
import nordevo.doctruyen.model.DetailModel;
import nordevo.doctruyen.model.DownLoadModel;
import nordevo.doctruyen.model.HotModel;
import nordevo.doctruyen.model.LikeModel;
import nordevo.doctruyen.model.ListModel;
import nordevo.doctruyen.model.NewModel;
import nordevo.doctruyen.model.ReadModel;
import nordevo.doctruyen.model.RecentModel;
import nordevo.doctruyen.model.SearchModel;
import nordevo.doctruyen.model.TypeModel;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class JsoupModel {

	/**
	 * Starts true and is only ever set to false, by any failing call; nothing sets it back, so one
	 * failure on an instance stays visible after later calls succeed.
	 */
	private boolean checkLoad = true;
	/**
	 * Set true by getList, getType and getSearch when the page has no row spans; unlike checkLoad
	 * it can be cleared through setCheckEmpty.
	 */
	private boolean checkEmpty = false;
	private Context context;
	
	/**
	 * Leaves context null, so when getChap, or getDLChap with check set, cannot download the
	 * cover, its fallback drawable cannot be read either and the call ends as a failure.
	 */
	public JsoupModel(){
		
	}
	
	public JsoupModel(Context context){
		this.context = context;
	}
	
	public boolean isCheckLoad() {
		return checkLoad;
	}

	public boolean isCheckEmpty() {
		return checkEmpty;
	}

	public void setCheckEmpty(boolean checkEmpty) {
		this.checkEmpty = checkEmpty;
	}

	/**
	 * Takes the first div whose class attribute is exactly table-truyen, since [class=...] matches
	 * the whole value, and makes one entry per link inside it. If the div is missing, first()
	 * returns null, html() throws and only checkLoad changes.
	 */
	public void getHot(ArrayList<HotModel> arrHot, String url){
		try {			
			Document doc = Jsoup.connect(url).userAgent("Mozilla/5.0").get();
			Element docHot = doc.select("div[class=table-truyen]").first();
			
			String contentDoc = docHot.html();
			// Re-parsing the div's inner HTML as its own document limits the a and img selections
			// below to that block.
			Document docItem = Jsoup.parse(contentDoc);
			
			Elements aItems = docItem.select("a");
			Elements imgItems = docItem.select("img");
			
			ArrayList<HotModel> arr = new ArrayList<HotModel>();
			
			for (int i = 0; i < aItems.size(); i++) {
				Element aItem = aItems.get(i);
				// Links and images are matched by position: with 3 links and 2 images, i = 2
				// throws, so nothing is appended and checkLoad becomes false.
				Element imgItem = imgItems.get(i);
				
				HotModel model = new HotModel();
				model.setIcon(imgItem.attr("src"));
				model.setTitle(aItem.attr("title"));
				// The href is appended to the site's base host, so a path such as /abc becomes an
				// absolute URL.
				model.setUrl("http://m.blogtruyen.com" + aItem.attr("href"));
								
				arr.add(model);
			}
			
			arrHot.addAll(arr);
			
		} catch (Exception e) {
			e.printStackTrace();
			checkLoad = false;
		}
	}
	
	/**
	 * Scrapes exactly as getHot does; only the model type differs.
	 */
	public void getNew(ArrayList<NewModel> arrNew, String url){
		try {			
			Document doc = Jsoup.connect(url).userAgent("Mozilla/5.0").get();
			Element docHot = doc.select("div[class=table-truyen]").first();
			
			String contentDoc = docHot.html();
			Document docItem = Jsoup.parse(contentDoc);
			
			Elements aItems = docItem.select("a");
			Elements imgItems = docItem.select("img");
			
			ArrayList<NewModel> arr = new ArrayList<NewModel>();
			
			for (int i = 0; i < aItems.size(); i++) {
				Element aItem = aItems.get(i);
				Element imgItem = imgItems.get(i);
				
				NewModel model = new NewModel();
				model.setIcon(imgItem.attr("src"));
				model.setTitle(aItem.attr("title"));
				model.setUrl("http://m.blogtruyen.com" + aItem.attr("href"));
							
				arr.add(model);
			}
			
			arrNew.addAll(arr);
			
		} catch (Exception e) {
			e.printStackTrace();
			checkLoad = false;
		}
	}
	
	/**
	 * Each span whose class is exactly row gives one entry from its first link: the title is the
	 * link's inner HTML, so any markup inside it is kept, and the URL is the base host plus href.
	 * A page with no rows sets checkEmpty and clears checkLoad, leaving the list unchanged.
	 */
	public void getList(ArrayList<ListModel> arrList, String url){
		try {
			Document doc = Jsoup.connect(url).userAgent("Mozilla/5.0").get();
			Elements docItems = doc.select("span[class=row]");
			
			ArrayList<ListModel> arr = new ArrayList<ListModel>();
			
			if (docItems.size() != 0) {
				for (Element docItem : docItems) {
					String contentMore = docItem.html();
					Document containItem = Jsoup.parse(contentMore);

					// A row without a link gives null here and the next line throws, so the whole
					// page is dropped rather than just that row.
					Element a = containItem.select("a").first();

					ListModel model = new ListModel();
					model.setTitle(a.html());
					model.setUrl("http://m.blogtruyen.com" + a.attr("href"));

					arr.add(model);
				}
				arrList.addAll(arr);
			} else {
				checkEmpty = true;
				checkLoad = false;
			}

		} catch (Exception e) {
			e.printStackTrace();
			checkLoad = false;
		}
	}
	
	/**
	 * Same steps as getList, producing TypeModel items.
	 */
	public void getType(ArrayList<TypeModel> arrType, String url){
		try {
			Document doc = Jsoup.connect(url).userAgent("Mozilla/5.0").get();
			Elements docItems = doc.select("span[class=row]");
			
			ArrayList<TypeModel> arr = new ArrayList<TypeModel>();
			
			if (docItems.size() != 0) {
				for (Element docItem : docItems) {
					String contentMore = docItem.html();
					Document containItem = Jsoup.parse(contentMore);

					Element a = containItem.select("a").first();

					TypeModel model = new TypeModel();
					model.setTitle(a.html());
					model.setUrl("http://m.blogtruyen.com" + a.attr("href"));

					arr.add(model);
				}
				arrType.addAll(arr);
			} else {
				checkEmpty = true;
				checkLoad = false;
			}

		} catch (Exception e) {
			e.printStackTrace();
			checkLoad = false;
		}
	}
	
	/**
	 * Same steps as getList, producing SearchModel items; any search terms must already be part of
	 * url.
	 */
	public void getSearch(ArrayList<SearchModel> arrSearch, String url){
		try {
			Document doc = Jsoup.connect(url).userAgent("Mozilla/5.0").get();
			Elements docItems = doc.select("span[class=row]");
			
			ArrayList<SearchModel> arr = new ArrayList<SearchModel>();
			
			if (docItems.size() != 0) {
				for (Element docItem : docItems) {
					String contentMore = docItem.html();
					Document containItem = Jsoup.parse(contentMore);

					Element a = containItem.select("a").first();

					SearchModel model = new SearchModel();
					model.setTitle(a.html());
					model.setUrl("http://m.blogtruyen.com" + a.attr("href"));

					arr.add(model);
				}
				arrSearch.addAll(arr);
			} else {
				checkEmpty = true;
				checkLoad = false;
			}

		} catch (Exception e) {
			e.printStackTrace();
			checkLoad = false;
		}
	}
	
	/**
	 * Always returns a model, never null. The description span is looked up before the cover but
	 * read after it, so a missing cover leaves both fields unset, while a missing description span
	 * still keeps the cover.
	 */
	public DetailModel getDetail(String url){
		DetailModel model = new DetailModel();
		
		try {
			Document doc = Jsoup.connect(url).userAgent("Mozilla/5.0").get();
			Element description = doc.select("span[class=mota]").first();
			model.setIcon(doc.select("img[class=anhbia]").first().attr("src"));
			model.setDecription(description.html());
			
		} catch (Exception e) {
			checkLoad = false;
			Log.v("LOI TRONG JSOUP", "LOI");
		}
		
		return model;
	}
	
	/**
	 * Fetches the comic page, downloads its cover once and builds one ChapModel per row link;
	 * every model shares that same Bitmap instance and also carries the cover URL, the comic page
	 * url and titleComic.
	 */
	public void getChap(ArrayList<ChapModel> arr, String url, String titleComic, boolean load){
		ArrayList<ChapModel> arrChap = new ArrayList<ChapModel>();
		
		try {
			Document doc = Jsoup.connect(url).userAgent("Mozilla/5.0").get();
			Element icon = doc.select("img[class=anhbia]").first();
			
			Bitmap bmp;
			// A failed download falls back to a bundled drawable, which needs context; without one
			// the fallback throws into the outer catch and no chapters are added.
			try {
				URL urlImg = new URL(icon.attr("src"));
				InputStream input = urlImg.openConnection().getInputStream();
				bmp = BitmapFactory.decodeStream(input);
				input.close();
			} catch (Exception e) {
				bmp = BitmapFactory.decodeResource(context.getResources(),
						R.drawable.onimage);
			}
			
			Elements docItems = doc.select("span[class=row]");
			
			// load: chapters are added in reverse page order
			if(load){
				// Example: rows A, B, C on the page give C, B, A when load is true, and A, B, C in
				// the other branch.
				for (int i = docItems.size() - 1; i >= 0 ; i--) {
					Element docItem = docItems.get(i);			
					String contentMore = docItem.html();
					Document containItem = Jsoup.parse(contentMore);
					
					Element a = containItem.select("a").first();

					ChapModel model = new ChapModel();
					model.setBmp(bmp);
					model.setTitle(a.attr("title"));
					model.setUrl("http://m.blogtruyen.com/" + a.attr("href"));
					model.setIcon(icon.attr("src"));
					model.setUrlComic(url);
					model.setTitleComic(titleComic);

					arrChap.add(model);
				}
			}else{
				for (int i = 0; i < docItems.size() ; i ++) {
					Element docItem = docItems.get(i);			
					String contentMore = docItem.html();
					Document containItem = Jsoup.parse(contentMore);
					
					Element a = containItem.select("a").first();

					ChapModel model = new ChapModel();
					model.setBmp(bmp);
					model.setTitle(a.attr("title"));
					model.setUrl("http://m.blogtruyen.com/" + a.attr("href"));
					model.setIcon(icon.attr("src"));
					model.setUrlComic(url);
					model.setTitleComic(titleComic);

					arrChap.add(model);
				}
			}
			
			arr.addAll(arrChap);			
		} catch (Exception e) {
			checkLoad = false;
		}
	}
	
	/**
	 * Collects the src of every img inside the first div whose class is exactly noidungchap, in
	 * document order and as written in the page; a page without that div throws and only clears
	 * checkLoad.
	 */
	public void getImage(ArrayList<String> arrImg, String url){
		ArrayList<String> arr = new ArrayList<String>();
		
		try {
			Document doc = Jsoup.connect(url).userAgent("Mozilla/5.0").get();
			Element Econtent = doc.select("div[class=noidungchap]").first();
			
			String content = Econtent.html();			
			Document spanContent = Jsoup.parse(content);
			Elements Imgs = spanContent.select("img");
			
			for(Element element : Imgs){
				arr.add(element.attr("src"));
			}
			
			arrImg.addAll(arr);
			
		} catch (Exception e) {
			checkLoad = false;
		}
	}
	
	/**
	 * Opens data.db read-only and reads every table_like row sorted by title. The file name is
	 * joined to path with no separator added, so path must end with one. With a null projection
	 * all columns come back in table order; column 0 is skipped, and columns 1 to 3 become icon,
	 * title and url.
	 */
	public void getLike(ArrayList<LikeModel> arr, String path){
		try {
			ArrayList<LikeModel> arrLike = new ArrayList<LikeModel>();

			String DATABASE_NAME = "data.db";

			String dbPath = path + DATABASE_NAME;

			SQLiteDatabase db = SQLiteDatabase.openDatabase(dbPath, null,
					SQLiteDatabase.OPEN_READONLY);

			Cursor cursor = db.query("table_like", null, null, null, null,
					null, "title ASC");

			// On an empty table isAfterLast is already true, so the loop does not run and an empty
			// list is appended.
			cursor.moveToFirst();

			while (!cursor.isAfterLast()) {

				LikeModel model = new LikeModel();
				model.setIcon(cursor.getString(1));
				model.setTitle(cursor.getString(2));
				model.setUrl(cursor.getString(3));

				arrLike.add(model);
				cursor.moveToNext();
			}

			arr.addAll(arrLike);

			cursor.close();
			db.close();

		} catch (Exception e) {
			checkLoad = false;
		}
	}
	
	/**
	 * Reads table_read from data2.db the same way getLike reads its table, sorted by title.
	 */
	public void getRead(ArrayList<ReadModel> arr, String path){
		try {
			ArrayList<ReadModel> arrRead = new ArrayList<ReadModel>();

			String DATABASE_NAME = "data2.db";

			String dbPath = path + DATABASE_NAME;

			SQLiteDatabase db = SQLiteDatabase.openDatabase(dbPath, null,
					SQLiteDatabase.OPEN_READONLY);

			Cursor cursor = db.query("table_read", null, null, null, null,
					null, "title ASC");

			cursor.moveToFirst();

			while (!cursor.isAfterLast()) {

				ReadModel model = new ReadModel();
				model.setIcon(cursor.getString(1));
				model.setTitle(cursor.getString(2));
				model.setUrl(cursor.getString(3));

				arrRead.add(model);
				cursor.moveToNext();
			}

			arr.addAll(arrRead);

			cursor.close();
			db.close();
		} catch (Exception e) {
			checkLoad = false;
		}
	}
	
	/**
	 * Reads table_recent from data2.db with the highest _id first, taking column 4 as the chapter
	 * title in addition to the columns getLike reads.
	 */
	public void getRecent(ArrayList<RecentModel> arr, String path){
		try {
			ArrayList<RecentModel> arrRead = new ArrayList<RecentModel>();

			String DATABASE_NAME = "data2.db";

			String dbPath = path + DATABASE_NAME;

			SQLiteDatabase db = SQLiteDatabase.openDatabase(dbPath, null,
					SQLiteDatabase.OPEN_READONLY);

			Cursor cursor = db.query("table_recent", null, null, null, null,
					null, "_id DESC");

			cursor.moveToFirst();

			while (!cursor.isAfterLast()) {

				RecentModel model = new RecentModel();
				model.setIcon(cursor.getString(1));
				model.setTitle(cursor.getString(2));
				model.setUrl(cursor.getString(3));
				model.setTitleChap(cursor.getString(4));

				arrRead.add(model);
				cursor.moveToNext();
			}

			arr.addAll(arrRead);

			cursor.close();
			db.close();
		} catch (Exception e) {
			checkLoad = false;
		}
	}
	
	/**
	 * Reads table_comic from data.db the same way getLike reads its table, sorted by title.
	 */
	public void getDownLoad(ArrayList<DownLoadModel> arr, String path){
		try {
			ArrayList<DownLoadModel> arrDL = new ArrayList<DownLoadModel>();

			String DATABASE_NAME = "data.db";

			String dbPath = path + DATABASE_NAME;

			SQLiteDatabase db = SQLiteDatabase.openDatabase(dbPath, null,
					SQLiteDatabase.OPEN_READONLY);

			Cursor cursor = db.query("table_comic", null, null, null, null,
					null, "title ASC");

			cursor.moveToFirst();

			while (!cursor.isAfterLast()) {

				DownLoadModel model = new DownLoadModel();
				model.setIcon(cursor.getString(1));
				model.setTitle(cursor.getString(2));
				model.setUrl(cursor.getString(3));

				arrDL.add(model);
				cursor.moveToNext();
			}

			arr.addAll(arrDL);

			cursor.close();
			db.close();

		} catch (Exception e) {
			checkLoad = false;
		}
	}
	
	/**
	 * Reads the table_chap rows whose urlComic equals the argument, ordered by the mytom column
	 * ascending, taking the title from column 1 and the file path from column 3. When check is
	 * true it first loads the icon from its URL, falling back to the bundled drawable, and
	 * attaches that one Bitmap to every row; when false the rows get no bitmap.
	 */
	public void getDLChap(ArrayList<DLChapModel> arr, String path, String icon, String urlComic, boolean check) {
		Bitmap bmp = null;

		if (check) {
			try {
				URL urlImg = new URL(icon);
				InputStream input = urlImg.openConnection().getInputStream();
				bmp = BitmapFactory.decodeStream(input);
				input.close();
			} catch (Exception e) {
				try {
					bmp = BitmapFactory.decodeResource(context.getResources(),
							R.drawable.onimage);
				} catch (Exception e1) {
					e1.printStackTrace();
					checkLoad = false;
					// Returning here skips the database read, so the list stays unchanged even
					// though its rows needed no bitmap to be read.
					return;
				}
			}
		}

		try {
			ArrayList<DLChapModel> arrDLChap = new ArrayList<DLChapModel>();

			String DATABASE_NAME = "data.db";

			String dbPath = path + DATABASE_NAME;

			SQLiteDatabase db = SQLiteDatabase.openDatabase(dbPath, null,
					SQLiteDatabase.OPEN_READONLY);

			// urlComic is passed as a bound argument, so its characters are matched literally
			// rather than parsed as SQL.
			Cursor cursor = db.query("table_chap", null, "urlComic = ?", new String[] {urlComic}, null,
					null, "mytom ASC");

			cursor.moveToFirst();

			while (!cursor.isAfterLast()) {

				DLChapModel model = new DLChapModel();
				model.setTitle(cursor.getString(1));
				model.setPath(cursor.getString(3));
				if (check) {
					model.setBmp(bmp);
				}

				arrDLChap.add(model);
				cursor.moveToNext();
			}

			arr.addAll(arrDLChap);

			cursor.close();
			db.close();
		} catch (Exception e) {
			e.printStackTrace();
			checkLoad = false;
		}
	}
	
	public void getDLImage(ArrayList<String> arr, String path) {
		try {
			ArrayList<String> arrDL = new ArrayList<String>();

			File myFoder = new File(path);
			// Creating the folder first makes a missing folder yield an empty list, because
			// listFiles returns null only for a path that is not a directory.
			myFoder.mkdirs();
			
			for(File f : myFoder.listFiles()){
				if(f.isFile()){
					arrDL.add("file://" + path + f.getName());
				}
			}

			arr.addAll(arrDL);

			
		} catch (Exception e) {
			checkLoad = false;
		}
	}
	
	/**
	 * Reads a JSON object through JsonGzip from the given address and copies its fields; a missing
	 * key throws. On any failure show becomes false and appId and devId empty, and checkLoad is
	 * cleared, while fields copied before the failing key keep their values.
	 */
	public ConnectModel getConnectModel(String apiConnect){
		ConnectModel model = new ConnectModel();
		
		try {
			JsonGzip jModel = new JsonGzip();
			JSONObject jObj = jModel.getJsonFromUrl(apiConnect);
			model.setShow(jObj.getBoolean("show"));
			model.setAppId(jObj.getString("appId"));
			model.setDevId(jObj.getString("devId"));
			model.setIcon(jObj.getString("icon"));
			model.setTitle(jObj.getString("title"));
			model.setLink(jObj.getString("link"));
			model.setPackagename(jObj.getString("packageName"));
			model.setDescription(jObj.getString("description"));
			
			Log.v("show", jObj.getBoolean("show") + "");
			Log.v("appId", jObj.getString("appId"));
			Log.v("devId", jObj.getString("devId"));
		} catch (Exception e) {
			model.setShow(false);
			model.setAppId("");
			model.setDevId("");
			checkLoad = false;
		}
		
		return model;
	}
}
