/*
 * Drives three data screens end to end under Robolectric against the local web API server that the
 * inherited class setup starts. Each test signs in with an account from the server's data, taps a
 * home card and starts the screen that the tap launches. Helpers wait for a ListView to get its
 * adapter, taken as the sign that data has loaded, then build rows straight from the adapter or
 * read the newest dialog. Some tests swap the server's replies or the stored token to check retry
 * limits and recovery; intents are taken off the shadow's queue, so each read consumes one.
 */
package tw.edu.ellavo.www.ksu_ir_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.beardedhen.androidbootstrap.BootstrapButton;
import com.beardedhen.androidbootstrap.BootstrapProgressBar;
import com.beardedhen.androidbootstrap.api.defaults.DefaultBootstrapBrand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Score search, absence records and parking permits, opened from a home card. */
@RunWith(RobolectricTestRunner.class)
public class DataScreensTest extends AppTestSupport {
    /** Signs in, taps the home's card and opens the screen it starts. */
    private static <T extends Activity> T screen(String account, String password, int card) throws Exception {
        // home() signs in without remembering the account and opens the home screen that the
        // sign-in starts.
        Activity home = home(account, password);
        home.findViewById(card).performClick();
        // The intent is read right after the click with no wait, so the card is expected to start
        // its screen at once.
        return start(shadowOf(home).getNextStartedActivity());
    }

    private static ListView list(Activity screen, int id) {
        ListView list = (ListView) screen.findViewById(id);
        // A null adapter is taken to mean the data has not arrived; this waits up to waitFor's ten
        // seconds.
        waitFor(() -> list.getAdapter() != null);
        return list;
    }

    private static View row(ListView list, int position) {
        // A null convertView makes the adapter build a fresh row, which works even before the
        // ListView has been laid out.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String dialogText() {
        // Reads the content text of the most recent dialog, which must be a MaterialDialog.
        return ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString();
    }

    @Test
    public void scoresShowTitleAndOneRowACourse() throws Exception {
        ScoreSearchActivity scores = screen("S104000001", "student123", R.id.student_main_card_score_search);
        ListView list = list(scores, R.id.accountListView);
        // The server data for this account gives five courses.
        assertEquals(5, list.getAdapter().getCount());
        // Looking up from the decor view searches the whole window.
        assertEquals("114 學年度\n第 1 學期\n期中成績", text(scores.getWindow().getDecorView(), R.id.score_search_title_textview));
        assertEquals("資料結構", text(row(list, 0), R.id.accountListViewLeftCN));
    }

    @Test
    public void scoreBandsColourTheRowAndMinusOneIsNotYetRegistered() throws Exception {
        ListView list = list(screen("S104000001", "student123", R.id.student_main_card_score_search), R.id.accountListView);
        // Expected score text and brand for each row, in the order the rows come.
        Object[][] rows = {
                {"92 分", DefaultBootstrapBrand.SUCCESS}, {"75 分", DefaultBootstrapBrand.INFO},
                {"48 分", DefaultBootstrapBrand.WARNING}, {"30 分", DefaultBootstrapBrand.DANGER},
                {"尚未登記", DefaultBootstrapBrand.REGULAR},
        };
        for (int i = 0; i < rows.length; i++) {
            View row = row(list, i);
            BootstrapButton score = (BootstrapButton) row.findViewById(R.id.accountListViewScore);
            assertEquals(rows[i][0], score.getText().toString());
            assertEquals(rows[i][1], score.getBootstrapBrand());
        }
        // The progress bar takes the same band as the score button, checked on the row scored 30.
        assertEquals(DefaultBootstrapBrand.DANGER, ((BootstrapProgressBar) row(list, 3).findViewById(R.id.accountListViewProgressBar)).getBootstrapBrand());
        // An empty English name falls back to the Chinese one.
        assertEquals("離散數學", text(row(list, 2), R.id.accountListViewLeftEN));
    }

    @Test
    public void flaggedScoresShowTheServersMessageAndNoList() throws Exception {
        ScoreSearchActivity scores = screen("4104A001", "flag123", R.id.student_main_card_score_search);
        // This account's data leads to a message dialog instead of scores; the wait ends once a
        // dialog's text begins with it.
        waitFor(() -> dialogText().startsWith("您尚未完成"));
        // No adapter is ever set, so no list is shown.
        assertNull(((ListView) scores.findViewById(R.id.accountListView)).getAdapter());
    }

    @Test
    public void absencesShowHeaderAndOneRowADateWithItsCourses() throws Exception {
        AbsenteeismActivity absences = screen("S104000001", "student123", R.id.student_main_card_absenteeism);
        ListView list = list(absences, R.id.activity_absenteeism_listView);
        // The header has three lines: the term, the account and the title.
        assertEquals("114學年度 - 第1學期\nS104000001\n缺曠課紀錄查詢", text(absences.getWindow().getDecorView(), R.id.activity_absenteeism_message));
        assertEquals(3, list.getAdapter().getCount());
        View first = row(list, 0);
        assertEquals("2026", text(first, R.id.activity_absenteeism_listview_layout_YEAR));
        // The test expects the day as two-digit text.
        assertEquals("05", text(first, R.id.activity_absenteeism_listview_layout_DAY));
        // Each date row holds its own ListView of that date's courses: two for the first date, one
        // for the second.
        ListView courses = (ListView) first.findViewById(R.id.activity_absenteeism_listview_layout_course);
        assertEquals(2, courses.getAdapter().getCount());
        assertEquals(1, ((ListView) row(list, 1).findViewById(R.id.activity_absenteeism_listview_layout_course)).getAdapter().getCount());
    }

