/*
 * Walks the early-cashback (提前返现) flow reached from the home tab, under Robolectric against the
 * test server. It covers the flow list, the apply screen and the three upload steps: ID photos,
 * work photos and the bank card. It also covers the progress screen with its returns and
 * resubmissions, clocking on and off, the screen shown when the employer lacks the service, and
 * the photo viewer. Tests drive screens built by open and check both what the screens show and
 * what the server now holds, which ask reads back with the app's own request helper. Started
 * screens get their results by hand through receiveResult, photos are real JPEG files written with
 * ImageIO, and gestures are MotionEvents dispatched on the shadow clock.
 */
package finance.yimi.com.finance.activity.fanxian;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.RequestQueue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import finance.yimi.com.finance.AppTest;
import finance.yimi.com.finance.BasicActivity;
import finance.yimi.com.finance.MainActivity;
import finance.yimi.com.finance.R;
import finance.yimi.com.finance.SplashActivity;
import finance.yimi.com.finance.activity.ProvinceActivity;
import finance.yimi.com.finance.activity.WebViewActivity;
import finance.yimi.com.finance.activity.service.AlbumActivity;
import finance.yimi.com.finance.activity.zhouxin.ZhouxinApplySuccessActivity;
import finance.yimi.com.finance.adapter.FanxianItemAdapter;
import finance.yimi.com.finance.config.ApiUrls;
import finance.yimi.com.finance.config.MultipartRequest;
import finance.yimi.com.finance.config.RequestQueueHolder;
import finance.yimi.com.finance.module.ImageItem;
import finance.yimi.com.finance.utils.BasicConfigManager;
import finance.yimi.com.finance.utils.PhotoUtils;
import finance.yimi.com.finance.utils.VolleyHelper;
import finance.yimi.com.finance.view.PicActivity;
import finance.yimi.com.finance.view.PicPagerAdapter;

/** 提前返现 from the 首页 tab: the list, apply, the three steps, progress, punch, the photo viewer. */
public class FanxianTest extends AppTest {

    @Before
    public void device() {
        // Granted before every test, since the tests reach the camera, stored files and the last
        // known location.
        shadowOf(app()).grantPermissions(CAMERA, WRITE_EXTERNAL_STORAGE, ACCESS_FINE_LOCATION);
    }

    // ---- list (job 1) ----

    @Test
    public void homeOpensTheListWhoseFlowItemsRouteByStatusAndRefresh() throws Exception {
        login(MOBILE, PASSWORD);
        FanxianListActivity list = openList();
        // The list shows each flow under its company with amount and the action text for its
        // state.
        assertTrue(texts(list).containsAll(Arrays.asList("华东电子制造有限公司", "示例人力资源有限公司", "普工", "1600.00",
                "300.00", "入职满7天", "申请返现", "去打卡(0/1天)", "未到时间")));
        assertFalse(texts(list).contains("查看更多")); // no next page to load
        // The punch action opens the punch screen for flow 3012; an entry whose time has not come
        // starts nothing.
        tap(list, "去打卡(0/1天)");
        assertEquals("3012", started(FanxianPunchActivity.class).getStringExtra("pid"));
        tap(list, "未到时间");
        assertNull(nextStarted());
        list.findViewById(R.id.rightText1).performClick();
        // The help link opens the instruction page for category 8.
        assertTrue(started(WebViewActivity.class).getStringExtra(WebViewActivity.EXTRA_URL_KEY).endsWith("category=8"));
        tap(list, "申请返现");
        Intent toApply = started(FanxianActivity.class);
        assertEquals("3011", toApply.getStringExtra("pid"));
        // The application is made on a separate screen; handing a cancelled result back to the
        // list makes it reload and show the new loan as 审核中.
        apply("3011");
        shadowOf(list).receiveResult(toApply, Activity.RESULT_CANCELED, null);
        awaitReplies();
        tap(list, "审核中");
        assertEquals(server.loanIds(MOBILE).get(0), started(FanxianProcessActivity.class).getStringExtra("loan_id"));
        server.setLoanStatus(server.loanIds(MOBILE).get(0), 2, null);
        // MotionEvent actions 0, 2 and 1 are down, move and up: a finger from y 10 dragged to y
        // 600 and lifted pulls the list to refresh, after which status 2 shows as 审核通过.
        finger(list.findViewById(R.id.list), 0, 50, 10, 2, 50, 300, 2, 50, 600, 1, 50, 600); // pull to refresh
        awaitReplies();
        assertTrue(texts(list).contains("审核通过"));
    }

    @Test
    public void aListWithoutEntriesShowsTheEmptyView() {
        login("13900139000", PASSWORD);
        assertEquals(View.VISIBLE, open(FanxianListActivity.class, null).findViewById(R.id.no_item_container).getVisibility());
    }

