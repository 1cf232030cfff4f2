/*
 * Shows a full-screen image ad whose image URL, report URL, ad id and APK details arrive as intent
 * extras, loading the image with Glide into an ImageView added to the layout container. The first
 * tap on the image sends a report with AD_REPORT[3] and starts an APK download through
 * DownloadUtils, while a successful load reports with AD_REPORT[2]. The skip button, the
 * load-failure callback and onResume all work through the shared canCloseAd flag, which onPause
 * clears. Every finish returns result code 2 to the caller.
 */
package renveren.cn.android.ad;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.renveren.android.Apart.R;

/**
 * 开屏广告
 */
public class KrSplashActivity extends Activity {

    private static final String SKIP_TEXT = "点击跳过 %d";
    private static final String TAG = "KrSplashActivity";
    private ViewGroup container;
    private TextView skipView;
    private ImageView splashHolder;
    /**
     * Set by closeAd or onResume and cleared by onPause; a close request ends the activity only
     * when this is already true.
     */
    private boolean canCloseAd = false;

    private String kr_ad_id;
    private String kr_apk_url;
    private String kr_apk_name;
    private String kr_report_url;
    private String kr_img_url;
    private DownloadUtils downloadUtils;
    /**
     * Set after the first accepted tap, so one activity instance starts at most one download.
     */
    private boolean isDownloading = false;


    public void showAd(Activity activity) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.kr_activity_splash);
        Intent intent = getIntent();
        // getExtras returns null when the launcher sent no extras, so these reads rely on the
        // caller always passing a bundle.
        Bundle bd = intent.getExtras();
        kr_report_url = bd.getString("kr_report_url");
        kr_apk_url = bd.getString("kr_apk_url");
        kr_apk_name = bd.getString("kr_apk_name");
        kr_ad_id = bd.getString("kr_ad_id");

        kr_img_url = bd.getString("kr_img_url");
        container = this.findViewById(R.id.splash_container);
        skipView = findViewById(R.id.skip_view);
        skipView.setVisibility(View.VISIBLE);
        skipView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeAd();
            }
        });
        splashHolder = new ImageView(this);
        //创建一个下载类
        downloadUtils = new DownloadUtils(this);
        splashHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps do nothing when no APK URL was passed in.
                if(!isDownloading && (kr_apk_url!=null)){
                    downloadUtils.adDataReport(kr_report_url, kr_ad_id, DownloadUtils.AD_REPORT[3]);
                    downloadUtils.downloadAPK(kr_apk_url,kr_apk_name);
                    isDownloading = true;
                }
            }
        });
        Glide.with(this).load(kr_img_url).placeholder(R.drawable.empty).error(R.drawable.error).listener(new RequestListener<String, GlideDrawable>() {

            @Override
            public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                // A failure arriving after the first onResume finds the flag true and finishes at
                // once; an earlier failure only sets the flag.
                closeAd();
                // Returning false lets Glide still show the error drawable.
                return false;
            }

            @Override
            public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                Log.e(TAG, "图片广告加载完毕。。。。。。。。。" + model);
                downloadUtils.adDataReport(kr_report_url, kr_ad_id, DownloadUtils.AD_REPORT[2]);
                // Returning false lets Glide put the drawable into splashHolder as usual.
                return false;
            }
        })
                .into(splashHolder);
        container.addView(splashHolder);
    }


    /**
     * 关闭广告
     */
    private void closeAd() {
        //第一次，true，第二次 close
        if (canCloseAd) {
            finish();
        } else {
            canCloseAd = true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        canCloseAd = false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Since onPause clears the flag, this finishes only if closeAd ran while paused, such as a
        // late load failure; otherwise it just arms the flag.
        if (canCloseAd) {
            finish();
        }
        canCloseAd = true;
    }

    @Override
    public void finish() {
        // Reuses the launching intent as the result data, so the caller gets its own extras back
        // plus "result".
        Intent intent = getIntent();
        intent.putExtra("result", "splashFinish");
        setResult(2, intent);
        super.finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back and home presses are consumed here, so only the skip button or a load failure
        // closes the ad.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
