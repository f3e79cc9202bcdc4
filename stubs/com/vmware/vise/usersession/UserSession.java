// Stand-in for the vSphere Web Client SDK (com.vmware.vise), which cannot be had here: the user and the vCenter servers of a session.
package com.vmware.vise.usersession;

public class UserSession {
	public String userName;
	public ServerInfo[] serversInfo;
}
