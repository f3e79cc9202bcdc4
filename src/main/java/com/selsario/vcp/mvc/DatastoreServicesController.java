/*
 * Spring MVC controller that turns HTTP requests about vSphere datastores into spec objects,
 * serializes them to JSON through GsonUtils, and hands them to DatastoreService along with the
 * identifier of the backing array. Many handlers follow the same path: decode the URL object id
 * into a reference with ObjectReferenceService, load a VMwareDatastoreInfo through
 * retrieveDatastoreInfo, and copy its dataset path, name and mounted hosts into a spec. They also
 * add the vCenter GUID and the IP that SelsarioSessionService maps it to, then call the service
 * with ds.intelliflash. A few routes always answer with a REQUEST_NOT_SUPPORTED VCPException. One
 * route, getAllDSOnIFA, loops over every known vCenter, merges what each returns and syncs the
 * merged list to the database.
 */
package com.selsario.vcp.mvc;

import com.selsario.intelliflashapi.entity.SnapshotInfoObject;
import com.selsario.intelliflashapi.entity.VMwareEntityType;
import com.selsario.intelliflashapi.entity.ifa.VMWareZebiDatastore;
import com.selsario.intelliflashapi.entity.spec.DSAlarmDeleteSpec;
import com.selsario.intelliflashapi.entity.spec.DSAlarmQuerySpec;
import com.selsario.intelliflashapi.entity.spec.DSUpdateAlarmSpec;
import com.selsario.intelliflashapi.entity.spec.DatastoreCloneSpec;
import com.selsario.intelliflashapi.entity.spec.DatastoreDeleteSpec;
import com.selsario.intelliflashapi.entity.spec.DatastoreQuerySpec;
import com.selsario.intelliflashapi.entity.spec.DatastoreRollbackSpec;
import com.selsario.intelliflashapi.entity.spec.QueryCloneListSpec;
import com.selsario.intelliflashapi.entity.spec.ReconfigureDatastoreSpec;
import com.selsario.intelliflashapi.entity.spec.RollbackAffectQuerySpec;
import com.selsario.intelliflashapi.entity.spec.SnapshotDeleteSpec;
import com.selsario.intelliflashapi.entity.spec.SnapshotQuerySpec;
import com.selsario.intelliflashapi.entity.spec.UnmapSpec;
import com.selsario.intelliflashapi.exception.PluginExceptionBean;
import com.selsario.intelliflashapi.exception.PluginExceptionCode;
import com.selsario.vcp.adapter.VMwareBaseUtils;
import com.selsario.vcp.exception.VCPException;
import com.selsario.vcp.model.VMwareDatastoreInfo;
import com.selsario.vcp.services.DatastoreService;
import com.selsario.vcp.services.IFAAnalyticService;
import com.selsario.vcp.services.SelsarioSessionService;
import com.selsario.vcp.util.GsonUtils;
import com.selsario.vcp.util.StringUtils;
import com.vmware.vim25.InvalidPropertyFaultMsg;
import com.vmware.vim25.NasDatastoreInfo;
import com.vmware.vim25.RuntimeFaultFaultMsg;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.ObjectReferenceService;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;

import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/datastores")
public class DatastoreServicesController extends BaseController{
	/**
	 * Carries out the array-side work; most calls receive a JSON spec string plus the array
	 * identifier taken from the datastore info.
	 */
	private final DatastoreService datastoreService;
	/**
	 * Decodes the encoded object ids that arrive in URLs into references, and reports which
	 * vCenter server GUID a reference belongs to.
	 */
	private final ObjectReferenceService objectReferenceService;
	/**
	 * Maps a vCenter server GUID to its IP and lists the GUIDs of the known vCenters.
	 */
	private final SelsarioSessionService selsarioSessionService;
    private final IFAAnalyticService ifaAnalyticService;
    private final DataService dataService;
            
    @Autowired	
	public DatastoreServicesController(@Qualifier("objectReferenceService") ObjectReferenceService objectReferenceService,
			@Qualifier("datastoreService") DatastoreService datastoreService, @Qualifier("selsarioSessionService") SelsarioSessionService selsarioSessionService, 
			@Qualifier("iFAAnalyticService") IFAAnalyticService analyticService, @Qualifier("dataService") DataService dataService) {
		super();
		this.objectReferenceService = objectReferenceService;
		this.datastoreService = datastoreService;
		this.selsarioSessionService = selsarioSessionService;
        this.ifaAnalyticService = analyticService;
        this.dataService = dataService;
    }

