/*
 * Tests the people screens under Robolectric against a live backend: the friend list with its
 * requests, search and group picking, the suggestions on the conversations screen, the phone
 * contacts matched against the service, and blocking and unblocking. user() signs in and sets up
 * accounts and request() sends friend requests. Each test therefore builds its scene by signing
 * people in one after another, and the person signed in last is the one whose screens open. call()
 * and failure() turn a callback request into a value or an error on the test thread, and status()
 * and blocked() read the server's view afterwards. PhoneContacts answers contact queries with
 * fixed rows once contacts() registers it.
 */
package com.renroria.people;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.core.base.database.models.User;
import com.core.base.providers.local.ConversationDataProvider;
import com.core.base.providers.local.UserDataProvider;
import com.core.base.providers.remote.ConversationSyncDataProvider;
import com.core.base.providers.remote.PeopleSuggestionsSyncDataProvider;
import com.core.base.providers.remote.UserSyncDataProvider;
import com.core.base.utils.api.Api;
import com.core.base.utils.api.ApiBaseResponse;
import com.core.base.utils.api.GenericCallback;
import com.core.base.utils.auth.UserAuth;
import com.core.block.BlockedUsersPresenter;
import com.core.friends.FriendsListPresenter;
import com.renroria.R;
import com.renroria.base.utils.location.LocationUtils;
import com.renroria.block.activities.BlockedUsersActivity;
import com.renroria.block.views.BlockUserItemView;
import com.renroria.chat.activities.ChatActivity;
import com.renroria.contactslist.activities.ContactsActivity;
import com.renroria.conversations.activities.ConversationsActivity;
import com.renroria.conversations.activities.CreateGroupConversationActivity;
import com.renroria.people.activities.PeopleActivity;
import com.renroria.peoplesuggestions.views.PeopleSuggestionsFlat;
import com.renroria.testing.AppTestCase;
import com.renroria.testing.TestSupport;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.stream.IntStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** People, the phone's contacts and blocked users. */
public class PeopleTest extends AppTestCase {

    /**
     * Runs the request and waits for its callback, then returns the result on the test thread. The
     * wait ends only once answer is non-null, so the request must give a non-null result or a
     * failure.
     */
    private static <T> T call(Consumer<GenericCallback<T>> request) {
        AtomicReference<Object> answer = new AtomicReference<>();
        request.accept(new GenericCallback<T>() {
            @Override
            public void success(T result) {
                answer.set(result);
            }

            @Override
            public void failure(Exception e) {
                // The failure is stored wrapped rather than thrown, because the callback may run
                // off the test thread. The test thread rethrows it below.
                answer.set(new AssertionError(e));
            }
        });
        TestSupport.await(() -> answer.get() != null);
        if (answer.get() instanceof AssertionError) throw (AssertionError) answer.get();
        @SuppressWarnings("unchecked") T result = (T) answer.get();
        return result;
    }

    /** Signs in the person with that number, the account set up with that name (and username). */
    private static User user(String number, String name) throws Exception {
        // Signing in with the same number again returns to that person, which the tests do to
        // switch back before opening a screen. The setup is sent again each time with the same
        // name.
        TestSupport.signIn("40", number);
        HashMap<String, String> params = new HashMap<>();
        params.put("name", name);
        // The username is the name in lower case, so Fay gives fay, which request() then takes.
        params.put("username", name.toLowerCase());
        call((GenericCallback<String> cb) -> Api.getInstance().setupAccount(params, null, null, null, cb));
        User user = new User();
        // Only the server id is filled in, which is enough for createConversation and blockUser.
        user.setServerId(UserAuth.getInstance().getLoggedUser().getUserServerId());
        return user;
    }

    /** The signed-in person asks for the friendship of the user with that username. */
    private static void request(String username) {
        HashMap<String, String> params = new HashMap<>();
        params.put("username", username);
        call((GenericCallback<String> cb) -> Api.getInstance().sendFriendRequest(params, cb));
    }

    /** The friend status the server gives that person in the signed-in one's list, -1 if not in it. */
    private static int status(String name) {
        // Reads page 1 of the signed-in person's friend list from the server. The first user with
        // that exact name gives the status.
        ArrayList<User> friends = call(cb -> UserDataProvider.getInstance().loadRemoteFriendList(1, cb));
        return friends.stream().filter(u -> name.equals(u.getName())).mapToInt(User::getFriendStatus).findFirst().orElse(-1);
    }

