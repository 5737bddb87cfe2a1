/*
 * Shows the staff home screen. On creation it reads the stored login JSON and the chosen identity
 * from the "Auth" preferences, fills the drawer header, and starts a background thread that asks
 * the server for calendar events and lists them. One MaterialDialog field is shared by every
 * dialog helper, so progress text, error messages and hiding act on whichever dialog was stored
 * there last. Drawer items open web pages, go to the guest screen, or sign out by clearing the
 * preferences. The header button lets a user with several identities pick one, which is saved and
 * opens the matching activity.
 */
package tw.edu.ellavo.www.ksu_ir_app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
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

public class StaffMainActivity extends AppCompatActivity {

    private DrawerLayout mDrawerLayout;
    private NavigationView mNavigationView;
    /**
     * The one dialog slot shared by all helpers; each new dialog replaces the previous one, and
     * __Show_Dialog cases 1 and 2, __Show_Message and __Intent_Dialog all assume a dialog is
     * already held here.
     */
    protected MaterialDialog materiaDialog;
    /**
     * Points at the "Auth" preferences once the autoload runnable has run; sign-out and identity
     * switching write through it.
     */
    protected SharedPreferences sharedPreferences;
    /**
     * Holds the fifth "|"-separated field of the stored identity and is sent as the identity query
     * parameter of the calendar request.
     */
    protected String __Ascription_Class;
    /**
     * Base server address from resources; the calendar runnable appends the endpoint name to it,
     * so it must be set before that thread starts.
     */
    protected String httpURL;
    protected OkHttpClient okHttpClient;
    protected Thread __Thread_Autoload, __Thread_CalendarDetail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_staff_main);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.id_drawer_layout);
        mNavigationView = (NavigationView) findViewById(R.id.id_nv_menu);
        Toolbar toolbar = (Toolbar) findViewById(R.id.id_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // A system drawable serves as the drawer icon; tapping it arrives in onOptionsItemSelected
        // as android.R.id.home.
        actionBar.setHomeAsUpIndicator(android.R.drawable.ic_menu_sort_by_size);
        actionBar.setDisplayHomeAsUpEnabled(true);
        setupDrawerContent(mNavigationView);

        // Called on the UI thread, runOnUiThread runs the runnable at once, so the header is
        // filled before onCreate returns.
        runOnUiThread(__mRunnable_autoload);
    }

    /**
     * This runs on the UI thread, as it sets views. It reads the "Auth" preferences, fills the
     * drawer header, and then starts the calendar load.
     */
    private Runnable __mRunnable_autoload = new Runnable() {
        @Override
        public void run() {
            sharedPreferences = getSharedPreferences("Auth", Context.MODE_PRIVATE);

            try {

                // With no stored login the default "" is not valid JSON, so the JSONException path
                // is taken.
                JSONObject __Auth_JSON = new JSONObject(sharedPreferences.getString("__Auth", ""));
                JSONArray __Auth_PersonalData_Name = __Auth_JSON.getJSONObject("PersonalData").getJSONArray("Name");
                // Element 0 and element 1 of the Name array are joined with no space between them
                // to form the displayed name.
                final String __Last_Name_CN = __Auth_PersonalData_Name.getJSONObject(0).getString("Value");
                final String __First_Name_CN = __Auth_PersonalData_Name.getJSONObject(1).getString("Value");
                // Expects at least five "|"-separated fields: for "A|B|C|D|E" the header reads the
                // name plus " E", and the description reads "C", a line break, then "D".
                final String[] __PersonalIdentityDetail = sharedPreferences.getString("__PersonalIdentity", "").split("\\|");

                ((TextView) mNavigationView
                        .getHeaderView(0)
                        .findViewById(R.id.tv_name_navigation_header))
                        .setText(__Last_Name_CN + __First_Name_CN + " " + __PersonalIdentityDetail[4]);
                ((TextView) mNavigationView
                        .getHeaderView(0)
                        .findViewById(R.id.tv_des_navigation_header))
                        .setText(__PersonalIdentityDetail[2] + "\n" + __PersonalIdentityDetail[3]);

                __Ascription_Class = __PersonalIdentityDetail[4];

                // Each entry's Value has the same "|" layout as __PersonalIdentity, so a picked
                // entry can be saved in its place.
                final JSONArray __Auth_PersonalIdentity = __Auth_JSON.getJSONArray("PersonalIdentity");


                httpURL = getResources().getString(R.string.serverURL);
                okHttpClient = new OkHttpClient();

                // A single identity leaves nothing to switch to, so the button is disabled instead
                // of getting a listener.
                if (__Auth_PersonalIdentity.length() == 1) {
                    mNavigationView
                            .getHeaderView(0)
                            .findViewById(R.id.bt_switch_navigation_header)
                            .setEnabled(false);
                } else {
                    mNavigationView
                            .getHeaderView(0)
                            .findViewById(R.id.bt_switch_navigation_header)
                            .setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {


                                    // The list is rebuilt on every click from the array captured
                                    // when the header was filled, not from the preferences.
                                    String[] __PersonalIdentityList = new String[__Auth_PersonalIdentity.length()];

                                    for (int i = 0; i < __Auth_PersonalIdentity.length(); i++) {

                                        try {

                                            // If one entry fails to parse, its slot stays null and
                                            // the other entries are still listed.
                                            __PersonalIdentityList[i] = __Auth_PersonalIdentity.getJSONObject(i).getString("Value");

                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                    }

                                    __Select_Identity(__PersonalIdentityList, __Last_Name_CN + __First_Name_CN);


                                }
                            });
                }

            } catch (JSONException e) {
                e.printStackTrace();
                // Without the stored data, httpURL and okHttpClient are unset, so no calendar load.
                return;
            }

            // This starts only once the stored JSON has parsed.
            __Thread_CalendarDetail = new Thread(__showCalendarDetail);
            __Thread_CalendarDetail.start();

        }
    };

    /**
     * Shows the identities as a list dialog; picking one hands its text to __Intent_View, and
     * cancelling just closes the dialog.
     */
    private void __Select_Identity(final String[] Identitys, final String __Full_Name) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                materiaDialog = new MaterialDialog.Builder(StaffMainActivity.this)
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

                                // The item's text is the whole "|"-separated identity string, not
                                // just one field of it.
                                __Intent_View(String.valueOf(__PersonalIdentity), __Full_Name);

                            }
                        })
                        .canceledOnTouchOutside(false)
                        .show();
            }
        });

    }

    /**
     * Saves the picked identity before leaving, so the next activity's startup reads it as the
     * current one.
     */
    private void __Intent_View(final String __PersonalIdentity, String __Full_Name) {
        sharedPreferences.edit().putString("__PersonalIdentity", __PersonalIdentity).apply();
        String[] __PersonalIdentityDetail = String.valueOf(__PersonalIdentity).split("\\|");
        String __Dialog_Title = __Full_Name + " " + __PersonalIdentityDetail[4] + " 您好！";


        Intent intent = new Intent();

        // A fifth field equal to the case literal opens the student screen; any other value
        // reopens this staff screen, which then reloads with the new identity.
        switch (__PersonalIdentityDetail[4]) {
            case "同學":

                intent.setClass(this, StudentMainActivity.class);
                break;

            default:
                intent.setClass(this, StaffMainActivity.class);
        }

        __Intent_Dialog(intent, __Dialog_Title, "您已成功登入系統！");

    }

    /**
     * Replaces the identity picker, which materiaDialog holds at this point, with a confirmation
     * that cannot be cancelled; only its button starts the target activity and finishes this one.
     */
    private void __Intent_Dialog(final Intent intent, final String title, final String message) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                materiaDialog.hide();
                materiaDialog = new MaterialDialog
                        .Builder(StaffMainActivity.this)
                        .title(title)
                        .content(message)
                        .cancelable(false)
                        .positiveText("確認")
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                materiaDialog.hide();
                                startActivity(intent);
                                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                                finish();
                            }
                        })
                        .build();

                materiaDialog.show();

            }
        });


    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Sends a POST with the built form to the given address, not the field of the same name.
     * enqueue returns at once and OkHttp runs the callback on its own thread, so callbacks must
     * post view work to the UI thread.
     */
    private void __Connection_HTTP(FormBody.Builder formBuilder, okhttp3.Callback callback, String httpURL) {

        final RequestBody formBody = formBuilder.build();
        final Request request = new Request
                .Builder()
                .url(httpURL)
                .post(formBody)
                .build();

        final Call call = okHttpClient.newCall(request);
        call.enqueue(callback);

    }

    private void setupDrawerContent(NavigationView navigationView) {
        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {
                        selectDrawerItem(menuItem);
                        // Returning false leaves the tapped item unmarked in the drawer.
                        return false;
                    }
                });
    }

    /**
     * Menu ids that no case handles do nothing.
     */
    public void selectDrawerItem(MenuItem menuItem) {

        switch (menuItem.getItemId()) {

            case R.id.menu_item2_group1:
                __Open_URL("http://www.university.example");
                break;

            case R.id.menu_item3_group1:
                __Open_URL("http://ir.university.example/cca/public/auth/index");
                break;

            case R.id.menu_item_go_to_gma:
                __Go_To_GMA();
                break;

            case R.id.menu_item_sign_out:
                __Sign_Out_Dialog();
                break;

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true with nothing inflated shows an empty options menu; the home button still
        // works through onOptionsItemSelected.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {

            mDrawerLayout.openDrawer(GravityCompat.START);

            return true;

        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Asks for confirmation, then opens the guest screen and finishes this activity; cancel leaves
     * everything as it is.
     */
    private void __Go_To_GMA() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                materiaDialog = new MaterialDialog.Builder(StaffMainActivity.this)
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
                                startActivity(new Intent().setClass(StaffMainActivity.this, GuestsMainActivity.class));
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
     * On confirmation, clear() removes every key in the "Auth" file, both the login JSON and the
     * chosen identity, before the app returns to MainActivity.
     */
    private void __Sign_Out_Dialog() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                materiaDialog = new MaterialDialog.Builder(StaffMainActivity.this)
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

                                // apply() writes in the background, so MainActivity may start
                                // before the clear reaches disk, but the in-memory preferences are
                                // already empty.
                                sharedPreferences.edit().clear().apply();
                                startActivity(new Intent().setClass(StaffMainActivity.this, MainActivity.class));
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

        Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(URL));

        startActivity(intent);

    }

    /**
     * Hides whatever dialog is held, such as the loading dialog, and shows the message instead;
     * its button only closes it.
     */
    private void __Show_Message(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                materiaDialog.hide();
                materiaDialog = new MaterialDialog.Builder(StaffMainActivity.this)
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

    /**
     * progress 0 builds and shows the loading dialog, 1 replaces its text with message, and 2
     * closes it. Because calls made from a background thread are posted to the UI queue in order,
     * a 0 call queued first is shown before the 1 calls that follow it.
     */
    private void __Show_Dialog(final int progress, final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                switch (progress) {
                    case 0:

                        materiaDialog = new MaterialDialog
                                .Builder(StaffMainActivity.this)
                                .title(getResources().getString(R.string.dialog_sign_in_title))
                                .content(getResources().getString(R.string.dialog_sign_in_subtitle))
                                .negativeText("取消")
                                .onNegative(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        __Close_Thread();
                                    }
                                })

                                .positiveText("重新連線")
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                                        // Retry starts a fresh thread running the same runnable,
                                        // whose first step builds a new loading dialog through
                                        // case 0.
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

                        // hide() and then dismiss() close the dialog and release its window.
                        materiaDialog.hide();
                        materiaDialog.dismiss();

                        break;

                }
            }
        });

    }

    /**
     * Interrupt only sets each thread's flag. The calendar runnable ends soon after enqueueing,
     * and the enqueued request runs on OkHttp's threads, so it is not cancelled here.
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
        // Threads are interrupted and the held dialog dismissed so that neither outlives the
        // destroyed activity.
        __Close_Thread();

        if (materiaDialog != null) {
            materiaDialog.dismiss();
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {

            // This local dialog shadows the shared field, so other helpers and onDestroy keep
            // referring to whatever dialog the field held before.
            MaterialDialog materiaDialog = new MaterialDialog.Builder(this)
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

            // Consume the key so the activity only closes after confirmation
            return true;
        }


        // Every other key keeps its default handling.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Dispatches on the clicked view's id; only the parking-permit card is handled, and it
     * finishes this activity after opening its screen.
     */
    public void staffCardClick(View view) {
        switch (view.getId()) {
            case R.id.staff_main_card_parking_permit:
                startActivity(new Intent().setClass(StaffMainActivity.this, ParkingPermitActivity.class));
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                finish();
                break;
        }
    }

    /**
     * Runs on its own thread and only builds and sends the request; the results are handled later
     * in the OkHttp callback.
     */
    private Runnable __showCalendarDetail = new Runnable() {
        @Override
        public void run() {
            // Case 0 must be queued before the case 1 messages so that the dialog they update
            // exists.
            __Show_Dialog(0, "");
            __Show_Dialog(1, "建立獲取行事曆連線基本要件當中。");

            // No fields are ever added, so the POST carries an empty form, and the identity
            // travels only in the query string.
            final FormBody.Builder formBuilder = new FormBody.Builder();

            // With httpURL "S/" and __Ascription_Class "E", the request goes to
            // "S/getcalenderdetail?identity=E".
            String __Connection_URL = httpURL + "getcalenderdetail" + "?identity=" + __Ascription_Class;

            Log.d("__Connection_URL", __Connection_URL);

            __Show_Dialog(1, "正在建立獲取行事曆連線事件當中。");

            okhttp3.Callback callback = new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {

                    e.printStackTrace();
                    // Network failure replaces the loading dialog with a message; a new load needs
                    // the retry button or a restart of the activity.
                    __Show_Message("與伺服器連線有問題，請稍後再嘗試。");

                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {

                    try {

                        __Show_Dialog(1, "正在載入回傳行事曆資訊當中。");
                        ResponseBody __Response_Body = response.body();
                        // string() reads the whole body at once; the body is expected to be a JSON
                        // array.
                        String __Response_STR = __Response_Body.string();
                        JSONArray __Response_JSON = new JSONArray(__Response_STR);

                        final List<CalendarDetailPost> calendarList = new ArrayList<>();

                        // Each array element must have Event_Title and Event_Date, read as
                        // strings; a missing key throws and ends in the general error message,
                        // with no partial list shown.
                        for (int i = 0; i < __Response_JSON.length(); i++) {
                            calendarList.add(new CalendarDetailPost(
                                    __Response_JSON.getJSONObject(i).getString("Event_Title"),
                                    __Response_JSON.getJSONObject(i).getString("Event_Date")
                            ));
                        }

                        __Show_Dialog(1, "正在解析伺服器回傳的資訊當中。");
                        // The adapter has to be set on the UI thread; the loading dialog closes
                        // only after the list has its data.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                ListView listView = (ListView) findViewById(R.id.main_calendar_detail_listview);
                                // The adapter gets the application context, not the activity.
                                listView.setAdapter(new CalendarDetailAdapter(StaffMainActivity.this.getApplication(), calendarList));

                                __Show_Dialog(2, "");

                            }
                        });

                    } catch (Exception e) {

                        // Any failure while reading, parsing or building the list, including a
                        // body that is not a JSON array, shows the same general error message.
                        e.printStackTrace();
                        __Show_Message("遇到不明錯誤，請通知相關技術人員協助處理：Mettaton EX 002");

                    }

                }
            };

            __Show_Dialog(1, "開始與伺服器獲取 Token 當中。");
            __Connection_HTTP(formBuilder, callback, __Connection_URL);

        }
    };
}
