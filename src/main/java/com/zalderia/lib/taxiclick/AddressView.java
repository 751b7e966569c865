/*
 * Lets the user pick a city and a street address through two autocomplete fields backed by a SOAP
 * web service, and offers a list of addresses from earlier services read from ServicesDB. Each
 * edit restarts a CountDownTimer, and only when it expires do the inner adapters build a SOAP
 * request and hand it to a ConnectionManager. callbackAction routes each reply by the action name
 * passed as the fourth request parameter ("findcity", "addrtoloc", "strtoloc") to a parser. The
 * parser either fills the dropdown list or selects the single match. The fields calleUser,
 * NUMERO_CALLE_ACT, ctc and ctryc are shared by the listeners, parsers and adapters. Once the
 * chosen address has a house number, it is returned through setResult(RESULT_OK) with every JSON
 * key as a string extra and the activity finishes; otherwise the street is queried again with the
 * number first.
 */
package com.zalderia.lib.taxiclick;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListView;

import com.zalderia.lib.taxiclick.adapter.ServicesListAutocompleteAdapter;
import com.zalderia.lib.taxiclick.sqlite.ServicesDB;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the ContextActivity for its own requests, and as the TextWatcher for the street field;
 * the city field has its own CityTextWatcher.
 */
public class AddressView extends Activity implements TextWatcher, ContextActivity {
	
	AutoCompleteTextView cityView;
	AutoCompleteTextView addressView;
	CityAdapter city_adapter;
	PostalAddressAdapter adapter;
	/**
	 * Parsed street results in server order; because addressList is built in the same order, a
	 * dropdown position indexes straight into this array.
	 */
	JSONArray addressCandidates;
	/**
	 * Parsed city results, indexed by the same positions as cityList.
	 */
	JSONArray cityCandidates;
	/**
	 * The street candidate currently selected; showAddress, showStreet and finalizeAddr all read
	 * it and assume it is non-null.
	 */
	JSONObject calleUser;
	AnimationDrawable loadAnimation;
	AnimationDrawable cityLoadAnimation;
	ImageView loadingAdr;
	ImageView cityLoadingAdr;
	/**
	 * ctc and ctryc are filled from the intent and replaced whenever a city or single address
	 * match is chosen; ctryc also decides the number-first label format.
	 */
	String ctc;
	String ctryc;
	String label;
	String NombrePoblacion;
	/**
	 * lat and lon come from the intent and are sent unchanged with every request.
	 */
	String lat;
	String lon;
	/**
	 * House number typed by the user or taken from a chosen service; it fills in candidates that
	 * lack a number and drives the follow-up street query.
	 */
	String NUMERO_CALLE_ACT;
	
	/**
	 * Set just before the code writes a chosen city into cityView, so CityTextWatcher treats that
	 * change as a selection rather than typing and does not start another search.
	 */
	boolean END_CHANGE_CITY;
	
	//Servicios:
	ListView servicesListView;
	ServicesListAutocompleteAdapter servicesListAdapter;
	ServicesDB servicesDB;
	String mString[];
	
	/**
	 * Debounce timers; each new keystroke cancels the pending one, so a search fires only after
	 * the user pauses.
	 */
	CountDownTimer mChangeDelayTimerCity;
	CountDownTimer mChangeDelayTimer;
	
