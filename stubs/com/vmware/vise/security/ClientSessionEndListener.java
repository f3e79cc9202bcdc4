// Stand-in for the vSphere Web Client SDK (com.vmware.vise), which cannot be had here: told when a client session ends.
package com.vmware.vise.security;

public interface ClientSessionEndListener {
	void sessionEnded(String clientId);
}
