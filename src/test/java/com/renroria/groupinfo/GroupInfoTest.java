/*
 * Drives the group-info screen under Robolectric against a live backend, so each test first builds
 * its world through the Api. friends() signs up fresh people and makes them friends of the first
 * one, group() has that first person create a group, and open() starts GroupInfoActivity and waits
 * until its member count shows the expected number. The tests then act on the views and check
 * results in three places: the screen, the local store read through ConversationDataProvider, and
 * the raw JSON that serverGroup() fetches. The helpers switch the signed-in person as they go, so
 * the order of calls decides whose view each step sees.
 */
package com.renroria.groupinfo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.core.base.database.models.Conversation;
import com.core.base.database.models.User;
import com.core.base.providers.local.ConversationDataProvider;
import com.core.base.providers.remote.ConversationSyncDataProvider;
import com.core.base.utils.CustomSharedPrefs;
import com.core.base.utils.api.Api;
import com.core.base.utils.api.GenericCallback;
import com.core.base.utils.auth.UserAuth;
import com.google.firebase.messaging.RemoteMessage;
import com.renroria.R;
import com.renroria.base.utils.notifications.NotificationDataProcess;
import com.renroria.groupinfo.activities.GroupInfoActivity;
import com.renroria.people.activities.AddFriendsGroupActivity;
import com.renroria.people.views.AddFriendViewItem;
import com.renroria.people.view_models.UserViewModel;
import com.renroria.testing.AppTestCase;
import com.renroria.testing.TestSupport;
import com.yalantis.ucrop.UCrop;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

public class GroupInfoTest extends AppTestCase {

    /**
     * Shared by every call to friends() in the JVM, so each new person gets a phone number no
     * earlier test used. Starting from zero, the first three people get 722300001, 722300002 and
     * 722300003.
     */
    private static final AtomicInteger NEXT = new AtomicInteger();
    /**
     * Number of the first person of the latest friends() call.
     * memberLeavesAndOwnerDeletesOnlyAfterConfirming signs that person back in and derives the
     * second person's number as this plus one.
     */
    private static String ownerNumber;

