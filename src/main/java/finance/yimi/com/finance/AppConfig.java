/*
 * Compile-time constants for this release build: debug off, package name, an empty flavor, and the
 * version code and name.
 */
package finance.yimi.com.finance;

public final class AppConfig {
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";
	public static final String PACKAGE_NAME = "finance.yimi.com.finance";
	public static final String FLAVOR = "";
	public static final int VERSION_CODE = 2;
	public static final String VERSION_NAME = "1.0.1";
}
