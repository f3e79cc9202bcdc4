/*
 * Pairs an acceptance level string with an optimize level string for an ESXi host.
 */
package com.selsario.vcp.model;

public class SelsarioESXiHostData {
	public String acceptlevel;
	public String optimizelevel;

	public SelsarioESXiHostData(String acceptlevel, String optimizelevel) {
		this.acceptlevel = acceptlevel;
		this.optimizelevel = optimizelevel;
	}
}
