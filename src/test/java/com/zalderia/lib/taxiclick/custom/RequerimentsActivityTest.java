/*
 * One test of the special requirements list. The list has five rows with a header row first.
 * Tapping rows 1 and 3 toggles settings that are saved on pause. Tapping row 4 places a call to
 * the main phone number from settings.
 */
package com.zalderia.lib.taxiclick.custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;

import com.zalderia.lib.taxiclick.R;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class RequerimentsActivityTest {

	@Test
	public void requerimentsEsDesenIRadioTaxiTruca() {
		ActivityController<RequerimentsActivity> controller = Robolectric.buildActivity(RequerimentsActivity.class).setup();
		RequerimentsActivity requeriments = controller.get();
		// The number is written after setup, so the test expects it to be read when the row is
		// tapped.
		requeriments.getSharedPreferences(requeriments.getString(R.string.settingsID), Context.MODE_PRIVATE).edit()
				.putString("TelefonoPrincipal", "937000000").commit();
		ListView llista = requeriments.getListView();
		assertEquals(5, llista.getAdapter().getCount());
		ArrayList<View> capcalera = new ArrayList<View>();
		llista.getAdapter().getView(0, null, llista).findViewsWithText(capcalera, requeriments.getString(R.string.Requeriments_especials), View.FIND_VIEWS_WITH_TEXT);
		assertEquals(1, capcalera.size());

		shadowOf(llista).performItemClick(1);
		shadowOf(llista).performItemClick(3);
		// The choices are expected to be written when the activity pauses.
		controller.pause();
		SharedPreferences desats = requeriments.getSharedPreferences("requeriments", Context.MODE_PRIVATE);
		assertTrue(desats.getBoolean("credit_card", false));
		// The default here is true, so this passes only if taxi_adaptat was stored as false.
		assertFalse(desats.getBoolean("taxi_adaptat", true));
		assertTrue(requeriments.getSharedPreferences("requerimentsRT", Context.MODE_PRIVATE).getBoolean("freq_RT", false));

		shadowOf(llista).performItemClick(4);
		Intent truca = shadowOf(requeriments).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, truca.getAction());
		// The call goes to the stored number as a tel: URI.
		assertEquals("tel:937000000", truca.getDataString());
	}
}
