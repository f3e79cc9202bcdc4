/*
 * Manages a VAAI NAS plugin on ESX hosts: it scans each host's install state, installs or
 * uninstalls the plugin, reboots hosts, and sets host PSP policy and advanced options. Single-host
 * calls check a privilege and then run one adapter operation inside an op context that is freed in
 * a finally block. Multi-host calls build one EsxHostVaai entry per host, run EsxHostTask jobs
 * through a CompletionService, and collect results under poll timeouts. Per-host failures are
 * stored on each entry, not thrown. The plugin's VIB and metadata URLs are built from the
 * management address of an array picked by getIntelliFlashArray. Scans and post-operation rescans
 * write into the adapter's shared VAAI map, which later scans reuse as a cache.
 */
package com.selsario.vcp.services;

import com.selsario.concurrent.SelsarioThreadFactory;
import com.selsario.intelliflashapi.entity.spec.SATPPatchSpec;
import com.selsario.intelliflashapi.entity.spec.SelsarioESXiServerConfigSpec;
import com.selsario.intelliflashapi.entity.spec.VAAIPatchSpec;
import com.selsario.vcp.adapter.VMwareHostDataAdapter;
import com.selsario.vcp.dao.IntelliFlashDao;
import com.selsario.vcp.exception.VCPException;
import com.selsario.vcp.model.EsxHostAdvancedOptions;
import com.selsario.vcp.model.EsxHostSupport;
import com.selsario.vcp.model.EsxHostVaai;
import com.selsario.vcp.model.IntelliFlashArray;
import com.selsario.vcp.model.OperationResult;
import com.selsario.vcp.model.VMwareHostSystemInfo;
import com.selsario.vcp.model.VcpOperation;
import com.selsario.vcp.mvc.QueryUtil;
import com.selsario.vcp.util.Constants;
import com.selsario.vcp.util.StringUtils;
import com.selsario.vcp.util.VcpVersion;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.usersession.UserSession;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.springframework.beans.factory.annotation.Autowired;

public class HostServiceImpl extends SelsarioServiceBase implements HostService {

	/**
	 * Every host call goes through this adapter. Its VAAI map is the shared scan cache that
	 * getAllHostsVaaiState reads and replaces.
	 */
	private VMwareHostDataAdapter _hostAdapter;
	private SystemService systemService;
	private SelsarioSessionService selsarioSessionService;

	/**
	 * This bulletin id names the plugin VIB file and is the id passed to uninstall.
	 */
	public static final String ZEBI_NFS_VAAI_PLUGIN_BULLETIN_ID = "tgl-vaai-nas-diskplugin";
	public static final String VIB_CONFIG_XML_FILE_PREFIX = "vibs/" + ZEBI_NFS_VAAI_PLUGIN_BULLETIN_ID;
	public static final String VIB_METADATA_ENTRY_TYPE_VERSION = "version";
	public static final String VIB_METADATA_ENTRY_TYPE_ACCEPTANCE_LEVEL = "acceptance-level";
	public static final String VIB_CONFIG_XML_FILE_DIR = "vibs/";
	public static final String ZEBI_VAAI_PLUGIN_VIB_URL_PATTERN = "/zebi/apps/vaai-nas/"
			+ ZEBI_NFS_VAAI_PLUGIN_BULLETIN_ID + ".vib";
	public static final String ZEBI_VAAI_PLUGIN_METADATA_URL_PATTERN = "/zebi/apps/vaai-nas/metadata.zip";
	public static final String REGEXP_VALID_IPV4_NAME = "^(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)$";

	/**
	 * Lower bound on the fixed pool size used for install and uninstall.
	 */
	private static final int MAX_INST_THREADS = 10;
	private SelsarioThreadFactory _tFactory;
	/**
	 * A cached pool of daemon threads named through the "HOP" factory, used only by the all-hosts
	 * scan. Install and uninstall build their own fixed pools from the same factory.
	 */
	private ExecutorService _hostOperationThreadExec;

	@Autowired
	private SelsarioPrivilegeChecker selsarioPrivilegeChecker;

	/**
	 * Only this constructor sets the adapter, DAOs and executor. The no-argument constructor
	 * leaves all of them null.
	 */
	public HostServiceImpl(
			VMwareHostDataAdapter hostAdapterIn,
			SystemService systemService,
			IntelliFlashDao intelliFlashDao,
			ObjectReferenceService objectReferenceService
	) {

		_hostAdapter = hostAdapterIn;

		this.systemService = systemService;
		this.intelliFlashDao = intelliFlashDao;
		this.objectReferenceService = objectReferenceService;

		// This sets a static on QueryUtil, so the last constructed instance decides the reference
		// service that QueryUtil uses everywhere.
		QueryUtil.setObjectReferenceService(this.objectReferenceService);

		_tFactory = new SelsarioThreadFactory("HOP");
		_tFactory.setDaemon(true);

		// Cached pools create threads on demand with no upper limit, so a scan of many hosts can
		// run that many threads at once.
		_hostOperationThreadExec = Executors.newCachedThreadPool(_tFactory);
	}

	public HostServiceImpl() {
	}

	public void setSelsarioSessionService(SelsarioSessionService selsarioSessionService) {
		this.selsarioSessionService = selsarioSessionService;
	}

	/**
	 * Accepts only a non-null, non-negative value, e.g. 0 or 64. A null or -1 aborts the whole
	 * options update with a VCPException naming the option key.
	 */
	private void addLongToMap(Map<String, Object> mapToBuild, Long longToAdd, String nameToAdd){
		if (null != longToAdd
				&& longToAdd >= 0) {
			mapToBuild.put(nameToAdd, longToAdd);
		} else {
			throw new VCPException(String.format("Invalid ESX Host advanced Option was detected. Please try different options or values. %s", nameToAdd));
		}
	}

