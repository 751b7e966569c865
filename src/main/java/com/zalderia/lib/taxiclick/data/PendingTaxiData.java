/*
 * Plain holder of four public string fields for one pending taxi request.
 */
package com.zalderia.lib.taxiclick.data;

public class PendingTaxiData {
	
	public String ID_CONFIGURACION_ACT;
	public String ID_EMPRESA_ACT;
	public String JSONDATA;
	public String PENDING_ID_SERVICIO;
	
}
