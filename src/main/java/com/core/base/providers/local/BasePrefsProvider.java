package com.core.base.providers.local;

/**
 * Base preferences class that stores application level preferences.
 */
public abstract class BasePrefsProvider {

    /**
     * Null until setupBaseLocalPrefsProvider is called or after unsetBaseLocalPrefsProvider.
     */
    protected BaseLocalPrefsProvider mBaseLocalPrefsProvider;

    /**
     * Defines the actions that a view can invoke over this prefs provider.
     */
    public interface BasePrefsViewActions {
        void setupBaseLocalPrefs(BaseLocalPrefsProvider localPrefs);
        void unsetLocalDataProvider();
    }

    /**
     * Method called when we want to provide a local prefs provider for this prefs provider.
     * @param baseLocalPrefsProvider: A local prefs provider type that will be used for this prefs provider.
     */
    public void setupBaseLocalPrefsProvider(BaseLocalPrefsProvider baseLocalPrefsProvider) {
        mBaseLocalPrefsProvider = baseLocalPrefsProvider;
    }

    /**
     * Method called when we want to unset the local prefs provider for this prefs provider.
     */
    public void unsetBaseLocalPrefsProvider() {
        mBaseLocalPrefsProvider = null;
    }
}
