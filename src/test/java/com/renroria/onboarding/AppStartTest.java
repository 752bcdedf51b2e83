package com.renroria.onboarding;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.core.base.utils.BasePresenter;
import com.core.base.utils.api.Api;
import com.core.base.utils.api.AppCallsListener;
import com.renroria.R;
import com.renroria.RenroRiaApp;
import com.renroria.authentication.activities.AuthenticationActivity;
import com.renroria.conversations.activities.ConversationsActivity;
import com.renroria.onboarding.activities.OnBoardingActivity;
import com.renroria.onboarding.fragments.OnBoardingFragment;
import com.tbuonomo.viewpagerdotsindicator.DotsIndicator;

import com.renroria.testing.AppTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * How the app starts: onboarding slides, skip, and what later launches open.
 */
public class AppStartTest extends AppTestCase {

    @Test
    public void startsFromTheManifestOnTheFirstOnboardingSlide() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof RenroRiaApp);
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0);
        // The first launcher the manifest resolves to is the onboarding screen.
        assertEquals(OnBoardingActivity.class.getName(), launchers.get(0).activityInfo.name);

        Activity activity = Robolectric.buildActivity(OnBoardingActivity.class, main).setup().get();
        ViewPager pager = activity.findViewById(R.id.slider);
        assertEquals(0, pager.getCurrentItem());
        // At item 0 the pager's first child is the first slide.
        TextView title = pager.getChildAt(0).findViewById(R.id.slide_title);
        assertEquals(activity.getString(R.string.onboarding_slide_1), title.getText().toString());
    }

    /** Skip leaves at once, and the next launch goes straight to the conversations with no slide. */
    @Test
    public void afterSkipTheNextLaunchOpensConversationsWithoutSlides() {
        Activity skipped = Robolectric.buildActivity(OnBoardingActivity.class).setup().get();
        skipped.findViewById(R.id.skip).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(ConversationsActivity.class.getName(),
                shadowOf(skipped).getNextStartedActivity().getComponent().getClassName());
        assertTrue(skipped.isFinishing());

        // Skip was remembered, so this launch moves on to the conversations without adding the
        // slides fragment.
        OnBoardingActivity again = Robolectric.buildActivity(OnBoardingActivity.class).setup().get();
        assertEquals(ConversationsActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
        assertNull(again.getSupportFragmentManager().findFragmentByTag(OnBoardingFragment.TAG));
    }

    /** Next runs through the slides until start, which opens the conversations. */
    @Test
    public void slidesEndInStartWhichOpensConversationsThatAskToSignIn() {
        Activity activity = Robolectric.buildActivity(OnBoardingActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.slider);
        DotsIndicator dots = activity.findViewById(R.id.dots_indicator);
        // One dot per slide, so three slides.
        assertEquals(3, dots.getChildCount());
        View next = activity.findViewById(R.id.next);
        View start = activity.findViewById(R.id.start);
        // After each Next, Start stays hidden until the last slide is reached.
        for (int slide = 1; slide <= 2; slide++) {
            assertEquals(View.GONE, start.getVisibility());
            next.performClick();
            // The pager's smooth scroll moves only as frames are drawn, so without this the
            // current item stays behind.
            showFrames(activity);
            assertEquals(slide, pager.getCurrentItem());
        }
        // Gets the fragment the adapter already holds for slide 2, so its view is the one shown.
        View lastSlide = ((Fragment) pager.getAdapter().instantiateItem(pager, 2)).getView();
        assertEquals(activity.getString(R.string.onboarding_slide_3),
                ((TextView) lastSlide.findViewById(R.id.slide_title)).getText().toString());
        assertEquals(View.VISIBLE, start.getVisibility());
        assertEquals(View.GONE, next.getVisibility());

        start.performClick();
        ShadowLooper.idleMainLooper();
        Intent conversations = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConversationsActivity.class.getName(), conversations.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // Opened with no one signed in, the conversations screen sends on to sign-in.
        Activity list = Robolectric.buildActivity(ConversationsActivity.class, conversations).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals(AuthenticationActivity.class.getName(),
                shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * About a second of the screen's frames: the clock runs on and the window is drawn, which is
     * what moves the pager's smooth scroll (ViewPager.computeScroll) and its page-scrolled calls.
     */
    private static void showFrames(Activity activity) {
        View window = activity.getWindow().getDecorView();
        // Needs a window already laid out by setup(); a width or height of 0 makes createBitmap
        // throw.
        Canvas canvas = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
        // 60 frames of 16 ms is 960 ms of clock.
        for (int frame = 0; frame < 60; frame++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            window.draw(canvas);
        }
    }

    /** A presenter asked to detach an id that no view of it has keeps its views. */
    @Test
    public void detachingAnUnknownIdKeepsTheAttachedView() {
        BasePresenter<Object> presenter = new BasePresenter<>();
        presenter.attachView(new Object(), "slides");
        presenter.detachView("no such view");
        assertTrue(presenter.isViewAttached());
    }

    /** Every call of the started app names the device's time zone by its ID. */
    @Test
    public void apiCallsNameTheTimeZoneByItsId() throws Exception {
        // Read through reflection because the field is private.
        Field listener = Api.class.getDeclaredField("mAppCallsListener");
        listener.setAccessible(true);
        assertEquals(TimeZone.getDefault().getID(),
                ((AppCallsListener) listener.get(Api.getInstance())).getApiCallBaseParams().get("time_zone"));
    }

    /** Turned on the second slide, as on a rotation, the screen shows that slide again. */
    @Test
    public void aRecreatedOnboardingShowsTheSlideItWasOn() {
        ActivityController<OnBoardingActivity> controller = Robolectric.buildActivity(OnBoardingActivity.class).setup();
        controller.get().findViewById(R.id.next).performClick();
        showFrames(controller.get());
        // recreate() saves and restores state the way a rotation does.
        Activity activity = controller.recreate().get();
        ViewPager pager = activity.findViewById(R.id.slider);
        assertEquals(1, pager.getCurrentItem());
        View slide = ((Fragment) pager.getAdapter().instantiateItem(pager, 1)).getView();
        assertEquals(activity.getString(R.string.onboarding_slide_2),
                ((TextView) slide.findViewById(R.id.slide_title)).getText().toString());
    }
}
