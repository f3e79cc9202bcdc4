/*
 * Gathers one virtual machine's name, reference string and datacenter with its vSphere config,
 * runtime, snapshot, guest, file layout and storage data, plus datastore support results, in a
 * public-field record.
 */
package com.selsario.vcp.model;

import com.vmware.vim25.GuestInfo;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.VirtualMachineFileLayoutEx;
import com.vmware.vim25.VirtualMachineRuntimeInfo;
import com.vmware.vim25.VirtualMachineSnapshotInfo;
import com.vmware.vim25.VirtualMachineStorageSummary;

import java.util.List;
import java.util.Map;

/**
 * Data structure, encapsulating all of the information we need regarding current virtualMachine
 */
public class VirtualMachineInfo {
    public String virtualMachineName;
    public String virtualMachineMOR;
    public String datacenterName;
    /**
     * A list, so a machine can carry more than one datastore reference.
     */
    public List<String> datastoreMOR;

    public VirtualMachineConfigInfo configInfo;
    public VirtualMachineRuntimeInfo runtimeInfo;
    public VirtualMachineSnapshotInfo snapshotInfo;
    public GuestInfo guestInfo;
    public VirtualMachineFileLayoutEx fileLayoutInfo;
    public VirtualMachineStorageSummary storageSummary;
    /**
     * Starts null until assigned, and holds one supportability entry per string key.
     */
    public Map<String,SelsarioDatastoreSupportability> selsarioVirtualDiskSupportablility;

}
