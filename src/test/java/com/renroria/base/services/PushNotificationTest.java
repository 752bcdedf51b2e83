/*
 * Robolectric tests of the push service, RegistrationNotificationService. They cover device token
 * registration, pushes of a stored message and their notifications, per-type channels, titles, ids
 * and target screens, and hiding by settings, mute or an open chat, along with odd payloads.
 * Pushes arrive in one of two ways. start checks that the manifest routes the FCM messaging action
 * to this service and then runs it through startCommand. receive calls onMessageReceived directly,
 * so its notification can be asserted right away. push builds the intent extras, and opens reads
 * which activity class a notification's content intent launches.
 */
package com.renroria.base.services;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.core.base.providers.local.AudioMessageDataProvider;
import com.core.base.utils.CustomSharedPrefs;
import com.core.base.utils.api.Api;
import com.core.base.utils.auth.UserAuth;
import com.core.chat.ChatPresenter;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.renroria.base.preferences.SharedPrefs;
import com.renroria.chat.activities.ChatActivity;
import com.renroria.conversations.activities.ConversationsActivity;
import com.renroria.people.activities.PeopleActivity;
import com.renroria.testing.AppTestCase;
import com.renroria.testing.TestSupport;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class PushNotificationTest extends AppTestCase {

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** Starts with the intent the service that FCM finds through the manifest, as FCM does. */
    private static ServiceController<RegistrationNotificationService> start(Intent intent) {
        // The test fails here if the manifest's intent filter stops resolving the messaging action
        // to this service.
        assertEquals(RegistrationNotificationService.class.getName(), app().getPackageManager().resolveService(
                new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).setPackage(app().getPackageName()), 0).serviceInfo.name);
        return Robolectric.buildService(RegistrationNotificationService.class, intent).create().startCommand(0, 1);
    }

    /** Hands the push to the service on this thread, so that its outcome is there at once. */
    private static void receive(Intent intent) {
        Robolectric.buildService(RegistrationNotificationService.class).create().get()
                .onMessageReceived(new RemoteMessage(intent.getExtras()));
    }

    private static Intent push(String type, String params) {
        return new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT)
                .putExtra("notification_type", type).putExtra("params", params);
    }

    private static long signIn(String number) throws Exception {
        TestSupport.signIn("40", number);
        return UserAuth.getInstance().getLoggedUser().getUserServerId();
    }

    private static String opens(Notification notification) {
        return shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName();
    }

    @Test
    public void deviceTokenIsRegisteredOnSignInAndWhenFcmRenewsIt() throws Exception {
        signIn("733000101");
        // Signing in alone must register a device token. The wait checks it only by its prefix.
        TestSupport.await(() -> UserAuth.getInstance().getDeviceToken().startsWith("standin-"));

        // FCM's new-token action carries the token as an extra, and UserAuth must end up holding
        // that renewed value.
        start(new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", "t11-renewed"));
        TestSupport.await(() -> "t11-renewed".equals(UserAuth.getInstance().getDeviceToken()));
    }

    @Test
    public void messagePushStoresTheMessageAndItsNotificationOpensTheChat() throws Exception {
        long ana = signIn("733000201");
        signIn("733000202");
        HashMap<String, String> conversation = new HashMap<>();
        conversation.put("users[0]", String.valueOf(ana));
        conversation.put("is_group", "0");
        // The second account creates the conversation through the Api with the first as its
        // member. The server id is read from data.id.
        long conversationId = new JSONObject(TestSupport.call(c -> Api.getInstance().postNewConversation(null, "", "photo", conversation, c)))
                .getJSONObject("data").getLong("id");
        HashMap<String, String> message = new HashMap<>();
        message.put("conversation_id", String.valueOf(conversationId));
        message.put("msg_type", "1");
        message.put("message_text", ":)");
        message.put("message_token", "t11-message");
        // A text message (msg_type 1) is posted, and its response data is reused below as the
        // push's data payload.
        JSONObject sent = new JSONObject(TestSupport.call(c -> Api.getInstance().postNewAudioMessage(null, "", "message", message, c)))
                .getJSONObject("data");
        long messageId = sent.getLong("message_id");

        // The recipient signs back in before the push arrives, so the message counts as incoming.
        signIn("733000201");
        String params = "{\"conversation_id\":\"" + conversationId + "\",\"title\":\"Bob\",\"subject\":\"New message\"}";
        start(push("message", params).putExtra("data", sent.toString()));
        TestSupport.await(() -> AudioMessageDataProvider.getInstance().getAudioMessageByServerId(messageId) != null);
        TestSupport.await(() -> notifications().size() == 1);

        // For message pushes the expected notification id is the conversation id plus 4. The test
        // with conversation 30 likewise expects id 34.
        Notification notification = notifications().getNotification((int) conversationId + 4);
        assertEquals("conversations_2", notification.getChannelId());
        assertEquals("Bob", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(ChatActivity.class.getName(), opens(notification));
        // Permissions are granted first because the chat screen asks for recording and storage
        // access.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.buildActivity(ChatActivity.class, shadowOf(notification.contentIntent).getSavedIntent()).setup();
        // Opening the notification's saved intent must make that conversation the one
        // ChatPresenter treats as active.
        assertEquals(conversationId, ChatPresenter.getInstance().getActiveConversationServerId());

        // the open chat clears its notification; a newer message of it is stored but not announced
        TestSupport.await(() -> notifications().size() == 0);
        // A new message id and token are used so the push is stored as a second message rather
        // than merged into the first.
        sent.put("message_id", messageId + 1000).put("message_token", "t11-newer");
        ServiceController<RegistrationNotificationService> service = start(push("message", params).putExtra("data", sent.toString()));
        // isStoppedBySelf shows that the service has finished handling the push, so the lack of a
        // notification afterwards is meaningful.
        TestSupport.await(() -> shadowOf(service.get()).isStoppedBySelf());
        assertNotNull(AudioMessageDataProvider.getInstance().getAudioMessageByServerId(messageId + 1000));
        assertEquals(0, notifications().size());
    }

    @Test
    public void eachTypeGetsItsChannelScreenAndIdUnlessSettingsHideIt() throws Exception {
        receive(push("friend_request", "{\"user_id\":\"5\",\"title\":\"Ana\"}"));
        // Two identical friend requests from user 5 share id 7, and the title gains a count,
        // giving "Ana (2)".
        receive(push("friend_request", "{\"user_id\":\"5\",\"title\":\"Ana\"}"));
        Notification request = notifications().getNotification(7);
        assertEquals("friends_4", request.getChannelId());
        assertEquals("Ana (2)", request.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(PeopleActivity.class.getName(), opens(request));

        // Ids follow the pushed id plus an offset per type: group 10 gives 15, deleted group 20
        // gives 26, approval 6 gives 9 and message 12 gives 16.
        receive(push("group_created", "{\"conversation_id\":\"10\"}"));
        assertEquals("groups_3", notifications().getNotification(15).getChannelId());
        assertEquals(ChatActivity.class.getName(), opens(notifications().getNotification(15)));

        receive(push("delete_group", "{\"conversation_id\":\"20\"}"));
        assertEquals(ConversationsActivity.class.getName(), opens(notifications().getNotification(26)));

        // A promo is shown only when show_notification is "true", and then on id 1.
        receive(push("promo", "{}"));
        assertNull(notifications().getNotification(1));
        receive(push("promo", "{}").putExtra("show_notification", "true"));
        assertEquals("default_1", notifications().getNotification(1).getChannelId());

        // With this preference off, friend request approvals post nothing.
        SharedPrefs.getInstance(app()).putBoolean("friend_request_notification", false);
        receive(push("friend_request_approval", "{\"user_id\":\"6\"}"));
        assertNull(notifications().getNotification(9));

        // Muting conversation 12 hides its group message. The four notifications left are the
        // friend request, the new group, the deleted group and the shown promo.
        CustomSharedPrefs.getInstance().getCustomSharedPrefs().setMuteConversationSetting(12, true);
        receive(push("message", "{\"conversation_id\":\"12\"}").putExtra("data", "{\"conversation_id\":12,\"is_group\":\"1\"}"));
        assertNull(notifications().getNotification(16));
        assertEquals(4, notifications().size());
    }

    @Test
    public void messagePushWithoutDataIsStillAnnounced() throws Exception {
        // The chat service is started first, and a message push with no data must still be
        // announced.
        TestSupport.startChatService();
        receive(push("message", "{\"conversation_id\":\"30\",\"title\":\"Ana\"}"));
        assertEquals("conversations_2", notifications().getNotification(34).getChannelId());
    }

    /** An unknown colour, a message without its conversation and long ids of a leave still show. */
    @Test
    public void oddButHarmlessPushesStillShow() {
        // An unrecognised colour value must not stop the notification.
        receive(push("friend_request", "{\"user_id\":\"8\",\"color\":\"blue-ish\"}"));
        assertNotNull(notifications().getNotification(10));

        // A message push without a conversation id is expected on id 4.
        receive(push("message", "{\"title\":\"Bob\"}").putExtra("data", "{\"is_group\":\"0\"}"));
        assertNotNull(notifications().getNotification(4));

        receive(push("leave_group", "{\"conversation_id\":\"123456\",\"user_id\":\"78901\"}"));
        // The id is the conversation digits followed by the user digits, 12345678901, plus 7. The
        // int cast keeps the low 32 bits of 12345678908, which gives -539222980.
        assertNotNull(notifications().getNotification((int) (12345678901L + 7)));
    }
}
