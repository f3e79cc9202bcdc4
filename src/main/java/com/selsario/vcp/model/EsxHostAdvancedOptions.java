/*
 * Holds values for ESX host advanced options, one nullable Long field per option, so any option
 * can be left unset.
 */
package com.selsario.vcp.model;

public class EsxHostAdvancedOptions {
	
	public Long nfsMaxQueueDepth;
	
	public Long nfsDeleteRPCTimeout;
	
	public Long nfsHeartbeatFrequency;
	
	public Long nfsMaxVolumes;
	
	public Long netTcpipHeapSize;
	
	public Long netTcpipHeapMax;
	
	public Long diskDiskMaxIOSize;

	public Long vmfsUseATSForHBOnVMFS;

}
