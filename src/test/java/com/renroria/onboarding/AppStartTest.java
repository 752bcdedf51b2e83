package com.renroria.onboarding;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.renroria.R;
import com.renroria.RenroRiaApp;
import com.renroria.onboarding.activities.OnBoardingActivity;

import com.renroria.testing.AppTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class AppStartTest extends AppTestCase {

    @Test
    public void startsFromTheManifestOnTheFirstOnboardingSlide() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof RenroRiaApp);
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0);
        assertEquals(OnBoardingActivity.class.getName(), launchers.get(0).activityInfo.name);

        Activity activity = Robolectric.buildActivity(OnBoardingActivity.class, main).setup().get();
        ViewPager pager = activity.findViewById(R.id.slider);
        assertEquals(0, pager.getCurrentItem());
        TextView title = pager.getChildAt(0).findViewById(R.id.slide_title);
        assertEquals(activity.getString(R.string.onboarding_slide_1), title.getText().toString());
    }
}
