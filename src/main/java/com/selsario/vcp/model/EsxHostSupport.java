/*
 * Defines the fixed strings used to describe how an ESX host is set up for this storage, and a
 * per-host record of what was detected on that host. The record copies its host name, version,
 * reboot flag and advanced settings from a VMwareHostSystemInfo. It then keeps four optimality
 * states, one each for SAN, NAS, the VAAI plugin and the SATP rule. It also holds maps of
 * recommended settings and remedies. The constructor that takes a host refuses to build a record
 * without a host name and version.
 */
package com.selsario.vcp.model;

import com.selsario.vcp.exception.VCPException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.h2.util.StringUtils;

public class EsxHostSupport {
	
	public static final String INQUIRYATTR_VENDOR = "SELSARIO";
	public static final String INQUIRYATTR_MODEL_ISCSI = "ZEBI-ISCSI";
	public static final String INQUIRYATTR_MODEL_FC = "ZEBI-FC";
	public static final String INQUIRYATTR_MODEL_300PLUS_FLASHDRV = "INTELLIFLASH";

	/**
	 * ESXi storage array type plugin names, one for arrays reached with ALUA and one for arrays
	 * reached without it.
	 */
	public static final String SATP_RULE_W_ALUA = "VMW_SATP_ALUA";
	public static final String SATP_RULE_WO_ALUA = "VMW_SATP_DEFAULT_AA";
	
	/**
	 * ESXi path selection policy names: round robin, most recently used and fixed.
	 */
	public static final String SATP_PSP_RR = "VMW_PSP_RR";
	public static final String SATP_PSP_MRU = "VMW_PSP_MRU";
	public static final String SATP_PSP_FIXED = "VMW_PSP_FIXED";

	public static final String VAAI_STATE_SUPPORTED = "vStorageSupported";
	public static final String VAAI_STATE_UNKNOWN = "vStorageUnknown";
	public static final String VAAI_STATE_UNSUPPORTED = "vStorageUnsupported";

	/**
	 * Values held in the four *OptimalState fields; EsxHostVaai.getVaaiInstallOptimal also returns
	 * HOST_STATE_OPTIMAL or HOST_STATE_NEEDSINSTALL from this list.
	 */
	public static final String HOST_STATE_OPTIMAL = "Optimal";
	public static final String HOST_STATE_NOTDETECTED = "TypeNotDetected";
	public static final String HOST_STATE_NOT_OPTIMAL = "NotOptimal";
	public static final String HOST_STATE_OPFAILURE = "UnknownOperationFailure";
	public static final String HOST_STATE_UNKNOWN = "UnknownNotAttempted";
	public static final String HOST_STATE_NEEDSREBOOT = "NeedsReboot";
	public static final String HOST_STATE_NEEDSINSTALL = "NeedsInstall";
	public static final String HOST_STATE_NEEDSUPGRADE = "NeedsUpgrade";
	public static final String HOST_STATE_ALLRULESNOTSET = "NeedsStorageSetToSatpRuleViaCli";
	public static final String HOST_STATE_ALLPSPNOTSET = "NeedsStorageSetToPspPolicy";

	/**
	 * Advanced option keys in ESXi's Group.Option form; eight of them have a matching field in
	 * EsxHostAdvancedOptions, while SunRPC.MaxConnPerIP and the two VMFS3 keys do not.
	 */
	public static final String ESXOPT_NFS_MAXQUEUEDEPTH = "NFS.MaxQueueDepth";
	public static final String ESXOPT_NFS_DELETERPCTIMEOUT = "NFS.DeleteRPCTimeout";
	public static final String ESXOPT_NFS_HEARTBEATFREQUENCY = "NFS.HeartbeatFrequency";
	public static final String ESXOPT_NFS_MAXVOLUMES = "NFS.MaxVolumes";
	public static final String ESXOPT_NET_TCPIPHEAPSIZE = "Net.TcpipHeapSize";
	public static final String ESXOPT_NET_TCPIPHEAPMAX = "Net.TcpipHeapMax";
	public static final String ESXOPT_DISK_MAXIOSIZE = "Disk.DiskMaxIOSize";
	public static final String ESXOPT_SUNRPC_MAXCONNPERIP = "SunRPC.MaxConnPerIP";
	public static final String ESXOPT_VMFS3_USEATSFORHBONVMFS5 = "VMFS3.UseATSForHBOnVMFS5";
	public static final String ESXOPT_VMFS3_USEATSFORHBONVMFS3 = "VMFS3.UseATSForHBOnVMFS3";
	public static final String ESXOPT_VMFS_USEATSFORHBONVMFS = "VMFS.UseATSForHBOnVMFS"; //For General

	/**
	 * Category names, one per area whose optimality is tracked, plus the SATP policy and the SATP
	 * rule.
	 */
	public static final String ESXOPT_SAN = "SAN";
	public static final String ESXOPT_NAS = "NAS";
	public static final String ESXOPT_VAAI = "VAAI";
	public static final String ESXOPT_SATP_PSP = "SATP-PSP";
	public static final String ESXOPT_SATP_RULE = "SATP-RULE";

	/*
	 * Detected storage info
	 */
	public String hostName = "";
	public String hostVersion = "";
	/**
	 * A Boolean object rather than a primitive, so it stays null when the default constructor is
	 * used.
	 */
	public Boolean rebootRequired;
	
	/*
	 * Exception encountered on host
	 */
	public com.selsario.vcp.exception.VCPException error;
	
	/*
	 * Selsario related settings on host
	 */
	public Map<String, Object> currentSettings = new HashMap<String, Object>();

	/*
	 * Current optimality state based on current settings
	 * 	- optimal, nonOptimal or Failure 
	 */
	public String sanOptimalState = HOST_STATE_UNKNOWN;
	/**
	 * Each of the four states starts at HOST_STATE_UNKNOWN and stays there until something assigns
	 * it.
	 */
	public String nasOptimalState = HOST_STATE_UNKNOWN;
	public String vaaiPluginOptimalState = HOST_STATE_UNKNOWN;
	public String satpRuleOptimalState = HOST_STATE_UNKNOWN;
	
	/*
	 * If optimal state is not optimal, we maintain a list of recommended settings here
	 */
	public Map<String, List<String>> recommendedSettings = new HashMap<String, List<String>>();
	/**
	 * Holds a text remedy for each key; the file itself puts nothing in it.
	 */
	public Map<String, String> remedies = new HashMap<String, String>();
	
	/**
	 * Sets error to null explicitly, so every record starts with no error.
	 */
	public EsxHostSupport() {
		error = null;
	}
	
	/**
	 * Builds the record from a detected host; esxHost must not be null, because its fields are
	 * read at once.
	 */
	public EsxHostSupport(VMwareHostSystemInfo esxHost) {
		this();
		hostName = esxHost.hostName;
		hostVersion = esxHost.hostVersion;	
		rebootRequired = esxHost.rebootRequired;
		// A shallow copy: the map's value objects are shared with esxHost, and putAll throws
		// NullPointerException if advancedConfigInfo is null.
		currentSettings.putAll(esxHost.advancedConfigInfo);

		// The check runs after the fields are copied. When the name or version is null or empty,
		// the VCPException means the caller never receives the partly filled record.
		if(StringUtils.isNullOrEmpty(hostName) || StringUtils.isNullOrEmpty(hostVersion)) {
			throw new VCPException("Failed to get esx host name or version");
		}
	}
}
