/*
 * Robolectric tests that drive the account screens the way a user does: typing into fields,
 * tapping views, reading toasts and the app's dialog, and following the Intents the app starts. A
 * screen the app launches is built by hand with open(), and a finished screen hands its result
 * back with back(), so each test chains screens in the order the app starts them. Each step that
 * talks to the server is followed by awaitReplies, and later() advances the main looper's clock,
 * which lets countdowns and delayed closes be checked second by second. Login state is read from
 * UserManager and MarsSdk, and several tests check both after a change.
 */
package finance.yimi.com.finance;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.quabevik.libmarsview.MarsSdk;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import finance.yimi.com.finance.account.BindIdcardActivity;
import finance.yimi.com.finance.account.FindPasswordActivity;
import finance.yimi.com.finance.account.LoginActivity;
import finance.yimi.com.finance.account.Regist2Activity;
import finance.yimi.com.finance.account.RegistActivity;
import finance.yimi.com.finance.activity.WebViewActivity;
import finance.yimi.com.finance.activity.service.AlbumActivity;
import finance.yimi.com.finance.activity.service.AlbumImageActivity;
import finance.yimi.com.finance.activity.service.account.ModifyPwdActivity;
import finance.yimi.com.finance.activity.service.account.ModifyTeleActivity;
import finance.yimi.com.finance.activity.service.account.UserActivity;
import finance.yimi.com.finance.module.ImageItem;
import finance.yimi.com.finance.utils.CustomizationJs;
import finance.yimi.com.finance.utils.UserManager;

