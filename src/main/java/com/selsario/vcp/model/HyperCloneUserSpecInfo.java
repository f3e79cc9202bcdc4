/*
 * Builds a clone request from a JSON object with positional keys param1 to param8. In order these
 * are the base name, count, starting id, host IP, resource pool name, resource pool id, power-on
 * flag and stag count.
 */
package com.selsario.vcp.model;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class HyperCloneUserSpecInfo {
	
	public String baseName;

	public int count;
	public int startingid;
	public String hostIP;
	public String resourcePoolName;
	public String resourcePoolId;
	public Boolean powerOn;
	public int stagCount;


	public static HyperCloneUserSpecInfo parse(String jsonString) {
		HyperCloneUserSpecInfo s = new HyperCloneUserSpecInfo();

		JsonElement je = new JsonParser().parse(jsonString);
		JsonObject jo = je.getAsJsonObject();
		// param1 to param6 are required: a missing key makes jo.get return null, and the getAs
		// call then throws NullPointerException.
		s.baseName = jo.get("param1").getAsString();	
		
		s.count = jo.get("param2").getAsInt();
		s.startingid = jo.get("param3").getAsInt();
		s.hostIP = jo.get("param4").getAsString();	
		s.resourcePoolName = jo.get("param5").getAsString();	
		s.resourcePoolId = jo.get("param6").getAsString();
		// Only the exact lowercase string "true" turns power-on on; a missing key or any other
		// value gives false.
		if(jo.get("param7") != null && (jo.get("param7").getAsString()).equals("true")) 
			s.powerOn = true;
		else 
			s.powerOn = false;
		
		// A missing param8 is recorded as -1.
		if(jo.get("param8") != null) 
			s.stagCount = jo.get("param8").getAsInt();
		else
			s.stagCount = -1;
		return s;
	}
}
