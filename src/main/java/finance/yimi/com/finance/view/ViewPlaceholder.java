/*
 * Declares an empty public class with no fields or methods.
 */
package finance.yimi.com.finance.view;

public class ViewPlaceholder {
}