    @Test
    public void recycledRowsShowOnlyTheirOwnEntry() throws Exception {
        login(MOBILE, PASSWORD);
        // Row 1 is drawn into the view returned for row 0, as list recycling would do.
        FanxianItemAdapter rows = new FanxianItemAdapter(open(FanxianListActivity.class, null), Arrays.asList(
                new JSONObject("{company_name:'甲',dispatch_name:'派遣甲',flow_list:[{amount:'300.00',status_content:'申请返现'}]}"),
                new JSONObject("{company_name:'乙',flow_list:[]}")));
        // The recycled row for a company with an empty flow list shows only its company and the
        // total label, none of row 0's dispatcher or flow texts.
        assertEquals(Arrays.asList("乙", "返现总额"), texts(rows.getView(1, rows.getView(0, null, null), null)));
    }

    // ---- apply (job 2) ----

    @Test
    public void applyNeedsTheAgreementAndTheConfirmDialogThenOpensStepOne() {
        login(MOBILE, PASSWORD);
        FanxianListActivity list = openList();
        tap(list, "申请返现");
        FanxianActivity screen = open(FanxianActivity.class, nextStarted());
        // The apply screen shows the cashback amount, its fee and the condition to apply.
        assertTrue(texts(screen).containsAll(Arrays.asList("300.00", "申请费用：6.00元", "入职满7天且在职即可申请提前返现300元")));
        View apply = screen.findViewById(R.id.money_apply);
        CheckBox agree = screen.findViewById(R.id.yimi_fanxian_check);
        agree.setChecked(false);
        apply.performClick();
        // Unticked, the button is disabled and no dialog opens: both halves of the OR must be
        // false.
        assertFalse(apply.isEnabled() || latestDialog() != null);
        agree.setChecked(true);
        apply.performClick();
        View dialog = latestDialog().getWindow().getDecorView();
        // The confirm text totals amount and fee: 300.00 + 6.00 = 306.00.
        assertTrue(texts(dialog).get(0).contains("共306.00元"));
        tap(dialog, "继续");
        awaitReplies();
        Intent stepOne = started(FanxianApplyActivity.class);
        assertEquals(server.loanIds(MOBILE), Arrays.asList(stepOne.getStringExtra("loan_id")));
        shadowOf(screen).receiveResult(stepOne, Activity.RESULT_CANCELED, null);
        awaitReplies();
        assertTrue(texts(screen).contains("0.00"));
    }

    // ---- steps I to III (jobs 3 to 5) ----

    @Test
    public void stepOneUploadsIdPhotoThumbnailsAndSendsTheServersPhotosAgain() throws Exception {
        login(MOBILE, PASSWORD);
        Intent toStepOne = apply("3011");
        String loanId = toStepOne.getStringExtra("loan_id");
        FanxianApplyActivity step = open(FanxianApplyActivity.class, toStepOne);
        View next = step.findViewById(R.id.zhouxin_apply);
        step.findViewById(R.id.card_front).performClick();
        album(step, 1);
        step.findViewById(R.id.card_back).performClick();
        album(step, 1);
        // After two album photos the next button is still disabled; the photo of the person
        // holding the card is required too.
        assertFalse(next.isEnabled());
        step.findViewById(R.id.card_id_hold).performClick();
        camera(step);
        next.performClick();
        awaitReplies();
        assertEquals(loanId, started(FanxianApplyIIActivity.class).getStringExtra("loan_id"));
        JSONObject sent = ask(ApiUrls.getPersonInfoUrl(), "loan_id", loanId);
        // Each 1600×1200 picture is sent at half size, and the camera photo is turned upright by
        // its EXIF tag: 800x600, 800x600 and 600x800.
        assertEquals("800x600 800x600 600x800", size(sent.optString("idcard_front")) + " "
                + size(sent.optString("idcard_back")) + " " + size(sent.optString("per_pic")));

        step = open(FanxianApplyActivity.class, toStepOne);
        assertEquals(800, ((ImageView) step.findViewById(R.id.card_front)).getDrawable().getIntrinsicWidth());
        step.findViewById(R.id.zhouxin_apply).performClick();
        awaitReplies();
        started(FanxianApplyIIActivity.class);
        JSONObject again = ask(ApiUrls.getPersonInfoUrl(), "loan_id", loanId);
        // With no new picture, the server's photos are sent again: the stored URL changes while
        // the size stays upright.
        assertNotEquals(sent.optString("per_pic"), again.optString("per_pic"));
        assertEquals("600x800", size(again.optString("per_pic")));
    }

