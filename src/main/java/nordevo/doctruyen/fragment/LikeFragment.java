/*
 * Despite its name, this is an activity that lists saved liked items read from local storage.
 * onCreate sets up the action bar, initialises StartApp with IDs from the "mydata" preferences
 * (falling back to string resources), sets the layout and calls Config. Config binds the adapter
 * and the click handler, then starts asLoad. asLoad reads the items through JsoupModel.getLike
 * from the pathRoot folder and shows the nolike message when nothing comes back. The menu offers a
 * search box that filters the adapter, and a remove action whose dialog deletes every row of
 * table_like in data.db and clears the list.
 */
package nordevo.doctruyen.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;

import nordevo.doctruyen.R;
import nordevo.doctruyen.activity.DetailActivity;
import nordevo.doctruyen.adapter.LikeAdapter;
import nordevo.doctruyen.model.LikeModel;
import nordevo.doctruyen.progress.JsoupModel;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

@SuppressLint("NewApi")
public class LikeFragment extends ActionBarActivity{
    private ListView lvLike;
    private LinearLayout layoutLoad,layoutEmpty;
    private StartAppAd startAppAd;
    private Context context;
    private ArrayList<LikeModel> arrLike=new ArrayList<LikeModel>();
    private LikeAdapter likeAdapter;
    private JsoupModel jModel;
    private TextView tvEmpty;
    private SharedPreferences pref;
    private SharedPreferences.Editor editor;

    private asLoad load;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle(R.string.getlike);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        context = this;
        startAppAd = new StartAppAd(context);

        // Private preferences: the devID and appID keys, when present, override the IDs stored in
        // the resources.
        pref = getSharedPreferences("mydata", MODE_PRIVATE);
        editor = pref.edit();
        // The SDK is initialised before setContentView and before any StartAppAd call made in
        // Config.
        StartAppSDK.init(this,pref.getString("devID",getResources().getString(R.string.devId)), pref.getString("appID",getResources().getString(R.string.appId)), true);

        setContentView(R.layout.layout_list);
        lvLike=(ListView)findViewById(R.id.lvAll);
        layoutEmpty=(LinearLayout)findViewById(R.id.load_empty);
        layoutLoad=(LinearLayout)findViewById(R.id.layout_load);
        tvEmpty=(TextView)findViewById(R.id.tvEmpty);

