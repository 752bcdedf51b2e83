/*
 * Holds static view helpers: dp-to-pixel conversion, a two-dot delivery indicator for audio
 * messages, showing and hiding the soft keyboard, and starting a square uCrop session that writes
 * into app-private storage. updateStatusView does the most work. For a message sent by the
 * logged-in user, it finds the furthest status any other user has reached and maps it onto the two
 * dots' visibility and colour.
 */
package com.renroria.base.utils.views;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.support.v4.content.res.ResourcesCompat;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import com.core.base.database.models.AudioMessage;
import com.core.base.database.models.AudioMessageStatus;
import com.core.base.utils.auth.UserAuth;
import com.renroria.R;
import com.yalantis.ucrop.UCrop;

import java.io.File;

public class UtilsViews {

    /**
     * Scales by screen density and rounds, for example 16dp at density 2.0 gives 32 and 3dp at
     * density 1.5 gives 4.5, which rounds to 5. A null context yields -1, so callers must treat a
     * negative result as unknown.
     */
    public static int dpToPx(Context context, float dp) {
        if (context != null) {
            return Math.round(dp * context.getResources().getDisplayMetrics().density);
        }
        return -1;
    }

    public static void updateStatusView(LinearLayout statusView, AudioMessage message, boolean onlyReceivedStatus) {
        if (message != null && statusView != null) {
            // This looks up the status entry belonging to the message's own sender, and the check
            // below requires it to be past CREATED.
            AudioMessageStatus status = message.getStatusByUserServerId(message.getUserServerId());
            long userId = message.getUserServerId();
            // Needs a logged-in user, because the result is compared with the sender to decide
            // whether the indicator applies.
            long myUserId = UserAuth.getInstance().getLoggedUser().getUserServerId();

            boolean showView = false;
            boolean firstDotSel = false;
            boolean secondDotSel = false;
            // With onlyReceivedStatus, hidden dots stay INVISIBLE and keep their space; otherwise
            // they collapse to GONE. These defaults also apply when the whole view ends up hidden.
            int firstDotVisibility = onlyReceivedStatus? View.INVISIBLE: View.GONE;
            int secondDotVisibility = onlyReceivedStatus? View.INVISIBLE: View.GONE;

            // Only messages sent by the current user, whose own status has moved past CREATED, can
            // show the indicator.
            if (userId == myUserId && status != null && status.getStatus() != AudioMessageStatus.Status.CREATED) {
                showView = true;
                AudioMessageStatus.Status highestStatus = AudioMessageStatus.Status.SENT;
                // highestStatus keeps the highest status code among recipients,
                // starting from SENT, so one recipient reaching READ shows READ.
                for (AudioMessageStatus s : message.getStatuses()) {
                    // The sender's own entry is skipped, so only recipients' statuses raise
                    // highestStatus.
                    if (s.getUserServerId() != message.getUserServerId()) {
                        if (s.getStatus().getCode() > highestStatus.getCode()) {
                            highestStatus = s.getStatus();
                        }

                    }
                }
                // SENT shows only the second dot, grey. RECEIVED shows both dots grey. VIEWED
                // colours the second dot accent. READ colours both dots accent. Any other status
                // hides the whole indicator.
                switch (highestStatus) {
                    case SENT:
                        firstDotVisibility = onlyReceivedStatus ? View.INVISIBLE : View.GONE;
                        secondDotVisibility = View.VISIBLE;
                        break;
                    case RECEIVED:
                        firstDotVisibility = View.VISIBLE;
                        secondDotVisibility = View.VISIBLE;
                        break;
                    case VIEWED:
                        firstDotSel = false;
                        secondDotSel = true;
                        firstDotVisibility = View.VISIBLE;
                        secondDotVisibility = View.VISIBLE;
                        break;
                    case READ:
                        firstDotSel = true;
                        secondDotSel = true;
                        firstDotVisibility = View.VISIBLE;
                        secondDotVisibility = View.VISIBLE;
                        break;
                    default:
                        showView = false;
                        break;
                }
            }

            statusView.setVisibility(showView ? View.VISIBLE : View.GONE);

            View firstDot = statusView.findViewById(R.id.status_first_dot);
            View secondDot = statusView.findViewById(R.id.status_second_dot);

            // Dots are found by id inside statusView, and a dot missing from the layout is simply
            // skipped.
            if(firstDot != null) {
                firstDot.setVisibility(firstDotVisibility);
                firstDot.setBackground(ResourcesCompat.getDrawable(statusView.getContext().getResources(), firstDotSel? R.drawable.round_wrapper_accent: R.drawable.round_wrapper_gray, null));
            }
            if(secondDot != null) {
                secondDot.setVisibility(secondDotVisibility);
                secondDot.setBackground(ResourcesCompat.getDrawable(statusView.getContext().getResources(), secondDotSel? R.drawable.round_wrapper_accent: R.drawable.round_wrapper_gray, null));
            }
        }
    }

    public static void showKeyboard(Activity activity) {
        // Sets the window's soft input mode, so the keyboard is requested when the window takes
        // input focus rather than forced open immediately.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    public static void hideKeyboard(View view) {
        if (view != null && view.getContext() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) view.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);

            if (inputMethodManager != null) {
                // The keyboard is hidden through the given view's window token with no flags. A
                // view without a window has a null token.
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    public static void cropImage(Uri sourceUri, String fileName, Activity activity) {
        if(sourceUri != null && activity != null) {
            // fileName is appended unchanged, so it names a path under the app's internal files
            // directory.
            String destinationPath = activity.getFilesDir().getPath() + "/" + fileName;
            File destinationFile = new File(destinationPath);

            UCrop.Options options = new UCrop.Options();
            options.setToolbarColor(ResourcesCompat.getColor(activity.getResources(), R.color.colorPrimary, null));
            options.setStatusBarColor(ResourcesCompat.getColor(activity.getResources(), R.color.colorPrimaryDark, null));
            options.setActiveWidgetColor(ResourcesCompat.getColor(activity.getResources(), R.color.colorAccent, null));

            // A 6:6 ratio is a square crop, and the result is capped at 300 by 300 pixels. start
            // launches the uCrop activity, whose result returns through the given activity's
            // onActivityResult.
            UCrop.of(sourceUri, Uri.fromFile(destinationFile))
                    .withAspectRatio(6, 6)
                    .withMaxResultSize(300, 300)
                    .withOptions(options)
                    .start(activity);
        }
    }
}
