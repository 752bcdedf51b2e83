/*
 * Turns incoming Firebase data messages into Android notifications. processNotification first
 * hands each message that has data to NotificationDataProcess, then decides whether to show it.
 * That decision comes from a show_notification flag, or from per-type user settings, the visible
 * screen and the active conversation. Each shown notification gets an id, a channel, a target
 * activity and a repeat counter, all derived from the notification type and the ids in the params
 * JSON, so repeats for one conversation or user replace each other while the title counts up. The
 * nested VisibilityActivityUtils holds static foreground state that the show decision reads, and
 * SharedPrefs stores the per-key counters.
 */
package com.renroria.base.utils.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.res.ResourcesCompat;

import com.core.base.database.models.AudioMessage;
import com.core.base.utils.ApplicationContextProvider;
import com.core.base.utils.AudioMessageUtils;
import com.core.base.utils.CustomSharedPrefs;
import com.core.base.utils.OnCustomSharedPrefsListener;
import com.core.chat.ChatPresenter;
import com.google.firebase.messaging.RemoteMessage;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.renroria.R;
import com.renroria.RenroRiaApp;
import com.renroria.base.preferences.SharedPrefs;
import com.renroria.chat.activities.ChatActivity;
import com.renroria.conversations.activities.ConversationsActivity;
import com.renroria.people.activities.PeopleActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers only; no instance state besides the shared main-thread handler and the nested
 * visibility holder.
 */
public class NotificationsUtils {

    /**
     * Process-wide record of whether any screen is in the foreground and which one;
     * shouldShowNotification reads both values to hide message notifications for the chat already
     * on screen.
     */
    public static class VisibilityActivityUtils {

        /**
         * Starts false, so before any setter runs, message notifications are treated as arriving
         * in the background.
         */
        private static boolean isAnyActivityVisible = false;

        private static String mClassName = "";

        public static void setAnyActivityVisible(boolean isActivityVisible) {

            isAnyActivityVisible = isActivityVisible;

        }

        public static boolean isAnyActivityVisible() {

            return isAnyActivityVisible;

        }

        public static void setActiveActivityClassName(String activeActivityClassName) {
            // Null is stored as "", so the equals call made on this value in
            // shouldShowNotification never hits a null receiver.
            mClassName = activeActivityClassName == null ? "" : activeActivityClassName;

        }

        public static String getActiveActivityClassName() {
            return mClassName;

        }

    }


    /**
     * Set as the action of every content intent built in showNotificationWithBitmap.
     */
    public static final String ACTION_NOTIFICATION = "com.renroria_action_notification";

    /**
     * Key of the data entry that selects id, channel, activity, counter key and show rules; it is
     * also copied into the intent extras.
     */
    public static final String TAG_NOTIFICATION_TYPE = "notification_type";
    private static final String TAG_TITLE = "title";
    private static final String TAG_SUBJECT = "subject";
    private static final String TAG_ICON = "icon";
    private static final String TAG_NOTIFICATION_TEXT_COLOR = "color";
    /**
     * Key whose value is a JSON string; its fields become the intent extras and supply title,
     * subject and color.
     */
    private static final String TAG_PARAMS = "params";
    private static final String TAG_FORCE_SHOW_NOTIFICATION = "show_notification";


