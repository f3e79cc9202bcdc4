/*
 * Connects datastore requests from the vSphere client to the storage array's API client, and keeps
 * the plugin's local datapath tables in step with the array. Most operations follow the same path:
 * convert the incoming spec string into a typed spec, find the target array with locateIFA, check
 * a privilege on a host or datastore reference, stamp the spec with the vCenter GUID and server
 * IP, then call the array client. A String result is converted into an entity, and any other
 * result is returned unchanged. Provision, clone, delete and syncIFADSstoDB also write NAS
 * mountpoint and SAN LUID records, and inventory work is wrapped in
 * allocateOpContext/freeOpContext.
 */
package com.selsario.vcp.services;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.selsario.intelliflashapi.entity.DatastoreAlarm;
import com.selsario.intelliflashapi.entity.DatastoreInfoObject;
import com.selsario.intelliflashapi.entity.SnapshotInfoObject;
import com.selsario.intelliflashapi.entity.ifa.SubProjectUsageStat;
import com.selsario.intelliflashapi.entity.ifa.VMWareZebiDatastore;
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
import com.selsario.intelliflashapi.entity.spec.SnapshotDeleteSpec;
import com.selsario.intelliflashapi.entity.spec.SnapshotQuerySpec;
import com.selsario.intelliflashapi.entity.spec.SelsarioDatastoreSnapshotCreationSpec;
import com.selsario.intelliflashapi.entity.spec.UnmapSpec;
import com.selsario.intelliflashapi.exception.PluginExceptionBean;
import com.selsario.intelliflashapi.exception.PluginExceptionCode;
import com.selsario.vcp.adapter.DatastoreDataAdapter;
import com.selsario.vcp.dao.DatastoreDao;
import com.selsario.vcp.dao.IntelliFlashDao;
import com.selsario.vcp.dao.LUIDDao;
import com.selsario.vcp.dao.NasDataPathDao;
import com.selsario.vcp.exception.VCPException;
import com.selsario.vcp.model.IntelliFlashArray;
import com.selsario.vcp.model.SelsarioDatastoreSupportability;
import com.selsario.vcp.model.VMwareDatastoreInfo;
import com.selsario.vcp.model.VcpOperation;
import com.selsario.vcp.mvc.QueryUtil;
import com.selsario.vcp.util.Constants;
import com.selsario.vcp.util.StringUtils;
import com.vmware.vim25.ArrayOfDatastoreHostMount;
import com.vmware.vim25.InvalidPropertyFaultMsg;
import com.vmware.vim25.RuntimeFaultFaultMsg;
import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vise.data.query.PropertyValue;

import java.lang.reflect.Type;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * intelliFlashDao, objectReferenceService, _logger and VCP_SERVER_GUID_SUFFIX are not declared
 * here, so they come from SelsarioServiceBase.
 */
public class DatastoreServiceImpl extends SelsarioServiceBase implements DatastoreService {

   /**
    * Reads the vSphere inventory (host refs, op contexts, mounted hosts, default PSP); each use
    * that needs a context pairs allocateOpContext with freeOpContext in a finally block.
    */
   private DatastoreDataAdapter _datastoreAdapter;
   private SystemService systemService;
   private DatastoreDao datastoreDao;
   /**
    * Not set by either constructor, only by setSelsarioSessionService, so provision, delete,
    * reconfigure and clone need that setter called first.
    */
   private SelsarioSessionService selsarioSessionService;
   private NasDataPathDao nasDataPathDao;
   /**
    * Holds SAN records keyed by LUID; queryAllLUIDByIFA groups them in an outer map keyed by
    * protocol.
    */
   private LUIDDao sanDataPathDao;
   /**
    * Outer keys of queryAllLUIDByIFA's result that syncIFADSstoDB reads; LUIDs under any other
    * protocol key are never gathered for removal.
    */
   private static final String DB_ISCSI_STRING = "iSCSI";
   private static final String DB_FC_STRING = "FC";
   /**
    * Inserted as the second path element when syncIFADSstoDB builds a NAS datapath from a
    * three-part subproject.
    */
   private static final String CONTAINER_NAME = "Local";

   /**
    * Injected by Spring rather than through the constructor, so it is null for an instance not
    * built by the container, and every privilege check would then fail.
    */
   @Autowired
   private SelsarioPrivilegeChecker selsarioPrivilegeChecker;

