/*
 * Checks that a request to a port with nothing listening brings up the connection-error dialog. It
 * then starts a server on that same port and taps the dialog's Retry. The test passes once the
 * resent request fills the restaurant list with two rows.
 */
package com.jalnetro.jalnetro;

import android.app.AlertDialog;

import com.jalnetro.jalnetro.activity.MainActivity;
import com.jalnetro.server.OrderingServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;

/** A server that does not answer gives the connection dialog; Retry sends the request again. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {

    @Test
    public void noAnswerGivesDialogAndRetrySendsAgain() throws Exception {
        int port;
        // Port 0 lets the system pick a free port; closing the socket at once leaves that port
        // unbound, so the app's first requests are refused.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        MainActivity activity = AppHost.launchApp("http://127.0.0.1:" + port + "/api/");
        AppHost.waitFor(() -> AppHost.connectionDialog() != null);
        AlertDialog dialog = AppHost.connectionDialog();
        // The server starts only after the dialog is showing, so just the retried request can
        // reach it.
        OrderingServer server = OrderingServer.start(port);
        try {
            // Retry sits on the dialog's negative button.
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            AppHost.waitFor(() -> AppHost.findAll(AppHost.root(activity), R.id.restaurants_list_row_title_tv).size() == 2);
        } finally {
            server.stop();
        }
    }
}
