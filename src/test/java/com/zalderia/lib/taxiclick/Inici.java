package com.zalderia.lib.taxiclick;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: does the device's part under Robolectric. It starts the activity that the manifest names
 * as launcher and prints the screen it shows. Left out of `mvn test`; run: mvn -B -q test -Dtest=Inici
 */
@RunWith(RobolectricTestRunner.class)
public class Inici {

	@Test
	public void inicia() throws ClassNotFoundException {
		Context context = RuntimeEnvironment.getApplication();
		// This is null when the manifest names no launcher, and the next line then throws.
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		System.out.println("Launcher: " + launcher.getComponent().getClassName());
		// asSubclass throws ClassCastException if the launcher is not an Activity.
		Class<? extends Activity> pantalla = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
		mostra(Robolectric.buildActivity(pantalla, launcher).setup().get().findViewById(android.R.id.content), "");
	}

	private static void mostra(View view, String sagnat) {
		// Views without an id have NO_ID (-1), for which getResourceEntryName would throw.
		String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
		System.out.println(sagnat + view.getClass().getSimpleName() + " " + id + text);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				// Children are printed depth first, two more spaces per level.
				mostra(((ViewGroup) view).getChildAt(i), sagnat + "  ");
			}
		}
	}
}
