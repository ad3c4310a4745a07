/*
 * Supplies the invoice page's title resource and URL string to WebViewActivity.
 */
package com.privalio.gpstracking;

public class InvoiceActivity extends WebViewActivity {

    @Override
    protected int pageTitle() {
        return R.string.title_invoice;
    }

    @Override
    protected String pageUrl() {
        return getString(R.string.url_invoice);
    }
}
