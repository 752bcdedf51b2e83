/*
 * Robolectric tests for the conversation list, the group creation screen and a single list row,
 * run against the server that Api talks to. Helpers sign people in by number, create conversations
 * directly on the server and open the list activity; the tests then wait with TestSupport.await
 * until the RecyclerView shows the expected rows before clicking, reading views or checking
 * started intents. Each signIn replaces the current user, so the order of calls decides who
 * creates a conversation and whose list is checked. The paging cache is reset before every test.
 */
package com.renroria.conversations;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.core.base.database.models.Conversation;
import com.core.base.database.models.User;
import com.core.base.providers.local.ConversationDataProvider;
import com.core.base.providers.remote.ConversationSyncDataProvider;
import com.core.base.utils.api.Api;
import com.core.base.utils.auth.UserAuth;
import com.renroria.R;
import com.renroria.authentication.activities.AuthenticationActivity;
import com.renroria.chat.activities.ChatActivity;
import com.renroria.conversations.activities.ConversationsActivity;
import com.renroria.conversations.activities.CreateGroupConversationActivity;
import com.renroria.conversations.view_models.SelectedUserViewModel;
import com.renroria.conversations.views.ConversationViewItem;
import com.renroria.conversations.views.NoConversationsView;
import com.renroria.people.activities.PeopleActivity;
import com.renroria.testing.AppTestCase;
import com.renroria.testing.TestSupport;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ConversationsTest extends AppTestCase {

    /** Each test is a fresh install, so paging starts again as after a sign-out. */
    @Before
    public void resetPaging() {
        // The provider is reached through getInstance, so cached paging state could otherwise
        // carry from one test into the next in the same run.
        ConversationSyncDataProvider.getInstance().resetCacheData();
    }

    /**
     * Signs in with the fixed first argument and the given number, then returns that person's
     * server id; the caller stays signed in as this person until the next call.
     */
    private static long signIn(String number) throws Exception {
        TestSupport.signIn("40", number);
        return UserAuth.getInstance().getLoggedUser().getUserServerId();
    }

    /** The signed-in person starts a conversation on the server only (no local copy). */
    private static long serverConversation(String name, long... members) throws Exception {
        HashMap<String, String> params = new HashMap<>();
        // Members go in as indexed form fields, for example serverConversation(null, bob, ana)
        // sends users[0]=bob and users[1]=ana.
        for (int i = 0; i < members.length; i++) params.put("users[" + i + "]", String.valueOf(members[i]));
        // A name marks a group: is_group is "1" with a name and "0" without, and the name field is
        // sent only for groups.
        params.put("is_group", name == null ? "0" : "1");
        if (name != null) params.put("name", name);
        String answer = TestSupport.call(cb -> Api.getInstance().postNewConversation(null, "", "photo", params, cb));
        // The server's answer carries the new conversation's server id under data.id.
        return new JSONObject(answer).getJSONObject("data").getLong("id");
    }

    private static ConversationsActivity openList() {
        // setup() runs the activity through its lifecycle to resumed, so its views exist when the
        // test reads them.
        return Robolectric.buildActivity(ConversationsActivity.class, new Intent()).setup().get();
    }

    private static RecyclerView list(ConversationsActivity activity) {
        // The recycler view sits inside the conversations_list view, so it is found in two steps.
        return activity.findViewById(R.id.conversations_list).findViewById(R.id.recycler_view);
    }

    @Test
    public void listShowsServerConversationsAndOpensChat() throws Exception {
        long ana = signIn("733000001");
        long bob = signIn("733000002");
        // Both people sign in first so each has a server id; Bob, signed in last, creates the
        // one-to-one chat, then Ana signs back in so the list is seen from her side.
        long serverId = serverConversation(null, bob, ana);
        signIn("733000001");

        ConversationsActivity activity = openList();
        RecyclerView list = list(activity);
        // For the single conversation the adapter reports two items; requiring a
        // ConversationViewItem as the first child makes sure the row is bound before it is
        // clicked.
        TestSupport.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2
                && list.getChildAt(0) instanceof ConversationViewItem);

        list.getChildAt(0).performClick();
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        // The chat is opened with the local id as a string, and looking it up must give the server
        // id created above, so the row was stored locally from the server copy.
        long localId = Long.parseLong(chat.getStringExtra("conversation_id"));
        assertEquals(serverId, ConversationDataProvider.getInstance().getConversationWithId(localId).getServerId());
    }

    @Test
    public void signedOutUserIsSentToSignInThenSeesTheEmptyList() throws Exception {
        signIn("733000010");
        // With nobody signed in, opening the list must start AuthenticationActivity for a result
        // with request code 100.
        UserAuth.getInstance().onLoggedOut();
        ConversationsActivity activity = openList();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        Intent auth = started.intent;
        assertEquals(AuthenticationActivity.class.getName(), auth.getComponent().getClassName());
        assertEquals(100, started.requestCode);

        // Signing in before feeding back RESULT_OK means the activity finds a user when it handles
        // the result.
        signIn("733000011");
        shadowOf(activity).receiveResult(auth, Activity.RESULT_OK, new Intent());
        RecyclerView list = list(activity);
        TestSupport.await(() -> list.getChildAt(0) instanceof NoConversationsView);
        // With no conversations the adapter still reports two items, the first being
        // NoConversationsView.
        assertEquals(2, list.getAdapter().getItemCount());
    }

    @Test
    public void rowsShowUnreadMessagesAndGroups() throws Exception {
        long ana = signIn("733000020");
        long cid = signIn("733000021");
        long bob = signIn("733000022");
        // Bob, signed in last, creates a three-person group and a one-to-one chat with Ana, then
        // posts the text "hi" to that chat.
        serverConversation("Hikers", bob, ana, cid);
        long chat = serverConversation(null, bob, ana);
        HashMap<String, String> message = new HashMap<>();
        message.put("conversation_id", String.valueOf(chat));
        message.put("msg_type", "1");
        message.put("message_text", "hi");
        long messageId = new JSONObject(TestSupport.call(cb -> Api.getInstance().postNewAudioMessage(null, "", "message", message, cb)))
                .getJSONObject("data").getLong("message_id");
        // Ana signs back in and sends a status change for Bob's message before her list is opened.
        signIn("733000020");
        HashMap<String, String> received = new HashMap<>();
        received.put("message_id", String.valueOf(messageId));
        received.put("status_type", "2");
        TestSupport.call(cb -> Api.getInstance().changeMessagesStatus(received, cb));

        RecyclerView list = list(openList());
        // Rows fill in asynchronously, so the wait needs three children and a visible unread
        // counter on the first row before any text is read.
        TestSupport.await(() -> list.getChildCount() == 3 && list.getChildAt(0) instanceof ConversationViewItem
                && list.getChildAt(0).findViewById(R.id.conversation_notifications_counter).getVisibility() == View.VISIBLE);
        // The assertions rely on the chat with the message being first and the group second.
        View one = list.getChildAt(0), group = list.getChildAt(1);
        assertEquals("1", ((TextView) one.findViewById(R.id.conversation_notifications_counter)).getText().toString());
        assertEquals("hi", ((TextView) one.findViewById(R.id.conversation_details)).getText().toString());
        // The name icon is hidden for the one-to-one chat and shown for the group.
        assertEquals(View.GONE, one.findViewById(R.id.conversation_name_icon).getVisibility());
        assertEquals("Hikers", ((TextView) group.findViewById(R.id.conversation_name)).getText().toString());
        assertEquals(View.VISIBLE, group.findViewById(R.id.conversation_name_icon).getVisibility());
        assertEquals(View.GONE, group.findViewById(R.id.conversation_notifications_counter).getVisibility());
    }

    @Test
    public void createsGroupOnServerAndOpensItsChat() throws Exception {
        ArrayList<User> friends = new ArrayList<>();
        // Each friend signs in once only to get a server id; the creator signs in after them so
        // the group is made from their account.
        for (String number : new String[]{"733000031", "733000032"}) {
            User friend = new User();
            friend.setServerId(signIn(number));
            friend.setName(number);
            friends.add(friend);
        }
        signIn("733000030");
        Intent intent = new Intent().putParcelableArrayListExtra("users", SelectedUserViewModel.buildUserViewModelArray(friends));
        CreateGroupConversationActivity create = Robolectric.buildActivity(CreateGroupConversationActivity.class, intent).setup().get();
        // The label reflects how many users were passed in, here two.
        assertTrue(((TextView) create.findViewById(R.id.users_list_label)).getText().toString().contains("2"));

        shadowOf(create).clickMenuItem(R.id.action_create_group);
        TestSupport.await(() -> true);
        // Pressing create with an empty name must set an error on the name field and leave the
        // screen open.
        assertNotNull(((TextInputLayout) create.findViewById(R.id.group_name_wrapper)).getError());
        assertFalse(create.isFinishing());

        ((TextView) create.findViewById(R.id.group_name)).setText("Climbers");
        shadowOf(create).clickMenuItem(R.id.action_create_group);
        // After a valid name the screen finishes with RESULT_OK and returns the local id as a
        // long.
        TestSupport.await(create::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
        long id = shadowOf(create).getResultIntent().getLongExtra("conversation_id", -1);
        Conversation group = ConversationDataProvider.getInstance().getConversationWithId(id);
        assertTrue(group.isGroup());
        assertEquals("Climbers", group.getName());
        // Three members are the two friends plus the signed-in creator.
        assertEquals(3, group.getMembers().size());
        assertTrue(TestSupport.call(cb -> Api.getInstance().getConversations(new HashMap<>(), cb)).contains("Climbers"));

        ConversationsActivity activity = openList();
        activity.findViewById(R.id.create_conversation_button).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        Intent people = started.intent;
        assertEquals(PeopleActivity.class.getName(), people.getComponent().getClassName());
        // Masking keeps the low 16 bits, where a request started from a fragment keeps its own
        // code, so 101 matches whether the activity or a fragment started PeopleActivity.
        assertEquals(101, started.requestCode & 0xffff);
        // A conversation id returned from the people screen, passed as a long, must make the list
        // open ChatActivity with that id as a string.
        shadowOf(activity).receiveResult(people, Activity.RESULT_OK, new Intent().putExtra("conversation_id", id));
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(String.valueOf(id), chat.getStringExtra("conversation_id"));
    }

    @Test
    public void rowReboundToAConversationWithoutPhotoKeepsItsIcon() {
        ConversationViewItem row = new ConversationViewItem(RuntimeEnvironment.getApplication());
        // The row is built outside any list, so it is given RecyclerView layout params with a
        // fixed 480 by 80 size.
        row.setLayoutParams(new RecyclerView.LayoutParams(480, 80));
        Conversation withPhoto = new Conversation();
        withPhoto.setRemotePhotoUrl(TestSupport.PHOTO);
        row.setContent(withPhoto, false, false, null);
        // Rebinding the same row to a conversation without a photo must leave the icon still
        // showing an image rather than clearing it.
        row.setContent(new Conversation(), false, false, null);
        TestSupport.assertKeepsImage(row.findViewById(R.id.user_icon));
    }
}
