/*
 * Runs the student home screen: a navigation drawer, a class calendar list and a group of
 * confirmation dialogs. Drawer items open the guest home, sign out, or view links in a browser,
 * and the header button lets a user holding several identities pick another one, which is saved
 * and leads to a relaunch. Every dialog is kept in the one field materiaDialog, so each new dialog
 * replaces the one the others act on. __Show_Dialog drives the calendar progress dialog through
 * stage codes: 0 creates it, 1 changes its text, 2 closes it.
 */
package tw.edu.ellavo.www.ksu_ir_app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.edu.ellavo.www.ksu_ir_app.adapters.CalendarDetailAdapter;
import tw.edu.ellavo.www.ksu_ir_app.posts.CalendarDetailPost;

/**
 * Student home screen. It fills the drawer header from the saved login data, then fetches the
 * calendar for the user's class and lists it. The first step sets the header views, so it runs
 * on the UI thread; the fetch runs on a worker thread and touches views only through runOnUiThread.
 */
public class StudentMainActivity extends ActionBarActivity {
    /**
     * __Close_Thread interrupts these on cancel, on retry and in onDestroy, skipping any that are
     * null.
     */
    protected Thread __Thread_Autoload, __Thread_CalendarDetail;
    /**
     * Shared by progress, message and confirmation dialogs; __Show_Message and __Intent_Dialog
     * call hide() on it before replacing it, so a dialog must already have been built by then.
     */
    protected MaterialDialog materiaDialog;
    /**
     * Assigned in autoload and later used by __Intent_View and the sign-out dialog, so those paths
     * depend on autoload having reached that assignment.
     */
    protected SharedPreferences sharedPreferences;
    protected OkHttpClient okHttpClient;
    /**
     * httpURL is the serverURL string resource; __Ascription_Class is field 4 of the saved
     * identity and is sent as the calendar's identity query value.
     */
    protected String httpURL, __Ascription_Class;

    private DrawerLayout mDrawerLayout;
    private NavigationView mNavigationView;
    /**
     * Reads the "Auth" preferences. If "__Auth" is missing or malformed, the JSONException skips
     * the rest of the block, so httpURL, __Ascription_Class and okHttpClient stay unset, and the
     * calendar thread is not started.
     */
    private Runnable __mRunnable_autoload = new Runnable() {

        @Override
        public void run() {
            sharedPreferences = getSharedPreferences("Auth", MODE_PRIVATE);
            try {
                JSONObject __Auth_JSON = new JSONObject(sharedPreferences.getString("__Auth", ""));
                // Expects PersonalData.Name to be an array whose element 0 holds the last name and
                // element 1 the first name, each under "Value".
                JSONArray __Auth_PersonalData_Name = __Auth_JSON.getJSONObject("PersonalData").getJSONArray("Name");
                String __Last_Name_CN = __Auth_PersonalData_Name.getJSONObject(0).getString("Value"), __First_Name_CN = __Auth_PersonalData_Name.getJSONObject(1).getString("Value");
                // The split pattern escapes the bar because split takes a regex. At least five
                // fields are needed: for "a|b|c|d|e" the header shows the name plus " e" and a
                // second line "c", newline, "d".
                String[] __PersonalIdentityDetail = sharedPreferences.getString("__PersonalIdentity", "").split("\\|");
                ((TextView) mNavigationView.getHeaderView(0).findViewById(R.id.tv_name_navigation_header)).setText(__Last_Name_CN + __First_Name_CN + " " + __PersonalIdentityDetail[4]);
                ((TextView) mNavigationView.getHeaderView(0).findViewById(R.id.tv_des_navigation_header)).setText(__PersonalIdentityDetail[2] + "\n" + __PersonalIdentityDetail[3]);
                __Ascription_Class = __PersonalIdentityDetail[4];
                // Declared final so the click listener below can read it after this method
                // returns.
                final JSONArray __Auth_PersonalIdentity = __Auth_JSON.getJSONArray("PersonalIdentity");
                httpURL = getResources().getString(R.string.serverURL);
                okHttpClient = new OkHttpClient();

                // With exactly one identity there is nothing to switch to, so the header button is
                // disabled; with more, a click opens the picker.
                if (__Auth_PersonalIdentity.length() == 1) {
                    mNavigationView.getHeaderView(0).findViewById(R.id.bt_switch_navigation_header).setEnabled(false);
                } else {
                    mNavigationView.getHeaderView(0).findViewById(R.id.bt_switch_navigation_header).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String[] __PersonalIdentityList = new String[__Auth_PersonalIdentity.length()];
                            // A "Value" that fails to read is only logged, which leaves that array
                            // slot null.
                            for (int i = 0; i < __Auth_PersonalIdentity.length(); i++) {
                                try {
                                    __PersonalIdentityList[i] = __Auth_PersonalIdentity.getJSONObject(i).getString("Value");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            // The full name is last name followed by first name with no space, as
                            // in the header.
                            __Select_Identity(__PersonalIdentityList, __Last_Name_CN + __First_Name_CN);
                        }
                    });
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }

            // Started only after autoload has set httpURL, __Ascription_Class and
            // okHttpClient, because the calendar request reads all three.
            __Thread_CalendarDetail = new Thread(__showCalendarDetail);
            __Thread_CalendarDetail.start();
        }
    };

