/*
 * Handles a scheduled reservation alarm by reading the saved ESTAT_APP state. Unless that state is
 * 2, it opens the PopupAvisReserva screen at once and posts a notification that reopens the popup.
 * When it is 2, the notification instead reopens MapsActivity with the alarm's service extras.
 * Both paths post under the same notification id, so a newer alarm replaces the previous
 * notification.
 */
package com.zalderia.lib.taxiclick.broadcast;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.zalderia.lib.taxiclick.MapsActivity;
import com.zalderia.lib.taxiclick.PopupAvisReserva;
import com.zalderia.lib.taxiclick.R;

public class AlarmReceiver extends BroadcastReceiver {

	private NotificationManager mNotificationManager;
	private int NOTIFICATION = 1;

	@Override
	public void onReceive(Context context, Intent intent) {

		try {

			// Create a notification
			
			SharedPreferences settings = context.getSharedPreferences(
					context.getResources().getString(R.string.settingsID),
					Context.MODE_PRIVATE);

			int estat_app = settings.getInt("ESTAT_APP",
					0);
			Log.d("AlarmReceiver","ALARMA****************************************************:"+estat_app);

			Bundle bundle = intent.getExtras();
			String pendent = "Fes clic per veure l'estat de la reserva";

			// A missing ESTAT_APP reads as 0, which takes this popup branch.
			if (estat_app != 2) {
				// Popup Prereserva
				Intent popupIntent = new Intent(context,
						PopupAvisReserva.class);
				popupIntent.putExtras(bundle);
				// A receiver's Context is not an Activity, so the popup has to start in a new
				// task.
				popupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(popupIntent);
				pendent = "Prereseva en curs";
				showNotification(pendent, context, bundle, false);
			} else {
				showNotification(pendent, context, bundle, true);
			}

		} catch (Exception e) {
			Toast.makeText(
					context,
					"There was an error somewhere, but we still received an alarm",
					Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}

	}

	private void showNotification(String pendent, Context context,
			Bundle sender, boolean notificationBd) {
		try {

		mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// Set the icon, scrolling text and timestamp
		Notification notifyDetails = new Notification(
				R.drawable.ic_launcher, "Prereserva en curs",
				System.currentTimeMillis());
		Intent intentDo;

		// This path copies only the three named extras, while the popup path forwards the whole
		// bundle.
		if (notificationBd) {
			intentDo = new Intent(context, MapsActivity.class);
			intentDo.setAction(Intent.ACTION_MAIN);
			intentDo.addCategory(Intent.CATEGORY_LAUNCHER);
			
			intentDo.putExtra("ALARM_SERVICE", sender.getString("ALARM_SERVICE"));
			intentDo.putExtra("SERVICE_ID", sender.getString("SERVICE_ID"));
			intentDo.putExtra("JSONDATA", sender.getString("JSONDATA"));
			
			// CLEAR_TOP brings an existing MapsActivity to the front and drops the activities
			// above it, instead of stacking a new copy.
			intentDo.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			
		} else {
			intentDo = new Intent(context, PopupAvisReserva.class);
			intentDo.putExtras(sender);
		}

		// Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier pending intent for this
		// target, so a tap delivers this alarm's extras.
		PendingIntent myIntent = PendingIntent.getActivity(context, 0, intentDo, PendingIntent.FLAG_CANCEL_CURRENT);

		notifyDetails.setLatestEventInfo(context, pendent, pendent,
				myIntent);
		// AUTO_CANCEL removes the notification once it is tapped.
		notifyDetails.flags |= Notification.FLAG_AUTO_CANCEL;
		notifyDetails.sound = RingtoneManager
				.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		// Send the notification.
		mNotificationManager.notify(NOTIFICATION, notifyDetails);

		Log.i(getClass().getSimpleName(), "Sucessfully Changed Time");

		} catch (Exception e){
			Log.e("AlarmReceiver","Error handleNotification:",e);
		}

	}

}
