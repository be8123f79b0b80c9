package finance.yimi.com.finance.upload;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import finance.yimi.com.finance.BasicActivity;
import finance.yimi.com.finance.R;
import finance.yimi.com.finance.utils.DialogUtils;
import finance.yimi.com.finance.utils.DownloadTracker;
import finance.yimi.com.finance.utils.FileDownloader;
import finance.yimi.com.finance.utils.FileUtils;

import java.io.File;

/**
 * 强制更新: shows the server's prompt (extra "prompt") and downloads the package at extra "url" into
 * the app's files directory, then hands it to the installer as MainActivity does. The old version
 * is not to be used any more, so back leaves the app instead of returning to it.
 */
public class UpdateActivity extends BasicActivity implements View.OnClickListener {

    private static final int MSG_DOWNLOAD_FAIL = 10;
    private static final int MSG_DOWNLOAD_SUCCESS = 11;

    private String updateUrl;
    private String downloadDir;
    private View updateButton;

    /**
     * The file name of the package: the last path segment of its url.
     */
    public static String getFileName(String url) {
        return FileUtils.getFileName(url);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.update_activity);
        setTitle("版本更新");
        updateUrl = getIntent().getStringExtra("url");
        downloadDir = getFilesDir().getAbsolutePath();
        ((TextView) findViewById(R.id.update_prompt)).setText(getIntent().getStringExtra("prompt"));
        updateButton = findViewById(R.id.update_button);
        updateButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        updateButton.setEnabled(false);
        DownloadTracker.getInstance(this).start();
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean done = new FileDownloader(UpdateActivity.this).downloadFile(updateUrl, downloadDir, getFileName(updateUrl), null);
                DownloadTracker.getInstance(UpdateActivity.this).stop();
                getHandler().sendEmptyMessage(done ? MSG_DOWNLOAD_SUCCESS : MSG_DOWNLOAD_FAIL);
            }
        }).start();
    }

    @Override
    protected void handlerMessage(Message message) {
        super.handlerMessage(message);
        if (message.what == MSG_DOWNLOAD_FAIL) {
            DialogUtils.showToast(this, "对不起，下载失败了！");
            updateButton.setEnabled(true);
        } else if (message.what == MSG_DOWNLOAD_SUCCESS) {
            installApk(downloadDir + "/" + getFileName(updateUrl));
        }
    }

    private void installApk(String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
        getApplication().startActivity(intent);
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public void onBackPressed() {
        finishAffinity();
    }
}
