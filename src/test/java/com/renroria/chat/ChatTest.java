/*
 * Robolectric tests of the chat screen and its audio path, using Api calls for the other users'
 * side. They cover recording by holding the record button against a scripted microphone, sending,
 * playback with wave progress and read statuses, filters and the unlock screen, message details,
 * in-place upserts and members leaving a group. They also cover recorder and loader threading,
 * audio mode, wave downsampling, deep links, scroll offset, row rebinding and recreation. The
 * helpers chain together: signIn returns a server id, conversation returns a local id, post takes
 * that local id, and openChat waits for the adapter before take drives a recording. The microphone
 * source and sMicrophoneOff are shared static state, which clearMicrophone resets after each test.
 */
package com.renroria.chat;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.core.base.bus.BusProvider;
import com.core.base.bus.Event;
import com.core.base.database.models.AudioMessage;
import com.core.base.database.models.AudioMessageStatus;
import com.core.base.database.models.User;
import com.core.base.database.models.Conversation;
import com.core.chat.ChatPresenter;
import com.core.base.providers.local.AudioMessageDataProvider;
import com.core.base.providers.local.AudioMessageStatusDataProvider;
import com.core.base.providers.local.ConversationDataProvider;
import com.core.base.providers.local.ConversationUserRelationshipDataProvider;
import com.core.base.providers.remote.ConversationSyncDataProvider;
import com.core.base.utils.api.Api;
import com.core.base.utils.api.GenericCallback;
import com.core.base.utils.auth.UserAuth;
import com.core.base.utils.filters.ActiveFilter;
import com.core.base.utils.filters.FilterTypes;
import com.google.firebase.messaging.RemoteMessage;
import com.renroria.R;
import com.renroria.base.services.RegistrationNotificationService;
import com.renroria.base.utils.audio.AudioFileHelperManager;
import com.renroria.base.utils.audio.AudioHelperManager;
import com.renroria.base.utils.audio.AudioMessageUtils;
import com.renroria.base.utils.audio.AudioReader;
import com.renroria.base.utils.audio.AudioRecorder;
import com.renroria.base.utils.audio.PlayerRecordManager;
import com.renroria.base.views.AdvancedRecyclerView;
import com.renroria.chat.activities.ChatActivity;
import com.renroria.chat.views.FilterViewItem;
import com.renroria.chat.views.UserAudioMessageViewItem;
import com.renroria.filter_unlock.activities.UnlockFilterActivity;
import com.renroria.messagedetails.activities.MessageDetailsActivity;
import com.renroria.testing.AppTestCase;
import com.renroria.testing.TestSupport;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.LockSupport;

