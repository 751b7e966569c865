/*
 * Fills an autocomplete list of addresses, where each item is a street JSONObject shown in a
 * single text view through getNombreCalle with the town appended. Callers read the chosen object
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
import android.widget.TextView;

import com.zalderia.lib.taxiclick.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ServicesListAutocompleteAdapter extends BaseAdapter {
	 
    private Activity activity;
    private ArrayList<JSONObject> data;
    private LayoutInflater inflater=null;
 
    public ServicesListAutocompleteAdapter(Activity a, ArrayList<JSONObject> d) {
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
     * Same rules as the services list: number first for the four listed country codes, after a
     * comma otherwise, "Nombre" when the street name is empty, and the town in parentheses. A
     * missing key is logged and yields whatever was built so far.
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
        // A recycled row is reused, so its one text view is set again below for the new item.
        View vi=convertView;
        if(convertView==null)
            vi = inflater.inflate(R.layout.item_service_list_autocomplete, null);
 
        TextView addro = (TextView)vi.findViewById(R.id.addr); // title

 
		JSONObject servei = data.get(position);
 
        try{
	    	Log.d("SERVICESLISTADAPTER",servei.toString());
	    	addro.setText(getNombreCalle(servei,true));
	    	 
        } catch (Exception e) {	
        	Log.e("ServicesListAdapter","Error parsejant JSONDATA:",e);
        }

        return vi;
    }
    
    public JSONObject getServei(int pos) {
        return data.get(pos);    	
    }
    
}
