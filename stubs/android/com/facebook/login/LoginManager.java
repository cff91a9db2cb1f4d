// Stand-in for the Facebook SDK's login manager. A login never succeeds here, so no session is
// ever held and logging out leaves nothing behind.
package com.facebook.login;

public class LoginManager {

    private static LoginManager sInstance;

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (sInstance == null) {
            sInstance = new LoginManager();
        }
        return sInstance;
    }

    public void logOut() {
    }
}
