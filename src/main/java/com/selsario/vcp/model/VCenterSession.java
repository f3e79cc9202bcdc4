/*
 * Holds a vCenter server's name, service GUID and version, copied from a ServerInfo or left empty.
 */
package com.selsario.vcp.model;

import com.vmware.vise.usersession.ServerInfo;

public class VCenterSession {
	public String name;
	
	public String serviceGuid;
	
	public String version;
	
	
	public VCenterSession(ServerInfo vCenter) {
		this.name = vCenter.name;
		this.serviceGuid = vCenter.serviceGuid;
		this.version = vCenter.version;	
	}
	
	/**
	 * Uses empty strings rather than null, so readers of these fields need no null checks.
	 */
	public VCenterSession() {
		//Default Constructor
		this.name = "";
		this.serviceGuid = "";
		this.version = "";
	}
}
