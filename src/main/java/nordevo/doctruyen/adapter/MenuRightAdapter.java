/*
 * Backs a searchable list of MenuRightModel titles. Two list fields start as the same list:
 * arrMenuR2 stays the full source that the filter searches, while arrMenuR is what getCount,
 * getItem and getView show. The Filter from getFilter compares titles and query after both go
 * through simplifyString, then publishes the matches into arrMenuR and refreshes the view.
 */
package nordevo.doctruyen.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import nordevo.doctruyen.R;
import nordevo.doctruyen.model.MenuRightModel;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.regex.Pattern;

@SuppressLint("NewApi")
public class MenuRightAdapter extends BaseAdapter implements Filterable {
    private Context context;
    private ArrayList<MenuRightModel> arrMenuR;
    /**
     * Full, unfiltered source list; filtering only reads it and never changes it.
     */
    private ArrayList<MenuRightModel> arrMenuR2;
    private MenuRightFilter menuFilter;

    public MenuRightAdapter(ArrayList<MenuRightModel> arrMenuR, Context context) {
        this.arrMenuR = arrMenuR;
        this.context = context;
        arrMenuR2 = arrMenuR;
    }


    @Override
    public Filter getFilter() {
        // Created lazily on the first call and reused for every later filter request.
        if (menuFilter == null) {
            menuFilter = new MenuRightFilter();
        }
        return menuFilter;
    }

    @SuppressWarnings("rawtypes")
    private class MenuRightFilter extends Filter {

        @SuppressWarnings("unchecked")
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            // A null or empty query publishes the source list object itself, so the shown list and
            // the source become the same list again.
            if (constraint != null && constraint.length() > 0) {
                ArrayList<MenuRightModel> arrMenuRFilter = new ArrayList<MenuRightModel>();
                for (int i = 0; i < arrMenuR2.size(); i++) {
                    // Matching is a substring test on simplified forms: query "nhan tam" becomes
                    // "nhantam" and matches the title "Đắc Nhân Tâm", which simplifies to
                    // "dacnhantam".
                    if (simplifyString(arrMenuR2.get(i).getTitle()).contains(
                            simplifyString(constraint.toString()))) {
                        MenuRightModel model = arrMenuR2.get(i);
                        arrMenuRFilter.add(model);
                    }
                }
                results.count = arrMenuRFilter.size();
                results.values = arrMenuRFilter;
            } else {
                results.count = arrMenuR2.size();
                results.values = arrMenuR2;
            }
            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint,
                                      FilterResults results) {
            // The Filter runs performFiltering on a worker thread and this method on the UI
            // thread, so the shown list is swapped and the view refreshed from the UI thread.
            arrMenuR = (ArrayList<MenuRightModel>) results.values;
            notifyDataSetChanged();

        }
    }

    /**
     * Decomposes letters with NFD and strips the combining marks, then maps Đ and đ, which have no
     * decomposition, to D and d, drops spaces and lowercases; "Đắc Nhân" gives "dacnhan".
     */
    public String simplifyString(String Tieng_viet) {
        String temp = Normalizer.normalize(Tieng_viet, Normalizer.Form.NFD);
        Pattern pattern = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");
        return pattern.matcher(temp).replaceAll("").replace("Đ", "D").replace("đ", "d").replace(" ", "").toLowerCase();
    }

    //trả về số lượng các phần tử list menu
    @Override
    public int getCount() {
        return arrMenuR.size();
    }

    //Lấy mục trong arrMenuR tại vị trí được chỉ định
    @Override
    public Object getItem(int position) {
        return arrMenuR.get(position);
    }

    //lấy id của vị trí đã chọn trong list
    @Override
    public long getItemId(int position) {
        return position;
    }

    //xét view
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.model_menu_right, null);
        }
        TextView tvMR = (TextView) convertView.findViewById(R.id.tvMR);

        //set dữ liệu cho tvMR
        tvMR.setText(arrMenuR.get(position).getTitle());

        return convertView;
    }
}
