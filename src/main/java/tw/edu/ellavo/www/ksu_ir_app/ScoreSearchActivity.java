/*
 * Shows a user's course scores fetched from a web API. onCreate starts a background runnable that
 * loads the preferences, server URL, HTTP client, cipher and title view. onStart waits for that
 * runnable with join, opens a progress dialog and starts a thread that enqueues the request. The
 * asynchronous OkHttp callback stores the rotated token, then either fills the list on the UI
 * thread or counts a bad reply, leaving after the third one. Every dialog change goes through
 * __Show_Dialog, which posts to the UI thread.
 */
package tw.edu.ellavo.www.ksu_ir_app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ralmeza.magiccrypt.MagicCrypt;

import tw.edu.ellavo.www.ksu_ir_app.adapters.ScoreSearchAdapter;
import tw.edu.ellavo.www.ksu_ir_app.posts.ScoreSearchPost;

public class ScoreSearchActivity extends AppCompatActivity {

    protected OkHttpClient okHttpClient;
    protected String httpURL;
    protected SharedPreferences sharedPreferences;
    protected MaterialDialog materiaDialog;
    protected MagicCrypt magicCrypt;
    protected TextView titleView;

    /**
     * Counts bad replies across retries and is never reset, so the limit of three covers the
     * activity's whole lifetime.
     */
    protected int errorCount = 0;

