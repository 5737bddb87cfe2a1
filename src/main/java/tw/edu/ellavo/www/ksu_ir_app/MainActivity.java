/*
 * Sign-in screen: on create, a background thread looks up the views, the private "Auth"
 * preferences, the server base URL and one OkHttp client, and onStart waits for it before using
 * any of them. If a login was saved with the checkbox ticked, onStart refills the fields and logs
 * in at once; otherwise the sign-in button validates the input first. Login saves the input, then
 * makes two chained asynchronous POSTs: getAuth returns a public key and an Auth JSON, then
 * setPrivate sends that key with a new private key and returns a next token. One progress dialog,
 * shared in materiaDialog, is created, updated and hidden on the UI thread, and is swapped for a
 * notice on any error. The identity in the Auth JSON, picked from a list when there are several,
 * decides whether the student or the staff screen opens.
 */
package tw.edu.ellavo.www.ksu_ir_app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.beardedhen.androidbootstrap.BootstrapButton;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Date;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.edu.ellavo.www.ksu_ir_app.plugins.EncryptionAES;

public class MainActivity extends AppCompatActivity {

    //
    // 先聲明變數，方便後續物件組合，統一釋放 Thread 。
    //
    protected Thread __Thread_Autoload;
    /**
     * Each field holds the latest thread for its step so __Close_Thread can interrupt it; a new
     * thread replaces the old one on every login.
     */
    protected Thread __Thread_Save_Account_Detail;
    protected Thread __Thread_Connection_Get_Server_Token;
    protected Thread __Thread_Connention_Set_Private_Key;
    protected Thread __Thread_mUI_Account_Detail;
    //
    // 視圖物件。
    //
    protected EditText editText_account;
    /**
     * Stays null until __mRunnable_autoload runs; onStart joins that thread before any code reads
     * these views.
     */
    protected EditText editText_password;
    //
    // 設定安全登入 Checked Box
    //
    protected CheckBox checkBox;
    //
    // 設定按鈕，登入以及訪客
    //
    protected BootstrapButton signInButton;
    /**
     * Both buttons are enabled and disabled together with the text fields and checkbox by
     * __mUI_Switch.
     */
    protected BootstrapButton guestsButton;
    //
    // 設定 SharedPreferences 讀寫物件。
    //
    protected SharedPreferences sharedPreferences;
    //
    // Material Dialog 物件
    //
    protected MaterialDialog materiaDialog;
    //
    // 宣告 URL 字串。
    //
    protected String httpURL;
    //
    // Http Connection 物件。
    //
    protected OkHttpClient okHttpClient;


    /**
     * The content view must be set before the autoload thread calls findViewById. That thread is
     * started here and not awaited; onStart does the waiting.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        //
        // 依照 onCreate 執行順序，將 Views 相關物件先取得，並以 Thread 處理。
        //
        __Thread_Autoload = new Thread(__mRunnable_autoload);
        __Thread_Autoload.start();

    }

    @Override
    protected void onStart() {
        super.onStart();

        //
        // 在程式重新啟動之後，讀取使用者帳號、密碼；先等 Autoload 取得 Views 與 SharedPreferences 。
        //
        try { __Thread_Autoload.join(); } catch (InterruptedException e) { e.printStackTrace(); }
        // The join above ensures that the views and sharedPreferences are assigned before this
        // thread runs. If the join is interrupted, the stack trace is printed and execution still
        // goes on.
        __Thread_mUI_Account_Detail = new Thread(__mUI_Account_Detail);
        __Thread_mUI_Account_Detail.start();

    }

    //
    // 啟動畫面，所有的按鈕點擊，都由這一個 Method 處理。
    //
    public void mainButtonClick(View view){
        // Dispatches on the clicked view's id; any id other than the two buttons does nothing.
        switch (view.getId()){
            //
            // 教職員工、同學登入按鈕。
            //
            case R.id.mainSignInButton:
                //
                // 控制不可點擊淺色
                //
                __mUI_Switch.sendEmptyMessage(0);

                // Both __mUI_Switch messages are queued on the UI thread and handled after this
                // method returns, in the order sent. __Login_Start only starts threads and
                // returns, so the re-enable message is sent right after the disable one.
                if (__Check_Keyin_Detail()) {
                    __Login_Start();
                }

                //
                // 返回可點選狀態
                //
                __mUI_Switch.sendEmptyMessage(1);

                break;

            //
            // 訪客進入按鈕
            //
            case R.id.mainGuestsButton:
                // Opens the guest screen with a fade and finishes this activity, so back from the
                // guest screen does not return here.
                startActivity(new Intent().setClass(this, GuestsMainActivity.class));
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                finish();
                break;

            default:
                break;
        }
    }

    /**
     * Can be called from the sign-in click, from auto-login and from the dialog's reconnect
     * button. Each __Show_Dialog call is posted to the UI thread in order, so the dialog built by
     * case 0 exists before the content updates below run.
     */
    private void __Login_Start(){

        //
        // 開啟 Dialog 。
        //
        __Show_Dialog(0,"");
        //
        // 開始依照順序執行登入程序。
        //
        // 1. 儲存登入資料。
        //
        __Show_Dialog(1, "正在儲存基本設定。");
        // The save thread and the token thread run at the same time with no join. The token
        // request reads the account and password from the EditTexts, not from the saved
        // preferences, so it does not wait for the save.
        __Thread_Save_Account_Detail = new Thread(__mRunnable_Save_Account_Detail);
        __Thread_Save_Account_Detail.start();
        //
        // 2. 開始與伺服器請求連線要件。
        //
        __Show_Dialog(1, "準備開始與伺服器連線。");
        __Thread_Connection_Get_Server_Token =
                new Thread(__Connection_Get_Server_Token);
        __Thread_Connection_Get_Server_Token.start();

    }

