// Stand-in for Selsario's IntelliFlash REST client library, which can't be had here: a vCenter datastore backed by the array.
package com.selsario.intelliflashapi.entity.ifa;

public class VMWareZebiDatastore {
	public String name;
	public String uid;
	public String type;
	public String subproject;
	public String mountpoint;
	public String luId;
	public String sanProtocol;
	public long size;
	public long used;
}
