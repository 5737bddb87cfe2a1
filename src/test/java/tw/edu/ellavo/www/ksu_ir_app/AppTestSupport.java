package tw.edu.ellavo.www.ksu_ir_app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import com.afollestad.materialdialogs.MaterialDialog;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import standin.WebApiServer;

/** Runs the web API stand-in for each test class that extends it, and drives the app as its user does. */
class AppTestSupport {
    static WebApiServer server;
    static HttpServer instead;
    static boolean standInStopped;
    /** How many requests the server that replyInstead puts in has answered. */
    static AtomicInteger requests;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new WebApiServer(8080, "stubs/server/data.json");
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Stops the stand-in, so that nothing answers, or, given a reply, answers every request with it
     * and counts them. The stand-in is back for the next test.
     */
    static void replyInstead(String reply) throws IOException {
        server.stop();
        standInStopped = true;
        requests = new AtomicInteger();
        if (reply != null) {
            instead = HttpServer.create(new InetSocketAddress("localhost", 8080), 0);
            instead.createContext("/", exchange -> {
                requests.incrementAndGet();
                byte[] body = reply.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            instead.start();
        }
    }

    @After
    public void restoreServer() throws Exception {
        if (instead != null) {
            instead.stop(0);
            instead = null;
        }
        if (standInStopped) {
            startServer();
            standInStopped = false;
        }
    }

    /** Runs the main looper until the condition holds, while OkHttp and the app's threads work. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Fills in the sign-in form and presses the sign-in button. */
    static MainActivity signIn(String account, String password, boolean remember) {
        return signIn(Robolectric.buildActivity(MainActivity.class).setup().get(), account, password, remember);
    }

    /** The same, on a sign-in screen that is already up. */
    static MainActivity signIn(MainActivity main, String account, String password, boolean remember) {
        ((EditText) main.findViewById(R.id.mainEditTextAccount)).setText(account);
        ((EditText) main.findViewById(R.id.mainEditTextPassword)).setText(password);
        ((CheckBox) main.findViewById(R.id.mainSignInCheckBox)).setChecked(remember);
        main.findViewById(R.id.mainSignInButton).performClick();
        return main;
    }

    /** The next activity that the given one starts, once it has. */
    static Intent nextStarted(Activity activity) {
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Starts the activity that the intent names, as Android would. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T start(Intent intent) throws ClassNotFoundException {
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Waits for a list dialog, such as the identity choice, and taps its item at position. */
    static void pick(int position) {
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
                && ((MaterialDialog) ShadowDialog.getLatestDialog()).getItems() != null);
        MaterialDialog list = (MaterialDialog) ShadowDialog.getLatestDialog();
        list.getRecyclerView().layout(0, 0, 400, 800);
        list.getRecyclerView().findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /** Signs in and opens the home screen that the sign-in leads to. */
    static <T extends Activity> T home(String account, String password) throws ClassNotFoundException {
        return start(nextStarted(signIn(account, password, false)));
    }
}
