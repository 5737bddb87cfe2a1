/*
 * Loads the signed-in user's parking permits from the server and lists them, with one progress
 * dialog showing each stage. onCreate starts __Autoload on a background thread to set up
 * preferences, the base URL, the HTTP client and the cipher, and onStart waits for it before
 * starting a fetch. The fetch sends an asynchronous request, saves the returned token and passes
 * the permit JSON to the __Build_View handler, which fills the list on the main thread. Blank or
 * refused replies start new fetch threads, and the back button, back key and dialog button all
 * pick a main screen from the stored identity string.
 */
package tw.edu.ellavo.www.ksu_ir_app;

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
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ralmeza.magiccrypt.MagicCrypt;

import tw.edu.ellavo.www.ksu_ir_app.adapters.CarInfoAdapter;
import tw.edu.ellavo.www.ksu_ir_app.posts.CarInfoPost;

public class ParkingPermitActivity extends AppCompatActivity {
    protected OkHttpClient okHttpClient;
    protected SharedPreferences sharedPreferences;
    protected MagicCrypt __MagicCrypt;
    protected String httpURL;
    protected int errorCount=0;
    protected MaterialDialog materiaDialog;
    /**
     * The thread handles are kept so that __Close_Thread can interrupt them; each retry replaces
     * the handle with the thread it starts.
     */
    protected Thread __Thread_Autoload;
    protected Thread __Thread_Get_HTTP_JSON;
    protected Thread __Thread_Restart_Get_HTTP_JSON;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parking_permit);
        this.__Thread_Autoload=new Thread(this.__Autoload);
        this.__Thread_Autoload.start();
    }
    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs on the UI thread, so runOnUiThread creates the dialog at once, before any
        // stage 1 update from the fetch can reach it.
        this.__Show_Dialog(0, "系統資訊", "開始向伺服器獲取資訊。");
        // The fetch reads the preferences, URL and cipher that __Autoload sets on its own thread.
        try { this.__Thread_Autoload.join(); } catch (InterruptedException e) { e.printStackTrace(); }
        // The first fetch also goes through the restart runnable, which interrupts any earlier
        // fetch thread before starting a new one.
        this.__Thread_Restart_Get_HTTP_JSON=new Thread(this.__Restart_Get_HTTP_JSON);
        this.__Thread_Restart_Get_HTTP_JSON.start();

    }
    private Runnable __Autoload =new Runnable() {
        @Override
        public void run() {
            // The "Auth" preferences hold the account, the rolling token, the cipher key and the
            // identity string that later steps read.
            sharedPreferences=getSharedPreferences("Auth",MODE_PRIVATE);
            httpURL=getResources().getString(R.string.serverURL);
            okHttpClient=new OkHttpClient();
            __MagicCrypt=new MagicCrypt(sharedPreferences.getString("__PrivateKey",""),256);
        }
    };
    //連線伺服器的執行緒
    private Runnable __Get_HTTP_JSON=new Runnable() {
        @Override
        public void run() {
            __Show_Dialog(1,"","正在建立連線元件當中。");
            // The query carries the stored account as KSUID, the last saved token as Token and the
            // encrypted interface name "GetCarInfo" as Interface.
            String URL=httpURL+"webapi?KSUID="+sharedPreferences.getString("account","")+"&Token="+sharedPreferences.getString("__NextToken","")+"&Interface="+__MagicCrypt.encrypt("GetCarInfo");
            Request request=new Request.Builder()
                    .url(URL)
                    .build();
            Call call=okHttpClient.newCall(request);
            // enqueue runs the request on OkHttp's own threads, so run() returns at once and both
            // callbacks run off the UI thread. For that reason they change the screen only through
            // __Show_Dialog and the handler.
            call.enqueue(new okhttp3.Callback() {
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    __Show_Dialog(1,"","獲取伺服器回傳的資料。");
                    ResponseBody responseBody=response.body();
                    // The body can be read only once, so the string is kept and used both for the
                    // blank check and for the parsing.
                    String responseSTR=responseBody.string();
                    if(__Check_Response(responseSTR)){
                        try {
                            __Show_Dialog(1, "", "正在彙整通行證。");
                            JSONObject jsonObject=new JSONObject(responseSTR);
                            String __NextToken=jsonObject.getString("BetterToken");
                            // The new token is saved before Passed is checked, so a retry after a
                            // refusal sends the token from this reply.
                            sharedPreferences.edit().putString("__NextToken",__NextToken).apply();
                            if(jsonObject.getBoolean("Passed")){
                                __Show_Dialog(1,"","準備彙整畫面當中。");
                                // The handler was created with the activity on the main thread, so
                                // handleMessage runs where views can be touched. The "Message"
                                // field is itself a JSON string that the handler parses.
                                Message message=__Build_View.obtainMessage();
                                message.obj=jsonObject.getString("Message");
                                message.sendToTarget();
                            }
                            else{
                                // errorCount is only ever incremented, so there are at most three
                                // retries, for refusals and blank replies together, for the life
                                // of this activity. Counts 0, 1 and 2 retry, and the fourth
                                // refusal shows the server's Message.
                                if(errorCount<3){
                                Log.d("errorCount","Count =>"+errorCount);
                                __Show_Dialog(1,"","連線失敗，第 "+(++errorCount)+" 次重新嘗試 ...");
                                    // This branch starts a fetch thread directly, without
                                    // interrupting the thread whose handle it replaces.
                                    __Thread_Get_HTTP_JSON=new Thread(__Get_HTTP_JSON);
                                    __Thread_Get_HTTP_JSON.start();}
                                else {
                                    __Show_Dialog(1,"",jsonObject.getString("Message"));
                                }
                            }
                        }catch (JSONException e){
                            e.printStackTrace();
                            __Show_Dialog(1,"","遇到不明錯誤，請通知相關技術人員協助處理：Mettaton PPA 001");
                        }
                    }
                    else if(errorCount<3){
                        // A blank reply counts towards the same three retries as a refusal.
                        errorCount++;
                        __Show_Dialog(1,"","回傳資訊有誤，將重新獲取資訊。");
                        // The blank-reply path goes through the restart runnable, which interrupts
                        // the previous fetch thread before it starts a new one.
                        if (__Thread_Restart_Get_HTTP_JSON!=null){
                            __Thread_Restart_Get_HTTP_JSON.interrupt();
                        }
                        __Thread_Restart_Get_HTTP_JSON=new Thread(__Restart_Get_HTTP_JSON);
                        __Thread_Restart_Get_HTTP_JSON.start();
                    }
                    else {
                        __Show_Dialog(1,"","與伺服器連線有問題，請稍後再嘗試。");
                    }

                }

                @Override
                public void onFailure(Call call, IOException e) {
                        // A network failure shows an error and neither retries nor changes
                        // errorCount.
                        __Show_Dialog(1,"","與伺服器連線有問題，請稍後再嘗試。");

                }
            });
        }
    };
    //將執行程式重新來過
    private Runnable __Restart_Get_HTTP_JSON=new Runnable() {
        @Override
        public void run() {
            // Interrupting only sets the thread's flag. A call already enqueued goes on running on
            // OkHttp's threads.
            if(__Thread_Get_HTTP_JSON!=null) __Thread_Get_HTTP_JSON.interrupt();
            __Thread_Get_HTTP_JSON=new Thread(__Get_HTTP_JSON);
            __Thread_Get_HTTP_JSON.start();
        }
    };
    //檢查Response回來後的各種問題是否存在
    private boolean __Check_Response(String __ResponseSTR){
        boolean __Check=false;
        switch (__ResponseSTR){
            case "":
            case " ":
            case "  ":
            case "\uffff"://看不見的字元，並非空字串
                        break;
            default:
                __Check=true;
                break;
        }
        return __Check;
    }
    //載入本體元件
    Handler __Build_View=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            try {
                // Each record in "申請記錄" holds a plate array "車牌號碼" plus the year "學年", the term
                // "學期" and the vehicle type "車輛類型". A missing key throws JSONException and reaches
                // the 002 message.
                JSONArray 申請記錄=new JSONObject((String) msg.obj).getJSONArray("申請記錄");
                List<CarInfoPost> post=new ArrayList<>();
                for (int i=0;i<申請記錄.length();i++){
                    JSONObject row=申請記錄.getJSONObject(i);
                    JSONArray 車牌號碼=row.getJSONArray("車牌號碼");
                    // Each plate becomes one CarInfoPost. A record with two plates gives two
                    // entries with the same year, term and type, and a record with an empty plate
                    // array gives none.
                    for (int j=0;j<車牌號碼.length();j++){
                        post.add(new CarInfoPost(row.getInt("學年"),row.getInt("學期"),車牌號碼.getString(j),row.getString("車輛類型")));
                    }
                }
                TextView messageView= (TextView) findViewById(R.id.activity_parking_permit_message);
                String message;
                // With no permits the dialog stays open with the message and its back button.
                // Otherwise the dialog closes and the count appears only in the text view; for
                // example, three plates show "您共有 3 張有效停車證。".
                switch (post.size()){
                    case 0:
                        message="您好，您共有 "+post.size()+" 張有效停車證\n若您為日間部的學生\n目前該狀況為正常現象。";
                        __Show_Dialog(1,"",message);
                        break;
                    default:
                        message="您好，您共有 "+post.size()+" 張有效停車證。";
                        __Show_Dialog(2,"","");
                }

                messageView.setText(message);
                ListView listView= (ListView) findViewById(R.id.activity_parking_permit_listview);
                listView.setAdapter(new CarInfoAdapter(ParkingPermitActivity.this,post));
            } catch (JSONException e) {
                e.printStackTrace();
                __Show_Dialog(1,"","遇到不明錯誤，請通知相關技術人員協助處理：Mettaton PPA 002");
            }
        }
    };
    /**
     * Progress codes: 0 builds a new dialog that can't be cancelled and whose only button goes
     * back, 1 replaces the text, and 2 closes the dialog. The title is used only by code 0, and
     * any other code does nothing.
     */
    private void __Show_Dialog(final int progress, final String title, final String content){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (progress){
                    case 0:
                        // A return to the screen builds a new dialog, so the last one is closed.
                        if (materiaDialog!=null) materiaDialog.dismiss();
                        materiaDialog=new MaterialDialog.Builder(ParkingPermitActivity.this)
                                .title(title)
                                .content(content)
                                .cancelable(false)
                                .positiveText("回上一頁")
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        __BackActivity();
                                    }
                                })
                                .build();
                        materiaDialog.show();
                        break;
                    case 1:
                        // This case assumes code 0 has already created materiaDialog.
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
    private void __BackActivity(){
        String __PersonalIdentity=sharedPreferences.getString("__PersonalIdentity","");
        String []__Info=__PersonalIdentity.split("\\|");
        // The identity string is split on '|' and needs at least five fields, or the index throws.
        // A fifth field of "同學" opens the student main screen, and any other value opens the staff
        // one.
        switch (__Info[4]){
            case "同學":
                Intent intent=new Intent(this,StudentMainActivity.class);
                startActivity(intent);
                break;
            default:
                startActivity(new Intent(this,StaffMainActivity.class));
        }
        overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
        // finish removes this screen from the back stack after the fade transition is set.
        finish();
    }
    /**
     * Does the same as the dialog's back button and the back key.
     */
    public void backClick(View view){
        this.__BackActivity();
    }
    /**
     * Interrupts each thread that was started but does not cancel an HTTP call that is still in
     * flight.
     */
    private void __Close_Thread(){
        if(__Thread_Autoload!=null) __Thread_Autoload.interrupt();
        if(__Thread_Get_HTTP_JSON!=null) __Thread_Get_HTTP_JSON.interrupt();
        if(__Thread_Restart_Get_HTTP_JSON!=null) __Thread_Restart_Get_HTTP_JSON.interrupt();
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode==KeyEvent.KEYCODE_BACK){
            // After the main screen opens, the key event is still passed on to the superclass.
            this.__BackActivity();
        }
        return super.onKeyDown(keyCode, event);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The threads and the dialog are closed here because the dialog is tied to this activity's
        // window.
        this.__Close_Thread();
        if (materiaDialog!=null) materiaDialog.dismiss();
    }
}
