/*
 * Records one VAAI plugin operation on an ESX host: a scan, an install or an uninstall. It holds
 * the operation's start and completion times and a list of XmlEntry results, each with a name and
 * a string result map. setError or setCompletionTime must stamp completionTime, because
 * isValidVaai and isStale both read it. checkForUpgrade works on a scanned list. It finds the
 * installed entry and the highest-versioned entry among names with the VIB prefix, marks the
 * installed one if it is older, drops the other prefixed entries and flags a pending reboot.
 * getVaaiInstallOptimal and doesVaaiNeedUpgrade read those marks only within 15 minutes of
 * completion.
 */
package com.selsario.vcp.model;

import com.selsario.vcp.exception.VCPException;
import com.selsario.vcp.util.StringUtils;
import com.selsario.vcp.util.VcpVersion;
import com.selsario.vcp.util.XmlEntry;
import com.vmware.vise.usersession.UserSession;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;

public class EsxHostVaai {

	public static final String ESXOP_GETVAAI = "ScanVaai";
	public static final String ESXOP_INSTALLVAAI = "InstallVaai";
	public static final String ESXOP_UNINSTALLVAAI = "UninstallVaai";

	public static final String VAAIST_PKGSTATE = "pkgstate";
	public static final String VAAIST_VERSION = "version";

    public static final String VAAIST_NEEDSUPGRADE = "needs_vaai_upgrade";
    /**
     * Key that checkForUpgrade sets to "True" on a plugin entry when the host reports a pending
     * reboot; getVaaiInstallOptimal skips entries that carry it.
     */
    public static final String VAAIST_REBOOTING = "rebootRequred";
	public static final String VAAIST_INSTALLED = "installed";
	public static final String VAAIST_UNINSTALLED = "uninstalled";
	
	/**
	 * Only entries whose name starts with this prefix count as plugin packages; checkForUpgrade
	 * leaves every other entry alone.
	 */
	public static final String ESXVAAI_VIBPREFIX = "vib-scan-data_tgl-vaai-nas-diskplugin_";

	/**
	 * 15 * 60_000 = 900_000 ms; isStale compares against this.
	 */
	public static final long TIMEOUT_VAAI_STALE = /*15_min=*/15*60_000;
	public static final long SCAN_TIMEOUT_MS = /*30_sec=*/30_000;
	public static final long INSTALL_VAAI_TIMEOUT_MS =  /*90_sec=*/90_000;
	
	// uniqueId of the host.
	public String uid = "";
	public String operation = "";
	/**
	 * Filled by the caller or by setError. checkForUpgrade may remove entries from this list in
	 * place.
	 */
	public List<XmlEntry> vaaiList = new ArrayList<XmlEntry>();
	
	public VCPException error = null;

	// filled in when complete when available
	public long completionTime = 0;
	
	// filled in when operation has started
	public long startTime = 0;
	
	/* init transient fields not DTO useful */
	public transient Object hostRef;
	/**
	 * Marked transient, so Java serialization skips these fields, and so does Gson by default;
	 * they exist only while the operation runs.
	 */
	public transient String vibUrl;
	public transient String metaUrl;
	public transient String bulletinId;
	public transient UserSession userSession;
	
	/**
	 * Every constructor chains here, so startTime always records when the object was built.
	 */
	public EsxHostVaai(String operationIn) {
		this.operation = operationIn;
		this.startTime = System.currentTimeMillis();
	}
	
	public EsxHostVaai(String operationIn, Object hostRefIn, String bulletinIdIn, Object hostIdObjectIn) {
		this(operationIn);
		this.hostRef = hostRefIn;
		this.bulletinId = bulletinIdIn;
		// The host id must be a String; any other type throws ClassCastException here.
		this.uid = (String)hostIdObjectIn;
	}

	public EsxHostVaai(String operationIn, Object hostRefIn, String metaUrlIn, String vibUrlIn, Object hostIdObjectIn) {
		this(operationIn);
		this.hostRef = hostRefIn;
		this.metaUrl = metaUrlIn;
		this.vibUrl = vibUrlIn;
		this.uid = (String)hostIdObjectIn;
	}
	