import rm.com.audiowave.AudioWaveView;
import rm.com.audiowave.Sampler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ChatTest extends AppTestCase {

    /** Lets the test microphone give the recorder its next buffer once a take is over. */
    private static volatile CountDownLatch sMicrophoneOff = new CountDownLatch(0);

    @After
    public void clearMicrophone() {
        // This releases any recorder thread still parked in a source after a failed test, and then
        // removes the source so the next test does not inherit it.
        sMicrophoneOff.countDown();
        ShadowAudioRecord.clearSource();
    }

    private static HashMap<String, String> params(String... keysAndValues) {
        HashMap<String, String> params = new HashMap<>();
        // Arguments are read as key and value pairs. An odd count throws
        // ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) params.put(keysAndValues[i], keysAndValues[i + 1]);
        return params;
    }

    private static long signIn(String number) throws Exception {
        TestSupport.signIn("40", number);
        return UserAuth.getInstance().getLoggedUser().getUserServerId();
    }

    /** A conversation of the signed-in person with these users, created as the app does; its local id. */
    private static long conversation(String groupName, long... userIds) {
        ArrayList<User> users = new ArrayList<>();
        for (long id : userIds) {
            users.add(new User());
            users.get(users.size() - 1).setServerId(id);
        }
        AtomicReference<Long> localId = new AtomicReference<>();
        // A null group name creates a one-to-one conversation, because the group flag is groupName
        // != null. Members carry only their server ids.
        ConversationSyncDataProvider.getInstance().createConversation(users, groupName, null, groupName != null,
                new GenericCallback<Long>() {
                    @Override
                    public void success(Long id) {
                        localId.set(id);
                    }

                    @Override
                    public void failure(Exception e) {
                        throw new AssertionError(e);
                    }
                }, null);
        TestSupport.await(() -> localId.get() != null);
        return localId.get();
    }

    /** The signed-in person's message in that conversation (local id) on the server; its id. */
    private static String post(long conversation, File audio, String... more) throws Exception {
        HashMap<String, String> params = params(more);
        params.put("conversation_id", String.valueOf(ConversationDataProvider.getInstance().getConversationWithId(conversation).getServerId()));
        // With no audio file, an empty file name is sent, as for text messages. The server's
        // message_id is returned as a string.
        String answer = TestSupport.call(cb -> Api.getInstance().postNewAudioMessage(audio, audio == null ? "" : audio.getName(), "message", params, cb));
        return new JSONObject(answer).getJSONObject("data").getString("message_id");
    }

    /** The status the server keeps for that user on that message. */
    private static int serverStatus(long messageId, long userId) {
        try {
            String message = TestSupport.call(cb -> Api.getInstance().getMessage(params("message_id", String.valueOf(messageId)), cb));
            JSONArray statuses = new JSONObject(message).getJSONObject("data").getJSONArray("statuses");
            for (int i = 0; i < statuses.length(); i++) {
                // The first status entry for that user wins, and -1 means the server listed none
                // for them.
                if (statuses.getJSONObject(i).getLong("user_id") == userId) return statuses.getJSONObject(i).getInt("status_type");
            }
            return -1;
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }

    private static ChatActivity openChat(long conversation) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // The conversation_id extra is the local id written as a string.
        Intent intent = new Intent().putExtra("conversation_id", String.valueOf(conversation));
        ChatActivity activity = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        TestSupport.await(() -> messages(activity).getAdapter() != null);
        return activity;
    }

    private static RecyclerView messages(ChatActivity activity) {
        return activity.findViewById(R.id.messages_list).findViewById(R.id.recycler_view);
    }

    private static void touch(View view, int action, float y) {
        long now = SystemClock.uptimeMillis();
        // Each event sits at x 10 with the same down and event time, so a move or release arrives
        // without any delay.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, y, 0));
    }

    /**
     * Holds the record button while the microphone captures millis of PCM at once and then,
     * like a real one, blocks for the next buffer until it is stopped; moves the finger on the
     * button, or below it to cancel, lets go and returns the PCM.
     */
    private static byte[] take(ChatActivity activity, int millis, boolean slideAway) {
        // The capture takes 16 bytes per millisecond, so 10000 ms gives 160000 bytes. The wait
        // below expects the recorder to count this back to at least millis.
        byte[] pcm = new byte[millis * 16];
        // Only the second byte of each pair is set, to a ramp from -32 to 30, which makes the PCM
        // non-silent and easy to compare byte for byte.
        for (int i = 0; i < pcm.length; i += 2) pcm[i + 1] = (byte) (i % 64 - 32);
        // A fresh latch is kept both locally, for the source, and in the field, so that @After can
        // still release it.
        CountDownLatch off = sMicrophoneOff = new CountDownLatch(1);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            int mPosition;

            @Override
            public int readInByteArray(byte[] audioData, int offset, int size, boolean blocking) {
                // Once all the PCM has been handed out, the source acts like a real microphone
                // waiting for sound. It blocks in 20 ms steps, up to 500 of them (10 s), while the
                // recorder still reports recording, and stops early once the latch opens. It then
                // returns 0 bytes.
                if (mPosition == pcm.length) {
                    try {
                        for (int i = 0; i < 500 && AudioRecorder.getInstance(null).isRecording(); i++) {
                            if (off.await(20, TimeUnit.MILLISECONDS)) break;
                        }
                    } catch (InterruptedException e) {
                        // The interrupt flag is restored so that the recorder thread can still see
                        // it.
                        Thread.currentThread().interrupt();
                    }
                    return 0;
                }
                // Each read copies at most the requested size, so a large capture spreads over
                // several reads.
                int length = Math.min(size, pcm.length - mPosition);
                System.arraycopy(pcm, mPosition, audioData, offset, length);
                mPosition += length;
                return length;
            }
        });
        View record = activity.findViewById(R.id.record_button);
        touch(record, MotionEvent.ACTION_DOWN, 10);
        // The finger moves only after the recorder has counted the whole capture, so the take's
        // length is known.
        TestSupport.await(() -> AudioHelperManager.getInstance().getRecordLengthInMillis() >= millis);
        // A y of 10000 lies far below the button, which is the slide-away gesture that cancels. A
        // y of 10 stays on the button.
        float y = slideAway ? 10000 : 10;
        touch(record, MotionEvent.ACTION_MOVE, y);
        touch(record, MotionEvent.ACTION_UP, y);
        // The latch is released after the finger lifts, letting the blocked read end.
        off.countDown();
        return pcm;
    }

    @Test
    public void dropsASlidAwayOrTooShortTakeAndSendsAHeldOne() throws Exception {
        long ana = signIn("744000001");
        signIn("744000002");
        ChatActivity activity = openChat(conversation(null, ana));
        RecyclerView list = messages(activity);

        // A slid-away 10 s take and a released 1 s take must both leave nothing behind, neither
        // rows nor list items.
        take(activity, 10000, true);
        take(activity, 1000, false);
        TestSupport.await(() -> true);
        assertEquals(0, list.getAdapter().getItemCount());
        assertTrue(AudioMessageDataProvider.getInstance().getAllAudioMessages().isEmpty());

        // Only the held 10 s take is sent. Its duration must be 10000, its stored file must equal
        // the captured PCM, and the server copy must carry the same duration and a url.
        byte[] pcm = take(activity, 10000, false);
        TestSupport.await(() -> list.getAdapter().getItemCount() == 1
                && AudioMessageDataProvider.getInstance().getAllAudioMessages().get(0).getServerId() != -1);
        AudioMessage sent = AudioMessageDataProvider.getInstance().getAllAudioMessages().get(0);
        assertEquals(10000, sent.getDuration());
        assertArrayEquals(pcm, Files.readAllBytes(AudioFileHelperManager.getInstance()
                .getAudioStreamFile(sent.getSubDir(), sent.getRecordLocalFileName()).toPath()));
        JSONObject onServer = new JSONObject(TestSupport.call(cb -> Api.getInstance().getMessage(
                params("message_id", String.valueOf(sent.getServerId())), cb))).getJSONObject("data");
        assertEquals(10000, onServer.getLong("duration"));
        assertFalse(onServer.getString("url").isEmpty());
    }

    @Test
    public void pagesPlaysWithProgressMarksListenedAndDeletes() throws Exception {
        long ana = signIn("744000011");
        long bob = signIn("744000012");
        long conversation = conversation(null, ana);
        signIn("744000011");
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "hello.pcm");
        byte[] pcm = new byte[3200];
        // The 3200 bytes get a pattern in the even bytes, so the played bytes can be compared
        // exactly.
        for (int i = 0; i < pcm.length; i += 2) pcm[i] = (byte) (i % 200);
        Files.write(file.toPath(), pcm);
        String[] sent = new String[25];
        // The first account posts 25 audio messages (msg_type 0), each with a duration of 200,
        // before the second account opens the chat.
        for (int i = 0; i < sent.length; i++) sent[i] = post(conversation, file, "msg_type", "0", "duration", "200");

        signIn("744000012");
        RecyclerView list = messages(openChat(conversation));
        // The test waits for all 25 items and for the row at position 24 to be laid out, since
        // that row is the one played.
        TestSupport.await(() -> list.getAdapter().getItemCount() == 25 && list.findViewHolderForAdapterPosition(24) != null);

        ByteArrayOutputStream played = new ByteArrayOutputStream();
        // The listener collects every byte written to AudioTrack, so the playback can be compared
        // with the file.
        ShadowAudioTrack.addAudioDataListener((track, audioData, format) -> played.write(audioData, 0, audioData.length));
        View row = list.findViewHolderForAdapterPosition(24).itemView;
        row.findViewById(R.id.play_button).performClick();
        // Playback counts as over when every byte has been written and the play button is visible
        // again.
        TestSupport.await(() -> played.size() == pcm.length && row.findViewById(R.id.play_button).getVisibility() == View.VISIBLE);
        assertArrayEquals(pcm, played.toByteArray());
        assertEquals(80f, ((AudioWaveView) row.findViewById(R.id.audio_wave_view)).getProgress(), 0f);

        long playedId = AudioMessageDataProvider.getInstance()
                .getAudioMessageByLocalId(PlayerRecordManager.getInstance().getCurrentAudioMessageLocalId()).getServerId();
        // This takes another posted message than the one played: sent[0], unless sent[0] was
        // played, in which case sent[1].
        long other = Long.parseLong(sent[sent[0].equals(String.valueOf(playedId)) ? 1 : 0]);
        // For the listener, the played message must reach READ on the server and the other shown
        // message VIEWED.
        TestSupport.await(() -> serverStatus(playedId, bob) == AudioMessageStatus.Status.READ.getCode()
                && serverStatus(other, bob) == AudioMessageStatus.Status.VIEWED.getCode());

        Bundle push = new Bundle();
        push.putString("notification_type", "remove_data");
        // A remove_data push naming the played message must take its row out of the open list,
        // leaving 24 of 25.
        push.putString("data", "{\"messages\":[" + playedId + "]}");
        Robolectric.buildService(RegistrationNotificationService.class).create().get().onMessageReceived(new RemoteMessage(push));
        TestSupport.await(() -> list.getAdapter().getItemCount() == 24);
    }

    @Test
    public void picksAFilterAndALockedOneStaysLockedWhenUnpaid() throws Exception {
        long ana = signIn("744000021");
        signIn("744000022");
        ChatActivity activity = openChat(conversation(null, ana));
        RecyclerView filters = activity.findViewById(R.id.filters);
        // The test waits until position 4 is bound, because both filter rows below are read from
        // the adapter.
        TestSupport.await(() -> filters.findViewHolderForAdapterPosition(4) != null);

        // Tapping position 1 must select the chipmunk filter and show its name.
        filters.findViewHolderForAdapterPosition(1).itemView.performClick();
        TestSupport.await(() -> true);
        assertEquals(FilterTypes.CHIPMUNK_FILTER, ActiveFilter.INSTANCE.getActiveFilter());
        assertEquals(activity.getString(R.string.filter_chipmunk),
                ((TextView) activity.findViewById(R.id.active_filter_name)).getText().toString());

        FilterViewItem robot = (FilterViewItem) filters.findViewHolderForAdapterPosition(4).itemView;
        assertEquals(FilterTypes.ROBOT_FILTER, robot.getFilter());
        assertEquals(View.VISIBLE, robot.getCheckedIcon().getVisibility());
        // Tapping the robot filter must open UnlockFilterActivity with that filter in the extra,
        // while the active filter stays chipmunk.
        robot.performClick();
        Intent unlock = shadowOf(activity).getNextStartedActivity();
        assertEquals(UnlockFilterActivity.class.getName(), unlock.getComponent().getClassName());
        assertEquals(FilterTypes.ROBOT_FILTER, unlock.getIntExtra("filter", -1));
        assertEquals(FilterTypes.CHIPMUNK_FILTER, ActiveFilter.INSTANCE.getActiveFilter());

        UnlockFilterActivity screen = Robolectric.buildActivity(UnlockFilterActivity.class, unlock).setup().get();
        View purchase = screen.findViewById(R.id.purchase);
        assertEquals(View.VISIBLE, purchase.getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.share).getVisibility());
        // Pressing purchase without a payment must leave the unlock screen open and the filter
        // still locked.
        purchase.performClick();
        TestSupport.await(() -> true);
        assertFalse(screen.isFinishing());
        assertFalse(FilterTypes.INSTANCE.isFilterUnlocked(FilterTypes.ROBOT_FILTER));
    }

    @Test
    public void messageDetailsShowWhoListenedAndWhoReceived() throws Exception {
        long ana = signIn("744000031");
        // Names are set up so the details screen has something to show in each list.
        TestSupport.call(cb -> Api.getInstance().setupAccount(params("name", "Ana", "username", "ana31"), null, null, null, cb));
        long cid = signIn("744000032");
        TestSupport.call(cb -> Api.getInstance().setupAccount(params("name", "Cid", "username", "cid32"), null, null, null, cb));
        signIn("744000033");
        long group = conversation("Choir", ana, cid);
        String message = post(group, null, "msg_type", "1", "message_text", "hi");
        signIn("744000031");
        // The test expects status_type 4 from the first account in the read list and 2 from the
        // second in the delivered list.
        TestSupport.call(cb -> Api.getInstance().changeMessagesStatus(params("message_id", message, "status_type", "4"), cb));
        signIn("744000032");
        TestSupport.call(cb -> Api.getInstance().changeMessagesStatus(params("message_id", message, "status_type", "2"), cb));

        signIn("744000033");
        ChatActivity activity = openChat(group);
        RecyclerView list = messages(activity);
        TestSupport.await(() -> list.findViewHolderForAdapterPosition(0) != null);
        // Tapping the status area of the only message must start MessageDetailsActivity.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.status_wrapper).performClick();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(MessageDetailsActivity.class.getName(), details.getComponent().getClassName());

        MessageDetailsActivity screen = Robolectric.buildActivity(MessageDetailsActivity.class, details).setup().get();
        RecyclerView read = screen.findViewById(R.id.read_list), delivered = screen.findViewById(R.id.delivered_list);
        TestSupport.await(() -> read.getChildCount() == 1 && delivered.getChildCount() == 1);
        assertEquals("hi", ((TextView) screen.findViewById(R.id.message).findViewById(R.id.emoticons_text)).getText().toString());
        assertEquals("Ana", ((TextView) read.getChildAt(0).findViewById(R.id.name)).getText().toString());
        assertEquals("Cid", ((TextView) delivered.getChildAt(0).findViewById(R.id.name)).getText().toString());
    }

    @Test
    public void storedMessagesAndStatusesAreUpdatedInPlace() {
        AudioMessage message = new AudioMessage();
        message.setServerId(900L);
        message.setMessageToken("t19-token");
        // A second insert with the same server id and token must reuse the local id and overwrite
        // the text. For statuses the same server id alone must reuse the row.
        long id = AudioMessageDataProvider.getInstance().insertOrUpdateAudioMessage(message);
        AudioMessage again = new AudioMessage();
        again.setServerId(900L);
        again.setMessageToken("t19-token");
        again.setText("again");
        assertEquals(id, (long) AudioMessageDataProvider.getInstance().insertOrUpdateAudioMessage(again));
        assertEquals("again", AudioMessageDataProvider.getInstance().getAudioMessageByLocalId(id).getText());

        AudioMessageStatus status = new AudioMessageStatus();
        status.setServerId(901L);
        long statusId = AudioMessageStatusDataProvider.getInstance().insertOrUpdateAudioMessageStatus(status);
        AudioMessageStatus sameStatus = new AudioMessageStatus();
        sameStatus.setServerId(901L);
        assertEquals(statusId, AudioMessageStatusDataProvider.getInstance().insertOrUpdateAudioMessageStatus(sameStatus));
    }

    @Test
    public void olderMessagesOfAMemberWhoLeftShowTheirSender() throws Exception {
        long cid = signIn("744000052");
        TestSupport.call(cb -> Api.getInstance().setupAccount(params("name", "Cid", "username", "cid52"), null, null, null, cb));
        long bob = signIn("744000053");
        signIn("744000051");
        TestSupport.call(cb -> Api.getInstance().setupAccount(params("name", "Ana", "username", "ana51"), null, null, null, cb));
        long group = conversation("Band", cid, bob);
        long groupServerId = ConversationDataProvider.getInstance().getConversationWithId(group).getServerId();
        signIn("744000052");
        // The departing member posts 21 text messages and then leaves the group on the server.
        for (int i = 0; i < 21; i++) post(group, null, "msg_type", "1", "message_text", "hi");
        TestSupport.call(cb -> Api.getInstance().leaveGroup(groupServerId, cb));

        signIn("744000051");
        Bundle push = new Bundle();
        push.putString("notification_type", "leave_group");
        push.putString("data", "{\"conversation_id\":" + groupServerId + ",\"user_id\":" + cid + "}");
        // The count of local members is taken before the leave push, which uses server ids, so it
        // can be expected to drop by exactly one.
        int members = ConversationUserRelationshipDataProvider.getInstance().getConversationUserRelationshipWithConversationId(group).size();
        Robolectric.buildService(RegistrationNotificationService.class).create().get().onMessageReceived(new RemoteMessage(push));
        TestSupport.await(() -> ConversationUserRelationshipDataProvider.getInstance().getConversationUserRelationshipWithConversationId(group).size() == members - 1);
        RecyclerView list = messages(openChat(group));
        TestSupport.await(() -> list.getAdapter().getItemCount() >= 20);
        TestSupport.await(() -> list.getAdapter().getItemCount() == 21);
        // Position 0 holds the oldest message, and its row must still name the sender who has
        // left.
        list.scrollToPosition(0);
        TestSupport.await(() -> list.findViewHolderForAdapterPosition(0) != null);
        assertEquals("Cid", ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.name)).getText().toString());
    }

    /** The leave event of the open group, as the leave-group push posts it with local ids. */
    @Test
    public void theOpenGroupChatTakesAMemberLeaving() throws Exception {
        long ana = signIn("744000041");
        long bob = signIn("744000042");
        long cid = signIn("744000043");
        signIn("744000044");
        long group = conversation("Band", ana, bob, cid);
        openChat(group);
        // Reflection reads the private mConversation of ChatPresenter so that the test holds the
        // very member list the presenter uses.
        java.lang.reflect.Field open = ChatPresenter.class.getDeclaredField("mConversation");
        open.setAccessible(true);
        ArrayList<User> members = ((Conversation) open.get(ChatPresenter.getInstance())).getMembers();
        int before = members.size();
        // USER_LEFT_GROUP is shared and its map may still hold keys from earlier posts, so it is
        // cleared before it is filled.
        Event.USER_LEFT_GROUP.getValues().clear();
        Event.USER_LEFT_GROUP.getValues().put("conversation_id", group);
        Event.USER_LEFT_GROUP.getValues().put("user_id",
                ConversationDataProvider.getInstance().getConversationWithId(group).getMembers().get(0).getId());
        BusProvider.getBus().post(Event.USER_LEFT_GROUP);
        // The check follows the post without waiting, so the list must shrink in place on this
        // thread.
        assertEquals(before - 1, members.size());
    }

    /** A message with no audio here and none on the server is reported, from another thread. */
    @Test
    public void loadingAMessageWithoutAudioFailsOffTheCallersThread() {
        AudioMessage message = new AudioMessage();
        message.setMessageToken("t21-missing");
        // A file name is generated, but no file is written and the token is unknown to the server.
        message.generateLocalFileName();
        AtomicReference<Exception> failure = new AtomicReference<>();
        GenericCallback<ArrayList<byte[]>> callback = new GenericCallback<ArrayList<byte[]>>() {
            @Override
            public void success(ArrayList<byte[]> result) {
                throw new AssertionError("no audio expected");
            }

            @Override
            public void failure(Exception e) {
                failure.set(e);
            }
        };
        // As in the recycler test, the lock is reentrant. A failure reported on this thread would
        // already be set inside the block, so an empty result shows the failure comes from another
        // thread.
        synchronized (AudioFileHelperManager.getInstance()) {
            AudioMessageUtils.loadAudioMessageFile(callback, message);
            assertNull(failure.get());
        }
        TestSupport.await(() -> failure.get() != null);

        failure.set(null);
        // An empty file name must also fail, and the failure is awaited here as well.
        message.setRecordLocalFileName("");
        AudioMessageUtils.loadAudioMessageFile(callback, message);
        TestSupport.await(() -> failure.get() != null);
    }

    /** Stopping a take waits for the microphone read under way before the recorder is released. */
    @Test
    public void stoppingATakeWaitsForTheReadUnderWay() {
        AtomicBoolean reading = new AtomicBoolean();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offset, int size, boolean blocking) {
                reading.set(true);
                try {
                    // Each read lasts 300 ms with the reading flag set, which leaves a wide window
                    // in which to call stopRecording.
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                reading.set(false);
                return size;
            }
        });
        AudioHelperManager.getInstance().startRecording();
        TestSupport.await(reading::get);
        AudioHelperManager.getInstance().stopRecording();
        // The flag must already be false when stopRecording returns, so stopping waited for the
        // read to end.
        assertFalse(reading.get());
    }

    /** Playback switches the audio mode to in-call only while it plays. */
    @Test
    public void playingAMessageGivesTheDeviceItsNormalAudioModeBack() {
        ArrayList<byte[]> record = new ArrayList<>();
        record.add(new byte[1600]);
        AudioMessage message = new AudioMessage();
        message.setRecord(record);
        // A single 1600-byte buffer is played with a null third argument, and the mode is checked
        // right after play returns.
        AudioReader.getInstance().play(record, message, null);
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
    }

    /** The wave of a steady sound is steady, also in the slots that take a single byte. */
    @Test
    public void waveOfASteadySoundIsSteadyInEverySlot() {
        byte[] sound = new byte[101], wave = new byte[100];
        Arrays.fill(sound, (byte) 10);
        Arrays.fill(wave, (byte) 10);
        // 101 bytes cannot split evenly into 100 slots, yet every slot of a constant 10 input must
        // come out as 10.
        assertArrayEquals(wave, Sampler.INSTANCE.downSample(sound, 100));
    }

    @Test
    public void aCancelledHoldStopsTheRecording() throws Exception {
        long ana = signIn("744022001");
        signIn("744022002");
        ChatActivity activity = openChat(conversation(null, ana));
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offset, int size, boolean blocking) {
                // Each read parks 20 ms and returns the full size, so the record length keeps
                // growing until the hold ends.
                LockSupport.parkNanos(20_000_000);
                return size;
            }
        });
        View record = activity.findViewById(R.id.record_button);
        touch(record, MotionEvent.ACTION_DOWN, 10);
        try {
            TestSupport.await(() -> AudioHelperManager.getInstance().getRecordLengthInMillis() > 300);
            // A cancelled hold after more than 300 ms must stop the recording, which shows as the
            // keep-screen-on flag being cleared.
            touch(record, MotionEvent.ACTION_CANCEL, 10);
            TestSupport.await(() -> (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) == 0);
        } finally {
            // cancelRecording runs even when a wait fails, so the recorder never keeps running
            // into later tests.
            AudioHelperManager.getInstance().cancelRecording();
        }
    }

    @Test
    public void aLinkWithNonNumericIdsOpensTheChat() throws Exception {
        signIn("744022011");
        // Both ids in the link are non-numeric, and the chat must open rather than finish.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("renroria://chat?uid=ana&conversation_id=first"));
        ChatActivity activity = Robolectric.buildActivity(ChatActivity.class, link).setup().get();
        TestSupport.await(() -> true);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aScrolledChatReportsItsPixelScrollOffset() throws Exception {
        long ana = signIn("744022021");
        signIn("744022022");
        long conversation = conversation(null, ana);
        signIn("744022021");
        for (int i = 0; i < 20; i++) post(conversation, null, "msg_type", "1", "message_text", "hi " + i);
        signIn("744022022");
        ChatActivity activity = openChat(conversation);
        RecyclerView list = messages(activity);
        TestSupport.await(() -> list.getAdapter().getItemCount() == 20 && list.getChildCount() > 0);
        // The list scrolls far up to its top and then 300 px down, so the reported pixel offset
        // must be positive.
        list.scrollBy(0, -10000);
        list.scrollBy(0, 300);
        assertTrue(((AdvancedRecyclerView) activity.findViewById(R.id.messages_list)).getScrollPosition() > 0);
    }

    /** A row rebound to a person without a photo no longer opens the last person's avatar. */
    @Test
    public void aRowReboundToAPersonWithoutPhotoForgetsTheLastAvatar() throws Exception {
        long ana = signIn("744022031");
        signIn("744022032");
        ChatActivity activity = openChat(conversation(null, ana));
        AtomicReference<String> tapped = new AtomicReference<>();
        UserAudioMessageViewItem row = new UserAudioMessageViewItem(activity);
        // The same row is bound first with a photo url and then with an empty one.
        for (String photo : new String[]{"file:///ana.png", ""}) {
            User user = new User();
            user.setName("Ana");
            user.setRemotePhotoUrl(photo);
            AudioMessage message = new AudioMessage();
            message.setType(AudioMessage.EMOJI_MESSAGE);
            message.setUser(user);
            // The listener records the image argument it is given. After the second bind, a tap
            // must give no image at all, not the first url.
            row.setContent(message, false, true, true, true, (image, name, username, id, start, view) -> tapped.set(image));
        }
        row.findViewById(R.id.user_icon).performClick();
        assertNull(tapped.get());
    }

    /** The message details screen, turned as on a rotation, keeps its fragment. */
    @Test
    public void messageDetailsScreenCanBeRecreated() throws Exception {
        signIn("744022041");
        MessageDetailsActivity details = Robolectric.buildActivity(MessageDetailsActivity.class,
                new Intent().putExtra("id", -1L)).setup().recreate().get();
        assertEquals(1, details.getSupportFragmentManager().getFragments().size());
    }
}
