// Stand-in for com.google.firebase.messaging.FirebaseMessagingService (Firebase Cloud Messaging is
// not served by any registry here). Android reaches it as FCM does: the service is started with an
// intent of action "com.google.firebase.MESSAGING_EVENT" whose string extras are the message data
// (-> onMessageReceived), or of action "com.google.firebase.messaging.NEW_TOKEN" with the extra
// "token" (-> onNewToken). As in FCM, each intent is handled on a worker thread, and the service
// stops itself when the last one is done.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public abstract class FirebaseMessagingService extends Service {

    public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    public static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";
    public static final String EXTRA_TOKEN = "token";

    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "FirebaseMessagingService");
            thread.setDaemon(true);
            return thread;
        }
    });

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (intent != null) {
                        if (ACTION_NEW_TOKEN.equals(intent.getAction())) {
                            onNewToken(intent.getStringExtra(EXTRA_TOKEN));
                        } else if (ACTION_MESSAGING_EVENT.equals(intent.getAction())) {
                            // Every event is a data message here; FCM reads message_type and gives
                            // deleted-message and send events to other callbacks.
                            onMessageReceived(new RemoteMessage(intent.getExtras()));
                        }
                    }
                } finally {
                    stopSelf(startId);
                }
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        mExecutor.shutdown();
        super.onDestroy();
    }
}
