/*
 * Declares the datastore operations the plugin offers against an IFA: provisioning, deletion,
 * reconfiguration, snapshots with rollback and clones, usage statistics and alarms, unmap, and
 * syncing an array's datastores into the local database. Most take a string spec and the target
 * array id and return an untyped Object.
 */
package com.selsario.vcp.services;

import com.selsario.intelliflashapi.entity.ifa.SubProjectUsageStat;
import com.selsario.intelliflashapi.entity.ifa.VMWareZebiDatastore;
import com.selsario.intelliflashapi.entity.spec.UnmapSpec;
import com.vmware.vim25.ArrayOfDatastoreHostMount;
import com.vmware.vim25.InvalidPropertyFaultMsg;
import com.vmware.vim25.RuntimeFaultFaultMsg;

import java.sql.SQLException;
import java.util.List;

public interface DatastoreService {

    Object retrieveDatastoreInfo(Object datastoreObject) throws InvalidPropertyFaultMsg, SQLException, RuntimeFaultFaultMsg;

    // Looks up the name of the IFA behind the datastore, by its URI
    String queryDsIFAByURI(String dsUri) throws SQLException, InvalidPropertyFaultMsg, RuntimeFaultFaultMsg;

    /**
     * Argument order varies: this method takes spec then ifaId, while queryDatastoreSnapshot,
     * cloneDatastoreFromSnapshot and several others take ifaId first, so check each signature
     * before calling.
     */
    Object provisionDatastore(String spec, String ifaId);

    Object deleteDatastore(String spec, String ifaId);

    Object queryDatastoreInfoObject(String spec, String ifaId);

    Object reconfigureDatastore(String spec, String ifaId);

    Object queryDatastoreSnapshot(String ifaId, String spec);

    Object createDatastoreSnapshot(String spec, String ifaId);

    Object rollbackToVMwareDatastoreSnapshot(String spec, String ifaId, Object dsRef);

    Object cloneDatastoreFromSnapshot(String ifaId, String spec);

    Object deleteDatastoreSnapshot(String ifaId, String spec);

    Object getCurrentDatastoresOnZebi(String ifaId, String spec);

    SubProjectUsageStat getDSUsage(String ifaId, String spec);

    Object unmap(String ifaId, UnmapSpec spec);

    Object getClones(String path, String ifaId);

    Object getRollbackImpact(String spec, String ifaId);

    Object getCloneListForSnapshots(String spec, String ifaId);

    Object updateUsageAlarm(String ifaId, String spec);

    Object deleteUsageAlarm(String ifaId, String spec);
    
    Object retrieveAlarmList(String ifaId, String specStr);
    
    String[] computeMountedHostName(Object ds, ArrayOfDatastoreHostMount hostMounts);

    void syncIFADSstoDB(List<VMWareZebiDatastore> list, String targetID);
}