	@RequestMapping(value = "/{objectId}", method = RequestMethod.GET)
	@ResponseBody
	public Object getDsByID(@PathVariable("objectId") String encodedObjectId, HttpServletResponse response) throws RuntimeFaultFaultMsg, InvalidPropertyFaultMsg, SQLException{
		// The encoded id must resolve to a datastore reference; whatever retrieveDatastoreInfo
		// returns is sent back unchanged.
		Object ref = objectReferenceService.getReference(encodedObjectId);
		return this.datastoreService.retrieveDatastoreInfo(ref);
	}

	@RequestMapping(value = "/", method = RequestMethod.GET)
	@ResponseBody
	public Object getAllDSs() {
	    // No service is consulted; a GET on the root always gets a freshly built empty list.
	    ArrayList<VMwareDatastoreInfo> dsList = new ArrayList<VMwareDatastoreInfo>();
	    return dsList;
	}

    /**
     * Both parameters are required, so Spring rejects a request missing either one before this
     * method runs; the JSON and array URI are passed through untouched.
     */
    @RequestMapping(value = "/", method = RequestMethod.PUT)
    @ResponseBody
    public Object createDS(@RequestParam(value = "json", required = true) String json,
            @RequestParam(value = "ifa", required = true) String uri) {
        return this.datastoreService.provisionDatastore(json, uri);
    }

    @RequestMapping(value = "/", method = RequestMethod.DELETE)
    @ResponseBody
    public Object deleteAllDS(@RequestParam(value = "json", required = true) String json) {
        // The JSON is parsed first, but whatever it holds, the request ends with
        // REQUEST_NOT_SUPPORTED on the next line.
        DatastoreDeleteSpec dds = StringUtils.unstringify(json,DatastoreDeleteSpec.class);
    	throw new VCPException(new PluginExceptionBean(PluginExceptionCode.REQUEST_NOT_SUPPORTED));
    }

	/**
	 * Deletes a datastore that is backed by an array; deleteSelsarioBacking is copied into the
	 * spec so the service knows whether the array dataset should be removed as well.
	 */
	@RequestMapping(value = "/{dsId}", method = RequestMethod.DELETE)
	@ResponseBody
	public Object deleteDS(@PathVariable("dsId") String encodedObjectId, 
			@RequestParam(value = "deleteSelsarioBacking", required = true) Boolean deleteSelsarioBacking) throws Exception{
		Object dsRef = this.objectReferenceService.getReference(encodedObjectId);
		VMwareDatastoreInfo ds = (VMwareDatastoreInfo) this.datastoreService.retrieveDatastoreInfo(dsRef);
		// A datastore counts as backed only if it has an array identifier and its dataset path is
		// not the "NA" marker; intelliflash is tested first, so the path comparison runs only when
		// an array is known.
		if(ds.intelliflash == null || ds.selsarioDatasetPath.equals("NA"))
			throw new VCPException(new PluginExceptionBean(PluginExceptionCode.NOT_BACKED_BY_SELSARIO));
		DatastoreDeleteSpec spec = new DatastoreDeleteSpec();
		// The same GUID is used twice: once to look up the vCenter IP and once as the instance
		// UUID, so the spec names the vCenter both ways.
		String vcServerGuid = objectReferenceService.getServerGuid(dsRef);
		spec.vcenterName = this.selsarioSessionService.findVcServerIP(vcServerGuid);
		spec.vcenterInstanceUuid = vcServerGuid;
		spec.deleteSelsarioDataset = deleteSelsarioBacking;
		// Host names come from computeMountedHostName, which is given both the reference and the
		// host list already loaded in ds.
		spec.hosts = this.datastoreService.computeMountedHostName(dsRef, ds.hosts);
		// NasDatastoreInfo marks file-based datastores, which are reported as "NAS"; any other
		// info type is reported as "SAN".
		spec.storageType = ds.datastoreInfo instanceof NasDatastoreInfo ? "NAS":"SAN";
		spec.targetName = ds.datastoreInfo.getName();
		spec.selsarioDatasetPath = ds.selsarioDatasetPath;
		// The finished spec goes out as JSON, addressed to the array recorded in ds.intelliflash.
		return this.datastoreService.deleteDatastore(GsonUtils.getJsonFrom(spec), ds.intelliflash);
	}
	