	public EsxHostVaai(String operationIn, Object hostRefIn, String metaUrlIn, String vibUrlIn, Object hostIdObjectIn, UserSession userSessionIn) {
		this(operationIn);
		this.hostRef = hostRefIn;
		this.metaUrl = metaUrlIn;
		this.vibUrl = vibUrlIn;
		this.uid = (String)hostIdObjectIn;
		this.userSession = userSessionIn;
	}
	
	public void setCompletionTime() {
		this.completionTime = System.currentTimeMillis();
	}
	
	/**
	 * Needs a non-empty list, a uid, a non-empty result map on the first entry and a stamped
	 * completion time. For example, if setError runs on an empty list, the error entry becomes the
	 * first entry with two results, so the object counts as valid as long as uid is set.
	 */
	public boolean isValidVaai() {
		if (null == this.vaaiList || this.vaaiList.isEmpty())
			return false;
		if (StringUtils.isNullOrEmpty(this.uid))
			return false;
		if (this.vaaiList.get(0).resultMap.isEmpty())
			return false;
		if (0 == this.completionTime)
			return false;

		return true;
	}
	
	/**
	 * A null argument changes nothing. Otherwise the method stamps the completion time and appends
	 * an entry named "error" whose package state and version are both "unknown".
	 */
	public void setError(VCPException exVcp) {
		if (null == exVcp)
			return;
		
		this.error = exVcp;
		this.setCompletionTime();
		XmlEntry entry = new XmlEntry("error");
		entry.resultMap.put(VAAIST_PKGSTATE, "unknown");
		entry.resultMap.put(VAAIST_VERSION, "unknown");
		vaaiList.add(entry);
	}
	
	/**
	 * Reconciles the scanned plugin entries; it does nothing beyond a log line unless isValidVaai
	 * holds. It throws VCPException if two entries report installed, or if prefixed entries exist
	 * but none is installed or versioned.
	 */
	public void checkForUpgrade(Log logger, VMwareHostSystemInfo esxHost) {
		if (!isValidVaai()) {
			logger.info("Check for upgrade passed invalid vaai");
			return;
		}

		XmlEntry installed = null;
		XmlEntry highest = null;
		int vaaiCount = 0;

		for (XmlEntry entry : vaaiList) {
			
			// skip filtering multiple bulletins also
			if (StringUtils.isNullOrEmpty(entry.name))
				continue;
			if (!entry.name.startsWith(ESXVAAI_VIBPREFIX)) { continue; }
			++vaaiCount;

			if (entry.resultMap.containsKey(VAAIST_PKGSTATE)) {
				if (VAAIST_INSTALLED.equalsIgnoreCase(entry.resultMap.get(VAAIST_PKGSTATE))) {
					// Two entries whose package state is installed cannot be reconciled, so the
					// scan is rejected.
					if (null != installed) {
						throw new VCPException("Found multiple installed vaai");
					}
					installed = entry;
				}
			}
			
			if (entry.resultMap.containsKey(VAAIST_VERSION)) {
				// The first versioned entry becomes the highest without its version being parsed;
				// later entries are compared against it.
				if (null == highest) {
					highest = entry;
					continue;
				}
				
				try {
					VcpVersion entryVersion = new VcpVersion(entry.resultMap.get(VAAIST_VERSION));
					VcpVersion highestVersion = new VcpVersion(highest.resultMap.get(VAAIST_VERSION));
					if ( entryVersion.compareTo(highestVersion) > /*newer*/0) {
						highest = entry;
					}
				} catch (Exception ex) {
					logger.error("Invalid VAAI version detected", ex);
					continue;
				}

			}
		}
		
		// Worked case: the installed entry is at 1.0 and another entry is at 1.2. Then highest is
		// the other entry, and the installed entry gets needs_vaai_upgrade = "1.2". The identity
		// check avoids comparing an entry with itself.
		if (null != installed && null != highest && 1 < vaaiCount && installed != highest) {
			try {
				VcpVersion installedVersion = new VcpVersion(installed.resultMap.get(VAAIST_VERSION));
				VcpVersion highestVersion = new VcpVersion(highest.resultMap.get(VAAIST_VERSION));
				if ( installedVersion.compareTo(highestVersion) < /*older*/0) {
					installed.resultMap.put(VAAIST_NEEDSUPGRADE, highest.resultMap.get(VAAIST_VERSION));
				}
			} catch (Exception ex) {
				logger.error("Invalid VAAI version detected on checking for upgrade", ex);
			}
		}
		
		/* filter redundant */
		if (0 < vaaiCount) {
			// The installed entry is preferred; the highest version is kept only when nothing is
			// installed.
			XmlEntry keep = installed;
			if (null == keep) keep = highest;
			if (null == keep) { 
				logger.debug("Unexpected no keepable vaai entry ");
				throw new VCPException("Unexpected no keepable vaai entry");
			}

			// Removal goes through the iterator, because removing from the list inside a for-each
			// loop would throw ConcurrentModificationException. Entries are matched by name, so a
			// second entry with the kept name also stays.
			for (Iterator<XmlEntry> itr = vaaiList.iterator(); itr.hasNext(); ) {
				XmlEntry next = itr.next();
				if (StringUtils.isNullOrEmpty(next.name)) { continue; }
				if (!next.name.startsWith(ESXVAAI_VIBPREFIX)) { continue; }
				if (next.name.equals(keep.name)) { continue; }
				
				logger.debug("remove next cause redundant " + next.name);
				itr.remove();
			}
		}
		
		/* host reboot required flag stamped on EsxHostVaai to signal reboot */
		if (esxHost.rebootRequired) {
			for (XmlEntry entry : vaaiList) {
				if (StringUtils.isNullOrEmpty(entry.name)) { continue; }
				if (!entry.name.startsWith(ESXVAAI_VIBPREFIX)) { continue; }

				entry.resultMap.put(VAAIST_REBOOTING, "True");
				break;
			}
		}
		
		logEsxHostVaai(logger, esxHost);
	}
	