   /**
    * Takes an IntelliFlashDao for the inherited field; SystemService later turns a located array
    * into its API client.
    */
   public DatastoreServiceImpl(DatastoreDataAdapter datastoreDataAdapter,
                               SystemService systemService,
                               DatastoreDao datastoreDao,
                               IntelliFlashDao intelliFlashDao,
                               NasDataPathDao nasDataPathDao,
                               LUIDDao sanDataPathDaoIn,
                               ObjectReferenceService objectReferenceServiceIn) {
      this._datastoreAdapter = datastoreDataAdapter;
      this.systemService = systemService;
      this.datastoreDao = datastoreDao;
      this.intelliFlashDao = intelliFlashDao;
      this.nasDataPathDao = nasDataPathDao;
      this.sanDataPathDao = sanDataPathDaoIn;
      this.objectReferenceService = objectReferenceServiceIn;
      // Also hands the reference service to QueryUtil's static setter, so the last instance built
      // decides what QueryUtil uses.
      QueryUtil.setObjectReferenceService(objectReferenceServiceIn);
   }

   /**
    * Leaves every dependency null; intended for a container that fills fields through setters and
    * injection.
    */
   public DatastoreServiceImpl() {}

   /**
    * Returns an empty VMwareDatastoreInfo rather than null when the aggregated property is not the
    * datastore-data property.
    */
   @Override
   public Object retrieveDatastoreInfo(Object dsRef)
      throws InvalidPropertyFaultMsg, SQLException, RuntimeFaultFaultMsg {
      VcpOperation opCtx = null;
      VMwareDatastoreInfo res = new VMwareDatastoreInfo();
      try {
         opCtx = _datastoreAdapter.allocateOpContext(dsRef);
         PropertyValue spec = _datastoreAdapter.aggregateSelsarioDatastoreProperty(dsRef);
         // Only the DSDATA_PROPERTY name holds a VMwareDatastoreInfo, so the cast is guarded by
         // this name check.
         if (spec.propertyName.equals(DatastoreDataAdapter.DSDATA_PROPERTY)) {
            res = (VMwareDatastoreInfo) spec.value;
         }
      } finally {
         _datastoreAdapter.freeOpContext(opCtx);
      }
      return res;
   }

   /**
    * Resolves the URI to a reference, aggregates support data under an op context, and returns
    * only its intelliflash field.
    */
   @Override
   public String queryDsIFAByURI(String uri)
      throws SQLException, InvalidPropertyFaultMsg, RuntimeFaultFaultMsg {
      SelsarioDatastoreSupportability dsSupport = new SelsarioDatastoreSupportability();
      VcpOperation opCtx = null;
      try {
         Object dsRef = objectReferenceService.getReference(uri);
         opCtx = _datastoreAdapter.allocateOpContext(dsRef);
         dsSupport = _datastoreAdapter.aggregateSelsarioSupportDataRef(dsRef);
      } finally {
         _datastoreAdapter.freeOpContext(opCtx);
      }
      return dsSupport.intelliflash;
   }

   /**
    * Provisions on the array, then records the new datastore's path locally and, for SAN, sets the
    * default PSP. Local failures after the array call are logged and the created datastore is
    * still returned.
    */
   @Override
   public Object provisionDatastore(String spec, String targetIFA) {
      VcpOperation opCtx = null;
      try {
         IntelliFlashArray ifa = locateIFA(targetIFA);
         DatastoreProvisionSpec createRequest =
            StringUtils.unstringify(spec, DatastoreProvisionSpec.class);
         // The first host of the comma-separated shared host list serves as the reference for the
         // op context, the privilege check and the vCenter identity.
         Object hostRef = _datastoreAdapter.findFirstHostRef(createRequest.sharedHosts);
         opCtx = _datastoreAdapter.allocateOpContext(hostRef);
         selsarioPrivilegeChecker.hasPermission(hostRef, Constants.PRIVILEGE_DS_ADD);
         String vcServerGuid = objectReferenceService.getServerGuid(hostRef);
         createRequest.vcenterName = selsarioSessionService.findVcServerIP(vcServerGuid);
         createRequest.vcenterInstanceUuid = vcServerGuid;
         Object res = systemService.getAPIClient(ifa).provisionDatastore(createRequest);
         // A non-String result is passed straight back to the caller without touching the local
         // tables.
         if (!(res instanceof String)) {
            return res;
         }
         DatastoreInfoObject dstore =
            StringUtils.unstringify((String) res, DatastoreInfoObject.class);
         // A database failure here is logged only, so the caller still gets the created datastore
         // even though the datapath table lacks its record.
         try {
            if ("NAS".equalsIgnoreCase(createRequest.type)) {
               // NAS records are keyed by mountpoint and SAN records by LUID with the request's
               // protocol; any other type writes nothing.
               nasDataPathDao.insertDatapath(dstore.mountpoint,
                  dstore.selsarioDatasetPath,
                  targetIFA); // Records the IFA + datapath in the H2 DB.
            } else if ("SAN".equalsIgnoreCase(createRequest.type)) {
               sanDataPathDao
                  .insertLuidDatapath(dstore.luid, dstore.selsarioDatasetPath, createRequest.sanProtocol, targetIFA);
            }
         } catch (SQLException e) {
            _logger.error("Unable to update database", e);
         }
         // Only VCPException is swallowed here; any other exception from setting the PSP reaches
         // the outer handler and is rethrown as a provisioning failure.
         try {
            if ("SAN".equalsIgnoreCase(createRequest.type)) {
               _datastoreAdapter.setDefaultPspOnDatastore(createRequest, dstore);
            }
         } catch (VCPException ex) {
            _logger
               .error("Unable to update plugin database or apply attributes to newly created datastore", ex);
         }
         return dstore;
      } catch (Exception ex) {
         _logger.error("Failed to provision the datastore", ex);
         throw new VCPException(VCPException.getMessageWDetails("Failure provisioning the datastore.", ex), ex);
      } finally {
         _datastoreAdapter.freeOpContext(opCtx);
      }
   }