	/**
	 * Converts the JSON into a map from ESX option key to Long. Every field must pass
	 * addLongToMap, so one missing field rejects the entire request before anything reaches the
	 * host.
	 */
	private Map<String,Object> parseJsonAdvancedOptions(String jsonRequestedOptions) {
		Map<String,Object> advancedOptions = new HashMap<String,Object>();

		// If the JSON does not parse into the options class, any exception thrown here reaches
		// updateHostAdvancedOptions, which wraps exceptions that are not VCPException.
		EsxHostAdvancedOptions esxOpt = StringUtils.unstringify(jsonRequestedOptions, EsxHostAdvancedOptions.class);

		addLongToMap(advancedOptions, esxOpt.nfsMaxQueueDepth, EsxHostSupport.ESXOPT_NFS_MAXQUEUEDEPTH);
		addLongToMap(advancedOptions, esxOpt.nfsDeleteRPCTimeout, EsxHostSupport.ESXOPT_NFS_DELETERPCTIMEOUT);
		addLongToMap(advancedOptions, esxOpt.nfsHeartbeatFrequency, EsxHostSupport.ESXOPT_NFS_HEARTBEATFREQUENCY);
		addLongToMap(advancedOptions, esxOpt.nfsMaxVolumes, EsxHostSupport.ESXOPT_NFS_MAXVOLUMES);

		addLongToMap(advancedOptions, esxOpt.netTcpipHeapSize, EsxHostSupport.ESXOPT_NET_TCPIPHEAPSIZE);
		addLongToMap(advancedOptions, esxOpt.netTcpipHeapMax, EsxHostSupport.ESXOPT_NET_TCPIPHEAPMAX);

		addLongToMap(advancedOptions, esxOpt.diskDiskMaxIOSize, EsxHostSupport.ESXOPT_DISK_MAXIOSIZE);

		// The null check in addLongToMap runs before the comparison below. A null value therefore
		// throws a VCPException instead of a NullPointerException from unboxing.
		addLongToMap(advancedOptions, esxOpt.vmfsUseATSForHBOnVMFS, EsxHostSupport.ESXOPT_VMFS3_USEATSFORHBONVMFS5);
		// Only when the value is 0 is the same 0 also written under the VMFS3 key. A value of 1
		// sets only the VMFS5 key.
		if (0 == esxOpt.vmfsUseATSForHBOnVMFS) {
			addLongToMap(advancedOptions, esxOpt.vmfsUseATSForHBOnVMFS, EsxHostSupport.ESXOPT_VMFS3_USEATSFORHBONVMFS3);
		}

		return advancedOptions;
	}

	private String getVaaiPluginBulletinId() {
		return ZEBI_NFS_VAAI_PLUGIN_BULLETIN_ID;
	}

	private String getVibUrlFromAddress(String arrayMgmtAddress) {
		if (StringUtils.isNullOrEmpty(arrayMgmtAddress)) {
			throw new VCPException("Failed to get array managment address");
		}

		return "http://" + arrayMgmtAddress + ZEBI_VAAI_PLUGIN_VIB_URL_PATTERN;
	}

	/**
	 * Each call runs the full array selection again, including the reachability probes.
	 */
	private String getVibUrl(String operation) {
		IntelliFlashArray ifa = getIntelliFlashArray(operation);
		return getVibUrlFromAddress(ifa.getIp());
	}

	private String getVibMetadataUrlFromAddress(String arrayMgmtAddress) {
		if (StringUtils.isNullOrEmpty(arrayMgmtAddress)) {
			throw new VCPException("Failed to get array managment address");
		}

		return "http://" + arrayMgmtAddress + ZEBI_VAAI_PLUGIN_METADATA_URL_PATTERN;
	}


	private String getVibMetadataUrl(String operation) {
		IntelliFlashArray ifa = getIntelliFlashArray(operation);
		return getVibMetadataUrlFromAddress(ifa.getIp());
	}

	/**
	 * Picks the newest array by version among those with GOOD status that answer a reachability
	 * probe. Example: A is GOOD 3.1, B is GOOD 3.5 but unreachable, and C is offline at 4.0. C is
	 * skipped for status, A is chosen, and B fails its probe, so A is returned. Any failure,
	 * including no match, is rethrown as a VCPException that names the operation.
	 */
	private IntelliFlashArray getIntelliFlashArray(String operation) {

		IntelliFlashArray selectedIfa = null;
		String msg = "";

		try {

			List<IntelliFlashArray> list = intelliFlashDao.queryAllIFA();
			for (IntelliFlashArray array : list ) {
				_logger.debug(String.format("findArray, name:%s ip:%s status:%s version:%s",
						array.getName(), array.getIp(), array.getStatus(), array.getIntelliFlashVersion()));
				// The status comparison ignores case.
				if ( !Constants.GOOD.equalsIgnoreCase(array.getStatus())) {
					continue;
				}
				// An array only replaces the current choice if its version is strictly higher.
				// Equal versions keep the earlier one, and such arrays are not probed at all.
				if (null != selectedIfa) {
					VcpVersion arrayVersion = new VcpVersion(array.getIntelliFlashVersion());
					VcpVersion selectedArrayVersion = new VcpVersion(selectedIfa.getIntelliFlashVersion());
					if (arrayVersion.compareTo(selectedArrayVersion) <= 0) {
						continue;
					}
				}

				// A failed probe or a lookup exception only skips this candidate. Selection goes
				// on with the next array.
				boolean reachable = false;
				try {
					InetAddress inAddress = null;
					String arrayNetAddress = array.getIp();

					// If we have IPv4, build the address directly from its octets
					try {
						String[] ipOctets = arrayNetAddress.split("\\.");
						if (arrayNetAddress.matches(REGEXP_VALID_IPV4_NAME) && 4 == ipOctets.length) {
							byte[] ipBytes = new byte[4];
							for (int i = 0; i < 4; i++) {
								// Octets above 127 wrap to negative bytes, e.g. 200 becomes -56.
								// getByAddress reads the bytes as unsigned, so the address comes
								// out unchanged.
								ipBytes[i] = (byte) Integer.parseInt(ipOctets[i]);
							}
							// Building the address from raw bytes, with the string kept as its
							// host name, avoids a DNS lookup for literal IPv4 addresses.
							inAddress = InetAddress.getByAddress(arrayNetAddress, ipBytes);
						}
					}
					catch (Exception ex) {
						_logger.debug(String.format("Failed to connect to array by address, name:%s", array.getName()), ex);
					}

					if (null == inAddress) {
						// Host names, IPv6 and any IPv4 string that failed the parse above are
						// resolved here instead.
						inAddress = InetAddress.getByName(arrayNetAddress);
					}
					// Waits up to 10000 ms (10 seconds) per candidate. Several arrays can
					// therefore add tens of seconds to one selection.
					reachable = inAddress.isReachable(10000);

				} catch (Exception ex) {
					_logger.debug(String.format("Failed to connect to array, name:%s", array.getName()), ex);
				}

				if (!reachable) {
					_logger.error(String.format("Connection failed during array selection, name:%s address:%s",
							array.getName(), array.getIp()));
					continue;
				}
				selectedIfa = array;

			}

			// This exception is thrown inside the try, so the caller sees it wrapped in the
			// operation-specific message below.
			if (null == selectedIfa) {
				throw new VCPException("No IntelliFlash Array was found.");
			}

		return selectedIfa;

		}
		catch (Exception ex) {
			msg = String.format("Failed to find an Array to use for the ESX Host operation (%s). Please make sure arrays are connected with good status and try again.", operation);
			_logger.error(msg, ex);
			throw new VCPException(msg, ex);
		}
	}