    private Runnable __showCalendarDetail = new Runnable() {
        @Override
        public void run() {
            // __Show_Dialog posts each stage to the main thread queue in call order, so the stage
            // 0 dialog exists before any stage 1 text update reaches it.
            __Show_Dialog(0, "");
            __Show_Dialog(1, "建立獲取行事曆連線基本要件當中。");
            // The form stays empty, so the POST carries no fields; the identity travels in the
            // query string.
            FormBody.Builder formBuilder = new FormBody.Builder();
            // Plain concatenation: serverURL must end where the path can follow, and the identity
            // is not URL-encoded. With identity "e" the URL ends in
            // "getcalenderdetail?identity=e".
            String __Connection_URL = httpURL + "getcalenderdetail?identity=" + __Ascription_Class;
            Log.d("__Connection_URL", __Connection_URL);
            __Show_Dialog(1, "正在建立獲取行事曆連線事件當中。");
            // OkHttp calls these methods on its own thread, so any view work here must go through
            // runOnUiThread or __Show_Dialog.
            okhttp3.Callback callback = new okhttp3.Callback() {
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        __Show_Dialog(1, "正在載入回傳行事曆資訊當中。");
                        ResponseBody __Response_Body = response.body();
                        String __Response_STR = __Response_Body.string();
                        // The body must be a JSON array of objects holding "Event_Title" and
                        // "Event_Date". An empty array gives an empty list and an empty ListView.
                        JSONArray __Response_JSON = new JSONArray(__Response_STR);
                        final List<CalendarDetailPost> calendarList = new ArrayList<>();
                        for (int i = 0; i < __Response_JSON.length(); i++) {
                            calendarList.add(new CalendarDetailPost(__Response_JSON.getJSONObject(i).getString("Event_Title"), __Response_JSON.getJSONObject(i).getString("Event_Date")));
                        }
                        __Show_Dialog(1, "正在解析伺服器回傳的資訊當中。");
                        // The list is built off the main thread and handed over through a final
                        // local, so the adapter is set only on the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // stuff that updates ui
                                ListView listView = (ListView) findViewById(R.id.main_calendar_detail_listview);
                                listView.setAdapter(new CalendarDetailAdapter(getApplication(), calendarList));
                                // Stage 2 hides and dismisses the progress dialog once the list is
                                // shown.
                                __Show_Dialog(2, "");
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        __Show_Message("遇到不明錯誤，請通知相關技術人員協助處理：Mettaton SDMA 001");
                    }
                }

                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                    __Show_Message("與伺服器連線有問題，請稍後再嘗試。");
                }
            };
            __Show_Dialog(1, "開始與伺服器獲取 Token 當中。");
            // enqueue returns at once, so this worker thread ends here and the callback carries on
            // later.
            __Connection_HTTP(formBuilder, callback, __Connection_URL);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, which would otherwise return
        // null.
        setContentView(R.layout.activity_student_main);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.id_drawer_layout);
        mNavigationView = (NavigationView) findViewById(R.id.id_nv_menu);
        Toolbar toolbar = (Toolbar) findViewById(R.id.id_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(android.R.drawable.ic_menu_sort_by_size);
        actionBar.setDisplayHomeAsUpEnabled(true);
        setupDrawerContent(mNavigationView);

        // onCreate already runs on the UI thread, so runOnUiThread executes autoload right away,
        // before onCreate returns.
        runOnUiThread(__mRunnable_autoload);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Shows the identities as a list; picking one hands its text to __Intent_View, and cancel does
     * nothing.
     */
    private void __Select_Identity(final String[] Identitys, final String __Full_Name) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                materiaDialog = new MaterialDialog.Builder(StudentMainActivity.this)
                        .title("請選擇您的登入身份：")
                        .negativeText("取消")
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            }
                        })
                        .items(Identitys)
                        .itemsCallback(new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog dialog, View view, int which, CharSequence __PersonalIdentity) {
                                __Intent_View(String.valueOf(__PersonalIdentity), __Full_Name);
                            }
                        })
                        .canceledOnTouchOutside(false)
                        .show();
            }
        });
    }

    private void __Intent_View(String __PersonalIdentity, String __Full_Name) {
        // Saved before the relaunch so the next activity's autoload reads the chosen identity.
        sharedPreferences.edit().putString("__PersonalIdentity", __PersonalIdentity).apply();
        // The identity is "|"-separated; field 4 holds the role title
        String[] __PersonalIdentityDetail = String.valueOf(__PersonalIdentity).split("\\|");
        String __Dialog_Title = __Full_Name + " " + __PersonalIdentityDetail[4] + " 您好！";
        Intent intent = new Intent();
        // Only the exact literal in the case opens StudentMainActivity again; any other value of
        // field 4 opens StaffMainActivity.
        switch (__PersonalIdentityDetail[4]) {
            case "同學":
                intent.setClass(StudentMainActivity.this, StudentMainActivity.class);
                break;
            default:
                intent.setClass(StudentMainActivity.this, StaffMainActivity.class);
                break;
        }
        __Intent_Dialog(intent, __Dialog_Title, "您已成功登入系統！");
    }

    /**
     * Shows a non-cancelable confirmation; its button starts the intent with a fade and finishes
     * this activity so it does not stay on the back stack.
     */
    private void __Intent_Dialog(final Intent intent, final String title, final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                materiaDialog.hide();
                materiaDialog = new MaterialDialog.Builder(StudentMainActivity.this)
                        .title(title)
                        .content(message)
                        .cancelable(false)
                        .positiveText("確認")
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                materiaDialog.hide();
                                startActivity(intent);
                                // overridePendingTransition has to follow startActivity to apply
                                // to that transition.
                                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                                finish();
                            }
                        })
                        .build();
                materiaDialog.show();
            }

        });
    }

    /**
     * The parameter httpURL shadows the field, so the request goes to the full URL the caller
     * passes. Builds a POST from the form and queues it on the shared client.
     */
    private void __Connection_HTTP(FormBody.Builder formBuilder, okhttp3.Callback callback, String httpURL) {
        final RequestBody formBody = formBuilder
                .build();
        Request request = new Request.Builder()
                .url(httpURL)
                .post(formBody)
                .build();
        Call call = okHttpClient.newCall(request);
        call.enqueue(callback);
    }

    private void setupDrawerContent(NavigationView navigationView) {
        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {
                        selectDrawerItem(menuItem);
                        // Returning false leaves the tapped item unmarked as selected.
                        return false;
                    }
                });
    }

    public void selectDrawerItem(MenuItem menuItem) {
        // Handle navigation view item clicks here.
        switch (menuItem.getItemId()) {
            case R.id.menu_item_go_to_gma:
                __Go_To_GMA();
                break;
            case R.id.menu_item_sign_out:
                __Sign_Out_Dialog();
                break;
            case R.id.menu_item2_group1:
                __Open_URL("http://www.university.example");
                break;
            case R.id.menu_item3_group1:
                __Open_URL("http://ir.university.example/cca/public/auth/index");
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating any items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle your other action bar items...
        // The home button was given a menu icon in onCreate and opens the drawer instead of
        // navigating up.
        if (item.getItemId() == android.R.id.home) {
            mDrawerLayout.openDrawer(GravityCompat.START);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Asks for confirmation, then opens GuestsMainActivity and finishes this activity.
     */
    private void __Go_To_GMA() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                materiaDialog = new MaterialDialog.Builder(StudentMainActivity.this)
                        .title("系統通知")
                        .content("您確定要返回首頁？")
                        .negativeText("取消")
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            }
                        })
                        .positiveText("前往首頁")
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                startActivity(new Intent().setClass(StudentMainActivity.this, GuestsMainActivity.class));
                                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                                finish();
                            }
                        })
                        .canceledOnTouchOutside(false)
                        .build();
                materiaDialog.show();
            }

        });
    }

    /**
     * On confirm, clears all saved login data and returns to MainActivity, finishing this
     * activity.
     */
    private void __Sign_Out_Dialog() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                materiaDialog = new MaterialDialog.Builder(StudentMainActivity.this)
                        .title(getResources().getString(R.string.dialog_sign_out_title))
                        .content(getResources().getString(R.string.dialog_sign_out_subtitle))
                        .negativeText("取消")
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            }
                        })
                        .positiveText("登出")
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                // clear() removes every key in "Auth", including __Auth and
                                // __PersonalIdentity, so the next autoload finds no login data.
                                sharedPreferences.edit().clear().apply();
                                startActivity(new Intent().setClass(StudentMainActivity.this, MainActivity.class));
                                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                                finish();
                            }
                        })
                        .canceledOnTouchOutside(false)
                        .build();
                materiaDialog.show();
            }

        });
    }

    private void __Open_URL(String URL) {
        // ACTION_VIEW lets the system pick an app for the URI; if none can handle it,
        // startActivity throws ActivityNotFoundException.
        Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(URL));
        startActivity(intent);
    }

    /**
     * Replaces the current dialog with a non-cancelable notice whose button only closes it.
     */
    private void __Show_Message(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                materiaDialog.hide();
                materiaDialog = new MaterialDialog.Builder(StudentMainActivity.this)
                        .title("系統通知")
                        .content(message)
                        .cancelable(false)
                        .positiveText("確認")
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                            }
                        })
                        .build();
                materiaDialog.show();
            }
        });
    }

    private void __Show_Dialog(final int progress, final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Stage codes: 0 builds and shows the progress dialog, 1 changes its text, 2
                // closes it, and any other value does nothing.
                switch (progress) {
                    case 0:
                        materiaDialog = new MaterialDialog.Builder(StudentMainActivity.this)
                                .title(getResources().getString(R.string.dialog_sign_in_title))
                                .content(getResources().getString(R.string.dialog_sign_in_subtitle))
                                .negativeText("取消")
                                .onNegative(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        // Cancel only interrupts the threads; a request already
                                        // queued with OkHttp keeps running and its callback can
                                        // still fire.
                                        __Close_Thread();
                                    }
                                })
                                .positiveText("重新連線")
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        // Retry starts a new calendar thread, which runs stage 0
                                        // again and so builds a fresh progress dialog.
                                        __Close_Thread();
                                        __Thread_CalendarDetail = new Thread(__showCalendarDetail);
                                        __Thread_CalendarDetail.start();
                                    }
                                })
                                .canceledOnTouchOutside(false)
                                .build();
                        materiaDialog.show();
                        break;
                    case 1:
                        materiaDialog.setContent(message);
                        break;
                    case 2:
                        materiaDialog.hide();
                        materiaDialog.dismiss();
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * interrupt() only sets each thread's flag and does not cancel an OkHttp call already queued.
     */
    private void __Close_Thread() {
        if (__Thread_Autoload != null) {
            __Thread_Autoload.interrupt();
        }
        if (__Thread_CalendarDetail != null) {
            __Thread_CalendarDetail.interrupt();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing the dialog as the activity is destroyed keeps its window from outliving the
        // activity.
        __Close_Thread();
        if (materiaDialog != null) {
            materiaDialog.dismiss();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // This local shadows the field, so the exit prompt does not replace the shared dialog
            // that progress updates act on.
            MaterialDialog materiaDialog = new MaterialDialog.Builder(StudentMainActivity.this)
                    .positiveText("關閉")
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            finish();
                        }
                    })
                    .negativeText("取消")
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                        }
                    })
                    .title("哈囉！")
                    .content("您確定要關閉應用程式嗎？")
                    .build();
            materiaDialog.show();
            // Consume the key, so that only the dialog's button closes the activity.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The clicked view's id chooses the screen to open; after the switch this activity fades out
     * and finishes whichever id came in.
     */
    public void studentCardClick(View view) {
        switch (view.getId()) {
            case R.id.student_main_card_score_search:
                startActivity(new Intent().setClass(this, ScoreSearchActivity.class));
                break;
            case R.id.student_main_card_absenteeism:
                startActivity(new Intent().setClass(this, AbsenteeismActivity.class));
                break;
            case R.id.student_main_card_parking_permit:
                startActivity(new Intent().setClass(this, ParkingPermitActivity.class));
                break;
        }
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }
}
