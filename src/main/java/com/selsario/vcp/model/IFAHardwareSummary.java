/*
 * Groups an array's disk appliance data and network data; the power and fans slots are untyped
 * Objects.
 */
package com.selsario.vcp.model;

import com.selsario.intelliflashapi.entity.ifa.Appliance;
import com.selsario.intelliflashapi.entity.ifa.QuickWizardNetworkData;

public class IFAHardwareSummary {
	
	public Object power; // not yet implemented
	public Object fans; // not yet implemented
	public Appliance disks;
	public QuickWizardNetworkData network;
	
}