   /**
    * Deletes on the array, then drops the local datapath record only when the request asked to
    * delete the dataset and the array reported a dataset path.
    */
   @Override
   public Object deleteDatastore(String spec, String targetIFA) {
      VcpOperation opCtx = null;
      try {
         DatastoreDeleteSpec delRequest = StringUtils.unstringify(spec, DatastoreDeleteSpec.class);
         Object hostRef = _datastoreAdapter.findFirstHostRef(delRequest.hosts);
         opCtx = _datastoreAdapter.allocateOpContext(hostRef);
         selsarioPrivilegeChecker.hasPermission(hostRef, Constants.PRIVILEGE_DS_REMOVE);
         String vcServerGuid = objectReferenceService.getServerGuid(hostRef);
         delRequest.vcenterName = selsarioSessionService.findVcServerIP(vcServerGuid);
         delRequest.vcenterInstanceUuid = vcServerGuid;
         IntelliFlashArray ifa = locateIFA(targetIFA);
         Object res = systemService.getAPIClient(ifa).deleteDatastore(delRequest);
         if (!(res instanceof String)) {
            return res;
         }
         DatastoreInfoObject dstore =
            StringUtils.unstringify((String) res, DatastoreInfoObject.class);
         // When deleteSelsarioDataset is false or the returned path is empty, the local record is
         // kept.
         if (delRequest.deleteSelsarioDataset && !StringUtils.isNullOrEmpty(dstore.selsarioDatasetPath)) {
            try {
               // Branches on the request's storageType field, whereas provisioning branches on
               // type.
               if ("NAS".equalsIgnoreCase(delRequest.storageType)) {
                  nasDataPathDao.deleteByMountpointIfa(dstore.mountpoint, targetIFA);
               } else if (
                  "SAN".equalsIgnoreCase(delRequest.storageType)) {
                  sanDataPathDao.deleteByLuidIfa(dstore.luid, targetIFA);
               }
            } catch (SQLException exSql) {
               _logger.error("Unable to update database on datastore delete", exSql);
            }
         }
         return dstore;
      } catch (Exception ex) {
         _logger.error("Failed to delete the datastore", ex);
         throw new VCPException(VCPException.getMessageWDetails("Failure deleting the datastore.", ex), ex);
      } finally {
         _datastoreAdapter.freeOpContext(opCtx);
      }
   }

   /**
    * Converts the String result with Gson into a list of DatastoreInfoObject; needs no op context
    * or privilege check.
    */
   @Override
   public Object queryDatastoreInfoObject(String spec, String targetIFA) {
      IntelliFlashArray ifa = null;
      try {
         ifa = locateIFA(targetIFA);
         Object res = systemService.getAPIClient(ifa).queryDatastoreInfoObject(
            StringUtils.unstringify(spec, DatastoreQuerySpec.class));
         if (!(res instanceof String)) {
            return res;
         }
         // The anonymous TypeToken subclass keeps the generic List element type, which Gson needs
         // to build DatastoreInfoObject elements rather than maps.
         Type listType = (new TypeToken<List<DatastoreInfoObject>>() {
         }).getType();
         return (new Gson()).fromJson((String) res, listType);
      } catch (Exception ex) {
         _logger.error("Failed to query datastore attributes", ex);
         throw new VCPException(VCPException.getMessageWDetails("Failure querying the datastore attributes.", ex), ex);
      }
   }

