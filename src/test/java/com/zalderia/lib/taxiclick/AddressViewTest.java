/*
 * Robolectric tests of the address search screen against the local street service, which setUp
 * starts and tearDown stops. Each search is opened as a user would open it: cerca clicks the
 * origin button on MapsActivity and builds AddressView from the intent that was started. Each test
 * then types into a field and advances the main looper by 1000 ms or 1700 ms of simulated time.
 * After that it waits for the screen's answer, reading either its fields or, once it finishes, its
 * result intent.
 */
package com.zalderia.lib.taxiclick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AddressViewTest {

	private HttpServer servei;
	private MapsActivity mapa;

	@Before
	public void setUp() throws Exception {
		servei = Dades.serveiCarrers();
		mapa = Robolectric.buildActivity(MapsActivity.class).setup().get();
	}

	@After
	public void tearDown() {
		servei.stop(0);
	}

	/** The address search as the main screen opens it, in the town given by its ctc (none: null). */
	private AddressView cerca(String ctc) {
		Dades.boto(mapa, R.string.Adreca_origen).performClick();
		// The town code given here replaces whatever the main screen put on the intent. Passing
		// null stores a null extra.
		Intent peticio = shadowOf(mapa).getNextStartedActivity().putExtra("ctc", ctc);
		return Robolectric.buildActivity(AddressView.class, peticio).setup().get();
	}

	private static void escriu(AutoCompleteTextView camp, String text, long retard) {
		camp.setText(text);
		// idleFor moves the looper's clock forward, so messages posted with delays up to that time
		// are run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(retard));
	}

	private static Intent resultat(AddressView cerca) throws InterruptedException {
		// Fails if the screen has not finished within Dades.espera's bound, or if it finished
		// without RESULT_OK.
		Dades.espera(cerca::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(cerca).getResultCode());
		return shadowOf(cerca).getResultIntent();
	}

	@Test
	public void poblacioTriadaDeLaLlistaICarrerAmbNumero() throws Exception {
		//el punt de recollida anterior es a Sant Cugat
		Dades.boto(mapa, R.string.Adreca_origen).performClick();
		// Hands the map a previous pickup in Sant Cugat, so the next search opens with that town.
		shadowOf(mapa).receiveResult(shadowOf(mapa).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra("ctc", "08205").putExtra("NombrePoblacion", "Sant Cugat del Vallès"));
		AddressView cerca = cerca("08205");
		escriu(cerca.cityView, "Sant", 1000);
		// The test expects exactly two towns to match "Sant" and picks the second. Choosing it
		// changes the town code, so the result carries 08200 rather than the 08205 the search
		// opened with.
		Dades.espera(() -> cerca.cityList.size() == 2);
		assertEquals("Sant Boi de Llobregat", cerca.city_adapter.getItem(1));
		// Calls the listener directly with null views, at position 1 and id 1, as a tap on the
		// second row would.
		cerca.cityView.getOnItemClickListener().onItemClick(null, null, 1, 1);
		assertEquals("Sant Boi de Llobregat", cerca.cityView.getText().toString());

		// In "Major, 12" the number after the comma becomes NumeroCalle "12". The label joins the
		// street name from the service with that number.
		escriu(cerca.addressView, "Major, 12", 1700);
		Intent carrer = resultat(cerca);
		assertEquals("Carrer Major, 12", carrer.getStringExtra("label"));
		assertEquals("Sant Boi de Llobregat", carrer.getStringExtra("NombrePoblacion"));
		assertEquals("08200", carrer.getStringExtra("ctc"));
		assertEquals("12", carrer.getStringExtra("NumeroCalle"));
		assertEquals("41.3440", carrer.getStringExtra("Lat"));
	}

	@Test
	public void unaSolaPoblacioEsPrenTotSeguit() throws Exception {
		AddressView cerca = cerca(null);
		escriu(cerca.cityView, "Terrassa", 1000);
		// When only one town matches, the screen takes it at once: it sets ctc and ctryc and
		// leaves cityList empty.
		Dades.espera(() -> "08279".equals(cerca.ctc));
		assertEquals("ESP", cerca.ctryc);
		assertTrue(cerca.cityList.isEmpty());
	}

	@Test
	public void carrerSenseNumeroEsTornaABuscarAmbNumero() throws Exception {
		AddressView cerca = cerca("08187");
		escriu(cerca.addressView, "Rambla", 1700);
		Intent carrer = resultat(cerca);
		// A street typed without a number comes back with number 1.
		assertEquals("Rambla, 1", carrer.getStringExtra("label"));
		assertEquals("1", carrer.getStringExtra("NumeroCalle"));
	}

	@Test
	public void elNumeroEsLlegeixDavantDarreraIDespresDeLaComa() throws Exception {
		// All three spellings must give the street Rambla with number 5. A new screen is built for
		// each spelling because the previous one has finished, and escrit labels the failing case.
		for (String escrit : new String[] {"Rambla 5", "5 Rambla", "Rambla, 5"}) {
			AddressView cerca = cerca("08187");
			escriu(cerca.addressView, escrit, 1700);
			assertEquals(escrit, "Rambla, 5", resultat(cerca).getStringExtra("label"));
		}
	}

	@Test
	public void unErrorDelServeiAvisaIUnServeiAturatDeixaLaPantallaUsable() throws Exception {
		// The stub answers 404 for any path other than its own, so every request from this screen
		// now gets an error reply.
		MapsActivity.URL_SERVICE = MapsActivity.URL_SERVICE + "/desconegut";
		AddressView cerca = cerca("08187");
		escriu(cerca.addressView, "Rambla", 1700);
		Dades.espera(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog avis = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(cerca.getString(R.string.Error_retrieving_data), shadowOf(avis).getMessage().toString());
		avis.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		// With the server stopped, the connection itself fails. The test expects no new dialog,
		// the loading indicator hidden and the screen still open.
		servei.stop(0);
		escriu(cerca.addressView, "Rambla del", 1700);
		Dades.espera(() -> cerca.loadingAdr.getVisibility() == View.INVISIBLE);
		assertEquals(avis, ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(cerca.isFinishing());
		// The test requires that no log line contains "Password=".
		for (ShadowLog.LogItem linia : ShadowLog.getLogs()) {
			assertFalse(linia.msg, linia.msg.contains("Password="));
		}
	}

	@Test
	public void lesAdrecesDelsServeisGuardatsSurtenUnCop() throws Exception {
		// Both stored services have Carrer Major as origin, and only the first has a destination,
		// Passeig de Gràcia. That makes three addresses, two of them equal, and the test expects
		// them to give two rows.
		Dades.db().crearServei("1", Dades.servei(Dades.CALLE_MAJOR, Dades.CALLE_GRACIA, Dades.JULIOL_1), "951");
		Dades.db().crearServei("2", Dades.servei(Dades.CALLE_MAJOR, "\"\"", Dades.JULIOL_2), "955");
		AddressView cerca = cerca(null);
		ListView anteriors = (ListView) cerca.findViewById(R.id.serviceslistAutocomplete);
		assertEquals(2, anteriors.getAdapter().getCount());

		shadowOf(anteriors).performItemClick(0);
		assertEquals("Carrer Major, 5", resultat(cerca).getStringExtra("label"));
	}
}