	/**
	 * Rescans one host after an install or uninstall and stores the fresh state in the adapter's
	 * shared VAAI map under its uid. This lets a later getAllHostsVaaiState reuse the cached
	 * result without a rescan.
	 */
	private EsxHostVaai updateCachedVaaiScanState(Object hostRef, String operation, UserSession userSessionIn) {
		EsxHostVaai esxVaai = new EsxHostVaai(operation);

		try {
			String metaUrl = getVibMetadataUrl(operation);

			esxVaai = getHostVaaiStateExec(hostRef, metaUrl, userSessionIn);
			// The scan returns a getVaai-type entry, so the triggering operation name is appended
			// to it. The operation field then holds both names joined together.
			esxVaai.operation = esxVaai.operation + operation;

			_hostAdapter.getVaaiMap().put(esxVaai.uid, esxVaai);

			return esxVaai;
		}
		catch (Exception ex) {
			_logger.error("Failed to scan and update vaai cache after vaai operation (e.g.install-uninstall)", ex);
			throw new VCPException(VCPException.getMessageWDetails("Failed scanning host post operation: " + operation, ex), ex);
		}
	}

	/**
	 * Runs one host operation chosen by the entry's operation field, with the host ref, URL,
	 * bulletin id and session taken from that entry. Exceptions are caught and stored on the
	 * entry, so the future completes normally and the caller reads failures from the result.
	 */
	public class EsxHostTask implements Callable<EsxHostVaai> {
		private EsxHostVaai _esxVaai;

		public EsxHostTask(EsxHostVaai vaaiResult) {
			_esxVaai = vaaiResult;
		}

		@Override
		public EsxHostVaai call() {
			String msg = "";
			try {
				// Only the three ESXOP constants are handled. Any other value reaches the default
				// and is recorded as an error.
				switch (_esxVaai.operation) {
					case EsxHostVaai.ESXOP_GETVAAI :
						_esxVaai = getHostVaaiStateExec(_esxVaai.hostRef, _esxVaai.metaUrl, _esxVaai.userSession);
						break;
					case EsxHostVaai.ESXOP_INSTALLVAAI :
						_esxVaai = (EsxHostVaai) installVaaiPluginExec(_esxVaai.hostRef, _esxVaai.vibUrl, _esxVaai.userSession);
						break;
					case EsxHostVaai.ESXOP_UNINSTALLVAAI :
						_esxVaai = (EsxHostVaai) uninstallVaaiPluginExec(_esxVaai.hostRef, _esxVaai.bulletinId, _esxVaai.userSession);
						break;
					default:
						throw new VCPException("Unsupported ESX Host operation requested: " + _esxVaai.operation);
				}
			}
			catch (Exception ex) {
				msg = String.format("Error running task (%s).", _esxVaai.operation);
				_logger.error(msg, ex);
				// If the call threw, _esxVaai is still the submitted entry, so the error is
				// attached to the same object that carries the host's uid.
				_esxVaai.setError(new VCPException(VCPException.getMessageWDetails(msg, ex), ex));
			}
			return _esxVaai;
		}
	}

