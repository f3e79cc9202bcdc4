// Stand-in for the vSphere Web Client SDK (com.vmware.vise), which cannot be had here: one vCenter server of the user session.
package com.vmware.vise.usersession;

public class ServerInfo {
	public String name;
	public String serviceGuid;
	public String serviceUrl;
	public String sessionCookie;
	public String version;
	public String thumbprint;
}