	/**
	 * Uses the same backing check as deleteDS, so a datastore that is not backed fails before any
	 * host names are computed.
	 */
	@RequestMapping(value = "/{id}/mountedhosts", method = RequestMethod.GET)
	@ResponseBody
	public Object getmountedhosts(@PathVariable("id") String id) throws Exception{
		Object dsRef = this.objectReferenceService.getReference(id);
		VMwareDatastoreInfo ds = (VMwareDatastoreInfo) this.datastoreService.retrieveDatastoreInfo(dsRef);
		if(ds.intelliflash == null || ds.selsarioDatasetPath.equals("NA"))
			throw new VCPException(new PluginExceptionBean(PluginExceptionCode.NOT_BACKED_BY_SELSARIO));
		return this.datastoreService.computeMountedHostName(dsRef, ds.hosts);
	}

    /**
     * No datastore lookup happens here: the host, credentials, unit and volume label are copied
     * directly from request parameters, and ifa alone selects the array.
     */
    @RequestMapping(value = "/unmap", method = RequestMethod.POST)
    @ResponseBody
    public Object unmap(@RequestParam("hostname") String name, @RequestParam("username") String username,
            @RequestParam("password") String password, @RequestParam("unit") String unit,
            @RequestParam("volumeLabel") String volumeLabel, @RequestParam("ifa") String ifa) {
        UnmapSpec spec = new UnmapSpec();
        spec.volumeLabel = volumeLabel;
        spec.username = username;
        spec.password = password;
        spec.unit = unit;
        spec.host = name;
        return this.datastoreService.unmap(ifa, spec);
    }
    
	/**
	 * Resizes a backed datastore; newSize and newSizeMetric are passed through as given, and only
	 * the backing check runs before the spec is filled.
	 */
	@RequestMapping(value = "/{dsID}/resize", method = RequestMethod.POST)
	@ResponseBody
	public Object reconfig(@PathVariable("dsID") String id, @RequestParam("newSize") Double newSize,
	        @RequestParam("newSizeMetric") String newSizeMetric) throws Exception {
	    ReconfigureDatastoreSpec spec = new ReconfigureDatastoreSpec();
	    Object dsRef = this.objectReferenceService.getReference(id);
	    VMwareDatastoreInfo ds = (VMwareDatastoreInfo) this.datastoreService.retrieveDatastoreInfo(dsRef);
        if (ds.intelliflash == null || ds.selsarioDatasetPath.equals("NA"))
            throw new VCPException(new PluginExceptionBean(PluginExceptionCode.NOT_BACKED_BY_SELSARIO));
        spec.datastoreName = ds.datastoreInfo.getName();
        String vcServerGuid = objectReferenceService.getServerGuid(dsRef);
        spec.vcenterName = this.selsarioSessionService.findVcServerIP(vcServerGuid);
        spec.vcenterInstanceUuid = vcServerGuid;
        // The dataset path is turned into a subproject path by a StringUtils helper before it is
        // sent to the array.
        spec.subprojectPath = StringUtils.computeSelsarioSubprojectWithPath(ds.selsarioDatasetPath);
        // Unlike deleteDS, this uses the summary type string: "VMFS" gives "SAN", and any other
        // type, for example "NFS", gives "NAS".
        spec.storageType = ds.datastoreSummary.getType().equals("VMFS") ? "SAN" : "NAS";
        spec.newSizeMetric = newSizeMetric;
        spec.newSize = newSize;
        spec.hosts = this.datastoreService.computeMountedHostName(dsRef, ds.hosts);
        return this.datastoreService.reconfigureDatastore(GsonUtils.getJsonFrom(spec), ds.intelliflash);
	}

	/**
	 * Setting queryKey to snapId narrows the snapshot query to that one snapshot; this route has
	 * no backing check, so a datastore that is not backed reaches the service as is.
	 */
	@RequestMapping(value = "/{dsId}/snapshots/{snapId}", method = RequestMethod.GET)
	@ResponseBody
	public Object getDatastoreSnapshotByID(@PathVariable("dsId") String dsId, @PathVariable("snapId") String snapId, 
			HttpServletResponse response) throws RuntimeFaultFaultMsg, InvalidPropertyFaultMsg, SQLException{
		Object ref = objectReferenceService.getReference(dsId);
		VMwareDatastoreInfo ds = (VMwareDatastoreInfo) this.datastoreService.retrieveDatastoreInfo(ref);
		SnapshotQuerySpec spec = new SnapshotQuerySpec();
		spec.selsarioDatasetPath = ds.selsarioDatasetPath;
		spec.queryKey = snapId;
		return this.datastoreService.queryDatastoreSnapshot(ds.intelliflash, GsonUtils.getJsonFrom(spec));
	}

