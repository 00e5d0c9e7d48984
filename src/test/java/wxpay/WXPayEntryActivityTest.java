/*
 * Checks each of the two WXPayEntryActivity classes as a Fragment attached to a Robolectric
 * activity, the way the game attaches them. The runner builds one test instance per class, and the
 * class is used only through reflection, calling its GetInstance, pay and Instance members by
 * name. Before each test, the static Instance is cleared and a new activity is installed as
 * UnityPlayer.currentActivity. The tests then check the messages the stub UnityPlayer logs under
 * "Unity".
 */
package wxpay;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.os.Looper;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

/** The jobs of both WXPayEntryActivity classes, joined to an activity as the game joins them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class WXPayEntryActivityTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> classes() {
        // Each row holds one class, so every test runs once for each class, and the "{0}" pattern
        // names the run after that class.
        return Arrays.asList(new Object[][] {
            {com.obtevan.miniArmy.WXPayEntryActivity.class}, {com.zalnotro.yrz.wxapi.WXPayEntryActivity.class}});
    }

    private final Class<? extends Fragment> type;
    private Activity activity;

    public WXPayEntryActivityTest(Class<? extends Fragment> type) {
        this.type = type;
    }

    @Before
    public void attachToNewActivity() throws Exception {
        // GetInstance keeps its instance in a static field, which outlives a test.
        Field instance = type.getDeclaredField("Instance");
        instance.setAccessible(true);
        // Clearing the static field makes GetInstance attach a new fragment to this test's
        // activity instead of returning one from an earlier test.
        instance.set(null, null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
    }

    private Fragment getInstance(String gameObject) throws Exception {
        // The two classes share no type here beyond Fragment, so GetInstance is found and called
        // by reflection as a static method.
        Fragment fragment = (Fragment) type.getMethod("GetInstance", String.class).invoke(null, gameObject);
        shadowOf(Looper.getMainLooper()).idle();
        return fragment;
    }

    private void pay(Fragment fragment, String orderInfo) throws Throwable {
        try {
            type.getMethod("pay", String.class).invoke(fragment, orderInfo);
        } catch (InvocationTargetException e) {
            // Unwrapping the reflection wrapper lets assertThrows see the exception that pay
            // itself threw.
            throw e.getCause();
        }
    }

    private static List<String> heard() {
        // Each entry reads as gameObject.method(message), which is the form the stub writes.
        return ShadowLog.getLogsForTag("Unity").stream().map(log -> log.msg).collect(Collectors.toList());
    }

    @Test
    public void attachesOnceUnderFirstNameAndPaysThroughWeChat() throws Throwable {
        Fragment first = getInstance("Shop");
        assertSame(first, activity.getFragmentManager().findFragmentByTag("WXPayEntryActivity"));
        assertTrue(first.getRetainInstance());
        // A second call with a different name returns the same fragment, so messages keep going to
        // the first name, "Shop".
        assertSame(first, getInstance("Other"));

        pay(first, "appid=wx1&partnerid=19&prepayid=wx2&package=Sign=WXPay&noncestr=n1&timestamp=14&sign=ab=");
        // Without the WeChat app the SDK refuses the request.
        assertEquals(List.of("Shop.Log(false)"), heard());
    }

    @Test
    public void payRejectsPairWithoutEquals() throws Throwable {
        Fragment fragment = getInstance("Shop");
        // The pair "partnerid" has no '=', and pay throws ArrayIndexOutOfBoundsException for it
        // instead of skipping it.
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> pay(fragment, "appid=wx1&partnerid"));
    }

    @Test
    public void payAnswerToastsAndFinishesOnlyForPayments() throws Exception {
        IWXAPIEventHandler handler = (IWXAPIEventHandler) getInstance("Shop");
        // An auth answer is not a payment, so the activity must not start finishing.
        handler.onResp(new SendAuth.Resp());
        assertFalse(activity.isFinishing());
        handler.onResp(new PayResp());
        assertTrue(activity.isFinishing());
        PayResp cancelled = new PayResp();
        cancelled.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        handler.onResp(cancelled);

        // From the expected lines, a success toasts 0 and a cancel (-2) toasts 1. The yrz class
        // also logs the type and error code of every answer, including the auth answer.
        if (type == com.zalnotro.yrz.wxapi.WXPayEntryActivity.class) {
            // This copy tells the game of every answer first.
            assertEquals(List.of("Shop.Log(1:0)", "Shop.Log(5:0)", "Shop.Toast(0)", "Shop.Log(5:-2)", "Shop.Toast(1)"), heard());
        } else {
            assertEquals(List.of("Shop.Toast(0)", "Shop.Toast(1)"), heard());
        }
    }
}