   /**
    * Checks the configure privilege before allocating the op context, unlike the other host-based
    * operations.
    */
   @Override
   public Object reconfigureDatastore(String spec, String targetIFA) {
      VcpOperation opCtx = null;
      try {
         IntelliFlashArray ifa = locateIFA(targetIFA);
         ReconfigureDatastoreSpec cfgRequest =
            StringUtils.unstringify(spec, ReconfigureDatastoreSpec.class);
         Object hostRef = _datastoreAdapter.findFirstHostRef(cfgRequest.hosts);
         selsarioPrivilegeChecker.hasPermission(hostRef, Constants.PRIVILEGE_DS_CONFIGURE);
         opCtx = _datastoreAdapter.allocateOpContext(hostRef);
         String vcServerGuid = objectReferenceService.getServerGuid(hostRef);
         cfgRequest.vcenterName = selsarioSessionService.findVcServerIP(vcServerGuid);
         cfgRequest.vcenterInstanceUuid = vcServerGuid;
         Object res = systemService.getAPIClient(ifa).reconfigureDatastore(cfgRequest);
         if (!(res instanceof String)) {
            return res;
         }
         // Converts the array's String reply into a String through the same conversion helper as
         // the other results.
         return StringUtils.unstringify((String) res, String.class);
      } catch (Exception ex) {
         _logger.error("Failed to reconfigure the datastore", ex);
         throw new VCPException(VCPException.getMessageWDetails("Datastore reconfigure failed.", ex), ex);
      } finally {
         _datastoreAdapter.freeOpContext(opCtx);
      }
   }

   /**
    * Same list conversion as queryDatastoreInfoObject, but with SnapshotInfoObject elements; takes
    * the array name first.
    */
   @Override
   public Object queryDatastoreSnapshot(String targetIFA, String spec) {
      IntelliFlashArray ifa = null;
      try {
         ifa = locateIFA(targetIFA);
         Object res = systemService.getAPIClient(ifa).queryDatastoreSnapshot(
            StringUtils.unstringify(spec, SnapshotQuerySpec.class));
         if (!(res instanceof String)) {
            return res;
         }
         Type listType = (new TypeToken<List<SnapshotInfoObject>>() {
         }).getType();
         return (new Gson()).fromJson((String) res, listType);
      } catch (Exception ex) {
         _logger.error("Failed to query the datastore snapshot", ex);
         throw new VCPException(VCPException.getMessageWDetails("Failed to query the datastore snapshot.", ex), ex);
      }
   }

   /**
    * The privilege is checked on the datastore reference resolved from the spec's uid, not on a
    * host.
    */
   @Override
   public Object createDatastoreSnapshot(String spec, String targetIFA) {
      try {
         IntelliFlashArray ifa = locateIFA(targetIFA);
         SelsarioDatastoreSnapshotCreationSpec dsSnapshotCreationSpec =
            StringUtils.unstringify(spec, SelsarioDatastoreSnapshotCreationSpec.class);
         selsarioPrivilegeChecker
            .hasPermission(objectReferenceService.getReference(dsSnapshotCreationSpec.uid),
               Constants.PRIVILEGE_DS_ADDSNAPSHOT);
         Object res =
            systemService.getAPIClient(ifa).createDatastoreSnapshot(dsSnapshotCreationSpec);
         if (!(res instanceof String)) {
            return res;
         }
         return StringUtils.unstringify((String) res, SnapshotInfoObject.class);
      } catch (Exception ex) {
         _logger.error("Failed to create datastore snapshot", ex);
         throw new VCPException(VCPException.getMessageWDetails("Failed to snapshot the datastore.", ex), ex);
      }
   }

