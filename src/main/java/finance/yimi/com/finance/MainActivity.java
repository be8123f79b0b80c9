/*
 * Hosts the app's two main pages in a ViewPager kept in step with a bottom navigation bar, and
 * runs start-up checks when created. onCreate starts location, builds the bar and pages, verifies
 * any stored session and asks the server whether a newer build exists. The session check ORs a bit
 * into statusFlags, which isReady reads. An offered update is either handed to UpdateActivity or
 * downloaded on a background thread, whose result comes back through updateHandler to install the
 * package. A broadcast receiver registered in onCreate and removed in onDestroy lets other code
 * switch pages.
 */
package finance.yimi.com.finance;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.android.volley.VolleyError;
import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.ashokvarma.bottomnavigation.BottomNavigationItem;
import com.quabevik.libmarsview.MarsSdk;

import finance.yimi.com.finance.adapter.FragmentListPagerAdapter;
import finance.yimi.com.finance.base.HomeFragment;
import finance.yimi.com.finance.base.MineFragment;
import finance.yimi.com.finance.config.ApiUrls;
import finance.yimi.com.finance.config.VolleyErrorListener;
import finance.yimi.com.finance.module.User;
import finance.yimi.com.finance.response.BaseJsonResponseHandler;
import finance.yimi.com.finance.service.LocationHelper;
import finance.yimi.com.finance.crypto.SignUtils;
import finance.yimi.com.finance.upload.UpdateActivity;
import finance.yimi.com.finance.utils.CommonUtils;
import finance.yimi.com.finance.utils.DialogUtils;
import finance.yimi.com.finance.utils.DownloadTracker;
import finance.yimi.com.finance.utils.FileDownloader;
import finance.yimi.com.finance.utils.MarsInfoBuilder;
import finance.yimi.com.finance.utils.SettingsStore;
import finance.yimi.com.finance.utils.UserCallback;
import finance.yimi.com.finance.utils.UserManager;
import finance.yimi.com.finance.utils.VolleyHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Implementing the page-change listener lets swipes move the bar's selection; the other direction
 * is wired in initBottomBar.
 */
