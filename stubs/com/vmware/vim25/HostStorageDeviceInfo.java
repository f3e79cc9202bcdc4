// Stand-in for a VMware vim25 type (the binding is not available here).
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class HostStorageDeviceInfo {
	private List<ScsiLun> scsiLun;
	private HostMultipathInfo multipathInfo;

	public List<ScsiLun> getScsiLun() { if (scsiLun == null) scsiLun = new ArrayList<>(); return scsiLun; }
	public HostMultipathInfo getMultipathInfo() { return multipathInfo; }
	public void setMultipathInfo(HostMultipathInfo multipathInfo) { this.multipathInfo = multipathInfo; }
}
