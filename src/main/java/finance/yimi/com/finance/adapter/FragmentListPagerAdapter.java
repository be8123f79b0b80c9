/*
 * Serves a fixed list of fragments to a pager by position, and the page count is the list's size.
 * The list is stored as passed, so it must not be null.
 */
package finance.yimi.com.finance.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

public class FragmentListPagerAdapter extends FragmentPagerAdapter {

    List<Fragment> fragments = null;

    public FragmentListPagerAdapter(FragmentManager fm, List<Fragment> fragList) {
        super(fm);
        fragments = fragList;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
