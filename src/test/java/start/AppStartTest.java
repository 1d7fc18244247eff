/*
 * Robolectric checks of app start-up: the splash shows its image and, through AppStart.launch,
 * opens MainActivity, whose game-graphics channel answers getStatus once with state NotInstalled;
 * Umeng pre-initialisation runs in onCreate only once the privacy consent flag is stored.
 */
package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.ImageView;

import org.robolectric.RuntimeEnvironment;

import com.renbera.jqhzjsq.MainActivity;
import com.renbera.jqhzjsq.MainApplication;
import com.renbera.jqhzjsq.SplashActivity;
import com.umeng.commonsdk.UMConfigure;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import testsupport.Dart;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void splashOpensMainActivityWhoseChannelsAnswer() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The image is taken as the first child of the content view; the cast fails if the splash
        // layout puts another view first.
        ImageView image = (ImageView) ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(2131165339, shadowOf(image.getDrawable()).getCreatedFromResId());

        MainActivity main = AppStart.launch();
        assertNotNull(main.getFlutterEngine());
        Dart.Reply status = Dart.call(main, "jqhzjsq/game_graphics", "getStatus");
        // Reply counts every kind of answer, so 1 means exactly one.
        assertEquals(1, status.count);
        assertEquals("NotInstalled", ((Map<?, ?>) status.value).get("state"));
    }

    @Test
    public void umengIsPreInitialisedOnlyAfterConsent() {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        // The static flag is reset by reflection so this test sees only what its own onCreate
        // calls do.
        ReflectionHelpers.setStaticField(UMConfigure.class, "preInitInvokedFlag", 0);
        app.onCreate();
        assertEquals(0, (int) ReflectionHelpers.getStaticField(UMConfigure.class, "preInitInvokedFlag"));

        app.getSharedPreferences("FlutterSharedPreferences", 0).edit().putBoolean("flutter.privacy_consent_agreed", true).commit();
        app.onCreate();
        assertEquals(1, (int) ReflectionHelpers.getStaticField(UMConfigure.class, "preInitInvokedFlag"));
    }
}