	@RequestMapping(value = "/{dsId}/snapshots/", method = RequestMethod.GET)
	@ResponseBody
	public Object getAllDatastoreSnapshot(@PathVariable("dsId") String dsId, HttpServletResponse response) throws RuntimeFaultFaultMsg, InvalidPropertyFaultMsg, SQLException{
		Object ref = objectReferenceService.getReference(dsId);
		VMwareDatastoreInfo ds = (VMwareDatastoreInfo) this.datastoreService.retrieveDatastoreInfo(ref);
		SnapshotQuerySpec spec = new SnapshotQuerySpec();
		// With queryKey left unset, the spec carries only the dataset path, which is what sets
		// this listing apart from the single-snapshot lookup above.
		spec.selsarioDatasetPath = ds.selsarioDatasetPath;
		return this.datastoreService.queryDatastoreSnapshot(ds.intelliflash, GsonUtils.getJsonFrom(spec));
	}
	


	/**
	 * Every PUT here ends in REQUEST_NOT_SUPPORTED; the path and JSON are not read.
	 */
	@RequestMapping(value = "/{dsId}/snapshots/", method = RequestMethod.PUT)
	@ResponseBody
	public Object createSnapshot(@PathVariable("dsId") String dsId,
			@RequestParam(value = "json", required=true)String json){
		throw new VCPException(new PluginExceptionBean(PluginExceptionCode.REQUEST_NOT_SUPPORTED));
	}

	@RequestMapping(value = "/{dsId}/snapshots/{snapId}", method = RequestMethod.DELETE)
	@ResponseBody
	public Object deleteSnapshot(@PathVariable("dsId") String dsId, @PathVariable("snapId") String snapId)  throws RuntimeFaultFaultMsg, InvalidPropertyFaultMsg, SQLException{
		SnapshotDeleteSpec spec = new SnapshotDeleteSpec();
		// The delete spec takes an array of targets; this route always sends exactly one, the
		// snapshot named in the URL.
		spec.targets = new String[]{snapId};
		Object ref = objectReferenceService.getReference(dsId);
		VMwareDatastoreInfo ds = (VMwareDatastoreInfo) this.datastoreService.retrieveDatastoreInfo(ref);
		spec.selsarioDatasetPath = ds.selsarioDatasetPath;
		return this.datastoreService.deleteDatastoreSnapshot(ds.intelliflash, GsonUtils.getJsonFrom(spec));
	}

	@RequestMapping(value = "/{dsId}/snapshots/", method = RequestMethod.DELETE)
	@ResponseBody
	public Object deleteAllSnapshots(@PathVariable("dsId") String dsId){
		// Bulk snapshot deletion is refused with REQUEST_NOT_SUPPORTED in every case.
		throw new VCPException(new PluginExceptionBean(PluginExceptionCode.REQUEST_NOT_SUPPORTED));
	}
	