   /**
    * Uses the caller-supplied datastore reference for the rollback privilege check; a String reply
    * is converted into a Boolean.
    */
   @Override
   public Object rollbackToVMwareDatastoreSnapshot(String spec, String targetIFA, Object dsRef) {
      try {
         IntelliFlashArray ifa = locateIFA(targetIFA);
         DatastoreRollbackSpec datastoreRollbackSpec =
            StringUtils.unstringify(spec, DatastoreRollbackSpec.class);
         selsarioPrivilegeChecker.hasPermission(dsRef, Constants.PRIVILEGE_DS_ROLLBACK);
         Object res =
            systemService.getAPIClient(ifa).rollbackToVMwareDatastoreSnapshot(datastoreRollbackSpec);
         if (!(res instanceof String)) {
            return res;
         }
         return StringUtils.unstringify((String) res, Boolean.class);
      } catch (Exception ex) {
         _logger.error("Failed to rollback datastore snapshot", ex);
         throw new VCPException(VCPException.getMessageWDetails("Failed to rollback datastore snapshot.", ex), ex);
      }
   }

   /**
    * Clones on the array, then records the clone locally from the type and protocol the array
    * returned, not from the request. For SAN it builds a minimal provision spec so the default PSP
    * can be set.
    */
   @Override
   public Object cloneDatastoreFromSnapshot(String targetIFA, String spec) {
      VcpOperation opCtx = null;
      try {
         DatastoreCloneSpec cloneRequest = StringUtils.unstringify(spec, DatastoreCloneSpec.class);
         Object hostRef = _datastoreAdapter.findFirstHostRef(cloneRequest.hosts);
         opCtx = _datastoreAdapter.allocateOpContext(hostRef);
         selsarioPrivilegeChecker.hasPermission(hostRef, Constants.PRIVILEGE_DS_CLONE);
         String vcServerGuid = objectReferenceService.getServerGuid(hostRef);
         cloneRequest.vcenterName = selsarioSessionService.findVcServerIP(vcServerGuid);
         cloneRequest.vcenterInstanceUuid = vcServerGuid;
         IntelliFlashArray ifa = locateIFA(targetIFA);
         Object res = systemService.getAPIClient(ifa).cloneDatastoreFromSnapshot(cloneRequest);
         if (!(res instanceof String)) {
            return res;
         }
         DatastoreInfoObject dstore =
            StringUtils.unstringify((String) res, DatastoreInfoObject.class);
         // As in provisioning, a database error is logged and the clone is still returned.
         try {
            // Records the IFA + datapath in the H2 DB.
            if ("NAS".equalsIgnoreCase(dstore.type)) {
               nasDataPathDao.insertDatapath(dstore.mountpoint, dstore.selsarioDatasetPath, targetIFA);
            } else if ("SAN".equalsIgnoreCase(dstore.type)) {
               sanDataPathDao.insertLuidDatapath(dstore.luid,
                  dstore.selsarioDatasetPath,
                  dstore.protocol,
                  targetIFA);
            }
         } catch (SQLException e) {
            _logger.error("Unable to update database", e);
         }
         try {
            if ("SAN".equalsIgnoreCase(dstore.type)) {
               DatastoreProvisionSpec provisionSpec = new DatastoreProvisionSpec();
               // Rebuilds the comma-separated host string that provisioning takes as input, e.g.
               // hosts ["h1","h2"] become "h1,h2".
               provisionSpec.sharedHosts = String.join(",", cloneRequest.hosts);
               provisionSpec.name = cloneRequest.cloneName;
               _datastoreAdapter.setDefaultPspOnDatastore(provisionSpec, dstore);
            }
         } catch (VCPException ex) {
            _logger
               .error("Unable to update plugin database or apply attributes to newly created datastore", ex);
         }
         return dstore;
      } catch (Exception ex) {
         _logger.error("Failed to clone datastore snapshot", ex);
         throw new VCPException(VCPException.getMessageWDetails("Failed to clone from datastore snapshot.", ex), ex);
      } finally {
         _datastoreAdapter.freeOpContext(opCtx);
      }
   }

   /**
    * Checks the remove-snapshot privilege on the datastore resolved from the spec's uid; a String
    * reply is converted into a Boolean.
    */
   @Override
   public Object deleteDatastoreSnapshot(String targetIFA, String spec) {
      try {
         IntelliFlashArray ifa = locateIFA(targetIFA);
         SnapshotDeleteSpec snapshotDeleteSpec = StringUtils.unstringify(spec, SnapshotDeleteSpec.class);
         selsarioPrivilegeChecker
            .hasPermission(objectReferenceService.getReference(snapshotDeleteSpec.uid),
               Constants.PRIVILEGE_DS_REMOVESNAPSHOT);
         Object res = systemService.getAPIClient(ifa).deleteDatastoreSnapshot(snapshotDeleteSpec);
         if (!(res instanceof String)) {
            return res;
         }
         return StringUtils.unstringify((String) res, Boolean.class);
      } catch (Exception ex) {
         _logger.error("Failed to delete datastore snapshot", ex);
         throw new VCPException(VCPException.getMessageWDetails("Failed to delete datastore snapshot.", ex), ex);
      }
   }