public class MainActivity extends BasicActivity implements ViewPager.OnPageChangeListener {
  /**
   * 分别表示底部的ViewPager控件，和底部BottomTab列表，即tab列表所对应的放在ViewPager上的Fragment列表
   */
  private ViewPager viewPager;
  /**
   * Its item order must match the fragment order in initPages: position 0 is home and 1 is mine.
   */
  private BottomNavigationBar bottomNavigationBar;
  /**
   * Filled once in initPages; its indices are the pager positions used by the tab listener and the
   * receiver.
   */
  private List<Fragment> fragments;
  /**
   * The bit for "session check finished"; isReady compares statusFlags against it.
   */
  final int flagSessionChecked = 1;
  /**
   * Bitmask of finished start-up steps, grown only by addStatusFlag with OR, so setting the same
   * bit twice changes nothing.
   */
  int statusFlags =0;
  /**
   * The bit every checkSession outcome reports; it equals flagSessionChecked, so one report is
   * enough for isReady.
   */
  int defaultFlag = flagSessionChecked;
  /**
   * 更新版本的相关变量
   */
  private String updateUrl = null;
  /**
   * Set only when the user accepts an optional update; the download thread reads it with updateUrl
   * and downloadDir, all assigned just before that thread starts.
   */
  private FileDownloader downloader = null;
  private String downloadDir = null;
  /**
   * Message codes the download thread posts to updateHandler: 1 means the file was written, 0
   * means the download failed.
   */
  private int downloadSuccessWhat = 1;
  private int downloadFailWhat = 0;
  /**
   * Built while the activity is constructed, so handleMessage runs on that thread, letting the
   * worker hand its result back for the toast, finish or install.
   */
  private Handler updateHandler = new Handler(){
    @Override
    public void handleMessage(Message msg) {
      // A failed optional download shows a toast and then closes this activity.
      if (msg.what == downloadFailWhat) {
        DialogUtils.showToast(MainActivity.this, "对不起，下载失败了！");
        finish();
      } else if (msg.what == downloadSuccessWhat) {
        // Rebuilds the path the thread wrote to: the app files directory plus the file name
        // UpdateActivity derives from the URL.
        installApk(downloadDir + "/" + UpdateActivity.getFileName(updateUrl));
      }
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
    // Location starts here and is stopped in onDestroy; the two network checks below only post
    // requests and report back through their callbacks.
    initService();
    initBottomBar();
    initPages();
    checkSession();
    checkUpdate();
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction("finance.yimi.com.finance.config.NumNotification.Mine");
    intentFilter.addAction("finance.yimi.com.finance.config.NumNotification.Service");
    // Lets other components switch pages by broadcast; onDestroy unregisters it to match this
    // call.
    registerReceiver(tabSwitchReceiver, intentFilter);
  }
  /**
   * Reports the session-checked bit on each completion path: at once when no session is stored,
   * after the server reply, or on a network error, so a failed request cannot leave isReady false.
   */
  private void checkSession() {
    if (UserManager.getInstance().getSession(this) != null) {
      postRequest(ApiUrls.LOGIN_STATUS_SECONDARY_URL
        , VolleyHelper.wrapJsonListener(new BaseJsonResponseHandler() {
          @Override
          public Context getContext() {
            return MainActivity.this;
          }

          @Override
          public void onResult(JSONObject jsonObject, int errorCode, int errorLevel) {
            super.onResult(jsonObject, errorCode, errorLevel);
            String status = jsonObject.optString("result");
            // Only a 200 reply whose result is one of these two status values triggers a user
            // refresh; the flag below is set right away anyway, and the refresh callback setting
            // it again is harmless because of the OR.
            if (200 == errorCode
                && ("ng1".equals(status)
                || "ng2".equals(status))) {
              UserManager.getInstance().refreshUser(getContext(), new UserCallback() {
                @Override
                public void process(User user) {
                  addStatusFlag(defaultFlag);
                }
              });
            }
            addStatusFlag(defaultFlag);
          }
        }), new VolleyErrorListener(){
          @Override
          public void onErrorResponse(VolleyError volleyError) {
            addStatusFlag(defaultFlag);
            super.onErrorResponse(volleyError);
          }
        });
    } else {
      addStatusFlag(defaultFlag);
    }
  }
  /**
   * Sends platform "0" and the installed version name. A non-blank update_url means an update:
   * force_update "1" opens UpdateActivity, any other value offers an optional dialog. A blank URL
   * records that no update was offered and when the check ran.
   */
  private void checkUpdate() {
    // Used if the package lookup throws, so the request is still sent.
    String versionName = "unknow";
    PackageManager packageManager = this.getPackageManager();
    try {
      versionName  = packageManager.getPackageInfo(getPackageName(), 0).versionName;
    } catch (Exception e) {}
    postRequest(ApiUrls.FORCE_UPDATE_URL,
      VolleyHelper.wrapJsonListener(new BaseJsonResponseHandler() {
        @Override
        public Context getContext() {
          return MainActivity.this;
        }
        @Override
        public void onResult(JSONObject jsonObject, int errorCode, int errorLevel) {
          super.onResult(jsonObject, errorCode, errorLevel);
          final String comments = jsonObject.optString("comments", "");
          final String updateUrl = jsonObject.optString("update_url", "");
          final String forceVersion = jsonObject.optString("force_version", "");
          final String forceUpdate = jsonObject.optString("force_update", "");
          if (!CommonUtils.isBlank(updateUrl)) {
            // Marks that an update was offered; the else branch stores false and stamps last_check
            // in epoch milliseconds.
            SettingsStore.getInstance(getApplicationContext()).putBoolean("last_version", true);
            if (forceUpdate.equals("1")) {
              Bundle bundle = new Bundle();
              bundle.putString("prompt", comments);
              bundle.putString("url", updateUrl);
              startActivityWithExtras(UpdateActivity.class, bundle);
            } else {
              // 第一行为标题，其余为更新内容
              int index = comments.indexOf("\n");
              // Splits at the first newline only: "v1.0.2\nFix A\nFix B\n" gives title "v1.0.2"
              // and content "Fix A\nFix B" after trim; text with no newline becomes the whole
              // title with empty content.
              String updateTitle = index >= 0 ? comments.substring(0, index) : comments;
              String updateContent = index >= 0 ? comments.substring(index + 1).trim() : "";
              // The cancel listener is empty, so declining only closes the dialog and the app
              // keeps running.
              DialogUtils.showUpdateDialog(MainActivity.this,
                updateTitle,
                updateContent,
                getString(R.string.cancel),
                getString(R.string.update),
                new View.OnClickListener() {
                  @Override
                  public void onClick(View view) {}
                }, new View.OnClickListener() {
                  @Override
                  public void onClick(View view) {
                    // The fields are assigned before the thread starts, so the thread and later
                    // handleMessage use the same URL and directory.
                    DownloadTracker.getInstance(MainActivity.this).start();
                    MainActivity.this.updateUrl = updateUrl;
                    MainActivity.this.downloadDir = getFilesDir().getAbsolutePath();
                    MainActivity.this.downloader = new FileDownloader(MainActivity.this);
                    //下载指定url，指定目录，指定文件名的资源
                    new Thread(new Runnable() {
                      @Override
                      public void run() {
                        // Runs off the main thread because downloadFile returns only when done;
                        // the tracker is stopped on both outcomes before the result is posted
                        // back.
                        if (MainActivity.this.downloader.downloadFile(MainActivity.this.updateUrl, MainActivity.this.downloadDir
                                , UpdateActivity.getFileName(MainActivity.this.updateUrl), null)) {
                          DownloadTracker.getInstance(MainActivity.this).stop();
                          MainActivity.this.updateHandler.sendEmptyMessage(MainActivity.this.downloadSuccessWhat);
                        } else {
                          DownloadTracker.getInstance(MainActivity.this).stop();
                          MainActivity.this.updateHandler.sendEmptyMessage(MainActivity.this.downloadFailWhat);
                        }
                      }
                    }).start();
                  }
                });
            }
          } else {
            SettingsStore.getInstance(getApplicationContext()).putBoolean("last_version", false);
            SettingsStore.getInstance(getApplicationContext()).putLong("last_check", System.currentTimeMillis());
          }
        }
      }), new VolleyErrorListener(){
        @Override
        public void onErrorResponse(VolleyError volleyError) {
          super.onErrorResponse(volleyError);
        }
      }, "platform", "0", "version", versionName);
  }

  /**
   * Opens the downloaded file through a VIEW intent carrying the APK MIME type, then ends this
   * app's process right after the installer is launched.
   */
  private void installApk(String path) {
    Intent intent = new Intent("android.intent.action.VIEW");
    // NEW_TASK is needed because the intent is started from the application context, which is not
    // an activity.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.setAction(Intent.ACTION_VIEW);
    intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
    getApplication().startActivity(intent);
    android.os.Process.killProcess(android.os.Process.myPid());
  }

  /**
   * Bits are only ORed in; nothing clears statusFlags for the life of this activity.
   */
  void addStatusFlag(int status) {
    statusFlags = statusFlags | status;
  }

  /**
   * Left empty, so loading-state changes reported to this activity have no visible effect.
   */
  @Override
  public void setLoadingState(int loading) {

  }

  private void initService() {
    LocationHelper.getInstance().init(getApplication());
  }

  /**
   * Fragment order defines pager positions: home is 0 and mine is 1, matching the bar's items and
   * the receiver's targets.
   */
  private void initPages() {
    viewPager = (ViewPager) findViewById(R.id.viewPager);
    fragments = new ArrayList<Fragment>();
    fragments.add(new HomeFragment());
    fragments.add(new MineFragment());
    viewPager.setAdapter(new FragmentListPagerAdapter(getSupportFragmentManager(), fragments));
    viewPager.addOnPageChangeListener(this);
    viewPager.setCurrentItem(0);
    // For a stored user, signs channel, phone number and user id with the SDK key and passes the
    // lower-cased signature to MarsSdk; with no stored user this step is skipped.
    User user = UserManager.getInstance().getUser(this);
    if (user != null) {
      String userPhone = user.getUserName();
      String userId = user.getUserId();
      Map<String, String> params = new HashMap<String, String>();
      params.put("channel", MarsInfoBuilder.CHANNEL);
      params.put("phoneNumber", userPhone);
      params.put("userId", userId);
      MarsSdk.setUserInfo(userId, userPhone, SignUtils.sign(params, MarsInfoBuilder.SIGN_KEY).toLowerCase());
    }
  }

  /**
   * Tab taps move the pager and onPageSelected moves the tab, so either control keeps the other in
   * step.
   */
  private void initBottomBar() {
    bottomNavigationBar = (BottomNavigationBar) findViewById(R.id.bottom_navigation_bar);
    bottomNavigationBar.setTabSelectedListener(new BottomNavigationBar.OnTabSelectedListener() {
      @Override
      public void onTabSelected(int position) {
        //切换Fragment
        viewPager.setCurrentItem(position);
      }
      @Override
      public void onTabUnselected(int position) {
      }
      @Override
      public void onTabReselected(int position) {
      }
    });
    bottomNavigationBar.clearAll();
    bottomNavigationBar.setMode(BottomNavigationBar.MODE_FIXED);
    bottomNavigationBar.setBackgroundStyle(BottomNavigationBar.BACKGROUND_STYLE_STATIC);
    bottomNavigationBar.setBarBackgroundColor(R.color.app_white);
    BottomNavigationItem homeItem = new BottomNavigationItem(R.mipmap.ic_home_sel, "首页");
    homeItem.setInactiveIconResource(R.mipmap.ic_home);
    BottomNavigationItem mineItem = new BottomNavigationItem(R.mipmap.ic_mine_sel, "我");
    mineItem.setInactiveIconResource(R.mipmap.ic_mine);
    bottomNavigationBar.setInActiveColor(R.color.bottom_inactive);
    bottomNavigationBar.setActiveColor(R.color.bottom_active);
    // Adding home then mine makes tab positions equal pager positions; position 0 starts selected.
    bottomNavigationBar.addItem(homeItem).addItem(mineItem).setFirstSelectedPosition(0).initialise();
  }
  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Undoes the receiver registration and the location start made in onCreate.
    unregisterReceiver(tabSwitchReceiver);
    LocationHelper.getInstance().stopLocation();
  }
  /****
   * Methods Implements ViewPager.OnPageChangeListener
   */
  @Override
  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

  }
  /**
   * feedback received when a new page is fully selected
   */
  @Override
  public void onPageSelected(int position) {
    // Mirrors swipes onto the bar.
    bottomNavigationBar.selectTab(position);
  }
  @Override
  public void onPageScrollStateChanged(int state) {

  }

  /**
   * 定义一个内部的广播接收器
   */
  private BroadcastReceiver tabSwitchReceiver = new BroadcastReceiver() {
    // Only the two actions in the onCreate filter arrive here: the mine action shows page 1, the
    // service action shows page 0.
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (action.equals("finance.yimi.com.finance.config.NumNotification.Mine")) {
        viewPager.setCurrentItem(1);
      } else if (action.equals("finance.yimi.com.finance.config.NumNotification.Service")) {
        viewPager.setCurrentItem(0);
      }
    }
  };

  /**
   * 判断当前Activity是已经准备好
   */
  public boolean isReady() {
    // True once the session check has reported, whatever its result, since flagSessionChecked is
    // the only bit ever set.
    return statusFlags == (flagSessionChecked);
  }
}
