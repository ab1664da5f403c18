/*
 * Shows one web page or HTML string in a WebView, and swaps to a retry panel when the page can't
 * load. onCreate reads the title, URL, HTML and offline URL from the intent, installs the clients
 * and calls reLoad, which the retry button also calls. reLoad, handleBadNet and
 * handleLoadingProgress share mLastReloadTime and the progress bar. A failure within 500 ms of a
 * reload starts a simulated progress run, posted every 20 ms, which the first real progress
 * callback cancels.
 */
package uikit.component;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import bootstrap.appContainer.UserAppConst;

import com.zenrinex.madv.R;

import foundation.activeandroid.util.Log;
import foundation.helper.NetUtil;


public class WebViewActivity extends BaseActivity {
    public static final String WEBTITLE = "webtitle";
    public static final String WEBURL = "weburl";//web页面地址
    public static final String ERR_URL = "err_url";//无网络时打开的地址
    public static final String WEBDATA = "webdata";

    private WebView webView;
    private SharedPreferences mShared;

    private String title;
    private TextView mTitle;
    private View mFlBadNet;
    /**
     * mOriUrl is the page to load and the only URL whose errors show the retry panel; mErrUrl is
     * loaded instead when there is no network.
     */
    private String mErrUrl, mOriUrl;
    private String mCandidateData;
    /**
     * Time of the last reLoad, used for the 500 ms window in handleBadNet.
     */
    private long mLastReloadTime;

    private ProgressBar mProgressBar;
    private RelativeLayout mRootLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initCustomStatusBar();
        setContentView(R.layout.webview);
        mRootLayout = getViewById(R.id.root_layout);
        mShared = getSharedPreferences(UserAppConst.USER_DATA, Context.MODE_PRIVATE);

        mProgressBar = (ProgressBar) findViewById(R.id.pb);
        mProgressBar.setVisibility(View.GONE);

        getViewById(R.id.user_top_view_back, this);
        getViewById(R.id.tv_retry, this);
        mTitle = (TextView) findViewById(R.id.user_top_view_title);
        webView = (WebView) findViewById(R.id.web_view);
        mFlBadNet = getViewById(R.id.fl_bad_net);

        Intent intent = getIntent();
        title = intent.getStringExtra(WEBTITLE);
        if (title != null) {
            mTitle.setText(title);
        }

        mErrUrl = intent.getStringExtra(ERR_URL);
        mOriUrl = intent.getStringExtra(WEBURL);
        mCandidateData = intent.getStringExtra(WEBDATA);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every navigation is loaded in this same WebView, and returning true keeps it
                // from being handed to another app.
                view.loadUrl(url);// 载入网页
                return true;
            }

            @Override
            public void onReceivedSslError(WebView webView, final SslErrorHandler handler, SslError error) {
                // 证书错误时按系统默认处理取消加载，并关闭页面
                super.onReceivedSslError(webView, handler, error);
                finish();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                String oriUrl = null;
                if (request != null && request.getUrl() != null) {
                    oriUrl = request.getUrl().toString();
                }
                // Only a failure of the page named by WEBURL shows the retry panel; errors for
                // other requests, such as images or scripts, are ignored.
                if (Util.isAllNotEmptyAndEquals(oriUrl, mOriUrl)) {
                    handleBadNet(true);
                }
            }
        });

        WebChromeClient wcc = new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                handleLoadingProgress(newProgress, false);
                super.onProgressChanged(view, newProgress);
            }
        };

        webView.setWebChromeClient(wcc);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);// 设置使用够执行JS脚本
        webSettings.setBuiltInZoomControls(false);// 设置不使用缩放布局
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);// 大视图模式
        webSettings.setSaveFormData(true);// 设置可以保存表单数据
        webSettings.setDomStorageEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        reLoad();
    }

    /**
     * With fake true the value grows by 5 per posted step and stops at the bar's max. With a max
     * of 100, 0 reaches 100 after 20 steps of about 20 ms each. The bar is hidden as soon as the
     * value reaches max.
     */
    private void handleLoadingProgress(int newProgress, boolean fake) {
        if (fake) {
            if (newProgress >= mProgressBar.getMax()) {
                newProgress = mProgressBar.getMax();
            } else {
                mProgressBar.postDelayed(mDummyProgressRunnable, 20);
            }
        } else {
            // A real update drops the pending fake step, so the two sources don't fight over the
            // bar.
            mProgressBar.removeCallbacks(mDummyProgressRunnable);
        }
        Log.e("Tracer", "onProgressChanged =-> " + newProgress);
        Util.showViewsOrGone((newProgress < mProgressBar.getMax()), mProgressBar);
        mProgressBar.setProgress(newProgress);
    }

    private void handleBadNet(boolean isBad) {
        Util.showViewsOrGone(isBad, mFlBadNet);
        Util.showViewsOrGone(!isBad, webView);
        // A failure this soon after a reload, such as no network found in reLoad, gives the retry
        // tap a short visible progress run.
        if (isBad && (System.currentTimeMillis() - mLastReloadTime < 500)) {
            handleLoadingProgress(0, true);
        }
    }

    private void reLoad() {
        // Recorded before handleBadNet is called, so a bad-net result from this same call falls
        // inside the 500 ms window.
        mLastReloadTime = System.currentTimeMillis();
        handleBadNet(false);
        webView.stopLoading();
        // With network, the URL takes priority over the HTML; if both are empty nothing is loaded
        // and the WebView stays visible. Without network, the offline URL is loaded, or the retry
        // panel is shown when there is none.
        if (NetUtil.checkNet(this)) {
            if (Util.isNotEmpty(mOriUrl)) {
                webView.loadUrl(mOriUrl);
            } else if (Util.isNotEmpty(mCandidateData)) {
                webView.loadDataWithBaseURL(null, mCandidateData, "text/html", "utf-8", null);
            }
        } else if (Util.isEmpty(mErrUrl)) {
            handleBadNet(true);
        } else {
            webView.loadUrl(mErrUrl);
        }
    }

    private Runnable mDummyProgressRunnable = new Runnable() {
        @Override
        public void run() {
            // Each step reschedules itself through handleLoadingProgress until the bar reaches max
            // or real progress arrives.
            handleLoadingProgress(mProgressBar.getProgress() + 5, true);
        }
    };


    @Override
    public void onClick(int v) {
        switch (v) {
            case R.id.user_top_view_back:
                finish();
                break;
            case R.id.tv_retry:
                reLoad();
                break;
            default:
                break;
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Forwards the lifecycle so the WebView pauses and resumes its own work with the activity.
        webView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        webView.onPause();
    }

    private void releaseWebView() {
        if (webView != null) {
            webView.stopLoading();
            webView.removeAllViews();
            // The WebView is detached from the layout before destroy, and the field is nulled so a
            // second call does nothing.
            mRootLayout.removeView(webView);
            webView.destroy();
            webView = null;
        }
    }

    public static void startActivity(Context context, String url, String title) {
        // The intent targets AdDetailActivity, not this class, and carries the URL and title under
        // this class's extra keys.
        Intent intentProblems = new Intent(context, AdDetailActivity.class);
        intentProblems.putExtra(WebViewActivity.WEBURL, url);
        intentProblems.putExtra(WebViewActivity.WEBTITLE, title);
        context.startActivity(intentProblems);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //release WebView
        releaseWebView();
    }
}
