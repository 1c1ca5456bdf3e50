package com.fenletix.packking.activity;

import com.fenletix.packking.R;

/**
 * Shows the page of the extra WEBVIEWURL, or else the feedback page.
 */
public class FeedbackActivity extends ArticleActivity {

    @Override
    protected String getPageUrl() {
        String url = getIntent().getStringExtra("WEBVIEWURL");
        return url != null ? url : getString(R.string.url_feedback);
    }
}
