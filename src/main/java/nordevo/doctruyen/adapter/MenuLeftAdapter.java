/*
 * Supplies list rows for MenuLeftModel entries, each shown as its title in an inflated
 * model_menu_left row. The constructor stores the caller's list itself, so later changes to it
 * appear once notifyDataSetChanged is called.
 */
package nordevo.doctruyen.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import nordevo.doctruyen.R;
import nordevo.doctruyen.model.MenuLeftModel;

import java.util.ArrayList;

public class MenuLeftAdapter extends BaseAdapter{


    private Context context;
    private ArrayList<MenuLeftModel> arrMenuL;

    public MenuLeftAdapter(ArrayList<MenuLeftModel> arrMenuL, Context context) {
        this.arrMenuL = arrMenuL;
        this.context = context;
    }

    @Override
    public int getCount() {
        return arrMenuL.size();
    }

    @Override
    public Object getItem(int position) {
        return arrMenuL.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row index doubles as the id, so ids follow list order rather than item identity.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only a missing convertView is inflated; a recycled row is reused and its title is
        // overwritten below either way.
        if(convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.model_menu_left, null);
        }
        TextView tvML = (TextView) convertView.findViewById(R.id.tvML);

        //set dữ liệu cho TextView
        tvML.setText(arrMenuL.get(position).getTitle());

        return convertView;
    }
}