	/**
	 * Returns cached entries unless a rescan is asked for, any cached entry is stale, or the cache
	 * is empty. Otherwise it scans every host in parallel and replaces the whole cache with the
	 * new results. Hosts whose results are invalid or time out drop out of both the cache and the
	 * returned list.
	 */
	@Override
	public Object getAllHostsVaaiState(boolean rescan) {
		List<Map<String, Object>> hostList = new ArrayList<Map<String, Object>>();
		List<EsxHostVaai> esxVaais = new ArrayList<EsxHostVaai>();
		VCPException lastError = null;
		String operation = EsxHostVaai.ESXOP_GETVAAI;
		// When rescan is already true the loop breaks at once. When a stale entry appears midway,
		// the partial list is cleared before the full scan.
		for (EsxHostVaai vaai : _hostAdapter.getVaaiMap().values()) {
			if (rescan)
				break;
			if (vaai.isStale()) {
				rescan = true;
				break;
			}
			esxVaais.add(vaai);
		}

		if (esxVaais.isEmpty()) {
			rescan = true;
		}

		if (!rescan)
			return esxVaais;

		ConcurrentHashMap<String, EsxHostVaai> vaaiScanMap = new ConcurrentHashMap<String, EsxHostVaai>();

		esxVaais.clear();
		hostList = _hostAdapter.getEsxHosts(new String[] {"name"});

		// With no hosts, an empty list is returned and the existing cache is left as it is.
		if (hostList.size()<=0) {
			return esxVaais;
		}

		// One array lookup and metadata URL is shared by all hosts. If it fails, the exception
		// leaves this method before any task is submitted.
		String metaUrl = getVibMetadataUrl(operation);

		CompletionService<EsxHostVaai> completionService = new ExecutorCompletionService<EsxHostVaai>(_hostOperationThreadExec);
		int taskCount=0;
		EsxHostVaai esxVaai = null;
		for (Map<String, Object> esxPropMap : hostList) {
			esxVaai = null;
			String uid = "";
			try {
				esxVaai = new EsxHostVaai(operation);
				Object id = esxPropMap.get("id");
				// The host id must be a non-null String, because it serves as both the reference
				// key and the cache key.
				if ( null == id || !(id instanceof String)) {
					throw new VCPException("Unexpected id type returned by host scan");
				}
				uid = (String)id;
				Object hostRef = objectReferenceService.getReference(uid);

				// Scanning only needs the lower list privilege
				selsarioPrivilegeChecker.hasPermission(hostRef, Constants.PRIVILEGE_HOST_LIST);

				// This replaces the bare entry made above. If a later step fails, the catch stores
				// whichever of the two entries was built last.
				esxVaai = new EsxHostVaai(operation, hostRef, metaUrl, null, id, _hostAdapter.getUserSession());
				EsxHostTask task = new EsxHostTask(esxVaai);

				completionService.submit(task);
				taskCount++;
			}
			catch (Exception ex) {
				_logger.error(String.format("Unable to submit a task to find VAAI information for host: %s", uid), ex);
				// Failed submissions are kept in the result only when a uid was read, so a host
				// with a bad id is logged and dropped.
				if (!StringUtils.isNullOrEmpty(uid) && (null != esxVaai)) {
					esxVaai.setError(VCPException.makeError("Failed to detect ESX host VAAI install state.", ex));
					vaaiScanMap.put(uid, esxVaai);
				}
			}
		}

		// Collects exactly as many results as tasks were submitted. Each poll waits up to 120000
		// ms (2 minutes), so ten tasks that never finish could block for up to 20 minutes.
		for (int i=0; i<taskCount; i++) {
			esxVaai = null;
			lastError = null;
			try {
				// A null from poll means nothing finished in time. The resulting TimeoutException
				// is caught by the outer catch, and the loop moves on to wait for the next result.
				Future<EsxHostVaai> fut = completionService.poll(120000, TimeUnit.MILLISECONDS);
				if (null == fut) {
					throw new TimeoutException("Timeout waiting for detection of VAAI state to complete");
				}
				// 60 second max time per future completion!!!
				try {
					esxVaai = fut.get(1*60*1000, TimeUnit.MILLISECONDS);
					// Results that fail isValidVaai are logged and left out of the new cache.
					if (null == esxVaai
							|| !esxVaai.isValidVaai()) {
						_logger.error("Invalid vaai properties returned from scan, ignore result");
					}
					else {
						vaaiScanMap.put(esxVaai.uid, esxVaai);
					}
				}
				catch (TimeoutException et) {
					fut.cancel(true);
					lastError = new VCPException("Timeout scanning VAAI state", et);
				}
				catch (Exception ee) {
					lastError = new VCPException("Execution or interuption error getting VAAI plugin state", ee);
				}
			}
			catch (Exception ex) {
				lastError = VCPException.makeError("Failed to scan ESX host's VAAI install state.", ex);
			}

			// Log autoscan error, if any...
			if (null != lastError) {
				_logger.error(VCPException.getMessageWDetails("Scan ESX Host VAAI plugin failed", lastError), lastError);
				if (null != esxVaai) {
					esxVaai.setError(lastError);
				}
			}
		}

		// The adapter's map is replaced, not merged, so hosts that were not scanned successfully
		// lose their earlier cached state.
		_hostAdapter.setVaaiMap(vaaiScanMap);

		esxVaais = new ArrayList<EsxHostVaai>(vaaiScanMap.values());

		return esxVaais;
	}

