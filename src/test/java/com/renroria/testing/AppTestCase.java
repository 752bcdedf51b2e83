package com.renroria.testing;

import com.core.base.bus.BusProvider;
import com.core.base.database.SyncDataUtils;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Base of the app's tests. Robolectric makes a new RenroRiaApp for each test but keeps the
 * singletons of the sandbox; the one thing that RenroRiaApp.onCreate may do only once per process,
 * registering SyncDataUtils on the bus, is undone after each test. Each test class runs in its own
 * JVM (surefire reuseForks=false), so nothing else carries over from other classes.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    /**
     * Runs after every test so the next test's RenroRiaApp.onCreate can register
     * SyncDataUtils.INSTANCE again.
     */
    @After
    public void unregisterAppFromBus() {
        BusProvider.getBus().unregister(SyncDataUtils.INSTANCE);
    }
}
