/*
 * Shows one comic's detail page, records the visit, and lets the user like it with a note and save
 * its chapters for offline reading. When the view is built, a background load checks local SQLite
 * files for saved and liked rows matching the page url, fetches the detail through JsoupModel,
 * then fills the description, cover and button labels. Chapter saving runs as a chain of
 * AsyncTasks, each started from the previous one's onPostExecute: AsLoadChap fills arrChap,
 * AsLoadArrImg fills arrImg for the chapter at numChap, and AsLoadImg saves the image at numImg
 * until all chapters are done. The tasks share these index fields, the retry counter numloadAgain
 * (also used by the detail load), one progress dialog and one wake lock, with no locking beyond
 * that hand-off on the UI thread.
 */
package nordevo.doctruyen.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import nordevo.doctruyen.R;
import nordevo.doctruyen.model.ChapModel;
import nordevo.doctruyen.model.DetailModel;
import nordevo.doctruyen.progress.DowComic;
import nordevo.doctruyen.progress.JsoupModel;
import nordevo.doctruyen.progress.PublicVar;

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

/**
 * ValidFragment is suppressed because the page url comes in through this constructor. It also goes
 * into the arguments bundle, which the system hands back through the no-argument constructor when
 * it makes the fragment again. SimpleDateFormat is suppressed for the chapter folder name built in
 * AsLoadArrImg.
 */
@SuppressLint({"ValidFragment", "NewApi", "SimpleDateFormat"})
public class DetailFragment extends Fragment {

    // btLike opens the note dialog, btDown hands the page to DowComic, and btLoad restarts the
    // detail load once its automatic retries are used up.
    private Button btLike, btDown, btLoad;
    // layoutload is the spinner shown while asLoad runs; layoutloadAgain holds btLoad and becomes
    // visible only when asLoad has exhausted its retries.
    private LinearLayout layoutload, layoutloadAgain;
    private TextView tvDescription;
    // Assigned each time a DialogNote is built, so it always points at the newest dialog's text
    // field.
    private EditText edNote;

    private ImageView imgIcon;
    // Built in Config; these options apply only to the cover image in imgIcon.
    private DisplayImageOptions options;
    private ImageLoaderConfiguration configuration;
    private ImageLoader imageLoader;
    // SharedPreferences file "mydata"; the only key read here is saveRead.
    private SharedPreferences pref;

    private PowerManager powerManager;
    // A partial wake lock taken by the first AsLoadChap and released when the chain ends or when
    // the dialog's cancel button is pressed.
    private WakeLock wakeLock;

    // Result of the last successful asLoad; its icon is written into table_read, table_like and
    // table_comic rows, so those writes assume a load has finished.
    private DetailModel model;

    private JsoupModel jModel;
    // Built once per fragment by AsLoadChap while LoadOne is false, then reused by later tasks.
    private DiagDown dialog;
    // These views live in DiagDown's layout and stay null until that dialog is built; tvDcom and
    // tvPercom show the comic title and chapter count, tvDcomC and tvPercomC the current chapter
    // and its image percent.
    private TextView tvDcom, tvDcomC, tvPercom, tvPercomC;

    // numloadAgain is one retry counter shared by asLoad and AsLoadImg, and AsLoadImg resets it to
    // 0 after each saved image; numChap indexes arrChap and numImg indexes arrImg.
    private int numloadAgain = PublicVar.numLoadAg, numloadAgainMax = PublicVar.loadMaxAg, numChap = 0, numImg = 0;

    // note holds the saved like note read by asLoad; pathChap is the folder of the chapter being
    // saved and always ends in a slash.
    private String url, note, pathChap;

    private Context context;

    // Handles to the latest task of each kind, kept so DiagDown's cancel button can stop whichever
    // one is running.
    private asLoad load;
    private AsLoadChap loadC;
    private AsLoadArrImg loadAI;
    private AsLoadImg loadI;

    // arrChap is filled by JsoupModel.getChap in AsLoadChap; arrImg is cleared and refilled for
    // each chapter by AsLoadArrImg.
    private ArrayList<ChapModel> arrChap = new ArrayList<ChapModel>();
    private ArrayList<String> arrImg = new ArrayList<String>();
    // LoadOne lets only the first AsLoadChap build the dialog and take the wake lock. LoadFinish
    // tells AsLoadArrImg that skipping saved chapters went past the last one. checkDelpath is true
    // only while a chapter folder under pathChap is being filled.
    private boolean LoadOne = false, LoadFinish = false, checkDelpath = false;

