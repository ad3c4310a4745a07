/*
 * Robolectric tests that start each web-page activity and compare the URL its WebView last loaded
 * with the expected address; the about screen is checked by its text instead.
 */
package com.privalio.gpstracking;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;

public class WebPagesTest extends AppTestBase {

    /**
     * Gives the URL that Robolectric's WebView shadow recorded for the last load on the webView
     * view, not anything actually fetched.
     */
    private String loaded(AppCompatActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    @Test
    public void streetViewLoadsThePanoramaOfThePoint() {
        StreetViewActivity activity = start(StreetViewActivity.class,
                intent(StreetViewActivity.class, "latitude", "-23.5", "longitude", "-46.6"));
        // The comma between the two coordinates must arrive percent-encoded as %2C.
        assertEquals("https://www.google.com/maps/@?api=1&map_action=pano&viewpoint=-23.5%2C-46.6", loaded(activity));
    }

    @Test
    public void eachPageLoadsItsAddress() {
        assertEquals(server.url(), loaded(start(WebViewActivity.class, intent(WebViewActivity.class))));
        // pages and urls are parallel arrays: the activity at index i must load the string
        // resource at index i, so reordering one without the other breaks the test.
        Class<?>[] pages = {InvoiceActivity.class, FinancialActivity.class, ContractActivity.class,
                ServiceActivity.class, PrivacyActivity.class};
        int[] urls = {R.string.url_invoice, R.string.url_financial, R.string.url_contract, R.string.url_service,
                R.string.url_privacy};
        for (int i = 0; i < pages.length; i++) {
            @SuppressWarnings("unchecked")
            Class<AppCompatActivity> page = (Class<AppCompatActivity>) pages[i];
            assertEquals(app.getString(urls[i]), loaded(start(page, intent(page))));
        }
        TextView about = start(AboutActivity.class, intent(AboutActivity.class)).findViewById(R.id.about_text);
        // Expected text: the app name, a line break, then about_version and the build's version
        // name joined by one space.
        assertEquals(app.getString(R.string.app_name) + "\n" + app.getString(R.string.about_version) + " "
                + BuildConfig.VERSION_NAME, about.getText().toString());
    }
}
