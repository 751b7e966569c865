/*
 * Tests what a broadcast to AlarmReceiver leads to. The broadcast carries a service ID, that
 * service's JSON and ALARM_SERVICE, and exactly one notification must follow. When ESTAT_APP is
 * not set, the receiver opens PopupAvisReserva at once, and the notification's intent opens it
 * again. With ESTAT_APP set to 2, nothing is started at once, and the notification opens
 * MapsActivity. MapsActivity then starts ServiceDetail for the stored service, and the detail's
 * result goes back to the map.
 */
package com.zalderia.lib.taxiclick.broadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.zalderia.lib.taxiclick.MapsActivity;
import com.zalderia.lib.taxiclick.PopupAvisReserva;
import com.zalderia.lib.taxiclick.R;
import com.zalderia.lib.taxiclick.ServiceDetail;
import com.zalderia.lib.taxiclick.sqlite.ServicesDB;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {

	/**
	 * The pickup time is the same instant as Dades.JULIOL_1, and the destination is empty.
	 */
	private static final String SERVEI = "[{\"Calle\":{\"NombreCalle\":\"Carrer Major\",\"NumeroCalle\":\"5\",\"NombrePoblacion\":\"Sant Cugat del Vallès\",\"ctc\":\"08205\",\"ctryc\":\"ESP\",\"Lat\":\"41.4722\",\"Lng\":\"2.0843\"},"
			+ "\"Destino\":\"\",\"FechaRecogida\":\"/Date(1782887400000)/\"}]";

	private final Application app = RuntimeEnvironment.getApplication();
	private MapsActivity mapa;
	private Intent peticio;

	private Notification alarma() {
		// The broadcast names the receiver class, and idling the looper delivers it.
		app.sendBroadcast(new Intent(app, AlarmReceiver.class).putExtra("SERVICE_ID", "7").putExtra("JSONDATA", SERVEI).putExtra("ALARM_SERVICE", "1"));
		shadowOf(Looper.getMainLooper()).idle();
		List<Notification> avisos = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		assertEquals(1, avisos.size());
		return avisos.get(0);
	}

	@Test
	public void alarmaObreElPopupDeLaPrereservaINotifica() {
		// getSavedIntent gives the intent held by the notification's PendingIntent, which is the
		// screen a tap would open.
		Intent toc = shadowOf(alarma().contentIntent).getSavedIntent();
		// The receiver has already started the popup itself.
		Intent popup = shadowOf(app).getNextStartedActivity();
		assertEquals("7", popup.getStringExtra("SERVICE_ID"));
		//el popup s'obre tot seguit i tornant a tocar la notificacio
		for (Intent obre : new Intent[] {popup, toc}) {
			assertEquals(PopupAvisReserva.class.getName(), obre.getComponent().getClassName());
			PopupAvisReserva avis = Robolectric.buildActivity(PopupAvisReserva.class, obre).setup().get();
			assertEquals("Carrer Major, 5 (Sant Cugat del Vallès)", ((TextView) avis.findViewById(R.id.servicio_origen)).getText().toString());
			// tancar is called directly with a null view.
			avis.tancar(null);
			assertTrue(avis.isFinishing());
		}
	}

	/** With the app in use, opens the notification's main screen and the service's detail that it starts. */
	private ServiceDetail detallDeLaNotificacio() {
		// commit writes the setting synchronously, before the broadcast is sent.
		app.getSharedPreferences(app.getString(R.string.settingsID), Context.MODE_PRIVATE).edit().putInt("ESTAT_APP", 2).commit();
		new ServicesDB(app, app.getString(R.string.databaseServicesName)).crearServei("7", SERVEI, "949");
		Intent obre = shadowOf(alarma().contentIntent).getSavedIntent();
		// With the app in use, the receiver starts nothing by itself.
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals(MapsActivity.class.getName(), obre.getComponent().getClassName());

		mapa = Robolectric.buildActivity(MapsActivity.class, obre).setup().get();
		// Building the map from the notification's intent makes it start ServiceDetail for result,
		// passing the stored state in ESTAT.
		peticio = shadowOf(mapa).getNextStartedActivityForResult().intent;
		assertEquals(ServiceDetail.class.getName(), peticio.getComponent().getClassName());
		assertEquals("949", peticio.getStringExtra("ESTAT"));
		return Robolectric.buildActivity(ServiceDetail.class, peticio).setup().get();
	}

	private void torna(ServiceDetail servei) {
		// The result is handed back with the same intent the map used to start the detail.
		shadowOf(mapa).receiveResult(peticio, shadowOf(servei).getResultCode(), shadowOf(servei).getResultIntent());
	}

	@Test
	public void ambLAppEnCursLaNotificacioObreElDetallDelServei() {
		ServiceDetail servei = detallDeLaNotificacio();
		assertEquals(app.getString(R.string.c949), ((TextView) servei.findViewById(R.id.servicio_estat)).getText().toString());
		servei.findViewById(R.id.btn_cancelar).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		torna(servei);
		// Confirming the cancel and passing the result to the map leaves the service stored with
		// state 955.
		assertEquals("955", new ServicesDB(app, app.getString(R.string.databaseServicesName)).getServices().get(0).get("ESTAT"));
	}

	@Test
	public void seguimentDelDetallDeLaNotificacioEsElPuntDeRecollida() {
		ServiceDetail servei = detallDeLaNotificacio();
		servei.findViewById(R.id.btn_seguir).performClick();
		torna(servei);
		// Following sets the map's pickup label to the service's origin street and number.
		assertEquals("Carrer Major, 5", ((TextView) mapa.findViewById(R.id.addressLabel)).getText().toString());
	}
}
