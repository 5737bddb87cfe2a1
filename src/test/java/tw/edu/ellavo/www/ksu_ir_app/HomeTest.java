/*
 * Drives the signed-in home screens under Robolectric and checks what they show and where they
 * lead. It covers the calendar list and the drawer header filled from the server's reply, and the
 * cards and drawer items that start other activities or ask first through a MaterialDialog. It
 * also covers sign-out, the back key and switching between a student and a staff identity. The
 * helpers find the calendar list once its adapter is set, read a row title or a header view, and
 * press drawer items through the NavigationView menu. Most tests start from a sign-in through the
 * inherited helpers and assert on the intent the activity started next.
 */
package tw.edu.ellavo.www.ksu_ir_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The student and staff homes, their drawer, cards and the identity switch. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest extends AppTestSupport {
    /**
     * The calendar rows are loaded after the home is built, so this waits until the list has an
     * adapter; callers then read that adapter directly.
     */
    private static ListView calendar(Activity home) {
        ListView list = (ListView) home.findViewById(R.id.main_calendar_detail_listview);
        waitFor(() -> list.getAdapter() != null);
        return list;
    }

    /**
     * Builds the row view fresh from the adapter, passing no view to recycle, and reads its title
     * text; position must be below the adapter's count.
     */
    private static String calendarRow(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list)
                .findViewById(R.id.calendar_detail_listview_layout_title)).getText().toString();
    }

    /**
     * Looks the view up inside the navigation drawer's first header view.
     */
    private static TextView header(Activity home, int id) {
        NavigationView nav = (NavigationView) home.findViewById(R.id.id_nv_menu);
        return (TextView) nav.getHeaderView(0).findViewById(id);
    }

    private static MaterialDialog latestDialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Fires the menu item's action as if it were tapped, without opening the drawer. The waitFor
     * condition is already true, so that call adds only what waitFor itself does before returning.
     */
    private static void drawerItem(Activity home, int id) {
        ((NavigationView) home.findViewById(R.id.id_nv_menu)).getMenu().performIdentifierAction(id, 0);
        waitFor(() -> true);
    }

    @Test
    public void studentHomeShowsHeaderAndCalendarFromTheServer() throws Exception {
        // The expected header and the two calendar rows below are the values the test data holds
        // for this student account.
        StudentMainActivity home = home("S104000001", "student123");
        ListView list = calendar(home);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("期中考週", calendarRow(list, 0));
        assertEquals("王小明 同學", header(home, R.id.tv_name_navigation_header).getText().toString());
        assertEquals("資訊工程系 三年甲班\n學號 S104000001", header(home, R.id.tv_des_navigation_header).getText().toString());
        // For this single-identity account the switch button is disabled;
        // identitySwitchOpensTheOtherHome uses an account with both identities, where it works.
        assertFalse(header(home, R.id.bt_switch_navigation_header).isEnabled());
    }

    @Test
    public void staffHomeShowsItsRolesCalendarAndItsCardOpensParking() throws Exception {
        StaffMainActivity home = home("T123456789", "staff123");
        ListView list = calendar(home);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("行政會議", calendarRow(list, 0));
        assertEquals("陳美玲 職員", header(home, R.id.tv_name_navigation_header).getText().toString());
        // The click is checked only through the intent it starts; the parking screen itself is
        // never built.
        home.findViewById(R.id.staff_main_card_parking_permit).performClick();
        assertEquals(ParkingPermitActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void drawerOpensFromTheToolbarAndItsItemsWork() throws Exception {
        StudentMainActivity home = home("S104000001", "student123");
        calendar(home);
        DrawerLayout drawer = (DrawerLayout) home.findViewById(R.id.id_drawer_layout);
        // android.R.id.home is the toolbar's home button, which should open the drawer.
        shadowOf(home).clickMenuItem(android.R.id.home);
        // The drawer slides open, so the main looper is advanced a second and computeScroll
        // settles the slide before isDrawerOpen is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawer.computeScroll();
        waitFor(() -> true);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));

        drawerItem(home, R.id.menu_item2_group1);
        // The first two items leave the app: one starts an intent carrying the site URL, the other
        // an ACTION_VIEW intent.
        assertEquals("http://www.university.example", shadowOf(home).getNextStartedActivity().getDataString());
        drawerItem(home, R.id.menu_item3_group1);
        assertEquals(Intent.ACTION_VIEW, shadowOf(home).getNextStartedActivity().getAction());

        drawerItem(home, R.id.menu_item_go_to_gma);
        // This item asks for confirmation first, and only the positive button leads on to the
        // guest home.
        latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(GuestsMainActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signOutClearsAuthAndOpensSignIn() throws Exception {
        StaffMainActivity home = home("T123456789", "staff123");
        calendar(home);
        drawerItem(home, R.id.menu_item_sign_out);
        latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
        // Sign-out must leave the "Auth" preferences fully empty and finish the home, so back
        // cannot return to it.
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("Auth", Context.MODE_PRIVATE).getAll().isEmpty());
        assertEquals(MainActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(home.isFinishing());
    }

    @Test
    public void backAsksBeforeClosing() throws Exception {
        StudentMainActivity home = home("S104000001", "student123");
        calendar(home);
        // The same check runs on the home and on a freshly built sign-in screen. The first back
        // press only brings up the confirmation, and only its positive button finishes the
        // activity.
        for (Activity screen : new Activity[]{home, Robolectric.buildActivity(MainActivity.class).setup().get()}) {
            screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            assertFalse(screen.isFinishing());
            assertEquals("您確定要關閉應用程式嗎？", latestDialog().getContentView().getText().toString());
            latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
            assertTrue(screen.isFinishing());
        }
    }

    @Test
    public void homesWithoutASavedSignInKeepRunning() throws Exception {
        // Background threads add to this list, hence the copy-on-write list. The replaced handler
        // records uncaught exceptions from any thread, so a crash fails the assert instead of
        // going unseen.
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // On a device, an exception that no code catches, on any thread, ends the app.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            StudentMainActivity student = Robolectric.buildActivity(StudentMainActivity.class).setup().get();
            StaffMainActivity staff = Robolectric.buildActivity(StaffMainActivity.class).setup().get();
            // join waits for each calendar thread so its exceptions are recorded before the
            // assert; the field is null when the activity started no such thread.
            for (Thread calendar : new Thread[]{student.__Thread_CalendarDetail, staff.__Thread_CalendarDetail}) {
                if (calendar != null) {
                    calendar.join();
                }
            }
        } finally {
            // Restored even when building throws, so later tests run with the earlier handler.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertEquals(Collections.emptyList(), crashes);
    }

    @Test
    public void studentCardsOpenTheirScreens() throws Exception {
        // cards and screens are parallel arrays: the card at index i must open the screen at the
        // same index.
        int[] cards = {R.id.student_main_card_score_search, R.id.student_main_card_absenteeism, R.id.student_main_card_parking_permit};
        Class<?>[] screens = {ScoreSearchActivity.class, AbsenteeismActivity.class, ParkingPermitActivity.class};
        StudentMainActivity home = home("S104000001", "student123");
        for (int i = 0; i < cards.length; i++) {
            home.findViewById(cards[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void identitySwitchOpensTheOtherHome() throws Exception {
        // This account has both identities; pick(0) chooses the student one.
        MainActivity main = signIn("A987654321", "both123", false);
        pick(0);
        // The home is built from the intent that the sign-in screen started.
        StudentMainActivity home = start(nextStarted(main));
        calendar(home);

        header(home, R.id.bt_switch_navigation_header).performClick();
        // In the switch dialog, pick(1) picks staff. The confirmation title then greets the staff
        // name, and waitFor polls until it shows.
        pick(1);
        waitFor(() -> latestDialog().getTitleView().getText().toString().equals("林志豪 職員 您好！"));
        latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(StaffMainActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
