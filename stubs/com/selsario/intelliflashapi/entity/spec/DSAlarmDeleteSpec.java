// Stand-in for Selsario's IntelliFlash REST client library, which can't be had here: a datastore's usage alarm to remove.
package com.selsario.intelliflashapi.entity.spec;

public class DSAlarmDeleteSpec {
	public String dsName;
	public String dsMoRefId;
	public String[] hosts;
	public String vcenterName;
	public String vcenterInstanceUuid;
}