	/**
	 * Builds one entry per host id, submits install tasks for the entries without errors, then
	 * gathers results under time limits. Returns every entry, including hosts that failed
	 * validation, submission or completion, each with its error set.
	 */
	@Override
	public Object installNfsVaaiPluginOnHosts(List<String> hostIds) {

		ConcurrentHashMap<String, EsxHostVaai> vaaiInstallMap = new ConcurrentHashMap<String, EsxHostVaai>();

		VCPException lastError = null;
		String operation = EsxHostVaai.ESXOP_INSTALLVAAI;
		String vibUrl = "";
		String msg = "";

		// A failed VIB URL lookup is not thrown. It becomes the starting error of every host
		// entry, so no install task is submitted.
		try {
			vibUrl = getVibUrl(EsxHostVaai.ESXOP_INSTALLVAAI);
		}
		catch (Exception ex) {
			_logger.error("Failed to setup install oeprations", ex);
			lastError = new VCPException("Failed to setup install operation", ex);
		}

		for (String hostId : hostIds) {

			UserSession userSession = null;
			Object hostRef = null;
			// Each host starts with the shared setup error, and a host-specific lookup error
			// replaces it.
			VCPException hostError = lastError;
			try {
				hostRef = objectReferenceService.getReference(hostId);

				selsarioPrivilegeChecker.hasPermission(hostRef, Constants.PRIVILEGE_HOST_SETVAAI);
				// A null host reference is turned into a per-host error, so that host is skipped
				// without stopping the others.
				if (null == hostRef) {
					throw new VCPException("Invalid host id");
				}
				userSession = _hostAdapter.getUserSession();
			}
			catch (Exception ex) {
				hostRef = null;
				hostError = new VCPException(VCPException.getMessageWDetails("Invalid host-user id.", ex), ex);
			}
			// The map is keyed by host id, so duplicate ids in the input collapse to one entry.
			EsxHostVaai esxVaai = new EsxHostVaai(operation, hostRef, "", vibUrl, hostId, userSession);
			esxVaai.setError(hostError);
			vaaiInstallMap.put(hostId, esxVaai);
		}

		// For example, 3 hosts get a pool of 10 threads and 25 hosts get 25. Every submitted task
		// can therefore run at once.
		lastError = null;

		// Threadpool: one thread per host, never fewer than MAX_INST_THREADS
		ExecutorService installVaaiExec = Executors.newFixedThreadPool(Math.max(hostIds.size(), MAX_INST_THREADS), _tFactory);

		CompletionService<EsxHostVaai> completionService = new ExecutorCompletionService<EsxHostVaai>(installVaaiExec);
		Set<String> taskSet = new HashSet<String>();

		// Prepare the threads
		for (EsxHostVaai esxVaai : vaaiInstallMap.values()) {
			// Entries that already carry an error are never submitted, so they are returned with
			// the error set above.
			if (esxVaai.error != null) {
				continue;
			}

			try {
				EsxHostTask task = new EsxHostTask(esxVaai);
				completionService.submit(task);
				// taskSet holds the uid of each submitted entry. A uid is removed when its result
				// comes back, so whatever is left after collection belongs to tasks that never
				// reported.
				taskSet.add(esxVaai.uid);
			}
			catch (Exception ex) {
				msg = String.format("Unable to start VAAI install (%s)", esxVaai.uid);
				esxVaai.setError(new VCPException(VCPException.getMessageWDetails(msg, ex), ex));
			}
		}

		// Collect the results of the submitted tasks
		int taskCount = taskSet.size();
		// Tasks still unaccounted for at the end get this error, unless a real error seen during
		// collection replaces it.
		VCPException finishError = new VCPException("Unknown error installing VAAI");
		for (int i=0; i<taskCount; i++) {
			EsxHostVaai esxVaai = null;
			lastError = null;
			try {
				// Each poll waits up to 360000 ms (6 minutes) for any install to finish.
				Future<EsxHostVaai> fut = completionService.poll(360000, TimeUnit.MILLISECONDS);
				if (null == fut) {
					throw new TimeoutException("Timeout waiting for VAAI installs to complete");
				}
				// 3 minute max time per future completion!!!
				try {
					esxVaai = fut.get(3*60*1000, TimeUnit.MILLISECONDS);
					if (null != esxVaai) {
						// The uid is removed before validation, so an invalid result counts as
						// returned. It is not treated as a nonstarter.
						taskSet.remove(esxVaai.uid);
					}
					if (null == esxVaai
							|| !esxVaai.isValidVaai()) {
						throw new VCPException("Invalid result installing host VAAI");
					}
					// Replaces the prepared entry with the task's returned entry under the same
					// uid.
					vaaiInstallMap.put(esxVaai.uid, esxVaai);
				}
				catch (TimeoutException et) {
					fut.cancel(true);
					lastError = new VCPException("Timeout installing VAAI plugin", et);
				}
				catch (Exception ee) {
					lastError = new VCPException("Execution or interuption error installing VAAI plugin", ee);
				}
			}
			catch (Exception ex) {
				lastError = new VCPException("Unexpected error installing VAAI plugin", ex);
			}

			// Log install error, if any...
			if (null != lastError) {
				// The most recent collection error becomes the error applied to any tasks that
				// never reported.
				finishError = lastError;
				_logger.error(VCPException.getMessageWDetails("Install ESX Host VAAI plugin failed", lastError), lastError);
				if (null != esxVaai) {
					esxVaai.setError(lastError);
				}
			}
		}

		// shutdown stops new submissions but does not interrupt tasks that are still running.
		installVaaiExec.shutdown();

		// Post-process any nonstarters...
		for (String uid : taskSet) {
			// The lookup assumes each entry's uid equals the host id it was stored under. If it
			// does not, the entry is not found and is left unchanged.
			EsxHostVaai esxVaai = vaaiInstallMap.get(uid);
			// Entries that already have an error keep their own error.
			if (null != finishError
					&& null != esxVaai
					&& null == esxVaai.error) {
				esxVaai.setError(finishError);
			}
		}

		// Log outstanding install errors
		for (Map.Entry<String, EsxHostVaai> entry: vaaiInstallMap.entrySet()) {
			Exception ex = entry.getValue().error;
			if (null == ex) {
				continue;
			}
			_logger.error(String.format("Install VAAI on host: %s", entry.getKey()));
			_logger.error(String.format("  Install error: %s", VCPException.getMessageSafe(ex)), ex);
		}

		// The returned list holds one entry per distinct host id.
		return new ArrayList<EsxHostVaai>(vaaiInstallMap.values());
	}