    @Test
    public void everyCourseOfADateShowsInItsRow() throws Exception {
        ListView list = list(screen("S104000001", "student123", R.id.student_main_card_absenteeism), R.id.activity_absenteeism_listView);
        // Unlike row(), this waits for the real ListView to lay out its children, so the nested
        // list is measured inside its parent.
        waitFor(() -> list.getChildCount() > 0);
        ListView courses = (ListView) list.getChildAt(0).findViewById(R.id.activity_absenteeism_listview_layout_course);
        assertEquals(2, courses.getAdapter().getCount());
        // Child count equal to adapter count means the nested list is tall enough to lay out every
        // course, not only the first.
        assertEquals(courses.getAdapter().getCount(), courses.getChildCount());
    }

    @Test
    public void aLeaveAndAnAbsenceAreShownApart() throws Exception {
        AbsenteeismActivity absences = screen("S104000001", "student123", R.id.student_main_card_absenteeism);
        // The courses of the first date: one leave and one absence.
        ListView courses = (ListView) row(list(absences, R.id.activity_absenteeism_listView), 0)
                .findViewById(R.id.activity_absenteeism_listview_layout_course);
        Context context = RuntimeEnvironment.getApplication();
        // Per course: icon resource, status text, text colour resource and course line.
        Object[][] expected = {
                {R.drawable.checked, "病假", R.color.bootstrap_brand_success, "資料結構 - 第3節"},
                {R.drawable.cancel, "曠課", R.color.bootstrap_brand_danger, "作業系統 - 第5節"},
        };
        for (int i = 0; i < expected.length; i++) {
            View row = row(courses, i);
            ImageView image = (ImageView) row.findViewById(R.id.activity_absenteeism_listview_layout_course_imageView);
            // The shadow reports which drawable resource the image was created from.
            assertEquals(expected[i][0], shadowOf(image.getDrawable()).getCreatedFromResId());
            TextView status = (TextView) row.findViewById(R.id.activity_absenteeism_listview_layout_course_status);
            assertEquals(expected[i][1], status.getText().toString());
            // Colours are compared as resolved ARGB values from the app's resources.
            assertEquals(context.getResources().getColor((int) expected[i][2]), status.getCurrentTextColor());
            assertEquals(expected[i][3], text(row, R.id.activity_absenteeism_listview_layout_course_message));
        }
    }

