/*
 * Supplies the financial page's title resource and URL string to WebViewActivity.
 */
package com.privalio.gpstracking;

public class FinancialActivity extends WebViewActivity {

    @Override
    protected int pageTitle() {
        return R.string.title_financial;
    }

    @Override
    protected String pageUrl() {
        return getString(R.string.url_financial);
    }
}