    /**
     * Reads the arguments as key, value pairs: params("a", "1", "b", "2") maps a to 1 and b to 2.
     * An odd count makes keysAndValues[i + 1] throw ArrayIndexOutOfBoundsException, and a repeated
     * key keeps its last value.
     */
    private static HashMap<String, String> params(String... keysAndValues) {
        HashMap<String, String> params = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) params.put(keysAndValues[i], keysAndValues[i + 1]);
        return params;
    }

    /** New people; the others ask the first to be friends and the first, left signed in, approves. */
    private static long[] friends(String... names) throws Exception {
        long[] ids = new long[names.length];
        String[] numbers = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            // Each number is the base plus the next counter value, so counter 5 gives 722300005.
            // The person signed in under it has its server id read back on the next line.
            numbers[i] = String.valueOf(722300000 + NEXT.incrementAndGet());
            TestSupport.signIn("40", numbers[i]);
            ids[i] = UserAuth.getInstance().getLoggedUser().getUserServerId();
            // The username is the name plus the number, such as Ana722300001, which keeps it
            // unique across tests that reuse names.
            HashMap<String, String> profile = params("name", names[i], "username", names[i] + numbers[i]);
            TestSupport.call(cb -> Api.getInstance().setupAccount(profile, null, null, null, cb));
            // Every person after the first, while signed in, asks the first for friendship by that
            // first username. The first person sends no request.
            if (i > 0) TestSupport.call(cb -> Api.getInstance().sendFriendRequest(params("username", names[0] + numbers[0]), cb));
        }
        ownerNumber = numbers[0];
        // Switches back to the first person, who must be signed in to approve below and stays
        // signed in for the caller, which creates groups as that person.
        TestSupport.signIn("40", ownerNumber);
        for (int i = 1; i < names.length; i++) {
            String friendId = String.valueOf(ids[i]);
            // Approves each pending request by the requester's server id. ids keeps the order of
            // names, so ids[0] is the owner and the rest are the friends.
            TestSupport.call(cb -> Api.getInstance().approveFriendRequest(params("friend_id", friendId), cb));
        }
        return ids;
    }

    /** A group of the signed-in person with these members, stored as the app stores it; its server id. */
    private static long group(String name, long... memberIds) {
        ArrayList<User> users = new ArrayList<>();
        for (long id : memberIds) {
            User user = new User();
            user.setServerId(id);
            users.add(user);
        }
        AtomicReference<Long> localId = new AtomicReference<>();
        // Creates the group through the sync provider as the app does. On success the provider
        // hands over the local row id, which the wait below polls for.
        ConversationSyncDataProvider.getInstance().createConversation(users, name, null, true, new GenericCallback<Long>() {
            @Override
            public void success(Long id) {
                localId.set(id);
            }

            @Override
            public void failure(Exception e) {
                // A failed creation throws from inside the callback, and localId then stays null.
                throw new AssertionError(e);
            }
        }, null);
        TestSupport.await(() -> localId.get() != null);
        // Maps the local id to the group's server id, which both the screen and the Api take.
        return ConversationDataProvider.getInstance().getConversationWithId(localId.get()).getServerId();
    }

    /** Stores the group as the signed-in person gets it from the server. */
    private static long fetch(long group) {
        // Returns its argument unchanged, so a call can be written as open(fetch(group), n) once
        // the local store holds the group for the signed-in person.
        ConversationSyncDataProvider.getInstance().fetchConversation(group, null);
        TestSupport.await(() -> ConversationDataProvider.getInstance().getConversationWithServerId(group) != null);
        return group;
    }

    private static GroupInfoActivity open(long groupServerId, int members) {
        Intent intent = new Intent().putExtra("conversation_id", groupServerId);
        // Takes the activity through create, start and resume, with the server id passed in the
        // conversation_id extra.
        GroupInfoActivity activity = Robolectric.buildActivity(GroupInfoActivity.class, intent).setup().get();
        TextView count = activity.findViewById(R.id.members_count);
        String expected = activity.getString(R.string.group_members_count, members);
        // The label matching the formatted count shows that the screen's data has loaded. The
        // count includes the owner, so a group made with two friends is opened with 3.
        TestSupport.await(() -> expected.contentEquals(count.getText()));
        return activity;
    }

    private static boolean saveShown(Activity activity) {
        // Runs queued main-thread work first, so that a pending menu update has reached the
        // toolbar before the done item's visibility is read.
        ShadowLooper.idleMainLooper();
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_done).isVisible();
    }

    /** Saves through the toolbar button and waits for the screen to say it is saved. */
    private static void save(Activity activity) {
        // Clears earlier toasts so that the wait below cannot match a success toast left by a
        // former save.
        ShadowToast.reset();
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_done, 0);
        String saved = activity.getString(R.string.group_info_saved_successfully);
        // The saved toast is the only sign that the save finished, so callers read the local store
        // only after this returns.
        TestSupport.await(() -> saved.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static int rows(Activity activity) {
        // Counts the adapter's items, so the number follows the search filter rather than the rows
        // laid out.
        return ((RecyclerView) activity.findViewById(R.id.members_list)).getAdapter().getItemCount();
    }

    /** The group as the server now gives it to the signed-in person. */
    private static String serverGroup(long groupServerId) {
        // Returns the raw response text. The tests look for fragments such as "name":"Band" in it
        // rather than parsing it.
        return TestSupport.call(cb -> Api.getInstance().getConversation(params("conversation_id", String.valueOf(groupServerId)), cb));
    }

    @Test
    public void ownerMutesSearchesSeesMembersLeaveAndSavesNameAndPhoto() throws Exception {
        // Ana becomes the owner and stays signed in. The group holds her and the two friends, so
        // the screen must count 3.
        long[] ids = friends("Ana", "Bob", "Cleo");
        long group = group("Trip", ids[1], ids[2]);
        GroupInfoActivity activity = open(group, 3);
        EditText name = activity.findViewById(R.id.group_name);
        assertEquals("Trip", name.getText().toString());
        // The owner sees delete and not leave. memberLeavesAndOwnerDeletesOnlyAfterConfirming
        // checks the reverse for a member.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.delete_group_wrapper).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.leave_group_wrapper).getVisibility());
        assertEquals(3, rows(activity));

        // The mute is stored in the shared preferences under the group's server id, and the wait
        // ends once that setting reads true.
        activity.findViewById(R.id.mute_notifications).performClick();
        TestSupport.await(() -> CustomSharedPrefs.getInstance().getCustomSharedPrefs().getMuteConversationSetting(group));

        // Tapping the member count opens the search field. "cle" matches only Cleo, so one row
        // remains.
        activity.findViewById(R.id.members_count_wrapper).performClick();
        EditText search = activity.findViewById(R.id.search_input);
        TestSupport.await(() -> search.getVisibility() == View.VISIBLE);
        search.setText("cle");
        TestSupport.await(() -> rows(activity) == 1);
        // Back first closes the search and restores all three rows instead of finishing the
        // activity, as the assertion confirms.
        activity.onBackPressed();
        TestSupport.await(() -> search.getVisibility() == View.GONE && rows(activity) == 3);
        assertFalse(activity.isFinishing());

        // Builds the push that tells of Bob leaving: the type leave_group and a JSON data string
        // holding the group and Bob's server id. Handing it to NotificationDataProcess must bring
        // the open screen down to two members.
        Bundle push = new Bundle();
        push.putString("notification_type", "leave_group");
        push.putString("data", "{\"conversation_id\":" + group + ",\"user_id\":" + ids[1] + "}");
        NotificationDataProcess.processNotification(new RemoteMessage(push));
        TextView count = activity.findViewById(R.id.members_count);
        String two = activity.getString(R.string.group_members_count, 2);
        TestSupport.await(() -> rows(activity) == 2 && two.contentEquals(count.getText()));

        // Granted before the tap, which then starts the picker for a result.
        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        activity.findViewById(R.id.group_photo).performClick();
        ShadowActivity shadow = shadowOf(activity);
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        // Answers the picker with a content URI. The screen then starts the crop screen for a
        // result, and that intent names the output file.
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/picked/1")));
        Intent crop = shadow.getNextStartedActivityForResult().intent;
        Uri cropped = crop.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        // Puts a few bytes at the crop output path so that a file exists there when the crop
        // result comes back.
        try (FileOutputStream out = new FileOutputStream(cropped.getPath())) {
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        }
        shadow.receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, cropped));
        // A new photo alone makes the save item visible, before any change to the name.
        assertTrue(saveShown(activity));
        name.setText("Trip 2");
        save(activity);
        Conversation saved = ConversationDataProvider.getInstance().getConversationWithServerId(group);
        assertEquals("Trip 2", saved.getName());
        // The saved group carries the new name and a remote photo URL on https, so the photo went
        // to the server during the save.
        assertTrue(saved.getRemotePhotoUrl().startsWith("https://"));
    }

    @Test
    public void groupNameChecks() throws Exception {
        long[] ids = friends("Dan", "Eve");
        long group = group("Band", ids[1]);
        GroupInfoActivity activity = open(group, 2);
        EditText name = activity.findViewById(R.id.group_name);
        TextInputLayout wrapper = activity.findViewById(R.id.group_name_wrapper);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);

        // Setting the current name back shows no save item. Only a change shows it, and clearing
        // the text counts as one.
        name.setText("Band");
        assertFalse(saveShown(activity));
        name.setText("");
        assertTrue(saveShown(activity));
        // Tapping done with an empty name sets an error on the wrapper, and the server still
        // reports the old name.
        toolbar.getMenu().performIdentifierAction(R.id.action_done, 0);
        TestSupport.await(() -> wrapper.getError() != null);
        assertTrue(serverGroup(group).contains("\"name\":\"Band\""));

        // A name made only of spaces is refused too, with this exact message, so blank input is
        // judged after trimming.
        name.setText("   ");
        toolbar.getMenu().performIdentifierAction(R.id.action_done, 0);
        TestSupport.await(() -> "The group name is required.".equals(String.valueOf(wrapper.getError())));

        name.setText("Band 2");
        save(activity);
        assertEquals("Band 2", ConversationDataProvider.getInstance().getConversationWithServerId(group).getName());
        // A successful save clears the error left by the refused attempts.
        assertNull(wrapper.getError());
    }

    /** Taps leave or delete and answers the dialog: the screen closes and the local group goes only on yes. */
    private static void answer(Activity activity, int wrapperId, int button) {
        // Forgets earlier dialogs, so the one awaited is the one this tap opens.
        ShadowAlertDialog.reset();
        activity.findViewById(wrapperId).performClick();
        TestSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        // Yes means the positive button, and any other button counts as no.
        boolean yes = button == DialogInterface.BUTTON_POSITIVE;
        // Waits until the dialog is gone and the activity is finishing exactly when the answer was
        // yes.
        TestSupport.await(() -> !dialog.isShowing() && activity.isFinishing() == yes);
        // The group's server id comes back from the conversation_id extra that open() set. The
        // local copy must be gone after yes and still stored after no.
        long group = activity.getIntent().getLongExtra("conversation_id", 0);
        assertEquals(yes, ConversationDataProvider.getInstance().getConversationWithServerId(group) == null);
    }

    @Test
    public void memberLeavesAndOwnerDeletesOnlyAfterConfirming() throws Exception {
        long[] ids = friends("Hal", "Ivy", "Jo");
        long group = group("Club", ids[1], ids[2]);
        // With Hal as the owner, Ivy is the next person friends() created, so her number is the
        // owner's plus one, such as 722300010 and 722300011.
        TestSupport.signIn("40", String.valueOf(Long.parseLong(ownerNumber) + 1));
        // Ivy did not create the group, so it is fetched for her before the screen opens with all
        // 3 members.
        GroupInfoActivity activity = open(fetch(group), 3);
        // A member sees no delete and cannot edit the name.
        assertEquals(View.GONE, activity.findViewById(R.id.delete_group_wrapper).getVisibility());
        assertFalse(activity.findViewById(R.id.group_name).isEnabled());
        answer(activity, R.id.leave_group_wrapper, DialogInterface.BUTTON_NEGATIVE);
        // After no, the member still gets the group from the server.
        assertTrue(serverGroup(group).contains("\"status\":\"success\""));
        answer(activity, R.id.leave_group_wrapper, DialogInterface.BUTTON_POSITIVE);
        // After yes, the server no longer gives her the group.
        assertTrue(serverGroup(group).contains("Conversation not found."));

        TestSupport.signIn("40", ownerNumber);
        // Back as the owner, the group has 2 members, since Ivy has left.
        GroupInfoActivity owner = open(fetch(group), 2);
        answer(owner, R.id.delete_group_wrapper, DialogInterface.BUTTON_NEGATIVE);
        // The owner's no leaves conversation_status at 1, and yes turns it to 0, while the owner
        // can still fetch the group.
        assertTrue(serverGroup(group).contains("\"conversation_status\":1"));
        answer(owner, R.id.delete_group_wrapper, DialogInterface.BUTTON_POSITIVE);
        assertTrue(serverGroup(group).contains("\"conversation_status\":0"));
    }

    @Test
    public void friendsArePickedAndAddedToTheGroup() throws Exception {
        // Lea owns a group with Max, which makes two members. Ned and Oli are friends not in it
        // and are the two rows the picker must list.
        long[] ids = friends("Lea", "Max", "Ned", "Oli");
        long group = group("Hike", ids[1]);
        GroupInfoActivity info = open(group, 2);
        info.findViewById(R.id.add_more_friends_wrapper).performClick();
        // peek leaves the started intent queued. It is used both to build the picker and to answer
        // with its request code below.
        ShadowActivity.IntentForResult started = shadowOf(info).peekNextStartedActivityForResult();
        assertEquals(AddFriendsGroupActivity.class.getName(), started.intent.getComponent().getClassName());

        AddFriendsGroupActivity add = Robolectric.buildActivity(AddFriendsGroupActivity.class, started.intent).setup().get();
        RecyclerView list = add.findViewById(R.id.recycler_view);
        TestSupport.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        // Measure and layout give the list a size, so that its view holders exist for the lookup
        // below.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        View done = add.findViewById(R.id.action_done);
        // Done stays hidden until a friend is picked.
        assertEquals(View.GONE, done.getVisibility());
        RecyclerView.ViewHolder ned = list.findViewHolderForAdapterPosition(0);
        assertEquals("Ned", ((TextView) ned.itemView.findViewById(R.id.name)).getText().toString());
        ned.itemView.performClick();
        assertEquals(View.VISIBLE, done.getVisibility());
        done.performClick();
        TestSupport.await(add::isFinishing);
        // The picker returns RESULT_OK, and feeding its result to the group screen must raise the
        // count to 3.
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());

        // building the picked screen from the same intent makes Robolectric forget its request code
        ReflectionHelpers.callInstanceMethod(info, "onActivityResult", from(int.class, started.requestCode),
                from(int.class, shadowOf(add).getResultCode()), from(Intent.class, shadowOf(add).getResultIntent()));
        TextView count = info.findViewById(R.id.members_count);
        String three = info.getString(R.string.group_members_count, 3);
        TestSupport.await(() -> three.contentEquals(count.getText()));
    }

    @Test
    public void friendRowReboundToAFriendWithoutPhotoKeepsItsIcon() {
        // Binds one row twice, as a recycled row is bound, first to a user with a photo URL and
        // then to one with none, and checks the icon with TestSupport.assertKeepsImage.
        AddFriendViewItem row = new AddFriendViewItem(RuntimeEnvironment.getApplication());
        User withPhoto = new User();
        withPhoto.setRemotePhotoUrl(TestSupport.PHOTO);
        row.setContent(UserViewModel.buildUserViewModel(withPhoto));
        row.setContent(UserViewModel.buildUserViewModel(new User()));
        TestSupport.assertKeepsImage(row.findViewById(R.id.user_icon));
    }
}