	void logEsxHostVaai(Log logger, VMwareHostSystemInfo esxHost) {
		try {
			// Nothing is written unless debug is enabled, although the lines themselves go out at
			// info level.
			if (!logger.isDebugEnabled()) return;
			logger.info(String.format("EsxHostVaai host:%s[%s] valid:%b", uid, esxHost.hostName, isValidVaai()));
			if (!isValidVaai()) return;
			
			for (XmlEntry entry: vaaiList) {
				logger.info(String.format(" entry.name:%s", entry.name));
				for (Map.Entry<String,String> result : entry.resultMap.entrySet()) {
					logger.info(String.format("  result[%25s] = %s", result.getKey(), result.getValue()));
				}
			}
		
		} catch (Exception ex) {
			logger.error("Failed to log esxHostVaai", ex);
		}
		
	}
	
	/**
	 * Worked case: completionTime is still 0, so the elapsed time equals the current epoch
	 * milliseconds, which is far above 900_000. An operation that never completed therefore always
	 * counts as stale.
	 */
	public boolean isStale() {
		// labeled stale if been done more than 15 minutes
		boolean isStale = false;
		long msElapsed = System.currentTimeMillis() - this.completionTime; 
		if (msElapsed > TIMEOUT_VAAI_STALE)
			isStale = true;
		
		return isStale;
	}
	
	/**
	 * Returns the caller's state unchanged when stale. Otherwise the last entry with a package
	 * state decides. If it is installed, the result is Optimal; if it is uninstalled, the result
	 * is NeedsInstall; any other value, such as "unknown" from setError, leaves the state
	 * unchanged. Entries flagged for reboot are skipped.
	 */
	public String getVaaiInstallOptimal(String vaaiState) {
		if (this.isStale())
			return vaaiState;

		for (XmlEntry entry: vaaiList) {
			if (entry.resultMap.containsKey(VAAIST_REBOOTING)) {
				continue;
			}
			if (!entry.resultMap.containsKey(VAAIST_PKGSTATE)) {
				continue;
			}
			switch (entry.resultMap.get(VAAIST_PKGSTATE)) {
			case VAAIST_INSTALLED: vaaiState = EsxHostSupport.HOST_STATE_OPTIMAL; break;
			case VAAIST_UNINSTALLED: vaaiState = EsxHostSupport.HOST_STATE_NEEDSINSTALL; break;
			}
		}

		return vaaiState;
	}

	/**
	 * True only while fresh and only if checkForUpgrade marked some entry as older than the
	 * highest version found.
	 */
	public boolean doesVaaiNeedUpgrade() {
		if (this.isStale())
			return false;

		for (XmlEntry entry: vaaiList) {

			if (entry.resultMap.containsKey(VAAIST_NEEDSUPGRADE)) {
				return true;
			}
		}

		return false;
	}

}