    private static boolean blocked(String name) {
        ArrayList<User> users = call(cb -> UserSyncDataProvider.INSTANCE.getBlockedUsersList(cb));
        return users.stream().anyMatch(u -> name.equals(u.getName()));
    }

    private static PeopleActivity people() {
        return Robolectric.buildActivity(PeopleActivity.class, new Intent()).setup().get();
    }

    private static RecyclerView list(Activity activity, int listId, int count) {
        RecyclerView list = activity.findViewById(listId).findViewById(R.id.recycler_view);
        // Waits both for the item count and for the last row to be bound, so row() finds every
        // position. With count 0, only the empty adapter is awaited.
        TestSupport.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == count
                && (count == 0 || row(list, count - 1) != null));
        return list;
    }

    /** The row shown for that adapter position (not one still animating out), or null. */
    private static View row(RecyclerView list, int position) {
        // Null when no holder is bound to that position, such as before layout or while the row
        // animates away.
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    private static boolean shown(RecyclerView list, int position, int id) {
        View row = row(list, position);
        // False when the row is absent. Otherwise the view with that id must exist in the row.
        return row != null && row.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String name(View row) {
        return row == null ? null : ((TextView) row.findViewById(R.id.name)).getText().toString();
    }

    private static void assertChatWith(String name, long conversationId) {
        // Looks the conversation up by local id and checks that a member has that name.
        assertTrue(ConversationDataProvider.getInstance().getConversationWithId(conversationId).getMembers()
                .stream().anyMatch(u -> name.equals(u.getName())));
    }

    @Test
    public void approvesAndRejectsRequestsThenChatsWithTheNewFriend() throws Exception {
        // Dan and Eve each ask Fay, then Fay signs in again, so her list starts with the two
        // requests, Dan first.
        user("735000011", "Fay");
        user("735000012", "Dan");
        request("fay");
        user("735000013", "Eve");
        request("fay");
        user("735000011", "Fay");

        PeopleActivity people = people();
        RecyclerView list = list(people, R.id.users_list, 2);
        assertEquals("Dan", name(row(list, 0)));
        assertTrue(shown(list, 1, R.id.reject));
        row(list, 0).findViewById(R.id.approve).performClick();
        // Approving hides the approve button in Dan's row, and rejecting Eve drops her row, which
        // leaves one.
        TestSupport.await(() -> !shown(list, 0, R.id.approve));
        row(list, 1).findViewById(R.id.reject).performClick();
        list(people, R.id.users_list, 1);
        TestSupport.await(() -> status("Dan") == User.FRIEND_STATUS_APPROVED);
        // A rejected request leaves Eve out of Fay's friends, so status gives -1.
        assertEquals(-1, status("Eve"));

        // Tapping a friend finishes the screen with the id of a local conversation that includes
        // that friend.
        row(list, 0).performClick();
        TestSupport.await(people::isFinishing);
        assertChatWith("Dan", shadowOf(people).getResultIntent().getLongExtra("conversation_id", -1));
    }

    @Test
    public void addsAFriendByUsernameAndSearchesPeople() throws Exception {
        // Gus, signed in last, has no friends, so his list starts empty.
        user("735000021", "Hal");
        user("735000022", "Ira");
        user("735000020", "Gus");

        PeopleActivity people = people();
        people.findViewById(R.id.add_friend).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText input = dialog.findViewById(R.id.user_name_input);
        View send = dialog.findViewById(R.id.send_friend_request);
        // Sending with an empty name sets an error on the input. An unknown username then gives
        // the server's message.
        send.performClick();
        TestSupport.await(() -> input.getError() != null);
        input.setText("nobody");
        send.performClick();
        TestSupport.await(() -> "There is no user with this username.".equals(String.valueOf(input.getError())));
        input.setText("hal");
        send.performClick();
        // A valid username closes the dialog, and Hal appears with the pending mark.
        TestSupport.await(() -> !dialog.isShowing());
        RecyclerView list = list(people, R.id.users_list, 1);
        assertEquals("Hal", name(row(list, 0)));
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.pending).getVisibility());

        Toolbar toolbar = people.findViewById(R.id.toolbar);
        MenuItem search = toolbar.getMenu().findItem(R.id.action_search);
        // Searching with submit shows Ira, who is not a friend, in the first row. Collapsing the
        // search restores the friend list.
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("ir", true);
        TestSupport.await(() -> "Ira".equals(name(row(list, 0))));
        search.collapseActionView();
        TestSupport.await(() -> "Hal".equals(name(row(list, 0))));
    }

    @Test
    public void picksFriendsForAGroup() throws Exception {
        // Kai and Lou ask Jan, and Jan then sends requests to both, after which Jan's list holds
        // two rows.
        user("735000031", "Jan");
        user("735000032", "Kai");
        request("jan");
        user("735000033", "Lou");
        request("jan");
        user("735000031", "Jan");
        request("kai");
        request("lou");

        PeopleActivity people = people();
        RecyclerView list = list(people, R.id.users_list, 2);
        // The create-group button switches the rows to selectable and relabels the add-friend
        // button Done.
        people.findViewById(R.id.create_group).performClick();
        TestSupport.await(() -> shown(list, 0, R.id.unselected_user));
        row(list, 1).performClick();
        TestSupport.await(() -> shown(list, 1, R.id.selected_user));
        Button done = people.findViewById(R.id.add_friend);
        assertEquals(people.getString(R.string.action_done), done.getText().toString());
        done.performClick();
        // Done starts CreateGroupConversationActivity for a result, with only the one picked user.
        Intent create = shadowOf(people).getNextStartedActivityForResult().intent;
        assertEquals(CreateGroupConversationActivity.class.getName(), create.getComponent().getClassName());
        assertEquals(1, create.getParcelableArrayListExtra("users").size());

        // The conversation id that the creation screen returns is passed back as PeopleActivity's
        // own result.
        shadowOf(people).receiveResult(create, Activity.RESULT_OK, new Intent().putExtra("conversation_id", 77L));
        TestSupport.await(people::isFinishing);
        assertEquals(77L, shadowOf(people).getResultIntent().getLongExtra("conversation_id", -1));
    }

    @Test
    public void suggestsPeopleOnTheConversationsScreen() throws Exception {
        // Mia is signed in last and befriends no one, so Nia and Oto can be suggested to her.
        user("735000041", "Mia");
        user("735000042", "Nia");
        user("735000043", "Oto");
        user("735000041", "Mia");

        ConversationsActivity conversations = Robolectric.buildActivity(ConversationsActivity.class, new Intent()).setup().get();
        RecyclerView rows = conversations.findViewById(R.id.conversations_list).findViewById(R.id.recycler_view);
        // The suggestions appear as the second row of the conversations list.
        TestSupport.await(() -> row(rows, 1) instanceof PeopleSuggestionsFlat);
        RecyclerView suggestions = row(rows, 1).findViewById(R.id.suggestions_list);
        TestSupport.await(() -> "Oto".equals(name(row(suggestions, 0))));

        // Removing Oto moves Nia to the front, and the server stops suggesting Oto.
        row(suggestions, 0).findViewById(R.id.remove_suggestion).performClick();
        TestSupport.await(() -> "Nia".equals(name(row(suggestions, 0))));
        assertFalse(PeopleTest.<String>call(cb -> Api.getInstance().fetchPeopleSuggestions(new HashMap<>(), cb)).contains("Oto"));
        // Starting a chat opens ChatActivity. Its conversation_id extra is a string here, hence
        // Long.parseLong.
        row(suggestions, 0).findViewById(R.id.start_chat).performClick();
        TestSupport.await(() -> shadowOf(conversations).peekNextStartedActivity() != null);
        Intent chat = shadowOf(conversations).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertChatWith("Nia", Long.parseLong(chat.getStringExtra("conversation_id")));
    }

    /** The phone's address book: one person on the service, one not, and a row a test may add. */
    public static class PhoneContacts extends ContentProvider {
        /**
         * Static so that a test can add a row before the provider is queried. Whoever sets it must
         * clear it, as listsAPhoneOnlyContactWithoutAName does in finally.
         */
        static Object[] sMoreRow;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every query gets the same cursor, whatever its URI, projection, selection or order:
            // two named numbers, plus sMoreRow when it is set.
            MatrixCursor cursor = new MatrixCursor(new String[]{Phone.DISPLAY_NAME, Phone.NUMBER});
            cursor.addRow(new Object[]{"Max", "0711 111 111"});
            cursor.addRow(new Object[]{"Lia", "0736 000 001"});
            if (sMoreRow != null) cursor.addRow(sMoreRow);
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static ContactsActivity contacts(boolean allowed) {
        // Registers PhoneContacts under the contacts authority, so the activity's contact queries
        // reach it.
        ProviderInfo info = new ProviderInfo();
        info.authority = ContactsContract.AUTHORITY;
        Robolectric.buildContentProvider(PhoneContacts.class).create(info);
        // The permission is set before the activity is built, so the activity starts with it
        // already granted or denied.
        if (allowed) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        else shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_CONTACTS);
        return Robolectric.buildActivity(ContactsActivity.class, new Intent()).setup().get();
    }

    @Test
    public void matchesPhoneContactsOnTheServerAndInvitesTheOthers() throws Exception {
        user("736000001", "Lia");
        // Lia exists on the service and appears in the phone's contacts. Ned is signed in, and his
        // server id goes into the invite.
        long me = user("736000002", "Ned").getServerId();
        ContactsActivity contacts = contacts(true);
        // Lia, who is on the service, comes first with a chat button. Max, who is only in the
        // phone, gets an invite.
        RecyclerView list = list(contacts, R.id.contacts, 2);
        View lia = row(list, 0), max = row(list, 1);
        assertEquals("Lia", name(lia));
        assertEquals(View.VISIBLE, lia.findViewById(R.id.start_chat).getVisibility());
        assertEquals(View.VISIBLE, max.findViewById(R.id.invite).getVisibility());

        max.performClick();
        Intent invite = shadowOf(contacts).getNextStartedActivity();
        // The invite is an SMS to Max's number with the spaces removed, and its body holds the
        // invite link built from Ned's server id.
        assertEquals("smsto:0711111111", invite.getDataString());
        assertTrue(invite.getStringExtra("sms_body").contains(contacts.getString(R.string.invite_link, String.valueOf(me))));

        // Tapping a contact who is on the service finishes the screen with the id of a
        // conversation that includes Lia.
        lia.performClick();
        TestSupport.await(contacts::isFinishing);
        assertChatWith("Lia", shadowOf(contacts).getResultIntent().getLongExtra("conversation_id", -1));
    }

    @Test
    public void listsAPhoneOnlyContactWithoutAName() throws Exception {
        user("736000031", "Uma");
        // A contact with a number but a null name must still be listed, with an empty name.
        PhoneContacts.sMoreRow = new Object[]{null, "0799 000 000"};
        try {
            RecyclerView list = list(contacts(true), R.id.contacts, 3);
            assertTrue(IntStream.range(0, 3).anyMatch(i -> "".equals(name(row(list, i)))));
        } finally {
            // Cleared in finally, so later queries of the shared provider get two rows again.
            PhoneContacts.sMoreRow = null;
        }
    }

    @Test
    public void refusedContactsPermissionKeepsTheRequestScreen() throws Exception {
        user("736000011", "Ola");
        // With the permission denied, the screen shows its request view instead of the list.
        ContactsActivity contacts = contacts(false);
        View request = contacts.findViewById(R.id.request_contacts_wrapper);
        assertEquals(View.VISIBLE, request.getVisibility());

        contacts.findViewById(R.id.request_contacts).performClick();
        // The request is made with code 2, and the denial below answers that same code.
        assertEquals(2, shadowOf(contacts).getLastRequestedPermission().requestCode);
        String[] asked = shadowOf(contacts).getLastRequestedPermission().requestedPermissions;
        contacts.onRequestPermissionsResult(2, asked, new int[]{PackageManager.PERMISSION_DENIED});
        TestSupport.await(() -> true);
        // After the denial, the request view stays and the list stays hidden.
        assertEquals(View.VISIBLE, request.getVisibility());
        assertEquals(View.GONE, contacts.findViewById(R.id.contacts).getVisibility());
    }

    private static void touch(View view, int action, float x) {
        // Builds the event with equal down and event times, at y 10 and with no meta state, and
        // sends it straight to the view.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 10, 0));
    }

    @Test
    public void blockedFromTheChatThenUnblockedWithTheSwitch() throws Exception {
        // Quin is created first so that his server id is known. Pat then signs in and starts a
        // one-to-one conversation with him.
        ArrayList<User> quin = new ArrayList<>();
        quin.add(user("737000002", "Quin"));
        user("737000001", "Pat");
        long conversation = call((GenericCallback<Long> cb) -> ConversationSyncDataProvider.getInstance()
                .createConversation(quin, null, null, false, cb, null));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
                new Intent().putExtra("conversation_id", String.valueOf(conversation))).setup().get();
        // Blocking from the chat menu shows a confirm view. Its block button sends the block,
        // which is then checked on the server's list.
        shadowOf(chat).clickMenuItem(R.id.action_block_user);
        TestSupport.await(() -> chat.findViewById(R.id.new_user_conversation).getVisibility() == View.VISIBLE);
        chat.findViewById(R.id.block_button).performClick();
        TestSupport.await(() -> blocked("Quin"));

        PeopleActivity people = people();
        // The blocked-users entry of the people menu starts BlockedUsersActivity, which is then
        // built from that intent.
        shadowOf(people).clickMenuItem(R.id.action_blocked_users);
        Intent intent = shadowOf(people).getNextStartedActivity();
        assertEquals(BlockedUsersActivity.class.getName(), intent.getComponent().getClassName());
        BlockedUsersActivity blocked = Robolectric.buildActivity(BlockedUsersActivity.class, intent).setup().get();
        RecyclerView list = list(blocked, R.id.blocked_users_list, 1);
        assertEquals("Quin", name(row(list, 0)));

        View unblock = row(list, 0).findViewById(R.id.unblock_switch);
        // A drag from just inside the switcher to the view's full width slides the switch. A
        // second of looper time lets its animation end, after which both the row and the server
        // entry are gone.
        touch(unblock, MotionEvent.ACTION_DOWN, unblock.findViewById(R.id.switcher).getX() + 2);
        touch(unblock, MotionEvent.ACTION_MOVE, unblock.getWidth());
        touch(unblock, MotionEvent.ACTION_UP, unblock.getWidth());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        list(blocked, R.id.blocked_users_list, 0);
        assertFalse(blocked("Quin"));
    }

    /** The error that the request's callback gets. */
    private static <T> Exception failure(Consumer<GenericCallback<T>> request) {
        // Success is ignored, so only a failure ends the wait.
        AtomicReference<Exception> error = new AtomicReference<>();
        request.accept(new GenericCallback<T>() {
            @Override
            public void success(T result) {
            }

            @Override
            public void failure(Exception e) {
                error.set(e);
            }
        });
        TestSupport.await(() -> error.get() != null);
        return error.get();
    }

    @Test
    public void failedSuggestionsUserAndBlockedListRequestsReachTheCaller() throws Exception {
        user("737000011", "Ria");
        String host = System.getProperty("renroria.api.host");
        // Points requests at localhost:1, where the suggestions fetch fails with an IOException.
        // The old value is put back in finally so that later requests reach the server.
        System.setProperty("renroria.api.host", "localhost:1/api");
        try {
            assertTrue(failure(PeopleSuggestionsSyncDataProvider.Companion.getInstance()::fetchPeople) instanceof java.io.IOException);
        } finally {
            System.setProperty("renroria.api.host", host);
        }

        // Server errors reach the callback with the server's message: first for an unknown user
        // id, then for the blocked list after signing out.
        assertEquals("User not found.", failure((GenericCallback<User> cb) -> UserSyncDataProvider.INSTANCE.fetchUser(999999L, cb)).getMessage());
        UserAuth.getInstance().onLoggedOut();
        assertEquals("Invalid user token.", failure(UserSyncDataProvider.INSTANCE::getBlockedUsersList).getMessage());
    }

    @Test
    public void searchesANameWithAnAmpersand() throws Exception {
        user("738000001", "Tom");
        // The person with number 738000002 is named Tom & Jerry. Sam, signed in last, searches for
        // the full name and must get exactly that one user, so the ampersand reaches the server
        // intact.
        TestSupport.signIn("40", "738000002");
        HashMap<String, String> params = new HashMap<>();
        params.put("name", "Tom & Jerry");
        params.put("username", "tomjerry");
        call((GenericCallback<String> cb) -> Api.getInstance().setupAccount(params, null, null, null, cb));
        user("738000003", "Sam");
        ArrayList<User> found = call(cb -> UserSyncDataProvider.INSTANCE.searchFriends("Tom & Jerry", cb));
        assertEquals(1, found.size());
        assertEquals("Tom & Jerry", found.get(0).getName());
    }

    /** Scrolling to the end loads page 2 again after it failed on the network, and nothing past the last. */
    @Test
    public void loadsAFailedPageAgainAndNonePastTheLast() throws Exception {
        user("738000010", "Reg");
        // Numbers 738000011 to 738000031 give 21 people asking Reg, and the first page holds 20 of
        // them.
        for (int i = 11; i <= 31; i++) {
            user("7380000" + i, "Fan" + i);
            request("reg");
        }
        user("738000010", "Reg");
        PeopleActivity people = people();
        RecyclerView list = people.findViewById(R.id.users_list).findViewById(R.id.recycler_view);
        View loading = people.findViewById(R.id.users_list).findViewById(R.id.load_more_progress_bar);
        TestSupport.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 20);

        String host = System.getProperty("renroria.api.host");
        System.setProperty("renroria.api.host", "localhost:1/api");
        try {
            // The load with the failing host ends with the progress bar hidden and no row added.
            FriendsListPresenter.getInstance().loadMoreFriends();
            TestSupport.await(() -> loading.getVisibility() == View.GONE);
        } finally {
            System.setProperty("renroria.api.host", host);
        }
        // Loading again after the host is restored fetches the same page 2 with its one remaining
        // row, making 21.
        FriendsListPresenter.getInstance().loadMoreFriends();
        TestSupport.await(() -> list.getAdapter().getItemCount() == 21 && loading.getVisibility() == View.GONE);
        // A load past the last page shows no progress bar.
        FriendsListPresenter.getInstance().loadMoreFriends();
        assertEquals(View.GONE, loading.getVisibility());
    }

    /** A place the geocoder has no address for still answers the suggestions' location request. */
    @Test
    public void locationWithoutAnAddressStillAnswers() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // A place in open sea is set as the passive provider's last known location, and the
        // callback must still run.
        Location sea = new Location(LocationManager.PASSIVE_PROVIDER);
        sea.setLatitude(43.5);
        sea.setLongitude(31.5);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, sea);
        AtomicBoolean answered = new AtomicBoolean();
        // A bare Activity is enough to host the request.
        LocationUtils.INSTANCE.getLocation(Robolectric.buildActivity(Activity.class).setup().get(), location -> answered.set(true));
        TestSupport.await(answered::get);
    }

    @Test
    public void contactsAndBlockedUsersScreensSurviveRecreation() throws Exception {
        user("736000021", "Rae");
        // Registers the contacts provider and grants READ_CONTACTS. The activity it returns is not
        // used.
        contacts(true);
        // Both screens are recreated after setup and must still fill their lists: two contacts,
        // and no blocked users for Rae.
        ContactsActivity contacts = Robolectric.buildActivity(ContactsActivity.class, new Intent()).setup().recreate().get();
        list(contacts, R.id.contacts, 2);
        BlockedUsersActivity blocked = Robolectric.buildActivity(BlockedUsersActivity.class, new Intent()).setup().recreate().get();
        list(blocked, R.id.blocked_users_list, 0);
    }

    /** Slides the row's unblock switch to its end and lets the animations run. */
    private static void slide(View row) {
        View unblock = row.findViewById(R.id.unblock_switch);
        touch(unblock, MotionEvent.ACTION_DOWN, unblock.findViewById(R.id.switcher).getX() + 2);
        touch(unblock, MotionEvent.ACTION_MOVE, unblock.getWidth());
        touch(unblock, MotionEvent.ACTION_UP, unblock.getWidth());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Test
    public void aRecycledUnblockSwitchUnblocksItsNewUser() throws Exception {
        // Rex blocks Sam and Tia, so both show in his blocked list.
        User[] others = {user("737000011", "Sam"), user("737000012", "Tia")};
        user("737000010", "Rex");
        for (User other : others) call((GenericCallback<ApiBaseResponse> cb) -> UserSyncDataProvider.INSTANCE.blockUser(other.getServerId(), cb));
        BlockedUsersActivity blocked = Robolectric.buildActivity(BlockedUsersActivity.class, new Intent()).setup().get();
        RecyclerView list = list(blocked, R.id.blocked_users_list, 2);
        slide(row(list, 0));
        list(blocked, R.id.blocked_users_list, 1);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        // blocked again, both rows are bound anew, one of them in the row that did the unblock
        for (User other : others) call((GenericCallback<ApiBaseResponse> cb) -> UserSyncDataProvider.INSTANCE.blockUser(other.getServerId(), cb));
        // Reloads the list so that both rows are bound again. Each slide must unblock the user its
        // row now shows, taking the list down to one and then to none.
        BlockedUsersPresenter.getInstance().loadUsers();
        TestSupport.await(() -> row(list, 1) != null);
        slide(row(list, 1));
        list(blocked, R.id.blocked_users_list, 1);
        slide(row(list, 0));
        list(blocked, R.id.blocked_users_list, 0);
    }

    @Test
    public void blockedUserRowReboundWithoutPhotoKeepsNeitherTheFormerPhotoNorItsAvatarTap() {
        BlockUserItemView row = new BlockUserItemView(RuntimeEnvironment.getApplication());
        User withPhoto = new User();
        withPhoto.setRemotePhotoUrl(TestSupport.PHOTO);
        AtomicReference<String> opened = new AtomicReference<>();
        // The second bind has no photo. Tapping the avatar must then not call the listener with
        // any URL.
        row.setContent(withPhoto, null, (url, name, username, id, start, view) -> opened.set(url));
        row.setContent(new User(), null, (url, name, username, id, start, view) -> opened.set(url));
        ImageView photo = row.findViewById(R.id.user_icon);
        photo.performClick();
        assertNull(opened.get());
        TestSupport.assertKeepsImage(photo);
    }

    @Test
    public void suggestionsIgnoreARepeatedRemoveAndAChatThatOpensAfterLeaving() throws Exception {
        user("735000051", "Pia");
        user("735000052", "Roy");
        user("735000050", "Ula");
        // The controller is kept so that the screen can be paused, stopped and destroyed below.
        ActivityController<ConversationsActivity> screen = Robolectric.buildActivity(ConversationsActivity.class, new Intent()).setup();
        RecyclerView rows = screen.get().findViewById(R.id.conversations_list).findViewById(R.id.recycler_view);
        TestSupport.await(() -> row(rows, 1) instanceof PeopleSuggestionsFlat);
        RecyclerView suggestions = row(rows, 1).findViewById(R.id.suggestions_list);
        TestSupport.await(() -> row(suggestions, 1) != null);
        int count = suggestions.getAdapter().getItemCount();
        String second = name(row(suggestions, 1));
        View remove = row(suggestions, 0).findViewById(R.id.remove_suggestion);
        // The second tap on the same remove button must not remove the next suggestion too, so the
        // list shrinks by only one.
        remove.performClick();
        remove.performClick();
        TestSupport.await(() -> second.equals(name(row(suggestions, 0))));
        assertEquals(count - 1, suggestions.getAdapter().getItemCount());

        // the conversation is made while the main looper waits, then the screen is left before it opens
        int chats = ConversationDataProvider.getInstance().getAllConversations().size();
        row(suggestions, 0).findViewById(R.id.start_chat).performClick();
        // Polls every 20 ms, at most 500 times, until the new conversation is stored, then sleeps
        // 200 ms more before leaving the screen.
        for (int i = 0; i < 500 && ConversationDataProvider.getInstance().getAllConversations().size() == chats; i++) Thread.sleep(20);
        Thread.sleep(200);
        screen.pause().stop().destroy();
        ShadowLooper.idleMainLooper();
        // No chat screen may start once the screen has been destroyed.
        assertNull(shadowOf(screen.get()).getNextStartedActivity());
    }
}