   /**
    * Returns the array's datastore list, rewriting a String reply so that it names the querying
    * vCenter.
    */
   @Override
   public Object getCurrentDatastoresOnZebi(String targetIFA, String spec) {
      IntelliFlashArray ifa = null;
      try {
         ifa = locateIFA(targetIFA);
         DatastoreQuerySpec query = StringUtils.unstringify(spec, DatastoreQuerySpec.class);
         Object res = systemService.getAPIClient(ifa).getCurrentDatastoresOnZebi(query);
         if (res instanceof String) {
            String raw = (String) res;
            // replaceAll treats VCP_SERVER_GUID_SUFFIX as a regular expression and the vCenter
            // UUID as a replacement string, and rewrites every match.
            res = raw.replaceAll(VCP_SERVER_GUID_SUFFIX, query.vcenterInstanceUuid);
         }
         return res;
      } catch (Exception ex) {
         _logger.error("Failed to get the array datastores", ex);
         throw new VCPException(VCPException.getMessageWDetails("Failed to get the array datastores.", ex), ex);
      }
   }

   /**
    * Reconciles the local NAS and SAN tables for one array with the array's current datastore
    * list. Records absent from the array are deleted and datastores not yet recorded are inserted;
    * records present on both sides are left unchanged. Any failure becomes a VCPException, and the
    * changes made up to that point stay in place.
    */
   @Override
   public void syncIFADSstoDB(List<VMWareZebiDatastore> ifaDSList, String targetIFA) {
      Map<String, VMWareZebiDatastore> luIdMap = new HashMap<>();
      Map<String, VMWareZebiDatastore> mointPointMap = new HashMap<>();

      HashSet<String> luIdsInDB = new HashSet<>();
      HashSet<String> luIdsToRemove = new HashSet<>(); // LUIDs to delete from H2
      HashSet<String> mountpointsToRemove = new HashSet<>();
      // A null list returns early after logging; an empty list is processed and removes every
      // stored record for the array.
      if (ifaDSList == null) {
         _logger.error("ifaDSList is null");
         return;
      }
      try {
         // Indexes array datastores by LUID for SAN and by mountpoint for NAS, skipping empty
         // keys; on a duplicate key the later entry wins.
         for (VMWareZebiDatastore ds : ifaDSList) {
            if ("SAN".equalsIgnoreCase(ds.type)) {
               if (!StringUtils.isNullOrEmpty(ds.luId)) {
                  luIdMap.put(ds.luId, ds);
               }
            } else if ("NAS".equalsIgnoreCase(ds.type) &&
                       !StringUtils.isNullOrEmpty(ds.mountpoint)) {
               mointPointMap.put(ds.mountpoint, ds);
            }
         }
         // ===== NAS ======
         Map<String, String> mountpointMapInDB = nasDataPathDao.queryAllNasPathByIFA(targetIFA);
         // Stale set = DB keys minus array keys, e.g. DB {m1,m2} and array {m2,m3} remove m1; the
         // loop below then inserts only m3.
         mountpointsToRemove.addAll(mountpointMapInDB.keySet());
         mountpointsToRemove.removeAll(mointPointMap.keySet());
         // Remove stale entries existing in the DB.
         for (String mountpoint : mountpointsToRemove) {
            _logger.info("Removing stale mountpoint entries [" + mountpoint + "] from IFA [" +
                         targetIFA + "]");
            nasDataPathDao.deleteByMountpointIfa(mountpoint, targetIFA);
         }
         for (String mountpoint : mointPointMap.keySet()) { // Adds new DS to the DB
            if (mountpointMapInDB.containsKey(mountpoint)) {
               continue;
            }
            String selsarioDatasetPath = null;
            String subproject = mointPointMap.get(mountpoint).subproject;
            // A null subproject throws here and aborts the whole sync through the outer catch.
            String[] strArray = subproject.split("/");
            // Only a three-part subproject is accepted: "poolA/projX/share1" becomes
            // "poolA/Local/projX/share1"; a two-part "a/b" is only logged as invalid.
            if (strArray.length == 3) {
               // Insert the container name after the first path element
               selsarioDatasetPath = String.format("%s/%s/%s/%s", strArray[0], CONTAINER_NAME,
                  strArray[1], strArray[2]);
               _logger.info(String.format(
                  "Adding newly found mountpoint entry for DS mountpoint[%s] datapath[%s]",
                  mountpoint, selsarioDatasetPath));
               nasDataPathDao.insertDatapath(mountpoint, selsarioDatasetPath, targetIFA);
            } else {
               _logger.error(String.format("%s is an invalid subproject",
                  mointPointMap.get(mountpoint).subproject));
            }
         }
         // ===== END NAS ======
         // ===== SAN ======
         Map<String, Map<String, String>> luidMap = sanDataPathDao.queryAllLUIDByIFA(targetIFA);
         // Merges LUIDs from the iSCSI and FC groups into one set, so the diff ignores protocol.
         if (luidMap.containsKey(DB_ISCSI_STRING)) {
            for (String luId : luidMap.get(DB_ISCSI_STRING).keySet()) {
               luIdsInDB.add(luId);
            }
         }
         if (luidMap.containsKey(DB_FC_STRING)) {
            for (String luId : luidMap.get(DB_FC_STRING).keySet()) {
               luIdsInDB.add(luId);
            }
         }
         // Same set difference as for NAS; a LUID recorded under both protocols is deleted once.
         luIdsToRemove.addAll(luIdsInDB);
         luIdsToRemove.removeAll(luIdMap.keySet());
         // Remove stale entries existing in the DB.
         for (String luid : luIdsToRemove) {
            _logger.info("Deleting stale " + luid + " from H2 DB.");
            sanDataPathDao.deleteByLuidIfa(luid, targetIFA);
         }
         // SAN records store the raw subproject as the datapath, without the container element
         // added for NAS.
         for (String luId : luIdMap.keySet()) {
            if (!luIdsInDB.contains(luId)) {
               _logger.info(String.format("Adding newly found DS entry luId [%s]", luId));
               sanDataPathDao.insertLuidDatapath(luId, luIdMap.get(luId).subproject,
                  luIdMap.get(luId).sanProtocol, targetIFA);
            }
         }
         // ===== END SAN ======
      } catch (Exception ex) {
         _logger.error("Failed to sync IFA datastores to DB", ex);
         throw new VCPException(VCPException.getMessageWDetails("Failed to sync IFA datastores to DB", ex), ex);
      }
   }

