/*
 * Pages through a fixed array of fragments: page n is arrFragment[n] and the page count is the
 * array length, so the array's order sets the order of the tabs.
 */
package nordevo.doctruyen.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class TabAdapter extends FragmentPagerAdapter {

    private Fragment[] arrFragment;

    public TabAdapter(FragmentManager fm, Fragment[] arrFragment) {
        super(fm);
        this.arrFragment = arrFragment;
    }

    @Override
    public Fragment getItem(int position) {
        return arrFragment[position];
    }

    @Override
    public int getCount() {
        return arrFragment.length;
    }
}