    /**
     * Entry point for a received push; the data processing step runs before any show decision, so
     * it happens even when nothing is displayed.
     */
    public static void processNotification(RemoteMessage remoteMessage) {

        // A null message or data map is ignored entirely, including the data processing.
        if (remoteMessage == null || remoteMessage.getData() == null) return;

        // Process the notification data first, even if the notification itself ends up not being shown
        // (depending on notification settings).
        NotificationDataProcess.processNotification(remoteMessage);

        boolean forceShowNotification = false;
        if (remoteMessage.getData().containsKey(TAG_FORCE_SHOW_NOTIFICATION)) {
            String val = remoteMessage.getData().get(TAG_FORCE_SHOW_NOTIFICATION);
            try {
                // Gives true only for "true" in any letter case; any other text, including null,
                // leaves the flag false and the normal checks decide.
                forceShowNotification = Boolean.parseBoolean(val);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The flag bypasses shouldShowNotification, so even types that it rejects, such as
        // "unknown", are shown when the flag is true.
        if (forceShowNotification || shouldShowNotification(remoteMessage)) {
            showNotification(remoteMessage);
        }

    }


    /**
     * Bound to the main looper so posted work runs on the UI thread, whichever thread delivered
     * the push.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    private static void showNotification(final RemoteMessage remoteMessage) {

        if (remoteMessage != null && remoteMessage.getData() != null) {

            // A params value that is not valid JSON, or has no "icon" key, only logs a stack
            // trace; the notification is still built below.
            if (remoteMessage.getData().get(TAG_PARAMS) != null) {

                try {
                    JSONObject object = new JSONObject(remoteMessage.getData().get(TAG_PARAMS));
                    object.getString(TAG_ICON);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // The large icon is always the launcher icon.
        showNotificationWithBitmap(remoteMessage, BitmapFactory.decodeResource(RenroRiaApp.getAppContext().getResources(),
                R.mipmap.ic_launcher));

    }

    /**
     * Returns the color from params "color" or the resource default; a malformed color string also
     * gives the default.
     */
    private static int getNotificationColor(final RemoteMessage remoteMessage){
        // Stays "" when params are missing, not JSON, or lack "color", since getString throws for
        // a missing key; the empty check below then picks the default.
        String color="";
        int defaultColor = ResourcesCompat.getColor(RenroRiaApp.getAppContext().getResources(), R.color.colorNotification, null);
        if(remoteMessage != null && remoteMessage.getData() != null) {
            if (remoteMessage.getData().get(TAG_PARAMS) != null) {
                try {
                    JSONObject object = new JSONObject(remoteMessage.getData().get(TAG_PARAMS));
                    color = object.getString(TAG_NOTIFICATION_TEXT_COLOR);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }
        // Use the color from the params if one was given.
        if(color != null && !color.isEmpty()){
            try {
                // Accepts forms such as "#RRGGBB" or "#AARRGGBB"; for example "#FF0000" gives
                // opaque red.
                return Color.parseColor(color);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        return defaultColor;

    }


    /**
     * Builds and posts one notification; the given bitmap becomes the large icon.
     */
    private static void showNotificationWithBitmap(final RemoteMessage remoteMessage, Bitmap bitmap) {

        if (remoteMessage == null || remoteMessage.getData() == null) {
            return;
        }

        String notificationType = remoteMessage.getData().get(TAG_NOTIFICATION_TYPE);

        if (notificationType == null || notificationType.isEmpty()) {
            // A missing or empty type becomes "unknown", which maps to the default channel, the
            // unknown id and the conversations screen.
            notificationType = "unknown";
        }

        Class<?> activityClass = getActivityClassFromNotificationType(notificationType);

        if (activityClass == null) {
            return;
        }

        Intent intent = new Intent(RenroRiaApp.getAppContext(), activityClass);

        String params = remoteMessage.getData().get(TAG_PARAMS);
        Bundle bundle = new Bundle();

        if (params != null) {
            JSONObject obj;
            try {
                obj = new JSONObject(params);
                // The params fields become extras for the opened activity; the same bundle also
                // feeds the id, the counter key, the title and the text.
                bundle.putAll(NotificationDataProcess.getDataAsBundle(obj));
            } catch (JSONException e) {
                e.printStackTrace();
            }


        }

        // Written after the params so that a "notification_type" field inside params cannot
        // replace the real type.
        bundle.putString(TAG_NOTIFICATION_TYPE, notificationType);
        intent.putExtras(bundle);

        // The id depends on the ids in the bundle, so two messages of one conversation get the
        // same id and the second replaces the first.
        int notificationId = getNotificationId(notificationType, bundle);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(ACTION_NOTIFICATION);

        TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(RenroRiaApp.getAppContext());
        taskStackBuilder.addParentStack(activityClass);
        taskStackBuilder.addNextIntent(intent);

        // Using the notification id as the request code keeps one pending intent per notification;
        // FLAG_CANCEL_CURRENT drops an earlier one with that code, so the new extras take effect.
        PendingIntent pendingIntent =  taskStackBuilder.getPendingIntent(notificationId, PendingIntent.FLAG_CANCEL_CURRENT);

        String contentTitle = getNotificationTitle(RenroRiaApp.getAppContext(), bundle);

        // The counter defaults to 1, so the first notification for a key has no suffix; after it
        // is shown the stored value becomes 2, and the next one is titled, for example, "Hi (2)".
        int counter = getNotificationShowCounterInSharedPrefs(RenroRiaApp.getAppContext(), generateNotificationTagForSharePrefs(notificationType, bundle));

        if (counter > 1) {
            contentTitle = contentTitle + " (" + counter + ")";
        }

        String contentText = getNotificationMessage(RenroRiaApp.getAppContext(), bundle);

        NotificationManager notificationManager = (NotificationManager) RenroRiaApp.getAppContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null) {

            String channelId = generateNotificationChannelId(notificationType);

            // Channels exist only from Android O; one is created just when its id is not yet
            // registered, so the name and high importance are fixed at first creation.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                    notificationManager.getNotificationChannel(channelId) == null) {

                String channelTitle = generateNotificationChannelTitle(notificationType);
                notificationManager.createNotificationChannel(new NotificationChannel(channelId, channelTitle, NotificationManager.IMPORTANCE_HIGH));

            }

            NotificationCompat.Builder builder = new NotificationCompat.Builder(RenroRiaApp.getAppContext(), channelId);

            // Posting with an id that is already shown replaces that notification rather than
            // adding a new one.
            notificationManager.notify(notificationId,
                    builder.setContentTitle(contentTitle)
                            .setContentText(contentText)
                            .setLargeIcon(bitmap)
                            .setSmallIcon(getNotificationIcon(builder))
                            .setContentIntent(pendingIntent)
                            .setChannelId(channelId)
                            .setDefaults(NotificationCompat.DEFAULT_ALL) // Use default notification vibration, light, and sound settings.
                            .setAutoCancel(true)
                            .setColorized(true)
                            .setColor(getNotificationColor(remoteMessage))
                            .build());
            // Incremented only after a successful post, and only when a notification manager was
            // found, so the next notification for this key shows the higher count.
            incrementNotificationShowCounterInSharedPrefs(RenroRiaApp.getAppContext(), generateNotificationTagForSharePrefs(notificationType, bundle));
        }

    }

    /**
     * Groups types into four channels; every type not listed, including "unknown" and
     * "unlock_item", shares the default channel.
     */
    private static String generateNotificationChannelId(String notificationType) {

        switch (notificationType) {

            case "message":
                return "conversations_2";

            case "group_created":
            case "delete_group":
            case "leave_group":

                return "groups_3";

            case "friend_request":
            case "friend_request_approval":
            case "new_friend":

                return "friends_4";

            default:
                return "default_1";
        }
    }

    /**
     * Must stay in step with generateNotificationChannelId, since each title names the channel
     * created for the matching id.
     */
    private static String generateNotificationChannelTitle(String notificationType) {

        switch (notificationType) {

            case "message":
                return "Conversations";

            case "group_created":
            case "delete_group":
            case "leave_group":

                return "Groups";

            case "friend_request":
            case "friend_request_approval":
            case "new_friend":

                return "Friends";

            default:
                return "Default";
        }
    }


    /**
     * Builds the SharedPrefs key for the repeat counter. The type must be non-null, since a switch
     * on a null String throws NullPointerException. Examples: "message" with conversation "7"
     * gives "message7"; "message" with no conversation but user "3" falls through to "message3";
     * "leave_group" with user "3" and conversation "7" gives "leave_group3.7".
     */
    public static String generateNotificationTagForSharePrefs(String notificationType, Bundle bundle) {


        switch (notificationType) {
            case "group_created":
            case "message":
            case "delete_group":
                if (bundle != null && bundle.getString("conversation_id") != null) {
                    return notificationType + bundle.getString("conversation_id");
                }
                // Without a conversation id, fall through to the user id.
            case "friend_request":
            case "friend_request_approval":
                if (bundle != null && bundle.getString("user_id") != null) {
                    return notificationType + bundle.getString("user_id");
                }
                // A friend request without a user id, or a fall-through without either id,
                // continues to the combined check below.
                break;

            case "leave_group":
                break;

            default:
                // Types not listed, such as "new_friend" and "unknown", use the bare type, so all
                // of them share one counter per type.
                return notificationType;
        }

        if (bundle != null && bundle.getString("user_id") != null && bundle.getString("conversation_id") != null) {
            return notificationType + bundle.getString("user_id") + "." + bundle.getString("conversation_id");
        }
        return notificationType;


    }

    public static int getNotificationShowCounterInSharedPrefs(Context context, String notificationType) {

        // A key that was never stored reads as 1, which matches the first showing.
        return SharedPrefs.getInstance(context).getInt(notificationType, 1);

    }

    /**
     * The parameter receives the key built by generateNotificationTagForSharePrefs rather than a
     * bare type.
     */
    public static void incrementNotificationShowCounterInSharedPrefs(Context context, String notificationType) {

        // No counter is kept for these types.
        if (notificationType.equals("new_friend") || notificationType.equals("delete_group") ||
                notificationType.equals("leave_group")) {
            return;
        }
        // Don't keep counter updates for "group_created".
        if (notificationType.contains("group_created")) {
            return;
        }

        int counter = SharedPrefs.getInstance(context).getInt(notificationType, 1);
        SharedPrefs.getInstance(context).putInt(notificationType, counter + 1);
    }

    public static void resetNotificationShowCounterInSharePrefs(Context context, String notificationType) {
        // Removing the key makes the next read fall back to 1, so the next notification for that
        // key again has no count in its title.
        SharedPrefs.getInstance(context).removePref(notificationType);
    }


    /**
     * Each known type adds its own constant to a numeric id taken from the bundle. A non-numeric
     * id makes Integer.parseInt throw NumberFormatException, which is not caught here or by the
     * callers.
     */
    public static int getNotificationId(String notificationType, Bundle bundle) {
        if (notificationType == null) {
            notificationType = "unknown";
        }

        switch (notificationType) {

            case "message":
                return generateMessageNotificationId(bundle);

            case "friend_request":
                return generateFriendRequestNotificationId(bundle);

            case "friend_request_approval":
                return generateFriendRequestApprovalNotificationId(bundle);

            case "group_created":
                return generateGroupCreatedNotificationId(bundle);

            case "delete_group":
                return generateGroupDeletedNotificationId(bundle);

            case "leave_group":
                return generateUserLeftNotificationId(bundle);

            case "new_friend":
                return generateNewFriendNotificationId(bundle);

            default:
                // All unknown types share the same id.
                return NotificationId.UNKNOWN_NOTIFICATION;
        }
    }

    /**
     * For example, conversation "40" gives 40 + NEW_FRIEND_NOTIFICATION; without a conversation id
     * the constant alone is used.
     */
    private static int generateNewFriendNotificationId(Bundle bundle) {

        // Id pattern: conversation id + constant.
        if (bundle != null && bundle.getString("conversation_id") != null) {
            return Integer.parseInt(bundle.getString("conversation_id")) + NotificationId.NEW_FRIEND_NOTIFICATION;
        }
        return NotificationId.NEW_FRIEND_NOTIFICATION;

    }

    private static int generateUserLeftNotificationId(Bundle bundle) {

        // Id pattern: conversation id and user id joined as digits + constant.
        if (bundle != null && bundle.getString("conversation_id") != null && bundle.getString("user_id") != null) {
            String conversationId = bundle.getString("conversation_id");
            String userId = bundle.getString("user_id");

            if (conversationId != null && userId != null) {

                // The ids are concatenated as text before parsing, so conversation "12" and user
                // "34" give 1234 + 7 = 1241. A concatenation beyond the int range is parsed as a
                // long and keeps its low 32 bits.
                String id = conversationId.concat(userId);
                return (int) (Long.parseLong(id) + NotificationId.USER_LEFT_GROUP_NOTIFICATION);
            }

        }

        return NotificationId.USER_LEFT_GROUP_NOTIFICATION;

    }

    /**
     * For example, conversation "40" gives 40 + MESSAGE_NOTIFICATION; a message without a
     * conversation id gets the bare constant, so all such messages replace each other.
     */
    private static int generateMessageNotificationId(Bundle bundle) {
        // Messages of the same conversation share one notification id.
        if (bundle != null && bundle.getString("conversation_id") != null) {
            return Integer.parseInt(bundle.getString("conversation_id")) + NotificationId.MESSAGE_NOTIFICATION;
        }
        return NotificationId.MESSAGE_NOTIFICATION;
    }

    public static int generateGroupCreatedNotificationId(Bundle bundle) {
        if (bundle != null && bundle.getString("conversation_id") != null) {
            return Integer.parseInt(bundle.getString("conversation_id")) + NotificationId.GROUP_CREATED_NOTIFICATION;
        }
        return NotificationId.GROUP_CREATED_NOTIFICATION;
    }

    public static int generateGroupDeletedNotificationId(Bundle bundle) {
        if (bundle != null && bundle.getString("conversation_id") != null) {
            return Integer.parseInt(bundle.getString("conversation_id")) + NotificationId.GROUP_DELETED_NOTIFICATION;
        }
        return NotificationId.GROUP_DELETED_NOTIFICATION;
    }

    /**
     * Keyed on the sender's user id, so a repeated request from the same user replaces the earlier
     * notification.
     */
    public static int generateFriendRequestNotificationId(Bundle bundle) {
        if (bundle != null && bundle.getString("user_id") != null) {
            return Integer.parseInt(bundle.getString("user_id")) + NotificationId.FRIEND_REQUEST_NOTIFICATION;
        }
        return NotificationId.FRIEND_REQUEST_NOTIFICATION;
    }

    public static int generateFriendRequestApprovalNotificationId(Bundle bundle) {
        if (bundle != null && bundle.getString("user_id") != null) {
            return Integer.parseInt(bundle.getString("user_id")) + NotificationId.APPROVED_FRIEND_REQUEST_NOTIFICATION;
        }
        return NotificationId.APPROVED_FRIEND_REQUEST_NOTIFICATION;
    }

    /**
     * Never returns null; "leave_group", "delete_group", "unlock_item" and unknown types all open
     * the conversations list.
     */
    public static Class<?> getActivityClassFromNotificationType(String notificationType) {
        if (notificationType == null) {
            notificationType = "unknown";
        }

        switch (notificationType) {
            case "message":
            case "new_friend":
                return ChatActivity.class;
            case "group_created":
                return ChatActivity.class;
            case "friend_request":
            case "friend_request_approval":
                return PeopleActivity.class;
            default:
                return ConversationsActivity.class;
        }
    }

    /**
     * Fetches a remote image and then posts the notification from a Picasso callback, falling back
     * to the launcher icon when loading fails.
     */
    private static void showNotificationWithLargeIconFromURL(final RemoteMessage remoteMessage, final String icon) {

        // Picasso must be started from the main thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {

                // NO_CACHE skips the memory cache, so the image is fetched again rather than
                // served from an earlier load.
                Picasso.with(ApplicationContextProvider.INSTANCE.context()).load(icon).priority(Picasso.Priority.HIGH)
                        .memoryPolicy(MemoryPolicy.NO_CACHE)
                        .into(new Target() {

                            @Override
                            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {

                                showNotificationWithBitmap(remoteMessage, bitmap);

                            }


                            @Override
                            public void onBitmapFailed(Drawable errorDrawable) {
                                // A failed download still posts the notification, just with the
                                // launcher icon as the large icon.
                                Bitmap bitmap = BitmapFactory.decodeResource(RenroRiaApp.getAppContext().getResources(),
                                        R.mipmap.ic_launcher);

                                showNotificationWithBitmap(remoteMessage, bitmap);
                            }

                            @Override
                            public void onPrepareLoad(Drawable placeHolderDrawable) {

                            }
                        });
            }
        });

    }


    /**
     * Reads the "title" field that came from the params JSON; a null bundle, a missing title or an
     * empty title all give the default string.
     */
    private static String getNotificationTitle(Context context, Bundle bundle) {
        String defaultTitle = context.getString(R.string.default_notification_title);

        if (bundle == null) {
            return defaultTitle;
        }

        String title = bundle.getString(TAG_TITLE);

        if (title != null && !title.isEmpty()) {
            return title;
        }
        return defaultTitle;
    }

    /**
     * Reads the "subject" field from the params; the default message string is used under the same
     * conditions as the title.
     */
    private static String getNotificationMessage(Context context, Bundle bundle) {
        String defaultMessage = context.getString(R.string.default_notification_message);

        if (bundle == null) {
            return defaultMessage;
        }

        String message = bundle.getString(TAG_SUBJECT);

        if (message != null && !message.isEmpty()) {
            return message;
        } else {
            return defaultMessage;
        }
    }

    /**
     * Returns the fixed small icon; on Lollipop and later it also sets a builder color, which is
     * later replaced in showNotificationWithBitmap.
     */
    private static int getNotificationIcon(NotificationCompat.Builder notificationBuilder) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder.setColor(32768);
        }
        return R.drawable.ic_logo;
    }


    /**
     * Decides whether a notification should be shown, based on app settings, message, and user.
     */
    private static boolean shouldShowNotification(RemoteMessage remoteMessage) {

        // Only called after processNotification has checked that the data map is non-null.
        String notificationType = remoteMessage.getData().get(TAG_NOTIFICATION_TYPE);
        if (notificationType == null) {
            notificationType = "unknown";
        }

        String activeActivityClassName = VisibilityActivityUtils.getActiveActivityClassName();

        switch (notificationType) {
            case "message":
                if (remoteMessage.getData() == null) {
                    return true;
                }
                long conversationId = -1;
                boolean isGroupConversation = false;
                // Group and conversation details come from the separate "data" entry, not from the
                // "params" entry used for display.
                String data = remoteMessage.getData().get("data");

                if (data != null) {
                    try {
                        JSONObject json = new JSONObject(data);

                        Bundle tmpBundle = NotificationDataProcess.getDataAsBundle(json);
                        // A missing conversation_id keeps the id at -1.
                        conversationId = Long.valueOf(tmpBundle.getString("conversation_id", "-1"));
                        isGroupConversation = tmpBundle.getString("is_group", "0").equals("1");

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }


                // Process Group Messages
                if (isGroupConversation) {
                    // A group message without a conversation id skips both the mute check and the
                    // group setting, going straight to the visibility check.
                    if (conversationId != -1) {
                        OnCustomSharedPrefsListener customSharedPrefs = CustomSharedPrefs.getInstance().getCustomSharedPrefs();

                        // Determine if user has muted the conversation or not.
                        if (customSharedPrefs != null && customSharedPrefs.isMuteConversationSettingSet(conversationId)) {
                            if (customSharedPrefs.getMuteConversationSetting(conversationId)) {
                                return false;
                            }
                        } else {
                            if (!SharedPrefs.getInstance(RenroRiaApp.getAppContext()).getBoolean("group_message_notification", true)) {
                                return false;
                            }
                        }
                    }

                } else if (!SharedPrefs.getInstance(RenroRiaApp.getAppContext()).getBoolean("new_message_notification", true)) {
                    return false;
                }


                // With no screen in the foreground, the user cannot be looking at the chat, so the
                // message is always shown.
                if (!VisibilityActivityUtils.isAnyActivityVisible()) {
                    return true;
                }
                // The app is in foreground: don't show the notification
                // if the chat screen of this conversation is open.
                AudioMessage audioMessage = AudioMessageUtils.INSTANCE.getAudioMessageFromMap(remoteMessage.getData());

                if (audioMessage != null) {

                    // A message is suppressed only when the chat screen is on top and its active
                    // conversation has the same server id; any other screen, or data that gives no
                    // AudioMessage, leads to showing it.
                    if (activeActivityClassName.equals(ChatActivity.class.getName())) {

                        if (audioMessage.getConversationServerId() == ChatPresenter.getInstance().getActiveConversationServerId()) {
                            return false;
                        }

                    }

                }

                return true;


            case "unlock_item":
                return true;

            // Both friend request types read the same setting, which defaults to on.
            case "friend_request":
                return SharedPrefs.getInstance(RenroRiaApp.getAppContext()).getBoolean("friend_request_notification", true);

            case "friend_request_approval":
                return SharedPrefs.getInstance(RenroRiaApp.getAppContext()).getBoolean("friend_request_notification", true);

            case "leave_group":
                return true;

            case "delete_group":
                return true;

            case "group_created":
                return true;
            case "new_friend":
                return true;
            // Unlisted types, including "unknown", are hidden unless the push forces them with
            // show_notification.
            default:
                return false;
        }
    }

}
