/*
 * Declares host-level operations: VAAI and SATP patching, server configuration, path-selection
 * policy, advanced options, VAAI state queries, reboot, and VAAI plugin install or removal for one
 * host or a list of host ids.
 */
package com.selsario.vcp.services;

import java.util.List;

public interface HostService {
	  Object patchVAAIFromIFA(String objectId, String spec);
	  Object patchSATPRules(String objectId, String spec);
	  Object configureVMwareServer(String objectId, String spec);
	  Object retrieveHostInfo(Object zebiVMwareObject);
	  Object setHostPspPolicy(Object host, boolean enabled);
	  Object updateHostAdvancedOptions(Object host, String jsonRequestedOptions);
	  Object getHostVaaiState(Object host);
	  Object getAllHostsVaaiState(boolean refresh);
	  Object rebootEsxHost(Object host, boolean force);
	  public Object installVaaiPlugin(Object host);
	  public Object uninstallVaaiPlugin(Object host);
	  
	  public Object installNfsVaaiPluginOnHosts(List<String> hostMobs);
	  public Object uninstallNfsVaaiPluginOnHosts(List<String> hostMobs);
}