    @Test
    public void stepTwoUploadsUpToFourWorkPhotosAndSendsTheServersPhotosAgain() throws Exception {
        login(MOBILE, PASSWORD);
        String loanId = apply("3011").getStringExtra("loan_id");
        Intent toStepTwo = stepTwo(loanId);
        FanxianApplyIIActivity step = open(FanxianApplyIIActivity.class, toStepTwo);
        GridView grid = step.findViewById(R.id.service_zhouxin_photos);
        View next = step.findViewById(R.id.zhouxin_apply);
        cell(grid, 0);
        // Three photos are picked from the album, which was asked to allow up to 4.
        assertEquals(4, album(step, 3).getIntExtra("MAX_SELECT", 0));
        cell(grid, 3);
        camera(step);
        // A camera photo added from cell 3 makes four photos, and the grid count stays 4, so no
        // cell for adding is left.
        assertEquals(4, grid.getCount());
        assertEquals(View.VISIBLE, grid.getChildAt(3).findViewById(R.id.micun_pub_photo_del).getVisibility());
        grid.getChildAt(1).findViewById(R.id.micun_pub_photo_del).performClick();
        // The first deletion is redrawn before the second click, so the second removes the photo
        // that moved into cell 1: 4 − 2 = 2 photos plus the add cell make 3.
        shadowOf(Looper.getMainLooper()).idle();
        grid.getChildAt(1).findViewById(R.id.micun_pub_photo_del).performClick();
        assertEquals(3, grid.getCount());
        cell(grid, 1);
        Intent viewer = started(PicActivity.class);
        assertEquals(1, viewer.getIntExtra("index", 0));
        // Cell 1 now holds the camera photo, so the viewer opens at index 1 with that photo's
        // thumbnail path.
        assertTrue(viewer.getStringArrayListExtra("pics").get(1).matches(".*/thumb_[0-9a-f]+_yimi_camera_.*"));
        next.performClick();
        awaitReplies();
        assertEquals(loanId, started(FanxianApplyIIIActivity.class).getStringExtra("loan_id"));
        List<String> sent = workPics(loanId);
        // The album photo is sent at 800x600 and the camera photo upright at 600x800.
        assertEquals(Arrays.asList("800x600", "600x800"), Arrays.asList(size(sent.get(0)), size(sent.get(1))));

        step = open(FanxianApplyIIActivity.class, toStepTwo);
        // Reopened, the grid holds the two server photos plus the add cell.
        assertEquals(3, ((GridView) step.findViewById(R.id.service_zhouxin_photos)).getCount());
        step.findViewById(R.id.zhouxin_apply).performClick();
        awaitReplies();
        started(FanxianApplyIIIActivity.class);
        List<String> again = workPics(loanId);
        assertNotEquals(sent, again);
        assertEquals("600x800", size(again.get(1)));
    }

    @Test
    public void stepOneShowsAndSendsEachPictureItselfAndKeepsOnePickedWhileTheServersLoads() throws Exception {
        login(MOBILE, PASSWORD);
        Intent toStepOne = apply("3011");
        String loanId = toStepOne.getStringExtra("loan_id"), dcim = Environment.getExternalStorageDirectory() + "/DCIM/";
        FanxianApplyActivity step = open(FanxianApplyActivity.class, toStepOne);
        step.findViewById(R.id.card_front).performClick();
        pick(step, dcim + "a/IMG_0001.jpg", 1600, 1200);
        step.findViewById(R.id.card_back).performClick();
        // Both files are called IMG_0001.jpg in different folders, so the screen must keep them
        // apart by path, not by name.
        pick(step, dcim + "b/IMG_0001.jpg", 1200, 1600); // another picture of the same name
        step.findViewById(R.id.card_id_hold).performClick();
        pick(step, dcim + "a/IMG_0002.jpg", 1600, 1200);
        // Each card shows its own picture at half size: 1600 wide gives 800, and 1200 wide gives
        // 600.
        assertEquals("800 600", width(step, R.id.card_front) + " " + width(step, R.id.card_back));
        step.findViewById(R.id.zhouxin_apply).performClick();
        awaitReplies();
        JSONObject sent = ask(ApiUrls.getPersonInfoUrl(), "loan_id", loanId);
        assertEquals("800x600 600x800", size(sent.optString("idcard_front")) + " " + size(sent.optString("idcard_back")));

        // opened again, the server's photos download; one picked meanwhile stays
        CountDownLatch answered = answers(1);
        synchronized (server) {
            step = Robolectric.buildActivity(FanxianApplyActivity.class, toStepOne).setup().get();
        }
        assertTrue(answered.await(10, TimeUnit.SECONDS));
        synchronized (server) {
            // Idling delivers the loan info, whose photo downloads are held by the lock, and the
            // user picks a new front photo before they are answered.
            shadowOf(Looper.getMainLooper()).idle(); // the loan info: the photos are asked for and wait
            step.findViewById(R.id.card_front).performClick();
            pick(step, dcim + "c/IMG_0003.jpg", 1200, 1600);
        }
        awaitReplies();
        // The photo picked meanwhile is 1200 wide, halved to 600, and it stays after the server's
        // 800-wide photo arrives.
        assertEquals(600, width(step, R.id.card_front));
    }

