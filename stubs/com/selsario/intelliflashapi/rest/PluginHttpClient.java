// Stand-in for Selsario's IntelliFlash REST client library, which can't be had here: the client of one array. It finds
// the lab array by IP (unknown IP: no route to host), checks the pinned thumbprint and the Base64("user:password")
// authentication at each call, and answers with the JSON the array would send.
package com.selsario.intelliflashapi.rest;

import com.selsario.intelliflashapi.entity.analytics.ifa.dto.AnalyticsTab;
import com.selsario.intelliflashapi.entity.analytics.monitoring.dto.query.AnalyticsQuerySet;
import com.selsario.intelliflashapi.entity.analytics.monitoring.dto.query.topN.UserDataAnalyticsQueryForTopN;
import com.selsario.intelliflashapi.entity.spec.DSAlarmDeleteSpec;
import com.selsario.intelliflashapi.entity.spec.DSAlarmQuerySpec;
import com.selsario.intelliflashapi.entity.spec.DSUpdateAlarmSpec;
import com.selsario.intelliflashapi.entity.spec.DSUsageQuerySpec;
import com.selsario.intelliflashapi.entity.spec.DatastoreCloneSpec;
import com.selsario.intelliflashapi.entity.spec.DatastoreDeleteSpec;
import com.selsario.intelliflashapi.entity.spec.DatastoreProvisionSpec;
import com.selsario.intelliflashapi.entity.spec.DatastoreQuerySpec;
import com.selsario.intelliflashapi.entity.spec.DatastoreRollbackSpec;
import com.selsario.intelliflashapi.entity.spec.QueryCloneListSpec;
import com.selsario.intelliflashapi.entity.spec.ReconfigureDatastoreSpec;
import com.selsario.intelliflashapi.entity.spec.RollbackAffectQuerySpec;
import com.selsario.intelliflashapi.entity.spec.SATPPatchSpec;
import com.selsario.intelliflashapi.entity.spec.SelsarioDatastoreSnapshotCreationSpec;
import com.selsario.intelliflashapi.entity.spec.SelsarioESXiServerConfigSpec;
import com.selsario.intelliflashapi.entity.spec.SnapshotDeleteSpec;
import com.selsario.intelliflashapi.entity.spec.SnapshotQuerySpec;
import com.selsario.intelliflashapi.entity.spec.UnmapSpec;
import com.selsario.intelliflashapi.entity.spec.VAAIPatchSpec;
import com.selsario.intelliflashapi.entity.spec.VMwareServerQuerySpec;
import com.selsario.intelliflashapi.exception.InvalidCertificateException;
import com.selsario.intelliflashapi.httpclient.SelsarioHttpProcessException;

import java.net.NoRouteToHostException;

public class PluginHttpClient {
	private final String ip;
	private final String authentication;
	private final String thumbPrint;
	private String intelliFlashVersion;

	public PluginHttpClient(String ip, String authentication, String thumbPrint, String intelliFlashVersion) {
		this.ip = ip;
		this.authentication = authentication;
		this.thumbPrint = thumbPrint;
		this.intelliFlashVersion = intelliFlashVersion;
	}

	// connect over TLS: null, empty and "ACCEPT" (the plug-in's column default) pin nothing
	private Ifa reach() {
		Ifa a = Ifa.byIp(ip);
		if (a == null) {
			throw new SelsarioHttpProcessException("Unable to connect to " + ip, new NoRouteToHostException("No route to host " + ip));
		}
		if (thumbPrint != null && !thumbPrint.isEmpty() && !"ACCEPT".equals(thumbPrint) && !norm(thumbPrint).equals(norm(a.thumbprint))) {
			throw new InvalidCertificateException("The certificate of " + ip + " has thumbprint " + a.thumbprint + ", not " + thumbPrint);
		}
		return a;
	}

	private static String norm(String thumbprint) {
		return thumbprint.replace(":", "").toUpperCase();
	}

	private Ifa open() {
		Ifa a = reach();
		a.login(authentication);
		return a;
	}

	public String getThumbPrint() {
		return reach().thumbprint;
	}

	public Object getArrayInfo() {
		return open().arrayInfo();
	}

	public void setIntelliFlashVersion(String intelliFlashVersion) {
		this.intelliFlashVersion = intelliFlashVersion;
	}

	public String getIntelliFlashVersion() {
		return intelliFlashVersion;
	}

	public Object getFloatingIPList() {
		return open().floatingIps();
	}

	public Object fetchAllDiskLuIDs() {
		return open().luids();
	}

	public Object fetchAllSharepath() {
		return open().sharePaths();
	}

	public Object fetchSystemInfo() {
		return open().systemInfo();
	}

	public Object getPoolList() {
		return open().poolsJson();
	}