    /**
     * Autoload fills the fields above once, Get_HTTP_JSON sends the request, and Restart replaces
     * Get_HTTP_JSON on a retry; onDestroy interrupts all three.
     */
    protected Thread __Thread_Autoload;
    protected Thread __Thread_Restart;
    protected Thread __Thread_Get_HTTP_JSON;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_score_search);

        // Setup runs off the main thread; onStart joins it before using any of the fields it sets.
        __Thread_Autoload = new Thread(__Autoload);
        __Thread_Restart = new Thread(__Restart);
        __Thread_Autoload.start();
    }

    @Override
    protected void onStart() {
        super.onStart();
        __Show_Dialog(0,"系統資訊","開始向伺服器獲取資訊。");
        // Blocks until setup has finished, so sharedPreferences, httpURL, okHttpClient and
        // magicCrypt are set before the fetch thread reads them.
        try { __Thread_Autoload.join(); } catch (InterruptedException e) { e.printStackTrace(); }
        // onStart runs again each time the screen comes back, and a Thread can be started only once.
        __Thread_Get_HTTP_JSON = new Thread(__Get_HTTP_JSON);
        __Thread_Get_HTTP_JSON.start();
    }

    private Runnable __Autoload = new Runnable() {
        @Override
        public void run() {
            // The Auth preferences hold the account, the rotating token, the cipher key and the
            // identity string used throughout the activity.
            sharedPreferences = getSharedPreferences("Auth",Context.MODE_PRIVATE);
            httpURL = getResources().getString(R.string.serverURL);
            okHttpClient = new OkHttpClient();
            // In the shown code the cipher is used only to encrypt the Interface name in the
            // request URL.
            magicCrypt = new MagicCrypt(sharedPreferences.getString("__PrivateKey",""),256);
            titleView = (TextView)findViewById(R.id.score_search_title_textview);
        }
    };

    private Runnable __Get_HTTP_JSON = new Runnable() {
        @Override
        public void run() {

            // Both values are read fresh on every attempt, so a retry sends the token saved from
            // the previous reply.
            String __KSUID = sharedPreferences.getString("account","");
            String __Token = sharedPreferences.getString("__NextToken","");

            // KSUID and Token are appended to the query string as they are; only the Interface
            // name is encrypted.
            final String URL = httpURL + "webapi?KSUID=" + __KSUID + "&Token=" + __Token + "&Interface=" + magicCrypt.encrypt("GetScore");
            Request request = new Request.Builder()
                    .url(URL)
                    .build();
            Call call = okHttpClient.newCall(request);
            // enqueue returns at once and the callback runs on an OkHttp worker thread, which is
            // why every UI change below is posted through runOnUiThread.
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // A connection failure only updates the dialog text; it does not count towards
                    // errorCount and starts no retry.
                    __Show_Dialog(1,"","與伺服器連線有問題，請稍後再嘗試。");
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    ResponseBody responseBody = response.body();
                    // string() reads the whole body, and it can be called only once per response.
                    String responseSTR = responseBody.string();
                    Log.d("Code",""+response.code());
                    if ( __Check_Response(responseSTR) ) {
                        try {
                            JSONObject jsonObject = new JSONObject(responseSTR);

                            // The token is replaced before Passed is checked, so even a refused
                            // request advances it for the next attempt; a missing BetterToken
                            // throws and is handled as a parse error.
                            sharedPreferences.edit().putString("__NextToken",jsonObject.getString("BetterToken")).apply();

                            if ( jsonObject.getBoolean("Passed") ) {
                                __Set_View_Data(jsonObject.getString("Message"));
                            } else {
                                // errorCount is shown before __Retry_Or_Back increments it, so the
                                // first failure reports 0.
                                __Show_Dialog(1,"","與伺服器連線有問題，第 " + errorCount + " 次嘗試重新連線。");
                                __Retry_Or_Back();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            __Show_Dialog(1,"","遇到不明錯誤，請通知相關技術人員協助處理：Mettaton PPA 001");
                            // A parse error or a blank reply counts towards the same limit of
                            // three as a reply with Passed false.
                            __Retry_Or_Back();
                        }
                    } else {
                        __Show_Dialog(1,"","回傳資訊有誤，將重新獲取資訊。");
                        __Retry_Or_Back();
                    }
                }
            });

        }
    };

    /**
     * Counts a failed reply: the first two are retried, and the third leaves the activity. A Thread
     * object can be started only once, so each retry wraps the runnable in a new Thread rather than
     * restarting the old one.
     */
    private void __Retry_Or_Back() {
        errorCount++;
        if ( errorCount < 3 ) {
            __Thread_Restart = new Thread(__Restart);
            __Thread_Restart.start();
        } else {
            __Back_Activity();
        }
    }

    private Runnable __Restart = new Runnable() {
        @Override
        public void run() {
            if ( __Thread_Get_HTTP_JSON != null ) __Thread_Get_HTTP_JSON.interrupt();
            __Thread_Get_HTTP_JSON = new Thread(__Get_HTTP_JSON);
            __Thread_Get_HTTP_JSON.start();
        }
    };

    /**
     * Message is itself a JSON string, parsed a second time. A true flag in it shows the server's
     * text in the dialog, while a false flag closes the dialog and builds the list.
     */
    private void __Set_View_Data(String __Response_JSON_STR) {
        try {
            JSONObject __Response_JSON = new JSONObject(__Response_JSON_STR);

            if ( __Response_JSON.getBoolean("異常狀態") ) {
                String __Error_Message = __Response_JSON.getString("訊息");
                __Show_Dialog(1,"",__Error_Message);
            } else {
                __Show_Dialog(2,"","");
                __Show_Score_Search_List(__Response_JSON);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            __Show_Dialog(1,"","遇到不明錯誤，請通知相關技術人員協助處理：Mettaton SSA 002");
        }
    }

    private void __Show_Score_Search_List(JSONObject __Data_JSON) {
        try {
            // Every entry needs all four fields, with a score readable as an int; one bad entry
            // aborts the whole list and shows error code 003.
            JSONArray jsonArray = __Data_JSON.getJSONArray("成績資訊");
            final List<ScoreSearchPost> postList = new ArrayList<>();
            for ( int i = 0 ; i < jsonArray.length(); i++ ) {
                JSONObject job = jsonArray.getJSONObject(i);
                postList.add(new ScoreSearchPost(
                        job.getString("科目代碼"),
                        job.getString("課程中文名稱"),
                        job.getString("課程英文名稱"),
                        job.getInt("成績")
                ));
            }
            final int __學年度 = __Data_JSON.getInt("學年度");
            final int __學期 = __Data_JSON.getInt("學期");
            final String __成績分類 = __Data_JSON.getString("成績分類");

            // The list is built on the callback thread and only the view updates are posted; the
            // captured values are final so the Runnable can use them.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // For example, year 108, term 1 and category X give the three lines "108 學年度",
                    // "第 1 學期" and "X成績".
                    titleView.setText(__學年度 + " 學年度\n第 " + __學期 + " 學期\n" + __成績分類 + "成績");

                    final ListView listView = (ListView)findViewById(R.id.accountListView);

                    listView.setAdapter(new ScoreSearchAdapter(ScoreSearchActivity.this , postList));
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
            __Show_Dialog(1,"","遇到不明錯誤，請通知相關技術人員協助處理：Mettaton SSA 003");
        }
    }

    private void __Close_Thread() {
        // Get_HTTP_JSON stays null until onStart runs, hence the null checks.
        if ( __Thread_Autoload != null ) __Thread_Autoload.interrupt();
        if ( __Thread_Get_HTTP_JSON != null ) __Thread_Get_HTTP_JSON.interrupt();
        if ( __Thread_Restart != null ) __Thread_Restart.interrupt();
    }

    /**
     * Returns false for null, the empty string, one or two spaces, or the single-character literal
     * below, and true for anything else. Other text that is not JSON still passes and is caught by
     * the JSONException handler.
     */
    private boolean __Check_Response(String __ResponseSTR) {
        boolean __JsonBool = false;
        if ( __ResponseSTR != null ) {
            switch ( __ResponseSTR ) {
                case "":
                    break;
                case " ":
                    break;
                case "  ":
                    break;
                case "\uFFFF":
                    break;
                default: __JsonBool = true;
            }
        }
        return __JsonBool;
    }

    /**
     * progress selects the action: 0 builds and shows a new dialog with a back button, 1 replaces
     * the text of the current dialog, and 2 closes it. Cases 1 and 2 need a dialog built by case 0
     * first, which onStart provides before any fetch runs.
     */
    private void __Show_Dialog(final int progress , final String title , final String content) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (progress) {
                    case 0:
                        // A return to the screen builds a new dialog, so the last one is closed.
                        if ( materiaDialog != null ) materiaDialog.dismiss();
                        // The dialog cannot be cancelled, so while it is up the only way out is
                        // the positive button, which leaves the activity.
                        materiaDialog = new MaterialDialog.Builder(ScoreSearchActivity.this).title(title).content(content)
                                .cancelable(false)
                                .positiveText("回上一頁")
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        __Back_Activity();
                                    }
                                }).build();
                        materiaDialog.show();
                        break;
                    case 1:
                        materiaDialog.setContent(content);
                        break;
                    case 2:
                        materiaDialog.hide();
                        materiaDialog.dismiss();
                        break;
                }
            }
        });

    }

    private void __Back_Activity() {
        // Expects the identity string to hold at least five fields separated by '|'. The fifth
        // opens the student home screen when it equals 同學 and the staff screen for anything else;
        // for example a|b|c|d|同學 opens StudentMainActivity.
        switch ( sharedPreferences.getString("__PersonalIdentity","").split("\\|")[4] ) {
            case "同學":
                startActivity(new Intent(this , StudentMainActivity.class));
                break;
            default:
                startActivity(new Intent(this , StaffMainActivity.class));
                break;
        }
        // A fade replaces the default transition, and finish removes this activity from the back
        // stack.
        overridePendingTransition(android.R.anim.fade_in ,android.R.anim.fade_out);
        finish();
    }

    /**
     * A public method taking a View is the form Android needs for a layout onClick handler.
     */
    public void __Back_Click(View view) {
        __Back_Activity();
    }


    // Added animation to back keyboard button.
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The key event is still passed on to the superclass after navigating.
        if ( keyCode == KeyEvent.KEYCODE_BACK) {
            __Back_Activity();
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Interrupts the worker threads and closes any open dialog so it is not left attached to a
        // destroyed window.
        __Close_Thread();
        if ( materiaDialog != null ) materiaDialog.dismiss();
    }
}
