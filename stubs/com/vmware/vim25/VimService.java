// Stand-in for VMware's vim25 JAX-WS service class (not available here): hands out ports served by the lab's vCenters.
package com.vmware.vim25;

public class VimService {
	public VimPortType getVimPort() {
		return new VimPort();
	}
}