	public Object getApplianceDisks() {
		return open().disks();
	}

	public Object getNetworkData() {
		return open().network();
	}

	public Object getIFAUsage() {
		return open().usage();
	}

	public Object getIFATopologicalData() {
		return open().topology();
	}

	public Object isVCCIConfigured(VMwareServerQuerySpec spec) {
		return open().vcciConfigured(spec);
	}

	public Object getKeyForVCCI(VMwareServerQuerySpec spec) {
		return open().vcciKey();
	}

	public Object configureVCCI(VMwareServerQuerySpec spec) {
		return open().configureVcci(spec);
	}

	public Object shareVCCI(VMwareServerQuerySpec spec) {
		return open().shareVcci(spec);
	}

	public Object setArrayRegistered(VMwareServerQuerySpec spec) {
		return open().register(spec);
	}

	public Object unsetArrayRegistered(VMwareServerQuerySpec spec) {
		return open().unregister(spec);
	}

	public Object uninstallSelsarioLegacyPlugin(VMwareServerQuerySpec spec) {
		return open().uninstallLegacy(spec);
	}

	public Object provisionDatastore(DatastoreProvisionSpec spec) {
		return open().provision(spec);
	}

	public Object deleteDatastore(DatastoreDeleteSpec spec) {
		return open().delete(spec);
	}

	public Object queryDatastoreInfoObject(DatastoreQuerySpec spec) {
		return open().queryDatastores(spec);
	}

	public Object reconfigureDatastore(ReconfigureDatastoreSpec spec) {
		return open().reconfigure(spec);
	}

	public Object getCurrentDatastoresOnZebi(DatastoreQuerySpec spec) {
		return open().currentDatastores(spec);
	}

	public Object getDSUsage(DSUsageQuerySpec spec) {
		return open().dsUsage(spec);
	}

	public Object unmap(UnmapSpec spec) {
		return open().unmap(spec);
	}

	public Object getVMByDatastore(DatastoreQuerySpec spec) {
		return open().vmsByDatastore(spec);
	}

	public Object queryDatastoreSnapshot(SnapshotQuerySpec spec) {
		return open().snapshots(spec);
	}

	public Object createDatastoreSnapshot(SelsarioDatastoreSnapshotCreationSpec spec) {
		return open().snapshot(spec);
	}

	public Object deleteDatastoreSnapshot(SnapshotDeleteSpec spec) {
		return open().deleteSnapshots(spec);
	}

	public Object rollbackToVMwareDatastoreSnapshot(DatastoreRollbackSpec spec) {
		return open().rollback(spec);
	}

	public Object cloneDatastoreFromSnapshot(DatastoreCloneSpec spec) {
		return open().clone(spec);
	}

	public Object getRollbackAffectedEntities(RollbackAffectQuerySpec spec) {
		return open().rollbackImpact(spec);
	}

	public Object getCloneListForSnapshots(QueryCloneListSpec spec) {
		return open().clonesOfSnapshots(spec);
	}

	public Object getCloneList(String datasetPath) {
		return open().clonesOf(datasetPath);
	}

	public Object retrieveAlarmList(DSAlarmQuerySpec spec) {
		return open().alarm(spec);
	}

	public Object updateUsageAlarm(DSUpdateAlarmSpec spec) {
		return open().updateAlarm(spec);
	}

	public Object deleteUsageAlarm(DSAlarmDeleteSpec spec) {
		return open().deleteAlarm(spec);
	}

	public Object getAnalyticsTabs() {
		return open().tabs();
	}

	public Object createAnalyticsTab(AnalyticsTab tab) {
		return open().createTab(tab);
	}

	public Object deleteAnalyticsTab(Long tabPk) {
		return open().deleteTab(tabPk);
	}

	public Object saveAnalyticsTab(AnalyticsTab tab) {
		return open().saveTab(tab);
	}

	public Object getStaticAnalyticsFromQuerySet(AnalyticsQuerySet querySet) {
		return open().history(querySet);
	}

	public Object getLiveAnalyticsFromQuerySet(AnalyticsQuerySet querySet) {
		return open().live(querySet);
	}

	public Object getUserDataAnalyticsForTopN(UserDataAnalyticsQueryForTopN query) {
		return open().topN(query);
	}

	public Object getAllVMInformationOnIFA(VMwareServerQuerySpec spec) {
		return open().vmInfo(spec);
	}

	public Object patchVAAIFromIFA(VAAIPatchSpec spec) {
		return open().patchVaai(spec);
	}

	public Object patchSATPRules(SATPPatchSpec spec) {
		return open().patchSatp(spec);
	}

	public Object configureVMwareServer(SelsarioESXiServerConfigSpec spec) {
		return open().configureHosts(spec);
	}
}
