/*
 * Shows a web page inside a WebView, with the page URL and screen title taken from intent extras
 * and a progress bar that follows page loading. onCreate configures the action bar, with an
 * optional Done button that just finishes. It enables JavaScript, DOM storage, zoom and wide
 * viewport, installs the two client classes, then loads the URL. One placeholder URL value is
 * swapped for the current user's token URL before loading. CustomWebViewClient keeps link
 * navigation inside this view, and CustomWebChromeClient drives the progress bar.
 */
package net.welnebex.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.markupartist.android.widget.ActionBar;

import net.welnebex.android.WelneBex;
import net.welnebex.android.model.User;
import net.welnebex.android.service.WelneBexAsyncTask;
import net.welnebex.android.ui.embee_pay.R;

public class WebViewActivity extends WelneBexActivity implements
        WelneBexAsyncTask.IWelneBexAsyncTaskListener<Void> {
    public static final String EXTRA_URL = "url";
    public static final String EXTRA_TITLE = "Extra_Title";
    public static final String EXTRA_SHOW_DONE_BTN = "EXTRA_SHOW_DONE_BTN";
    private WebView wvTakeSurvey;
    private ProgressBar mProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.take_survey_web);

        // The Done button appears unless the caller explicitly passes false.
        boolean showDone = getIntent().getBooleanExtra(EXTRA_SHOW_DONE_BTN, true);

        ActionBar actionBar = (ActionBar) findViewById(R.id.actionbar);

        String title = getIntent().getStringExtra(EXTRA_TITLE);
        actionBar.setTitle(title);
        if (showDone) {
            actionBar.addAction(new DoneAction(this));
        }
        setHomeAction(actionBar);

        Intent intent = getIntent();

        String url = "";
        wvTakeSurvey = (WebView) findViewById(R.id.wvTakeSurvey);
        wvTakeSurvey.setHorizontalScrollBarEnabled(true);
        wvTakeSurvey.setVerticalScrollBarEnabled(true);

        wvTakeSurvey.getSettings().setJavaScriptEnabled(true);
        wvTakeSurvey.getSettings().setBuiltInZoomControls(true);
        wvTakeSurvey.getSettings().setDomStorageEnabled(true);
        wvTakeSurvey.getSettings().setUseWideViewPort(true);

        wvTakeSurvey.setWebViewClient(new CustomWebViewClient());

        wvTakeSurvey.setWebChromeClient(new CustomWebChromeClient());

        mProgressBar = (ProgressBar) findViewById(R.id.progressBar1);
        mProgressBar.setIndeterminate(false);

        // Missing extras or a missing url entry throw here; the exception is swallowed and url
        // stays "", so no page is loaded.
        try {
            url = intent.getExtras().get(EXTRA_URL).toString();
        } catch (Exception exc) {
        }
        // The placeholder is replaced only when a user is signed in; otherwise the placeholder
        // string itself goes on to be loaded.
        if (url.equals(Home.IDEASCALE_URL_DUMMY)) {
            User user = WelneBex.UM.getCurrentUser();
            if (user != null) {
                url = user.getIdeaScaleTokenUrl();
            }
        }

        // The token URL may be null, and an empty string means no URL was supplied; in both cases
        // the view stays blank.
        if (url != null) {
            if (!url.equals("")) {
                wvTakeSurvey.loadUrl(url);
            }
        }

    }

    @Override
    public void asyncTaskCompleted(Object sender, Void result, boolean hadError)
    {

    }

    private class CustomWebViewClient extends WebViewClient {

        /**
         * Loads every navigated URL in this same view and returns true, so links do not open an
         * external browser.
         */
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }

        public void onFormResubmission(WebView view, Message dontResend,
                Message resend) {
            super.onFormResubmission(view, dontResend, resend);
        }

    }

    private class CustomWebChromeClient extends WebChromeClient {

        public void onProgressChanged(WebView view, int newProgress)
        {
            super.onProgressChanged(view, newProgress);

            // Progress runs 0 to 100; at 40 the bar is shown at 40, and at 100 it is hidden
            // because the page has finished.
            if (newProgress == 100)
            {
                mProgressBar.setVisibility(View.GONE);

            } else
            {
                mProgressBar.setVisibility(View.VISIBLE);
                mProgressBar.setProgress(newProgress);
            }

        }

    }

    /**
     * Action-bar button that simply closes the screen.
     */
    public class DoneAction extends WelneBexAction {

        public DoneAction(Object tag) {
            super(tag, R.drawable.btn_done);
        }

        @Override
        public void performAction(View view) {
            finish();
        }
    }

}