   /**
    * Converts a String reply into a DatastoreAlarm; the error message depends on the failure code,
    * as below.
    */
   @Override
   public Object retrieveAlarmList(String targetIFA, String spec) {
      IntelliFlashArray ifa = null;
      try {
         ifa = locateIFA(targetIFA);
         DSAlarmQuerySpec query = StringUtils.unstringify(spec, DSAlarmQuerySpec.class);
         Object res = systemService.getAPIClient(ifa).retrieveAlarmList(query);
         if (!(res instanceof String)) {
            return res;
         }
         DatastoreAlarm dsAlarm =
            StringUtils.unstringify((String) res, DatastoreAlarm.class);
         return dsAlarm;
      } catch (Exception ex) {
         String msg;
         // An array too old for alarms yields a fixed message without exception details. Any other
         // failure is reported with the spec included.
         if (ex instanceof PluginExceptionBean && (((PluginExceptionBean) ex).getCode() ==
                                                   PluginExceptionCode.OPERATION_REQUIRES_NEW_VERSION_ARRAY
                                                      .getId())) {
            msg = "This operation requires IntelliFlash version 3.10 or above.";
         } else {
            msg = String.format("Failure retrieving datastore usage alarm. spec(%s)", spec);
            msg = VCPException.getMessageWDetails(msg, ex);
         }
         _logger.error(msg, ex);
         throw new VCPException(msg, ex);
      }
   }

   /**
    * Has no catch of its own, so failures from locateIFA or the client propagate unchanged.
    */
   @Override
   public SubProjectUsageStat getDSUsage(String targetIFA, String spec) {
      IntelliFlashArray ifa = locateIFA(targetIFA);
      Object res = systemService.getAPIClient(ifa)
         .getDSUsage(StringUtils.unstringify(spec, DSUsageQuerySpec.class));
      if (res instanceof String) {
         return StringUtils
            .unstringify((String) res, SubProjectUsageStat.class);
      }
      // Any non-String reply, including an error object, becomes a general-error VCPException.
      throw new VCPException(new PluginExceptionBean(PluginExceptionCode.GENERAL_ERROR));
   }

