/*
 * Exposes virtual machine data to the vSphere Client data service and runs bulk VM operations
 * (clone, delete, power on, power off) through the vim25 API. The constructor registers the
 * adapter for three VM properties. getProperties sends each VM object to getVmProperties, which
 * opens an operation context, checks the list privilege and builds each requested value from
 * getVmDataProperties. That method is the common core: one property-collector query fills a
 * VirtualMachineInfo, and the clone, delete and power methods also use it to learn the VM's name,
 * datacenter and disks. All vSphere calls go through the shared VMwareBaseUtils, which supplies
 * the port, service content and references for a given VM reference.
 */
package com.selsario.vcp.adapter;

import com.selsario.intelliflashapi.exception.PluginExceptionBean;
import com.selsario.intelliflashapi.exception.PluginExceptionCode;
import com.selsario.vcp.exception.VCPException;
import com.selsario.vcp.model.HyperCloneUserSpecInfo;
import com.selsario.vcp.model.SelsarioDatastoreSupportability;
import com.selsario.vcp.model.VMOperationResult;
import com.selsario.vcp.model.VcpOperation;
import com.selsario.vcp.model.VirtualMachineInfo;
import com.selsario.vcp.services.SelsarioPrivilegeChecker;
import com.selsario.vcp.util.Constants;
import com.selsario.vcp.util.StringUtils;
import com.vmware.vim25.DynamicProperty;
import com.vmware.vim25.GuestInfo;
import com.vmware.vim25.InvalidPropertyFaultMsg;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ObjectContent;
import com.vmware.vim25.RuntimeFaultFaultMsg;
import com.vmware.vim25.ServiceContent;
import com.vmware.vim25.TaskInfoState;
import com.vmware.vim25.VimPortType;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDeviceFileBackingInfo;
import com.vmware.vim25.VirtualDisk;
import com.vmware.vim25.VirtualMachineCloneSpec;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.VirtualMachineFileLayoutEx;
import com.vmware.vim25.VirtualMachineRelocateSpec;
import com.vmware.vim25.VirtualMachineRuntimeInfo;
import com.vmware.vim25.VirtualMachineSnapshotInfo;
import com.vmware.vim25.VirtualMachineSummary;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.DataServiceExtensionRegistry;
import com.vmware.vise.data.query.PropertyProviderAdapter;
import com.vmware.vise.data.query.PropertyRequestSpec;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.TypeInfo;
import com.vmware.vise.security.ClientSessionEndListener;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class VirtualMachineDataAdapter
    implements PropertyProviderAdapter, ClientSessionEndListener {
    
    // -- Helpers
    private final static Log _logger = LogFactory.getLog(VirtualMachineDataAdapter.class);

    // -- Constants
    private static final String VM_TYPE = "VirtualMachine";
    /**
     * Property names registered with the data service. getVmProperties compares VMDATA_PROPERTY
     * case-sensitively and compares the other two ignoring case.
     */
    public static final String VMDATA_PROPERTY = "intelliflash:vmData";
    private static final String SELSARIO_SUPPORTED = "intelliflash:supported";
    private static final String SELSARIO_DATA = "intelliflash:mindata";
    
    // -- Data services
    private final DataService _dataService;
    /**
     * Used only to compute per-disk supportability for each datastore that backs a VM disk.
     */
    private DatastoreDataAdapter datastoreDataAdapter;
    private VMwareHostDataAdapter hostDataAdapter;
    
    // -- Common helpers
    private VMwareBaseUtils _vmwBase;
    
    /**
     * Kept as a string and parsed in cloneVM, only when a power-on request leaves its own
     * stagCount negative.
     */
    private String stagCount;

    /**
     * Injected into the field after construction, so it cannot be used while the constructor runs;
     * getVmProperties needs it for every property request.
     */
    @Autowired
	private SelsarioPrivilegeChecker selsarioPrivilegeChecker;    
    
    public String getStagCount() {
        return this.stagCount;
    }
    
    /**
     * Sets the adapter-wide fallback batch size that cloneVM uses when a request gives a negative
     * stagCount.
     */
    public void setStagCount(String count) {
        this.stagCount = count;
    }   
    
    public VirtualMachineDataAdapter(VMwareBaseUtils vMwareBaseUtils, 
                                     DataServiceExtensionRegistry registry, DataService dataService, DatastoreDataAdapter datastoreDataAdapter, VMwareHostDataAdapter hostDataAdapter) {
        _dataService = dataService;
        _vmwBase = vMwareBaseUtils;
        this.datastoreDataAdapter = datastoreDataAdapter;
        this.hostDataAdapter = hostDataAdapter;
        // Registration happens inside the constructor, so the adapter is registered for VM_TYPE
        // with the three properties as soon as it is built.
        registry.registerDataAdapter(this, getProvidedTypeInfos());
    }
    
    private TypeInfo[] getProvidedTypeInfos() {
        TypeInfo vmTypeInfo = new TypeInfo();
        vmTypeInfo.type = VM_TYPE;
        // These names should match the names handled in getVmProperties; a requested name that is
        // not handled there is logged as an error and its value stays null.
        vmTypeInfo.properties = new String[] {
                VMDATA_PROPERTY, 
                SELSARIO_SUPPORTED, 
                SELSARIO_DATA
                };
        return new TypeInfo[] { vmTypeInfo };
    }

    /**
     * getVmDataProperties - get all Properties of VM
     *
     * @param vmRef -  MOR reference object
     * @Return       -  Returns relevant PropertyValue
     *
     *@throw         -  InvalidPropertyFaultMsg, RuntimeFaultFaultMsg or SQLException
     *                  if the property query fails
	 */    
    public PropertyValue getVmDataProperties(Object vmRef) throws InvalidPropertyFaultMsg, RuntimeFaultFaultMsg, SQLException{
        
        // The MOR is needed for the filter spec, while vmRef itself becomes the resource object
        // and selects the connection used for the query.
        ManagedObjectReference vmMor = getVmwBase().constructMOR(vmRef);
        PropertyValue vmProp = new PropertyValue();
        VirtualMachineInfo virtualMachineInfo = null;
        
        vmProp.resourceObject = vmRef;
        vmProp.propertyName = VMDATA_PROPERTY;
        virtualMachineInfo = new VirtualMachineInfo();         
        
        // One retrieveProperties call returns all contents; which properties come back is set by
        // constructPropertyFilterSpecsForVMDataQuery. Contents are then sorted by object type: VM
        // contents fill the info fields, Datacenter contents give the datacenter name, and other
        // types are ignored.
        List<ObjectContent> objectContents = getOpVimport(vmRef).retrieveProperties(
                getOpServiceContent(vmRef).getPropertyCollector(), 
                getVmwBase().constructPropertyFilterSpecsForVMDataQuery(vmMor)
              );
        
        if(objectContents != null) {
            for (ObjectContent content : objectContents) {
                List<DynamicProperty> dps = content.getPropSet();
                if(dps != null) {
                    if (VM_TYPE.equalsIgnoreCase(content.getObj().getType())) {
                        for (DynamicProperty dp : dps) {
                            // Property names are matched ignoring case. A property that was not
                            // returned leaves its field null, so callers must cope with null
                            // runtime, snapshot, guest or layout data.
                            if(dp.getName().equalsIgnoreCase("config")) {
                                virtualMachineInfo.configInfo = (VirtualMachineConfigInfo)dp.getVal();
                                virtualMachineInfo.virtualMachineName=((VirtualMachineConfigInfo)dp.getVal()).getName();
                                // Both disk collections are created only when the config property
                                // arrives. Without it they stay null, which
                                // determineSelsarioSupportability treats as unsupported.
                                virtualMachineInfo.datastoreMOR = new ArrayList<String>();
                                virtualMachineInfo.selsarioVirtualDiskSupportablility = new HashMap<>();
                                List<VirtualDevice> vds = virtualMachineInfo.configInfo.getHardware().getDevice();
                                for (VirtualDevice device:vds) {
                                    if (device instanceof VirtualDisk) {
                                        // Each VirtualDisk backing must be a
                                        // VirtualDeviceFileBackingInfo; any other backing makes
                                        // the cast throw ClassCastException and fails the whole
                                        // query.
                                        ManagedObjectReference dsMor = ((VirtualDeviceFileBackingInfo) device.getBacking()).getDatastore();
                                        String vcServerGuid = getVmwBase().getVcGuid(vmRef);
                                        Object dsRef = getVmwBase().constructObjectRef(dsMor, vcServerGuid);
                                        if (dsMor != null) {
                                            // Example: two disks on one datastore add that
                                            // datastore's value twice to datastoreMOR, while the
                                            // support map gets one entry per disk label. Disks
                                            // with equal labels overwrite each other's entry.
                                            virtualMachineInfo.datastoreMOR.add(dsMor.getValue());
                                            virtualMachineInfo.selsarioVirtualDiskSupportablility.put(device.getDeviceInfo().getLabel(), datastoreDataAdapter.aggregateSelsarioSupportDataRef(dsRef));
                                        }
                                    }
                                }
                            }else if(dp.getName().equalsIgnoreCase("runtime")) {
                                virtualMachineInfo.runtimeInfo = (VirtualMachineRuntimeInfo)dp.getVal();
                            }else if(dp.getName().equalsIgnoreCase("snapshot")){
                                virtualMachineInfo.snapshotInfo = (VirtualMachineSnapshotInfo)dp.getVal();
                            }else if(dp.getName().equalsIgnoreCase("guest")) {
                                virtualMachineInfo.guestInfo = (GuestInfo)dp.getVal();
                            }else if(dp.getName().equalsIgnoreCase("layoutEx")) {
                                virtualMachineInfo.fileLayoutInfo = (VirtualMachineFileLayoutEx)dp.getVal();
                            }else if(dp.getName().equalsIgnoreCase("summary")) {
                                // The summary supplies both the storage usage and the VM's own MOR
                                // value, which is stored as a plain string.
                                virtualMachineInfo.storageSummary = ((VirtualMachineSummary)dp.getVal()).getStorage();
                                virtualMachineInfo.virtualMachineMOR=((VirtualMachineSummary)dp.getVal()).getVm().getValue();
                            }
                        }
                    }else if("Datacenter".equalsIgnoreCase(content.getObj().getType())) {
                        // Only the first datacenter property (its name) is used
                        Iterator<DynamicProperty> iterator = dps.iterator();
                        if (iterator.hasNext()) {
                            DynamicProperty dp = iterator.next();
                            virtualMachineInfo.datacenterName=(String)dp.getVal();
                        }
                    }
                }
            }
        }
        // Returned even when no content came back; in that case every field of the info object
        // stays null.
        vmProp.value = virtualMachineInfo;
        return vmProp;       
    }
    
    /**
     * cloneVM - Clones the VM as described by the user spec, optionally powering on the clones
     *           
     * @param vmRef                       -  MOR reference object 
     * @param json                        -  JSON object format as string Will converted to HyperCloneUserSpecInfo
     * @return                            -  Clone information of VM will returned 
     * @throws Exception                  -  General Exceptions
     */
    public Object cloneVM(Object vmRef, String json) throws Exception {
         
         _logger.trace("cloneVM() - start");
        ManagedObjectReference vmFolderMor = null;
        ManagedObjectReference vmMor = null;
        String msg = "";
        Map<String, Object> foundProperties=null;
        
        // The parsed spec holds count, baseName, startingid, resourcePoolId, hostIP, powerOn and
        // stagCount, and these drive everything below.
        HyperCloneUserSpecInfo hyperCloneUserSpecInfo = HyperCloneUserSpecInfo.parse(json);
        
        /* Sets proper StAG count if not specified.   */
        if (hyperCloneUserSpecInfo.powerOn && hyperCloneUserSpecInfo.stagCount < 0) {
            // A negative stagCount together with powerOn means "not specified", so the
            // adapter-wide value replaces it. parseInt throws NumberFormatException if that string
            // is null or not numeric.
            hyperCloneUserSpecInfo.stagCount = Integer.parseInt(stagCount);
        }

        // The source VM's data supplies its name and its datacenter name; the datacenter name is
        // then used as an inventory path in the lookup below.
        PropertyValue pv = this.getVmDataProperties(vmRef);
        VirtualMachineInfo vmdata = (VirtualMachineInfo)pv.value;
        
        String dataCenterName = vmdata.datacenterName;
        // vmPathName appears only in the error message logged when the VM MOR cannot be built.
        String vmPathName = dataCenterName + "/vm/" + vmdata.virtualMachineName;
        
        String vcServerGuid = getVmwBase().getVcGuid(vmRef);
        // Looks up the datacenter with its bare name as the inventory path. If it is not found, a
        // PluginExceptionBean is returned instead of throwing.
        ManagedObjectReference datacenterMor = getOpVimport(vmRef).findByInventoryPath(getOpServiceContent(vmRef).getSearchIndex(), dataCenterName);
        if (null == datacenterMor) {
            _logger.error(
               String.format("VMFolder not found for VM [ %s ].", vmdata.virtualMachineName)
            );
            return new PluginExceptionBean(PluginExceptionCode.RESOURCE_NOT_FOUND);
        }       
        Object datacenterRef = getVmwBase().constructObjectRef(datacenterMor, vcServerGuid);

        /* Gets Resource Pool Reference.   */
        Object resPoolRef = getVmwBase()._vimObjectReferenceService.getReference(hyperCloneUserSpecInfo.resourcePoolId);
        ManagedObjectReference resourcePool = getVmwBase().constructMOR(resPoolRef);
        if (resourcePool == null) {
            _logger.error(
                String.format("Specified Resource Pool [ %s ] not found.", hyperCloneUserSpecInfo.resourcePoolName)
            );
            return new PluginExceptionBean(PluginExceptionCode.RESOURCE_NOT_FOUND);
        }
        
        /*
         * Gets the ManagedObjectReference of destination host
         */
        ManagedObjectReference hostRef = getOpVimport(vmRef).findByIp(getOpServiceContent(vmRef).getSearchIndex(), datacenterMor, hyperCloneUserSpecInfo.hostIP, false);
        // The datacenter's vmFolder property is the destination folder shared by all clones. The
        // host found by hostIP is passed as it is to the relocate spec.
        vmFolderMor = (ManagedObjectReference) getVmwBase().getDynamicPropertyRef(datacenterRef, "vmFolder");
        if (null == vmFolderMor) {
            _logger.error(
                String.format("VMFolder not found for VM [ %s ].", vmdata.virtualMachineName)
            );
            return new PluginExceptionBean(PluginExceptionCode.RESOURCE_NOT_FOUND);
        }
        
        // vmRef was already converted inside getVmDataProperties, so the same MOR is expected
        // here.
        vmMor = getVmwBase().constructMOR(vmRef);
        if (vmMor == null) {
            _logger.error(
                String.format("The VMPath specified [ %s ] not found for VM [%s].", vmPathName, vmdata.virtualMachineName)
            );
            return new PluginExceptionBean(PluginExceptionCode.RESOURCE_NOT_FOUND);
        }
        
        /* Setup the clone spec location and template flags          */
        VirtualMachineCloneSpec cloneSpec = new VirtualMachineCloneSpec();      
        // All clones share this one spec, with the same pool, the same host and the same power-on
        // flag.
        VirtualMachineRelocateSpec relocSpec = new VirtualMachineRelocateSpec();
        relocSpec.setPool(resourcePool);
        relocSpec.setHost(hostRef);
        cloneSpec.setLocation(relocSpec);
        // vSphere powers each clone on as part of cloning only when powerOn is set and stagCount
        // is 0. In every other powerOn case, clones are created powered off and are powered on
        // later in batches.
        if (hyperCloneUserSpecInfo.powerOn && hyperCloneUserSpecInfo.stagCount == 0) {
            cloneSpec.setPowerOn(true);
        } else {
            cloneSpec.setPowerOn(false);
        }
        cloneSpec.setTemplate(false);
        
        /* Clone VM and save clone information               */
        VMOperationResult result = new VMOperationResult();
        String cloneName = null;
        List<ManagedObjectReference> cloneTaskList = new ArrayList<ManagedObjectReference>();
        List<String> dispatchedClones = new ArrayList<String>();
        Map<String, String> poweredOnClones = new HashMap<>();
        
        // Example: baseName "web", a numeric startingid of 10 and count 3 dispatch clones named
        // web10, web11 and web12.
        for (int i = 0; i < hyperCloneUserSpecInfo.count; i++) {
            cloneName = hyperCloneUserSpecInfo.baseName + (hyperCloneUserSpecInfo.startingid + i);
            // Tasks are only started here. All clone tasks run at the same time and are awaited
            // together below.
            ManagedObjectReference cloneTask = getOpVimport(vmRef).cloneVMTask(vmMor, vmFolderMor, cloneName, cloneSpec);
            cloneTaskList.add(cloneTask);
            dispatchedClones.add(cloneName);
        }
       
        /* Wait for the call to complete */
        try {
            IPropertyUpdateListener listener = new VmCloneListener(180000L);
            // Blocks until the listener ends the wait, collecting info.state and info.result for
            // each task. Any failure aborts the whole method with a VCPException, and clone tasks
            // already started are left to run.
            foundProperties = getVmwBase().waitForPropertiesMultipleTasks(
                    cloneTaskList,
                    new String[] { "info.state", "info.result" },  
                    listener, vmRef);
        } catch (Exception ex) {
            msg = String.format("Failed while waiting for HyperClone to complete: %s", ex.toString());
            _logger.error(msg, ex);
            throw new VCPException(msg, ex);
        }
        
        int currentCnt = 0;
        List<ManagedObjectReference> powerOnTaskList = new ArrayList<ManagedObjectReference>();
        Map<String, Object> foundVmOpProperties = null;
        
        // remainCnt counts down the task entries still to be examined, and currentCnt counts
        // entries since the last power-on wait; both drive the staggered wait check below.
        int remainCnt = hyperCloneUserSpecInfo.count;
        
        /* Evaluates clone success/failure, and intiates power on tasks if requested by user.  */
        for (Iterator<String> iterator = foundProperties.keySet().iterator(); iterator.hasNext();) {
            String name = iterator.next();
            // Only keys that start with "urn" are treated as task entries; other keys in the
            // returned map are skipped and not counted.
            if(name.startsWith("urn")) { 
                remainCnt--;
                currentCnt++;
                TaskProperties taskPorpertyList=(TaskProperties)foundProperties.get(name);
                //Check task is success
                TaskInfoState state = (TaskInfoState)taskPorpertyList.propertyMap.get("info.state");
                // A clone counts as dispatched only when its task succeeded and returned the new
                // VM's MOR. The name recorded is the clone's name as read back from vSphere.
                if(state.equals(TaskInfoState.SUCCESS) && taskPorpertyList.propertyMap.get("info.result") instanceof ManagedObjectReference) {
                    ManagedObjectReference clonedVmMor = (ManagedObjectReference) taskPorpertyList.propertyMap.get("info.result");
                    Object  clonedVmObjRef= getVmwBase().constructObjectRef(clonedVmMor,vcServerGuid);
                    //Fetch Vm data 
                    PropertyValue clonePv = this.getVmDataProperties(clonedVmObjRef);
                    VirtualMachineInfo clonedVmdata = (VirtualMachineInfo)clonePv.value;
                   
                    result.dispatchedClones.add(clonedVmdata.virtualMachineName);

                    // If PowerOn needed and stagCount is zero the clone task powered the VM on itself
                    if(hyperCloneUserSpecInfo.powerOn && hyperCloneUserSpecInfo.stagCount == 0) {
                        result.poweredOnClones.add(clonedVmdata.virtualMachineName);
                    // If PowerOn needed and stagCount is non-zero schedule taks for poweron
                    } else if(hyperCloneUserSpecInfo.powerOn) {
                        // Power-on tasks start at once and are collected. Each task's uid maps
                        // back to the clone name, so batch results can be reported by name.
                        ManagedObjectReference taskMor = getOpVimport(vmRef).powerOnVMTask(clonedVmMor, null);
                        powerOnTaskList.add(taskMor);
                        String uid = VMwareBaseUtils.constructUid(taskMor, vcServerGuid);
                        poweredOnClones.put(uid, clonedVmdata.virtualMachineName);
                    } // end power things 
                } // end task success
                
                // Staggered power on: wait only after every stagCount clones
                // or after the last clone, whether it was cloned or not
                if (powerOnTaskList.isEmpty() || (currentCnt < hyperCloneUserSpecInfo.stagCount && remainCnt != 0)) {
                    continue; //go to another clone since requirement is to power staggered
                }
                
                // wait for the pending power-on tasks to complete
                try {
                    IPropertyUpdateListener listener = new VmPowerOpListener(180000L);
                    // Waits only on info.state for the current batch; a failure here also aborts
                    // the method with a VCPException.
                    foundVmOpProperties = getVmwBase().waitForPropertiesMultipleTasks(
                            powerOnTaskList,
                            new String[] { "info.state" }, listener, vmRef);
                } catch (Exception ex) {
                    msg = String.format("Failed while waiting for PowerOnVm in HyperClone() to complete: %s", ex.toString());
                    _logger.error(msg, ex);
                    throw new VCPException(msg, ex);
                }
                
                // Resetting here makes the next stagCount entries form a new batch.
                currentCnt = 0;  //reset the count for staggered power on vms
                powerOnTaskList.clear();
                
                //finished powering on vms, verify which one is successful
                for(Iterator<?> it = foundVmOpProperties.keySet().iterator(); it.hasNext();) {
                    String pname = (String) it.next();
                    if(pname.startsWith("urn")) {
                        TaskProperties poweronTaskPorpertyList=(TaskProperties)foundVmOpProperties.get(pname);
                        TaskInfoState poweronState = (TaskInfoState)poweronTaskPorpertyList.propertyMap.get("info.state");
                        if(poweronState.equals(TaskInfoState.SUCCESS)) {
                            // Clone names are looked up by the task uid key; a key missing from
                            // poweredOnClones adds null to the list.
                            result.poweredOnClones.add(poweredOnClones.get(pname));
                        } else {
                            result.failedToPoweronClones.add(poweredOnClones.get(pname));
                        }
                    }
                }
                
                foundVmOpProperties.clear();
            }
        }
        
        // Requested names that no successful task reported become failedToDispatchClones. This
        // depends on each clone's read-back name matching the name requested for it.
        dispatchedClones.removeAll(result.dispatchedClones);
        result.failedToDispatchClones = dispatchedClones;
        
        // When cloning itself powered the VMs on, a clone that failed to dispatch never powered
        // on, so the same list is reported for both.
        if (hyperCloneUserSpecInfo.powerOn && hyperCloneUserSpecInfo.stagCount == 0) {
            result.failedToPoweronClones = result.failedToDispatchClones;
        }
        
        _logger.trace("cloneVM() - end");
        return result;
    }

    /**
     * deleteVM - Deletes VM and returns list of VM's deleted
     *
     * @param vmRef           -  MOR reference object for VM
     * @return                -  VMOperationResult - will contain the VMs whose deletion was dispatched and those that failed.
     */    
    public Object deleteVM(Object vmRef) {

        Map<String, ManagedObjectReference> entities = null;
        PropertyValue pv = null;
        try {
            /*
             * Get the VM we are going to delete
             */
            ManagedObjectReference rootMor = getOpServiceContent(vmRef).getRootFolder();
            entities = getVmwBase().inContainerByType(rootMor, VM_TYPE, vmRef);
            pv = this.getVmDataProperties(vmRef);
        } catch (Exception e) {
            throw new VCPException(new PluginExceptionBean(PluginExceptionCode.GENERAL_ERROR)); 
        }  
        
        VirtualMachineInfo vmdata = (VirtualMachineInfo)pv.value;
        String target = vmdata.virtualMachineName;

        // findByPrefix picks names from the inventory map using the source VM's name, so the list
        // can cover a group of VMs rather than just one.
        List<String> olist = StringUtils.findByPrefix(target, entities);
        VMOperationResult result = new VMOperationResult();
        for (String str : olist) {
            ManagedObjectReference manobjref = entities.get(str);
            // A selected name with no MOR is reported as failed without any vSphere call.
            if(manobjref == null) {
                result.failedToDispatchClones.add(str);
                continue;
            } else {
                try {
                    // destroyTask is dispatched and not awaited, so "dispatched" means only that
                    // the task was started.
                    getOpVimport(vmRef).destroyTask(manobjref);
                    result.dispatchedClones.add(str);
                } catch(Exception e) {
                        result.failedToDispatchClones.add(str);
                }
            }
        }
        return result;
    }

    /**
     * powerOffVM 
     *
     * @param vmRef            -  MOR reference object for VM
     * @return                 -  VMs whose power-off was dispatched and those that failed
     */      
    public Object powerOffVM(Object vmRef) throws InvalidPropertyFaultMsg, RuntimeFaultFaultMsg, SQLException {
        Map<String, ManagedObjectReference> entities = null;
        PropertyValue pv = null;
        // Unlike deleteVM and powerOnVM, failures in these lookups propagate as the declared
        // checked exceptions.
        entities = getVmwBase().inContainerByType(getOpServiceContent(vmRef).getRootFolder(), VM_TYPE, vmRef);
        pv = this.getVmDataProperties(vmRef);
        VirtualMachineInfo vmdata = (VirtualMachineInfo)pv.value;
        String target = vmdata.virtualMachineName;
        List<String> olist = StringUtils.findByPrefix(target, entities);
        VMOperationResult result = new VMOperationResult();
        
        for (String vmname : olist) {
            ManagedObjectReference vmMor = entities.get(vmname);
            try {
                // Each power-off is only dispatched. A name is reported as failed only if starting
                // its task throws.
                getOpVimport(vmRef).powerOffVMTask(vmMor);
                result.dispatchedClones.add(vmname);
            } catch(Exception e) {
                    result.failedToDispatchClones.add(vmname);
            }            
        }
        return result;
    }
    
    /**
     * powerOnVM 
     *
     * @param vmRef            -  MOR reference object for VM
     * @return                 -  VMs whose power-on was dispatched and those that failed
     */    
    public Object powerOnVM(Object vmRef) {
        Map<String, ManagedObjectReference> entities = null;

        PropertyValue pv = null;

        try {
            entities = getVmwBase().inContainerByType(getOpServiceContent(vmRef).getRootFolder(), VM_TYPE, vmRef);
            pv = this.getVmDataProperties(vmRef);
        } catch (Exception e) {
            // Lookup failures are returned as a PluginExceptionBean, not thrown, so callers must
            // check the type of the returned object.
            return new PluginExceptionBean(PluginExceptionCode.GENERAL_ERROR);
        }  
        
        VirtualMachineInfo vmdata = (VirtualMachineInfo)pv.value;
        String target = vmdata.virtualMachineName;
        List<String> olist = StringUtils.findByPrefix(target, entities);
        VMOperationResult result = new VMOperationResult();
        
        for (String vmname : olist) {
            ManagedObjectReference vmMor = entities.get(vmname);
            try {
                // One power-on task is dispatched per matched name, without waiting for any of
                // them.
                getOpVimport(vmRef).powerOnVMTask(vmMor, null);
                result.dispatchedClones.add(vmname);
            } catch(Exception e) {
                result.failedToDispatchClones.add(vmname);
            }            
        }
        return result;   
    }

    /**
     * getProperties -retrieve the properties of the VM MOR
     * 
     * @param propertyRequest - the property request object
     * @return                - the result set of properties
     *
	 */
    public ResultSet getProperties(PropertyRequestSpec propertyRequest) {
        ResultSet result = new ResultSet();

        try {
            List<ResultItem> resultItems = new ArrayList<ResultItem>();

            // Only VirtualMachine objects produce an item; objects of any other type are left out
            // of the result.
            for (Object objectRef : propertyRequest.objects) {
                ResultItem resultItem = null;
                String objectType = getVmwBase().getObjectRefType(objectRef);
                
                if (objectType.equals(VM_TYPE)) {
                    resultItem = getVmProperties(objectRef, propertyRequest);
                } 
                if (resultItem != null) {
                    resultItems.add(resultItem);
                }
            }
            result.items = resultItems.toArray(new ResultItem[0]);
        } catch (Exception e) {
            _logger.error("VirtualMachineDataAdapter.getProperties error: ", e);
            result.error = e;
        }
        return result;
    }
    
    /**
     * getVmProperties - getting properties of the VM
     * 
     * @param vmRef            - the VM MOR
     * @param propertyRequest  -  propertyRequest object
     * @return ResultItem      -  result item object 
     * @throws Exception       -  if the privilege check or a property query fails
	 */
    private ResultItem getVmProperties(Object vmRef, PropertyRequestSpec propertyRequest) throws Exception {
        ResultItem ri = new ResultItem();
        ri.resourceObject = vmRef;
        // One slot per requested spec; only the first property name in each spec is read.
        int numProperties = propertyRequest.properties.length;
        ri.properties = new PropertyValue[numProperties];
        
        VcpOperation opCtx = null;
        try {
            // The context is allocated before the privilege check and freed in the finally block,
            // so it is released whether a property fails or the check throws.
            opCtx = allocateOpContext(vmRef);
            // Runs once per VM before any property is computed. If it throws, the exception
            // propagates and no value is built.
            selsarioPrivilegeChecker.hasPermission(vmRef, Constants.PRIVILEGE_VM_LIST);
            for (int i = 0; i < numProperties; i++) {
                PropertySpec propSpec = propertyRequest.properties[i];
                String property = propSpec.propertyNames[0];
                
                if (VMDATA_PROPERTY.equals(property)) {
                    // Each property branch makes its own getVmDataProperties call, so asking for
                    // all three properties runs the full query three times.
                    ri.properties[i] = getVmDataProperties(vmRef);
                }else if(SELSARIO_SUPPORTED.equalsIgnoreCase(property)) {
                    ri.properties[i] = determineSelsarioSupportability(vmRef);
                }else if(SELSARIO_DATA.equalsIgnoreCase(property)) {
                    ri.properties[i] = getSelsarioMinData(vmRef);
                }else {
                    // The slot for an unknown property stays null in the returned item.
                    _logger.error("Unhandled VM property! " + property);
                }                
            }
        } finally {
            freeOpContext(opCtx);
        }
        return ri;   
    }
    

    /**
     * determineSelsarioSupportability - true if any virtual disk of the VM is provisioned by Selsario
     * 
     * @param objRef           -  the datastore/VM MOR
     * @return PropertyValue   -  PropertyValue object 
     * @throws Exception       -  if any exceptions encountered while performing op in vm
	 */  
    private PropertyValue determineSelsarioSupportability(Object objRef) throws Exception {        
        PropertyValue pv = new PropertyValue();
        VirtualMachineInfo info = (VirtualMachineInfo)getVmDataProperties(objRef).value;
    
        pv.resourceObject = objRef;
        pv.propertyName = SELSARIO_SUPPORTED;

        Map<String, SelsarioDatastoreSupportability> maps = info.selsarioVirtualDiskSupportablility;
        boolean res = false;
        

        if (maps != null) {
            for (Map.Entry<String,SelsarioDatastoreSupportability> entry : maps.entrySet()) {
                _logger.info("computing selsario supportability on vm#vdisk: " + info.virtualMachineName + "#" +entry.getKey() );

                // isProvisionedBySelsario is a nullable Boolean, and null counts as false.
                // Example: disks with null and true give TRUE; the loop stops at the first true in
                // map iteration order.
                if (entry.getValue().isProvisionedBySelsario != null && entry.getValue().isProvisionedBySelsario) {
                        res = true;
                   break;
                }
            }
        }
        
        pv.value = (res) ? Boolean.TRUE : Boolean.FALSE;
    
        return pv;
    }    

    /**
     * Returns the raw per-disk supportability map from getVmDataProperties as the property value;
     * it is null when the VM's config property was not returned.
     */
    private PropertyValue getSelsarioMinData(Object objRef) throws Exception {
        PropertyValue pv = new PropertyValue();
        pv.resourceObject = objRef;
        pv.propertyName = SELSARIO_DATA;
        VirtualMachineInfo info = (VirtualMachineInfo)getVmDataProperties(objRef).value;
        pv.value =  info.selsarioVirtualDiskSupportablility;
        return pv;
    }

    /**
     *
     * sessionEnded - logs the end of a client session
     * 
     * @param - clientId - client id object
	 */
    public void sessionEnded(String clientId) {
        // Only logs the session end; this adapter keeps no per-client state to release.
        _logger.info("Logging out client session - " + clientId);
    }    

    public VMwareBaseUtils getVmwBase() {
        return _vmwBase;
    }
    
    /**
     * Contexts are created with a null second argument and must be passed back to freeOpContext,
     * as getVmProperties does in its finally block.
     */
    public VcpOperation allocateOpContext(Object vmRef) {
        return _vmwBase.allocateOpContext(vmRef, null);
    } 

    public void freeOpContext(VcpOperation opCtx) {
        _vmwBase.freeOpContext(opCtx);
    }

    /**
     * Service content and the port are resolved from the given VM reference on each call, so every
     * vSphere call in this class is routed by the reference it is made for.
     */
    public ServiceContent getOpServiceContent(Object vmRef) {
        return _vmwBase.getOpServiceContent(vmRef);
    }

    public VimPortType getOpVimport(Object vmRef) {
        return _vmwBase.getOpVimport(vmRef);
    }    
}