    // Set by asLoad from rows matching url in table_comic and table_like; they choose the download
    // button's label and whether the note dialog appears.
    private boolean checkDown = false, checkLike = false;

    public DetailFragment() {
    }

    public DetailFragment(String url) {
        this.url = url;
        Bundle args = new Bundle();
        args.putString("url", url);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getArguments() is null for a fragment made through the empty constructor without
        // setArguments, so a bundle holding "url" is a precondition of this line.
        url = getArguments().getString("url");
        View rootView = inflater.inflate(R.layout.fragment_detail, container, false);

        // The inflater's context, taken from the root view; every database path, dialog and toast
        // in this class uses it.
        context = rootView.getContext();
        pref = context.getSharedPreferences("mydata", Context.MODE_PRIVATE);
        btLike = (Button) rootView.findViewById(R.id.btLike);
        btDown = (Button) rootView.findViewById(R.id.btDownload);
        btLoad = (Button) rootView.findViewById(R.id.btLoadAgain);
        layoutload = (LinearLayout) rootView.findViewById(R.id.layout_load);
        layoutloadAgain = (LinearLayout) rootView.findViewById(R.id.layoutLoadAgain);

        tvDescription = (TextView) rootView.findViewById(R.id.tvDe);

        imgIcon = (ImageView) rootView.findViewById(R.id.imgDe);

        // Config also starts the first asLoad, so the detail is fetched again each time the view
        // is built.
        Config();

        return rootView;
    }

    private void Config() {

        // Up to three loader threads; LIFO runs the newest request first; disk-cache files are
        // named by the MD5 of the image URL; memory keeps one decoded size per image.
        configuration = new ImageLoaderConfiguration.Builder(context).threadPoolSize(3)
                .denyCacheImageMultipleSizesInMemory().diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO).build();
        // The onimage drawable shows while loading and on failure; IN_SAMPLE_POWER_OF_2 shrinks by
        // factors of 2, 4, 8 and so on; RGB_565 uses 2 bytes per pixel instead of 4, with no
        // alpha.
        options = new DisplayImageOptions.Builder().showImageOnFail(R.drawable.onimage)
                .showImageOnLoading(R.drawable.onimage).cacheOnDisk(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).bitmapConfig(Bitmap.Config.RGB_565).build();
        // The loader is a process-wide singleton and must be initialised before asLoad calls
        // displayImage.
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(configuration);