   /**
    * Passes the spec object straight to the array client, with no conversion or privilege check.
    */
   @Override
   public Object unmap(String ifaName, UnmapSpec spec) {
      IntelliFlashArray ifa = locateIFA(ifaName);
      return systemService.getAPIClient(ifa).unmap(spec);
   }

   /**
    * Forwards the dataset path to the array client; the raw result is returned without conversion.
    */
   @Override
   public Object getClones(String path, String targetIFA) {
      IntelliFlashArray ifa = locateIFA(targetIFA);
      return systemService.getAPIClient(ifa).getCloneList(path);
   }

   /**
    * Returns the array's raw answer about the entities a rollback would affect.
    */
   @Override
   public Object getRollbackImpact(String spec, String targetIFA) {
      IntelliFlashArray ifa = locateIFA(targetIFA);
      return systemService.getAPIClient(ifa).getRollbackAffectedEntities(
         StringUtils.unstringify(spec, RollbackAffectQuerySpec.class));
   }

   /**
    * Returns the array's clone list for the snapshots in the spec, without conversion.
    */
   @Override
   public Object getCloneListForSnapshots(String spec, String targetIFA) {
      IntelliFlashArray ifa = locateIFA(targetIFA);
      return systemService.getAPIClient(ifa).getCloneListForSnapshots(
         StringUtils.unstringify(spec, QueryCloneListSpec.class));
   }

   /**
    * Must be called before any operation that resolves the vCenter server IP.
    */
   public void setSelsarioSessionService(SelsarioSessionService selsarioSessionService) {
      this.selsarioSessionService = selsarioSessionService;
   }

   /**
    * Computes host names under an op context, so the adapter has an active context during
    * computeMountedHosts.
    */
   @Override
   public String[] computeMountedHostName(
      Object objRef, ArrayOfDatastoreHostMount dsHostMounts) {
      VcpOperation opCtx = null;
      try {
         opCtx = _datastoreAdapter.allocateOpContext(objRef);
         return _datastoreAdapter.computeMountedHosts(objRef, dsHostMounts);
      } finally {
         _datastoreAdapter.freeOpContext(opCtx);
      }
   }

   /**
    * Returns the client's result as is; the error handling matches retrieveAlarmList, with its own
    * message text.
    */
   @Override
   public Object updateUsageAlarm(String targetIFA, String spec) {
      IntelliFlashArray ifa = null;
      try {
         ifa = locateIFA(targetIFA);
         DSUpdateAlarmSpec query = StringUtils.unstringify(spec, DSUpdateAlarmSpec.class);
         Object res = systemService.getAPIClient(ifa).updateUsageAlarm(query);
         return res;
      } catch (Exception ex) {
         String msg;
         if (ex instanceof PluginExceptionBean && (((PluginExceptionBean) ex).getCode() ==
                                                   PluginExceptionCode.OPERATION_REQUIRES_NEW_VERSION_ARRAY
                                                      .getId())) {
            msg = "This operation requires IntelliFlash version 3.10 or above.";
         } else {
            msg = String.format("Failure updating datastore usage alarm. spec(%s)", spec);
            msg = VCPException.getMessageWDetails(msg, ex);
         }
         _logger.error(msg, ex);
         throw new VCPException(msg, ex);
      }
   }

   /**
    * Same pattern as updateUsageAlarm, using a delete spec and the client's deleteUsageAlarm.
    */
   @Override
   public Object deleteUsageAlarm(String targetIFA, String spec) {
      IntelliFlashArray ifa = null;
      try {
         ifa = locateIFA(targetIFA);
         DSAlarmDeleteSpec query = StringUtils.unstringify(spec, DSAlarmDeleteSpec.class);
         Object res = systemService.getAPIClient(ifa).deleteUsageAlarm(query);
         return res;
      } catch (Exception ex) {
         String msg;
         if (ex instanceof PluginExceptionBean && (((PluginExceptionBean) ex).getCode() ==
                                                   PluginExceptionCode.OPERATION_REQUIRES_NEW_VERSION_ARRAY
                                                      .getId())) {
            msg = "This operation requires IntelliFlash version 3.10 or above.";
         } else {
            msg = String.format("Failure deleting datastore usage alarm. spec(%s)", spec);
            msg = VCPException.getMessageWDetails(msg, ex);
         }
         _logger.error(msg, ex);
         throw new VCPException(msg, ex);
      }
   }
}
