/*
 * Loads a web page or an HTML string into one WebView under a toolbar with an up arrow. onCreate
 * picks the source: inline HTML from the intent wins, and otherwise the URL comes from
 * getPageUrl(), which FeedbackActivity overrides to read a different extra. For printing, a
 * WebViewClient hooks the end of the page load, and print() hands that WebView to the system print
 * service.
 */
package com.fenletix.packking.activity;

import android.content.Intent;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.fenletix.packking.R;

/**
 * Shows the page of the extra articleURL, or the HTML of the extra HTML, which is printed once
 * loaded when HASTOBEPRINTED is set. Without either it shows the articles page.
 */
public class ArticleActivity extends AppCompatActivity {

    /**
     * Filled by ButterKnife.bind in onCreate and null until then.
     */
    @BindView(R.id.toolbar) Toolbar toolbar;
    @BindView(R.id.site) WebView webview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_article);
        // The binding looks the views up by id in the window, so it must run after setContentView
        // and before the toolbar and webview are used.
        ButterKnife.bind(this);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        String html = intent.getStringExtra("HTML");
        if (html != null) {
            if (intent.getBooleanExtra("HASTOBEPRINTED", false)) {
                // The client is installed before the load starts, so the finished-load callback of
                // this very page triggers the print.
                webview.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        print(view);
                    }
                });
            }
            // The HTML is loaded as data with no base URL, so nothing is fetched for the page
            // itself.
            webview.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
        } else {
            webview.loadUrl(getPageUrl());
        }
    }

    /**
     * Falls back to a string resource when the extra is absent.
     */
    protected String getPageUrl() {
        String url = getIntent().getStringExtra("articleURL");
        return url != null ? url : getString(R.string.url_articles);
    }

    private void print(WebView view) {
        String jobName = getString(R.string.app_name);
        PrintManager printManager = (PrintManager) getSystemService(PRINT_SERVICE);
        // The adapter renders the WebView that finished loading, and the print job is named after
        // the app. Empty attributes leave paper and layout to the print dialog.
        printManager.print(jobName, view.createPrintDocumentAdapter(jobName), new PrintAttributes.Builder().build());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in onCreate just finishes, returning to whatever started this
        // screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
