/*
 * Supplies the privacy page's title resource and URL string to WebViewActivity.
 */
package com.privalio.gpstracking;

public class PrivacyActivity extends WebViewActivity {

    @Override
    protected int pageTitle() {
        return R.string.title_privacy;
    }

    @Override
    protected String pageUrl() {
        return getString(R.string.url_privacy);
    }
}