	@RequestMapping(value="/{dsId}/snapshots/{snapId}/rollback", method = RequestMethod.POST)
	@ResponseBody
	public Object rollback(@PathVariable("dsId") String dsId, @PathVariable("snapId") String snapId)  throws RuntimeFaultFaultMsg, InvalidPropertyFaultMsg, SQLException{
		DatastoreRollbackSpec spec = new DatastoreRollbackSpec();
		Object dsRef = this.objectReferenceService.getReference(dsId);
		// The vCenter GUID comes from the reference, but the datastore MoRef below is parsed from
		// the raw encoded dsId string.
		String vcServerGuid = this.objectReferenceService.getServerGuid(dsRef);
		spec.vcenterName = this.selsarioSessionService.findVcServerIP(vcServerGuid);
		spec.vcenterInstanceUuid = vcServerGuid;
		spec.snapshot = snapId;
		spec.datastoreMor = VMwareBaseUtils.parseMoRefId(dsId);
		// The datastore info is loaded only after the spec is built, and only its array identifier
		// is used; dsRef is also handed to the service next to the JSON.
		VMwareDatastoreInfo ds = (VMwareDatastoreInfo)this.datastoreService.retrieveDatastoreInfo(dsRef);
		return this.datastoreService.rollbackToVMwareDatastoreSnapshot(GsonUtils.getJsonFrom(spec), ds.intelliflash,dsRef);
	}
	@RequestMapping(value="/{dsId}/snapshots/{snapId}/rollback/impact", method = RequestMethod.GET)
    @ResponseBody
	public Object rollbackImpact(@PathVariable("dsId") String dsId, @PathVariable("snapId") String snapId)  throws RuntimeFaultFaultMsg, InvalidPropertyFaultMsg, SQLException{
		Object ref = objectReferenceService.getReference(dsId);
		VMwareDatastoreInfo ds = (VMwareDatastoreInfo) this.datastoreService.retrieveDatastoreInfo(ref);
		// The impact query needs only the dataset path and the snapshot name, both taken before
		// the service call.
		RollbackAffectQuerySpec spec = new RollbackAffectQuerySpec();
		spec.datapath = ds.selsarioDatasetPath;
		spec.snapshotName = snapId;
		return this.datastoreService.getRollbackImpact(GsonUtils.getJsonFrom(spec),ds.intelliflash);
	}
	@RequestMapping(value="/{dsId}/snapshots/{snapId}/cloneList", method = RequestMethod.GET)
    @ResponseBody
	public Object getCloneListForSingleSnapshot(@PathVariable("dsId") String dsId, @PathVariable("snapId") String snapId)  throws RuntimeFaultFaultMsg, InvalidPropertyFaultMsg, SQLException{
		// A single snapshot is wrapped in a one-element list so that the same
		// getCloneListForSnapshots call serves both this route and the bulk route below.
		ArrayList<String> spList = new ArrayList<String>();
		Object ref = objectReferenceService.getReference(dsId);
		VMwareDatastoreInfo ds = (VMwareDatastoreInfo) this.datastoreService.retrieveDatastoreInfo(ref);
		QueryCloneListSpec spec = new QueryCloneListSpec();
		spec.datapath = ds.selsarioDatasetPath;
		spList.add(snapId);
		spec.snapshotNames = spList;
		
		return this.datastoreService.getCloneListForSnapshots(GsonUtils.getJsonFrom(spec),ds.intelliflash);
	}
	
	@RequestMapping(value="/{dsId}/snapshots/cloneList", method = RequestMethod.POST)
    @ResponseBody
	public Object getCloneList(@PathVariable("dsId") String dsId, @RequestBody ArrayList<String> spList)  throws RuntimeFaultFaultMsg, InvalidPropertyFaultMsg, SQLException{
		Object ref = objectReferenceService.getReference(dsId);
		VMwareDatastoreInfo ds = (VMwareDatastoreInfo) this.datastoreService.retrieveDatastoreInfo(ref);
		QueryCloneListSpec spec = new QueryCloneListSpec();
		spec.datapath = ds.selsarioDatasetPath;
		spec.snapshotNames = spList;
		
		return this.datastoreService.getCloneListForSnapshots(GsonUtils.getJsonFrom(spec),ds.intelliflash);
	}
	
	/**
	 * Unlike most handlers, this one loads no datastore info; the array is found with
	 * queryDsIFAByURI(dsId) and the MoRef is parsed from dsId.
	 */
	@RequestMapping(value="/{dsId}/snapshots/{snapId}/clone", method = RequestMethod.POST)
    @ResponseBody
	public Object cloneDS(@PathVariable("dsId") String dsId, @PathVariable("snapId") String snapId, 
			@RequestParam(value = "cloneName", required=true)String cloneName, 
			@RequestParam(value = "isReadOnly", required=true)Boolean isReadOnly, 
			@RequestParam(value = "isCloneFromShareSetting", required=true)Boolean isCloneFromShareSetting, 
			@RequestParam(value = "hosts", required=true)String hosts) throws  InvalidPropertyFaultMsg, SQLException, RuntimeFaultFaultMsg{
		DatastoreCloneSpec spec = new DatastoreCloneSpec();
		spec.datastoreMor = VMwareBaseUtils.parseMoRefId(dsId);
		// The hosts list is comma-separated with no trimming: "h1,h2" gives ["h1","h2"], "h1, h2"
		// keeps a leading space in " h2", and a trailing comma as in "h1," is dropped by split.
		spec.hosts = hosts.split(",");
		// The snapshot object sent for cloning carries only its name.
		spec.snapshot = new SnapshotInfoObject();
		spec.snapshot.name = snapId;
		spec.isReadOnly = isReadOnly;
		spec.isCloneFromShareSetting = isCloneFromShareSetting;
		spec.cloneName = cloneName;
		String json = GsonUtils.getJsonFrom(spec);
		String ifa = this.datastoreService.queryDsIFAByURI(dsId);
		return this.datastoreService.cloneDatastoreFromSnapshot(ifa,json);
	}