/** The account jobs, from the 我 tab or the screen that starts them, against the local API server. */
public class AccountTest extends AppTest {
    /**
     * A number the server does not know yet, used for registering and as the target of a phone
     * change.
     */
    private static final String NEW_MOBILE = "13600136000";

    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    private static void tap(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String toast() {
        // The message is taken from the latest toast's view.
        return texts(ShadowToast.getLatestToast().getView()).get(0);
    }

    /** The message of the dialog showing, or null. */
    private static String dialog() {
        // A dismissed dialog gives null, so a call made after the OK tap reports no message.
        return latestDialog() != null && latestDialog().isShowing()
                ? ((TextView) latestDialog().findViewById(R.id.dialog_content)).getText().toString() : null;
    }

    private static void later(int seconds) {
        // Advances the main looper's clock so posted ticks and delayed work run: later(1) turns
        // the label from [60秒] into [59秒].
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Opens the screen the app started last, which must be of class cls. */
    private static <T extends Activity> T open(Class<T> cls) {
        Intent intent = nextStarted();
        // Fails at once if the app started a different screen than the test expects.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // The screen is built from the very Intent the app sent, so it receives that Intent's
        // extras.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Hands the result of the closed screen back to the screen that started it. */
    private static void back(Activity closed, Activity starter) {
        // Only a finished screen has a result to hand back.
        assertTrue(closed.isFinishing());
        // Robolectric matches the closed screen's Intent to the starter's startActivityForResult
        // call to find the request code; the result code and data then arrive in the starter's
        // onActivityResult.
        shadowOf(starter).receiveResult(closed.getIntent(), shadowOf(closed).getResultCode(), shadowOf(closed).getResultIntent());
        awaitReplies();
    }

    private static MainActivity main() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        awaitReplies();
        return main;
    }

    /** Logs in on the login screen: "登录成功", or the refusal the screen shows. */
    private static String logIn(String mobile, String password) {
        return logIn(Robolectric.buildActivity(LoginActivity.class).setup().get(), mobile, password);
    }

    private static String logIn(LoginActivity login, String mobile, String password) {
        type(login, R.id.login_username, mobile);
        type(login, R.id.login_password, password);
        tap(login, R.id.login);
        awaitReplies();
        // A successful login finishes the screen and shows a toast, while a refusal leaves it open
        // with a dialog, so the screen's state decides which message is returned.
        return login.isFinishing() ? toast() : dialog();
    }

    @Test
    public void loginFromTheMineTab() {
        MainActivity main = main();
        // With nobody logged in, the phone field reads 登录 and acts as the way into the login
        // screen.
        assertEquals("登录", text(main, R.id.mine_phone));
        tap(main, R.id.mine_phone);
        LoginActivity login = open(LoginActivity.class);
        assertEquals("登录成功", logIn(login, MOBILE, PASSWORD));
        assertEquals(MOBILE, UserManager.getInstance().getUser(app()).getUserName());
        // The main screen changes only once the login result is handed back.
        back(login, main);
        assertEquals(MOBILE, text(main, R.id.mine_phone));
        // A fresh login has no ID card bound yet.
        assertEquals("未绑定", text(main, R.id.mine_idcard_state));
    }

    @Test
    public void inputChecksShowTheirMessages() {
        RegistActivity regist = Robolectric.buildActivity(RegistActivity.class).setup().get();
        // Ten digits, one short of a phone number, so the number check fails.
        type(regist, R.id.regist_username, "1360013600");
        type(regist, R.id.regist_code, "123456");
        tap(regist, R.id.regist_next);
        assertEquals("请输入正确的手机号及验证码", dialog());
        Regist2Activity regist2 = Robolectric.buildActivity(Regist2Activity.class).setup().get();
        // Five characters, one below the 6-16 range.
        type(regist2, R.id.regist_code, "12345");
        tap(regist2, R.id.regist_finish);
        assertEquals("密码必须是6-16位", dialog());
        latestDialog().findViewById(R.id.dialog_id_ok).performClick();
        // Confirming the dialog clears the password field.
        assertEquals("", text(regist2, R.id.regist_code));
        FindPasswordActivity find = Robolectric.buildActivity(FindPasswordActivity.class).setup().get();
        type(find, R.id.find_username, MOBILE);
        type(find, R.id.find_code, "123456");
        // Seventeen characters, one above the range.
        type(find, R.id.find_pwd, "12345678901234567");
        tap(find, R.id.find_button);
        assertEquals("密码必须是6-16位", dialog());
        ModifyPwdActivity pwd = Robolectric.buildActivity(ModifyPwdActivity.class).setup().get();
        type(pwd, R.id.modify_pwd_current, "12345");
        type(pwd, R.id.modify_pwd, "newpass1");
        type(pwd, R.id.modify_pwd_confirm, "newpass2");
        tap(pwd, R.id.modify_pwd_btn);
        // This screen's message uses ~ where the others use -.
        assertEquals("密码必须是6~16位", dialog());
        type(pwd, R.id.modify_pwd_current, PASSWORD);
        tap(pwd, R.id.modify_pwd_btn);
        // With a valid current password, the check moves on to the mismatch between the two new
        // ones.
        assertEquals("两次密码输入不一致，请重新输入", dialog());
        latestDialog().findViewById(R.id.dialog_id_ok).performClick();
        // After a mismatch, both new-password fields are emptied.
        assertEquals(Arrays.asList("", ""), Arrays.asList(text(pwd, R.id.modify_pwd), text(pwd, R.id.modify_pwd_confirm)));
        ModifyTeleActivity tele = Robolectric.buildActivity(ModifyTeleActivity.class).setup().get();
        type(tele, R.id.modify_tele, "1360013600");
        type(tele, R.id.modify_code, "123456");
        tap(tele, R.id.modify_tele_btn);
        assertEquals("必须为正确的手机号码", dialog());
        BindIdcardActivity bind = Robolectric.buildActivity(BindIdcardActivity.class).setup().get();
        // Seventeen characters keep submit disabled; an eighteenth enables it, with X accepted as
        // the last character.
        type(bind, R.id.id_card, "11010519491231002");
        assertFalse(bind.findViewById(R.id.submit_button).isEnabled());
        type(bind, R.id.id_card, "11010519491231002X");
        assertTrue(bind.findViewById(R.id.submit_button).isEnabled());
    }

    @Test
    public void registerWithACodeThenLogIn() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        tap(login, R.id.login_to_register);
        awaitReplies();
        RegistActivity regist = open(RegistActivity.class);
        type(regist, R.id.regist_username, MOBILE);
        tap(regist, R.id.regist_codeButton);
        awaitReplies();
        // The code button checks the number with the server first; an already registered number
        // gets a toast instead of a code.
        assertEquals("该手机号已注册", toast());
        type(regist, R.id.regist_username, NEW_MOBILE);
        TextView send = regist.findViewById(R.id.regist_codeButton);
        send.performClick();
        awaitReplies();
        // The countdown starts at 60 seconds, and the button stays disabled until it ends.
        assertEquals("发送验证码[60秒]", send.getText().toString());
        later(1);
        assertEquals("发送验证码[59秒]", send.getText().toString());
        assertFalse(send.isEnabled());
        // Sixty more seconds restore both the plain label and the enabled state.
        later(60);
        assertEquals("发送验证码", send.getText().toString());
        assertTrue(send.isEnabled());
        // server.smsCode reads the code the server issued for that number; its second argument
        // differs per flow: 0 here, 3 for a password reset and 2 for a phone change.
        type(regist, R.id.regist_code, server.smsCode(NEW_MOBILE, "0"));
        // The agreement box starts checked, since one tap is enough to make the next step refuse
        // with 请同意用户使用协议.
        tap(regist, R.id.regist_agree);
        tap(regist, R.id.regist_next);
        assertEquals("请同意用户使用协议", toast());
        tap(regist, R.id.regist_agree);
        tap(regist, R.id.regist_next);
        awaitReplies();
        Regist2Activity regist2 = open(Regist2Activity.class);
        // On the second register screen, regist_code is the password field, as the 6-16 message in
        // the input-check test shows.
        type(regist2, R.id.regist_code, "newpass1");
        tap(regist2, R.id.regist_finish);
        awaitReplies();
        assertEquals("注册成功！", toast());
        // back() requires the screen to be finishing, which happens only after the clock has moved
        // on.
        later(1);
        back(regist2, regist);
        back(regist, login);
        // The registered number comes back to the login screen already filled in.
        assertEquals(NEW_MOBILE, text(login, R.id.login_username));
        assertEquals("登录成功", logIn(NEW_MOBILE, "newpass1"));
    }

    @Test
    public void findPasswordThenOnlyTheNewOneLogsIn() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        tap(login, R.id.login_forget_password);
        awaitReplies();
        FindPasswordActivity find = open(FindPasswordActivity.class);
        type(find, R.id.find_username, MOBILE);
        TextView send = find.findViewById(R.id.find_codeButton);
        send.performClick();
        awaitReplies();
        assertEquals("发送验证码[60秒]", send.getText().toString());
        type(find, R.id.find_code, server.smsCode(MOBILE, "3"));
        type(find, R.id.find_pwd, "newpass1");
        tap(find, R.id.find_button);
        awaitReplies();
        assertEquals("找回密码成功！", toast());
        later(1);
        back(find, login);
        assertEquals(MOBILE, text(login, R.id.login_username));
        // After the reset, the old password is refused and only the new one logs in.
        assertEquals("账号或密码错误", logIn(MOBILE, PASSWORD));
        assertEquals("登录成功", logIn(MOBILE, "newpass1"));
    }

