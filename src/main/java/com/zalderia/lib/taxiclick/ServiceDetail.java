/*
 * Shows the details of one taxi service that arrives through the launching Intent and returns the
 * user's choice to the calling list screen as a result code. onCreate reads the ESTAT status code
 * to choose which buttons are visible and parses the JSONDATA extra to fill the pickup,
 * destination, date and status text. getNombreCalle builds the address lines, and convertCalendar
 * shifts the pickup time so it prints in Madrid local time. The button handlers set ServicesList
 * result codes and then close the activity.
 */
package com.zalderia.lib.taxiclick;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceDetail extends Activity{
	
	/**
	 * Holds the first object of the JSONDATA array; it stays null when there are no extras or the
	 * array cannot be parsed.
	 */
	JSONObject serveijson; //aixo s'haria de passar a una classe model que fos parcelable o fer servir un suport millor
	String SERVICE_ID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.service_detail);
		TextView titol = (TextView)findViewById(R.id.titleApp);
		titol.setText(R.string.DetallServei);
		
		Intent dades = getIntent();
		// Without extras only the title is set and every view keeps its layout default.
		if(dades.getExtras()!=null){
			//servei en curs, en reserva, etc...
			String estat = dades.getStringExtra("ESTAT");
			Button seguim = (Button) findViewById(R.id.btn_seguir);
			Button cancela = (Button) findViewById(R.id.btn_cancelar);
			Button reserva = (Button) findViewById(R.id.btn_reservar);
			// 951 hides only the follow button; 955 and 956 show the reserve button and hide
			// cancel and follow.
			if(estat.equals("951")){			
				//no es possible fer seguiment
				seguim.setVisibility(View.INVISIBLE);
			}

			else if(estat.equals("955") || estat.equals("956")){
				//cancelat, fer reserva o bé reservat
				reserva.setVisibility(View.VISIBLE);
				cancela.setVisibility(View.INVISIBLE);
				seguim.setVisibility(View.INVISIBLE);
			}

			try {
				//informacio del servei
				JSONArray serveijsonarr = new JSONArray(dades.getStringExtra("JSONDATA"));
				// Only the first element is read; an empty array throws JSONException, so the
				// remaining fields stay blank.
				serveijson = serveijsonarr.getJSONObject(0);
				//origen
				JSONObject calleUser = serveijson.getJSONObject("Calle");
				TextView origen = (TextView) findViewById(R.id.servicio_origen);
				origen.setText(getNombreCalle(calleUser,true));

				//desti
				TextView desti = (TextView) findViewById(R.id.servicio_desti);
				// optJSONObject returns null instead of throwing, so a service with no destination
				// still shows its date and status.
				calleUser = serveijson.optJSONObject("Destino");
				if(calleUser!=null){
					desti.setText(getNombreCalle(calleUser,true));
				}
				else{
					desti.setText("");
				}
				TextView fdata = (TextView) findViewById(R.id.servicio_data);
				String datastring = serveijson.getString("FechaRecogida");
				//format "/Date(<millis>)/"
				long timestamp = Long.parseLong(datastring.substring(6, datastring.length()-2));
				//TODO: treure aixo del propi servei i posar la zona horaria propia ??
				Calendar calendaritemlist = Calendar.getInstance(TimeZone.getTimeZone("Europe/Madrid"));
				calendaritemlist.setTimeInMillis(timestamp);
				// SimpleDateFormat prints in the device's default zone, so the instant is shifted
				// by the difference between Madrid and that zone to make the printed time read as
				// Madrid wall-clock time.
				Calendar travelDate = convertCalendar(calendaritemlist,TimeZone.getTimeZone("Europe/Madrid"));
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
				String formattedDate = sdf.format(travelDate.getTime());
				fdata.setText(formattedDate);
				//estat del servei
				TextView esta = (TextView) findViewById(R.id.servicio_estat);
				String strResName;
				// Resource names cannot start with a digit or contain '-', so "951" becomes "c951"
				// and "9-1" becomes "9_1".
				if (estat.indexOf("-") < 0)  
					strResName = "c"+estat;
				else 
					strResName = estat.replace('-', '_');	
				Log.i("TAXICLCIK",strResName);
				int stringResource = getResources().getIdentifier(strResName, "string",
						getPackageName());
				// getIdentifier returns 0 when no string has that name, and the status text is
				// then left unchanged.
				if(stringResource>0)
					esta.setText(stringResource);
			} catch (JSONException e) {
				Log.e("ServiceDetail","Error parsejant JSON:",e);
			}
		}
	}


	//TODO es aquest metode el que s'ha de fer servir a la resta d'activitats a mes de la funcionalitat que ja fa??
	private String getNombreCalle(JSONObject calle, boolean mostrarCiudad) {
		// Returns an empty string for a null object.
		String nombreCalle = "";
		if(calle==null)
		{
			nombreCalle = "";
		}
		else {
			try {
				if(calle.getString("NombreCalle") != null && 
						calle.getString("NumeroCalle") != null && 
						calle.getString("NumeroCalle").length() > 0)
				{
					// Countries in this list put the number first, as "12 Main St"; any other puts
					// it after the street name, as "Major, 12".
					if(calle.getString("ctryc").equals("USA") || calle.getString("ctryc").equals("GBR") || calle.getString("ctryc").equals("CAN") || calle.getString("ctryc").equals("IRL")){
						nombreCalle = calle.getString("NumeroCalle") + " " + calle.getString("NombreCalle");
					}
					else {
						nombreCalle = calle.getString("NombreCalle") + ", " + calle.getString("NumeroCalle");
					}
				}
				else{
					nombreCalle = calle.getString("NombreCalle");
				}

				// The "Nombre" field is used only when no street name was built, and the town is
				// added in brackets only to a street name.
				if (nombreCalle == null || nombreCalle.length() == 0){
					nombreCalle = calle.getString("Nombre");
				}else {
					if (mostrarCiudad && !calle.isNull("NombrePoblacion")) {
						nombreCalle = nombreCalle + " (" + calle.getString("NombrePoblacion") + ")";
					}				
				}
			} catch (JSONException e) {
				// On a JSON error the text built before the failure is returned, possibly empty.
				Log.e("TAXICLICK", "Error getNombreCalle: ", e);
			} 
		}
		return nombreCalle;
	}
	
	public void veureSeguiment(View v){
		// The calling list reads VEURE_SEGUIMENT from the activity result to show tracking.
		setResult(ServicesList.VEURE_SEGUIMENT);
		finish();
	}

	public void cancelarServei(View v){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getText(R.string.ConfirmAnularServei).toString())
		.setCancelable(false)
		.setPositiveButton(getText(R.string.Si), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				//TODO aqui s'ha de cridar al WS i en funcio del resultat, fer el setResult()
				setResult(ServicesList.CANCELA_SERVEI);
				finish();
			}
		})
		.setNegativeButton(getText(R.string.No), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				// Declining closes the screen without setting a result, so the caller receives
				// RESULT_CANCELED.
				finish();
			}
		});

		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			// Calling cancel() from the No button also fires this listener, which does nothing.
			public void onCancel(DialogInterface dialog) {}
		});
		AlertDialog alert = builder.create();
		alert.show();		
	}
	
	public void novaReserva(View v){
		setResult(ServicesList.NOVA_RESERVA);
		finish();
	}	
	public static Calendar convertCalendar(Calendar calendarData, TimeZone destinationTimezone)
    {
		
        Calendar destiny;
        destiny = new GregorianCalendar(destinationTimezone);
        
        long dateInMilis;
        dateInMilis = calendarData.getTimeInMillis();
        // Adds the destination offset and removes the default offset at that instant; with a UTC
        // device and Madrid at +1h, 3600000 ms are added.
        dateInMilis += destinationTimezone.getOffset(calendarData.getTimeInMillis());
        dateInMilis -= TimeZone.getDefault().getOffset(calendarData.getTimeInMillis());
        destiny.setTimeInMillis(dateInMilis);
        destiny.getTime();
        
        return destiny;
    }
}
