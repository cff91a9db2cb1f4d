/*
 * Turns incoming GCM push messages into system notifications that reopen MainActivity for the
 * order concerned. onMessageReceived reads the data bundle's string fields, parses the numeric
 * ones and hands them with the alert text to sendNotification. sendNotification builds a
 * PendingIntent and a high-priority notification, both keyed by the order ID. If any field cannot
 * be parsed, no notification is shown; the error is only logged.
 */
package com.jalnetro.jalnetro.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GcmListenerService;
import com.jalnetro.jalnetro.R;
import com.jalnetro.jalnetro.activity.MainActivity;
import com.jalnetro.jalnetro.other.IWLogs;

public class IwaiterGcmListenerService extends GcmListenerService {

	private static final String TAG = "IwaiterGcmListenerService";
	
	private static final int ACTION_ACCEPTED = 1;
	private static final int ACTION_DELAYED	 = 2;
	private static final int ACTION_REJECTED = 3;
	
	@Override
	public void onMessageReceived(String from, Bundle data) {
		// A missing key gives null, and Integer.parseInt(null) throws NumberFormatException, so
		// any absent numeric field lands in the catch below.
		try {
			/*
			 * server sends the fields orderId, msgId, restauranId, action
			 * and alert as strings
			 */
			int orderId  		= Integer.parseInt(data.getString("orderId"));
			int msgId	 		= Integer.parseInt(data.getString("msgId"));
			// The key is spelled "restauranId" to match what the server sends, so it must not be
			// corrected here alone.
			int restaurantId 	= Integer.parseInt(data.getString("restauranId"));
			int action			= Integer.parseInt(data.getString("action"));
			String message 		= data.getString("alert");

			sendNotification(message,orderId,restaurantId,action);
		} catch (Exception e) {
			e.printStackTrace();
			IWLogs.e(TAG, "Could not parse GCM message: " + e.toString());
		}
	}    
	
	/**
	 * Create and show a simple notification containing the received GCM message.
	 *
	 * @param msg GCM message received.
	 *  
	 */
	private void sendNotification(String msg,int orderId,int restaurantId, int action) {
		NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		
		Intent notificationIntent = new Intent(this, MainActivity.class);
		// CLEAR_TOP removes activities above an existing MainActivity; SINGLE_TOP then hands it
		// this intent through onNewIntent instead of creating a second instance.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		notificationIntent.putExtra(MainActivity.EXTRA_DELAYED_ORDER_ID, orderId);
		notificationIntent.putExtra(MainActivity.EXTRA_DELAYED_RESTAURANT_ID, restaurantId);
		
		// The order ID is the request code, so FLAG_CANCEL_CURRENT replaces only the PendingIntent of
		// an earlier notification for the same order; those of other orders keep working.
		PendingIntent contentIntent = PendingIntent.getActivity(this, orderId, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		
		// With auto-cancel, tapping the notification also dismisses it.
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
    		.setAutoCancel(true)
	    	.setSmallIcon(R.drawable.ic_launcher)
			.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher))	
			.setContentTitle(getString(R.string.app_name)	)
			.setPriority(Notification.PRIORITY_HIGH);
		
		switch(action) {
			case ACTION_ACCEPTED:
				msg = msg;
				break;
			case ACTION_REJECTED:
				msg = msg;
				break;
			case ACTION_DELAYED:
				msg = msg;
				break;
		}
		
		mBuilder.setContentText(msg);
		mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(msg));
		mBuilder.setContentIntent(contentIntent);

		Notification notification = mBuilder.build();
		// The defaults are OR-ed in after build(), which keeps any defaults the builder already
		// set while adding vibration and sound.
		notification.defaults |= Notification.DEFAULT_VIBRATE;
		notification.defaults |= Notification.DEFAULT_SOUND;
		
		// Using orderId as the notification ID means a new message for the same order replaces the
		// shown one, while different orders appear side by side.
		notificationManager.notify(orderId, notification);
	}		
	
}
