/*
 * Robolectric tests of three kinds of background work. A recording stored while the device is
 * offline must get a server id once the network returns. A daily, charging-only recycler job must
 * be scheduled at start and again after boot, must delete only old recordings with their files,
 * and must hand its work off the thread that starts it. An install referrer must be kept until a
 * sign-in sends it. The helper recording writes a small audio file and then inserts its row, and
 * the helper network swaps the shadow connectivity state and announces it.
 */
package com.renroria.base.services;

import android.Manifest;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.core.base.database.models.AudioMessage;
import com.core.base.database.models.Conversation;
import com.core.base.database.models.User;
import com.core.base.providers.local.AudioMessageDataProvider;
import com.core.base.providers.local.ConversationDataProvider;
import com.core.base.providers.remote.ConversationSyncDataProvider;
import com.core.base.utils.ReferrerUtils;
import com.core.base.utils.Utils;
import com.core.base.utils.api.GenericCallback;
import com.core.base.utils.api.NetworkUtils;
import com.core.base.utils.auth.UserAuth;
import com.renroria.base.utils.audio.AudioFileHelperManager;
import com.renroria.testing.AppTestCase;
import com.renroria.testing.TestSupport;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BackgroundWorkTest extends AppTestCase {

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A recording kept on this device in that conversation, created that long ago. */
    private static AudioMessage recording(long conversationLocalId, long conversationServerId, long ageMillis) {
        AudioMessage message = new AudioMessage();
        message.generateNewSyncToken();
        message.setMessageToken(Utils.generateToken());
        message.setConversationLocalId(conversationLocalId);
        message.setConversationServerId(conversationServerId);
        // This needs a signed-in user, because the sender id comes from the logged user, so every
        // test signs in before it calls recording.
        message.setUserServerId(UserAuth.getInstance().getLoggedUser().getUserServerId());
        message.setDuration(500L);
        // The creation time is set back by ageMillis from the current UTC time. Ages of 3 days and
        // 30 hours put two recordings on either side of the recycler's cutoff, as the asserts
        // below expect.
        message.setCreatedAt(Utils.getCurrentTimeAndDateWithUTC().getTime() - ageMillis);
        message.generateLocalFileName();
        ArrayList<byte[]> record = new ArrayList<>();
        // One buffer of 8000 zero bytes is enough to put a real file on disk, which the recycler
        // must remove and getAudioStreamFile must find.
        record.add(new byte[8000]);
        AudioFileHelperManager.getInstance().writeAudioStreamToFile(message.getSubDir(), message.getRecordLocalFileName(), record, 500L);
        AudioMessageDataProvider.getInstance().insertNewAudioMessage(message);
        return message;
    }

    private static void network(NetworkInfo.State state) {
        ConnectivityManager manager = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The detailed state is looked up by the State's name, which works for CONNECTED and
        // DISCONNECTED. A State with no DetailedState of the same name, such as UNKNOWN, makes
        // valueOf throw.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.valueOf(state.name()),
                ConnectivityManager.TYPE_WIFI, 0, true, state));
        // Setting the shadow alone notifies no one, so the change is broadcast for receivers
        // registered on CONNECTIVITY_ACTION.
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Test
    public void recordingMadeOfflineIsSentWhenTheNetworkComesBack() throws Exception {
        // The first sign-in only learns that account's server id. The second account then creates
        // a one-to-one conversation with it.
        TestSupport.signIn("40", "733000301");
        long ana = UserAuth.getInstance().getLoggedUser().getUserServerId();
        TestSupport.signIn("40", "733000302");
        User other = new User();
        other.setServerId(ana);
        AtomicReference<Long> created = new AtomicReference<>();
        // The local id arrives through the callback, so it is kept in an AtomicReference and
        // awaited. A failure is rethrown so that the test fails.
        ConversationSyncDataProvider.getInstance().createConversation(new ArrayList<>(Collections.singletonList(other)),
                null, null, false, new GenericCallback<Long>() {
                    @Override
                    public void success(Long localId) {
                        created.set(localId);
                    }

                    @Override
                    public void failure(Exception e) {
                        throw new AssertionError(e);
                    }
                }, null);
        TestSupport.await(() -> created.get() != null);
        Conversation conversation = ConversationDataProvider.getInstance().getConversationWithId(created.get());

        network(NetworkInfo.State.DISCONNECTED);
        TestSupport.await(() -> NetworkUtils.INSTANCE.getConnectionStatus() == NetworkUtils.NetworksStatus.NO_CONNECTION);
        // The recording is made with an age of 0 while the connection status reads NO_CONNECTION,
        // so it cannot be sent yet.
        AudioMessage waiting = recording(conversation.getId(), conversation.getServerId(), 0);

        network(NetworkInfo.State.CONNECTED);
        TestSupport.await(() -> NetworkUtils.INSTANCE.getConnectionStatus() == NetworkUtils.NetworksStatus.WIFI_CONNECTION);
        // A server id other than -1 shows that the upload happened after reconnecting, and the
        // flag check that follows confirms it no longer needs a sync.
        TestSupport.await(() -> AudioMessageDataProvider.getInstance().getAudioMessageByLocalId(waiting.getId()).getServerId() != -1);
        assertFalse(AudioMessageDataProvider.getInstance().getAudioMessageByLocalId(waiting.getId()).needSync());
    }

    @Test
    public void recyclerJobIsScheduledAtStartAndAfterBootAndDropsOnlyOldRecordings() throws Exception {
        JobScheduler scheduler = (JobScheduler) app().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Job id 0 must already be pending before the test schedules anything, so it comes from
        // app start.
        JobInfo job = scheduler.getPendingJob(0);
        assertEquals(RecyclerJobService.class.getName(), job.getService().getClassName());
        assertTrue(job.isPeriodic() && job.isRequireCharging());
        assertEquals(TimeUnit.DAYS.toMillis(1), job.getIntervalMillis());
        // The service must be declared with BIND_JOB_SERVICE, or the system would refuse to bind
        // the job.
        assertEquals(Manifest.permission.BIND_JOB_SERVICE, app().getPackageManager().getServiceInfo(job.getService(), 0).permission);

        scheduler.cancelAll();
        // All jobs are cancelled first, so the pending job found next can only come from the boot
        // broadcast, which is limited to this package.
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app().getPackageName()));
        TestSupport.await(() -> scheduler.getPendingJob(0) != null);

        TestSupport.signIn("40", "733000303");
        // Conversation ids 900 are only numbers for the rows. The recycler test needs no real
        // conversation.
        AudioMessage old = recording(900, 900, TimeUnit.DAYS.toMillis(3));
        AudioMessage recent = recording(900, 900, TimeUnit.HOURS.toMillis(30));
        RecyclerJobService service = Robolectric.buildService(RecyclerJobService.class).create().get();
        // A true result means the job goes on asynchronously. The test then waits for jobFinished
        // to be called with the reschedule flag set.
        assertTrue(service.onStartJob(null));
        TestSupport.await(() -> shadowOf(service).getIsJobFinished() && shadowOf(service).getIsRescheduleNeeded());
        assertNull(AudioMessageDataProvider.getInstance().getAudioMessageByLocalId(old.getId()));
        assertNull(AudioFileHelperManager.getInstance().getAudioStreamFile(old.getSubDir(), old.getRecordLocalFileName()));
        assertNotNull(AudioMessageDataProvider.getInstance().getAudioMessageByLocalId(recent.getId()));
        assertNotNull(AudioFileHelperManager.getInstance().getAudioStreamFile(recent.getSubDir(), recent.getRecordLocalFileName()));
    }

    @Test
    public void installReferrerIsKeptUntilASignInSendsIt() throws Exception {
        Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app().getPackageName());
        // The same intent is sent twice, first with a referrer extra and then without one. The
        // stored value must survive the empty second broadcast.
        app().sendBroadcast(new Intent(referrer).putExtra("referrer", "utm_source=t11"));
        TestSupport.await(ReferrerUtils.INSTANCE::existReferrer);
        app().sendBroadcast(referrer);
        TestSupport.await(() -> true);
        assertEquals("utm_source=t11", ReferrerUtils.INSTANCE.getReferrer());

        // A successful phone login is expected to send the referrer and clear it.
        assertTrue(TestSupport.phoneLogin("40", "733000304").getSuccess());
        assertFalse(ReferrerUtils.INSTANCE.existReferrer());
    }

    /** The recycler job leaves the thread that starts it at once and deletes on its own. */
    @Test
    public void recyclerJobDeletesOffTheThreadThatStartsIt() throws Exception {
        TestSupport.signIn("40", "733002101");
        AudioMessage old = recording(901, 901, TimeUnit.DAYS.toMillis(3));
        RecyclerJobService service = Robolectric.buildService(RecyclerJobService.class).create().get();
        // Java monitors are reentrant, so a deletion done on this thread would pass through the
        // lock and remove the row before the check. Work on another thread that synchronizes on
        // the same manager must wait until the block ends.
        synchronized (AudioFileHelperManager.getInstance()) {
            assertTrue(service.onStartJob(null));
            assertNotNull(AudioMessageDataProvider.getInstance().getAudioMessageByLocalId(old.getId()));
        }
        TestSupport.await(() -> AudioMessageDataProvider.getInstance().getAudioMessageByLocalId(old.getId()) == null);
    }
}
