/*
 * Sends ad event reports to a server as background HTTP GET requests and hands APK downloads to
 * the system DownloadManager. adDataReport builds the query from the ad id and event name and logs
 * either the response code or the failure, so the caller never learns the outcome. downloadAPK
 * uses the Context given to the constructor to look up the download service.
 */
package renveren.cn.android.ad;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * 广告数据上报和 APK 下载
 */
public class DownloadUtils {

    /**
     * 上报的广告事件：请求、填充、展示、点击
     */
    public static final String[] AD_REPORT = {"request", "fill", "show", "click"};
    private static final String TAG = "DownloadUtils";
    private Context context;

    public DownloadUtils(Context context) {
        this.context = context;
    }

    /**
     * 上报广告事件，在后台线程里发 GET 请求
     */
    public void adDataReport(final String reportUrl, final String adId, final String event) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // URLEncoder form-encodes, so a space becomes '+': ad id "ad 7" with event
                    // "show" gives "ad_id=ad+7&type=show". reportUrl is joined as is, so it must
                    // not already carry a query.
                    URL url = new URL(reportUrl + "?ad_id=" + URLEncoder.encode(adId, "UTF-8")
                            + "&type=" + URLEncoder.encode(event, "UTF-8"));
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    // getResponseCode is what actually sends the request; the response body is
                    // never read.
                    Log.i(TAG, "广告上报 " + event + "：" + connection.getResponseCode());
                    connection.disconnect();
                } catch (Exception e) {
                    Log.e(TAG, "广告上报失败 " + event, e);
                }
            }
        }).start();
    }

    /**
     * 交给系统的 DownloadManager 下载 APK，下载完成后从通知栏安装
     */
    public void downloadAPK(String url, String name) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        // The file is saved under the public Downloads directory with the given name, which is
        // also the notification title.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
        request.setTitle(name);
        request.setMimeType("application/vnd.android.package-archive");
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        downloadManager.enqueue(request);
    }
}
