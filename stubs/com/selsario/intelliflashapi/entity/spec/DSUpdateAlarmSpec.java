// Stand-in for Selsario's IntelliFlash REST client library, which can't be had here: a datastore's usage alarm, thresholds in percent.
package com.selsario.intelliflashapi.entity.spec;

public class DSUpdateAlarmSpec {
	public String dsName;
	public String dsMoRefId;
	public String[] hosts;
	public String vcenterName;
	public String vcenterInstanceUuid;
	public boolean isEnabled;
	public int red;
	public int yellow;
}
