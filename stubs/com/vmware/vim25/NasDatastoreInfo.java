// Stand-in for a VMware vim25 type (the binding is not available here).
package com.vmware.vim25;

public class NasDatastoreInfo extends DatastoreInfo {
	private HostNasVolume nas;

	public HostNasVolume getNas() { return nas; }
	public void setNas(HostNasVolume nas) { this.nas = nas; }
}
