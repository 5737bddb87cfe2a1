/*
 * Fetches and shows the signed-in student's absence record. onCreate shows a progress dialog and
 * posts getHttpJson to a background HandlerThread, and that runnable sends one OkHttp request
 * built from values kept in the "Auth" preferences. Each reply's BetterToken replaces the stored
 * token. A passed reply's Message goes to viewHandler on the main thread, which groups its entries
 * by date into AbsenteeismsPost items for an AbsenteeismAdapter. Failed, blank or unreadable
 * replies are requested again while errorCount allows, and then a dialog offers the way back.
 */
package tw.edu.ellavo.www.ksu_ir_app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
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

public class AbsenteeismActivity extends AppCompatActivity {

    /**
     * Only one dialog is on screen at a time. showNotice and the reply handlers dismiss it and
     * assign a new one, so onDestroy reaches only the latest.
     */
    protected MaterialDialog materiaDialog;
    protected OkHttpClient okHttpClient;
    protected String httpURL;
    protected SharedPreferences sharedPreferences;
    /**
     * getHttpJson is posted to this handler both for the first request and for each retry.
     */
    protected Handler mThreadHandler;
    protected HandlerThread mThread;
    /**
     * Counts replies with "Passed" false, and blank or unreadable ones. The first three are
     * retried; then a refusal shows the error dialog, and any other reply the connection notice.
     */
    protected int errorCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_absenteeism);
        okHttpClient = new OkHttpClient();
        sharedPreferences = getSharedPreferences("Auth", MODE_PRIVATE);
        httpURL = getResources().getString(R.string.serverURL);
        // quit in onDestroy drops any getHttpJson still queued on this thread, but replies to
        // requests already sent still reach their callbacks.
        mThread = new HandlerThread("work");
        mThread.start();
        mThreadHandler = new Handler(mThread.getLooper());
        materiaDialog = new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.dialog_sign_in_title))
                .content(getResources().getString(R.string.dialog_sign_in_subtitle))
                .progress(true, 0)
                .canceledOnTouchOutside(false)
                .build();
        materiaDialog.show();
        // The worker thread only builds the request. enqueue runs the call on OkHttp's own
        // threads, so the callbacks below run on neither this thread nor the main thread.
        mThreadHandler.post(getHttpJson);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        materiaDialog.dismiss();
        mThread.quit();
    }

    private Runnable getHttpJson = new Runnable() {
        @Override
        public void run() {
            // The key comes from the stored "__PrivateKey" and is empty when none is stored.
            MagicCrypt magicCrypt = new MagicCrypt(sharedPreferences.getString("__PrivateKey", ""), 256);
            // Only the interface name is encrypted, while the account and the stored token are
            // appended as read from the preferences.
            String URL = httpURL + "webapi?KSUID=" + sharedPreferences.getString("account", "") + "&Token=" + sharedPreferences.getString("__NextToken", "") + "&Interface=" + magicCrypt.encrypt("GetAttendStatus");
            Request request = new Request.Builder().url(URL).build();
            // Only the base address is logged, which keeps the account and token out of the log.
            Log.d("HttpURL", httpURL + "webapi");
            Call call = okHttpClient.newCall(request);
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // A failed connection shows the notice at once and does not use the retries.
                    showNotice("與伺服器連線有問題，請稍後再嘗試。");
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    ResponseBody responseBody = response.body();
                    Log.d("ResponseCode", "" + response.code());
                    // OkHttp lets string() read the body only once per response, so the whole text
                    // is kept here.
                    String responseSTR = responseBody.string();
                    Log.d("responseSTR", "[" + (responseSTR == null ? 0 : responseSTR.length()) + "]");
                    // A reply that is empty, only a byte-order mark or a single space counts as no
                    // reply.
                    if ("".equals(responseSTR) || responseSTR == null || "\uFEFF".equals(responseSTR) || " ".equals(responseSTR)) {
                        retry();
                    } else {
                        try {
                            final JSONObject jsonObject = new JSONObject(responseSTR);
                            // A missing "Passed" or "BetterToken" throws JSONException, and the
                            // catch below then retries.
                            if (jsonObject.getBoolean("Passed")) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // hide keeps the dialog object, which viewHandler
                                            // later replaces if there are no absences.
                                            materiaDialog.hide();
                                            sharedPreferences.edit()
                                                    .putString("__NextToken", jsonObject.getString("BetterToken"))
                                                    .apply();
                                            // The Message value is itself JSON text, which
                                            // viewHandler parses on the main thread.
                                            Message message = viewHandler.obtainMessage();
                                            message.obj = jsonObject.getString("Message");
                                            message.sendToTarget();
                                            Log.d("Message", jsonObject.getString("Message"));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            } else {
                                // The token is stored before the retry is posted, so the next
                                // request sends the new one.
                                sharedPreferences.edit()
                                        .putString("__NextToken", jsonObject.getString("BetterToken"))
                                        .apply();
                                // The limit matches retry(), three further requests. After that
                                // the server's own Message is shown instead of the connection
                                // notice.
                                if (errorCount < 3) {
                                    mThreadHandler.post(getHttpJson);
                                    errorCount++;
                                } else {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                materiaDialog.dismiss();
                                                // This dialog cannot be cancelled, and its button
                                                // opens MainActivity, while the other dialogs go to
                                                // StudentMainActivity.
                                                materiaDialog = new MaterialDialog.Builder(AbsenteeismActivity.this)
                                                        .title("系統通知")
                                                        .content(jsonObject.getString("Message"))
                                                        .cancelable(false)
                                                        .positiveText("回上一頁")
                                                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                                                            @Override
                                                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                                startActivity(new Intent(AbsenteeismActivity.this, MainActivity.class));
                                                                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                                                                finish();
                                                            }
                                                        })
                                                        .build();
                                                materiaDialog.show();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Replies that cannot be parsed are requested again, counting toward
                            // errorCount.
                            retry();
                        }
                    }
                }
            });
        }
    };

    /** Requests again while errorCount allows, and then tells of the connection problem. */
    private void retry() {
        // Every retry path shares errorCount, so blank, unreadable and refused replies together
        // get three extra requests. For example, two blank replies and then one refusal use all
        // three, and the next failure shows a dialog.
        if (errorCount < 3) {
            mThreadHandler.post(getHttpJson);
            errorCount++;
        } else {
            showNotice("與伺服器連線有問題，請稍後再嘗試。");
        }
    }

    /** Replaces the progress dialog with a notice whose button goes back to StudentMainActivity. */
    private void showNotice(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A reply that comes after the user has left has no window to show in.
                if (isFinishing()) {
                    return;
                }
                materiaDialog.dismiss();
                materiaDialog = new MaterialDialog.Builder(AbsenteeismActivity.this)
                        .title("系統通知")
                        .content(message)
                        .positiveText("回上一頁")
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                backClick(null);
                            }
                        })
                        .build();
                materiaDialog.show();
            }
        });
    }

    /**
     * The handler is created with no Looper while the activity is built on the main thread.
     * handleMessage therefore runs on that thread, and the runOnUiThread calls below run at once.
     */
    Handler viewHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                JSONObject jsonObject = new JSONObject((String) msg.obj);
                // A missing list or term field throws to the outer catch, and then nothing further
                // is shown.
                final JSONArray jsonArray = jsonObject.getJSONArray("缺曠明細");
                TextView textView = (TextView) findViewById(R.id.activity_absenteeism_message);
                textView.setText(jsonObject.getInt("學年度") + "學年度 - 第" + jsonObject.getInt("學期") + "學期\n" + jsonObject.getString("學號") + "\n缺曠課紀錄查詢");
                final List<AbsenteeismsPost> postList = new ArrayList<>();
                // Group consecutive absences that share the same roll-call date into one post
                for (int i = 0; i < jsonArray.length(); i++) {
                    try {
                        // The first entry always opens a post, and each entry is both given to a
                        // new post's constructor and added to it.
                        if (postList.size() == 0) {
                            postList.add(new AbsenteeismsPost(jsonArray.getJSONObject(i)));
                            postList.get(postList.size() - 1).addAbsent(jsonArray.getJSONObject(i));
                        } else {
                            // Only the last post's date is compared, so only adjacent entries
                            // merge. Dates A, A, B, A give three posts with two, one and one
                            // entries.
                            if(postList.get(postList.size()-1).getYMD().equals(jsonArray.getJSONObject(i).getString("點名日期"))){
                                postList.get(postList.size()-1).addAbsent(jsonArray.getJSONObject(i));
                            }else{
                                postList.add(new AbsenteeismsPost(jsonArray.getJSONObject(i)));
                                postList.get(postList.size()-1).addAbsent(jsonArray.getJSONObject(i));
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // This branch is taken for an empty list, and also for a list whose entries all
                // failed to read.
                if (postList.size() == 0) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            materiaDialog.hide();
                            materiaDialog = new MaterialDialog.Builder(AbsenteeismActivity.this)
                                    .title("系統通知")
                                    .content("您目前沒有缺曠課。")
                                    .positiveText("回上一頁")
                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                            startActivity(new Intent(AbsenteeismActivity.this, StudentMainActivity.class));
                                            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                                            finish();
                                        }
                                    })
                                    .build();
                            materiaDialog.show();
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ListView listView = (ListView) findViewById(R.id.activity_absenteeism_listView);
                            listView.setAdapter(new AbsenteeismAdapter(getApplication(), postList));
                        }
                    });
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back always opens StudentMainActivity, and the key is then still handed to super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            startActivity(new Intent(this, StudentMainActivity.class));
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * v is never read, which lets showNotice call this with null.
     */
    public void backClick(View v) {
        startActivity(new Intent(AbsenteeismActivity.this, StudentMainActivity.class));
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }
}
