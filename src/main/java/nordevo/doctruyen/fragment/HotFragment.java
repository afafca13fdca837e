/*
 * Shows one list of hot items fetched from the URL given when the fragment is built. onCreateView
 * takes the URL back from the arguments, binds the views and calls Config. Config attaches the
 * adapter and the click handlers, then starts the first aLoad. Each aLoad toggles the loading,
 * retry and empty panels, fetches into its own list on a worker thread through JsoupModel.getHot,
 * and on success appends the rows to arrHot. After a failure it starts a fresh aLoad until the
 * retry counter reaches its cap, then shows either the empty message or the retry button.
 */
package nordevo.doctruyen.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.startapp.android.publish.StartAppAd;

import nordevo.doctruyen.R;
import nordevo.doctruyen.activity.DetailActivity;
import nordevo.doctruyen.adapter.HotAdapter;
import nordevo.doctruyen.model.HotModel;
import nordevo.doctruyen.progress.JsoupModel;
import nordevo.doctruyen.progress.PublicVar;

import java.util.ArrayList;
import java.util.Random;

/**
 * Lint's ValidFragment check is suppressed because the fragment takes its URL as a constructor
 * argument. The URL also goes into the arguments, which the system hands back through the
 * no-argument constructor when it makes the fragment again.
 */
@SuppressLint({"ValidFragment", "NewApi"})
public class HotFragment extends Fragment{
    private ListView lvHot;
    private LinearLayout layoutLoad, layoutAgain, layoutEmpty;
    private StartAppAd startAppAd;
    private Context context;
    private ArrayList<HotModel> arrHot = new ArrayList<HotModel>();
    private JsoupModel jModel;
    private Button btLoad;
    private TextView tvEmpty;
    // Automatic retries continue while numloadAgain is below numLoadAgainMax; the first load
    // starts counting from PublicVar.numLoadAg, while the retry button starts it from 0.
    private int numloadAgain=PublicVar.numLoadAg,numLoadAgainMax=PublicVar.loadMaxAg;
    // Each new task replaces the previous one here, so onDestroyView can only reach the most
    // recently started one.
    private aLoad load;
    private String url;
    private HotAdapter hotAdapter;

    // When the system makes the fragment again it uses this constructor, so url stays null until
    // onCreateView reads it from the arguments.
    public HotFragment(){
    }

    public HotFragment(String url){
        this.url=url;
        Bundle args=new Bundle();
        args.putString("url",url);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Reading the arguments rather than the field keeps the URL after re-creation; the
        // fragment must carry an arguments bundle for this line to work.
        url=getArguments().getString("url");
        ((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(R.string.hot);
        View rootView=inflater.inflate(R.layout.layout_list, container,false);
        context=rootView.getContext();
        startAppAd = new StartAppAd(context);

        lvHot=(ListView)rootView.findViewById(R.id.lvAll);
        layoutLoad=(LinearLayout)rootView.findViewById(R.id.layout_load);
        layoutAgain=(LinearLayout)rootView.findViewById(R.id.layoutLoadAgain);
        layoutEmpty=(LinearLayout)rootView.findViewById(R.id.load_empty);
        btLoad=(Button)rootView.findViewById(R.id.btLoadAgain);
        tvEmpty=(TextView)rootView.findViewById(R.id.tvEmpty);

        Config();

        return rootView;
    }

    private void Config(){
        // The adapter is given arrHot itself, so appending to that list and then calling
        // notifyDataSetChanged is what makes new rows appear.
        hotAdapter=new HotAdapter(arrHot,context);
        lvHot.setAdapter(hotAdapter);

        lvHot.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent iDe=new Intent(context,DetailActivity.class);
                // The position indexes arrHot directly, which holds because the list has no header
                // rows.
                iDe.putExtra("title",arrHot.get(position).getTitle());
                iDe.putExtra("url",arrHot.get(position).getUrl());
                startActivity(iDe);

                // nextInt(5) returns 0 to 4, so val equals 1 on about one tap in five; only then
                // is an ad shown and the next one loaded.
                Random generator=new Random();
                int val=generator.nextInt(5);
                if(val==1){
                    startAppAd.showAd();
                    startAppAd.loadAd();
                }
                // Called right after startActivity, so the detail screen slides in from the right.
                getActivity().overridePendingTransition(R.anim.right_in,R.anim.left_out);
            }
        });

        btLoad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A manual retry resets the counter to 0, which gives the new attempt the full
                // numLoadAgainMax automatic retries again.
                load=new aLoad();
                load.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                numloadAgain=0;
            }
        });

        load=new aLoad();
        load.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only a running task is cancelled; a cancelled AsyncTask skips onPostExecute, so it never
        // touches views that are already gone.
        if (load != null && load.getStatus() == AsyncTask.Status.RUNNING) {
            load.cancel(true);
        }
    }

    private class aLoad extends AsyncTask<Void, Void, Boolean> {
        // Filled on the worker thread and handed to arrHot on the main thread, so the shown
        // list changes only together with its notify.
        private ArrayList<HotModel> arrLoad = new ArrayList<HotModel>();

        @Override
        protected void onPreExecute() {
            layoutLoad.setVisibility(View.VISIBLE);
            layoutEmpty.setVisibility(View.GONE);
            layoutAgain.setVisibility(View.GONE);

            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // A new model is made on each run, and onPostExecute later reads isCheckEmpty from
            // this shared field.
            jModel=new JsoupModel();
            Boolean b=false;
            try {

               // getHot fills arrLoad and isCheckLoad reports success. After an exception b stays
               // false and checkEmpty is cleared, so the failure ends in the retry button rather
               // than the empty message.
               jModel.getHot(arrLoad, url);
               b=jModel.isCheckLoad();
            } catch (Exception e) {
                e.printStackTrace();
                jModel.setCheckEmpty(false);
            }

            return b;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            try {
                // Both panels are hidden first; at most one of them is shown again below.
                layoutLoad.setVisibility(View.GONE);
                layoutAgain.setVisibility(View.GONE);

                if(result){
                    // Rows are appended only on success; a failed run's arrLoad is discarded along
                    // with its task.
                    arrHot.addAll(arrLoad);
                    hotAdapter.notifyDataSetChanged();
                }
                else{
                    // For example, with a cap of 3 and a counter at 0, three failures start three
                    // new tasks (counter 1, 2, 3), and the fourth failure falls through to the
                    // panels.
                    if(numloadAgain<numLoadAgainMax){
                        numloadAgain++;
                        load=new aLoad();
                        load.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                    else{
                        // isCheckEmpty comes from the last model: an empty result shows the
                        // nosearch text, and any other failure shows the retry button.
                        if(jModel.isCheckEmpty()){
                            layoutEmpty.setVisibility(View.VISIBLE);
                            tvEmpty.setText(context.getResources().getString(R.string.nosearch));
                        }
                        else{
                            layoutAgain.setVisibility(View.VISIBLE);
                        }
                    }
                }

            } catch (Exception e) {
                // An error while updating views is only logged, and the panels keep whatever state
                // was set before it.
                e.printStackTrace();
            }

            super.onPostExecute(result);
        }

    }

}