	/**
	 * Follows the same flow as installNfsVaaiPluginOnHosts, with uninstall tasks that carry the
	 * constant bulletin id instead of a VIB URL. Results and errors come back one entry per host
	 * id.
	 */
	@Override
	public Object uninstallNfsVaaiPluginOnHosts(List<String> hostIds) {
		ConcurrentHashMap<String, EsxHostVaai> vaaiUninstallMap = new ConcurrentHashMap<String, EsxHostVaai>();

		VCPException lastError = null;
		String operation = EsxHostVaai.ESXOP_UNINSTALLVAAI;
		String bulletinId = "";
		String msg = "";

		try {
			// The bulletin id is a constant, so this setup step needs no array lookup, unlike
			// install.
			bulletinId = getVaaiPluginBulletinId();
		}
		catch (Exception ex) {
			_logger.error("Failed to setup install oeprations", ex);
			lastError = new VCPException("Failed to setup install operation", ex);
		}

		for (String hostId : hostIds) {

			UserSession userSession = null;
			Object hostRef = null;
			VCPException hostError = lastError;
			try {
				hostRef = objectReferenceService.getReference(hostId);

				selsarioPrivilegeChecker.hasPermission(hostRef, Constants.PRIVILEGE_HOST_SETVAAI);
				if (null == hostRef) {
					throw new VCPException("Invalid host id");
				}
				userSession = _hostAdapter.getUserSession();
			}
			catch (Exception ex) {
				hostRef = null;
				hostError = new VCPException(VCPException.getMessageWDetails("Invalid host-user id.", ex), ex);
			}
			// This constructor takes no session, so the session is set on the field afterwards for
			// the task to use.
			EsxHostVaai esxVaai = new EsxHostVaai(operation, hostRef, bulletinId, hostId);
			esxVaai.userSession = userSession;
			esxVaai.setError(hostError);
			vaaiUninstallMap.put(hostId, esxVaai);
		}

		lastError = null;

		// Threadpool: one thread per host, never fewer than MAX_INST_THREADS
		ExecutorService uninstallVaaiExec = Executors.newFixedThreadPool(Math.max(hostIds.size(), MAX_INST_THREADS), _tFactory);

		CompletionService<EsxHostVaai> completionService = new ExecutorCompletionService<EsxHostVaai>(uninstallVaaiExec);
		Set<String> taskSet = new HashSet<String>();

		// Prepare the threads
		for (EsxHostVaai esxVaai : vaaiUninstallMap.values()) {
			if (esxVaai.error != null) {
				continue;
			}

			try {
				EsxHostTask task = new EsxHostTask(esxVaai);
				completionService.submit(task);
				taskSet.add(esxVaai.uid);
			}
			catch (Exception ex) {
				msg = String.format("Unable to start VAAI uninstall on host(%s)", esxVaai.uid);
				esxVaai.setError(new VCPException(VCPException.getMessageWDetails(msg, ex), ex));
			}
		}

		// Collect the results of the submitted tasks
		int taskCount = taskSet.size();
		// This works like the install collection: any host whose uid stays in taskSet receives the
		// last collection error, or this default.
		VCPException finishError = new VCPException("Unknown error uninstalling VAAI");
		for (int i=0; i<taskCount; i++) {
			EsxHostVaai esxVaai = null;
			lastError = null;
			try {
				Future<EsxHostVaai> fut = completionService.poll(360000, TimeUnit.MILLISECONDS);
				if (null == fut) {
					throw new TimeoutException("Timeout waiting for VAAI uninstalls to complete");
				}
				// 3 minute max time per future completion!!!
				try {
					esxVaai = fut.get(3*60*1000, TimeUnit.MILLISECONDS);
					if (null != esxVaai) {
						taskSet.remove(esxVaai.uid);
					}
					if (null == esxVaai
							|| !esxVaai.isValidVaai()) {
						throw new VCPException("Invalid result uninstalling host VAAI");
					}
					vaaiUninstallMap.put(esxVaai.uid, esxVaai);
				}
				catch (TimeoutException et) {
					fut.cancel(true);
					lastError = new VCPException("Timeout uninstalling VAAI plugin", et);
				}
				catch (Exception ee) {
					lastError = new VCPException("Execution or interuption error uninstalling VAAI plugin", ee);
				}
			}
			catch (Exception ex) {
				lastError = new VCPException("Unexpected error uninstalling VAAI plugin", ex);
			}

			// Log uninstall error, if any...
			if (null != lastError) {
				finishError = lastError;
				_logger.error(VCPException.getMessageWDetails("Uninstall ESX Host VAAI plugin finish failed", lastError), lastError);
				if (null != esxVaai) {
					esxVaai.setError(lastError);
				}
			}
		}

		// As with install, the pool is shut down after collection. Tasks that are still running
		// are not interrupted.
		uninstallVaaiExec.shutdown();

		// Post-process any nonstarters...
		for (String uid : taskSet) {
			// This matches entries by uid against the host-id keys, as in the install flow.
			EsxHostVaai esxVaai = vaaiUninstallMap.get(uid);
			if (null != finishError
					&& null != esxVaai
					&& null == esxVaai.error) {
				esxVaai.setError(finishError);
			}
		}


		// Log outstanding uninstall errors
		for (Map.Entry<String, EsxHostVaai> entry: vaaiUninstallMap.entrySet()) {
			Exception ex = entry.getValue().error;
			if (null == ex) {
				continue;
			}
			_logger.error(String.format("Uninstall VAAI on host: %s", entry.getKey()));
			_logger.error(String.format("  Uninstall error: %s", VCPException.getMessageSafe(ex)), ex);
		}

		return new ArrayList<EsxHostVaai>(vaaiUninstallMap.values());
	}



	/**
	 * Passes a null session, so the adapter's op context is set up without a caller-supplied
	 * session.
	 */
	@Override
	public Object getHostVaaiState(Object hostRef) {
		selsarioPrivilegeChecker.hasPermission(hostRef, Constants.PRIVILEGE_HOST_LIST);
		return getHostVaaiStateExec(hostRef, getVibMetadataUrl(EsxHostVaai.ESXOP_GETVAAI), null);
	}

	/**
	 * Scans the host up to three times until the adapter returns valid VAAI data. Allocating and
	 * freeing the op context brackets the whole attempt, so the context is freed even when a scan
	 * throws.
	 */
	public EsxHostVaai getHostVaaiStateExec(Object hostRef, String metaUrl, UserSession userSession) {
		EsxHostVaai esxVaai = new EsxHostVaai(EsxHostVaai.ESXOP_GETVAAI);
		VcpOperation opCtx = null;
		try {
			opCtx = _hostAdapter.allocateOpContext(hostRef, userSession);

			_hostAdapter.checkHostConnection(hostRef, "get the Vaai State");
			try {
				ManagedObjectReference patchManagerMor = _hostAdapter.getHostPatchManager(hostRef);
				int attemptCount = 0;
				// The post-increment counts attempts 1, 2 and 3. After three invalid scans, the
				// failed check sets attemptCount to 4, which the test below catches with >= 3.
				while (!esxVaai.isValidVaai() && (attemptCount++) < 3) {
					_logger.debug(String.format("Attempting host vaai information retrieval, attempt:%d", attemptCount ));
					esxVaai = _hostAdapter.scanEsxHostVaaiState(hostRef, patchManagerMor, metaUrl);
				}

				// A VCPException thrown here reaches the catch below, which logs it and rethrows
				// it unchanged.
				if (!esxVaai.isValidVaai() && attemptCount >= 3) {
					throw new VCPException("Failed to find valid VAAI information after several retries. Please try again later.");
				}
			}
			catch (VCPException vex) {
				_logger.error("Failed to get VAAI version", vex);
				throw vex;
			}
			catch (Exception ex) {
				_logger.error("Failed to get VAAI version", ex);
				throw new VCPException(String.format("Failed to get VAAI version. %s", ex.toString()), ex);
			}
		}
		finally {
			// Runs even if allocation itself threw, so freeOpContext must accept a null context.
			_hostAdapter.freeOpContext(opCtx);
		}
		return esxVaai;
	}


	/**
	 * Checks the set-VAAI privilege, then installs from the VIB URL of the selected array with no
	 * caller session.
	 */
	@Override
	public Object installVaaiPlugin(Object hostRef) {

		selsarioPrivilegeChecker.hasPermission(hostRef, Constants.PRIVILEGE_HOST_SETVAAI);
		return installVaaiPluginExec(hostRef, getVibUrl(EsxHostVaai.ESXOP_INSTALLVAAI), null);
	}

