// Stand-in for the Facebook SDK's callback manager. No Facebook screen is ever started, so no
// activity result belongs to it.
package com.facebook;

import android.content.Intent;

public class CallbackManager {

    public static class Factory {

        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    /**
     * @return whether the result was Facebook's; never, since no Facebook screen is started
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
