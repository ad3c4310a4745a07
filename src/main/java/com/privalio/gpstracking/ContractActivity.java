/*
 * Supplies the contract page's title resource and URL string to WebViewActivity.
 */
package com.privalio.gpstracking;

public class ContractActivity extends WebViewActivity {

    @Override
    protected int pageTitle() {
        return R.string.title_contract;
    }

    @Override
    protected String pageUrl() {
        return getString(R.string.url_contract);
    }
}