    @Test
    public void aCameraPhotoForStepOneArrivesAfterTheProcessWasGone() throws Exception {
        login(MOBILE, PASSWORD);
        Intent toStepOne = apply("3011");
        ActivityController<FanxianApplyActivity> step = Robolectric.buildActivity(FanxianApplyActivity.class, toStepOne).setup();
        awaitReplies();
        step.get().findViewById(R.id.card_id_hold).performClick();
        tap(popup(), "拍照");
        Intent camera = nextStarted();
        // The camera writes its output before the screen is destroyed with its saved state.
        jpeg(PhotoUtils.getInstance().getProtraitPath(), ExifInterface.ORIENTATION_ROTATE_90);
        Bundle saved = new Bundle();
        step.pause().saveInstanceState(saved).stop().destroy();
        // A fresh PhotoUtils replaces the singleton, so the recreated screen must find the photo
        // without the earlier instance's state.
        ReflectionHelpers.setStaticField(PhotoUtils.class, "INSTANCE", ReflectionHelpers.callConstructor(PhotoUtils.class));
        FanxianApplyActivity again = Robolectric.buildActivity(FanxianApplyActivity.class, toStepOne).setup(saved).get();
        awaitReplies();
        shadowOf(again).receiveResult(camera, Activity.RESULT_OK, null);
        // The result reaches the recreated screen, which shows the rotated photo halved: 1200 high
        // becomes 600 wide.
        assertEquals(600, width(again, R.id.card_id_hold));
    }

    @Test
    public void stepTwoRecreatedShowsTheServersWorkPhotosOnce() throws Exception {
        login(MOBILE, PASSWORD);
        Intent toStepTwo = stepTwo(apply("3011").getStringExtra("loan_id"));
        FanxianApplyIIActivity first = open(FanxianApplyIIActivity.class, toStepTwo);
        cell(first.findViewById(R.id.service_zhouxin_photos), 0);
        album(first, 2);
        first.findViewById(R.id.zhouxin_apply).performClick();
        awaitReplies();
        ActivityController<FanxianApplyIIActivity> step = Robolectric.buildActivity(FanxianApplyIIActivity.class, toStepTwo).setup();
        awaitReplies();
        // After recreate the grid must list the two server photos and the add cell once, not
        // append a second copy.
        step.recreate();
        awaitReplies();
        assertEquals(3, ((GridView) step.get().findViewById(R.id.service_zhouxin_photos)).getCount());
    }

    @Test
    public void stepThreeTakesTheBankCardAndTheChainClosesBackToTheList() {
        login(MOBILE, PASSWORD);
        String loanId = apply("3011").getStringExtra("loan_id");
        // The last argument chooses the step that 重新填写 opens: 1 opens step I, 2 step II and 3 step
        // III; with 0, as below, the progress offers 重新提交 instead.
        server.setLoanStatus(loanId, 3, "银行卡号有误", 3);
        FanxianListActivity list = openList();
        tap(list, "已退回");
        Intent toProgress = started(FanxianProcessActivity.class);
        FanxianProcessActivity progress = open(FanxianProcessActivity.class, toProgress);
        tap(progress, "重新填写");
        Intent toStepThree = started(FanxianApplyIIIActivity.class);
        FanxianApplyIIIActivity step = open(FanxianApplyIIIActivity.class, toStepThree);
        View submit = step.findViewById(R.id.wallet_submit);
        // Submit stays disabled until the region, card number and name are all filled in.
        assertFalse(submit.isEnabled());
        step.findViewById(R.id.card_address).performClick();
        // The region chooser answers with the province and city ids and names; the screen joins
        // the names for display.
        shadowOf(step).receiveResult(started(ProvinceActivity.class), BasicActivity.RESULT_SUCCESS, regionChoice("440000", "广东省", "440100", "广州市"));
        ((TextView) step.findViewById(R.id.card_number)).setText("6222021234567890123");
        ((TextView) step.findViewById(R.id.card_name)).setText("张三");
        assertTrue(texts(step).contains("广东省广州市"));
        submit.performClick();
        awaitReplies();
        Intent toSuccess = started(ZhouxinApplySuccessActivity.class);
        JSONObject card = ask(ApiUrls.getBankcardInfoUrl(), "loan_id", loanId);
        // The server stores the card number, both region ids and the holder's name.
        assertEquals("6222021234567890123 440000 440100 张三", card.optString("bc_number") + " " + card.optString("bc_province_id")
                + " " + card.optString("bc_city_id") + " " + card.optString("user_name"));

        ZhouxinApplySuccessActivity success = open(ZhouxinApplySuccessActivity.class, toSuccess);
        success.findViewById(R.id.leftButton1_container).performClick();
        // Each screen's result code is passed down the chain by hand, from the success screen to
        // step III to progress to the list, as Android would deliver it.
        shadowOf(step).receiveResult(toSuccess, shadowOf(success).getResultCode(), null);
        shadowOf(progress).receiveResult(toStepThree, shadowOf(step).getResultCode(), null);
        shadowOf(list).receiveResult(toProgress, shadowOf(progress).getResultCode(), null);
        awaitReplies();
        // The step and progress screens finish, and the list reloads showing the loan under
        // review.
        assertTrue(step.isFinishing() && progress.isFinishing());
        assertTrue(texts(list).contains("审核中"));
    }

    // ---- progress (job 6) ----