    /**
     * Gathers the datastores on one array across every known vCenter, stores the merged list, and
     * returns it as JSON.
     */
    @RequestMapping(value = "/ifas/{ifaId}", method = RequestMethod.GET)
    @ResponseBody
    public Object getAllDSOnIFA(@PathVariable("ifaId") String ifaId) throws Exception {
        ArrayList<VMWareZebiDatastore> dsList = new ArrayList<VMWareZebiDatastore>();
        // Holds the most recent VCPException so that a failure can still be reported when no
        // vCenter returned anything.
        Exception lastEx = null;
        for (String vcServerGuid : this.selsarioSessionService.getVcServerGuids()) {
            DatastoreQuerySpec spec = new DatastoreQuerySpec();
            spec.type = VMwareEntityType.ANY;
            spec.vcenterName = this.selsarioSessionService.findVcServerIP(vcServerGuid);
            spec.vcenterInstanceUuid = vcServerGuid;
            // Type ANY together with the query value "all" asks for every current datastore on the
            // array within this vCenter.
            spec.queryValue = "all";// getCurrentDS for given IFA
            Object res = null;
            try {
                // Only a VCPException is caught: it is logged and the loop moves on to the next
                // vCenter, while any other exception ends the request at once.
                res = this.datastoreService.getCurrentDatastoresOnZebi(ifaId, GsonUtils.getJsonFrom(spec));
            } catch (VCPException vex) {
                lastEx = vex;
                _logger.error(
                        VCPException.getMessageWDetails("Retrieve DS analytics error, skipping vcenter", vex));
                continue;
            }
            // A String result is parsed as a JSON array and appended; for example, 3 datastores
            // from one vCenter and 2 from another give 5 in total.
            if (res instanceof String) {
                String lastRtn = (String)res;
                VMWareZebiDatastore[] dsLastList = StringUtils.unstringify(lastRtn, VMWareZebiDatastore[].class);
                dsList.addAll(Arrays.asList(dsLastList));
            } else {
                // A result that is not a String is returned at once, which ends the loop and skips
                // the database sync for this request.
                _logger.error("Unexpected return type from call to get current datastores(non json strings)");
                return res;
            }
        }

        // The sync runs before the error check, so it also runs with an empty list when every
        // vCenter failed or none reported any datastores.
        this.datastoreService.syncIFADSstoDB(dsList, ifaId);
        // The stored error is thrown only when nothing was collected; if at least one vCenter
        // returned datastores, earlier failures are only logged.
        if (dsList.isEmpty() && null != lastEx)
            throw lastEx;
        return GsonUtils.getJsonFrom(dsList.toArray(new VMWareZebiDatastore[0]));
    }

    @RequestMapping(value = "/{dsId}/alarms/diskusage/", method = RequestMethod.GET)
    @ResponseBody
    public Object getAllDatastoreAlarm(@PathVariable("dsId") String dsId,
            HttpServletResponse response) throws RuntimeFaultFaultMsg, InvalidPropertyFaultMsg, SQLException {
        Object ref = objectReferenceService.getReference(dsId);
        VMwareDatastoreInfo ds = (VMwareDatastoreInfo)this.datastoreService.retrieveDatastoreInfo(ref);
        DSAlarmQuerySpec spec = new DSAlarmQuerySpec();
        // The MoRef id is parsed from the encoded dsId, while the name and hosts come from the
        // datastore info loaded through the reference.
        spec.dsMoRefId = VMwareBaseUtils.parseMoRefId(dsId);
        spec.dsName = ds.datastoreInfo.getName();
        String vcServerGuid = objectReferenceService.getServerGuid(ref);
        spec.vcenterName = this.selsarioSessionService.findVcServerIP(vcServerGuid);
        spec.vcenterInstanceUuid = vcServerGuid;
        spec.hosts = this.datastoreService.computeMountedHostName(ref, ds.hosts);
        return this.datastoreService.retrieveAlarmList(ds.intelliflash, GsonUtils.getJsonFrom(spec));
    }

