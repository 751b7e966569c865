/*
 * Builds list rows for booked services, where each map's "JSONDATA" value holds a JSON array and
 * "ESTAT" holds a status code. getView parses the first array element, formats the pickup and
 * optional destination addresses through getNombreCalle, picks a status icon, and shows the pickup
 * time as Madrid wall-clock time after shifting it with convertCalendar. Callers read a row's map
 * through getServei, since getItem returns only the position.
 */
package com.zalderia.lib.taxiclick.adapter;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalderia.lib.taxiclick.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServicesListAdapter extends BaseAdapter {
	 
    private Activity activity;
    private ArrayList<HashMap<String, String>> data;
    private LayoutInflater inflater=null;
 
    public ServicesListAdapter(Activity a, ArrayList<HashMap<String, String>> d) {
        activity = a;
        data=d;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
 
    public int getCount() {
        return data.size();
    }
 
    public Object getItem(int position) {
        return position;
    }
 
    public long getItemId(int position) {
        return position;
    }
    
    /**
     * Builds a display name from a street object. With a non-empty "NumeroCalle", the four listed
     * country codes put the number first ("10 Main St") and others put it after a comma ("Main St,
     * 10"); otherwise only "NombreCalle" is used. An empty result falls back to "Nombre", and only
     * a non-empty street name gets the town appended when afegirCiutat is set ("Main St, 10
     * (Town)"). A missing key throws JSONException, which is logged, and whatever ret held so far
     * is returned.
     */
    private String getNombreCalle(JSONObject calle, boolean afegirCiutat) {
        
    	String ret="";
    	
		if (calle != null) {

			try {
				if (calle.getString("NombreCalle") != null &&
					calle.getString("NumeroCalle") != null && calle.getString("NumeroCalle").length() > 0){
					if (calle.getString("ctryc").equals("USA") || calle.getString("ctryc").equals("GBR") || calle.getString("ctryc").equals("CAN") || calle.getString("ctryc").equals("IRL")){
						ret = calle.getString("NumeroCalle") + " " + calle.getString("NombreCalle");
					} else {
						ret = calle.getString("NombreCalle") + ", " + calle.getString("NumeroCalle");	
					}
						
				}else{
					ret = calle.getString("NombreCalle");
				}
				if (ret == null || ret.length()==0) {
					ret = calle.getString("Nombre");
				} else {
					if (afegirCiutat && !calle.isNull("NombrePoblacion")) ret = ret + " (" + calle.getString("NombrePoblacion") + ")";
				}
			} catch (JSONException e) {
				Log.e("TAXICLICK","Error getNombreCalle: ",e);
			}

		}
        return ret;
	}
 
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row keeps the previous position's content, so each field below has to be set
        // again.
        View vi=convertView;
        if(convertView==null)
            vi = inflater.inflate(R.layout.item_service_list, null);
 
        TextView addro = (TextView)vi.findViewById(R.id.addr_org); // title
        ImageView estat = (ImageView)vi.findViewById(R.id.estado_icon); // estado
 
        HashMap<String, String> servei = data.get(position);
 
        try{
	    	// Only the first element of the JSONDATA array is shown; an empty array throws
	    	// JSONException, which skips the remaining fields.
	    	JSONObject serveijson = (new JSONArray(servei.get("JSONDATA"))).getJSONObject(0);
	    	Log.d("SERVICESLISTADAPTER",servei.get("JSONDATA"));

	    	JSONObject calleUser = serveijson.getJSONObject("Calle");
	    	addro.setText(getNombreCalle(calleUser,true));

	    	String estatv = servei.get("ESTAT");
	    	Log.d("ESTADO SERVICESLISTADAPTER",estatv);
	    	// 952 and 949 share one icon, and any code not listed falls through to the default
	    	// llistat_estado.
	    	if (estatv.equals("951")) {
	    		estat.setImageResource(R.drawable.llistat_estado2);
	    	} else {
	    		if (estatv.equals("955")) {
	    			estat.setImageResource(R.drawable.llistat_estado3);
	    		} else {
	    			if (estatv.equals("956")) {
	    				estat.setImageResource(R.drawable.close_icon_white);
	    			} else {
	    			    if (estatv.equals("947")) {
	    	    			estat.setImageResource(R.drawable.llistat_estado5);
	    	    		} else {
	    	    			if (estatv.equals("952") || estatv.equals("949")) {
	    		    			estat.setImageResource(R.drawable.llistat_estado4);
	    		    		} else {
	    		    			estat.setImageResource(R.drawable.llistat_estado);
	    		    		}
	    	    		}
	    			}
	    		}
	    	}
	        
	        TextView addrd = (TextView)vi.findViewById(R.id.addr_dst); // destination
	    	// Destino is optional; the text is cleared when it is absent so a recycled row does
	    	// not keep another service's destination.
	    	calleUser = serveijson.optJSONObject("Destino");
	    	if (calleUser != null) {
	    		addrd.setText(getNombreCalle(calleUser,true));
	    	} else {
	    		addrd.setText("");
	    	}
	    	
	        TextView datat = (TextView)vi.findViewById(R.id.dataServei); // pickup date
	    	String dataString = serveijson.getString("FechaRecogida");
	    	Log.d("ServiceListAdapter","dataString="+dataString);
	
	    	// Drops the first six and last two characters of FechaRecogida and parses the rest as
	    	// epoch milliseconds; a middle that is not a long throws NumberFormatException, which
	    	// the JSONException handler does not catch.
	    	long timestampOrig = Long.parseLong(dataString.substring(6,dataString.length()-2));
	    	
	    	Calendar calendarOrig = Calendar.getInstance(TimeZone.getTimeZone("Europe/Madrid"));
	    	calendarOrig.setTimeInMillis(timestampOrig);
	    	Calendar calendarDest = convertCalendar(calendarOrig,TimeZone.getTimeZone("Europe/Madrid"));
	    	
	    	// SimpleDateFormat uses the device's default zone, which is why the instant was
	    	// shifted first.
	    	DateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
	    	String dateStringConverted = sdf.format(calendarDest.getTime());
	    	Log.d("ServiceListAdapter","dateStringConverted="+dateStringConverted);
	    	datat.setText(dateStringConverted);
		    	 
        } catch (JSONException e) {	
        	Log.e("ServicesListAdapter","Error parsejant JSONDATA:",e);
        }

        return vi;
    }
    
    public HashMap<String, String> getServei(int pos) {
        return data.get(pos);
    }
    
    /**
     * Adds the target zone's offset and subtracts the device zone's offset at that instant, so
     * formatting in the default zone prints the target's wall-clock time. Example: target +1h,
     * device UTC adds 3,600,000 ms, so 10:00 UTC displays as 11:00. The result is a different
     * instant, fit only for display.
     */
    public static Calendar convertCalendar(Calendar calendar, TimeZone timeZone) {
        Calendar ret = new GregorianCalendar(timeZone);
        ret.setTimeInMillis(calendar.getTimeInMillis()
                + timeZone.getOffset(calendar.getTimeInMillis())
                - TimeZone.getDefault().getOffset(calendar.getTimeInMillis()));
        ret.getTime();
        return ret;
    }
}