    @Test
    public void progressShowsTheStatusAndReappliesByNextPageAndPunchCheck() {
        login(MOBILE, PASSWORD);
        String loanId = apply("3011").getStringExtra("loan_id");
        FanxianListActivity list = openList();
        tap(list, "审核中");
        FanxianProcessActivity progress = open(FanxianProcessActivity.class, started(FanxianProcessActivity.class));
        // The picture for status 1 shows, and no 重新填写 is offered while the loan is under review.
        assertEquals(R.mipmap.money_fanxian_1, statusPicture(progress));
        assertTrue(texts(progress).containsAll(Arrays.asList("300.00", "6.00", "普工", "资料审核中，请耐心等待")));
        assertFalse(texts(progress).contains("重新填写"));

        server.setLoanStatus(loanId, 4, null);
        // At status 4 with a payback amount set, the progress shows the arrival time, the amount
        // and the bank card.
        server.setLoanPayback(loanId, "306.00");
        progress = open(FanxianProcessActivity.class, new Intent().putExtra("loan_id", loanId));
        assertEquals(R.mipmap.money_fanxian_4, statusPicture(progress));
        assertTrue(texts(progress).containsAll(Arrays.asList("到账时间", "306.00", "招商银行", "6225 8800 1234 5678")));

        server.setLoanStatus(loanId, 3, "身份证照片模糊", 1);
        progress = open(FanxianProcessActivity.class, new Intent().putExtra("loan_id", loanId));
        assertTrue(texts(progress).containsAll(Arrays.asList("退回原由", "身份证照片模糊")));
        tap(progress, "重新填写");
        assertEquals(loanId, started(FanxianApplyActivity.class).getStringExtra("loan_id"));
    }

    @Test
    public void aReturnedFlowWithoutPunchesIsResubmittedAsItIs() {
        login(MOBILE, PASSWORD);
        String loanId = apply("3011").getStringExtra("loan_id");
        // With step 0, 重新提交 sends the loan back as it is, and the server's status returns to 1.
        server.setLoanStatus(loanId, 3, "请核对", 0);
        tap(open(FanxianProcessActivity.class, new Intent().putExtra("loan_id", loanId)), "重新提交");
        awaitReplies();
        started(ZhouxinApplySuccessActivity.class);
        assertEquals(1, ask(ApiUrls.FINANCE_DETAIL_ALT_URL, "loan_id", loanId).optInt("status"));
    }

    @Test
    public void aReturnedFlowWithPunchesIsResubmittedAfterTheReminderAndOffersThePunch() {
        login(MOBILE, PASSWORD);
        FanxianPunchActivity punch = open(FanxianPunchActivity.class, new Intent().putExtra("pid", "3012"));
        // Clocking on and off first gives flow 3012 punches, which the resubmission below then
        // warns about.
        punch.findViewById(R.id.money_morning).performClick();
        awaitReplies();
        punch.findViewById(R.id.money_evening).performClick();
        awaitReplies();
        String loanId = apply("3012").getStringExtra("loan_id");
        server.setLoanStatus(loanId, 5, "出勤天数不足", 0);
        FanxianProcessActivity progress = open(FanxianProcessActivity.class, new Intent().putExtra("loan_id", loanId));
        // The punch button on the progress screen opens the punch screen for the loan's flow.
        progress.findViewById(R.id.money_zhouxin_punch).performClick();
        assertEquals("3012", started(FanxianPunchActivity.class).getStringExtra("pid"));
        tap(progress, "重新提交");
        // With punches, 重新提交 first shows the attendance reminder; 继续 then resubmits.
        View dialog = latestDialog().getWindow().getDecorView();
        assertEquals("你的出勤打卡天数一定要够哦，否则会导致退回耽误你的时间。", texts(dialog).get(0));
        tap(dialog, "继续");
        awaitReplies();
        started(ZhouxinApplySuccessActivity.class);
        assertEquals(1, ask(ApiUrls.FINANCE_DETAIL_ALT_URL, "loan_id", loanId).optInt("status"));
    }

    // ---- punch (job 7) ----