    /**
     * First request. It sends the account and the EncryptionAES.SHA1 result of the password, and
     * on success stores the public key, a new private key and the Auth JSON string before starting
     * the second request.
     */
    private Runnable __Connection_Get_Server_Token = new Runnable() {
        @Override
        public void run() {

            //
            // using the library okhttp3
            //
            FormBody.Builder formBuilder;

            //
            // * 設定連線請求表單。
            // * 設定 http URL
            // * 設定事件。
            //

            //
            // 1.設定連線請求表單。
            //
            __Show_Dialog(1, "建立獲取公鑰連線基本要件當中。");
            // No fields are ever added, so the POST body is empty and every value travels in the
            // query string.
            formBuilder = new FormBody.Builder();

            //
            // 2.設定 http URL
            //
            __Show_Dialog(1, "正在擷取資訊當中。");
            String __Account = editText_account.getText().toString();
            String __Password = EncryptionAES.SHA1( editText_password.getText().toString() );
            // Example: account "A123B456" gives httpURL + "getAuth?Acc=A123B456&Pwd=" followed by
            // the SHA1 result of the typed password; values are concatenated with no URL encoding.
            String __Connection_URL = httpURL + "getAuth?Acc=" + __Account + "&Pwd=" + __Password;

            //
            // 3.設定事件。
            //
            __Show_Dialog(1, "正在建立獲取公鑰連線事件當中。");
            // OkHttp runs these methods on its own worker thread, so every UI change inside them
            // goes through __Show_Dialog or __Show_Message, which post to the UI thread.
            Callback callback = new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    //
                    // 處理 onFailure 事件；使用者取消的連線不再通知。
                    //
                    if (call.isCanceled()) {
                        // Calls cancelled by __Close_Thread's cancelAll arrive here, so the cancel
                        // or reconnect buttons do not raise an error notice.
                        return;
                    }
                    __Show_Message("與伺服器連線有問題，請稍後再嘗試。");
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        __Show_Dialog(1, "正在解析公鑰當中。");
                        //
                        // 從伺服器傳回資料中，分析收到的資料種類。
                        //
                        ResponseBody __Response_Body = response.body();
                        // Removes U+FEFF characters, because JSONObject cannot parse text that
                        // begins with a byte order mark.
                        String __Response_STR = __Response_Body.string().replace("\uFEFF", "");
                        JSONObject __Response_JSON = new JSONObject(__Response_STR);
                        __Show_Dialog(1, "公鑰資料解析完畢。");

                        //
                        // 依照傳回資料種類進行切割。
                        //
                        if (__Response_JSON.getBoolean("Passed")) {
                            __Show_Dialog(1, "驗證正確，將公鑰儲存當中。");

                            String __PublicKey = __Response_JSON.getString("Message");
                            // The SHA1 input joins a random double, the account and the current
                            // date text, so each login produces a different private key.
                            String __PrivateKey = EncryptionAES.SHA1(
                                    new SecureRandom().nextDouble() + editText_account.getText().toString() + new Date().toString()
                            );

                            //
                            // 取出其他資料。
                            //
                            String __Auth = __Response_JSON.getString("Auth");

                            //
                            // 存取後續資料。
                            //
                            sharedPreferences.edit().putString("__PublicKey", __PublicKey).apply();
                            // apply() updates the in-memory preferences immediately, so
                            // __Connention_Set_Private_Key can read these three values back with
                            // getString even before the disk write ends.
                            sharedPreferences.edit().putString("__PrivateKey", __PrivateKey).apply();
                            sharedPreferences.edit().putString("__Auth",__Auth).apply();

                            Log.d("__PublicKey",__PublicKey);

                            //
                            // 等待再次與伺服器進行連線，請求 next Token 。
                            //
                            __Show_Dialog(1, "準備向伺服器傳遞私鑰當中。");
                            // The second request starts only after a passed first reply; keeping
                            // the thread lets __Close_Thread interrupt it.
                            __Thread_Connention_Set_Private_Key =
                                    new Thread(__Connention_Set_Private_Key);
                            __Thread_Connention_Set_Private_Key.start();

                        }
                        else {
                            //
                            // 收到錯誤回應。
                            //
                            String __error_message = __Response_JSON.getString("Message");
                            // A failed check shows the server's Message text and stops the login
                            // here; no second request is made.
                            __Show_Message(__error_message);

                        }

                    }
                    catch (Exception e) {
                        // Any exception while reading or parsing, including a missing JSON key,
                        // ends the login with the MA 001 notice. __Show_Message also hides the
                        // progress dialog.
                        e.printStackTrace();
                        //
                        // 請求通知執行日誌錯誤代號。
                        //
                        __Show_Message("遇到不明錯誤，請通知相關技術人員協助處理：Mettaton MA 001");
                    }
                }
            };


            //
            // 安排 Callback 執行緒，並進行初始連線。
            //

            __Show_Dialog(1, "開始與伺服器連線獲取公鑰當中。");
            // enqueue returns at once, so this thread ends here; the reply arrives later in the
            // callback above.
            __Connection_HTTP(formBuilder, callback, __Connection_URL);

        }
    };

    /**
     * Second request. It sends the account as KSUID together with the stored public and private
     * keys. On success it keeps the returned next token, reads identities and name from the saved
     * Auth JSON, and opens the matching screen.
     */
    private Runnable __Connention_Set_Private_Key = new Runnable() {
        @Override
        public void run() {

            //
            // using the library okhttp3
            //
            FormBody.Builder formBuilder;

            //
            // 設定連線請求表單。
            //
            __Show_Dialog(1,"建立獲取 Token 連線基本要件當中。");
            formBuilder = new FormBody.Builder();

            __Show_Dialog(1, "正在擷取資訊當中。");
            String __Account = editText_account.getText().toString();
            // Both default to "" when absent; in the normal flow the first callback has just
            // stored them.
            String __PublicKey = sharedPreferences.getString("__PublicKey", "");
            String __PrivateKey = sharedPreferences.getString("__PrivateKey", "");
            // Example: "setPrivate?KSUID=S123456789&PublicKey=" + stored public key +
            // "&PrivateKey=" + stored private key, again with no URL encoding.
            String __Connection_URL =
                    httpURL + "setPrivate?KSUID=" + __Account + "&PublicKey=" + __PublicKey + "&PrivateKey=" + __PrivateKey;

            //
            // 設定事件。
            //
            __Show_Dialog(1, "正在建立獲取 Token 連線事件當中。");
            Callback callback = new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    //
                    // 處理 onFailure 事件；使用者取消的連線不再通知。
                    //
                    if (call.isCanceled()) {
                        return;
                    }
                    e.printStackTrace();
                    __Show_Message("與伺服器連線有問題，請稍後再嘗試。");
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        //
                        // 將伺服器傳回的資料，整理成字串。
                        //
                        __Show_Dialog(1, "正在載入回傳資訊當中。");
                        ResponseBody __Response_Body = response.body();
                        String __Response_STR = __Response_Body.string();
                        JSONObject __Response_JSON = new JSONObject(__Response_STR);

                        //
                        // 分析伺服器傳給我的資訊。
                        //
                        __Show_Dialog(1, "正在解析伺服器回傳的資訊當中。");
                        // Uses the same reply rules as the first request: "Passed" decides the
                        // branch and "Message" carries either the token or the error text.
                        if (__Response_JSON.getBoolean("Passed")) {
                            String __NextToken = __Response_JSON.getString("Message");
                            sharedPreferences.edit().putString("__NextToken", __NextToken).apply();

                            //
                            // 判斷使用者身份。
                            //
                            __Show_Dialog(1, "判斷使用者身份當中。");
                            // The stored Auth JSON must have a PersonalIdentity array of objects
                            // with "Value", and PersonalData.Name with at least two entries.
                            // Anything missing throws and ends in the MA 002 notice.
                            JSONObject __Auth_JSON = new JSONObject(sharedPreferences.getString("__Auth", ""));
                            JSONArray __Auth_PersonalIdentity = __Auth_JSON.getJSONArray("PersonalIdentity");
                            JSONArray __Auth_PersonalData_Name = __Auth_JSON.getJSONObject("PersonalData").getJSONArray("Name");
                            String __Last_Name_CN = __Auth_PersonalData_Name.getJSONObject(0).getString("Value");
                            // The display name is the Value of entry 0 followed directly by that
                            // of entry 1, with no separator.
                            String __First_Name_CN = __Auth_PersonalData_Name.getJSONObject(1).getString("Value");

                            __Show_Dialog(1, "整理登入相關資訊當中。");

                            //
                            // 開啟 Log In Intent View 。
                            //
                            __Show_Dialog(2,"");
                            // The progress dialog is hidden before either branch. One identity
                            // opens its screen directly; any other count, zero included, builds a
                            // list of that length for the user to choose from.
                            switch (__Auth_PersonalIdentity.length()){

                                //
                                // 只有一個身份。
                                //
                                case 1:
                                    // With exactly one identity, its Value string is used as is
                                    // and no choice dialog appears.
                                    String __PersonalIdentity = __Auth_PersonalIdentity.getJSONObject(0).getString("Value");
                                    __Intent_View(__PersonalIdentity, __Last_Name_CN + __First_Name_CN);
                                    break;

                                //
                                // 不只一個身份，選擇登入身份
                                //
                                default:
                                    // Copies each identity's Value in array order; these full
                                    // strings become the list items.
                                    String[] __PersonalIdentityList = new String [__Auth_PersonalIdentity.length()];
                                    for (int i = 0; i < __Auth_PersonalIdentity.length(); i ++){
                                        __PersonalIdentityList [i] =
                                                __Auth_PersonalIdentity.getJSONObject(i).getString("Value");
                                    }
                                    __Select_Identity(__PersonalIdentityList, __Last_Name_CN + __First_Name_CN);
                                    break;
                            }

                        }
                        else {
                            // A failed check shows the server's Message text; the token is not
                            // stored.
                            __Show_Message(__Response_JSON.getString("Message"));
                        }

                    }
                    catch (Exception e) {
                        // Any exception, such as a short Name array or a missing key, ends the
                        // login with the MA 002 notice.
                        e.printStackTrace();
                        //
                        // 請求通知執行日誌錯誤代號。
                        //
                        __Show_Message("遇到不明錯誤，請通知相關技術人員協助處理：Mettaton MA 002");
                    }
                }
            };

            //
            // 安排 Callback 執行緒，並進行初始連線。
            //
            __Show_Dialog(1, "開始與伺服器獲取 Token 當中。");
            __Connection_HTTP(formBuilder, callback, __Connection_URL);

        }
    };


    ///////////////////////////////////////////////////////////////
    // ↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓Thread↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓ //
    ///////////////////////////////////////////////////////////////


    private Runnable __mRunnable_autoload = new Runnable() {
        // Assigns every shared field that later code reads. The "Auth" preferences hold the
        // account, password, checkbox flag, keys, Auth JSON, token and identity. The one
        // OkHttpClient serves both requests, and its dispatcher is what __Close_Thread cancels.
        @Override
        public void run() {
            //
            // Main signInButton
            //
            signInButton = (BootstrapButton) findViewById(R.id.mainSignInButton);
            //
            // Main guestsButton
            //
            guestsButton = (BootstrapButton) findViewById(R.id.mainGuestsButton);
            //
            // Main EditText of Account and EditText of Password
            //
            editText_account = (EditText) findViewById(R.id.mainEditTextAccount);
            // Both EditTexts are read by the request threads and by the save thread.
            editText_password = (EditText) findViewById(R.id.mainEditTextPassword);
            //
            // Main CheckBox
            //
            checkBox = (CheckBox) findViewById(R.id.mainSignInCheckBox);
            //
            // SharedPreferences
            //
            sharedPreferences = getSharedPreferences("Auth", Context.MODE_PRIVATE);

            //
            // URL
            //
            httpURL = getResources().getString(R.string.serverURL);
            //
            // 設定 okHttpClient
            //
            okHttpClient = new OkHttpClient();

        }
    };

    /**
     * Posts to the UI thread because it sets text and starts a login. It runs only when the saved
     * "checkBox" flag is true, and it calls __Login_Start directly, without __Check_Keyin_Detail
     * or __mUI_Switch.
     */
    private Runnable __mUI_Account_Detail = new Runnable() {
        @Override
        public void run() {

            //
            // 統一由 UI Thread 控管，以便即時控制。
            //
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    //
                    // 一次登入之後，不必再次輸入登入資料。
                    //
                    if (sharedPreferences.getBoolean("checkBox", false)) {
                        //
                        // 設定 account、password
                        //
                        editText_account.setText(sharedPreferences.getString("account", ""));
                        // The save runnable keeps the password whenever the flag is saved as true,
                        // so both values come from the same earlier login; "" is used if a key is
                        // missing.
                        editText_password.setText(sharedPreferences.getString("password", ""));
                        //
                        // 點選安全登入鈕
                        //
                        checkBox.setChecked(true);
                        //
                        // 立刻開始執行登入
                        //
                        __Login_Start();
                    }
                }
            });

        }
    };

    //
    // 切斷、回復 UI 使用者互動。
    //
    private Handler __mUI_Switch = new Handler(){

        // what 0 disables; 1 and any other value enable. The same state is applied to all five
        // input controls at once.
        @Override
        public void handleMessage( Message msg ){

            boolean _switch_bool;

            switch (msg.what){
                case 0:
                    _switch_bool = false;
                    break;

                case 1:
                    _switch_bool = true;
                    break;

                default:
                    _switch_bool = true;
                    break;
            }

            // The Handler is created with the activity, so these view updates run on the thread
            // that built it, the UI thread.
            signInButton.setEnabled(_switch_bool);
            guestsButton.setEnabled(_switch_bool);
            editText_account.setEnabled(_switch_bool);
            editText_password.setEnabled(_switch_bool);
            checkBox.setEnabled(_switch_bool);

        }
    };

    //
    // Save detail to shared preferences.
    //
    private Runnable __mRunnable_Save_Account_Detail = new Runnable() {
        // Saves the account on every login. Saving the checkbox flag last means an unticked login
        // turns auto-login off for the next start.
        @Override
        public void run() {

            //
            // Save detail to shared preferences.
            //
            sharedPreferences.edit().putString("account", editText_account.getText().toString()).apply();
            //
            // 密碼只在勾選安全登入時保存，供下次自動登入；否則刪除。
            //
            if (checkBox.isChecked()) {
                sharedPreferences.edit().putString("password", editText_password.getText().toString()).apply();
            } else {
                sharedPreferences.edit().remove("password").apply();
            }
            // __mUI_Account_Detail reads this flag on the next onStart to decide whether to log in
            // on its own.
            sharedPreferences.edit().putBoolean("checkBox", checkBox.isChecked()).apply();

        }

    };

    ////////////////////////////////////////////////////////////////
    // ↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑Thread↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑ //
    ////////////////////////////////////////////////////////////////


    ////////////////////////////////////////////////////////////////////////
    // ↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓Function↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓ //
    ////////////////////////////////////////////////////////////////////////


    private void __Connection_HTTP(FormBody.Builder formBuilder, Callback callback, String httpURL) {

        //
        // 設定連線表單資訊。
        //
        RequestBody formBody = formBuilder.build();

        //
        // 設定查看連線位置網頁連線。
        //
        Request request = new Request.Builder().url(httpURL).post(formBody).build();

        //
        // 依照請求，建立一個連線通道。
        //
        Call call = okHttpClient.newCall(request);

        //
        // 以非同步方式送出請求。
        //
        call.enqueue(callback);
    }

    /**
     * Shows a list of the full identity strings on the UI thread. Picking one continues in
     * __Intent_View. Cancel does nothing more, and since the progress dialog is already hidden,
     * the user stays on the sign-in screen.
     */
    private void __Select_Identity(String[] Identitys, final String __Full_Name){

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Stored in materiaDialog so that onDestroy can dismiss it; this replaces the
                // reference to the hidden progress dialog.
                materiaDialog = new MaterialDialog.Builder(MainActivity.this)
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
                                // The chosen item's text is passed, not its index, so it is the
                                // same string that __Intent_View splits.
                                __Intent_View(String.valueOf(__PersonalIdentity), __Full_Name);
                            }
                        })
                        .canceledOnTouchOutside(false)
                        .show();
            }
        });
    }

    /**
     * Stores the chosen identity, then splits it on "|" and uses field 4 to pick the next screen,
     * so the string needs at least five fields. Example: "a|b|c|d|同學" gives field 4 "同學" and
     * StudentMainActivity.
     */
    private void __Intent_View(String __PersonalIdentity, String __Full_Name) {

        //
        // 儲存身份資訊。
        //
        sharedPreferences.edit().putString("__PersonalIdentity", __PersonalIdentity).apply();

        //
        // 進行判斷時以下列為根據：
        // 4 User Function
        //
        String [] __PersonalIdentityDetail = String.valueOf(__PersonalIdentity).split("\\|");
        // Example: name "王小明" and field 4 "同學" give the title "王小明 同學 您好！".
        String __Dialog_Title = __Full_Name + " " + __PersonalIdentityDetail[4] + " 您好！";
        Intent intent = new Intent();

        // Only an exact "同學" selects the student screen; every other value opens
        // StaffMainActivity.
        switch (__PersonalIdentityDetail[4]){
            case "同學":
                intent.setClass(MainActivity.this, StudentMainActivity.class);
                break;

            default:
                intent.setClass(MainActivity.this, StaffMainActivity.class);
                break;

        }
        __Intent_Dialog(intent, __Dialog_Title, "您已成功登入系統！");

    }

    /**
     * Starts the chosen screen with a fade and finishes this activity, so onDestroy then cancels
     * pending calls and dismisses the dialog.
     */
    private void __Intent_Dialog(final Intent intent,
                                 String title, String message){

        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();

    }

    /**
     * Checks the account is non-empty, then its format, then the password is non-empty. It stops
     * at the first failure and sets an error only on that field.
     */
    private boolean __Check_Keyin_Detail() {

        //
        // 先將結果初始設定為 false。
        //
        boolean __passed_bool = false;

        //
        // Account
        //
        if ( editText_account.getText().toString().equals("") ) {
            String requestMessage =
                    getResources().getString(R.string.edittext_isnull_error_message);
            editText_account.setError(requestMessage);
        }
        else {
            // Whole-string match of either one letter or digit, three digits, one letter and three
            // digits (e.g. "A123B456"), or A, S or T followed by nine digits (e.g. "S123456789").
            // Lowercase letters fail.
            String accountRegex = "^[A-Z0-9]{1}\\d{3}[A-Z]{1}\\d{3}$|^[AST]\\d{9}$";
            if (!editText_account.getText().toString().matches(accountRegex)){
                String requestMessage =
                        getResources().getString(R.string.edittext_incorrect_error_message);
                editText_account.setError(requestMessage);
            }
            else {

                //
                // Password
                //
                if ( editText_password.getText().toString().equals("") ) {
                    // The password has no format check; any non-empty text passes.
                    String requestMessage =
                            getResources().getString(R.string.edittext_isnull_error_message);
                    editText_password.setError(requestMessage);
                }
                else {

                    //
                    // 如果都沒有錯誤，則會回應 True。
                    //
                    __passed_bool = true;
                }
            }
        }
        //
        // 判斷是否有錯誤。
        //
        return __passed_bool;
    }
    /**
     * Runs on the UI thread so worker callbacks can call it. It hides the current dialog, which
     * must already exist, and replaces materiaDialog with a non-cancelable notice that needs its
     * button to close.
     */
    private void __Show_Message(final String message){

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                //
                // Hide this dialog
                //
                materiaDialog.hide();

                MaterialDialog.Builder builder =
                        new MaterialDialog.Builder(MainActivity.this)
                                .title("系統通知")
                                .content(message)
                                .cancelable(false)
                                .positiveText("確認").onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    }
                                });

                //
                // Show dialog.
                //
                materiaDialog = builder.build();
                // From here on materiaDialog refers to this notice, so later case 1 or 2 calls
                // would act on it instead of the progress dialog.
                materiaDialog.show();

            }
        });

    }

    /**
     * Posts to the UI thread so any thread can call it: 0 creates and shows a new dialog, 1
     * replaces its text, 2 hides it, and any other value does nothing. Cases 1 and 2 need an
     * earlier case 0.
     */
    private void __Show_Dialog(final int progress, final String message){

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                switch (progress){
                    //
                    // initial dialog.
                    //
                    case 0:
                        // A fresh dialog is built on every login; the old reference is
                        // overwritten.
                        materiaDialog = new MaterialDialog.Builder(MainActivity.this)
                                .title(getResources().getString(R.string.dialog_sign_in_title))
                                .content(getResources().getString(R.string.dialog_sign_in_subtitle))
                                .negativeText("取消")
                                .onNegative(new MaterialDialog.SingleButtonCallback() {
                                    // Cancel stops the login: __Close_Thread cancels every queued
                                    // and running call, and their onFailure sees isCanceled and
                                    // stays silent.
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        //
                                        // 切斷登入 Thread
                                        //
                                        __Close_Thread();
                                    }
                                })
                                .positiveText("重新連線")
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    // Reconnect cancels everything first, then __Login_Start
                                    // builds a new dialog and sends the first request again; the
                                    // saved input is written again too.
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        //
                                        // 切斷 Thread 進行登入
                                        //
                                        __Close_Thread();
                                        //
                                        // 立刻開始執行登入
                                        //
                                        __Login_Start();
                                    }
                                })
                                .canceledOnTouchOutside(false)
                                .build();

                        materiaDialog.show();
                        break;

                    //
                    // setup the message.
                    //
                    case 1:
                        // Only the text changes; the title and buttons stay.
                        materiaDialog.setContent(message);
                        break;

                    //
                    // hide the dialog.
                    //
                    case 2:
                        // hide keeps the dialog object, so onDestroy can still dismiss it later.
                        materiaDialog.hide();
                        break;

                    default:
                        break;

                }
            }
        });

    }

    /**
     * Interrupt only sets a flag on these threads. The requests they enqueued run on OkHttp's
     * threads and are stopped by the cancelAll below. Null checks cover steps that have not run
     * yet.
     */
    private void __Close_Thread(){

        //
        // 釋放 Thread 。
        //
        if ( __Thread_Autoload != null ) {
            // The autoload thread has normally finished by now, since onStart joined it.
            __Thread_Autoload.interrupt();
        }
        if ( __Thread_Save_Account_Detail != null ) {
            __Thread_Save_Account_Detail.interrupt();
        }
        if ( __Thread_Connection_Get_Server_Token != null ) {
            __Thread_Connection_Get_Server_Token.interrupt();
        }
        if ( __Thread_Connention_Set_Private_Key != null ) {
            __Thread_Connention_Set_Private_Key.interrupt();
        }
        //
        // 取消已送出的連線，其回應不再繼續登入。
        //
        okHttpClient.dispatcher().cancelAll();
    }

    ///////////////////////////////////////////////////////////
    // ↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑Function↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑ //
    ///////////////////////////////////////////////////////////


    @Override
    protected void onDestroy() {
        // Cancels pending calls before dismissing, so a late reply cannot start another screen
        // from a destroyed activity's callbacks. Any exception from dismiss is printed and
        // ignored.
        super.onDestroy();

        //
        // 釋放 Thread 以及關閉 Dialog
        //
        __Close_Thread();
        try {
            if ( materiaDialog != null ) {
                materiaDialog.dismiss();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    //
    // Key event for release
    //
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){

        //
        // Key Back asks whether to finish the activity.
        //
        if(keyCode == KeyEvent.KEYCODE_BACK){
            // Back opens a confirm dialog: "關閉" finishes this activity and "取消" just closes the
            // dialog.
            MaterialDialog materialDialog = new MaterialDialog.Builder(MainActivity.this)
                    .positiveText("關閉")
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            //
                            // Close it.
                            //
                            finish();
                        }
                    })
                    .negativeText("取消")
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            //
                            // Do nothing.
                            //
                        }
                    })
                    .title("哈囉！")
                    .content("您確定要關閉應用程式嗎？")
                    .build();
            // Returning true below consumes the back key, so the default finish does not also run.
            materialDialog.show();

            //
            // 由 Dialog 的按鈕決定是否關閉。
            //
            return true;
        }
        // Every key other than back keeps its default handling.
        return super.onKeyDown(keyCode, event);
    }

}