        Config();
    }

    private void Config(){
        likeAdapter=new LikeAdapter(arrLike,context);
        lvLike.setAdapter(likeAdapter);

        lvLike.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent iDe=new Intent(context,DetailActivity.class);
                // Rows are taken from likeAdapter.getItem, not from arrLike, so the title and URL
                // match whatever the adapter shows at that position.
                iDe.putExtra("title",((LikeModel) likeAdapter.getItem(position)).getTitle());
                iDe.putExtra("url",((LikeModel) likeAdapter.getItem(position)).getUrl());
                startActivity(iDe);

                Random generator=new Random();
                // Values run from 0 to 4, so an ad is shown on about one tap in five.
                int val=generator.nextInt(5);
                if(val==1){
                    startAppAd.showAd();
                    startAppAd.loadAd();
                }
                overridePendingTransition(R.anim.right_in,R.anim.left_out);
            }
        });

        load=new asLoad();
        load.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after super.onBackPressed has finished the activity, so the closing screen slides
        // out in the reverse direction from its opening.
        overridePendingTransition(R.anim.right_out, R.anim.left_in);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The ad object is told about resume and pause so it follows the activity's lifecycle.
        startAppAd.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        startAppAd.onPause();
    }

    private void hideSoftKeyboard(ActionBarActivity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard using the window token of the currently focused view; it is called
        // when a search is submitted.
        inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow behaves exactly like back, including the slide animation.
                onBackPressed();
                break;
            case R.id.actionRemove:
                // The dialog shows itself from its constructor, so creating it is all that is
                // needed.
                new DialogRemove(context);
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.like_menu, menu);

        final MenuItem searchItem = menu.findItem(R.id.actionSearch);
        final SearchView mSearchView = (SearchView) searchItem.getActionView();
        // The hint and the white text color apply to the search box's own text field, found
        // through search_src_text.
        mSearchView.setQueryHint(getResources().getString(R.string.input_search));

        TextView textView = (TextView) mSearchView.findViewById(R.id.search_src_text);
        textView.setTextColor(getResources().getColor(R.color.white));

        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                // The list is filtered on every keystroke; returning false leaves SearchView's
                // default handling in place.
                likeAdapter.getFilter().filter(newText);
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting only hides the keyboard, because the filter was already applied as
                // the text changed.
                hideSoftKeyboard(LikeFragment.this);
                return false;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    private class asLoad extends AsyncTask<Void, Void, Boolean> {
        // Filled on the worker thread and handed to arrLike on the main thread, so the shown
        // list changes only together with its notify.
        private ArrayList<LikeModel> arrLoad = new ArrayList<LikeModel>();

        @Override
        protected void onPreExecute() {
            layoutLoad.setVisibility(View.VISIBLE);
            layoutEmpty.setVisibility(View.GONE);

            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            jModel=new JsoupModel();
            Boolean b=false;
            try {
                // mkdirs makes sure the pathRoot folder exists before getLike reads from it;
                // removeData later uses the same path followed by "data.db".
                String path=context.getResources().getString(R.string.pathRoot);
                File myFoder=new File(path);
                myFoder.mkdirs();
                jModel.getLike(arrLoad,path);
                b=jModel.isCheckLoad();
            } catch (Exception e) {

            }

            // Any exception leaves b false, which onPostExecute treats the same as having no saved
            // items.
            return b;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            layoutLoad.setVisibility(View.GONE);

            if(result){
                arrLike.addAll(arrLoad);
                // A successful load that returns zero rows still shows the nolike message; the
                // adapter is notified only when rows exist.
                if(arrLike.size()==0){
                    layoutEmpty.setVisibility(View.VISIBLE);
                    tvEmpty.setText(R.string.nolike);
                }
                else{
                    likeAdapter.notifyDataSetChanged();
                }
            }
            else{
                // A failed load shows the same message as an empty one.
                layoutEmpty.setVisibility(View.VISIBLE);
                tvEmpty.setText(R.string.nolike);
            }

            super.onPostExecute(result);
        }

    }

    private void removeData() {
        // The database path is built by plain concatenation, so pathRoot must end with a separator
        // for data.db to sit inside the folder.
        String path = context.getResources().getString(R.string.pathRoot);
        File myFoder = new File(path);
        myFoder.mkdirs();

        try {
            SQLiteDatabase myDatabase = SQLiteDatabase.openDatabase(path + "data.db", null, SQLiteDatabase.OPEN_READWRITE);
            // A null where clause deletes every row in table_like.
            myDatabase.delete("table_like", null, null);
            myDatabase.close();
            // The list is cleared and redrawn only after the delete succeeds; if opening the
            // database or deleting throws, the shown rows stay as they were.
            arrLike.clear();
            likeAdapter.notifyDataSetChanged();

        } catch (Exception e) {

        }
    }

    /**
     * Confirmation dialog whose remove button calls the outer activity's removeData.
     */
    private class DialogRemove extends Dialog {

        public DialogRemove(Context context) {
            super(context);
            // The window feature must be requested before setContentView.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_remove);
            // Because it is not cancelable, back does not close it; only the two buttons dismiss
            // it.
            setCancelable(false);
            getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            show();

            Button btRemove = (Button) findViewById(R.id.btRemove);
            btRemove.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    removeData();
                    dismiss();
                }
            });

            Button btCan = (Button) findViewById(R.id.btCancel);
            btCan.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            TextView tvRemove = (TextView) findViewById(R.id.tvRemoveData);
            // The text reads as the ready_remove string, a colon, then the getlike string.
            tvRemove.setText(getResources().getString(R.string.ready_remove) + ":" + getResources().getString(R.string.getlike));
        }

    }
}
