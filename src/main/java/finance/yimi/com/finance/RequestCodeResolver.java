/*
 * Contract that turns a class's simple name into an int request code.
 */
package finance.yimi.com.finance;

public abstract interface RequestCodeResolver {
	public abstract int resolve(String simpleClassName);
}
