/*
 * Contract through which a connection reports its start, errors and action results.
 */
package com.zalderia.lib.taxiclick;

public interface ContextActivity {

	public void onPreExecuteConnection();

	public void callbackError(String str);

	public void callbackAction(String action, String data, boolean error);
}