	/**
	 * Installs the plugin, then rescans the host, so the returned entry reflects the state after
	 * install rather than the install call's own result. The rescan also updates the shared cache.
	 */
	public Object installVaaiPluginExec(Object hostRef, String vibUrl, UserSession userSession) {
		EsxHostVaai esxVaai = new EsxHostVaai(EsxHostVaai.ESXOP_INSTALLVAAI);
		VcpOperation opCtx = null;
		try {
			opCtx = _hostAdapter.allocateOpContext(hostRef, userSession);
			try {
				_hostAdapter.checkHostConnection(hostRef, "install the VAAI Plugin");
				// The host connection is checked before the patch manager is fetched and the
				// install starts.
				esxVaai = _hostAdapter.installVaaiPlugin(hostRef, _hostAdapter.getHostPatchManager(hostRef), vibUrl);
				// If the install succeeds but the rescan fails, the method still throws, even
				// though the plugin may already be installed.
				esxVaai = updateCachedVaaiScanState(hostRef, EsxHostVaai.ESXOP_INSTALLVAAI, _hostAdapter.getUserSession());
			}
			catch (VCPException exVcp) {
				_logger.error("Error detected installing VAAI on the ESX host", exVcp);
				throw exVcp;
			}
			catch (Exception ex) {
				_logger.error("Failed to install VAAI patch on ESX host", ex);
				throw new VCPException(String.format("Failed to install VAAI Plugin on ESX host. %s", ex.toString()), ex);
			}
		}
		finally {
			_hostAdapter.freeOpContext(opCtx);
		}
		return esxVaai;
	}


	/**
	 * Checks the set-VAAI privilege and uninstalls by the fixed bulletin id with no caller
	 * session.
	 */
	@Override
	public Object uninstallVaaiPlugin(Object hostRef) {

		selsarioPrivilegeChecker.hasPermission(hostRef, Constants.PRIVILEGE_HOST_SETVAAI);
		return uninstallVaaiPluginExec(hostRef, getVaaiPluginBulletinId(), null);
	}

	/**
	 * Mirrors installVaaiPluginExec: it removes the bulletin, then rescans and caches the new
	 * state, and the rescan result is returned.
	 */
	public Object uninstallVaaiPluginExec(Object hostRef, String vaaiPluginBulletinId, UserSession userSession) {
		EsxHostVaai esxVaai = new EsxHostVaai(EsxHostVaai.ESXOP_UNINSTALLVAAI);
		VcpOperation opCtx = null;
		try {
			opCtx = _hostAdapter.allocateOpContext(hostRef, userSession);
			try {
				_hostAdapter.checkHostConnection(hostRef, "uninstall the VAAI Plugin");
				esxVaai = _hostAdapter.uninstallVaaiPlugin(hostRef, _hostAdapter.getHostPatchManager(hostRef), vaaiPluginBulletinId);
				// The rescan needs a reachable array for the metadata URL. If none is found, this
				// throws after the uninstall already ran.
				esxVaai = updateCachedVaaiScanState(hostRef, EsxHostVaai.ESXOP_UNINSTALLVAAI, userSession);

			}
			catch (VCPException exVcp) {
				_logger.error("Error uninstalling VAAI on the ESX host", exVcp);
				throw exVcp;
			}
			catch (Exception ex) {
				_logger.error("Failed uninstall VAAI plugin on ESX host", ex);
				throw new VCPException(VCPException.getMessageWDetails("Failed to uninstall VAAI.", ex), ex);
			}
		}
		finally {
			_hostAdapter.freeOpContext(opCtx);
		}
		return esxVaai;
	}

	/**
	 * Checks the reboot privilege and the host connection, then asks the adapter to reboot. The
	 * force flag is passed through unchanged.
	 */
	@Override
	public Object rebootEsxHost(Object hostRef, boolean force) {
		selsarioPrivilegeChecker.hasPermission(hostRef, Constants.PRIVILEGE_HOST_REBOOT);

		OperationResult result = new OperationResult();
		VcpOperation opCtx = null;
		try {
			_hostAdapter.checkHostConnection(hostRef, "Esx Host Reboot");
			result = _hostAdapter.rebootEsxHost(hostRef, force);
		}
		catch (VCPException exVcp) {
			_logger.error("Error detected rebooting the ESX host", exVcp);
			throw exVcp;
		}
		catch (Exception ex) {
			_logger.error("Unexpected error rebooting the ESX host", ex);
			throw new VCPException(String.format("Unexpected error rebooting the ESX host. %s", ex.toString()), ex);
		}
		finally {
			_hostAdapter.freeOpContext(opCtx);
		}
		return result;
	}


	/**
	 * Picks the newest array by version whatever its status or reachability, then sends the parsed
	 * spec to that array's API client. The first host named in spec.target is used for the
	 * privilege check and the vCenter lookup.
	 */
	@Override
	@Deprecated
	public Object patchVAAIFromIFA(String targetIFA, String spec){
		List<IntelliFlashArray> list = intelliFlashDao.queryAllIFA();
		IntelliFlashArray hi = null;
		// An array replaces the choice only with a strictly higher version. An empty list leaves
		// hi null, and a bare VCPException is thrown.
		for (IntelliFlashArray array : list ) {
			if (hi !=null && new VcpVersion(array.getIntelliFlashVersion()).compareTo(new VcpVersion(hi.getIntelliFlashVersion())) <= 0) {
				continue;
			}
			hi = array;
		}
		if (hi == null)
			throw new VCPException();
		IntelliFlashArray ifa = hi;

		VAAIPatchSpec speco = StringUtils.unstringify(spec, VAAIPatchSpec.class);
		Object hostRef = _hostAdapter.findFirstHostRef(StringUtils.splitNames(speco.target));
		selsarioPrivilegeChecker.hasPermission(hostRef, Constants.PRIVILEGE_HOST_SETVAAI);
		String vcServerGuid = objectReferenceService.getServerGuid(hostRef);
		// The spec is filled in with the vCenter IP and instance uuid of the host's server before
		// it is sent.
		speco.vcenterName = selsarioSessionService.findVcServerIP(vcServerGuid);
		speco.vcenterInstanceUuid = vcServerGuid;
		return systemService.getAPIClient(ifa).patchVAAIFromIFA(speco);
	}

