// Stand-in for a VMware vim25 type (the binding is not available here).
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class HostMultipathInfo {
	private List<HostMultipathInfoLogicalUnit> lun;

	public List<HostMultipathInfoLogicalUnit> getLun() { if (lun == null) lun = new ArrayList<>(); return lun; }
}
