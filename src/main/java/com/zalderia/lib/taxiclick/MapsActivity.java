/*
 * Main screen that keeps the chosen pickup point and opens address search, the service list,
 * requirements and help. A pickup point arrives in puntRecollida, either from the address search
 * or from a followed service's JSON. Its coordinates feed onUpdateMapAfterUserInterection, which
 * posts a street lookup whose answer lands in callbackAction and renames the label. Child screens
 * are matched mostly by result code, so the service-list codes work whether they come from the
 * list or from a detail opened by a notification.
 */
package com.zalderia.lib.taxiclick;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.zalderia.lib.taxiclick.custom.RequerimentsActivity;
import com.zalderia.lib.taxiclick.custom.TouchableWrapper;
import com.zalderia.lib.taxiclick.help.HelpMapActivity;
import com.zalderia.lib.taxiclick.sqlite.ServicesDB;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapsActivity extends Activity implements TouchableWrapper.UpdateMapAfterUserInterection, ContextActivity {

	/**
	 * Filled from string resources in onCreate and read by the street lookup; being static, they
	 * are shared with any other code that reads them.
	 */
	public static String URL_SERVICE;
	public static String USER;
	public static String PASSWORD;

	/**
	 * Request codes that let onActivityResult tell which child screen answered; SERVICE_DETAIL
	 * marks the detail opened from a notification.
	 */
	private static final int ADDRESS_VIEW = 1;
	private static final int SERVICES_LIST = 2;
	private static final int SERVICE_DETAIL = 3;

	TextView addressLabel;
	//Punt de recollida
	String label;
	String ctc;
	String ctryc;
	String NombrePoblacion;
	String lat;
	String lon;

	/**
	 * While true, no lookup is started and lookup answers are discarded, so a street name never
	 * overwrites the label mid-gesture.
	 */
	boolean touchingScreen;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		URL_SERVICE = getString(R.string.urlTaxiclick);
		USER = getString(R.string.userTaxiclick);
		PASSWORD = getString(R.string.passwordTaxiclick);
		setContentView(R.layout.main);
		addressLabel = (TextView) findViewById(R.id.addressLabel);

		//Obert des de la notificacio de l'alarma: mostrem el servei
		Intent sender = getIntent();
		// Present only when launched from the alarm notification; every stored service whose ID
		// matches opens a detail screen, so duplicate IDs would open several.
		String serviceId = sender.getStringExtra("SERVICE_ID");
		if (serviceId != null) {
			ServicesDB servicesDB = new ServicesDB(this, getString(R.string.databaseServicesName));
			for (HashMap<String, String> servei : servicesDB.getServices()) {
				if (serviceId.equals(servei.get("ID"))) {
					Intent detall = new Intent(this, ServiceDetail.class);
					detall.putExtra("ESTAT", servei.get("ESTAT"));
					detall.putExtra("JSONDATA", sender.getStringExtra("JSONDATA"));
					detall.putExtra("SERVICE_ID", serviceId);
					startActivityForResult(detall, SERVICE_DETAIL);
				}
			}
		}
	}

	/**
	 * Passes the current pickup point so the search screen can start from it; all values are null
	 * before one is chosen, and a new booking calls this with a null view.
	 */
	public void buscarAdreca(View v) {
		Intent intent = new Intent(this, AddressView.class);
		intent.putExtra("ctc", ctc);
		intent.putExtra("ctryc", ctryc);
		intent.putExtra("NombrePoblacion", NombrePoblacion);
		intent.putExtra("addressLabel", label);
		intent.putExtra("lat", lat);
		intent.putExtra("lon", lon);
		startActivityForResult(intent, ADDRESS_VIEW);
	}

	public void veureServeis(View v) {
		startActivityForResult(new Intent(this, ServicesList.class), SERVICES_LIST);
	}

	public void veureRequeriments(View v) {
		startActivity(new Intent(this, RequerimentsActivity.class));
	}

	public void veureAjuda(View v) {
		startActivity(new Intent(this, HelpMapActivity.class));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == ADDRESS_VIEW && resultCode == RESULT_OK) {
			// AddressView returns coordinates under Lat and Lng, which are stored here as lat and
			// lon.
			puntRecollida(data.getStringExtra("label"), data.getStringExtra("ctc"), data.getStringExtra("ctryc"),
					data.getStringExtra("NombrePoblacion"), data.getStringExtra("Lat"), data.getStringExtra("Lng"));
		} else if (resultCode == ServicesList.NOVA_RESERVA) {
			buscarAdreca(null);
		} else if (resultCode == ServicesList.CANCELA_SERVEI) {
			// The service ID is read from the launching intent, which carries it when this screen
			// was opened from the notification.
			new ServicesDB(this, getString(R.string.databaseServicesName)).modificaEstatServei(getIntent().getStringExtra("SERVICE_ID"), "955");
		} else if (resultCode == ServicesList.VEURE_SEGUIMENT) {
			//El detall obert des de la notificacio no torna dades: el servei es el de la notificacio
			Intent servei = requestCode == SERVICE_DETAIL ? getIntent() : data;
			try {
				// JSONDATA is a JSON array, and the pickup street is the Calle object of its first
				// element, as in [{"Calle":{...}}].
				JSONObject calle = new JSONArray(servei.getStringExtra("JSONDATA")).getJSONObject(0).getJSONObject("Calle");
				puntRecollida(AddressView.getNombreCalle(calle, false), calle.getString("ctc"), calle.getString("ctryc"),
						calle.getString("NombrePoblacion"), calle.getString("Lat"), calle.getString("Lng"));
			} catch (JSONException e) {
				Log.e("TAXICLICK", "Error servei en seguiment: ", e);
			}
		}
	}

	/**
	 * Replaces the whole pickup point at once and shows its label; the stored coordinates are what
	 * the street lookup later sends.
	 */
	private void puntRecollida(String label, String ctc, String ctryc, String nombrePoblacion, String lat, String lon) {
		this.label = label;
		this.ctc = ctc;
		this.ctryc = ctryc;
		this.NombrePoblacion = nombrePoblacion;
		this.lat = lat;
		this.lon = lon;
		addressLabel.setText(label);
	}

	public void setTouchingScreen(boolean touchingScreen) {
		this.touchingScreen = touchingScreen;
	}

	public void onUpdateMapAfterUserInterection() {
		// Nothing to look up until a pickup point with coordinates has been set.
		if (touchingScreen || lat == null) {
			return;
		}
		//Busquem el carrer del punt de recollida
		String url = URL_SERVICE + "?Password=" + PASSWORD + "&User=" + USER;
		String msg = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Header>" +
			"<h:Authentication xmlns:h=\"http://tempuri.org/\" xmlns=\"http://tempuri.org/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">" +
			"<User>%s</User><Password>%s</Password>" +
			"</h:Authentication></s:Header><s:Body xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">" +
			"<ConsultaCallesJSON xmlns=\"http://tempuri.org/\"><calle>" +
			"<NumeroCalle></NumeroCalle><NombreCalle></NombreCalle><NombrePoblacion></NombrePoblacion><ctc></ctc><ctryc></ctryc>" +
			"<Lat>%s</Lat><Lng>%s</Lng>" +
			"</calle></ConsultaCallesJSON></s:Body></s:Envelope>";
		// The format fills the four placeholders in order: user, password, latitude, longitude;
		// the last element is an action tag for the connection.
		String[] params = {url, "POST", String.format(msg, USER, PASSWORD, lat, lon), "loctoaddr"};
		new ConnectionManager(this).execute(new String[][]{params});
	}

	public void onPreExecuteConnection() {
	}

	public void callbackError(String str) {
		Log.e("TAXICLICK", "Error buscant el carrer: " + str);
	}

	public void callbackAction(String action, String data, boolean error) {
		// An answer that arrives while the user is touching the map is dropped.
		if (touchingScreen) {
			return;
		}
		try {
			// Only the label is replaced; ctc, ctryc, the town and the coordinates keep the
			// earlier pickup values.
			label = AddressView.getNombreCalle(new JSONArray(data).getJSONObject(0), false);
			addressLabel.setText(label);
		} catch (JSONException e) {
			Log.e("TAXICLICK", "Error resposta " + action + ": " + data, e);
		}
	}
}
