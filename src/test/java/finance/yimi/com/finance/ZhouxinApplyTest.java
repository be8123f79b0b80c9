/*
 * Walks through the 周薪 application: an ID-photo form fed from the album and the camera, then a
 * bank-card form with its province and city picker. A success page follows, and its back button
 * unwinds the chain; reopened forms must then show what is on file. The test builds each activity
 * from the intent the app started. Results are handed back through receiveResult from the
 * innermost screen outward, as the system delivers them. The photos are real JPEGs written with
 * ImageIO, so the app has something to decode.
 */
package finance.yimi.com.finance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import finance.yimi.com.finance.activity.CityActivity;
import finance.yimi.com.finance.activity.ProvinceActivity;
import finance.yimi.com.finance.activity.service.AlbumActivity;
import finance.yimi.com.finance.activity.zhouxin.ZhouxinActivity;
import finance.yimi.com.finance.activity.zhouxin.ZhouxinApplyActivity;
import finance.yimi.com.finance.activity.zhouxin.ZhouxinApplyIIActivity;
import finance.yimi.com.finance.activity.zhouxin.ZhouxinApplySuccessActivity;
import finance.yimi.com.finance.activity.zhouxin.ZhouxinProcessActivity;
import finance.yimi.com.finance.module.ImageItem;

/** 周薪 information (ID photos, bank card) and the province/city picker. */
public class ZhouxinApplyTest extends MainScreenTest {

    /** Writes a real small JPEG, as the album holds it or the camera leaves it. */
    private static void jpeg(OutputStream out) throws Exception {
        // Closes the given stream, even one over the camera's file descriptor, so the file is
        // complete before any result is delivered.
        try (OutputStream o = out) {
            // A 64x48 image; the second test varies these sizes and reads a width back to see
            // which picture is shown.
            ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", o);
        }
    }

    /** Whether the photo view shows a picture instead of its "add" placeholder. */
    private static boolean photoShown(Activity screen, int id) {
        // The placeholder is created from R.mipmap.idcard_plus, so any other source id means a
        // picture was loaded.
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId() != R.mipmap.idcard_plus;
    }

    /** Taps the item of the photo source popup. */
    private static void choose(String item) {
        // Reads the last popup window the app showed.
        View popup = shadowOf(app()).getLatestPopupWindow().getContentView();
        List<View> found = new ArrayList<>();
        // The double cast matches findViewsWithText's ArrayList<View> parameter; the matching text
        // is a label inside its row, so the row, its parent, is tapped.
        popup.findViewsWithText((ArrayList<View>) (List<?>) found, item, View.FIND_VIEWS_WITH_TEXT);
        ((View) found.get(0).getParent()).performClick();
    }

    @Test
    public void idPhotosFromAlbumAndCameraThenTheBankCardAndTheSuccessClosesTheChain() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The ZhouxinTest helpers open the overview and apply, which leaves a loan for MOBILE; its
        // id is the first one server lists.
        ZhouxinActivity overview = ZhouxinTest.overview(MOBILE);
        ZhouxinTest.apply(overview);
        String loan = server.loanIds(MOBILE).get(0);
        ZhouxinApplyActivity form = tap(overview, R.id.money_oper_text, ZhouxinApplyActivity.class);
        assertEquals(loan, form.getIntent().getStringExtra("loan_id"));
        View submit = form.findViewById(R.id.zhouxin_apply);
        submit.performClick();
        awaitReplies();
        // Submitting with no photos must start nothing.
        assertNull(nextStarted());

