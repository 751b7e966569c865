package com.zalderia.lib.taxiclick.broadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {

	private static final String SERVEI = "[{\"Calle\":{\"NombreCalle\":\"Carrer Major\",\"NumeroCalle\":\"5\",\"NombrePoblacion\":\"Sant Cugat del Vallès\",\"ctryc\":\"ESP\"},"
			+ "\"Destino\":\"\",\"FechaRecogida\":\"/Date(1782887400000)/\"}]";

	private final Application app = RuntimeEnvironment.getApplication();

	private Notification alarma() {
		app.sendBroadcast(new Intent(app, AlarmReceiver.class).putExtra("SERVICE_ID", "7").putExtra("JSONDATA", SERVEI).putExtra("ALARM_SERVICE", "1"));
		shadowOf(Looper.getMainLooper()).idle();
		List<Notification> avisos = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		assertEquals(1, avisos.size());
		return avisos.get(0);
	}

	@Test
	public void alarmaObreElPopupDeLaPrereservaINotifica() {
		alarma();
		Intent popup = shadowOf(app).getNextStartedActivity();
		assertEquals(PopupAvisReserva.class.getName(), popup.getComponent().getClassName());
		assertEquals("7", popup.getStringExtra("SERVICE_ID"));
		PopupAvisReserva avis = Robolectric.buildActivity(PopupAvisReserva.class, popup).setup().get();
		assertEquals("Carrer Major, 5 (Sant Cugat del Vallès)", ((TextView) avis.findViewById(R.id.servicio_origen)).getText().toString());
		avis.tancar(null);
		assertTrue(avis.isFinishing());
	}

	@Test
	public void ambLAppEnCursLaNotificacioObreElDetallDelServei() {
		app.getSharedPreferences(app.getString(R.string.settingsID), Context.MODE_PRIVATE).edit().putInt("ESTAT_APP", 2).commit();
		new ServicesDB(app, app.getString(R.string.databaseServicesName)).crearServei("7", SERVEI, "949");
		Intent obre = shadowOf(alarma().contentIntent).getSavedIntent();
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals(MapsActivity.class.getName(), obre.getComponent().getClassName());

		MapsActivity mapa = Robolectric.buildActivity(MapsActivity.class, obre).setup().get();
		Intent detall = shadowOf(mapa).getNextStartedActivity();
		assertEquals(ServiceDetail.class.getName(), detall.getComponent().getClassName());
		assertEquals("949", detall.getStringExtra("ESTAT"));
		ServiceDetail servei = Robolectric.buildActivity(ServiceDetail.class, detall).setup().get();
		assertEquals(app.getString(R.string.c949), ((TextView) servei.findViewById(R.id.servicio_estat)).getText().toString());
	}
}
