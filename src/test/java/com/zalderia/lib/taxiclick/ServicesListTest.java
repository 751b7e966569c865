/*
 * Tests of the stored services list and of ServiceDetail. Services are written through Dades.db()
 * before ServicesList is built. Row texts show "street, number (town)" for origin and destination
 * and the pickup time as yyyy/MM/dd HH:mm. The tests check the row order, the icon, buttons and
 * state text for each state code, cancelling, and the follow and new booking actions that lead
 * back to the map. Detail screens are built from the intent the list started for result, and torna
 * hands their result back to the list.
 */
package com.zalderia.lib.taxiclick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalderia.lib.taxiclick.adapter.ServicesListAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ServicesListTest {

	/**
	 * Origin Carrer Major, destination Passeig de Gràcia, pickup at JULIOL_1.
	 */
	private static final String SERVEI = Dades.servei(Dades.CALLE_MAJOR, Dades.CALLE_GRACIA, Dades.JULIOL_1);

	private static ListView llista(ServicesList serveis) {
		return (ListView) serveis.findViewById(R.id.serviceslist);
	}

	private static String text(View vista, int id) {
		return ((TextView) vista.findViewById(id)).getText().toString();
	}

	/** Taps the row and opens the detail that the list starts. */
	private static ServiceDetail detall(ServicesList serveis, int fila) {
		shadowOf(llista(serveis)).performItemClick(fila);
		// The detail is built from the intent the list passed to startActivityForResult.
		return Robolectric.buildActivity(ServiceDetail.class, shadowOf(serveis).getNextStartedActivityForResult().intent).setup().get();
	}

	private static void torna(ServicesList serveis, ServiceDetail detall) {
		// receiveResult must be given the same intent that started the detail, which is the
		// detail's own getIntent().
		shadowOf(serveis).receiveResult(detall.getIntent(), shadowOf(detall).getResultCode(), shadowOf(detall).getResultIntent());
	}

	@Test
	public void serveiGuardatEsMostraALaLlistaIAlDetall() {
		Dades.db().crearServei("7", SERVEI, "951");
		ServicesList serveis = Robolectric.buildActivity(ServicesList.class).setup().get();
		// A null convertView makes the adapter build a fresh row.
		View fila = llista(serveis).getAdapter().getView(0, null, llista(serveis));
		assertEquals("Carrer Major, 5 (Sant Cugat del Vallès)", text(fila, R.id.addr_org));
		assertEquals("Passeig de Gràcia, 10 (Barcelona)", text(fila, R.id.addr_dst));
		assertEquals("2026/07/01 08:30", text(fila, R.id.dataServei));

		ServiceDetail detall = detall(serveis, 0);
		assertEquals("7", detall.getIntent().getStringExtra("SERVICE_ID"));
		assertEquals("Carrer Major, 5 (Sant Cugat del Vallès)", text(detall.getWindow().getDecorView(), R.id.servicio_origen));
		assertEquals("2026/07/01 08:30", text(detall.getWindow().getDecorView(), R.id.servicio_data));
		// The state text is the string resource whose name is c followed by the state code.
		assertEquals(detall.getString(R.string.c951), text(detall.getWindow().getDecorView(), R.id.servicio_estat));
	}

	@Test
	public void laLlistaVaPerEstatIDesprésPerData() {
		// Worked order: rows b and c have state 951 and sort before a, which has 955. Within 951,
		// c (JULIOL_1) comes before b (JULIOL_2), giving "cba". So rows go by ascending state,
		// then by ascending pickup time.
		Dades.db().crearServei("a", Dades.servei(Dades.CALLE_MAJOR, "\"\"", Dades.JULIOL_1), "955");
		Dades.db().crearServei("b", Dades.servei(Dades.CALLE_MAJOR, "\"\"", Dades.JULIOL_2), "951");
		Dades.db().crearServei("c", Dades.servei(Dades.CALLE_MAJOR, "\"\"", Dades.JULIOL_1), "951");
		ServicesListAdapter files = (ServicesListAdapter) llista(Robolectric.buildActivity(ServicesList.class).setup().get()).getAdapter();
		String ordre = "";
		for (int i = 0; i < files.getCount(); i++) {
			ordre += files.getServei(i).get("ID");
		}
		assertEquals("cba", ordre);
	}

	@Test
	public void iconaEstatIBotonsSegonsLEstat() {
		// Each service uses its state code as its ID. Since all have the same date and the codes
		// are listed in ascending order, row i holds estats[i].
		String[] estats = {"947", "949", "950", "951", "952", "955", "956"};
		int[] icones = {R.drawable.llistat_estado5, R.drawable.llistat_estado4, R.drawable.llistat_estado, R.drawable.llistat_estado2,
				R.drawable.llistat_estado4, R.drawable.llistat_estado3, R.drawable.close_icon_white};
		//visibles: seguir, cancelar, reservar
		String[] botons = {"SSN", "SSN", "SSN", "NSN", "SSN", "NNS", "NNS"};
		for (String estat : estats) {
			Dades.db().crearServei(estat, SERVEI, estat);
		}
		ServicesList serveis = Robolectric.buildActivity(ServicesList.class).setup().get();
		for (int i = 0; i < estats.length; i++) {
			ImageView icona = (ImageView) llista(serveis).getAdapter().getView(i, null, llista(serveis)).findViewById(R.id.estado_icon);
			assertEquals(estats[i], icones[i], shadowOf(icona.getDrawable()).getCreatedFromResId());

			ServiceDetail detall = detall(serveis, i);
			String visibles = "";
			for (int boto : new int[] {R.id.btn_seguir, R.id.btn_cancelar, R.id.btn_reservar}) {
				visibles += detall.findViewById(boto).getVisibility() == View.VISIBLE ? "S" : "N";
			}
			assertEquals(estats[i], botons[i], visibles);
			// getIdentifier returns 0 when there is no string named c plus the code, and then the
			// state text must be empty.
			int textEstat = detall.getResources().getIdentifier("c" + estats[i], "string", detall.getPackageName());
			assertEquals(estats[i], textEstat > 0 ? detall.getString(textEstat) : "", text(detall.getWindow().getDecorView(), R.id.servicio_estat));
		}
	}

	@Test
	public void anullarMarca955IGuardaComAMoltMaxServices() {
		// Five cancelled services plus one active service, d. Since 951 sorts before 955, row 0 is
		// d.
		for (int i = 1; i <= 5; i++) {
			Dades.db().crearServei("c" + i, SERVEI, "955");
		}
		Dades.db().crearServei("d", SERVEI, "951");
		ServicesList serveis = Robolectric.buildActivity(ServicesList.class).setup().get();
		ServiceDetail detall = detall(serveis, 0);
		detall.findViewById(R.id.btn_cancelar).performClick();
		AlertDialog confirma = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(detall.getString(R.string.ConfirmAnularServei), shadowOf(confirma).getMessage().toString());
		confirma.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The test idles the looper so the work posted by the confirm button runs before the
		// result code is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ServicesList.CANCELA_SERVEI, shadowOf(detall).getResultCode());
		torna(serveis, detall);

		// The test reads the database only after the result has been handed to the list. With six
		// services now in state 955, it expects five to remain, with d kept and c1, the first one
		// written, gone.
		ArrayList<HashMap<String, String>> guardats = Dades.db().getServices();
		assertEquals(5, guardats.size());
		String ids = "";
		for (HashMap<String, String> servei : guardats) {
			assertEquals("955", servei.get("ESTAT"));
			ids += servei.get("ID");
		}
		assertTrue(ids, ids.contains("d") && !ids.contains("c1"));
		// The list shown must also have five rows.
		assertEquals(5, llista(serveis).getAdapter().getCount());
	}

	@Test
	public void seguimentINovaReservaTornenAlMapa() {
		// State 949 shows the follow button.
		Dades.db().crearServei("7", SERVEI, "949");
		MapsActivity mapa = Robolectric.buildActivity(MapsActivity.class).setup().get();
		Dades.boto(mapa, R.string.Servicios).performClick();
		Intent peticio = shadowOf(mapa).getNextStartedActivity();
		ServicesList serveis = Robolectric.buildActivity(ServicesList.class, peticio).setup().get();
		ServiceDetail detall = detall(serveis, 0);
		detall.findViewById(R.id.btn_seguir).performClick();
		torna(serveis, detall);
		// Following closes the list as well, so its result can go on to the map.
		assertTrue(serveis.isFinishing());
		shadowOf(mapa).receiveResult(peticio, shadowOf(serveis).getResultCode(), shadowOf(serveis).getResultIntent());
		// The map label shows the service's origin street and number, without the town.
		assertEquals("Carrer Major, 5", ((TextView) mapa.findViewById(R.id.addressLabel)).getText().toString());

		Dades.boto(mapa, R.string.Servicios).performClick();
		peticio = shadowOf(mapa).getNextStartedActivity();
		serveis = Robolectric.buildActivity(ServicesList.class, peticio).setup().get();
		detall = detall(serveis, 0);
		// novaReserva is called directly with a null view.
		detall.novaReserva(null);
		torna(serveis, detall);
		shadowOf(mapa).receiveResult(peticio, shadowOf(serveis).getResultCode(), shadowOf(serveis).getResultIntent());
		Intent cerca = shadowOf(mapa).getNextStartedActivity();
		assertEquals(AddressView.class.getName(), cerca.getComponent().getClassName());
		// The map then opens the address search in the service's origin town.
		assertEquals("08205", cerca.getStringExtra("ctc"));
	}
}