	/**
	 * Uses the same newest-array selection and spec filling as patchVAAIFromIFA, but checks the
	 * SATP privilege and sends SATP rules.
	 */
	@Override
	@Deprecated
	public Object patchSATPRules(String targetIFA, String spec){
		List<IntelliFlashArray> list = intelliFlashDao.queryAllIFA();
		IntelliFlashArray hi = null;
		for (IntelliFlashArray array : list ) {
			if (hi !=null && new VcpVersion(array.getIntelliFlashVersion()).compareTo(new VcpVersion(hi.getIntelliFlashVersion())) <= 0)
				continue;
			hi = array;
		}
		if (hi == null)
			throw new VCPException();
		IntelliFlashArray ifa = hi;

		SATPPatchSpec speco = StringUtils.unstringify(spec, SATPPatchSpec.class);
		Object hostRef = _hostAdapter.findFirstHostRef(StringUtils.splitNames(speco.target));
		selsarioPrivilegeChecker.hasPermission(hostRef, Constants.PRIVILEGE_HOST_SETSATP);
		String vcServerGuid = objectReferenceService.getServerGuid(hostRef);
		speco.vcenterName = selsarioSessionService.findVcServerIP(vcServerGuid);
		speco.vcenterInstanceUuid = vcServerGuid;
		return systemService.getAPIClient(ifa).patchSATPRules(speco);
	}

	/**
	 * Uses the same selection and spec filling again, for the ESXi server configuration call,
	 * under the set-options privilege.
	 */
	@Override
	@Deprecated
	public Object configureVMwareServer(String targetIFA, String spec){
		List<IntelliFlashArray> list = intelliFlashDao.queryAllIFA();
		IntelliFlashArray hi = null;
		for (IntelliFlashArray array : list ) {
			if (hi !=null && new VcpVersion(array.getIntelliFlashVersion()).compareTo(new VcpVersion(hi.getIntelliFlashVersion())) <= 0)
				continue;
			hi = array;
		}
		if (hi == null)
			throw new VCPException();
		IntelliFlashArray ifa = hi;

		SelsarioESXiServerConfigSpec speco = StringUtils.unstringify(spec,
				SelsarioESXiServerConfigSpec.class);
		Object hostRef = _hostAdapter.findFirstHostRef(StringUtils.splitNames(speco.target));
		selsarioPrivilegeChecker.hasPermission(hostRef, Constants.PRIVILEGE_HOST_SETOPTIONS);
		String vcServerGuid = objectReferenceService.getServerGuid(hostRef);
		speco.vcenterName = selsarioSessionService.findVcServerIP(vcServerGuid);
		speco.vcenterInstanceUuid = vcServerGuid;
		return systemService.getAPIClient(ifa).configureVMwareServer(speco);
	}

	/**
	 * Returns an empty info object when the adapter's property has a different name. Any exception
	 * becomes a VCPException carrying only the message text, without the cause.
	 */
	@Override
	public Object retrieveHostInfo(Object hostRef) {
		VMwareHostSystemInfo res = new VMwareHostSystemInfo();
		try {
			PropertyValue spec = _hostAdapter.getHostDataProperties(hostRef);
			selsarioPrivilegeChecker.hasPermission(hostRef, Constants.PRIVILEGE_HOST_LIST);
			// The property name is compared ignoring case before the value is cast to host info.
			if (spec.propertyName.equalsIgnoreCase(VMwareHostDataAdapter.HOSTDATA_PROPERTY)) {
				res = (VMwareHostSystemInfo)spec.value;
			}
			return res;
		}
		catch (Exception ex) {
			_logger.error("Failed to get ESX Host attributes", ex);
			throw new VCPException(String.format("Failed to get ESX Host attributes. %s", ex.toString()));
		}
	}

	/**
	 * Sets the host's multipath PSP policy through the adapter, passing null for the adapter's
	 * third argument, and returns its support result.
	 */
	@Override
	public Object setHostPspPolicy(Object hostRef, boolean setIFlashSupportedPolicy) {
		selsarioPrivilegeChecker.hasPermission(hostRef, Constants.PRIVILEGE_HOST_SETPSP);
		EsxHostSupport esxHostSupport = new EsxHostSupport();
		VcpOperation opCtx = null;
		try {
			opCtx = _hostAdapter.allocateOpContext(hostRef);
			_hostAdapter.checkHostConnection(hostRef, "set ESX Host Multipathing PSP");
			esxHostSupport = _hostAdapter.setPspPolicyAdapter(hostRef, setIFlashSupportedPolicy, null);
		}
		catch (VCPException vex) {
			_logger.error("Failed to set ESX Host policy PSP", vex);
			throw vex;
		}
		catch (Exception ex) {
			_logger.error("Failed to set ESX Host policy PSP", ex);
			throw new VCPException(String.format("Failed to set ESX Host Policy for PSP. %s", ex.toString()), ex);
		}
		finally {
			_hostAdapter.freeOpContext(opCtx);
		}

		return esxHostSupport;
	}

	/**
	 * Validates all advanced options before any host call. One bad value throws a VCPException and
	 * nothing is written to the host.
	 */
	@Override
	public OperationResult updateHostAdvancedOptions(Object hostRef, String jsonRequestedOptions) {
		selsarioPrivilegeChecker.hasPermission(hostRef, Constants.PRIVILEGE_HOST_SETOPTIONS);
		OperationResult result = new OperationResult();
		VcpOperation opCtx = null;
		try {
			opCtx = _hostAdapter.allocateOpContext(hostRef);
			_hostAdapter.checkHostConnection(hostRef, "update ESX Host settings");
			// Parsing happens inside the op context, so a validation failure still frees the
			// context in the finally block.
			result = _hostAdapter.setHostDataProperties(hostRef, parseJsonAdvancedOptions(jsonRequestedOptions));
		}
		catch (VCPException vex) {
			_logger.error("Failed to set ESX Host properties (advanced options)", vex);
			throw vex;
		}
		catch (Exception ex) {
			_logger.error("Unexpected error setting ESX Host properties (advanced options)", ex);
			throw new VCPException(String.format("Unexpected error setting ESX Host properties (advanced options). %s", ex.toString()), ex);
		}
		finally {
			_hostAdapter.freeOpContext(opCtx);
		}

		return result;
	}
}
