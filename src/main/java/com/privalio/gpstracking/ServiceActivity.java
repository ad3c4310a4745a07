/*
 * Supplies the service page's title resource and URL string to WebViewActivity.
 */
package com.privalio.gpstracking;

public class ServiceActivity extends WebViewActivity {

    @Override
    protected int pageTitle() {
        return R.string.title_service;
    }

    @Override
    protected String pageUrl() {
        return getString(R.string.url_service);
    }
}
