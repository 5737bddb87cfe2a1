/*
 * Guest home screen. onCreate shows a self-playing carousel of four remote photos, each with a
 * caption in the same order. cardClick receives the clicked card view and maps its id to a target.
 * Ten of the eleven cases open a web address through an ACTION_VIEW intent, which the system hands
 * to an app that can show it. The remaining case opens MainActivity inside the app. Pressing back
 * also starts MainActivity, with a fade, and closes this screen.
 */
package tw.edu.ellavo.www.ksu_ir_app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;

import com.youth.banner.Banner;
import com.youth.banner.Transformer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GuestsMainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guests_main);
        String[] images = {
                "http://www.university.example/utility/languageSelection/images/slideImages/01.jpg",
                "http://www.university.example/utility/languageSelection/images/slideImages/02.jpg",
                "http://www.university.example/utility/languageSelection/images/slideImages/03.jpg",
                "http://www.university.example/utility/languageSelection/images/slideImages/04.jpg"
        };
        // Wrapped in a List<Object> to hand to the banner; each entry is a URL string that goes to
        // GlideImageLoader.
        List<Object> pictureList = new ArrayList<>(Arrays.asList(images));

        // One caption per image, kept in the same order as images.
        List<String> title = new ArrayList<>();
        title.add("一群小孩看東西。");
        title.add("書城的書櫃。");
        title.add("文青校園。");
        title.add("一群老阿伯。");

        Banner banner = (Banner) findViewById(R.id.banner);

        banner.setBannerStyle(5);
        banner.setImageLoader(new GlideImageLoader());
        banner.setImages(pictureList);
        banner.setBannerAnimation(Transformer.ZoomOut);
        banner.setBannerTitles(title);
        banner.isAutoPlay(true);
        // Autoplay moves to the next image every 3000 ms, that is, every three seconds.
        banner.setDelayTime(3000);
        banner.setIndicatorGravity(6);
        // start() comes last so that the banner begins showing and autoplaying with every setting
        // above already applied.
        banner.start();
    }

    public void cardClick(View view){
        Intent intent = null;
        switch (view.getId()){
            case R.id.guestsRelative_number1:
                // ACTION_VIEW with an http or https URI lets the system pick an app that can show
                // the page.
                intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("http://cca.university.example/cca/public/auth/index"));
                break;
            case R.id.guestsRelative_number2:
                // The only in-app target: an explicit intent for MainActivity rather than a URI.
                intent = new Intent().setClass(this, MainActivity.class);
                break;
            case R.id.guestsRelative_number3:
                intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("http://www.university.example/cht/unit/D/A/"));
                break;
            case R.id.guestsRelative_number4:
                intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://recruit.university.example"));
                break;
            case R.id.guestsRelative_number5:
                intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("http://www.university.example/cht/index.aspx"));
                break;
            case R.id.guestsRelative_number6:
                intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("http://www.university.example/cht/index.aspx"));
                break;
            case R.id.guestsRelative_number7:
                intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("http://www.university.example/cht/unit/D/A/GA/pageDetail/13910/"));
                break;
            case R.id.guestsRelative_number8:
                intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://www.facebook.com/university.page"));
                break;
            case R.id.guestsRelative_number9:
                intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://www.youtube.com/user/campuschannel"));
                break;
            case R.id.guestsRelative_number10:
                // This address points at a PDF file, not a web page.
                intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("http://www.university.example/utility/archiveFiles/download/d1ce4cae-ecc1-4472-a041-5badad43408f.pdf"));
                break;
            case R.id.guestsRelative_number_out:
                intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("http://www.university.example"));
                break;
        }
        // Started once, after the switch, so each case only has to build its intent.
        startActivity(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //攔截鍵盤事件
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back goes to MainActivity explicitly instead of relying on the back stack. finish()
            // then drops this screen so it is not returned to.
            Intent intent = new Intent();
            intent.setClass(GuestsMainActivity.this, MainActivity.class);
            startActivity(intent);
            // Called right after startActivity so that the fade replaces the default transition.
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            finish();
        }

        // Every key, back included, still reaches the default handling after the code above.
        return super.onKeyDown(keyCode, event);
    }
}
