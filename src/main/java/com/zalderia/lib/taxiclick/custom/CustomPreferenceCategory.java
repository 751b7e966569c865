/*
 * Replaces preference category headers by key. The keys "settings" and "dadesAbonat" each swap in
 * a header inflated from their own layout, and any other key keeps the default header with white
 * text.
 */
package com.zalderia.lib.taxiclick.custom;

import android.content.Context;
import android.graphics.Color;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalderia.lib.taxiclick.R;

public class CustomPreferenceCategory extends PreferenceCategory {
	 
	  public CustomPreferenceCategory(Context context) {
	    super(context);
	  }
	 
	  public CustomPreferenceCategory(Context context, AttributeSet attrs) {
	    super(context, attrs);
	  }
	 
	  public CustomPreferenceCategory(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	  }
	 
	  @Override
	  protected View onCreateView(ViewGroup parent) {
	     
		  View v = null;
		  
		  String key = this.getKey();
		  
		  
		  // The key must be non-null. Inflating with a null root drops the layout params declared
		  // on that layout's root view.
		  if(key.equals("settings")){
			  LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			  v = vi.inflate(R.layout.config_title, null);
		  }else if(key.equals("dadesAbonat")){
			  LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			  v = vi.inflate(R.layout.dades_abonat_title,null);
		  
		  }else{
			  // This assumes the default category view is a TextView, otherwise the cast throws.
			  TextView c = (TextView) super.onCreateView(parent);
			  c.setTextColor(Color.WHITE);
			  v = c;
		  }
		  
	    return (v);
	  }
}
