/*
 * Turns a list of SearchModel, or of any subclass, into model_search rows that show each title as
 * plain text via Html.fromHtml. The wildcard type lets callers pass lists of subtypes, and the
 * adapter only reads from the list.
 */
package nordevo.doctruyen.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import nordevo.doctruyen.R;
import nordevo.doctruyen.model.SearchModel;

import java.util.ArrayList;

public class SearchAdapter extends BaseAdapter{

    private Context context;
    private ArrayList<? extends SearchModel> arrSearch;

    public SearchAdapter(ArrayList<? extends SearchModel> arrSearch, Context context) {
        this.arrSearch = arrSearch;
        this.context = context;
    }

    @Override
    public int getCount() {
        return arrSearch.size();
    }

    @Override
    public Object getItem(int position) {
        return arrSearch.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the id, so ids follow order rather than item identity.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only a missing convertView is inflated; recycled rows keep their view and get new text.
        if(convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.model_search, null);
        }
        TextView tvSearch = (TextView) convertView.findViewById(R.id.tvSearch);



        //set dữ liệu cho TextView
        tvSearch.setText(Html.fromHtml(arrSearch.get(position).getTitle()).toString());

        return convertView;
    }
}
