package finance.yimi.com.finance.view.pager;

/**
 * Implemented by pager adapters that map a page position to the item it shows.
 */
public interface PagerCallback {

    int getItemPosition(int position);
}
