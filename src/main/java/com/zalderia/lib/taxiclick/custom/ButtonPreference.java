/*
 * Builds a custom preference row. onCreateView picks a full-row background bitmap by the
 * preference key and restyles the row's title text, and onClick either starts a phone call or
 * falls back to the default click handling. The key "RadioTaxi" selects both the call behaviour
 * and the R.drawable.one background. Every other key gets the settings background and normal click
 * dispatch.
 */
package com.zalderia.lib.taxiclick.custom;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalderia.lib.taxiclick.R;

public class ButtonPreference extends Preference {	
	
	public ButtonPreference(Context context) {
		super(context);
	}
	
	public ButtonPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public ButtonPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected View onCreateView(ViewGroup parent){
		
		// The default row is cast to LinearLayout outside any try block, so a row layout with
		// another root type throws ClassCastException here.
		LinearLayout view = (LinearLayout) super.onCreateView(parent);
		
		Bitmap bitmapOrg;
		
		// getKey() must be non-null; a preference declared without a key throws
		// NullPointerException here and again in onClick.
		if(getKey().equals("RadioTaxi")){
			bitmapOrg = BitmapFactory.decodeResource(view.getResources(), R.drawable.one);
			
			try{
			// The casts assume the first child is a RelativeLayout whose first child is the title
			// TextView; otherwise the exception is swallowed and the title keeps its default
			// style.
			RelativeLayout relativeButton = (RelativeLayout) view.getChildAt(0);
			TextView title = (TextView) relativeButton.getChildAt(0);
			
			title.setTextColor(Color.parseColor("#626262"));
			title.setTextSize(14);
			
			
			}catch(Exception e){
				
			}
			
		}else{
			bitmapOrg = BitmapFactory.decodeResource(view.getResources(), R.drawable.btn_settings);
			
			try{
			RelativeLayout relativeButton = (RelativeLayout) view.getChildAt(0);
			TextView title = (TextView) relativeButton.getChildAt(0);
			
			title.setTextColor(Color.parseColor("#626262"));
			title.setTextSize(14);
			}catch(Exception e){
				
			}
			
		}
			
		BitmapDrawable background = new BitmapDrawable(bitmapOrg);
	
		view.setBackgroundDrawable(background);
		
		return view;
	}
	
	@Override
	public void onClick(){
		
		if(getKey().equals("RadioTaxi")){
			SharedPreferences settings = getContext().getSharedPreferences(getContext().getResources().getString(R.string.settingsID), Context.MODE_PRIVATE);
			
			Intent callIntent = new Intent(Intent.ACTION_CALL);
			// The number is read from the "TelefonoPrincipal" entry of the preference file named
			// by R.string.settingsID.
			callIntent.setData(Uri.parse("tel:"+settings.getString("TelefonoPrincipal", "")));
			// ACTION_CALL dials without a confirmation screen and needs the CALL_PHONE permission;
			// without it startActivity throws SecurityException.
			getContext().startActivity(callIntent);
		}else{
			super.onClick();
		}
		
	}
	
	
    @Override
    public void setOnPreferenceClickListener(OnPreferenceClickListener onPreferenceClickListener)
    {
        super.setOnPreferenceClickListener(onPreferenceClickListener);
    }
		
}
