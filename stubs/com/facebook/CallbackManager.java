// Stand-in for com.facebook.CallbackManager (the Facebook SDK is not served by any registry here):
// hands the login answer that reaches a fragment's onActivityResult to the registered callback.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {

        public static CallbackManager create() {
            return new CallbackManagerImpl();
        }
    }
}