    @Test
    public void noAbsencesShowsTheNoticeWhoseButtonGoesHome() throws Exception {
        AbsenteeismActivity absences = screen("4104A001", "flag123", R.id.student_main_card_absenteeism);
        // With no absences the screen shows a notice instead of rows.
        waitFor(() -> dialogText().equals("您目前沒有缺曠課。"));
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(com.afollestad.materialdialogs.DialogAction.POSITIVE).performClick();
        // The notice's positive button takes the student back to the student home.
        assertEquals(StudentMainActivity.class.getName(), shadowOf(absences).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void parkingShowsTheCountAndOneRowAPlate() throws Exception {
        ParkingPermitActivity parking = screen("S104000001", "student123", R.id.student_main_card_parking_permit);
        ListView list = list(parking, R.id.activity_parking_permit_listview);
        // The message carries the permit count, matching the three rows.
        assertEquals("您好，您共有 3 張有效停車證。", text(parking.getWindow().getDecorView(), R.id.activity_parking_permit_message));
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("114", text(row(list, 0), R.id.activity_parking_permit_school_year));
        assertEquals("XYZ-5678", text(row(list, 1), R.id.activity_parking_permit_license_plate_number));
    }

    @Test
    public void semesterLabelsNameTheWholeYearAndEachTerm() throws Exception {
        ListView student = list(screen("S104000001", "student123", R.id.student_main_card_parking_permit), R.id.activity_parking_permit_listview);
        // Between them, the student's and the staff's permits cover the three term labels the test
        // name speaks of.
        assertEquals("全學年機車通行證", text(row(student, 0), R.id.activity_parking_permit_license_plate_message));
        assertEquals("上學期汽車通行證", text(row(student, 2), R.id.activity_parking_permit_license_plate_message));
        // A second session as staff, whose home has its own parking card id.
        ListView staff = list(screen("T123456789", "staff123", R.id.staff_main_card_parking_permit), R.id.activity_parking_permit_listview);
        assertEquals("下學期汽車通行證", text(row(staff, 0), R.id.activity_parking_permit_license_plate_message));
    }

    @Test
    public void noPermitsShowsTheExplanation() throws Exception {
        ParkingPermitActivity parking = screen("4104A001", "flag123", R.id.student_main_card_parking_permit);
        // Waits for the adapter; with no permits it is still set, only empty.
        list(parking, R.id.activity_parking_permit_listview);
        assertEquals(0, ((ListView) parking.findViewById(R.id.activity_parking_permit_listview)).getAdapter().getCount());
        assertEquals("您好，您共有 0 張有效停車證\n若您為日間部的學生\n目前該狀況為正常現象。", dialogText());
    }

    @Test
    public void scoresLoadAgainWhenTheScreenIsShownAgain() throws Exception {
        Activity home = home("S104000001", "student123");
        // Built by hand rather than through screen() so that the controller can drive the
        // lifecycle.
        home.findViewById(R.id.student_main_card_score_search).performClick();
        ActivityController<ScoreSearchActivity> scores =
                Robolectric.buildActivity(ScoreSearchActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        // Clearing the adapter makes a later non-null adapter proof of a new load.
        list(scores.get(), R.id.accountListView).setAdapter(null);
        // The screen goes through pause, stop, restart and resume as when the user comes back to
        // it; the test expects the list to load again on that path.
        scores.pause().stop().restart().resume();
        assertEquals(5, list(scores.get(), R.id.accountListView).getAdapter().getCount());
    }

    @Test
    public void blankUnreadableOrMissingRepliesEndAfterThreeRetriesAtMost() throws Exception {
        // Blank and "{" replies cannot be parsed; with null the port is closed, so no request
        // reaches the counter and the count is 0.
        Object[][] cases = { // reply (null: nothing answers), card, requests
                {"", R.id.student_main_card_score_search, 3}, {"{", R.id.student_main_card_score_search, 3},
                {"", R.id.student_main_card_absenteeism, 4}, {"{", R.id.student_main_card_absenteeism, 4},
                {null, R.id.student_main_card_absenteeism, 0}, {"", R.id.student_main_card_parking_permit, 4},
        };
        for (Object[] c : cases) {
            // A fresh sign-in for each case, while the normal server is still up.
            Activity home = home("S104000001", "student123");
            // Waiting for the home's calendar list lets the home's own request finish on the
            // normal server before the replies are swapped, so it is not counted.
            list(home, R.id.main_calendar_detail_listview);
            replyInstead((String) c[0]);
            // From here every request the screen sends gets the replacement reply.
            home.findViewById((int) c[1]).performClick();
            // The wait ends either when the screen starts another activity or when the
            // connection-problem dialog shows.
            Activity screen = start(shadowOf(home).getNextStartedActivity());
            // Scores go back home at the limit; the other screens tell of the connection problem.
            waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null
                    || dialogText().equals("與伺服器連線有問題，請稍後再嘗試。"));
            // Counted once the screen has given up: scores stop at three requests, absences and
            // parking at four.
            assertEquals(c[2], requests.get());
            shadowOf(screen).getNextStartedActivity(); // so that the next case's sign-in finds its own
            // @After runs once per test method, so the normal server is brought back here for each
            // case.
            restoreServer();
        }
    }

    @Test
    public void aRefusedTokenIsRetriedWithTheBetterToken() throws Exception {
        int[] cards = {R.id.student_main_card_score_search, R.id.student_main_card_absenteeism, R.id.student_main_card_parking_permit};
        int[] lists = {R.id.accountListView, R.id.activity_absenteeism_listView, R.id.activity_parking_permit_listview};
        for (int i = 0; i < cards.length; i++) {
            Activity home = home("S104000001", "student123");
            // apply() updates the in-memory preferences at once, so the screen's first request
            // uses the stale token.
            RuntimeEnvironment.getApplication().getSharedPreferences("Auth", Context.MODE_PRIVATE)
                    .edit().putString("__NextToken", "stale").apply();
            home.findViewById(cards[i]).performClick();
            Activity screen = start(shadowOf(home).getNextStartedActivity());
            // The list only gets an adapter if the screen recovers from the refused token and
            // loads, so reaching it is the check.
            list(screen, lists[i]);
        }
    }

    @Test
    public void backGoesToTheHomeOfTheRole() throws Exception {
        ScoreSearchActivity scores = screen("S104000001", "student123", R.id.student_main_card_score_search);
        list(scores, R.id.accountListView);
        // The back key on scores and the back buttons on the other two screens all lead to the
        // role's home.
        scores.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(StudentMainActivity.class.getName(), shadowOf(scores).getNextStartedActivity().getComponent().getClassName());

        AbsenteeismActivity absences = screen("S104000001", "student123", R.id.student_main_card_absenteeism);
        list(absences, R.id.activity_absenteeism_listView);
        // backClick takes the clicked view, which is passed here as null.
        absences.backClick(null);
        assertEquals(StudentMainActivity.class.getName(), shadowOf(absences).getNextStartedActivity().getComponent().getClassName());

        ParkingPermitActivity parking = screen("T123456789", "staff123", R.id.staff_main_card_parking_permit);
        list(parking, R.id.activity_parking_permit_listview);
        parking.backClick(null);
        // A staff session goes back to the staff home instead.
        assertEquals(StaffMainActivity.class.getName(), shadowOf(parking).getNextStartedActivity().getComponent().getClassName());
    }
}
