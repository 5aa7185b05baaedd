/*
 * Stand-in for the Facebook SDK's callback manager (Facebook sign-in can't be had here). No
 * Facebook activity is ever started, so no result is ever handled.
 */
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    // Always false, whereas the SDK's manager returns true for results of its own
                    // requests.
                    return false;
                }
            };
        }
    }
}
