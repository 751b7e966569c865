/*
 * Stores a user's taxi services in one SQLite table. Each row holds the service id, a status code,
 * the raw JSON and a pickup timestamp taken from that JSON. Each public method opens the database,
 * performs its operation and closes it. modificaEstatServei goes on to controlaMaxServices, which
 * may call eliminaServei, so one status change can trim the oldest service of that status.
 * getServices returns every row as a string map, ordered by status and then by timestamp.
 */
package com.zalderia.lib.taxiclick.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.zalderia.lib.taxiclick.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class ServicesDB extends SQLiteOpenHelper {

	/**
	 * Raising this runs onUpgrade on existing installs, which drops the table and loses every
	 * stored service.
	 */
	private static final int DATABASE_VERSION = 2;
	private static final String TABLE_NAME = "USER_SERVICES";
	private static final HashMap<String, String> mColumnMap = buildColumnMap();
	private SQLiteDatabase mDatabase;
	private Context mContext;

	public ServicesDB(Context context, String database_name) {
		super(context, database_name, null, DATABASE_VERSION);
			
		mContext = context;
		
		Log.d("ServicesDB", database_name);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		mDatabase = db;
		
		Log.d("ServicesDB", "Create database");

		String sql = "CREATE TABLE "+TABLE_NAME+" ( "+
		"\t\tID TEXT, "+
		"\t\tESTAT TEXT,  "+
		"\t\tJSONDATA TEXT,"+
		"\t\tFECHA INTEGER);";

		mDatabase.execSQL(sql);

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d("ServicesDB", "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
		db.execSQL("DROP TABLE IF EXISTS "+TABLE_NAME);
		onCreate(db);
	}

	/**
	 * Returns the new row id, or -1 if the insert throws.
	 */
	public long crearServei(String id, String json,String estat){

		ContentValues initialValues = new ContentValues();
		initialValues.put("ID", id);
		initialValues.put("ESTAT", estat);
		initialValues.put("JSONDATA", json);
		
		String dataString = null;
		
		try {
			JSONArray jArray = new JSONArray(json);
			// Only the first array element's FechaRecogida is read. Input that is not a JSON
			// array, or that lacks the field, leaves dataString null and stores FECHA as 0.
			dataString = jArray.getJSONObject(0).getString("FechaRecogida");
		} catch (JSONException e) {
			Log.e("SERVICESDB","Error get data:", e);
		}
		
		if(dataString!=null){

			// keep only the timestamp digits inside the date wrapper
			Log.d("SERVICESDB","DATA SERVEI:"+Long.parseLong(dataString.substring(6,dataString.length()-2)));
			// For "/Date(1400000000000)/" the substring from index 6 to length minus 2 is
			// "1400000000000". Any other text in that span makes parseLong throw
			// NumberFormatException, and a string shorter than eight characters throws
			// StringIndexOutOfBoundsException, both before the insert.
			initialValues.put("FECHA", Long.parseLong(dataString.substring(6,dataString.length()-2)));
			
		}else{
			
			initialValues.put("FECHA", 0);
		}


		SQLiteDatabase db = getWritableDatabase();
		try {
			return db.insert(TABLE_NAME, null, initialValues);
		} catch (Exception e) {
			Log.e("SERVICESDB","Error creant servei: ", e);
			return -1;
		} finally {
			db.close();
		}
	}

	/**
	 * Deletes every row carrying that id, so duplicates all go, and returns the number removed, or
	 * -1 if the delete throws.
	 */
	public int eliminaServei(String id) {
		SQLiteDatabase db = getWritableDatabase();

		try {
			return db.delete(TABLE_NAME, "ID=? ",new String[] { id });
		} catch (Exception e) {
			Log.e("SERVICESDB","Error eliminant servei: ", e);
			return -1;
		} finally {
			db.close();
		}

	}

	public void modificaEstatServei(String id, String estat) {
		SQLiteDatabase db = this.getWritableDatabase();

		try {
			ContentValues values = new ContentValues();
			values.put("ESTAT", estat);
			db.update(TABLE_NAME, values, "ID=? ",new String[] { id });
			
			// Only statuses 955 and 956 are capped, using the number in R.string.maxServices. A
			// non-numeric value there, or a null estat, throws inside the try and is only logged.
			if(estat.equals("955"))
				this.controlaMaxServices("955",Integer.parseInt(mContext.getResources().getString(R.string.maxServices)));
			else if(estat.equals("956"))
				this.controlaMaxServices("956", Integer.parseInt(mContext.getResources().getString(R.string.maxServices)));

		} catch (Exception e) {
			Log.e("SERVICESDB","Error modificant estat: ",e);
		} finally {
			db.close();
		}

	}
	
	/**
	 * Removes the row with the lowest ID among rows in the given status when that status holds
	 * more than max rows.
	 */
	public void controlaMaxServices(String estatServei, int max){

		Cursor cur = null;
		SQLiteDatabase db = getReadableDatabase();

		try {

			// IDs are sorted as text, so "100" comes before "99" and counts as the lowest.
			cur = db.query(TABLE_NAME, new String[] { "ID"}, "ESTAT =? "
					, new String[] { String.valueOf(estatServei) }, null, null, " ID ");

			// At most one row is removed per call. With max 10 and 12 matching rows, 11 remain.
			if(cur.getCount()>max){
				if (cur.moveToFirst()) {
					
					int nameColumnIndex = cur.getColumnIndex("ID");
					String idServeiEliminar = cur.getString(nameColumnIndex);
					
					this.eliminaServei(idServeiEliminar);
				}
			}
		} finally {
			if(cur !=null)
				cur.close();
			db.close();
		}
	}

	private static HashMap<String, String> buildColumnMap() {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("ID", "ID");
		map.put("ESTAT", "ESTAT");
		map.put("JSONDATA", "JSONDATA");
		
		return map;
	}
	
	/**
	 * Rows are sorted by ESTAT ascending, then FECHA ascending. An empty table yields an empty
	 * list. FECHA is used only for sorting and is not copied into the maps.
	 */
	public ArrayList<HashMap<String, String>> getServices(){
		
		ArrayList<HashMap<String, String>> serveis = new ArrayList<HashMap<String, String>>();
		
		Cursor cur = null;
		SQLiteDatabase db = getReadableDatabase();

		try {
			
			cur = db.query(TABLE_NAME, new String[] { "ID","ESTAT","JSONDATA","FECHA"}, null, null, null, null, " ESTAT asc,FECHA");
			
			if (cur.moveToFirst()) {
				HashMap<String, String> map = getServiceMap(cur);
				serveis.add(map);
				
				while(cur.moveToNext()){
					HashMap<String, String> map1 = getServiceMap(cur);
					serveis.add(map1);
				}
				
				return serveis;
				
			}
			
		} finally {
			if(cur !=null)
			cur.close();
			db.close();
		}
		return serveis;
		
	}
	
	/**
	 * Reads the cursor's current row, so the cursor must already be positioned on a row. The map
	 * has the keys ID, JSONDATA and ESTAT.
	 */
	private HashMap<String, String> getServiceMap(Cursor cur){
		
		HashMap<String, String> map = new HashMap<String, String>();
		
		int nameColumnIndex = cur.getColumnIndex("ID");
		String valor = cur.getString(nameColumnIndex);
		Log.d("ServicesDB", ".......................................:"+valor);
		map.put("ID", valor);
		
		nameColumnIndex = cur.getColumnIndex("JSONDATA");
		valor = cur.getString(nameColumnIndex);
		map.put("JSONDATA", valor);
		
		nameColumnIndex = cur.getColumnIndex("ESTAT");
		valor = cur.getString(nameColumnIndex);
		map.put("ESTAT", valor);
		
		return map;
	}

}