    @Test
    public void punchClocksOnAndOffWithTheLocationAndListsTheHistory() {
        login(MOBILE, PASSWORD);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLongitude(121.47);
        here.setLatitude(31.23);
        // Set as the last known GPS fix, this location is what the punch records.
        shadowOf(app().getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        FanxianListActivity list = openList();
        tap(list, "去打卡(0/1天)");
        Intent toPunch = started(FanxianPunchActivity.class);
        FanxianPunchActivity punch;
        // The tap on 上班 is made before check.json is answered; the screen must still work once the
        // reply arrives.
        synchronized (server) { // check.json is not answered yet
            punch = Robolectric.buildActivity(FanxianPunchActivity.class, toPunch).setup().get();
            punch.findViewById(R.id.money_morning).performClick();
        }
        awaitReplies();
        assertTrue(texts(punch).contains("华东电子制造有限公司"));
        punch.findViewById(R.id.money_morning).performClick();
        awaitReplies();
        assertEquals("[打卡成功]", texts(ShadowToast.getLatestToast().getView()).toString());
        punch.findViewById(R.id.money_morning).performClick();
        View dialog = latestDialog().getWindow().getDecorView();
        // A second clock-on on the same day asks first, since it overwrites the earlier record.
        assertEquals("今天已经打过上班卡，继续打卡会覆盖之前的上班卡记录哦！", texts(dialog).get(0));
        tap(dialog, "继续");
        awaitReplies();
        // Resetting the toasts makes the next latest toast the clock-off's own.
        ShadowToast.reset();
        punch.findViewById(R.id.money_evening).performClick();
        // Clocking off needs no confirmation: the earlier dialog is closed and no new one shows.
        assertFalse(latestDialog().isShowing());
        awaitReplies();
        assertEquals("[打卡成功]", texts(ShadowToast.getLatestToast().getView()).toString());

        punch.findViewById(R.id.rightText1).performClick();
        List<String> history = texts(open(FanxianPunchListActivity.class, started(FanxianPunchListActivity.class)));
        String company = "华东电子制造有限公司", where = "经度 121.47，纬度 31.23";
        // The day is listed once under its company, with two records carrying the location, the
        // later one being the clock-off.
        assertEquals(Arrays.asList(1, 2), Arrays.asList(Collections.frequency(history, company), Collections.frequency(history, where)));
        assertTrue(history.indexOf(company) < history.indexOf(where) && history.get(history.indexOf(where) - 1).endsWith(" 下班"));
        shadowOf(list).receiveResult(toPunch, Activity.RESULT_CANCELED, null);
        awaitReplies();
        // The list reloads after the punch screen returns and no longer shows 0 of 1 days.
        assertFalse(texts(list).contains("去打卡(0/1天)"));
    }

    // ---- no 返现 (job 8) ----

    @Test
    public void withoutCashbackTheSyncedTextShowsAndItsButtonRestartsTheApp() {
        login("13900139000", PASSWORD);
        // configMap is static and keeps texts from earlier tests, so it is emptied before
        // SplashActivity loads them from the server.
        BasicConfigManager.configMap.clear(); // texts an earlier run loaded
        Robolectric.buildActivity(SplashActivity.class).create().get().loadConfig();
        awaitReplies();
        // Takes the first-run guide intent off the queue, so the next started intent is the screen
        // opened from home.
        nextStarted(); // the first-run guide
        MainActivity main = open(MainActivity.class, null);
        main.findViewById(R.id.home_fanxian).performClick();
        awaitReplies();
        NoFanxianActivity screen = open(NoFanxianActivity.class, started(NoFanxianActivity.class));
        assertTrue(texts(screen).contains("你所在的企业暂未开通提前返现服务，开通后即可在此申请提前返现。"));
        screen.findViewById(R.id.money_apply).performClick();
        // Runs the queued main-looper work before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent restart = started(SplashActivity.class);
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    // ---- photo viewer (job 9) ----

    @Test
    public void workPhotosOpenInTheViewerWithDotsAndASavedCopyWhenAllowed() throws Exception {
        login(MOBILE, PASSWORD);
        String loanId = apply("3011").getStringExtra("loan_id");
        Intent toStepTwo = stepTwo(loanId);
        sendTwoWorkPhotos(toStepTwo);
        FanxianApplyIIActivity step = open(FanxianApplyIIActivity.class, toStepTwo);
        cell(step.findViewById(R.id.service_zhouxin_photos), 1);
        Intent toViewer = started(PicActivity.class);
        assertEquals(workPics(loanId), toViewer.getStringArrayListExtra("pics"));

        PicActivity viewer = open(PicActivity.class, toViewer);
        ViewGroup dots = viewer.findViewById(R.id.indicator);
        assertEquals(2, dots.getChildCount());
        // Two photos give two dots, and the one for the opened photo, index 1, is shown as
        // selected.
        assertEquals(R.mipmap.v4_2_2_pic_select, shadowOf(((ImageView) dots.getChildAt(1)).getDrawable()).getCreatedFromResId());
        // Without the save extra, the save button is hidden.
        assertEquals(View.GONE, viewer.findViewById(R.id.save).getVisibility());
        ViewPager pager = viewer.findViewById(R.id.pic_viewpager);
        View photo = ((PicPagerAdapter) pager.getAdapter()).getViews().get(1).findViewById(R.id.pic_detail_img);
        assertEquals(800, ((ImageView) photo).getDrawable().getIntrinsicWidth());
        // The first double tap zooms in, so the 300-pixel drag pans the photo and the pager stays
        // on page 1.
        finger(photo, 0, 100, 200, 1, 100, 200, 0, 100, 200, 1, 100, 200); // double tap: zoomed in, a drag pans the photo
        finger(pager, 0, 50, 200, 2, 150, 200, 2, 250, 200, 1, 350, 200);
        assertEquals(1, pager.getCurrentItem());
        // The second double tap restores the whole photo, so the same drag turns to page 0 and its
        // dot becomes selected.
        finger(photo, 0, 100, 200, 1, 100, 200, 0, 100, 200, 1, 100, 200); // the whole photo again: a drag turns the page
        finger(pager, 0, 50, 200, 2, 150, 200, 2, 250, 200, 1, 350, 200);
        assertEquals(0, pager.getCurrentItem());
        assertEquals(R.mipmap.v4_2_2_pic_select, shadowOf(((ImageView) dots.getChildAt(0)).getDrawable()).getCreatedFromResId());

        viewer = open(PicActivity.class, toViewer.putExtra("save", true));
        viewer.findViewById(R.id.save).performClick();
        // The save toast names the saved file's path; the saved copy has the full 800x600 size.
        String saved = texts(ShadowToast.getLatestToast().getView()).get(0).replace("图片保存到：", "");
        assertEquals("800x600", size(new File(saved).toURI().toString()));
    }

    // ---- helpers ----

    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // Every screen is set up fully and its first replies are awaited before tests touch it.
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        awaitReplies();
        return activity;
    }

    private static Intent started(Class<?> screen) {
        Intent intent = nextStarted();
        // Comparing class names, with null when nothing was started, makes a missing start fail as
        // an assertion rather than a NullPointerException.
        assertEquals(screen.getName(), intent == null ? null : intent.getComponent().getClassName());
        return intent;
    }

    /** 首页 → 提前返现, which the cashback function check opens. */
    private static FanxianListActivity openList() {
        // The home entry runs a function check first, and only its answer starts the list.
        open(MainActivity.class, null).findViewById(R.id.home_fanxian).performClick();
        awaitReplies();
        return open(FanxianListActivity.class, started(FanxianListActivity.class));
    }

    /** Applies for the flow on FanxianActivity (the agreement is ticked at first; 继续); returns the intent it opens step I with. */
    private static Intent apply(String pid) {
        // The agreement is ticked when the screen opens, so the helper goes straight to apply and
        // 继续.
        FanxianActivity screen = open(FanxianActivity.class, new Intent().putExtra("pid", pid));
        screen.findViewById(R.id.money_apply).performClick();
        tap(latestDialog().getWindow().getDecorView(), "继续");
        awaitReplies();
        return started(FanxianApplyActivity.class);
    }

    /** The operator returns the loan for its work photos; 重新填写 on its progress opens step II. */
    private static Intent stepTwo(String loanId) {
        // Status 3 with step 2 returns the loan for its work photos.
        server.setLoanStatus(loanId, 3, "请上传工作照片", 2);
        tap(open(FanxianProcessActivity.class, new Intent().putExtra("loan_id", loanId)), "重新填写");
        return started(FanxianApplyIIActivity.class);
    }

    private static List<String> workPics(String loanId) {
        // Each work_pic element is an object whose url field locates the stored photo.
        JSONArray pics = ask(ApiUrls.getWorkInfoUrl(), "loan_id", loanId).optJSONArray("work_pic");
        List<String> urls = new ArrayList<>();
        for (int i = 0; i < pics.length(); i++) {
            urls.add(pics.optJSONObject(i).optString("url"));
        }
        return urls;
    }

    /** The app's own request, to read what the server now holds. */
    private static JSONObject ask(String url, String... params) {
        JSONObject[] reply = {null};
        // params are passed on as key, value pairs; the reply is kept in an array so the lambda
        // can set it.
        VolleyHelper.requestJson(app(), url, response -> reply[0] = response, params);
        awaitReplies();
        return reply[0];
    }

    private static String size(String url) throws IOException {
        // ImageIO opens the URL itself, so the size is that of the file as stored.
        BufferedImage image = ImageIO.read(new URL(url));
        return image.getWidth() + "x" + image.getHeight();
    }

    /** Picks count new 1600×1200 photos in the album the popup opens, handed back as AlbumImageActivity does. */
    private static Intent album(Activity screen, int count) throws IOException {
        tap(popup(), "从相册选择");
        Intent album = started(AlbumActivity.class);
        ArrayList<ImageItem> picked = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Names from System.nanoTime make every picked photo a new file, so no pick reuses an
            // earlier one.
            picked.add(new ImageItem(jpeg(Environment.getExternalStorageDirectory() + "/DCIM/" + System.nanoTime() + ".jpg", 0), ""));
        }
        shadowOf(screen).receiveResult(album, BasicActivity.RESULT_SUCCESS, new Intent().putParcelableArrayListExtra("RESULT_DATA", picked));
        // Lets the screen finish handling the picked photos before the caller checks or taps
        // again.
        shadowOf(Looper.getMainLooper()).idle();
        return album;
    }

