/*
 * Runs both WXPayEntryActivity classes against one Robolectric activity, taking the game object
 * name and order string from system properties and falling back to built-in samples when they are
 * absent. Each class is fetched through GetInstance, the main looper is idled, and then pay is
 * called on each with the same order, so the messages meant for the game show up on standard
 * output.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Does the game's part: attaches both WXPayEntryActivity classes to an activity and pays.
 * Run it with: mvn -q test -Dtest=UnityHost -DgameObject=Shop -Dorder='appid=...&sign=...'
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {

    @Test
    public void run() {
        // Sending Robolectric's log to standard output makes the "Unity" lines written by
        // UnityPlayer visible while the test runs.
        ShadowLog.stream = System.out;
        String gameObject = System.getProperty("gameObject", "PayManager");
        String order = System.getProperty("order", "appid=wx0123456789abcdef&partnerid=1900000109&prepayid=wx2016"
                + "&package=Sign=WXPay&noncestr=5K8264ILTKCH16CQ&timestamp=1412000000&sign=C380BEC2BFD727A4");
        // GetInstance reads UnityPlayer.currentActivity, so the activity has to be set before
        // either instance is fetched.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        com.obtevan.miniArmy.WXPayEntryActivity miniArmy = com.obtevan.miniArmy.WXPayEntryActivity.GetInstance(gameObject);
        com.zalnotro.yrz.wxapi.WXPayEntryActivity yrz = com.zalnotro.yrz.wxapi.WXPayEntryActivity.GetInstance(gameObject);
        // Runs the work GetInstance left on the main looper so that both fragments are attached
        // before pay is called.
        shadowOf(Looper.getMainLooper()).idle();
        miniArmy.pay(order);
        yrz.pay(order);
    }
}