        btLike.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // A like is saved with the comic's cover, so the note is asked for only once a
                // load has given one.
                if (model != null && model.getIcon() != null) {
                    new DialogNote(context);
                }

            }
        });

        btDown.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Passes the page url and the action bar title, which this class uses as the
                // comic's title everywhere.
                new DowComic(context, url, ((ActionBarActivity) getActivity()).getSupportActionBar().getTitle()
                        .toString());
            }
        });

        btLoad.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // A new task each time, since an AsyncTask runs only once; numloadAgain is not
                // reset, so while it sits at its maximum each click gives exactly one try and a
                // failure shows layoutloadAgain again.
                load = new asLoad();
                load.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        // THREAD_POOL_EXECUTOR lets these tasks run in parallel instead of one after another on
        // the default serial executor.
        load = new asLoad();
        load.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void DownLoad(String url) {

    }

    public void updateRead() {
        // pathRoot is used as a directory prefix and must end with a separator, because file names
        // are appended to it directly.
        String path = context.getResources().getString(R.string.pathRoot);

        File myFoder = new File(path);
        // Creates the folder so the database file has a parent before it is opened or created.
        myFoder.mkdirs();
        try {
            // OPEN_READWRITE fails when data2.db does not exist yet, which sends control to the
            // catch block that creates the file and both tables.
            SQLiteDatabase db = SQLiteDatabase.openDatabase(path + "data2.db", null, SQLiteDatabase.OPEN_READWRITE);
            // Upsert by url: a zero count means the comic has no visit row yet, so one is
            // inserted; otherwise its icon and title are refreshed in place.
            Cursor cursor = db.query("table_read", null, "url = ?", new String[] { url }, null, null, null);

            ContentValues value = new ContentValues();
            value.put("icon", model.getIcon());
            value.put("url", this.url);
            // The title comes from the action bar, not from model.
            value.put("title", ((ActionBarActivity) getActivity()).getSupportActionBar().getTitle().toString());
            if (cursor.getCount() == 0) {
                db.insert("table_read", null, value);
            } else {
                db.update("table_read", value, "url = ? ", new String[] { url });

            }
            cursor.close();
            db.close();
        } catch (Exception e) {
            e.printStackTrace();

            // CREATE_IF_NECESSARY makes the file; the CREATE TABLE statements below expect the
            // tables to be absent.
            SQLiteDatabase db = SQLiteDatabase.openDatabase(path + "data2.db", null,
                    SQLiteDatabase.CREATE_IF_NECESSARY);

            // table_recent is created here alongside table_read; this class never writes to it.
            String sqlRead = "CREATE TABLE table_read(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, icon TEXT NOT NULL,title TEXT NOT NULL,url TEXT NOT NULL)";
            String sqlRecent = "CREATE TABLE table_recent(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, icon TEXT NOT NULL,title TEXT NOT NULL,url TEXT NOT NULL,titlechap TEXT NOT NULL)";
            db.execSQL(sqlRead);
            db.execSQL(sqlRecent);

            ContentValues value = new ContentValues();
            value.put("icon", model.getIcon());
            value.put("url", this.url);
            value.put("title", ((ActionBarActivity) getActivity()).getSupportActionBar().getTitle().toString());
            // The first visit row is inserted directly, since the table was just made.
            db.insert("table_read", null, value);

            db.close();
        }

    }

    // Shows the note saved with an earlier like; asLoad opens it when url has a table_like row.
    private class DialogCheckNote extends Dialog {

        public DialogCheckNote(Context context) {
            super(context);
            // requestWindowFeature must come before setContentView, and findViewById finds views
            // only after setContentView, so this order is required.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_checknote);
            // Back and outside touches do not close it; btKnownNote is the only way out.
            setCancelable(false);
            show();
            Button btNote = (Button) findViewById(R.id.btKnownNote);
            btNote.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    dismiss();
                }
            });
            TextView tvNote = (TextView) findViewById(R.id.tvNote);
            // note was read by asLoad from the note column of the matching table_like row.
            tvNote.setText(getResources().getString(R.string.note) + " " + note);
        }
    }

    // Asks for a note and saves a like for url in table_like of data.db, keeping one row per url.
    private class DialogNote extends Dialog {

        public DialogNote(Context context) {
            super(context);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_like);
            setCancelable(false);
            show();
            Button btUpdateLike = (Button) findViewById(R.id.btUpdateLike);
            Button btCancel = (Button) findViewById(R.id.btCancelLike);
            edNote = (EditText) findViewById(R.id.edLike);
            btUpdateLike.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // An empty note is refused with a toast and the dialog stays open; SQLite's
                    // NOT NULL would accept an empty string, so this check is what requires text.
                    if (edNote.getText().toString().equals("")) {
                        Toast.makeText(context, getResources().getString(R.string.nonote), Toast.LENGTH_SHORT).show();
                    } else {
                        String path = context.getResources().getString(R.string.pathRoot);

                        File myFoder = new File(path);
                        myFoder.mkdirs();
                        try {
                            // Same open-or-create scheme as updateRead, but on data.db, whose
                            // three tables table_comic, table_chap and table_like are created
                            // together wherever the file is made.
                            SQLiteDatabase db = SQLiteDatabase.openDatabase(path + "data.db", null,
                                    SQLiteDatabase.OPEN_READWRITE);
                            Cursor cursor = db.query("table_like", null, "url = ?", new String[] { url }, null,
                                    null, null);

                            ContentValues value = new ContentValues();
                            value.put("icon", model.getIcon());
                            value.put("url", url);
                            value.put("title", ((ActionBarActivity) getActivity()).getSupportActionBar().getTitle()
                                    .toString());
                            value.put("note", edNote.getText().toString());
                            // A new like shows R.string.like; an existing row gets the new note
                            // and shows R.string.liked.
                            if (cursor.getCount() == 0) {
                                db.insert("table_like", null, value);
                                Toast.makeText(context, context.getResources().getString(R.string.like),
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                db.update("table_like", value, "url = ? ", new String[] { url });
                                Toast.makeText(context, context.getResources().getString(R.string.liked),
                                        Toast.LENGTH_SHORT).show();
                            }
                            cursor.close();
                            db.close();
                        } catch (Exception e) {

                            // Creates data.db with its three tables, then inserts the like as a
                            // fresh row.
                            SQLiteDatabase db = SQLiteDatabase.openDatabase(path + "data.db", null,
                                    SQLiteDatabase.CREATE_IF_NECESSARY);
                            String sqlComic = "CREATE TABLE table_comic(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, icon TEXT NOT NULL,title TEXT NOT NULL,url TEXT NOT NULL)";
                            String sqlChap = "CREATE TABLE table_chap(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,title TEXT NOT NULL,url TEXT NOT NULL,path TEXT NOT NULL,urlComic TEXT NOT NULL,mytom INTEGER)";
                            String sqlLike = "CREATE TABLE table_like(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, icon TEXT NOT NULL,title TEXT NOT NULL,url TEXT NOT NULL,note TEXT NOT NULL)";
                            db.execSQL(sqlComic);
                            db.execSQL(sqlChap);
                            db.execSQL(sqlLike);

                            ContentValues value = new ContentValues();
                            value.put("icon", model.getIcon());
                            value.put("url", url);
                            value.put("title", ((ActionBarActivity) getActivity()).getSupportActionBar().getTitle()
                                    .toString());
                            value.put("note", edNote.getText().toString());
                            db.insert("table_like", null, value);
                            db.close();

                            Toast.makeText(context, context.getResources().getString(R.string.like), Toast.LENGTH_SHORT)
                                    .show();
                        }
                        // Reached only after a non-empty note was written, so the dialog closes
                        // only then.
                        dismiss();
                    }

                }
            });
            btCancel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    dismiss();
                }
            });
        }
    }

    // Saves one image, arrImg at numImg, into pathChap; onPostExecute then starts the next image,
    // finishes the chapter, or retries.
    private class AsLoadImg extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean b = false;
            // Cheap after the first image, since mkdirs does nothing when the folder already
            // exists.
            File myFoder = new File(pathChap);
            myFoder.mkdirs();
            try {
                URL url = new URL(arrImg.get(numImg));
                URLConnection conection = url.openConnection();
                conection.connect();
                // Files are named by index, so the third image of a chapter becomes 2.jpg.
                File file = new File(myFoder, numImg + ".jpg");

                // Bytes are read through url.openStream, wrapped in an 8192-byte buffer, and
                // copied in 1024-byte chunks until read returns -1.
                InputStream input = new BufferedInputStream(url.openStream(), 8192);

                OutputStream output = new FileOutputStream(file);

                byte data[] = new byte[1024];

                int count;
                while ((count = input.read(data)) != -1) {
                    output.write(data, 0, count);
                }

                output.flush();

                output.close();
                input.close();
                // Set only after the whole file is written and both streams are closed; any
                // exception, including an index past the end of arrImg, leaves b false.
                b = true;

            } catch (Exception e) {
            }
            return b;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            if (result) {
                // A success resets the retry count shared with asLoad, so each image gets the full
                // numloadAgainMax retries.
                numloadAgain = 0;
                // Uses numImg before the increment: with 4 images the label shows 0%, 25%, 50% and
                // 75% as images 0 to 3 finish.
                int Percent = numImg * 100 / arrImg.size();
                tvPercomC.setText(Percent + "%");
                numImg++;
                if (numImg < arrImg.size()) {
                    loadI = new AsLoadImg();
                    loadI.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {

                    // The last image of the chapter is done, so the chapter and its comic are
                    // recorded in data.db.
                    String path = context.getResources().getString(R.string.pathRoot);
                    File myFoder = new File(path);
                    myFoder.mkdirs();
                    SQLiteDatabase db;
                    try {
                        db = SQLiteDatabase.openDatabase(path + "data.db", null, SQLiteDatabase.OPEN_READWRITE);
                    } catch (Exception e) {
                        db = SQLiteDatabase.openDatabase(path + "data.db", null,
                                SQLiteDatabase.CREATE_IF_NECESSARY);
                        String sqlComic = "CREATE TABLE table_comic(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, icon TEXT NOT NULL,title TEXT NOT NULL,url TEXT NOT NULL)";
                        String sqlChap = "CREATE TABLE table_chap(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,title TEXT NOT NULL,url TEXT NOT NULL,path TEXT NOT NULL,urlComic TEXT NOT NULL)";
                        String sqlLike = "CREATE TABLE table_like(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, icon TEXT NOT NULL,title TEXT NOT NULL,url TEXT NOT NULL,note TEXT NOT NULL)";
                        db.execSQL(sqlComic);
                        db.execSQL(sqlChap);
                        db.execSQL(sqlLike);

                    }
                    // This table_chap row marks the chapter as saved; AsLoadArrImg skips any
                    // chapter whose url is found here.
                    ContentValues valueChap = new ContentValues();
                    valueChap.put("title", arrChap.get(numChap).getTitle());
                    valueChap.put("url", arrChap.get(numChap).getUrl());
                    valueChap.put("urlComic", arrChap.get(numChap).getUrlComic());
                    valueChap.put("path", pathChap);
                    db.insert("table_chap", null, valueChap);

                    // Upsert into table_comic by comic url, refreshing icon and title; asLoad
                    // reads this table to label btDown.
                    Cursor cursorCom = db.query("table_comic", null, "url = ?",
                            new String[] { arrChap.get(numChap).getUrlComic() }, null, null, null);

                    ContentValues valueCom = new ContentValues();
                    valueCom.put("icon", model.getIcon());
                    valueCom.put("title", arrChap.get(numChap).getTitleComic());
                    valueCom.put("url", arrChap.get(numChap).getUrlComic());
                    if (cursorCom.getCount() == 0) {
                        db.insert("table_comic", null, valueCom);
                    } else {
                        db.update("table_comic", valueCom, "url = ?",
                                new String[] { arrChap.get(numChap).getUrlComic() });
                    }
                    cursorCom.close();
                    db.close();
                    Toast.makeText(context, "xong toan bo chap" + numChap, Toast.LENGTH_SHORT).show();
                    // numChap advances only after the chapter's row is written.
                    numChap++;
                    if (numChap < arrChap.size()) {
                        // Shows how many chapters are done, for example 3/10 after the third of
                        // ten.
                        tvPercom.setText(getResources().getString(R.string.downloaded) + numChap + "/" + arrChap.size()
                                + getResources().getString(R.string.chap));
                        loadAI = new AsLoadArrImg();
                        loadAI.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        // After the last chapter the wake lock is released and the progress dialog
                        // closes, ending the chain.
                        wakeLock.release();
                        dialog.dismiss();
                    }
                }
            } else {
                // A failed image is retried with a new task at the same numImg while numloadAgain
                // is below numloadAgainMax.
                if (numloadAgain < numloadAgainMax) {
                    numloadAgain++;
                    loadI = new AsLoadImg();
                    loadI.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    // After the last retry the image is skipped with no file. Progress and chapter
                    // bookkeeping then go on exactly as after a success. A chapter page with no
                    // images counts as done.
                    numloadAgain = 0;
                    // The isEmpty check keeps an empty arrImg from causing a division by zero.
                    int Percent = arrImg.isEmpty() ? 100 : numImg * 100 / arrImg.size();
                    tvPercomC.setText(Percent + "%");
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
                            db = SQLiteDatabase.openDatabase(path + "data.db", null,
                                    SQLiteDatabase.CREATE_IF_NECESSARY);
                            String sqlComic = "CREATE TABLE table_comic(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, icon TEXT NOT NULL,title TEXT NOT NULL,url TEXT NOT NULL)";
                            String sqlChap = "CREATE TABLE table_chap(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,title TEXT NOT NULL,url TEXT NOT NULL,path TEXT NOT NULL,urlComic TEXT NOT NULL)";
                            String sqlLike = "CREATE TABLE table_like(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, icon TEXT NOT NULL,title TEXT NOT NULL,url TEXT NOT NULL,note TEXT NOT NULL)";
                            db.execSQL(sqlComic);
                            db.execSQL(sqlChap);
                            db.execSQL(sqlLike);

                        }
                        // The same chapter and comic rows are written as after a success, so a
                        // chapter with skipped images is still marked saved and is skipped by
                        // later runs.
                        ContentValues valueChap = new ContentValues();
                        valueChap.put("title", arrChap.get(numChap).getTitle());
                        valueChap.put("url", arrChap.get(numChap).getUrl());
                        valueChap.put("urlComic", arrChap.get(numChap).getUrlComic());
                        valueChap.put("path", pathChap);
                        db.insert("table_chap", null, valueChap);

                        Cursor cursorCom = db.query("table_comic", null, "url = ?",
                                new String[] { arrChap.get(numChap).getUrlComic() }, null, null, null);

                        ContentValues valueCom = new ContentValues();
                        valueCom.put("icon", model.getIcon());
                        valueCom.put("title", arrChap.get(numChap).getTitleComic());
                        valueCom.put("url", arrChap.get(numChap).getUrlComic());
                        if (cursorCom.getCount() == 0) {
                            db.insert("table_comic", null, valueCom);
                        } else {
                            db.update("table_comic", valueCom, "url = ?",
                                    new String[] { arrChap.get(numChap).getUrlComic() });
                        }
                        cursorCom.close();
                        db.close();
                        Toast.makeText(context, "xong toan bo chap" + numChap, Toast.LENGTH_SHORT).show();
                        numChap++;
                        if (numChap < arrChap.size()) {
                            tvPercom.setText(getResources().getString(R.string.downloaded) + numChap + "/"
                                    + arrChap.size() + getResources().getString(R.string.chap));
                            loadAI = new AsLoadArrImg();
                            loadAI.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            wakeLock.release();
                            dialog.dismiss();
                        }
                    }
                }
            }
            super.onPostExecute(result);
        }
    }

    // For the chapter at numChap, either fetches its image URLs into arrImg or, when table_chap
    // already holds that chapter url, advances numChap and lets onPostExecute move on.
    private class AsLoadArrImg extends AsyncTask<Void, Void, Boolean> {
        private JsoupModel jModelAI;

        public AsLoadArrImg() {
            // A fresh JsoupModel per task, so isCheckLoad reflects only this task's fetch.
            jModelAI = new JsoupModel();
        }

        @Override
        protected void onPreExecute() {
            // arrImg is shared by all chapters, so it is emptied on the UI thread before this
            // chapter's fetch refills it.
            arrImg.clear();
            // Reads arrChap at numChap, so numChap must be a valid index when the task starts.
            tvDcomC.setText(arrChap.get(numChap).getTitle());
            tvPercomC.setText(getResources().getString(R.string.waitImg));
            // Until onPostExecute picks a new pathChap, the cancel button leaves the folder on
            // disk alone.
            checkDelpath = false;
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            Boolean b = false;
            try {
                String path = context.getResources().getString(R.string.pathRoot);
                File myFoder = new File(path);
                myFoder.mkdirs();
                SQLiteDatabase db;
                try {
                    db = SQLiteDatabase.openDatabase(path + "data.db", null, SQLiteDatabase.OPEN_READWRITE);
                } catch (Exception e) {
                    db = SQLiteDatabase.openDatabase(path + "data.db", null,
                            SQLiteDatabase.CREATE_IF_NECESSARY);
                    String sqlComic = "CREATE TABLE table_comic(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, icon TEXT NOT NULL,title TEXT NOT NULL,url TEXT NOT NULL)";
                    String sqlChap = "CREATE TABLE table_chap(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,title TEXT NOT NULL,url TEXT NOT NULL,path TEXT NOT NULL,urlComic TEXT NOT NULL)";
                    String sqlLike = "CREATE TABLE table_like(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, icon TEXT NOT NULL,title TEXT NOT NULL,url TEXT NOT NULL,note TEXT NOT NULL)";
                    db.execSQL(sqlComic);
                    db.execSQL(sqlChap);
                    db.execSQL(sqlLike);
                }
                // A chapter counts as saved when any table_chap row has its url; saved holds the
                // row count.
                Cursor cursorChap = db.query("table_chap", null, "url = ?",
                        new String[] { arrChap.get(numChap).getUrl() }, null, null, null);
                int saved = cursorChap.getCount();
                cursorChap.close();
                db.close();
                if (saved == 0) {
                    // b is whatever JsoupModel reports for this fetch; false makes onPostExecute
                    // start another task at the same numChap, with no retry cap.
                    jModelAI.getImage(arrImg, arrChap.get(numChap).getUrl());
                    b = jModelAI.isCheckLoad();

                } else {
                    // chapter already downloaded, skip to the next one
                    numChap++;
                    // b stays false here, so onPostExecute either finishes (LoadFinish) or starts
                    // another AsLoadArrImg at the advanced numChap.
                    if (numChap < arrChap.size()) {
                        LoadFinish = false;
                    } else {
                        LoadFinish = true;
                    }
                }

            } catch (Exception e) {
            }

            return b;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            if (result) {
                Toast.makeText(context, "xong arrImg chap " + (numChap), Toast.LENGTH_SHORT).show();
                // numImg restarts at 0 for the new chapter, while numloadAgain keeps its current
                // value.
                numImg = 0;
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
                String currentDateTime = sdf.format(new Date());

                // Each chapter gets its own folder under pathRoot, named from the current time to
                // the second.
                pathChap = context.getResources().getString(R.string.pathRoot) + currentDateTime + "/";
                loadI = new AsLoadImg();
                loadI.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                // From here on, pressing cancel deletes pathChap together with the files already
                // saved in it.
                checkDelpath = true;
            } else {
                // LoadFinish is set only in the skip branch of doInBackground, when the last
                // chapter was found already saved.
                if (LoadFinish) {
                    wakeLock.release();
                    dialog.dismiss();
                } else {
                    // A skipped chapter and a failed image-list fetch both land here and start
                    // another task at the current numChap.
                    tvPercom.setText(getResources().getString(R.string.downloaded) + numChap + "/" + arrChap.size()
                            + getResources().getString(R.string.chap));
                    loadAI = new AsLoadArrImg();
                    loadAI.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }

            }

            super.onPostExecute(result);
        }
    }

    // Fetches the comic's chapter list into arrChap, then starts the per-chapter chain at index 0.
    private class AsLoadChap extends AsyncTask<Void, Void, Boolean> {
        private JsoupModel jModelC;
        /**
         * Hides the fragment's url with the page passed to the constructor; retries reuse this
         * value.
         */
        private String url;

        public AsLoadChap(String url) {
            this.url = url;
            jModelC = new JsoupModel();
        }

        @Override
        protected void onPreExecute() {

            if (!LoadOne) {
                // The dialog must exist before the next two lines run, because its constructor
                // assigns tvDcom and tvPercom.
                dialog = new DiagDown(context);
                // Html.fromHtml renders any entities or tags in the action bar title as text.
                tvDcom.setText(Html.fromHtml(((ActionBarActivity) getActivity()).getSupportActionBar().getTitle().toString()));
                tvPercom.setText(R.string.waitchap);
                powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                // PARTIAL_WAKE_LOCK keeps the CPU running with the screen off, so the chain can go
                // on while the device sleeps.
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakelockTag");
                wakeLock.acquire();
            }

            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            Boolean b = false;
            try {
                // getActivity() is called on the worker thread to read the title, which is passed
                // along with the page url.
                jModelC.getChap(arrChap, url,
                        ((ActionBarActivity) getActivity()).getSupportActionBar().getTitle().toString(), true);
                b = jModelC.isCheckLoad();
            } catch (Exception e) {
            }

            return b;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            // Set on every result, so retries after a failure reuse the same dialog and wake lock
            // instead of creating new ones.
            LoadOne = true;
            if (result) {
                Toast.makeText(context, "xong arrChap", Toast.LENGTH_SHORT).show();
                // numChap restarts at 0, so the progress line first reads 0/N.
                numChap = 0;
                tvPercom.setText(getResources().getString(R.string.downloaded) + numChap + "/" + arrChap.size()
                        + getResources().getString(R.string.chap));
                loadAI = new AsLoadArrImg();
                loadAI.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            } else {
                // A failed chapter-list fetch immediately starts another AsLoadChap, with no
                // count, until one succeeds or cancel stops it.
                loadC = new AsLoadChap(url);
                loadC.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            super.onPostExecute(result);
        }
    }

    // Progress dialog for the chapter chain that back and outside touches cannot close; its only
    // button stops the chain.
    private class DiagDown extends Dialog {

        public DiagDown(Context context) {
            super(context);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.diaglog_downcomic);
            setCancelable(false);
            // A transparent window background, so only the layout's own shape is drawn.
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            show();
            Button btCanCom = (Button) findViewById(R.id.btCanDcom);
            btCanCom.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // cancel(true) interrupts the worker thread, and a cancelled AsyncTask gets
                    // onCancelled instead of onPostExecute, so no successor task is started.
                    wakeLock.release();
                    dismiss();
                    // Only tasks in the RUNNING state are cancelled; a finished task has already
                    // started its successor, which the following checks cover.
                    if (loadC != null && loadC.getStatus() == AsyncTask.Status.RUNNING) {
                        loadC.cancel(true);
                    }
                    if (loadAI != null && loadAI.getStatus() == AsyncTask.Status.RUNNING) {
                        loadAI.cancel(true);
                    }
                    if (loadI != null && loadI.getStatus() == AsyncTask.Status.RUNNING) {
                        loadI.cancel(true);
                    }
                    // remove the partially downloaded chapter folder
                    if (checkDelpath) {
                        File myFoder = new File(pathChap);
                        // mkdirs makes sure the folder exists, so listFiles returns an array
                        // rather than null.
                        myFoder.mkdirs();
                        // Files are deleted first because File.delete removes a directory only
                        // when it is empty.
                        for (File f : myFoder.listFiles()) {
                            if (f.isFile()) {
                                f.delete();
                            }
                        }
                        myFoder.delete();
                    }

                }
            });
            // The chain's tasks write to these views, so they become usable only once this dialog
            // has been built.
            tvDcom = (TextView) findViewById(R.id.tvDcom);
            tvPercom = (TextView) findViewById(R.id.tvPercom);
            tvDcomC = (TextView) findViewById(R.id.tvDcomC);
            tvPercomC = (TextView) findViewById(R.id.tvPercomC);
        }
    }

    // Loads the detail page for url together with its saved and liked state, then fills the view,
    // retrying on failure.
    private class asLoad extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            layoutload.setVisibility(View.VISIBLE);
            layoutloadAgain.setVisibility(View.GONE);
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean b = false;
            // Replaced on each run and read only by this task.
            jModel = new JsoupModel();
            try {

                String path = context.getResources().getString(R.string.pathRoot);
                File myFoder = new File(path);
                myFoder.mkdirs();
                SQLiteDatabase db;
                try {
                    db = SQLiteDatabase.openDatabase(path + "data.db", null, SQLiteDatabase.OPEN_READWRITE);
                } catch (Exception e) {
                    db = SQLiteDatabase.openDatabase(path + "data.db", null,
                            SQLiteDatabase.CREATE_IF_NECESSARY);
                    String sqlComic = "CREATE TABLE table_comic(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, icon TEXT NOT NULL,title TEXT NOT NULL,url TEXT NOT NULL)";
                    String sqlChap = "CREATE TABLE table_chap(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,title TEXT NOT NULL,url TEXT NOT NULL,path TEXT NOT NULL,urlComic TEXT NOT NULL,mytom INTEGER)";
                    String sqlLike = "CREATE TABLE table_like(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, icon TEXT NOT NULL,title TEXT NOT NULL,url TEXT NOT NULL,note TEXT NOT NULL)";
                    db.execSQL(sqlComic);
                    db.execSQL(sqlChap);
                    db.execSQL(sqlLike);
                }
                // Any table_comic row for url means at least one chapter of this comic was saved;
                // checkDown picks the download button's label.
                Cursor cursor = db.query("table_comic", null, "url = ?", new String[] { url }, null, null, null);
                if (cursor.getCount() == 0) {
                    checkDown = false;
                } else {
                    checkDown = true;

                }
                Cursor cursorLike = db.query("table_like", null, "url = ?", new String[] { url }, null, null, null);
                if (cursorLike.getCount() == 0) {
                    checkLike = false;
                } else {
                    checkLike = true;
                    cursorLike.moveToFirst();
                    // Column 4 is note, given table_like's column order _id, icon, title, url,
                    // note.
                    note = cursorLike.getString(4);
                }

                cursor.close();
                cursorLike.close();
                db.close();

                // Both steps share one try block, so an exception in the database part skips the
                // fetch and leaves b false.
                model = jModel.getDetail(url);
                b = jModel.isCheckLoad();

            } catch (Exception e) {
                e.printStackTrace();
                Log.v("LOI TRONG FRAGMENT", "LOI");
            }

            return b;
        }

        @SuppressWarnings("deprecation")
        @Override
        protected void onPostExecute(Boolean result) {
            try {
                // The spinner is hidden on both outcomes.
                layoutload.setVisibility(View.GONE);
                if (result) {

                    // saveRead defaults to true, so visits are recorded unless the preference was
                    // turned off.
                    if (pref.getBoolean("saveRead", true)) {
                        // updateRead reads model, so it runs only after a successful fetch.
                        updateRead();
                    }

                    // fromHtml(...).toString() turns the HTML description into plain text and
                    // drops its formatting.
                    tvDescription.setText(Html.fromHtml(model.getDecription()).toString());

                    // The cover loads asynchronously with the options built in Config.
                    imageLoader.displayImage(model.getIcon(), imgIcon, options);
                    if (checkDown) {
                        btDown.setText(R.string.updateComic);
                    } else {
                        btDown.setText(R.string.downloadcomic);
                    }
                    if (checkLike) {
                        // A liked comic shows its saved note each time the detail loads.
                        new DialogCheckNote(context);
                    }

                } else {
                    // A failure retries with a new task while numloadAgain is below
                    // numloadAgainMax, then shows the reload layout with btLoad.
                    if (numloadAgain < numloadAgainMax) {
                        numloadAgain++;
                        load = new asLoad();
                        load.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        layoutloadAgain.setVisibility(View.VISIBLE);
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.onPostExecute(result);
        }

    }

}
