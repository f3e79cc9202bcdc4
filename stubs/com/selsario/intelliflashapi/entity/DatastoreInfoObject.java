// Stand-in for Selsario's IntelliFlash REST client library, which can't be had here: a datastore and the share or LUN behind it.
package com.selsario.intelliflashapi.entity;

public class DatastoreInfoObject extends DynamicData {
	public String name;
	public String type;
	public String protocol;
	public String mountpoint;
	public String luid;
	public String selsarioDatasetPath;
	public String array;
	public String mor;
}
