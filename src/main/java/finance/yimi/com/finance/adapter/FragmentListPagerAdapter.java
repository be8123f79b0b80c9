package finance.yimi.com.finance.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.af;
import android.support.v4.app.ai;

import java.util.List;

/**
 * Pages come straight from the passed list, which is held by reference, not copied.
 */
public class FragmentListPagerAdapter extends ai {

    List<Fragment> fragments = null;

    public FragmentListPagerAdapter(af fm, List<Fragment> fragList) {
        super(fm);
        fragments = fragList;
    }

    @Override
    public Fragment a(int i) {
        return fragments.get(i);
    }

    @Override
    public int b() {
        return fragments.size();
    }
}
