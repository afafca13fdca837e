/*
 * Shows a paged list for a category URL and title. onCreateView restores both from the arguments,
 * binds the views and builds a footer progress bar; Config then wires the adapter, clicks,
 * scrolling and the retry button, and starts the first aLoad. Each aLoad fetches page numload by
 * appending "?page=" to url and appends the results. After a success it chains the next page until
 * numload passes numLoadMax; loadFinish then turns true, and scrolling near the end starts each
 * further page. Failures retry up to numLoadAgainMax times, then remove the footer, showing the
 * retry panel only when no page has loaded yet.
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
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.startapp.android.publish.StartAppAd;

import nordevo.doctruyen.R;
import nordevo.doctruyen.activity.DetailActivity;
import nordevo.doctruyen.adapter.ListAdapter;
import nordevo.doctruyen.model.ListModel;
import nordevo.doctruyen.progress.JsoupModel;
import nordevo.doctruyen.progress.PublicVar;

import java.util.ArrayList;
import java.util.Random;

/**
 * Lint's ValidFragment check is suppressed because the URL and title arrive as constructor
 * arguments. They also go into the arguments bundle, which the system hands back through the
 * no-argument constructor when it makes the fragment again.
 */
@SuppressLint({"ValidFragment", "NewApi"})
public class ListFragment extends Fragment{
    private ListView lvList;
    private LinearLayout layoutLoad, layoutAgain;
    private Button btLoad;
    private StartAppAd startAppAd;
    private Context context;
    private ArrayList<ListModel> arrList = new ArrayList<ListModel>();
    // loadOne becomes true after the first page succeeds and hides the full-screen panels from
    // then on. loadFinish is true only while no load is in progress after the chain stops, and it
    // gates the loads started by scrolling.
    private boolean loadOne = false,loadFinish=false;
    // numload is the next page to fetch; pages up to numLoadMax are chained without any scrolling.
    private int numload = PublicVar.numload, numLoadMax = PublicVar.loadMax,numloadAgain=PublicVar.numLoadAg,numLoadAgainMax=PublicVar.loadMaxAg;
    private JsoupModel jModel;
    private aLoad load;
    private ListAdapter listAdapter;
    private String url,title;
    private ProgressBar loadmore;

    public ListFragment(){
    }

    public ListFragment(String url,String title){
        this.url=url;
        this.title=title;
        Bundle args=new Bundle();
        args.putString("url",url);
        args.putString("title",title);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        url=getArguments().getString("url");
        title=getArguments().getString("title");

        ((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(title);
        View rootView=inflater.inflate(R.layout.layout_list, container,false);
        context=rootView.getContext();
        startAppAd = new StartAppAd(context);
        lvList=(ListView)rootView.findViewById(R.id.lvAll);
        layoutLoad=(LinearLayout)rootView.findViewById(R.id.layout_load);
        layoutAgain=(LinearLayout)rootView.findViewById(R.id.layoutLoadAgain);
        btLoad=(Button)rootView.findViewById(R.id.btLoadAgain);

        // Created here because it needs the view's context; it acts as the list footer.
        loadmore = new ProgressBar(context);

        Config();

        return rootView;
    }

    private void Config(){
        // The footer is added before setAdapter and is not selectable, so item clicks come only
        // from data rows, whose positions index arrList.
        lvList.addFooterView(loadmore, null, false);

        listAdapter=new ListAdapter(arrList,context);
        lvList.setAdapter(listAdapter);

        lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent iDe=new Intent(context,DetailActivity.class);
                iDe.putExtra("title",arrList.get(position).getTitle());
                iDe.putExtra("url",arrList.get(position).getUrl());
                startActivity(iDe);

                Random generator=new Random();
                int val=generator.nextInt(5);
                if(val==1){
                    startAppAd.showAd();
                    startAppAd.loadAd();
                }
                getActivity().overridePendingTransition(R.anim.right_in,R.anim.left_out);
            }
        });

        lvList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Adding 10 starts loading while about ten rows still remain: with first 30,
                // visible 8 and total 45, 48 > 45 triggers a load.
                int lastitem=firstVisibleItem+visibleItemCount+10;

                if(lastitem>totalItemCount){
                    // onScroll fires often, but executeOnExecutor runs onPreExecute at once, which
                    // clears loadFinish, so only one task starts per chance.
                    if(loadFinish){
                        load=new aLoad();
                        load.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            }
        });

        btLoad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                load=new aLoad();
                load.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                // Resets the counter so a manual retry gets the full set of automatic retries.
                numloadAgain=0;
            }
        });

        load=new aLoad();
        load.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling a running task prevents its onPostExecute from chaining a further page after
        // the view is gone.
        if (load != null && load.getStatus() == AsyncTask.Status.RUNNING) {
            load.cancel(true);
        }
    }

    private class aLoad extends AsyncTask<Void, Void, Boolean> {
        // Filled on the worker thread and handed to arrList on the main thread, so the shown
        // list changes only together with its notify.
        private ArrayList<ListModel> arrLoad = new ArrayList<ListModel>();

        @Override
        protected void onPreExecute() {

            loadFinish=false;
            layoutAgain.setVisibility(View.GONE);

            // The full-screen loading panel appears only before the first page; later pages rely
            // on the footer spinner.
            if(!loadOne){
                layoutLoad.setVisibility(View.VISIBLE);
            }

            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            jModel=new JsoupModel();
            Boolean b=false;
            try {
                // For example, a url ending in "/x" with numload 3 gives "/x?page=3"; this assumes
                // url has no query string of its own.
                String link=url+"?page="+numload;
                jModel.getList(arrLoad, link);
                b=jModel.isCheckLoad();
            } catch (Exception e) {
                // The exception leaves b false, so onPostExecute takes the retry path.
                e.printStackTrace();
            }

            return b;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            try {

                layoutLoad.setVisibility(View.GONE);
                layoutAgain.setVisibility(View.GONE);

                if(result){
                    loadOne=true;
                    arrList.addAll(arrLoad);
                    listAdapter.notifyDataSetChanged();
                    // A success resets the retry count, so each page gets its own set of retries.
                    numloadAgain=0;
                    numload++;

                    // With numLoadMax 3, a success on page 3 makes numload 4 and sets loadFinish.
                    // Each later scroll then loads one more page and sets loadFinish again.
                    if(numload<=numLoadMax){
                        loadFinish=false;
                        load=new aLoad();
                        load.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                    else{
                        loadFinish=true;
                    }
                }
                else{
                    if(numloadAgain<numLoadAgainMax){
                        numloadAgain++;
                        load=new aLoad();
                        load.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                    else{
                        // The retry panel appears only if no page ever loaded and the last result
                        // was not marked empty; otherwise a spent retry budget just removes the
                        // footer.
                        if(!loadOne){
                            if(!jModel.isCheckEmpty()){
                                layoutAgain.setVisibility(View.VISIBLE);
                            }
                        }
                        // The footer goes once retries are spent, whether or not earlier pages
                        // loaded, which also signals the end of the list.
                        lvList.removeFooterView(loadmore);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            super.onPostExecute(result);
        }

    }

}
