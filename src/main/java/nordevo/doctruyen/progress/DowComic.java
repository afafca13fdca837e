/*
 * Downloads every chapter of a comic to local storage, one chapter and one image at a time, while
 * a dialog that the back key cannot dismiss shows progress and a partial wake lock keeps the CPU
 * running. Control runs as a chain of AsyncTasks. AsLoadChap fills arrChap with the chapter list,
 * then AsLoadArrImg checks table_chap in SQLite for the current chapter's URL and either skips the
 * chapter or fills arrImg with its image URLs. AsLoadImg then saves each image into a folder for
 * that chapter. Each task's onPostExecute, on the main thread, starts the next task, so numChap,
 * numImg and arrImg are shared by the tasks but only one of them runs at a time. When a chapter's
 * last image is handled, a row is written to table_chap and the comic's row in table_comic is
 * inserted or updated.
 */
package nordevo.doctruyen.progress;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.PowerManager;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import nordevo.doctruyen.R;
import nordevo.doctruyen.model.ChapModel;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class DowComic {
    /**
     * Retry counter for the image being downloaded. It starts at PublicVar.numLoadAg for the first
     * image and is reset to 0 each time an image succeeds or is skipped.
     */
    private int numloadAgain = PublicVar.numLoadAg;
    /**
     * An image is retried while the counter is below this limit. Starting from 0, a limit of 3
     * means one first try plus 3 retries before the image is skipped.
     */
    private int numloadAgainMax = PublicVar.loadMaxAg;

    private String titleComic;
    private Context context;
    /**
     * Filled by JsoupModel.getChap in AsLoadChap and indexed by numChap in every later step.
     */
    private ArrayList<ChapModel> arrChap = new ArrayList<>();
    private AsLoadChap loadC;
    private AsLoadArrImg loadAI;
    private AsLoadImg loadI;
    private DiagDown dialog;
    private TextView tvDcom;
    private TextView tvPercom;
    private TextView tvDcomC;
    private TextView tvPercomC;
    /**
     * Index into arrChap of the chapter in progress. It advances when a chapter is skipped as
     * already saved or after its rows are written, and it is shown as "numChap/size".
     */
    private int numChap = 0;
    /**
     * Image URLs of the current chapter only. It is cleared at the start of each AsLoadArrImg.
     */
    private ArrayList<String> arrImg = new ArrayList<>();
    /**
     * Index into arrImg of the image being fetched. It also serves as the file name, e.g. index 3
     * is saved as "3.jpg".
     */
    private int numImg = 0;
    /**
     * Set after the first chapter-list attempt ends, so a retried AsLoadChap does not open a
     * second dialog or take a second wake lock.
     */
    private boolean LoadOne = false;
    /**
     * Set by AsLoadArrImg only when it skips a saved chapter. If that skipped chapter was the last
     * one, the false result ends the download instead of starting another chapter.
     */
    private boolean LoadFinish = false;
    /**
     * Folder of the chapter being downloaded, built from pathRoot and ending in "/".
     */
    private String pathChap;
    private PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;
    /**
     * True from the moment a chapter folder is made until the next AsLoadArrImg starts, so Cancel
     * deletes only the folder of an unfinished chapter.
     */
    private boolean checkDelpath = false;

    /**
     * Starts the chain at once. AsyncTask requires execute calls on the main thread, and
     * AsLoadChap.onPreExecute builds the dialog with this context.
     */
    public DowComic(Context context, String url, String titleComic) {
        this.context = context;
        this.titleComic = titleComic;
        loadC = new AsLoadChap(url);
        loadC.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Shows itself from the constructor and binds the four progress TextViews into outer fields.
     * Those fields stay null until AsLoadChap.onPreExecute builds this dialog.
     */
    private class DiagDown extends Dialog {

        public DiagDown(Context context) {
            super(context);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.diaglog_downcomic);
            // With this setting the Cancel button and the finish paths in the tasks are the only
            // ways the dialog closes.
            setCancelable(false);
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            show();
            Button btCanCom = (Button) findViewById(R.id.btCanDcom);
            btCanCom.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancelling a running AsyncTask stops its onPostExecute from being called, so
                    // the chain of tasks ends here.
                    wakeLock.release();
                    dismiss();
                    if (loadC != null && loadC.getStatus() == AsyncTask.Status.RUNNING)
                        loadC.cancel(true);
                    if (loadAI != null && loadAI.getStatus() == AsyncTask.Status.RUNNING)
                        loadAI.cancel(true);
                    if (loadI != null && loadI.getStatus() == AsyncTask.Status.RUNNING)
                        loadI.cancel(true);
                    // Remove the partially downloaded chapter folder
                    if (checkDelpath) {
                        // mkdirs makes sure the folder exists, so listFiles returns an array
                        // rather than null. Only top-level plain files are removed before the
                        // folder itself is deleted.
                        File myFoder = new File(pathChap);
                        myFoder.mkdirs();
                        for (File f : myFoder.listFiles()) {
                            if (f.isFile()) {
                                f.delete();
                            }
                        }
                        myFoder.delete();
                    }
                }
            });
            tvDcom = (TextView) findViewById(R.id.tvDcom);
            tvPercom = (TextView) findViewById(R.id.tvPercom);
            tvDcomC = (TextView) findViewById(R.id.tvDcomC);
            tvPercomC = (TextView) findViewById(R.id.tvPercomC);
        }
    }

    /**
     * Fetches the chapter list into arrChap. It starts AsLoadArrImg when the list is not empty, or
     * a new copy of itself when the fetch fails.
     */
    private class AsLoadChap extends AsyncTask<Void, Void, Boolean> {
        private JsoupModel jModelC = new JsoupModel();
        private String url;

        public AsLoadChap(String url) {
            this.url = url;
        }

        @Override
        protected void onPreExecute() {
            if (!LoadOne) {
                dialog = new DiagDown(context);
                // Html.fromHtml turns markup and entities in the title into plain display text.
                tvDcom.setText(Html.fromHtml(titleComic).toString());
                tvPercom.setText(R.string.waitchap);
                powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                // The wake lock is taken once here. It is released when the chapter list is empty,
                // after the last chapter, or by the Cancel button.
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakelockTag");
                wakeLock.acquire();
            }
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                jModelC.getChap(arrChap, url, titleComic, true);
                // Success is reported by JsoupModel.isCheckLoad. Any exception counts as a failure
                // and leads to a retry.
                return jModelC.isCheckLoad();
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Set before the retry below starts, so the retry's onPreExecute skips the setup.
            LoadOne = true;
            if (result) {
                // An empty list has nothing to download, so the work ends here.
                if (arrChap.size() == 0) {
                    wakeLock.release();
                    dialog.dismiss();
                } else {
                    numChap = 0;
                    // With a 12-chapter list this shows downloaded 0/12 followed by the chapter
                    // label.
                    tvPercom.setText(context.getResources().getString(R.string.downloaded) + numChap + "/" + arrChap.size() + context.getResources().getString(R.string.chap));
                    loadAI = new AsLoadArrImg();
                    loadAI.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            } else {
                // Chapter list failed to load, try again
                loadC = new AsLoadChap(url);
                // Each attempt needs a new task object because an AsyncTask instance can run only
                // once. There is no limit on the number of attempts.
                loadC.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            super.onPostExecute(result);
        }
    }

    /**
     * For chapter numChap, either skips it when table_chap already has its URL or fetches its
     * image URLs into arrImg.
     */
    private class AsLoadArrImg extends AsyncTask<Void, Void, Boolean> {
        private JsoupModel jModelAI = new JsoupModel();

        @Override
        protected void onPreExecute() {
            // Clearing first keeps the previous chapter's URLs out of this chapter.
            arrImg.clear();
            tvDcomC.setText(arrChap.get(numChap).getTitle());
            tvPercomC.setText(context.getResources().getString(R.string.waitImg));
            // The previous chapter is complete by now, so a Cancel from this point must not delete
            // its folder.
            checkDelpath = false;
            super.onPreExecute();

        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // The database name is appended directly to pathRoot, so the resource must end
                // with a path separator.
                String path = context.getResources().getString(R.string.pathRoot);
                File myFoder = new File(path);
                myFoder.mkdirs();
                SQLiteDatabase db;
                // If opening read-write fails, the file is created and all three tables are made.
                // The same open-or-create block appears twice in AsLoadImg.onPostExecute, so any
                // schema change must be made in all three places.
                try {
                    db = SQLiteDatabase.openDatabase(path + "data.db", null, SQLiteDatabase.OPEN_READWRITE);
                } catch (Exception e) {
                    db = SQLiteDatabase.openDatabase(path + "data.db", null, SQLiteDatabase.CREATE_IF_NECESSARY);
                    String sqlComic = "CREATE TABLE table_comic(" +
                            "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                            "icon TEXT NOT NULL," +
                            "title TEXT NOT NULL," +
                            "url TEXT NOT NULL)";
                    String sqlChap = "CREATE TABLE table_chap(" +
                            "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                            "title TEXT NOT NULL," +
                            "url TEXT NOT NULL," +
                            "path TEXT NOT NULL," +
                            "urlComic TEXT NOT NULL," +
                            "mytom INTEGER)";
                    String sqlLike = "CREATE TABLE table_like(" +
                            "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                            "icon TEXT NOT NULL," +
                            "title TEXT NOT NULL," +
                            "url TEXT NOT NULL," +
                            "note TEXT NOT NULL)";
                    db.execSQL(sqlComic);
                    db.execSQL(sqlChap);
                    db.execSQL(sqlLike);
                }
                // Any matching row means this chapter was saved before.
                Cursor cursorChap = db.query("table_chap", null, "url = ?",
                        new String[]{arrChap.get(numChap).getUrl()}, null, null, null);
                int saved = cursorChap.getCount();
                cursorChap.close();
                db.close();
                // Not saved yet, so the chapter's image URLs are fetched. The result is
                // JsoupModel.isCheckLoad.
                if (saved == 0) {
                    jModelAI.getImage(arrImg, arrChap.get(numChap).getUrl());
                    return jModelAI.isCheckLoad();
                } else {
                    // Chapter already downloaded, skip it
                    numChap++;
                    // The code then falls through to return false, so onPostExecute treats a skip
                    // like a failure: it finishes when LoadFinish is true and otherwise moves on
                    // to the next chapter.
                    if (numChap < arrChap.size())
                        LoadFinish = false;
                    else LoadFinish = true;
                }
            } catch (Exception e) {
                return false;
            }
            // This line is also reached after an exception, with numChap unchanged. In that case
            // LoadFinish stays false and the same chapter is tried again.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                // Image downloads for the new chapter start from index 0.
                numImg = 0;
                // Each chapter gets its own folder, named by the current time to the second (15
                // characters), with "_1", "_2", ... added while that name is taken. It is made here
                // on the main thread, so no other chapter can take the same name.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
                String currentDateTime = sdf.format(new Date());
                pathChap = context.getResources().getString(R.string.pathRoot) + currentDateTime + "/";
                // n restarts at 1 for each chapter. If T and T_1 already exist, the loop stops on
                // T_2.
                for (int n = 1; new File(pathChap).exists(); n++)
                    pathChap = context.getResources().getString(R.string.pathRoot) + currentDateTime + "_" + n + "/";
                new File(pathChap).mkdirs();
                loadI = new AsLoadImg();
                loadI.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                // This is set on the main thread right after the start, so from now on Cancel
                // deletes this new folder.
                checkDelpath = true;
            } else {
                // True only after a skipped chapter was the last one in the list.
                if (LoadFinish) {
                    wakeLock.release();
                    dialog.dismiss();
                } else {
                    // After a skip, numChap has already advanced to the next chapter. After a
                    // failure it still points at the same chapter, which is fetched again.
                    tvPercom.setText(context.getResources().getString(R.string.downloaded) + numChap + "/" + arrChap.size() + context.getResources().getString(R.string.chap));
                    loadAI = new AsLoadArrImg();
                    loadAI.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Downloads arrImg[numImg] into pathChap. It then starts the next image, retries the same
     * image, or saves the chapter's rows and moves on to the next chapter.
     */
    private class AsLoadImg extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Recreates the folder if it was removed between images.
            File myFoder = new File(pathChap);
            myFoder.mkdirs();
            try {
                URL url = new URL(arrImg.get(numImg));
                URLConnection conection = url.openConnection();
                conection.connect();

                // Files are named by list index with a .jpg extension, whatever format the server
                // sends.
                File f = new File(myFoder, numImg + ".jpg");
                InputStream input = new BufferedInputStream(url.openStream(), 8192);
                OutputStream output = new FileOutputStream(f);

                byte data[] = new byte[1024];
                int count;
                // Copies in 1024-byte chunks until read returns -1 at end of stream.
                while ((count = input.read(data)) != -1) {
                    output.write(data, 0, count);
                }

                output.flush();
                output.close();
                input.close();
                // Returns true only after the whole stream has been written. Any exception returns
                // false, which sends the image to the retry branch.
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                numloadAgain = 0;
                // The percent is computed before numImg advances. With 10 images it shows 0% after
                // the first and 90% after the last, and the dialog moves on without ever showing
                // 100%.
                int percent = numImg * 100 / arrImg.size();
                tvPercomC.setText(percent + "%");
                numImg++;
                // Start the next image, or record the finished chapter once every index has been
                // handled.
                if (numImg < arrImg.size()) {
                    loadI = new AsLoadImg();
                    loadI.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    // Opens the database, or creates it with the same three tables as in
                    // AsLoadArrImg.
                    String path = context.getResources().getString(R.string.pathRoot);
                    File myFoder = new File(path);
                    myFoder.mkdirs();
                    SQLiteDatabase db;
                    try {
                        db = SQLiteDatabase.openDatabase(path + "data.db", null, SQLiteDatabase.OPEN_READWRITE);
                    } catch (Exception e) {
                        db = SQLiteDatabase.openDatabase(path + "data.db", null, SQLiteDatabase.CREATE_IF_NECESSARY);
                        String sqlComic = "CREATE TABLE table_comic(" +
                                "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                                "icon TEXT NOT NULL," +
                                "title TEXT NOT NULL," +
                                "url TEXT NOT NULL)";
                        String sqlChap = "CREATE TABLE table_chap(" +
                                "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                                "title TEXT NOT NULL," +
                                "url TEXT NOT NULL," +
                                "path TEXT NOT NULL," +
                                "urlComic TEXT NOT NULL," +
                                "mytom INTEGER)";
                        String sqlLike = "CREATE TABLE table_like(" +
                                "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                                "icon TEXT NOT NULL," +
                                "title TEXT NOT NULL," +
                                "url TEXT NOT NULL," +
                                "note TEXT NOT NULL)";
                        db.execSQL(sqlComic);
                        db.execSQL(sqlChap);
                        db.execSQL(sqlLike);
                    }
                    // The mytom column stores the chapter's index in arrChap.
                    ContentValues valueChap = new ContentValues();
                    valueChap.put("title", arrChap.get(numChap).getTitle());
                    valueChap.put("url", arrChap.get(numChap).getUrl());
                    valueChap.put("urlComic", arrChap.get(numChap).getUrlComic());
                    valueChap.put("path", pathChap);
                    valueChap.put("mytom", numChap);
                    db.insert("table_chap", null, valueChap);
                    // Inserts or updates the comic's row keyed by urlComic, so saving many
                    // chapters leaves one row per comic with the latest icon and title.
                    Cursor cursorCom = db.query("table_comic", null, "url = ?",
                            new String[]{arrChap.get(numChap).getUrlComic()}, null, null, null);
                    ContentValues valueCom = new ContentValues();
                    valueCom.put("icon", arrChap.get(numChap).getIcon());
                    valueCom.put("title", arrChap.get(numChap).getTitleComic());
                    valueCom.put("url", arrChap.get(numChap).getUrlComic());
                    if (cursorCom.getCount() == 0) {
                        db.insert("table_comic", null, valueCom);
                    } else {
                        db.update("table_comic", valueCom, "url = ?",
                                new String[]{arrChap.get(numChap).getUrlComic()});
                    }
                    cursorCom.close();
                    db.close();
                    // Moves to the next chapter, or ends the download after the last one.
                    numChap++;
                    if (numChap < arrChap.size()) {
                        tvPercom.setText(context.getResources().getString(R.string.downloaded) + numChap + "/" + arrChap.size() + context.getResources().getString(R.string.chap));
                        loadAI = new AsLoadArrImg();
                        loadAI.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        wakeLock.release();
                        // Last chapter done: release the wake lock and close the dialog.
                        dialog.dismiss();
                    }
                }
            }
            else {
                // Retry the same image a few times before skipping it
                if (numloadAgain < numloadAgainMax) {
                    numloadAgain++;
                    loadI = new AsLoadImg();
                    loadI.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    // Retries are used up, so the counter is reset for the next image and this one
                    // is skipped.
                    numloadAgain=0;
                    // Same progress and finish steps as the success path, so a skipped image still
                    // moves the chapter forward. A chapter page with no images counts as done.
                    int percent = arrImg.isEmpty() ? 100 : numImg * 100 / arrImg.size();
                    tvPercomC.setText(percent + "%");
                    numImg++;
                    if (numImg < arrImg.size()) {
                        loadI = new AsLoadImg();
                        loadI.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        String path = context.getResources().getString(R.string.pathRoot);
                        File myFoder = new File(path);
                        myFoder.mkdirs();
                        SQLiteDatabase db;
                        try {
                            db = SQLiteDatabase.openDatabase(path + "data.db", null, SQLiteDatabase.OPEN_READWRITE);
                        } catch (Exception e) {
                            db = SQLiteDatabase.openDatabase(path + "data.db", null, SQLiteDatabase.CREATE_IF_NECESSARY);
                            String sqlComic = "CREATE TABLE table_comic(" +
                                    "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                                    "icon TEXT NOT NULL," +
                                    "title TEXT NOT NULL," +
                                    "url TEXT NOT NULL)";
                            String sqlChap = "CREATE TABLE table_chap(" +
                                    "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                                    "title TEXT NOT NULL," +
                                    "url TEXT NOT NULL," +
                                    "path TEXT NOT NULL," +
                                    "urlComic TEXT NOT NULL," +
                                    "mytom INTEGER)";
                            String sqlLike = "CREATE TABLE table_like(" +
                                    "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                                    "icon TEXT NOT NULL," +
                                    "title TEXT NOT NULL," +
                                    "url TEXT NOT NULL," +
                                    "note TEXT NOT NULL)";
                            db.execSQL(sqlComic);
                            db.execSQL(sqlChap);
                            db.execSQL(sqlLike);
                        }
                        // The chapter is recorded even when images were skipped. The skipped
                        // indexes leave gaps in the file names, e.g. 0.jpg followed by 2.jpg.
                        ContentValues valueChap = new ContentValues();
                        valueChap.put("title", arrChap.get(numChap).getTitle());
                        valueChap.put("url", arrChap.get(numChap).getUrl());
                        valueChap.put("urlComic", arrChap.get(numChap).getUrlComic());
                        valueChap.put("path", pathChap);
                        valueChap.put("mytom", numChap);
                        db.insert("table_chap", null, valueChap);
                        Cursor cursorCom = db.query("table_comic", null, "url = ?",
                                new String[]{arrChap.get(numChap).getUrlComic()}, null, null, null);
                        ContentValues valueCom = new ContentValues();
                        valueCom.put("icon", arrChap.get(numChap).getIcon());
                        valueCom.put("title", arrChap.get(numChap).getTitleComic());
                        valueCom.put("url", arrChap.get(numChap).getUrlComic());
                        if (cursorCom.getCount() == 0) {
                            db.insert("table_comic", null, valueCom);
                        } else {
                            db.update("table_comic", valueCom, "url = ?",
                                    new String[]{arrChap.get(numChap).getUrlComic()});
                        }
                        cursorCom.close();
                        db.close();
                        numChap++;
                        // Same next-chapter or finish step as on the success path.
                        if (numChap < arrChap.size()) {
                            tvPercom.setText(context.getResources().getString(R.string.downloaded) + numChap + "/" + arrChap.size() + context.getResources().getString(R.string.chap));
                            loadAI = new AsLoadArrImg();
                            loadAI.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            // Last chapter done: release the wake lock and close the dialog.
                            wakeLock.release();
                            dialog.dismiss();
                        }
                    }
                }
            }
            super.onPostExecute(result);
        }
    }
}