    /**
     * Sets the usage thresholds of the disk-usage alarm; all three parameters arrive as strings
     * and are converted below.
     */
    @RequestMapping(value = "/{dsId}/alarms/diskusage", method = RequestMethod.POST)
    @ResponseBody
    public Object updateUsageAlarm(@PathVariable("dsId") String dsId,
            @RequestParam(value = "isEnabled", required = true) String isEnabled, @RequestParam(value = "red", required = true) String red,
            @RequestParam(value = "yellow", required = true) String yellow) throws RuntimeFaultFaultMsg,
                    InvalidPropertyFaultMsg, SQLException {
        Object ref = objectReferenceService.getReference(dsId);
        VMwareDatastoreInfo ds = (VMwareDatastoreInfo)this.datastoreService.retrieveDatastoreInfo(ref);
        DSUpdateAlarmSpec spec = new DSUpdateAlarmSpec();
        spec.dsName = ds.datastoreInfo.getName();
        spec.dsMoRefId = VMwareBaseUtils.parseMoRefId(dsId);
        String vcServerGuid = objectReferenceService.getServerGuid(ref);
        spec.vcenterName = this.selsarioSessionService.findVcServerIP(vcServerGuid);
        spec.vcenterInstanceUuid = vcServerGuid;
        spec.hosts = this.datastoreService.computeMountedHostName(ref, ds.hosts);
        // Only a case-insensitive "true" turns the alarm on: "TRUE" gives true, while "yes" or "1"
        // give false.
        spec.isEnabled = isEnabled.equalsIgnoreCase("true");
        // Integer.parseInt throws NumberFormatException for text such as "80.5" or "", which
        // happens after all the lookups and before the service call; red and yellow are never
        // compared with each other.
        spec.red = Integer.parseInt(red);
        spec.yellow = Integer.parseInt(yellow);
        return this.datastoreService.updateUsageAlarm(ds.intelliflash, GsonUtils.getJsonFrom(spec));
    }

    @RequestMapping(value = "/{dsId}/alarms/diskusage", method = RequestMethod.DELETE)
    @ResponseBody
    public Object deleteUsageAlarm(@PathVariable("dsId") String dsId)
            throws RuntimeFaultFaultMsg, InvalidPropertyFaultMsg, SQLException {
        Object ref = objectReferenceService.getReference(dsId);
        VMwareDatastoreInfo ds = (VMwareDatastoreInfo)this.datastoreService.retrieveDatastoreInfo(ref);
        // The delete spec carries the same identifying fields as the query spec: MoRef, name,
        // vCenter and mounted hosts.
        DSAlarmDeleteSpec spec = new DSAlarmDeleteSpec();
        spec.dsMoRefId = VMwareBaseUtils.parseMoRefId(dsId);
        spec.dsName = ds.datastoreInfo.getName();
        String vcServerGuid = objectReferenceService.getServerGuid(ref);
        spec.vcenterName = this.selsarioSessionService.findVcServerIP(vcServerGuid);
        spec.vcenterInstanceUuid = vcServerGuid;
        spec.hosts = this.datastoreService.computeMountedHostName(ref, ds.hosts);
        return this.datastoreService.deleteUsageAlarm(ds.intelliflash, GsonUtils.getJsonFrom(spec));
    }

    @RequestMapping(value = "/{dsId}/clones", method = RequestMethod.GET)
    @ResponseBody
    public Object clones(@PathVariable("dsId") String dsId)
            throws RuntimeFaultFaultMsg, InvalidPropertyFaultMsg, SQLException {
        // Clone listing needs only the dataset path and the array identifier, and both are passed
        // straight from the datastore info.
        Object dsRef = this.objectReferenceService.getReference(dsId);
        VMwareDatastoreInfo ds = (VMwareDatastoreInfo)this.datastoreService.retrieveDatastoreInfo(dsRef);
        return this.datastoreService.getClones(ds.selsarioDatasetPath, ds.intelliflash);
    }

}
