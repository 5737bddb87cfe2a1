/*
 * Resolves the app's launcher intent, checks that it names MainActivity, then builds that activity
 * from the same intent and checks that the account, password, sign-in and guest controls are
 * visible.
 */
package tw.edu.ellavo.www.ksu_ir_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherStartsMainActivityWithTheSignInForm() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        // The class is loaded from the resolved name rather than MainActivity.class, so the test
        // builds what the launcher would really open.
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        for (int id : new int[]{R.id.mainEditTextAccount, R.id.mainEditTextPassword, R.id.mainSignInButton, R.id.mainGuestsButton}) {
            assertTrue(activity.findViewById(id).getVisibility() == View.VISIBLE);
        }
    }
}
