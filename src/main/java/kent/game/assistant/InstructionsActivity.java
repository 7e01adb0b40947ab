/*
 * Shows an instructions web page chosen by device brand. onCreate configures a WebView and starts
 * getFile, which probes the brand page over HTTP on a worker thread and posts 200 or 404 to
 * mHandler. mHandler then loads either the brand page or default.html on the main thread. The
 * WebView clients drive a progress bar and keep http/https navigation inside the view. At most one
 * instance is kept open through GameAssistantApplication.Activity, and onDestroy deletes the app
 * cache directory.
 */
package kent.game.assistant;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import kent.game.assistant.service.ActionController;

public class InstructionsActivity extends AppCompatActivity {

    /**
     * Appended to getFilesDir() to form the path given to setAppCachePath.
     */
    private static final String APP_CACAHE_DIRNAME = "/webcache";
    private final String strDefault = "default";
    private String strUrl;
    private WebView webView;// Webview组件
    private ProgressBar mProgressBar;
    private String manufacturer;
    /**
     * Created during field initialisation on the main thread, where activities are constructed, so
     * messages posted from getFile's worker thread are handled there and loadUrl runs on the UI
     * thread. super.dispatchMessage runs first, so any message callback still executes.
     */
    private Handler mHandler = new Handler() {
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            switch (msg.what) {
                case 200:
                    // strUrl is the base from R.string.html_url and manufacturer comes from
                    // Utility.getDeviceBrand, giving base + brand + ".html".
                    webView.loadUrl(strUrl + manufacturer + ".html");
                    break;
                // Sent for any non-200 status, not only 404, and when the probe fails.
                case 404:
                    webView.loadUrl(strUrl + "default.html");
                    break;
            }
        }
    };
    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onPageFinished(WebView view, String url) {
            mProgressBar.setVisibility(View.GONE);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // http and https links reload inside this WebView and return true; other schemes
            // return false and get WebView's default handling.
            if (url.startsWith("http://") || url.startsWith("https://")) {
                webView.stopLoading();
                view.loadUrl(url);
                return true;
            }
            return false;
        }
    };
    private WebChromeClient webChromeClient = new WebChromeClient() {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
            builder.setMessage(message).setPositiveButton("确定", null);
            builder.setCancelable(false);
            builder.create().show();
            // The JS result is confirmed at once, so the page's alert call returns without waiting
            // for the dialog's button.
            result.confirm();
            return true;
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            mProgressBar.setProgress(newProgress);
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instructions);
        strUrl = getResources().getString(R.string.html_url);
        // Finishes any activity held in the shared static before storing this one, so at most one
        // stays open through this field.
        if (GameAssistantApplication.Activity != null) {
            GameAssistantApplication.Activity.finish();
        }
        GameAssistantApplication.Activity = this;
        ActionController.getInstance().removeErrorTips();
        webView = findViewById(R.id.webview);
        webView.setBackgroundColor(getResources().getColor(android.R.color.black));
        mProgressBar = findViewById(R.id.progressbar);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(webChromeClient);
        // Must be set before getFile starts, since the worker thread builds the URL from it.
        manufacturer = Utility.getDeviceBrand();
        //缓存模式如下：
        //LOAD_CACHE_ONLY: 不使用网络，只读取本地缓存数据
        //LOAD_DEFAULT: （默认）根据cache-control决定是否从网络上取数据。
        //LOAD_NO_CACHE: 不使用缓存，只从网络获取数据.
        //LOAD_CACHE_ELSE_NETWORK，只要本地有，无论是否过期，或者no-cache，都使用缓存中的数据。
        settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        settings.setDomStorageEnabled(false);
        settings.setDatabaseEnabled(true);
        String cacheDirPath = getFilesDir().getAbsolutePath() + APP_CACAHE_DIRNAME;
        settings.setAppCachePath(cacheDirPath);
        settings.setAppCacheEnabled(true);
        // Runs last so strUrl, manufacturer and the WebView are ready before the handler receives
        // a result.
        getFile();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView history first; only with no history left does the activity handle
        // the key.
        if (webView.canGoBack() && (keyCode == KeyEvent.KEYCODE_BACK)) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i("ldp", "  执行销毁  ");
        // Deletes getCacheDir(), which is a different directory from the files-dir path passed to
        // setAppCachePath.
        clearWebViewCache();
    }

    /**
     * Probes "<base><brand>.html" on a worker thread because network I/O is not allowed on the
     * main thread. On IOException the default page is loaded.
     */
    private void getFile() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection;
                try {
                    URL url = new URL(strUrl + manufacturer + ".html");
                    connection = (HttpURLConnection) url.openConnection();
                    int status = connection.getResponseCode();
                    // Any code other than 200, e.g. 403 or 500, sends 404, so the default page
                    // loads.
                    if (status != HttpURLConnection.HTTP_OK) {
                        mHandler.sendEmptyMessage(404);
                    } else {
                        mHandler.sendEmptyMessage(200);
                    }
                    // Only reached after a response code was read; an IOException skips it.
                    connection.disconnect();
                } catch (IOException e) {
                    e.printStackTrace();
                    mHandler.sendEmptyMessage(404);
                }
            }
        }).start();
    }

    public void clearWebViewCache() {
        deleteFile(this.getApplicationContext().getCacheDir().getAbsoluteFile());
    }

    /**
     * 递归删除 文件/文件夹
     *
     * @param file 文件
     */
    public void deleteFile(File file) {
        // Missing paths are ignored. Children are deleted before their directory because a
        // directory can only be removed once empty.
        if (file.exists()) { //判断文件是否存在
            if (file.isFile()) { //判断是否是文件
                file.delete(); //删除文件
            } else if (file.isDirectory()) { //否则如果它是一个目录
                File files[] = file.listFiles(); //声明目录下所有的文件 files[];
                for (int i = 0; i < files.length; i++) { //遍历目录下所有的文件
                    this.deleteFile(files[i]); //把每个文件用这个方法进行迭代
                }
            }
            // For a plain file this second delete finds nothing; for a directory it removes the
            // now-empty directory.
            file.delete(); //删除文件夹
        }
    }

}
