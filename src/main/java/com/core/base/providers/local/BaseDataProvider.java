package com.core.base.providers.local;

/**
 * Base class for for actions that communicate with the [LocalDataProvider] which stores a list of items.
 */
public abstract class BaseDataProvider<T> {

    /**
     * Null until setupLocalDataProvider is called, so subclasses must check it before use.
     */
    protected BaseLocalDataProvider<T> mLocalDataProvider;
    protected Thread mThread;

    public interface BaseDataViewActions<T> {
        void setupLocalDataProvider(BaseLocalDataProvider<T> localDataProvider);
    }

    /**
     * Method called when we want to provide a local data provider for this data provider.
     * @param localDataProvider: A local data provider type that will be used for this data provider.
     */
    public void setupLocalDataProvider(BaseLocalDataProvider<T> localDataProvider) {
        mLocalDataProvider = localDataProvider;
    }

    /**
     * Method called when we want to unset the local data provider for this data provider.
     */
    public void unsetLocalDataProvider() {
        mLocalDataProvider = null;
    }

    /**
     * Clears all local data stored.
     */
    public void deleteAllData() {
        // Does nothing when no local provider is set.
        if(mLocalDataProvider != null) {
            mLocalDataProvider.deleteAllData();
        }
    }
}
