/*
 * Static helpers used by the Robolectric tests. CALLE_MAJOR and CALLE_GRACIA are pickup addresses
 * with the same keys the stub service returns, and servei wraps them into the array that
 * ServicesDB.crearServei stores. db opens the app's services database, and serveiCarrers starts
 * the stub on the port and path of the urlTaxiclick resource. espera polls a condition while
 * running the main looper, and boto finds a view by its visible text.
 */
package com.zalderia.lib.taxiclick;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;

import com.sun.net.httpserver.HttpServer;
import com.zalderia.lib.taxiclick.sqlite.ServicesDB;

import java.io.IOException;
import java.net.URL;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import stubs.ServeiCarrers;

/** What the tests share: services as the booking stores them, the address service's replacement, waiting for its answer. */
final class Dades {

	static final String CALLE_MAJOR = "{\"NombreCalle\":\"Carrer Major\",\"NumeroCalle\":\"5\",\"NombrePoblacion\":\"Sant Cugat del Vallès\",\"ctc\":\"08205\",\"ctryc\":\"ESP\",\"IdCartCalle\":\"820501\",\"Lat\":\"41.4722\",\"Lng\":\"2.0843\"}";
	static final String CALLE_GRACIA = "{\"NombreCalle\":\"Passeig de Gràcia\",\"NumeroCalle\":\"10\",\"NombrePoblacion\":\"Barcelona\",\"ctc\":\"08019\",\"ctryc\":\"ESP\",\"IdCartCalle\":\"801901\",\"Lat\":\"41.3917\",\"Lng\":\"2.1649\"}";
	/** 2026/07/01 08:30 and 2026/07/02 08:30 in Madrid */
	static final long JULIOL_1 = 1782887400000L;
	static final long JULIOL_2 = 1782973800000L;

	static String servei(String calle, String desti, long data) {
		// desti is inserted as raw JSON, so a caller passes a quoted string or an object; "\"\""
		// gives an empty destination. data is milliseconds since the epoch, in the /Date(ms)/
		// form.
		return "[{\"Calle\":" + calle + ",\"Destino\":" + desti + ",\"FechaRecogida\":\"/Date(" + data + ")/\"}]";
	}

	static ServicesDB db() {
		Context context = RuntimeEnvironment.getApplication();
		// A new ServicesDB is opened on the same database name at each call. The tests rely on
		// rows written through one instance being read through another.
		return new ServicesDB(context, context.getString(R.string.databaseServicesName));
	}

	/** The replacement of the address service, where urlTaxiclick points. */
	static HttpServer serveiCarrers() throws IOException {
		URL url = new URL(RuntimeEnvironment.getApplication().getString(R.string.urlTaxiclick));
		// The data file path is resolved against the working directory of the test run.
		return ServeiCarrers.start(url.getPort(), url.getPath(), Paths.get("stubs/carrers.csv"));
	}

	/** Runs the main looper until the service's answer has been handled. */
	static void espera(BooleanSupplier fet) throws InterruptedException {
		// Runs at most 500 rounds of 10 ms, about five seconds of real time, idling the looper in
		// each round so that work posted to the main thread can run. The final assert fails the
		// test if the condition never became true.
		for (int i = 0; i < 500 && !fet.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(fet.getAsBoolean());
	}

	static View boto(Activity activity, int text) {
		ArrayList<View> botons = new ArrayList<View>();
		activity.getWindow().getDecorView().findViewsWithText(botons, activity.getString(text), View.FIND_VIEWS_WITH_TEXT);
		// The first matching view is returned. An empty match list throws
		// IndexOutOfBoundsException.
		return botons.get(0);
	}
}
