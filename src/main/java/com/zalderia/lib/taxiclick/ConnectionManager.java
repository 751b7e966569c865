/*
 * Sends one HTTP request in an AsyncTask and passes the reply to the ContextActivity. The request
 * is a four-string array: URL, method, body and action name. onPreExecute and onPostExecute run on
 * the main thread around doInBackground, which writes the body as UTF-8 and reads the whole reply.
 * The fields action, error and errorMessage are set on the worker thread and read back in
 * onPostExecute.
 */
package com.zalderia.lib.taxiclick;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Envia una peticio {url, metode, cos, accio} i torna la resposta a la ContextActivity.
 */
public class ConnectionManager extends AsyncTask<String[], Void, String> {

	private ContextActivity context;
	private String action;
	private boolean error;
	private String errorMessage;

	public ConnectionManager(ContextActivity context) {
		this.context = context;
	}

	@Override
	protected void onPreExecute() {
		context.onPreExecuteConnection();
	}

	@Override
	protected String doInBackground(String[]... params) {
		String[] peticio = params[0];
		action = peticio[3];
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(peticio[0]).openConnection();
			con.setRequestMethod(peticio[1]);
			con.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			con.setDoOutput(true);
			OutputStream out = con.getOutputStream();
			out.write(peticio[2].getBytes("UTF-8"));
			out.close();

			// A status of 400 or above sets error, and the reply is then read from the error
			// stream. That stream may be null, and the loop's null check turns that case into an
			// empty answer.
			error = con.getResponseCode() >= 400;
			InputStream in = error ? con.getErrorStream() : con.getInputStream();
			ByteArrayOutputStream resposta = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int llegits;
			while (in != null && (llegits = in.read(buffer)) > 0) {
				resposta.write(buffer, 0, llegits);
			}
			con.disconnect();
			return resposta.toString("UTF-8");
		} catch (IOException e) {
			Log.e("TAXICLICK", "Error connectant: " + action, e);
			errorMessage = e.toString();
			// Null is the failure signal for onPostExecute. An empty reply body still arrives as
			// an empty string and goes to callbackAction.
			return null;
		}
	}

	@Override
	protected void onPostExecute(String resposta) {
		if (resposta == null) {
			context.callbackError(errorMessage);
		} else {
			context.callbackAction(action, resposta, error);
		}
	}
}