    /** 拍照 in the popup; the camera writes a 1600×1200 photo held sideways (EXIF: turn 90°) to its output. */
    private static void camera(Activity screen) throws IOException {
        tap(popup(), "拍照");
        Intent camera = nextStarted();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera's output path is the one PhotoUtils gives, so the screen finds the photo
        // there.
        jpeg(PhotoUtils.getInstance().getProtraitPath(), ExifInterface.ORIENTATION_ROTATE_90);
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String jpeg(String path, int orientation) throws IOException {
        new File(path).getParentFile().mkdirs();
        // A blank 1600×1200 JPEG; the orientation tag is written only when one is asked for, and 0
        // leaves the image untagged.
        ImageIO.write(new BufferedImage(1600, 1200, BufferedImage.TYPE_INT_RGB), "jpg", new File(path));
        if (orientation != 0) {
            ExifInterface exif = new ExifInterface(path);
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
            exif.saveAttributes();
        }
        return path;
    }

    /** Picks one new width×height photo at path in the album the popup opens. */
    private static void pick(Activity screen, String path, int width, int height) throws IOException {
        tap(popup(), "从相册选择");
        Intent album = started(AlbumActivity.class);
        new File(path).getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", new File(path));
        ArrayList<ImageItem> picked = new ArrayList<>(Arrays.asList(new ImageItem(path, "")));
        shadowOf(screen).receiveResult(album, BasicActivity.RESULT_SUCCESS, new Intent().putParcelableArrayListExtra("RESULT_DATA", picked));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int width(Activity screen, int id) {
        return ((ImageView) screen.findViewById(id)).getDrawable().getIntrinsicWidth();
    }

    /** A latch for the next count requests the server answers; their replies wait on the main looper until it runs. */
    private static CountDownLatch answers(int count) {
        CountDownLatch answered = new CountDownLatch(count);
        // The listener stays on the shared queue for the rest of the test and counts each reply as
        // it arrives from the network, before its delivery runs on the main looper.
        RequestQueueHolder.getRequestQueue(app()).addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_NETWORK_DISPATCH_FINISHED) {
                answered.countDown();
            }
        });
        return answered;
    }

    private static View popup() {
        return shadowOf(app()).getLatestPopupWindow().getContentView();
    }

    private static void cell(GridView grid, int position) {
        // The position is passed as the item id too.
        grid.performItemClick(grid.getChildAt(position), position, position);
    }

    private static int statusPicture(Activity progress) {
        return shadowOf(((ImageView) progress.findViewById(R.id.money_zhouxin_image)).getDrawable()).getCreatedFromResId();
    }

    /** A finger on the view: each triple is a MotionEvent action, x and y, 50 ms apart. */
    private static void finger(View view, int... steps) {
        // Every event of one gesture shares the down time, and the clock moves 50 ms before each
        // event.
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < steps.length; i += 3) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(50));
            view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), steps[i], steps[i + 1], steps[i + 2], 0));
        }
        // Runs whatever the gesture posted, such as a page settling or a refresh request.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tap(Activity screen, String text) {
        tap(screen.getWindow().getDecorView(), text);
    }

    /** Taps the shown view with this text, or the clickable view around it. */
    private static void tap(View root, String text) {
        assertTrue("no " + text, click(root, text));
    }

    private static boolean click(View v, String text) {
        // Hidden views and everything beneath them are skipped, so text on a view that is not
        // shown cannot be tapped.
        if (v.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            // A matched text view that takes no clicks passes the tap to its nearest clickable
            // ancestor.
            while (!v.isClickable() && v.getParent() instanceof View) {
                v = (View) v.getParent();
            }
            return v.performClick();
        }
        // The search is depth first in child order, and the first match ends it.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (click(((ViewGroup) v).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void stepTwoSendsNoEmptyPartsForPhotosWhoseCachedCopiesTheSystemCleared() throws Exception {
        login(MOBILE, PASSWORD);
        String loanId = apply("3011").getStringExtra("loan_id");
        Intent toStepTwo = stepTwo(loanId);
        sendTwoWorkPhotos(toStepTwo);
        started(FanxianApplyIIIActivity.class);
        List<String> sent = workPics(loanId);
        FanxianApplyIIActivity step = open(FanxianApplyIIActivity.class, toStepTwo);
        // Removes the cached copies of the server photos the screen has just downloaded.
        for (File cached : new File(app().getCacheDir(), "YIMI_FINA/cache/img").listFiles()) {
            assertTrue(cached.delete());
        }
        List<String> bodies = new ArrayList<>();
        RequestQueueHolder.getRequestQueue(app()).addRequestEventListener((request, event) -> {
            try {
                // Multipart bodies are recorded as they are queued; ISO_8859_1 maps each byte to
                // one character, so binary parts cannot break the search below.
                if (event == RequestQueue.RequestEvent.REQUEST_QUEUED && request instanceof MultipartRequest) {
                    bodies.add(new String(request.getBody(), StandardCharsets.ISO_8859_1));
                }
            } catch (AuthFailureError e) {
                throw new AssertionError(e);
            }
        });
        step.findViewById(R.id.zhouxin_apply).performClick();
        awaitReplies();
        started(FanxianApplyIIIActivity.class);
        assertFalse(bodies.get(0), bodies.get(0).contains("name=\"work_pic")); // no part for a photo whose file is gone
        // The server keeps the photos it already had.
        assertEquals(sent, workPics(loanId));
    }

    /** Step II sent with two photos from the album. */
    private void sendTwoWorkPhotos(Intent toStepTwo) throws Exception {
        FanxianApplyIIActivity step = open(FanxianApplyIIActivity.class, toStepTwo);
        // Cell 0 is the add cell of the empty grid.
        cell(step.findViewById(R.id.service_zhouxin_photos), 0);
        album(step, 2);
        step.findViewById(R.id.zhouxin_apply).performClick();
        awaitReplies();
    }
}
