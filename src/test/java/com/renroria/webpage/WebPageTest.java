/*
 * Checks that the terms and privacy policy rows on the settings screen each start WebPageActivity.
 * The started page must show the row's title string in its toolbar and load the row's URL string
 * in its WebView. The privacy page is also checked after the activity is recreated, so both values
 * must survive a configuration change.
 */
package com.renroria.webpage;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.renroria.R;
import com.renroria.settings.activities.SettingsActivity;
import com.renroria.testing.AppTestCase;
import com.renroria.webpage.activities.WebPageActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class WebPageTest extends AppTestCase {

    /**
     * The row, title and url are resource ids. The title and url are resolved through settings, so
     * the expected text follows the current resource strings.
     */
    private static void opens(SettingsActivity settings, int row, int title, int url, boolean recreate) {
        settings.findViewById(row).performClick();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(WebPageActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<WebPageActivity> controller = Robolectric.buildActivity(WebPageActivity.class, intent).setup();
        // The activity is recreated only after setup, so a title or url kept only in fields that a
        // config change loses would fail the checks below.
        if (recreate) controller.recreate();
        WebPageActivity page = controller.get();
        assertEquals(settings.getString(title), ((TextView) page.findViewById(R.id.toolbar_title)).getText().toString());
        WebView web = page.findViewById(R.id.web_view);
        // Robolectric's shadow WebView records the last URL passed to it without loading the page.
        assertEquals(settings.getString(url), shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void settingsOpensTermsAndPrivacyPolicyPages() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, new Intent()).setup().get();
        opens(settings, R.id.terms, R.string.terms_and_conditions, R.string.terms_and_conditions_url, false);
        // the privacy policy page is also turned, as on a rotation
        opens(settings, R.id.privacy_policy, R.string.privacy_policy, R.string.privacy_policy_url, true);
    }
}