	/**
	 * Backing lists for the two adapters' overridden getCount/getItem; they are replaced wholesale
	 * by the parsers and then notifyDataSetChanged is called.
	 */
	public List<String> addressList;
	public List<String> cityList;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.autocomplete);
		//Busquem les imatges de carregant
		loadingAdr = (ImageView) findViewById(R.id.loadingAddrAuto);
		// The loading ImageView's drawable must be an AnimationDrawable, or this cast throws.
		loadAnimation = (AnimationDrawable) loadingAdr.getDrawable();
		loadingAdr.setVisibility(View.INVISIBLE);
		
		cityLoadingAdr = (ImageView) findViewById(R.id.loadingCityAuto);
		cityLoadAnimation = (AnimationDrawable) cityLoadingAdr.getDrawable();
		
		this.label = "";
		Intent sender= getIntent();
		// With no extras, ctc, ctryc, NombrePoblacion, lat and lon stay null; xmlText then keeps
		// them null and String.format writes the text "null" into the request.
		if(sender.getExtras()!=null){
			this.ctc=sender.getExtras().getString("ctc");
			this.ctryc=sender.getExtras().getString("ctryc");
			this.NombrePoblacion=sender.getExtras().getString("NombrePoblacion");
			this.label = sender.getExtras().getString("addressLabel");
			this.lat=sender.getExtras().getString("lat");
			this.lon=sender.getExtras().getString("lon");
						
		}
		
		this.END_CHANGE_CITY = false;    
		
		//CITY
		cityView=(AutoCompleteTextView)findViewById(R.id.autocomplete_city);
		cityView.setText(NombrePoblacion);
        
        cityView.addTextChangedListener(new CityTextWatcher());
        
        // Picking a city clears the current street, its suggestions and its selection, then adopts
        // the picked city's name and codes.
        cityView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
        	public void onItemClick( AdapterView<?> parent, View view, int position, long id) {           		
        		try{
        			calleUser = null;
        			adapter.clear();
        			addressView.setText("");
        			JSONObject city = cityCandidates.getJSONObject(position);
	        		if(city != null){
	        			// Must be set before setText on the next line so the resulting text change
	        			// is skipped by CityTextWatcher.
	        			END_CHANGE_CITY = true;
	        			cityView.setText(city.getString("NombrePoblacion"));
	        			NombrePoblacion = city.getString("NombrePoblacion");
	        			ctc = city.getString("ctc");
	        			ctryc = city.getString("ctryc");
	        		}	        		
	        		city_adapter.showCity();
	        	}
	        	catch(Exception e){
	        		Log.e("TAXICLICK", e.getMessage(), e);
	        	}	        	  	
			}
			
		});
        
        // The adapter is created after the listeners, but the listeners only reach it later, once
        // the user interacts.
        city_adapter = new CityAdapter(this);
        cityView.setAdapter(city_adapter);
        
        
        
        //STREET
        addressView=(AutoCompleteTextView)findViewById(R.id.autocomplete_country);
        addressView.setText(this.label);
        addressView.addTextChangedListener(this);
        // Picking a street suggestion selects the matching JSON object; showAddress then either
        // returns it or asks for the numbered street.
        addressView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
        	public void onItemClick( AdapterView<?> parent, View view, int position, long id) {           		
    			try{
	        		if(calleUser != null){
	        			calleUser = null;
	        		}
	        		calleUser = addressCandidates.getJSONObject(position);
	        		if(calleUser != null){
	        			adapter.showAddress();
	        		}
	        	}
	        	catch(Exception e){
	        		Log.e("TAXICLICK", e.getMessage(), e);
	        	}	        	  	
			}
			
		});
        
        adapter = new PostalAddressAdapter(this);
        addressView.setAdapter(adapter);
        
        //Afegim els serveis fets anteriorment
        servicesDB = new ServicesDB(this, this.getResources().getString(R.string.databaseServicesName));
        // Each stored service carries a JSONDATA string whose first array element holds "Calle"
        // (origin) and "Destino" (destination), each either "" or an address object.
        ArrayList<HashMap<String, String>> serveis = servicesDB.getServices();
        
        //Eliminem els que estan repetits amb diferent id, ja que nomes mirem les direccions.
        ArrayList<JSONObject> serveisNoRepeats = new ArrayList<JSONObject>(); 
		
		for(int i=0;i<serveis.size();i++){
			JSONObject serveiOrigenJson = null;
			JSONObject serveiDestiJson = null;
			try {
				
			// An empty "Calle" means the service has no origin; only a real object is read,
			// because getJSONObject on "" would throw.
			if (!(new JSONArray(serveis.get(i).get("JSONDATA")).getJSONObject(0).get("Calle").toString().equals(""))) {
				serveiOrigenJson = new JSONArray(serveis.get(i).get("JSONDATA")).getJSONObject(0).getJSONObject("Calle");
				Log.d("ADDRESSVIEW", "Origen="+serveiOrigenJson.toString());
	    	}
			if (!(new JSONArray(serveis.get(i).get("JSONDATA")).getJSONObject(0).get("Destino").toString().equals(""))){
				serveiDestiJson = new JSONArray(serveis.get(i).get("JSONDATA")).getJSONObject(0).getJSONObject("Destino");
				Log.d("ADDRESSVIEW", "Desti="+serveiDestiJson.toString());
	    	}
			
			// Origin and destination both become candidates, but only if no earlier candidate has
			// the same city, street and number.
			if (serveiOrigenJson != null && !existsElementInServiceListAdapter(serveisNoRepeats, serveiOrigenJson)) {
				Log.d("ADDRESSVIEW", "Afegim Origen="+serveis.get(i).toString());
				serveisNoRepeats.add(serveiOrigenJson);
			}
			if (serveiDestiJson != null && !existsElementInServiceListAdapter(serveisNoRepeats, serveiDestiJson)) {
				Log.d("ADDRESSVIEW", "Afegim Desti="+serveis.get(i).toString());
				serveisNoRepeats.add(serveiDestiJson);
			}			
			}catch (JSONException e) {
				Log.e("AddressView", serveis.get(i).toString());
				Log.e("AddressView", "Error al comprovar repetits!!", e);
			}
		}
        //END: Eliminem els que estan repetits amb diferent id
		
		
		servicesListAdapter = new ServicesListAutocompleteAdapter(this, serveisNoRepeats); 
        servicesListView = (ListView) this.findViewById(R.id.serviceslistAutocomplete);
        // An empty adapter is not attached, so the list stays blank.
        if(!servicesListAdapter.isEmpty()){
        	servicesListView.setAdapter(servicesListAdapter);
        }
        
        // Choosing a previous address takes its house number, defaulting to "1" when it has none,
        // and goes straight to showAddress.
        servicesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
        	public void onItemClick( AdapterView<?> parent, View view, int pos, long id) {           		
    			try{
	        		calleUser = ((ServicesListAutocompleteAdapter) parent.getAdapter()).getServei(pos);
	        		// With JSON placeholders already turned into "", a missing number arrives as
	        		// "" and is replaced just below.
	        		NUMERO_CALLE_ACT = calleUser.get("NumeroCalle").toString();
	        		if (NUMERO_CALLE_ACT==null || NUMERO_CALLE_ACT.equals("")) {
	        			NUMERO_CALLE_ACT = "1";
	        		}
	        		Log.i("AddressView", "Element existent triat="+calleUser.toString());
	        		if(calleUser != null){
	        			adapter.showAddress();
	        		}
	        	}
	        	catch(Exception e){
	        		Log.e("TAXICLICK", e.getMessage(), e);
	        	}
			}
        });     
        
        
        
	}
	
	@Override
	protected void onDestroy() {
		//la cerca pendent no ha de tornar a una pantalla tancada
		if (mChangeDelayTimer != null)
			mChangeDelayTimer.cancel();
		if (mChangeDelayTimerCity != null)
			mChangeDelayTimerCity.cancel();
		if (adapter.currentTask != null)
			adapter.currentTask.cancel(true);
		if (city_adapter.currentTask != null)
			city_adapter.currentTask.cancel(true);
		super.onDestroy();
	}
	
	/**
	 * Mira si a la llista ja hi ha un servei amb la mateixa poblacio, carrer i numero que servei.
	 * @param listServeis llista de serveis ja afegits
	 * @param servei servei a comprovar
	 * @return true si ja existeix
	 * @throws JSONException 
	 */
	private boolean existsElementInServiceListAdapter(List<JSONObject> listServeis, JSONObject servei) throws JSONException {
		Iterator<JSONObject> itr = listServeis.iterator();
		while (itr.hasNext()) {

			JSONObject serveiAct = itr.next();
			if (servei.getString("NombrePoblacion").equals(serveiAct.getString("NombrePoblacion")) &&
					servei.getString("NombreCalle").equals(serveiAct.getString("NombreCalle")) &&
					servei.getString("NumeroCalle").equals(serveiAct.getString("NumeroCalle"))) {
					return true;
			}
		}
		return false;
	}
	
	/**
	 * Builds a display label: countries USA, GBR, CAN and IRL put the number first, others after a
	 * comma. For example, NombreCalle "Main St", NumeroCalle "12" gives "12 Main St" for ctryc
	 * "USA" and "Main St, 12" for "FRA". With no number the label is just the street name. If the
	 * street name is empty it falls back to "Nombre", and in that case the city is never appended.
	 * A null calle gives "", and a JSONException is logged and returns whatever label was built so
	 * far.
	 */
	static String getNombreCalle(JSONObject calle, boolean afegirCiutat) {
    	
    	String addr = "";
    	if(calle == null){
    		return addr;
    	} 
		try{
			if( calle.getString("NombreCalle")!=null && calle.getString("NumeroCalle")!=null && calle.getString("NumeroCalle").length()>0){
				if(calle.getString("ctryc").equals("USA") || calle.getString("ctryc").equals("GBR") || calle.getString("ctryc").equals("CAN") || calle.getString("ctryc").equals("IRL"))
					addr=calle.getString("NumeroCalle")+" "+calle.getString("NombreCalle");
				else
					addr=calle.getString("NombreCalle")+", "+calle.getString("NumeroCalle");				
			}
			else{
				addr = calle.getString("NombreCalle");
			}
			if (addr == null || addr.length() ==0) {
				addr = calle.getString("Nombre");
			}
			else if (afegirCiutat) {
				// With afegirCiutat, "Main St, 12" in city "X" becomes "Main St, 12 (X)"; a null
				// city adds nothing.
				if (!calle.isNull("NombrePoblacion"))
					addr = addr +  " (" + calle.getString("NombrePoblacion") + ")";
			}
		   }catch(JSONException e){
			   Log.e("TAXICLICK", "Error getNombreCalle: ", e);
		   }
		return addr;
    }

	/**
	 * Shows or hides the street (city=false) or city (city=true) spinner by posting to the view's
	 * handler, so it can be called from any thread. An unattached view has no handler, and the
	 * resulting exception is only logged.
	 */
	public void showLoadingAddr(boolean show, boolean city){
		try{
			if(show){
				if(city){    
					cityLoadingAdr.getHandler().post(new Runnable()
				    {
				      public void run()
				      {
				    	  cityLoadingAdr.setVisibility(View.VISIBLE);
				    	  cityLoadAnimation.start();
				      }
				    });
				}else{
					loadingAdr.getHandler().post(new Runnable()
				    {
				      public void run()
				      {
				    	  loadingAdr.setVisibility(View.VISIBLE);
				    	  loadAnimation.start();
				      }
				    });
				}
			}
			else{
				if(city){    
					cityLoadingAdr.getHandler().post(new Runnable()
				    {
				      public void run()
				      {
				    	  cityLoadingAdr.setVisibility(View.INVISIBLE);
						 cityLoadAnimation.stop();
				    	  
				      }
				    });
					
				}else{
					loadingAdr.getHandler().post(new Runnable()
				    {
				      public void run()
				      {
				    	  loadingAdr.setVisibility(View.INVISIBLE);
				    	  loadAnimation.stop();
						  
						
				      }
				    });
				}
			}
		}
		catch(Exception e){
			Log.e("TAXICLICK", e.getMessage(), e);
		}
	}
	
	/**
	 * True for anything Long.parseLong accepts: "12" and "-5" pass, while "12a", "" and values
	 * beyond the long range fail.
	 */
	private boolean isNumeric(String in) {  

	    try {  
	        Long.parseLong(in);  
	    } catch(NumberFormatException e) {  
	        return false;  
	    }  
	    
	    return true;  
	}	
	
	/**
	 * Escapes XML-special characters with htmlEncode before a value goes into the SOAP envelope;
	 * null passes through as null.
	 */
	private static String xmlText(String value) {
		return value == null ? null : TextUtils.htmlEncode(value);
	}
	
	

	/**
	 * Shows the street spinner as soon as the text passes 3 characters, ahead of the delayed
	 * request; the reply handlers hide it again.
	 */
	public void afterTextChanged(Editable s) {
		if(this.addressView.getText().length()>3){
			showLoadingAddr(true,false);
		}
		
	}

	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}

	/**
	 * Debounces street searches: each edit cancels the pending timer and starts a new 1.7 s one.
	 * Typing "Gran" and then "Gran V" within 1.7 s therefore sends only one request, for "Gran V".
	 * The 200 ms ticks do nothing.
	 */
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if (mChangeDelayTimer != null) {
            mChangeDelayTimer.cancel();
        }
		mChangeDelayTimer = new CountDownTimer(1700, 200){

            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {                            
                adapter.setAddressList(addressView.getText().toString());
            }
		}.start();
		
	}
	
	/**
	 * Modal alert that can only be closed with the OK button.
	 */
	public void showAlert(String msg){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(msg)
		       .setCancelable(false)
		       .setPositiveButton(this.getText(R.string.OK), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                dialog.dismiss();
		           }
		       });
		AlertDialog alert = builder.create();
		alert.show();
	}

	public void onPreExecuteConnection() {
		
	}

	/**
	 * The failing request is not known here, so both spinners are hidden.
	 */
	public void callbackError(String str) {
		showLoadingAddr(false, false);
		showLoadingAddr(false, true);
		if(str != null)
			Log.e("TAXICLICK", str);
		
	}

	/**
	 * On error, hides the spinner for the field that sent the request ("findcity" means the city
	 * field) and shows a generic alert. Otherwise "addrtoloc" replies are street searches,
	 * "strtoloc" replies are the numbered follow-up, and "findcity" replies are city searches; any
	 * other action is ignored.
	 */
	public void callbackAction(String action, String data, boolean error) {
		if(error){
			showLoadingAddr(false, action.equals("findcity"));
			showAlert(getText(R.string.Error_retrieving_data).toString());
		}
		else{
			if(action.equals("addrtoloc")){
				showLoadingAddr(false, false);
				callbackSendAddress(data);
			}else{
				if(action.equals("strtoloc")){
					showLoadingAddr(false,false);
					callbackSendStreet(data);
				}else{
					if(action.equals("findcity")){
						showLoadingAddr(false,true);
						callbackSendCity(data);
					}
				}
			}
		}
		
	}
	
	/**
	 * Cuts the reply at any trailing XML declaration, turns every occurrence of the text null into
	 * "", and wraps a lone object in brackets. For example, {"NombrePoblacion":"X","ctc":null}
	 * becomes [{"NombrePoblacion":"X","ctc":""}].
	 */
	private void callbackSendCity(String data){
		try{
	        int pos = data.indexOf("<?xml version");
	        String parseData = "";
	        if(pos >= 0){
	    		parseData = data.substring(0, pos);
	    	}else{
	    		parseData = data;
	    	}
	        String textJson = "";
	        if (parseData.trim().indexOf("[") != 0) {
	        	textJson = "[" + parseData.replace("null", "\"\"") + "]";
	        }else
	        	textJson = parseData.replace("null", "\"\"");

	        try {
	            JSONArray results = new JSONArray(textJson);
	            if(cityCandidates != null)
            		cityCandidates = null;	          	        	
	        	cityCandidates = results;
	            // Exactly one city is selected at once; zero or several fill the dropdown, and
	            // zero leaves it empty.
	            if(results.length() != 1){
	            	List<String> result = new ArrayList<String>();
		            int num = results.length();
		            for(int i = 0; i< num; i++){
		            	String addr;
			        	addr = results.getJSONObject(i).getString("NombrePoblacion");				        	
			            result.add(addr);
		            }
		            cityList = result;
		            city_adapter.notifyDataSetChanged();
	            }
	            else{
	            	JSONObject city = results.getJSONObject(0);
	        		if(city != null){
	        			ctc = city.getString("ctc");
						ctryc = city.getString("ctryc");
	        			// Set before setText so the text change does not trigger a new city
	        			// search.
	        			END_CHANGE_CITY = true;
	        			cityView.setText(city.getString("NombrePoblacion"));
	        			NombrePoblacion = city.getString("NombrePoblacion");
	        		}
	            }
	        } catch (Exception e) {
	        	Log.e("TAXICLICK", e.getMessage(), e);
	        }
		}
		catch(Exception e){
			Log.e("TAXICLICK", e.getMessage(), e);
		}
	}
	
	/**
	 * Handles the numbered follow-up query: the first result is taken as final, labelled by the
	 * same country rule, and returned through finalizeAddr. An empty result makes getJSONObject(0)
	 * throw; that is logged, and the activity stays open.
	 */
	private void callbackSendStreet(String data){
		String textJson;
        int pos = data.indexOf("<?xml version");
        String parseData = "";
        if(pos >= 0){
    		parseData = data.substring(0, pos);
    	}else{
    		parseData = data;
    	}
        
        if (parseData.trim().indexOf("[") != 0) {
        	textJson = "[" + parseData.replace("null", "\"\"") + "]";
        }else
        	textJson = parseData.replace("null", "\"\"");

        try {
            JSONArray results = new JSONArray(textJson);
            if(addressCandidates != null)
            	addressCandidates = null;	          	        	
        	addressCandidates = results;
            String addr;
            if(calleUser != null){
            	calleUser = null;
            }					        	
        	calleUser = results.getJSONObject(0);
        	if(calleUser != null){
        		// Without both a street name and a number, the label is the bare street name.
        		if(calleUser.getString("NombreCalle").equals("") || calleUser.getString("NumeroCalle").equals("")) {
        			addr = calleUser.getString("NombreCalle");
        		} else {
        			if(calleUser.getString("ctryc").equals("USA") || calleUser.getString("ctryc").equals("GBR") || calleUser.getString("ctryc").equals("CAN") || calleUser.getString("ctryc").equals("IRL"))
						addr = calleUser.getString("NumeroCalle")+" "+calleUser.getString("NombreCalle");
					else
						addr = calleUser.getString("NombreCalle")+", "+calleUser.getString("NumeroCalle"); 
        		}
	        	
	        	Log.i("TAXICLICK", "Nombre : " + addr);
	        	adapter.finalizeAddr(addr);
        	}
               
        } catch (Exception e) {
        	Log.e("TAXICLICK", e.getMessage(), e);
        }        
	}
	
	/**
	 * Handles a street search reply, normalised as in callbackSendCity.
	 */
	private void callbackSendAddress(String data){
		String textJson;
        int pos = data.indexOf("<?xml version");
        String parseData = "";
        if(pos >= 0){
    		parseData = data.substring(0, pos);
    	}else{
    		parseData = data;
    	}
        
        if (parseData.trim().indexOf("[") != 0) {
        	textJson = "[" + parseData.replace("null", "\"\"") + "]";
        }else
        	textJson = parseData.replace("null", "\"\"");

        try {
            JSONArray results = new JSONArray(textJson);
            if(addressCandidates != null)
            	addressCandidates = null;	          	        	
        	addressCandidates = results;
            String addr;
            // Zero or several matches fill the dropdown, while exactly one is selected and passed
            // to showAddress.
            if(results.length() != 1){
            	List<String> result = new ArrayList<String>();
	            int num = results.length();
	            for(int i = 0; i< num; i++){
		        	if(!results.getJSONObject(i).getString("NumeroCalle").equals("")){
		        		if(results.getJSONObject(i).getString("ctryc").equals("USA") || results.getJSONObject(i).getString("ctryc").equals("GBR") || results.getJSONObject(i).getString("ctryc").equals("CAN") || results.getJSONObject(i).getString("ctryc").equals("IRL"))
		        			addr = results.getJSONObject(i).getString("NumeroCalle")+" "+results.getJSONObject(i).getString("NombreCalle");
		        		else
		        			addr = results.getJSONObject(i).getString("NombreCalle")+", "+results.getJSONObject(i).getString("NumeroCalle");
		        	}
		        	else{
		        		// A result without its own number borrows the number parsed from the typed
		        		// text. For example, typing "Gran Via 25" shows a numberless match as
		        		// "Gran Via, 25", or "25 Gran Via" in a number-first country.
		        		if(NUMERO_CALLE_ACT!=null && !NUMERO_CALLE_ACT.equals("")) {
			        		if(results.getJSONObject(i).getString("ctryc").equals("USA") || results.getJSONObject(i).getString("ctryc").equals("GBR") || results.getJSONObject(i).getString("ctryc").equals("CAN") || results.getJSONObject(i).getString("ctryc").equals("IRL"))
			        			addr = NUMERO_CALLE_ACT+" "+results.getJSONObject(i).getString("NombreCalle");
			        		else
			        			addr = results.getJSONObject(i).getString("NombreCalle")+", "+NUMERO_CALLE_ACT;
		        		}
		        		else
		        			addr = results.getJSONObject(i).getString("NombreCalle");
		        	}
		            result.add(addr);
	            }
	            addressList = result;
	            adapter.notifyDataSetChanged();
            }
            else{
            	if(calleUser != null){
            		calleUser = null;
            	}					        	
	        	calleUser = results.getJSONObject(0);
	        	if(calleUser != null){
	        		// The single match also sets the request codes used by later queries.
	        		ctc = calleUser.getString("ctc");
					ctryc = calleUser.getString("ctryc");
	        		adapter.showAddress();
	        	}
            }
        } catch (Exception e) {
        	Log.e("TAXICLICK", e.getMessage(), e);
        }
	}

	/**
	 * Street dropdown adapter; it reads the outer addressList rather than ArrayAdapter's own
	 * storage, and it owns the in-flight street request.
	 */
	class PostalAddressAdapter extends ArrayAdapter<String> {
		/**
		 * Only one request runs at a time; a new search cancels the previous one.
		 */
		private ConnectionManager currentTask = null;
        private Context context;
		
        PostalAddressAdapter(Context ctx) {
            super(ctx, R.layout.list_item);
            this.context = ctx;
            ((AddressView) this.context).addressList = new ArrayList<String>();
        }
		
		/**
		 * Reads the street field directly, not searchWord. It only queries when the text is longer
		 * than 3 characters. It splits out a house number, sends an "addrtoloc" request, and keeps
		 * the task so the next call or onDestroy can cancel it.
		 */
		public void setAddressList(String searchWord){			
			if (currentTask != null){
				currentTask.cancel(true);
                currentTask = null;
			}
			try{
				Log.i("TAXICLICK", ""+addressView.getText().toString().length());
				if(addressView.getText().toString().length()>3){	
					//WEB SERVICE
					if (NUMERO_CALLE_ACT!=null) {
						// Cleared first so a number from an earlier query is not reused when the
						// new text has none.
						NUMERO_CALLE_ACT = null;
					}
					String url = MapsActivity.URL_SERVICE + "?Password=" + MapsActivity.PASSWORD + "&User=" + MapsActivity.USER;
					String nombrePoblacion = NombrePoblacion;
					if(nombrePoblacion==null)
						nombrePoblacion = "";
					String numeroCalle = "";
					String nombreCalle = addressView.getText().toString();
					
					// A comma at index 0 is not treated as a separator. "Gran Via, 25" gives
					// street "Gran Via" and number "25", while "25, Gran Via" gives number "25"
					// and street " Gran Via" with its leading space. If neither side is numeric,
					// the whole text is sent as the street.
					int pos = nombreCalle.indexOf(",");
					if(pos > 0){
						Log.i("TAXICLICK","Hi ha coma a la posició: "+pos);
						String[] listItems = nombreCalle.split(",");
						if( listItems.length > 1 && isNumeric(listItems[1].trim())){
							nombreCalle = listItems[0];
							numeroCalle = listItems[1].trim();
							NUMERO_CALLE_ACT = numeroCalle;
							Log.d("TAXICLICK","Nombre calle: "+nombreCalle);
							Log.d("TAXICLICK","Número calle despres text: "+NUMERO_CALLE_ACT);							
						}else{
							if( listItems.length > 1 && isNumeric(listItems[0].trim())){
								nombreCalle = listItems[1];
								numeroCalle = listItems[0].trim();
								NUMERO_CALLE_ACT = numeroCalle;
								Log.d("TAXICLICK","Nombre calle: "+nombreCalle);
								Log.d("TAXICLICK","Número calle abans text: "+NUMERO_CALLE_ACT);							
							}
						}
					}else{
						// Without a comma, a number is looked for at either end of the space-split
						// text. "Main Street 12" gives number "12" and street "Main Street " with
						// its trailing space. "12 Main Street" gives number "12" and street " Main
						// Street". "Calle 3a" yields no number.
						String addr = nombreCalle.trim();
						String last = new StringBuilder().append(addr.charAt(addr.length()-1)).toString();
						String first = new StringBuilder().append(addr.charAt(0)).toString();
						Log.i("TAXICLICK", "Last char addr string: "+last);
						if(isNumeric(last)){
							String[] listParts = addr.split(" ");
							if ( listParts != null && listParts.length > 1 && isNumeric(listParts[listParts.length-1])) {
								numeroCalle = listParts[listParts.length-1];
								NUMERO_CALLE_ACT = numeroCalle;
								nombreCalle = addr.substring(0, addr.length()-numeroCalle.length());
								Log.i("TAXICLICK","Numero calle despres dels espais: "+numeroCalle);
								Log.i("TAXICLICK","Nombre calle: "+nombreCalle);
							}
						}else{
							if(isNumeric(first)){
								String[] listParts = addr.split(" ");
								if ( listParts != null && listParts.length > 1 && isNumeric(listParts[0])) {
									numeroCalle = listParts[0];
									NUMERO_CALLE_ACT = numeroCalle;
									nombreCalle = addr.substring(numeroCalle.length(), addr.length());
									Log.i("TAXICLICK","Numero calle abans dels espais: "+numeroCalle);
									Log.i("TAXICLICK","Nombre calle: "+nombreCalle);
								}
							}
						}
					}
					
					
					String msg = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Header>" +
						"<h:Authentication xmlns:h=\"http://tempuri.org/\" xmlns=\"http://tempuri.org/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">" +
							"<User>%s</User>" +
							"<Password>%s</Password>" +
						"</h:Authentication></s:Header><s:Body xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">" +
							"<ConsultaCallesJSON xmlns=\"http://tempuri.org/\">" +
								"<calle>" +
									"<NumeroCalle>%s</NumeroCalle>" +
									"<NombreCalle>%s</NombreCalle>" +
									"<NombrePoblacion>%s</NombrePoblacion>" +
									"<ctc>%s</ctc>" +
									"<ctryc>%s</ctryc>" +
									"<Lat>%s</Lat><Lng>%s</Lng>" +
								"</calle>" +
							"</ConsultaCallesJSON>" +
						"</s:Body>" +
					"</s:Envelope>";
					// Every value is escaped before insertion; the logged copy masks the password
					// and is left unescaped.
					String soapMsg = String.format(msg, MapsActivity.USER, MapsActivity.PASSWORD, xmlText(numeroCalle), xmlText(nombreCalle), xmlText(nombrePoblacion), xmlText(ctc), xmlText(ctryc), xmlText(lat), xmlText(lon));
					Log.i("TAXICLICK", "Peticio: "+String.format(msg, MapsActivity.USER, "****", numeroCalle, nombreCalle, nombrePoblacion, ctc, ctryc, lat, lon));
					String[] params = {url, "POST", soapMsg, "addrtoloc"};
	            	currentTask = new ConnectionManager((ContextActivity) context);
	            	currentTask.execute(new String [][]{params});
				}
			}catch (Exception e) {
				Log.e("TAXICLICK", e.getMessage(), e);
			}				
		}
		
		/**
		 * Ensures NUMERO_CALLE_ACT is at least "1" before anything else. If the selected candidate
		 * has a number, it returns the label and every key of calleUser as string extras and
		 * finishes. If not, it hides the spinner and queries the street again with the number. A
		 * null calleUser throws here, and the catch then throws again while building its log line.
		 */
		public void showAddress(){
			try{	
				if (NUMERO_CALLE_ACT==null || NUMERO_CALLE_ACT.equals("")) {
					NUMERO_CALLE_ACT = "1";
				}
				if(calleUser.getString("NumeroCalle")!=null && !calleUser.getString("NumeroCalle").equals("")){
					Log.i("TAXICLICK", "CALLE USER AMB NUMERO: "+calleUser.getString("NumeroCalle"));
					Intent intent = new Intent();
					String addr ;
					if(calleUser.getString("NombreCalle").equals("") || calleUser.getString("NumeroCalle").equals(""))
						addr = calleUser.getString("NombreCalle");
					else{
						if(calleUser.getString("ctryc").equals("USA") || calleUser.getString("ctryc").equals("GBR") || calleUser.getString("ctryc").equals("CAN") || calleUser.getString("ctryc").equals("IRL"))
							addr = calleUser.getString("NumeroCalle")+" "+calleUser.getString("NombreCalle");
						else
							addr = calleUser.getString("NombreCalle")+", "+calleUser.getString("NumeroCalle");
					}
					Log.i("TAXICLICK","Nombre: "+addr);
					intent.putExtra("label", addr);
					Iterator<String> itr = calleUser.keys();
					while(itr.hasNext()){
						String key = itr.next();				
						intent.putExtra(key, calleUser.getString(key));
					}
					setResult(RESULT_OK, intent);
					finish();
				}else{
					showLoadingAddr(false,false);
					Log.i("TAXICLICK", "Tornem a buscar el carrer amb el número");
					showStreet();
				}				
			}catch (Exception e) {
				Log.e("TAXICLICK","calleUser="+calleUser.toString());
				Log.e("TAXICLICK", e.getMessage(), e);
			}
		}
		
		/**
		 * Follow-up query for the selected street. It sends the street's IdCartCalle with
		 * NUMERO_CALLE_ACT so the service can return a numbered address, using action "strtoloc".
		 * Keys missing from calleUser make getString throw, and the exception is logged.
		 */
		public void showStreet(){
			try{
				String url = MapsActivity.URL_SERVICE + "?Password=" + MapsActivity.PASSWORD + "&User=" + MapsActivity.USER;
				String nombrePoblacion = calleUser.getString("NombrePoblacion");
				String numeroCalle = NUMERO_CALLE_ACT;
				String nombreCalle = calleUser.getString("NombreCalle");
				String idCartCalle = calleUser.getString("IdCartCalle");
				String msg = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Header>" +
						"<h:Authentication xmlns:h=\"http://tempuri.org/\" xmlns=\"http://tempuri.org/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">" +
							"<User>%s</User>" +
							"<Password>%s</Password>" +
						"</h:Authentication></s:Header><s:Body xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">" +
							"<ConsultaCallesJSON xmlns=\"http://tempuri.org/\">" +
								"<calle>" +
									"<NumeroCalle>%s</NumeroCalle>" +
									"<NombreCalle>%s</NombreCalle>" +
									"<NombrePoblacion>%s</NombrePoblacion>" +
									"<ctc>%s</ctc>" +
									"<ctryc>%s</ctryc>" +
									"<IdCartCalle>%s</IdCartCalle>" +
									"<Lat>%s</Lat><Lng>%s</Lng>" +
								"</calle>" +
							"</ConsultaCallesJSON>" +
						"</s:Body>" +
					"</s:Envelope>";
				String soapMsg = String.format(msg, MapsActivity.USER, MapsActivity.PASSWORD, xmlText(numeroCalle), xmlText(nombreCalle), xmlText(nombrePoblacion), xmlText(ctc), xmlText(ctryc), xmlText(idCartCalle), xmlText(lat), xmlText(lon));
				Log.i("TAXICLICK", "Peticio: "+String.format(msg, MapsActivity.USER, "****", numeroCalle, nombreCalle, nombrePoblacion, ctc, ctryc, idCartCalle, lat, lon));
				String[] params = {url, "POST", soapMsg, "strtoloc"};
            	currentTask = new ConnectionManager((ContextActivity) context);
            	currentTask.execute(new String [][]{params});
            } catch (Exception e) {
                Log.e("TAXICLICK", e.getMessage(), e);
            }
        }
		
		/**
		 * Returns the address with the given label; a key whose value cannot be read as a string
		 * is logged and left out, while the other keys are still copied.
		 */
		public void finalizeAddr(String addr){
			Intent intent = new Intent();
			intent.putExtra("label", addr);
			Iterator<String> itr = calleUser.keys();
			while(itr.hasNext()){
				String key = itr.next();
				try {	
					intent.putExtra(key, calleUser.getString(key));
				} catch (JSONException e) {
					Log.e("TAXICLICK", e.getMessage(), e);
				}
			}
			setResult(RESULT_OK, intent);
			finish();
		}		 
		
		/**
		 * The dropdown size follows addressList, so the list must be replaced before
		 * notifyDataSetChanged.
		 */
		@Override
        public int getCount(){ 
           return addressList.size();
        }
        
        @Override
        public String getItem(int position){ 
           String str = null;
           try{
        	   str = addressList.get(position);
           }catch(Exception e){}
    	   
           return str;
        } 
        
        public String getItemAtPosition(int position){ 
           String str = null;
           try{
        	   str = addressList.get(position);
           }catch(Exception e){}
    	   
           return str;
        } 
        
        @Override
        public long getItemId(int position){ 
           return position;
        } 
	}
	
	/**
	 * City dropdown adapter built the same way as PostalAddressAdapter, but backed by cityList.
	 */
	class CityAdapter extends ArrayAdapter<String> {
		private ConnectionManager currentTask = null;
        private Context context;
		
        CityAdapter(Context ctx) {
            super(ctx, R.layout.list_item);
            this.context = ctx;
            ((AddressView) this.context).cityList = new ArrayList<String>();
        }
		
		/**
		 * Sends a "findcity" request with only the typed city name, the country code and the
		 * coordinates; the street fields stay empty. It is sent only when the text is longer than
		 * 3 characters, and any previous request is cancelled first.
		 */
		public void setCityList (String searchWord){
			if (currentTask != null){
				currentTask.cancel(true);
                currentTask = null;
			}
			try{
				Log.i("TAXICLICK", ""+cityView.getText().toString().length());
				if(cityView.getText().toString().length()>3){	
					//WEB SERVICE			
					String url = MapsActivity.URL_SERVICE + "?Password=" + MapsActivity.PASSWORD + "&User=" + MapsActivity.USER;
					String nombrePoblacion = cityView.getText().toString();				
					String msg = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Header>" +
						"<h:Authentication xmlns:h=\"http://tempuri.org/\" xmlns=\"http://tempuri.org/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">" +
							"<User>%s</User>" +
							"<Password>%s</Password>" +
						"</h:Authentication></s:Header><s:Body xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">" +
							"<ConsultaCallesJSON xmlns=\"http://tempuri.org/\">" +
								"<calle>" +
									"<NumeroCalle></NumeroCalle>" +
									"<NombreCalle></NombreCalle>" +
									"<NombrePoblacion>%s</NombrePoblacion>" +
									"<ctc></ctc>" +
									"<ctryc>%s</ctryc>" +
									"<Lat>%s</Lat><Lng>%s</Lng>" +
								"</calle>" +
							"</ConsultaCallesJSON>" +
						"</s:Body>" +
					"</s:Envelope>";
					String soapMsg = String.format(msg, MapsActivity.USER, MapsActivity.PASSWORD, xmlText(nombrePoblacion), xmlText(ctryc), xmlText(lat), xmlText(lon));
					Log.i("TAXICLICK", "Peticio: "+String.format(msg, MapsActivity.USER, "****", nombrePoblacion, ctryc, lat, lon));
					String[] params = {url, "POST", soapMsg, "findcity"};
	            	currentTask = new ConnectionManager((ContextActivity) context);
	            	currentTask.execute(new String [][]{params});
				}
			}catch (Exception e) {
				Log.e("TAXICLICK", e.getMessage(), e);
			}				
		}
		
		/**
		 * Cancels any city search still pending after a pick, so it cannot overwrite the chosen
		 * city.
		 */
		public void showCity(){
			if (mChangeDelayTimerCity != null) 
					mChangeDelayTimerCity.cancel();				 
			mChangeDelayTimerCity = null;
		}
		
		public void finalizeCity(String addr){
		}		 
		
		@Override
        public int getCount(){ 
           return cityList.size();
        }
        
        @Override
        public String getItem(int position){ 
           String str = null;
           try{
        	   str = cityList.get(position);
           }catch(Exception e){}
    	   
           return str;
        } 
        
        public String getItemAtPosition(int position){ 
           String str = null;
           try{
        	   str = cityList.get(position);
           }catch(Exception e){}
    	   
           return str;
        } 
        
        @Override
        public long getItemId(int position){ 
           return position;
        } 
	}
	
	/**
	 * Watches the city field: every change clears the street and its selection, typed changes are
	 * debounced into a search, and changes made by the code after a pick are skipped.
	 */
	private class CityTextWatcher implements TextWatcher {
		public void afterTextChanged(Editable s) {
			
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			// Runs for typed and programmatic changes alike, so a street chosen for the previous
			// city is never kept.
			addressView.setText("");
			calleUser = null;
			if(cityView.getText().length()>3){
				showLoadingAddr(true,true);
			}
			
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// A change flagged by END_CHANGE_CITY consumes the flag and hides the spinner instead
			// of searching again.
			if(END_CHANGE_CITY){
				END_CHANGE_CITY = false;
				showLoadingAddr(false, true);
			}else{		
				Log.d("TAXICLICK","on text changed CITY");
				if (mChangeDelayTimerCity != null) {
		            mChangeDelayTimerCity.cancel();
		        }
				// City searches wait 1 s after the last keystroke before being sent.
				mChangeDelayTimerCity = new CountDownTimer(1000, 200){

		            public void onTick(long millisUntilFinished) {
		            }

		            public void onFinish() {                            
		            	city_adapter.setCityList(cityView.getText().toString());
		            }
				}.start();
			}
		}
	}

}
