/*
 * Builds the push-message permission name by appending a fixed suffix to the app package name.
 */
package finance.yimi.com.finance;

public final class PermissionConfig {

  public static final class PushPermission {
    public static final String JPUSH_MESSAGE_PERMISSION = AppConfig.PACKAGE_NAME + ".permission.JPUSH_MESSAGE";
  }
}
