// Stand-in for the vSphere Web Client SDK (com.vmware.vise), which cannot be had here: gives the current user session.
package com.vmware.vise.usersession;

public interface UserSessionService {
	UserSession getUserSession();
}
