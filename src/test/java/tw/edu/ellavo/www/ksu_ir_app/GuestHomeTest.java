/*
 * Tests the guest home without the web API server: a Glide loader registered before the screen
 * opens catches every image fetch, records its URL and answers with a PNG from the app's
 * resources. The sign-in screen's guest button opens the home; the tests then read the banner's
 * child views for the shown page and its title, step the main looper's clock to check autoplay,
 * and click each card to read the intent it fires. It uses AppTestSupport's static helpers but not
 * its server setup, since it does not extend that class.
 */
package tw.edu.ellavo.www.ksu_ir_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.edu.ellavo.www.ksu_ir_app.AppTestSupport.*;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.stream.StreamModelLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The guest home's banner and cards, opened from the sign-in screen. */
@RunWith(RobolectricTestRunner.class)
public class GuestHomeTest {
    /**
     * Prefix of the banner image URLs; the test appends 1.jpg to 4.jpg.
     */
    private static final String IMAGES = "http://www.university.example/utility/languageSelection/images/slideImages/0";

    /** Glide's web fetches come here: the URL is written down, and a local image answers. */
    private final List<String> fetched = new CopyOnWriteArrayList<>();

    private GuestsMainActivity openGuestHome() throws Exception {
        // Registering on the app's Glide instance before the activity is built sends every
        // GlideUrl stream load in this test through this loader instead of the network.
        Glide.get(RuntimeEnvironment.getApplication()).register(GlideUrl.class, InputStream.class, new ModelLoaderFactory<GlideUrl, InputStream>() {
            @Override
            public ModelLoader<GlideUrl, InputStream> build(Context context, GenericLoaderFactory factories) {
                // StreamModelLoader has a single method, so the lambda builds one fetcher per URL
                // and size.
                return (StreamModelLoader<GlideUrl>) (url, width, height) -> new DataFetcher<InputStream>() {
                    public InputStream loadData(Priority priority) throws Exception {
                        fetched.add(url.toStringUrl());
                        // The path is relative to the working directory, which must be the module
                        // root for the file to be found.
                        return new ByteArrayInputStream(Files.readAllBytes(Paths.get("src/main/res/drawable/checked.png")));
                    }

                    // Nothing to release: each call returns a new in-memory stream.
                    public void cleanup() {
                    }

                    public String getId() {
                        // Glide keys its caches by this id, so each URL gets its own entry.
                        return url.toStringUrl();
                    }

                    // Loads finish at once, so cancelling has nothing to stop.
                    public void cancel() {
                    }
                };
            }

            @Override
            public void teardown() {
            }
        });
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The guest button starts the guest home; its intent is started by hand below, as
        // Robolectric does not start it.
        main.findViewById(R.id.mainGuestsButton).performClick();
        return start(shadowOf(main).getNextStartedActivity());
    }

    private static String title(ViewGroup banner) {
        // The first child that is not an ImageView is taken as the title TextView; null when every
        // child is an image.
        for (int i = 0; i < banner.getChildCount(); i++) {
            if (!(banner.getChildAt(i) instanceof ImageView)) {
                return ((TextView) banner.getChildAt(i)).getText().toString();
            }
        }
        return null;
    }

    private static int shownPage(ViewGroup banner) {
        for (int i = 0; i < banner.getChildCount(); i++) {
            // The first visible ImageView is taken as the current page; -1 when none shows.
            if (banner.getChildAt(i) instanceof ImageView && banner.getChildAt(i).getVisibility() == View.VISIBLE) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void bannerLoadsEachImageThroughGlideShowsTitlesAndPlaysByItself() throws Exception {
        GuestsMainActivity guests = openGuestHome();
        ViewGroup banner = (ViewGroup) guests.findViewById(R.id.banner);
        // Waits until all four image URLs have been fetched.
        waitFor(() -> fetched.size() == 4);
        // Sorted, since fetches arrive from Glide's threads in no fixed order.
        assertEquals(Arrays.asList(IMAGES + "1.jpg", IMAGES + "2.jpg", IMAGES + "3.jpg", IMAGES + "4.jpg"),
                fetched.stream().sorted().collect(java.util.stream.Collectors.toList()));
        assertEquals("一群小孩看東西。", title(banner));
        assertEquals(0, shownPage(banner));

        // Advancing the main looper's clock by 3000 ms makes the banner move on by one page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals("書城的書櫃。", title(banner));
        assertEquals(1, shownPage(banner));
        // 9000 ms more is three further pages at that pace; four steps over four images wrap back
        // to the first title.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9000));
        assertEquals("一群小孩看東西。", title(banner));
    }

    @Test
    public void eachCardFiresItsIntentAndBackGoesToSignIn() throws Exception {
        GuestsMainActivity guests = openGuestHome();
        // Every card except number2, which opens the sign-in screen instead.
        int[] cards = {R.id.guestsRelative_number1, R.id.guestsRelative_number3, R.id.guestsRelative_number4,
                R.id.guestsRelative_number5, R.id.guestsRelative_number6, R.id.guestsRelative_number7,
                R.id.guestsRelative_number8, R.id.guestsRelative_number9, R.id.guestsRelative_number10,
                R.id.guestsRelative_number_out};
        // The expected page for each card, in the same order; two cards lead to the same page.
        String[] pages = {"http://cca.university.example/cca/public/auth/index", "http://www.university.example/cht/unit/D/A/",
                "https://recruit.university.example", "http://www.university.example/cht/index.aspx",
                "http://www.university.example/cht/index.aspx", "http://www.university.example/cht/unit/D/A/GA/pageDetail/13910/",
                "https://www.facebook.com/university.page", "https://www.youtube.com/user/campuschannel",
                "http://www.university.example/utility/archiveFiles/download/d1ce4cae-ecc1-4472-a041-5badad43408f.pdf",
                "http://www.university.example"};
        for (int i = 0; i < cards.length; i++) {
            guests.findViewById(cards[i]).performClick();
            // Taking each intent off the queue leaves the next click's intent at the front.
            Intent intent = shadowOf(guests).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(pages[i], intent.getDataString());
        }
        guests.findViewById(R.id.guestsRelative_number2).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(guests).getNextStartedActivity().getComponent().getClassName());

        // The back key also returns to the sign-in screen and finishes the guest home.
        guests.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(MainActivity.class.getName(), shadowOf(guests).getNextStartedActivity().getComponent().getClassName());
        assertTrue(guests.isFinishing());
    }
}
