// Stand-in for a VMware vim25 type (the binding is not available here).
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class VirtualHardware {
	private List<VirtualDevice> device;

	public List<VirtualDevice> getDevice() { if (device == null) device = new ArrayList<>(); return device; }
}
