/*
 * Checks the Base64 JSON payloads MarsInfoBuilder builds from the user saved through the
 * UserManager singleton. Each payload carries an MD5 sign over its fields, joined in alphabetical
 * order with the sign key appended. The tests also check that nothing is built without a saved
 * user, and that SignUtils.sign gives correct results under concurrent calls.
 */
package finance.yimi.com.finance.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.util.Base64;

import finance.yimi.com.finance.crypto.SignUtils;
import finance.yimi.com.finance.module.User;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MarsInfoBuilderTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static String md5Lower(String s) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
        // Signum 1 reads the digest as positive, and %032x keeps leading zeros, so the result is
        // always 32 lowercase hex digits.
        return String.format("%032x", new BigInteger(1, digest));
    }

    private static JSONObject decode(String b64) throws Exception {
        return new JSONObject(new String(Base64.decode(b64, Base64.DEFAULT), "UTF-8"));
    }

    @Test
    public void payParamsCarryTheStoredUserSignedWithTheSortedParamsAndKey() throws Exception {
        User user = new User();
        user.setAccount("acc42");
        user.setUserName("13800000000");
        user.setUserId("42");
        user.setUserToken("tok");
        UserManager.getInstance().saveUser(context, user);

        String params = MarsInfoBuilder.buildPayParams(context, "7", "100.00");
        // Strips the marsInfo= prefix and splits at &orderInfo=, leaving the two Base64 bodies in
        // parts[0] and parts[1].
        String[] parts = params.substring("marsInfo=".length()).split("&orderInfo=");

        JSONObject mars = decode(parts[0]);
        assertEquals("13800000000", mars.getString("phoneNumber"));
        assertEquals("42", mars.getString("userId"));
        // Expected sign input is channel, phoneNumber, userId in that order, then &key=.
        assertEquals(md5Lower("channel=" + MarsInfoBuilder.CHANNEL + "&phoneNumber=13800000000&userId=42&key="
                + MarsInfoBuilder.SIGN_KEY), mars.getString("sign"));

        JSONObject order = decode(parts[1]);
        assertEquals("7", order.getString("orderId"));
        assertEquals(md5Lower("amount=100.00&orderId=7&orderType=PAY&key=" + MarsInfoBuilder.SIGN_KEY),
                order.getString("orderSign"));
        // buildMarsInfo must yield the same encoded marsInfo half as buildPayParams.
        assertEquals("marsInfo=" + parts[0], MarsInfoBuilder.buildMarsInfo(context));
    }

    @Test
    public void nothingIsBuiltWithoutAStoredUser() {
        // Clears the saved user, so both builders return an empty string.
        UserManager.getInstance().logout(context);
        assertEquals("", MarsInfoBuilder.buildPayParams(context, "7", "100.00"));
        assertEquals("", MarsInfoBuilder.buildMarsInfo(context));
    }

    @Test
    public void twoThreadsSigningAtOnceEachGetTheirOwnSign() throws Exception {
        AtomicInteger wrong = new AtomicInteger();
        Thread[] threads = new Thread[2];
        for (int t = 0; t < threads.length; t++) {
            String text = "amount=100.00&orderId=" + t + "&orderType=PAY&key=" + MarsInfoBuilder.SIGN_KEY;
            // SignUtils.sign returns uppercase hex. Each thread signs its own text, so any mixing
            // of state between the threads shows up as a mismatch.
            String expected = md5Lower(text).toUpperCase();
            threads[t] = new Thread(() -> {
                for (int i = 0; i < 2000; i++) {
                    if (!expected.equals(SignUtils.sign(text))) {
                        wrong.incrementAndGet();
                    }
                }
            });
        }
        for (Thread thread : threads) {
            thread.start();
        }
        for (Thread thread : threads) {
            thread.join();
        }
        assertEquals(0, wrong.get());
    }
}
