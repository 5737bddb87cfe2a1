/*
 * Checks the sign-in screen against the server's accounts. It tests where each identity lands and
 * what is saved in the "Auth" preferences. It also covers the choice shown for a two-identity
 * account, remembered sign-in, cancelling a pending request, the guests button, and form and
 * server errors. auth() reads those preferences and homeOf names the activity an intent starts,
 * while the inherited signIn, pick, nextStarted and waitFor helpers drive the screen.
 */
package tw.edu.ellavo.www.ksu_ir_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;

import okhttp3.OkHttpClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Sign-in, choosing an identity, remembered sign-in and the guests button. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest extends AppTestSupport {
    private static SharedPreferences auth() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("Auth", Context.MODE_PRIVATE);
    }

    private static String homeOf(Intent intent) {
        return intent.getComponent().getClassName();
    }

    @Test
    public void studentSignsInAndLandsOnStudentHome() {
        // A successful sign-in saves the account, the chosen identity after a '|' and a token, but
        // never the password.
        Intent home = nextStarted(signIn("S104000001", "student123", false));
        assertEquals(StudentMainActivity.class.getName(), homeOf(home));
        assertEquals("S104000001", auth().getString("account", ""));
        assertTrue(auth().getString("__PersonalIdentity", "").endsWith("|同學"));
        // 40 is the server's token length: 20 random bytes, each written as two hex digits.
        assertEquals(40, auth().getString("__NextToken", "").length());
        assertFalse(auth().contains("password"));
    }

    @Test
    public void staffLandsOnStaffHome() {
        assertEquals(StaffMainActivity.class.getName(), homeOf(nextStarted(signIn("T123456789", "staff123", false))));
    }

    @Test
    public void twoIdentitiesShowTheChoiceAndThePickedOneOpensItsHome() {
        MainActivity main = signIn("A987654321", "both123", false);
        // pick(1) chooses the second of the two listed identities, here staff, and that choice is
        // what gets saved.
        pick(1);
        assertEquals(2, ((MaterialDialog) ShadowDialog.getLatestDialog()).getItems().size());
        assertEquals(StaffMainActivity.class.getName(), homeOf(nextStarted(main)));
        assertTrue(auth().getString("__PersonalIdentity", "").endsWith("|職員"));
    }

    @Test
    public void rememberedSignInFillsTheFormAndSignsInByItself() {
        // With remember on, a new MainActivity must refill the account field and sign in with no
        // tap.
        nextStarted(signIn("S104000001", "student123", true));
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("S104000001", ((EditText) again.findViewById(R.id.mainEditTextAccount)).getText().toString());
        assertEquals(StudentMainActivity.class.getName(), homeOf(nextStarted(again)));
    }

    @Test
    public void cancelStopsTheSignInWhoseReplyComesLater() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        CountDownLatch cancelled = new CountDownLatch(1);
        // The server's reply is held back until the user has pressed cancel.
        main.okHttpClient = new OkHttpClient.Builder().addInterceptor(chain -> {
            try {
                cancelled.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            return chain.proceed(chain.request());
        }).build();
        signIn(main, "S104000001", "student123", false);
        // Waits until the request is held in the interceptor, so the cancel below happens while
        // the call is in flight.
        waitFor(() -> main.okHttpClient.dispatcher().runningCallsCount() == 1);
        MaterialDialog progress = (MaterialDialog) ShadowDialog.getLatestDialog();
        progress.getActionButton(DialogAction.NEGATIVE).performClick();
        // Releasing the latch lets the reply arrive after the cancel. The asserts then check that
        // it was ignored: no public key saved, no home started and no new dialog over the progress
        // one.
        cancelled.countDown();
        waitFor(() -> main.okHttpClient.dispatcher().runningCallsCount() == 0);
        // After the call ends, one more waitFor gives any handling of the late reply its chance to
        // run before the checks.
        waitFor(() -> true);
        assertFalse(auth().contains("__PublicKey"));
        assertNull(shadowOf(main).getNextStartedActivity());
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void guestsButtonOpensGuestHome() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.mainGuestsButton).performClick();
        assertEquals(GuestsMainActivity.class.getName(), homeOf(shadowOf(main).getNextStartedActivity()));
        assertTrue(main.isFinishing());
    }

    @Test
    public void formErrorsStopTheSignInBeforeAnyRequest() {
        // Each row holds the account, the password, which field must carry the error, and the
        // expected error text.
        String[][] cases = {
                {"", "student123", "account", "此欄位不可空白。"},
                {"X12", "student123", "account", "帳號格式不正確。"},
                {"S104000001", "", "password", "此欄位不可空白。"},
        };
        for (String[] c : cases) {
            MainActivity main = signIn(c[0], c[1], false);
            waitFor(() -> true);
            EditText field = (EditText) main.findViewById(c[2].equals("account") ? R.id.mainEditTextAccount : R.id.mainEditTextPassword);
            assertEquals(c[3], String.valueOf(field.getError()));
            // No dialog and no saved account show that the form check stopped the sign-in before
            // any request.
            assertNull(ShadowDialog.getLatestDialog());
            assertFalse(auth().contains("account"));
        }
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() {
        signIn("S104000001", "wrong", false);
        // The title check tells the server's message dialog apart from the progress dialog, which
        // is also a MaterialDialog.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
                && "系統通知".equals(((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString()));
        MaterialDialog message = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("帳號或密碼錯誤，請重新輸入。", message.getContentView().getText().toString());
    }
}
