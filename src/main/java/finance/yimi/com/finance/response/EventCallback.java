/*
 * Single-method callback that receives an int event type through fire.
 */
package finance.yimi.com.finance.response;

public interface EventCallback {

    public void fire(int type);
}