    @Test
    public void bindIdCardFromTheMineTab() {
        login(MOBILE, PASSWORD);
        MainActivity main = main();
        assertEquals("未绑定", text(main, R.id.mine_idcard_state));
        tap(main, R.id.mine_idcard);
        awaitReplies();
        BindIdcardActivity bind = open(BindIdcardActivity.class);
        // An 18-character number is accepted by the field but refused on submit with a format
        // message; only the X-ending one binds.
        type(bind, R.id.id_card, "110105194912310021");
        tap(bind, R.id.submit_button);
        awaitReplies();
        assertEquals("身份证号码格式不正确", toast());
        type(bind, R.id.id_card, "11010519491231002X");
        tap(bind, R.id.submit_button);
        awaitReplies();
        assertEquals("绑定成功！", toast());
        later(1);
        back(bind, main);
        // The bound number is shown masked: the first four and the last four characters, with ten
        // stars between them.
        assertEquals("1101**********002X", text(main, R.id.mine_idcard_state));
    }

    @Test
    public void changePhoneFromMyInfo() {
        login(MOBILE, PASSWORD);
        UserActivity user = Robolectric.buildActivity(UserActivity.class).setup().get();
        assertEquals(MOBILE, text(user, R.id.mine_tele));
        tap(user, R.id.mine_tele);
        awaitReplies();
        ModifyTeleActivity tele = open(ModifyTeleActivity.class);
        type(tele, R.id.modify_tele, NEW_MOBILE);
        TextView send = tele.findViewById(R.id.modify_codeButton);
        send.performClick();
        awaitReplies();
        assertEquals("发送验证码[60秒]", send.getText().toString());
        type(tele, R.id.modify_code, server.smsCode(NEW_MOBILE, "2"));
        tap(tele, R.id.modify_tele_btn);
        awaitReplies();
        assertEquals("更改手机号成功！", toast());
        later(1);
        back(tele, user);
        assertEquals(NEW_MOBILE, text(user, R.id.mine_tele));
        // The old number is no longer known to the server, and the password carries over to the
        // new number.
        assertEquals("该手机号未注册", logIn(MOBILE, PASSWORD));
        assertEquals("登录成功", logIn(NEW_MOBILE, PASSWORD));
    }