        form.findViewById(R.id.card_front).performClick();
        choose("从相册选择");
        Intent album = nextStarted();
        assertEquals(AlbumActivity.class.getName(), album.getComponent().getClassName());
        File picked = new File(app().getExternalFilesDir(null), "front.jpg");
        jpeg(new FileOutputStream(picked));
        // The album result lists the picked image under RESULT_DATA, with the app's own
        // RESULT_SUCCESS code.
        shadowOf(form).receiveResult(album, BasicActivity.RESULT_SUCCESS, new Intent().putParcelableArrayListExtra("RESULT_DATA",
                new ArrayList<>(Arrays.asList(new ImageItem(picked.getPath(), "")))));
        form.findViewById(R.id.card_back).performClick();
        choose("拍照");
        Intent camera = nextStarted();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // Writes the JPEG to the URI named by EXTRA_OUTPUT, as a camera app would, and then
        // delivers RESULT_OK with no data.
        jpeg(new FileOutputStream(app().getContentResolver().openFileDescriptor(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), "w").getFileDescriptor()));
        shadowOf(form).receiveResult(camera, Activity.RESULT_OK, null);
        assertTrue(photoShown(form, R.id.card_front) && photoShown(form, R.id.card_back));
        // With both sides shown, submit becomes enabled.
        assertTrue(submit.isEnabled());

        ZhouxinApplyIIActivity card = tap(form, R.id.zhouxin_apply, ZhouxinApplyIIActivity.class);
        ((TextView) card.findViewById(R.id.card_number)).setText("6222020200112233445");
        ((TextView) card.findViewById(R.id.card_name)).setText("张三");
        card.findViewById(R.id.card_address).performClick();
        // The picker's result carries codes and names, and the address shows them merged as
        // 广东省深圳市.
        shadowOf(card).receiveResult(nextStarted(), BasicActivity.RESULT_SUCCESS, regionChoice("440000", "广东省", "440300", "深圳市"));
        assertEquals("广东省深圳市", ((TextView) card.findViewById(R.id.card_address)).getText().toString());
        ZhouxinApplySuccessActivity success = tap(card, R.id.wallet_submit, ZhouxinApplySuccessActivity.class);

        // back from the success page closes the card form and the photos form, and the overview is read again
        success.findViewById(R.id.leftButton1_container).performClick();
        // Results travel outward from success to card, from card to form, and from form to
        // overview; each screen passes on the code it was left with.
        shadowOf(card).receiveResult(new Intent(card, ZhouxinApplySuccessActivity.class), shadowOf(success).getResultCode(), null);
        shadowOf(form).receiveResult(new Intent(form, ZhouxinApplyIIActivity.class), shadowOf(card).getResultCode(), null);
        shadowOf(overview).receiveResult(new Intent(overview, ZhouxinApplyActivity.class), shadowOf(form).getResultCode(), null);
        assertTrue(card.isFinishing() && form.isFinishing());
        awaitReplies();
        ZhouxinProcessActivity progress = tap(overview, R.id.money_oper_text, ZhouxinProcessActivity.class);
        // The card number must show masked: 6222020200112233445 becomes "6222 **** **** 3445",
        // keeping its first and last four digits.
        assertTrue(texts(progress).toString(), texts(progress).containsAll(Arrays.asList("张三", "中国工商银行", "6222 **** **** 3445")));

        // a later advance shows the ID photos and the card on file, and they go up again as they are
        server.setLoanStatus(loan, 8, "不符合申请条件");
        ZhouxinTest.visit(overview, R.id.money_salary_con);
        ZhouxinTest.apply(overview);
        form = tap(overview, R.id.money_oper_text, ZhouxinApplyActivity.class);
        assertTrue(photoShown(form, R.id.card_front) && photoShown(form, R.id.card_back));
        card = tap(form, R.id.zhouxin_apply, ZhouxinApplyIIActivity.class);
        assertTrue(texts(card).containsAll(Arrays.asList("6222020200112233445", "张三", "广东省深圳市")));
    }

    @Test
    public void aCameraPhotoTakenWhileTheFormWasRecreatedShowsAndAPictureNamedAsTheOtherSideShowsItself() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ZhouxinTest.apply(ZhouxinTest.overview(MOBILE));
        ActivityController<ZhouxinApplyActivity> form = Robolectric.buildActivity(ZhouxinApplyActivity.class,
                new Intent().putExtra("loan_id", server.loanIds(MOBILE).get(0))).setup();
        awaitReplies();
        form.get().findViewById(R.id.card_back).performClick();
        choose("拍照");
        Intent camera = nextStarted();
        // The form is recreated between starting the camera and getting its result, so it must
        // still know which side was asked for and where the file is.
        form.recreate();
        awaitReplies();
        jpeg(new FileOutputStream(app().getContentResolver().openFileDescriptor(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), "w").getFileDescriptor()));
        shadowOf(form.get()).receiveResult(camera, Activity.RESULT_OK, null);
        assertTrue(photoShown(form.get(), R.id.card_back));

        // Both pictures share the name IMG_1.jpg, in different directories.
        File[] pictures = {new File(app().getExternalFilesDir("a"), "IMG_1.jpg"), new File(app().getExternalFilesDir("b"), "IMG_1.jpg")};
        int[] ids = {R.id.card_front, R.id.card_back};
        for (int i = 0; i < 2; i++) {
            form.get().findViewById(ids[i]).performClick();
            choose("从相册选择");
            // Trace: i=0 writes 64x48 for the front, and i=1 writes 48x64 for the back.
            ImageIO.write(new BufferedImage(64 - 16 * i, 48 + 16 * i, BufferedImage.TYPE_INT_RGB), "jpg", pictures[i]);
            shadowOf(form.get()).receiveResult(nextStarted(), BasicActivity.RESULT_SUCCESS, new Intent().putParcelableArrayListExtra("RESULT_DATA",
                    new ArrayList<>(Arrays.asList(new ImageItem(pictures[i].getPath(), "")))));
        }
        // A width of 48 proves the back shows its own picture and not the front one stored under
        // the same name.
        assertEquals(48, ((ImageView) form.get().findViewById(R.id.card_back)).getDrawable().getIntrinsicWidth());
    }

    /** The texts of the rows whose tick shows. */
    private static List<String> ticked(ListView list) {
        List<String> out = new ArrayList<>();
        // Only rows currently laid out are read, and rows without a select view are skipped.
        for (int i = 0; i < list.getChildCount(); i++) {
            View tick = list.getChildAt(i).findViewById(R.id.select);
            if (tick != null && tick.getVisibility() == View.VISIBLE) {
                out.addAll(texts(list.getChildAt(i)));
            }
        }
        return out;
    }

    @Test
    public void thePickerTicksTheCurrentProvinceAndCityAndReturnsTheChoiceAsMergedNames() throws Exception {
        ZhouxinActivity overview = ZhouxinTest.overview(MOBILE);
        ZhouxinTest.apply(overview);
        Intent fromForm = new Intent().putExtra("loan_id", server.loanIds(MOBILE).get(0));
        ZhouxinApplyIIActivity card = Robolectric.buildActivity(ZhouxinApplyIIActivity.class, fromForm).setup().get();
        awaitReplies();
        ProvinceActivity provinces = tap(card, R.id.card_address, ProvinceActivity.class);
        ListView list = provinces.findViewById(R.id.list);
        // Nothing is on file yet, so neither list ticks a row.
        assertEquals(new ArrayList<String>(), ticked(list));
        tapItem(list, "北京市");
        CityActivity cities = open(CityActivity.class);
        assertEquals(new ArrayList<String>(), ticked(cities.findViewById(R.id.list)));
        // Picking the city must finish the city list.
        tapItem(cities.findViewById(R.id.list), "北京市");
        assertTrue(cities.isFinishing());
        // Forwards the city list's result to the province list, then that result to the card form,
        // with the data each one set.
        shadowOf(provinces).receiveResult(new Intent(provinces, CityActivity.class), shadowOf(cities).getResultCode(), shadowOf(cities).getResultIntent());
        shadowOf(card).receiveResult(new Intent(card, ProvinceActivity.class), shadowOf(provinces).getResultCode(), shadowOf(provinces).getResultIntent());
        // When the province and the city share a name, it shows once: "北京市" and not "北京市北京市".
        assertEquals("北京市", ((TextView) card.findViewById(R.id.card_address)).getText().toString());
        ((TextView) card.findViewById(R.id.card_number)).setText("6228480012345678");
        ((TextView) card.findViewById(R.id.card_name)).setText("张三");
        tap(card, R.id.wallet_submit, ZhouxinApplySuccessActivity.class);

        // the form opened again shows the card on file, and the picker ticks its province and city
        card = Robolectric.buildActivity(ZhouxinApplyIIActivity.class, fromForm).setup().get();
        awaitReplies();
        assertTrue(texts(card).containsAll(Arrays.asList("6228480012345678", "张三", "北京市")));
        provinces = tap(card, R.id.card_address, ProvinceActivity.class);
        // The picker now ticks the province on file, and the city list then ticks its city.
        assertEquals(Arrays.asList("北京市"), ticked(provinces.findViewById(R.id.list)));
        tapItem(provinces.findViewById(R.id.list), "北京市");
        assertEquals(Arrays.asList("北京市"), ticked(open(CityActivity.class).findViewById(R.id.list)));
    }
}
