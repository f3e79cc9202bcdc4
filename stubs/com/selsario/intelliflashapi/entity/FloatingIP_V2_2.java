// Stand-in for Selsario's IntelliFlash REST client library, which can't be had here: a floating (NAS data) IP of the array.
package com.selsario.intelliflashapi.entity;

public class FloatingIP_V2_2 {
	public String ipAddress;
	public String description;
	public String failoverMode;
	public String netmask;
	public String poolName;
	public String resourceGroupName;
}