    @Test
    public void aWebPageOpensChangePhoneReadyToSendACode() {
        login(MOBILE, PASSWORD);
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class,
                new Intent().putExtra(WebViewActivity.EXTRA_URL_KEY, "pages/jsp/xstLicense.html")).setup().get();
        // The bridge object is read from the screen's private jsBridge field and called directly,
        // as the page's script would call it.
        ReflectionHelpers.<CustomizationJs>getField(web, "jsBridge").bindMobile("7");
        awaitReplies();
        ModifyTeleActivity tele = open(ModifyTeleActivity.class);
        type(tele, R.id.modify_tele, NEW_MOBILE);
        tap(tele, R.id.modify_codeButton);
        awaitReplies();
        // The code request reached the server under the phone-change flow (2), so the screen
        // opened in the mode that can send a code.
        assertNotNull(server.smsCode(NEW_MOBILE, "2"));
    }

    @Test
    public void changePasswordFromMyInfo() {
        login(MOBILE, PASSWORD);
        UserActivity user = Robolectric.buildActivity(UserActivity.class).setup().get();
        tap(user, R.id.mine_pwd);
        ModifyPwdActivity pwd = open(ModifyPwdActivity.class);
        type(pwd, R.id.modify_pwd_current, "wrong123");
        type(pwd, R.id.modify_pwd, "newpass1");
        type(pwd, R.id.modify_pwd_confirm, "newpass1");
        tap(pwd, R.id.modify_pwd_btn);
        awaitReplies();
        // A wrong current password is refused in a dialog, and the current-password field is
        // cleared.
        assertEquals("当前密码错误", dialog());
        assertEquals("", text(pwd, R.id.modify_pwd_current));
        type(pwd, R.id.modify_pwd_current, PASSWORD);
        tap(pwd, R.id.modify_pwd_btn);
        awaitReplies();
        assertEquals("修改密码成功！", toast());
        later(1);
        back(pwd, user);
        assertEquals("登录成功", logIn(MOBILE, "newpass1"));
    }

    @Test
    public void myInfoAsksForTheCameraAndStorageOnAFirstOpen() {
        login(MOBILE, PASSWORD);
        UserActivity user = Robolectric.buildActivity(UserActivity.class).setup().get();
        // With nothing granted, opening the screen asks for both permissions, in this order.
        assertEquals(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Arrays.asList(shadowOf(user).getLastRequestedPermission().requestedPermissions));
    }

    /** My info with the storage mounted and the photo permissions granted: taps 头像, then menu item 0 (album) or 2 (camera). */
    private static UserActivity pickAvatar(int item) {
        login(MOBILE, PASSWORD);
        // Granting the permissions first means the menu acts at once instead of asking.
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        UserActivity user = Robolectric.buildActivity(UserActivity.class).setup().get();
        tap(user, R.id.mine_avatar_con);
        // item is an index into the children of the popup's popup_menu_item container.
        View menu = shadowOf(app()).getLatestPopupWindow().getContentView();
        ((ViewGroup) menu.findViewById(R.id.popup_menu_item)).getChildAt(item).performClick();
        return user;
    }

    /** Does the crop app's part (a 150×150 picture where it was told to write), then checks that picture became the avatar. */
    private static void cropAndUpload(UserActivity user) throws Exception {
        Intent crop = nextStarted();
        // The crop request must ask for a 150x150 result.
        assertEquals(Arrays.asList("com.android.camera.action.CROP", 150, 150),
                Arrays.asList(crop.getAction(), crop.getIntExtra("outputX", 0), crop.getIntExtra("outputY", 0)));
        // Writes the picture where the crop Intent's EXTRA_OUTPUT points, as the crop app would.
        File cropped = jpeg(new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 150, 150);
        Thread.sleep(1000); // the user takes a moment to crop
        // The result Intent is empty, so the screen has to read the picture from the output file.
        shadowOf(user).receiveResult(crop, Activity.RESULT_OK, new Intent());
        awaitReplies();
        String url = UserManager.getInstance().getUser(app()).getAvatar();
        // The avatar URL points at the test server, and the download must return exactly the bytes
        // written, so the upload sent the cropped file unchanged.
        assertTrue(url, url.startsWith(server.baseUrl()));
        try (InputStream in = new URL(url).openStream()) {
            assertArrayEquals(Files.readAllBytes(cropped.toPath()), in.readAllBytes());
        }
    }

    @Test
    public void avatarFromTheAlbumIsCroppedUploadedAndShown() throws Exception {
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.Media.DISPLAY_NAME, "a.jpg");
        row.put(MediaStore.Images.Media.RELATIVE_PATH, "DCIM/");
        // Inserting a MediaStore row yields a DATA path, and a real JPEG is written there so the
        // album finds an image.
        Uri photo = app().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        Cursor rows = app().getContentResolver().query(photo, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        rows.moveToFirst();
        jpeg(new File(rows.getString(0)), 600, 400);
        UserActivity user = pickAvatar(0);
        AlbumActivity album = open(AlbumActivity.class);
        ((GridView) album.findViewById(R.id.grid)).performItemClick(null, 0, 0);
        AlbumImageActivity images = open(AlbumImageActivity.class);
        ((GridView) images.findViewById(R.id.grid)).performItemClick(null, 0, 0);
        back(images, album);
        back(album, user);
        cropAndUpload(user);
        // A fresh screen loads the avatar of the stored user, which has the cropped width of 150.
        UserActivity again = Robolectric.buildActivity(UserActivity.class).setup().get();
        awaitReplies();
        Bitmap shown = ((BitmapDrawable) ((ImageView) again.findViewById(R.id.mine_avatar)).getDrawable()).getBitmap();
        assertEquals(150, shown.getWidth());
    }

    @Test
    public void avatarFromTheCameraIsCroppedAndUploaded() throws Exception {
        UserActivity user = pickAvatar(2);
        Intent camera = nextStarted();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera returns no data, and the flow still reaches the crop step.
        shadowOf(user).receiveResult(camera, Activity.RESULT_OK, null);
        cropAndUpload(user);
    }

    @Test
    public void aPictureRebuiltWhileTheAlbumFlingsShowsOnceItStops() throws Exception {
        String photo = jpeg(new File(app().getCacheDir(), "a.jpg"), 600, 400).getPath();
        ArrayList<ImageItem> pictures = new ArrayList<>();
        // Forty copies of one picture, enough for the grid to have rows off screen.
        for (int i = 0; i < 40; i++) {
            pictures.add(new ImageItem(photo, ""));
        }
        Intent album = new Intent().putParcelableArrayListExtra(AlbumImageActivity.EXTRA_BUNDLE_DATA, pictures)
                .putExtra(AlbumImageActivity.EXTRA_MAX_SELECT, 1).putExtra(AlbumImageActivity.EXTRA_DIRECT_COMPLETE, true);
        // Only create() runs here, so the fling state can be set before the grid is first laid
        // out.
        ActivityController<AlbumImageActivity> screen = Robolectric.buildActivity(AlbumImageActivity.class, album).create();
        GridView grid = screen.get().findViewById(R.id.grid);
        AbsListView.OnScrollListener scroll = shadowOf(grid).getOnScrollListener();
        // Entering a fling before the first layout means the first rows are bound while the grid
        // is flinging.
        scroll.onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_FLING);
        screen.start().resume().visible();
        // the first rows scroll out and back in
        grid.scrollListBy(grid.getHeight());
        grid.scrollListBy(-grid.getHeight());
        scroll.onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        ImageView first = grid.getChildAt(0).findViewById(R.id.img);
        // Once the grid is idle, the first cell must show the picture decoded to 150 wide, even
        // though it was rebuilt during the fling.
        waitFor("the first picture", () -> first.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) first.getDrawable()).getBitmap().getWidth() == 150);
    }

    private static File jpeg(File file, int width, int height) throws Exception {
        // Creates any missing folders, so any path can be written.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A blank bitmap is enough, because the tests compare sizes and bytes, not content.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    @Test
    public void logoutFromMyInfoForgetsTheUser() {
        login(MOBILE, PASSWORD);
        MainActivity main = main();
        tap(main, R.id.mine_info);
        UserActivity user = open(UserActivity.class);
        // Opening the main screen has already handed the logged-in user to the SDK.
        assertTrue(MarsSdk.getUserInfo().has("userId"));
        tap(user, R.id.logout);
        awaitReplies();
        // Logout clears the stored user and the SDK's user in the same step.
        assertEquals(null, UserManager.getInstance().getUser(app()));
        assertFalse(MarsSdk.getUserInfo().has("userId"));
        back(user, main);
        assertEquals("登录", text(main, R.id.mine_phone));
    }

    @Test
    public void theAlbumShowsItsPictureAndLetsGoOfTheFile() throws Exception {
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.Media.DISPLAY_NAME, "b.jpg");
        row.put(MediaStore.Images.Media.RELATIVE_PATH, "DCIM/");
        Uri photo = app().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        File file;
        // The test's own cursor is closed, so the final check sees only what the album keeps open.
        try (Cursor rows = app().getContentResolver().query(photo, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            rows.moveToFirst();
            file = jpeg(new File(rows.getString(0)), 600, 400);
        }
        pickAvatar(0);
        GridView albums = open(AlbumActivity.class).findViewById(R.id.grid);
        waitFor("the album's picture", () -> albums.getChildCount() > 0
                && ((ImageView) albums.getChildAt(0).findViewById(R.id.img)).getDrawable() instanceof BitmapDrawable);
        // After the picture has shown, nothing may still hold the picture's folder open.
        waitFor("the album to let go of its pictures", () -> !isOpen(file.getParentFile()));
    }
}
