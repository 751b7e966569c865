/*
 * Robolectric tests of the main map screen, built from the package's launcher intent with the stub
 * street service running. They check that each button starts its own screen. They check that an
 * address chosen in AddressView becomes the pickup label and is passed into the next search. They
 * also check that touching the map asks the service for the street at the point, only when a
 * pickup exists and only after the touch ends.
 */
package com.zalderia.lib.taxiclick;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.zalderia.lib.taxiclick.custom.RequerimentsActivity;
import com.zalderia.lib.taxiclick.help.HelpMapActivity;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MapsActivityTest {

	private HttpServer servei;
	private MapsActivity mapa;

	@Before
	public void setUp() throws Exception {
		servei = Dades.serveiCarrers();
		Context context = RuntimeEnvironment.getApplication();
		mapa = Robolectric.buildActivity(MapsActivity.class,
				context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())).setup().get();
	}

	@After
	public void tearDown() {
		servei.stop(0);
	}

	private TextView etiqueta() {
		return (TextView) mapa.findViewById(R.id.addressLabel);
	}

	@Test
	public void cadaBotoObreLaSevaPantalla() {
		int[] botons = {R.string.Adreca_origen, R.string.Servicios, R.string.Requeriments_especials, R.string.Informacio};
		Class<?>[] pantalles = {AddressView.class, ServicesList.class, RequerimentsActivity.class, HelpMapActivity.class};
		for (int i = 0; i < botons.length; i++) {
			Dades.boto(mapa, botons[i]).performClick();
			// getNextStartedActivity removes the intent it returns, so each round sees the
			// activity started by its own button.
			assertEquals(pantalles[i].getName(), shadowOf(mapa).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void adrecaTriadaALaCercaEsElPuntDeRecollida() throws Exception {
		Dades.boto(mapa, R.string.Adreca_origen).performClick();
		Intent peticio = shadowOf(mapa).getNextStartedActivity();
		AddressView cerca = Robolectric.buildActivity(AddressView.class, peticio).setup().get();
		cerca.cityView.setText("Sabadell");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		// The test waits until the town answer has set ctc before typing the street.
		Dades.espera(() -> "08187".equals(cerca.ctc));
		cerca.addressView.setText("Rambla 3");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1700));
		Dades.espera(cerca::isFinishing);

		// The test hands AddressView's result to the map itself, passing the same intent that
		// started the search.
		shadowOf(mapa).receiveResult(peticio, shadowOf(cerca).getResultCode(), shadowOf(cerca).getResultIntent());
		assertEquals("Rambla, 3", etiqueta().getText().toString());
		Dades.boto(mapa, R.string.Adreca_origen).performClick();
		Intent seguent = shadowOf(mapa).getNextStartedActivity();
		// The next search receives the chosen address under the keys addressLabel, lat and lon.
		// These differ from the Lat and Lng keys of AddressView's result.
		assertEquals("Rambla, 3", seguent.getStringExtra("addressLabel"));
		assertEquals("08187", seguent.getStringExtra("ctc"));
		assertEquals("Sabadell", seguent.getStringExtra("NombrePoblacion"));
		assertEquals("41.5460", seguent.getStringExtra("lat"));
		assertEquals("2.1070", seguent.getStringExtra("lon"));
	}

	private void toca(int accio) {
		// obtain takes downTime 0, eventTime 0, the action, x 10, y 10 and metaState 0.
		mapa.findViewById(R.id.mapview).dispatchTouchEvent(MotionEvent.obtain(0, 0, accio, 10, 10, 0));
	}

	/**
	 * Runs the looper for about half a second with no condition to wait for, so the test can then
	 * assert that nothing has changed.
	 */
	private void esperaSenseCanvis() throws InterruptedException {
		for (int i = 0; i < 50; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	@Test
	public void tocarElMapaBuscaElCarrerDelPunt() throws Exception {
		//sense punt de recollida no es pregunta res
		toca(MotionEvent.ACTION_DOWN);
		toca(MotionEvent.ACTION_UP);
		esperaSenseCanvis();
		// With no pickup set, the label keeps the Punt_recollida text.
		assertEquals(mapa.getString(R.string.Punt_recollida), etiqueta().getText().toString());

		Dades.boto(mapa, R.string.Adreca_origen).performClick();
		Intent triada = new Intent().putExtra("label", "Carrer Major, 5").putExtra("ctc", "08205").putExtra("ctryc", "ESP")
				.putExtra("NombrePoblacion", "Sant Cugat del Vallès").putExtra("Lat", "41.4791").putExtra("Lng", "2.0789");
		shadowOf(mapa).receiveResult(shadowOf(mapa).getNextStartedActivity(), Activity.RESULT_OK, triada);

		//la resposta que arriba mentre es toca el mapa es descarta
		toca(MotionEvent.ACTION_DOWN);
		toca(MotionEvent.ACTION_UP);
		// A second press starts before the test waits. The answer requested at the first release
		// is expected to arrive during this press and be dropped, leaving the label unchanged.
		toca(MotionEvent.ACTION_DOWN);
		esperaSenseCanvis();
		assertEquals("Carrer Major, 5", etiqueta().getText().toString());

		toca(MotionEvent.ACTION_UP);
		// After the final release, a new request is expected to set the label to the street name
		// at the touched point.
		Dades.espera(() -> etiqueta().getText().toString().equals("Rambla del Celler"));
	}
}
