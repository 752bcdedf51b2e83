/*
 * Base activity that fixes the start-up order for all subclasses. Window setup runs before the
 * layout is set, view setup after it, and init last. Optionally, when the activity is the root of
 * its task, it rebuilds the parent back stack. onResume and onPause record in NotificationsUtils
 * whether an activity is visible and which class it is.
 */
package com.renroria.base.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.app.AppCompatActivity;

import com.renroria.base.utils.notifications.NotificationsUtils;

public abstract class BaseActivity extends AppCompatActivity {
    /**
     * Custom result codes, chosen above Activity.RESULT_OK (-1) and RESULT_CANCELED (0).
     */
    public static final int RESULT_LOGOUT = 100;
    public static final int RESULT_FINISH = 101;

    protected abstract void init(@Nullable Bundle savedInstanceState);

    protected abstract int getActivityLayout();

    protected abstract void initBeforeSetContent(@Nullable Bundle savedInstanceState);

    protected abstract void initAfterSetContent(@Nullable Bundle savedInstanceState);

    protected abstract boolean shouldCreateParentTask();

    protected abstract Class getMainClass();

    public interface ActivityFetcherListener {
        Activity getActivity();
    }


    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView, because window features such as requestWindowFeature must be
        // requested before content is set.
        initBeforeSetContent(savedInstanceState);
        setContentView(getActivityLayout());
        initAfterSetContent(savedInstanceState);
        // Only when opened as the task's root (for example from a notification) is the parent
        // stack rebuilt and started from getMainClass, with this intent's extras copied over.
        if (shouldCreateParentTask() && isTaskRoot()) {
            Intent upIntent = new Intent(this, getMainClass());
            upIntent.putExtras(getIntent());
            TaskStackBuilder.create(this).addNextIntentWithParentStack(upIntent).startActivities();
        }
        // init runs last, once the layout exists and after any parent-stack launch.
        init(savedInstanceState);
    }

    protected void onResume() {
        super.onResume();
        // Set here and cleared in onPause, so the stored values describe only the activity
        // currently in the foreground.
        NotificationsUtils.VisibilityActivityUtils.setAnyActivityVisible(true);
        NotificationsUtils.VisibilityActivityUtils.setActiveActivityClassName(this.getClass().getName());
    }

    protected void onPause() {
        super.onPause();
        NotificationsUtils.VisibilityActivityUtils.setAnyActivityVisible(false);
        NotificationsUtils.VisibilityActivityUtils.setActiveActivityClassName("");
    }
}
