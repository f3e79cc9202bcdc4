/*
 * Serves extra datastore properties to the vSphere client data service. The constructor registers
 * this adapter for the "Datastore" type with six custom property names. getProperties then sends
 * each requested Datastore object to getDsProperties, which fills one PropertyValue per requested
 * name. Most values come from aggregateSelsarioSupportDataRef: it reads the datastore's info
 * through the vim25 property collector, then matches NFS remote hosts and paths, or VMFS extent
 * disk names, against DAO lookups to find a backing array and dataset path. Other methods fetch
 * per-VM analytics from that array's REST client, resolve the names of hosts mounting a datastore,
 * and delegate host lookups and path-policy settings to the host adapter.
 */
package com.selsario.vcp.adapter;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.selsario.intelliflashapi.entity.DatastoreInfoObject;
import com.selsario.intelliflashapi.entity.VMwareEntityType;
import com.selsario.intelliflashapi.entity.ifa.VMWareVM;
import com.selsario.intelliflashapi.entity.spec.DatastoreProvisionSpec;
import com.selsario.intelliflashapi.entity.spec.DatastoreQuerySpec;
import com.selsario.intelliflashapi.rest.PluginHttpClient;
import com.selsario.vcp.dao.FLIPDao;
import com.selsario.vcp.dao.IntelliFlashDao;
import com.selsario.vcp.dao.LUIDDao;
import com.selsario.vcp.dao.NasDataPathDao;
import com.selsario.vcp.exception.VCPException;
import com.selsario.vcp.model.IntelliFlashArray;
import com.selsario.vcp.model.SelsarioDatastoreSupportability;
import com.selsario.vcp.model.VMwareDatastoreInfo;
import com.selsario.vcp.model.VcpOperation;
import com.selsario.vcp.mvc.QueryUtil;
import com.selsario.vcp.services.SystemService;
import com.selsario.vcp.services.SelsarioPrivilegeChecker;
import com.selsario.vcp.services.SelsarioSessionService;
import com.selsario.vcp.util.Constants;
import com.selsario.vcp.util.StringUtils;
import com.vmware.vim25.ArrayOfDatastoreHostMount;
import com.vmware.vim25.ArrayOfManagedObjectReference;
import com.vmware.vim25.DatastoreHostMount;
import com.vmware.vim25.DatastoreInfo;
import com.vmware.vim25.DatastoreSummary;
import com.vmware.vim25.DynamicProperty;
import com.vmware.vim25.HostNasVolume;
import com.vmware.vim25.HostScsiDiskPartition;
import com.vmware.vim25.InvalidPropertyFaultMsg;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.NasDatastoreInfo;
import com.vmware.vim25.ObjectContent;
import com.vmware.vim25.RuntimeFaultFaultMsg;
import com.vmware.vim25.ServiceContent;
import com.vmware.vim25.VimPortType;
import com.vmware.vim25.VmfsDatastoreInfo;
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

import java.lang.reflect.Type;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Acts as a property provider for Datastore objects and also receives client session-end
 * callbacks.
 */
public class DatastoreDataAdapter implements PropertyProviderAdapter, ClientSessionEndListener
{
    private static final Log _logger = LogFactory.getLog(DatastoreDataAdapter.class);

    /**
     * Compared exactly against the resolved resource type in getProperties, but case-insensitively
     * against property-collector object types.
     */
    private static final String DS_TYPE = "Datastore";

    /**
     * getDsProperties matches DSDATA_PROPERTY, SELSARIO_HOST_IFA and SELSARIO_VM_ANALYTICS
     * case-sensitively, and the other three case-insensitively.
     */
    public static final String DSDATA_PROPERTY = "intelliflash:dsData";
    private static final String SELSARIO_SUPPORTED="intelliflash:supported";
    private static final String SELSARIO_DATASETPATH="intelliflash:datasetpath";
    private static final String SELSARIO_HOST_IFA="intelliflash:ifa";
    private static final String SELSARIO_MINDATA="intelliflash:mindata";
    private static final String SELSARIO_VM_ANALYTICS="intelliflash:vmAnalytics";

    private final DataService _dataService;
    private VMwareBaseUtils _vmwBase;

    /**
     * Set only through setSystemService, not by the constructor; getVMAnalyticsOnDs needs it to
     * obtain the array's API client.
     */
    private SystemService systemService;
    private FLIPDao flipDao;
    private LUIDDao luidDao;
    private IntelliFlashDao intelliFlashDao;
    private NasDataPathDao nasDataPathDao;
    /**
     * Set only through setSelsarioSessionService; getVMAnalyticsOnDs uses it to map a vCenter GUID
     * to a server address.
     */
    private SelsarioSessionService selsarioSessionService;
    private VMwareHostDataAdapter hostDataAdapter;


    /**
     * Field injection happens after the constructor runs, so this checker is not yet set while the
     * constructor registers the adapter.
     */
    @Autowired
    private SelsarioPrivilegeChecker selsarioPrivilegeChecker;

    public
    DatastoreDataAdapter
    (
        VMwareBaseUtils             utils,
        DataServiceExtensionRegistry registry,
        DataService                 dataService,
        FLIPDao                     flipDao,
        LUIDDao                     luidDao,
        IntelliFlashDao             intelliFlashDao,
        NasDataPathDao              nasDataPathDao,
        VMwareHostDataAdapter       hostDataAdapterIn
    )
    {
        // The DAOs kept here are the lookup tables that aggregateSelsarioSupportDataRef consults
        // to decide whether a datastore is backed by a known array.
        _dataService = dataService;
        _vmwBase = utils;
        this.flipDao = flipDao;
        this.nasDataPathDao = nasDataPathDao;
        this.luidDao = luidDao;
        this.intelliFlashDao = intelliFlashDao;

        this.hostDataAdapter = hostDataAdapterIn;

        // Once registered, the data service can call getProperties for any Datastore property
        // named in getProvidedTypeInfos.
        registry.registerDataAdapter(this, getProvidedTypeInfos()); //Registers the DataAdapter
    }

    //Returns information about the providing TypeInfos.
    private TypeInfo[] getProvidedTypeInfos()
    {
        TypeInfo dsTypeInfo = new TypeInfo();
        dsTypeInfo.type = DS_TYPE;
        // A property name left out of this array is never routed to this adapter, even if
        // getDsProperties has a branch for it.
        dsTypeInfo.properties = new String[]{DSDATA_PROPERTY, SELSARIO_SUPPORTED, SELSARIO_DATASETPATH, SELSARIO_HOST_IFA, SELSARIO_MINDATA, SELSARIO_VM_ANALYTICS};

        return new TypeInfo[]{dsTypeInfo};
    }

    //Returns properties for the requested resource objects if the
    //adapter is able to provide them
    public ResultSet getProperties(PropertyRequestSpec propertyRequest)
    {
        // Objects whose type is not Datastore are skipped without a result item. Any exception
        // aborts the whole request: items stays unset, so result items already built are
        // discarded, and the exception goes back in result.error.
        ResultSet result = new ResultSet();

        try
        {
            List<ResultItem> resultItems = new ArrayList<ResultItem>();

            //For each object resolve all requested properties
            for(Object objectRef : propertyRequest.objects)
            {
                ResultItem resultItem = null;

                // The reference service resolves the client-side object reference into its type
                // string, for example "Datastore" or "HostSystem".
                String objectType = getVmwBase()._vimObjectReferenceService.getResourceObjectType(objectRef);
                if (objectType.equals(DS_TYPE))
                {
                    resultItem = getDsProperties(objectRef, propertyRequest);
                }

                if (resultItem != null)
                {
                    resultItems.add(resultItem);
                }
            }
            // Copies the collected items into an array sized to what was gathered, so the array is
            // empty when no Datastore objects were requested.
            result.items = resultItems.toArray(new ResultItem[0]);
        }
        catch(Exception e)
        {
            _logger.error("DatastoreDataAdapter.getProperties error: ", e);
            result.error = e;
        }

        return result;
    }


    /**
     * Only logs the ended session id; the adapter keeps no per-session state to release.
     */
    public void sessionEnded(String s) {
    	_logger.info("Logging out client session - " + s);
    }

    /**
     * Aggregate the Selsario supportability for a given Datastore
     *
     * @throws RuntimeFaultFaultMsg
     * @throws InvalidPropertyFaultMsg
     * @throws SQLException
     */
    public SelsarioDatastoreSupportability aggregateSelsarioSupportDataRef(Object dsRef) throws InvalidPropertyFaultMsg, RuntimeFaultFaultMsg, SQLException
    {
        // The datastore is read through the vim25 port and property collector that the base utils
        // bind to this reference's vCenter.
        ManagedObjectReference dsMor =  getVmwBase().constructMOR(dsRef);
        // This default (not provisioned, no array, path "NA", kind "NA") is returned when no
        // "info" property is found or the info is neither NFS nor VMFS.
        SelsarioDatastoreSupportability selsarioDatastoreSupportability = new SelsarioDatastoreSupportability(false,null,"NA","NA");
        List<ObjectContent> objectContents = getOpVimport(dsRef).retrieveProperties(getOpServiceContent(dsRef).getPropertyCollector(), getVmwBase().constructPropertyFilterSpecsForDSSelsarioDataQuery(dsMor));

        DatastoreInfo info = null;
        List<String> remoteHostNamesList = null;
        if (objectContents!=null)
        {
            // The labelled break stops scanning all contents as soon as the first Datastore "info"
            // property is found.
            contentLoop:
            for (ObjectContent content : objectContents)
            {
                List<DynamicProperty> dps = content.getPropSet();
                if (dps != null && DS_TYPE.equalsIgnoreCase(content.getObj().getType()))
                {
                    for (DynamicProperty dp : dps)
                    {

                        if (dp.getName().equalsIgnoreCase("info"))
                        {
                            info = (DatastoreInfo)dp.getVal();
                            break contentLoop;
                        }
                    }
                }
            }
            if (info instanceof NasDatastoreInfo)
            {
            	String array = "";

                HostNasVolume hostNasVolume = ((NasDatastoreInfo) info).getNas();

                // The plural remote host list and the single remoteHost field are merged. A
                // duplicate entry only costs an extra lookup, because the search below stops at
                // the first match.
                remoteHostNamesList = hostNasVolume.getRemoteHostNames();
                if(remoteHostNamesList == null)
                {
                    remoteHostNamesList = new ArrayList<String>();
                }

                String remoteHost = hostNasVolume.getRemoteHost();
                if(!StringUtils.isNullOrEmpty(remoteHost)) remoteHostNamesList.add(remoteHost);

                // check for empty before you go any further
                if(remoteHostNamesList.isEmpty())
                {
                	_logger.error("Unable to determine NFS host for " + info.getName());
                    // Returns the all-"NA" default without running any DAO lookup when the NFS
                    // volume reports no host at all.
                    return selsarioDatastoreSupportability;
                }

                // The first host name whose FLIP lookup returns a non-empty array name wins. If
                // none matches, array keeps the last lookup's result, which the check below treats
                // as unsupported when it is null or empty.
                for (String remoteHostName : remoteHostNamesList)
                {
                    array = flipDao.isFLIPExist(remoteHostName);
                    if (!StringUtils.isNullOrEmpty(array))
                    {
                        break;
                    }

                }

                NasDatastoreInfo nasinfo = (NasDatastoreInfo)info;
                String remotePath = nasinfo.getNas().getRemotePath();
                // The dataset path is looked up by array name plus the NFS export path, so a
                // matching FLIP alone is not enough to mark the datastore as supported.
                String tegilepath = nasDataPathDao.isDatapathExist(array, remotePath);

                //Even though datastore is backed by FLIP, still check for dataset path.
                if(remoteHostNamesList.isEmpty() || StringUtils.isNullOrEmpty(array) || StringUtils.isNullOrEmpty(tegilepath))
                {
                    // Kind "NAS" is still reported even when no array or dataset path matched.
                    selsarioDatastoreSupportability = new SelsarioDatastoreSupportability(false,null,"NA","NAS");
                }else
                {
                    selsarioDatastoreSupportability = new SelsarioDatastoreSupportability(true,array,tegilepath,"NAS");
                }
            }else if (info instanceof VmfsDatastoreInfo)
            {
                String luidPath;
                // For VMFS, each extent's disk name with its first four characters removed is used
                // as the LUID key.
                List<HostScsiDiskPartition> diskPartitions = ((VmfsDatastoreInfo)info).getVmfs().getExtent();
                // Kind "SAN" is preset, so a VMFS datastore with no matching extent reports "SAN"
                // and is marked unsupported.
                selsarioDatastoreSupportability = new SelsarioDatastoreSupportability(false,null,"NA","SAN");
                for (HostScsiDiskPartition partition : diskPartitions)
                {
                    String luid = partition.getDiskName();
                    luid = luid.substring(4);

                    String array = luidDao.isLUIDExist(luid);
                    if (array != null)
                    {
                        luidPath = luidDao.queryPathByLUID(luid);
                        String[] arr = luidPath.split("/");
                        // The stored path is rewritten by inserting "Local" after the first
                        // segment: "a/b/c" becomes "a/Local/b/c". Any segments after the third are
                        // dropped.
                        luidPath = arr[0] + "/Local/" + arr[1] + "/" + arr[2];
                        selsarioDatastoreSupportability = new SelsarioDatastoreSupportability(true,array,luidPath,"SAN");
                        // The first extent whose LUID is known decides the result; later extents
                        // are not checked.
                        break;
                    }
                }
            }
        }
        return selsarioDatastoreSupportability;
    }

    /**
     * Aggregate Selsario property for a given Datastore
     *
     * @throws SQLException
     * @throws RuntimeFaultFaultMsg
     * @throws InvalidPropertyFaultMsg
     */
    public PropertyValue aggregateSelsarioDatastoreProperty(Object dsRef) throws SQLException, InvalidPropertyFaultMsg, RuntimeFaultFaultMsg
    {
        // Wraps the full datastore aggregate as the DSDATA_PROPERTY value for this reference.
        PropertyValue dsProp = new PropertyValue();
        dsProp.resourceObject = dsRef;
        dsProp.propertyName = DSDATA_PROPERTY;
        dsProp.value = aggregateSelsarioDatastoreDataRef(dsRef);
        return dsProp;
    }

    /**
     * Aggregate All VMWare and Selsario DataStore Data.
     *
     * @throws RuntimeFaultFaultMsg
     * @throws InvalidPropertyFaultMsg
     * @throws SQLException
     */
    public  VMwareDatastoreInfo aggregateSelsarioDatastoreDataRef(Object dsRef) throws InvalidPropertyFaultMsg, RuntimeFaultFaultMsg, SQLException
    {
        // Uses a different property filter than the supportability query and performs its own
        // property-collector round trip.
        ManagedObjectReference dsMor =  getVmwBase().constructMOR(dsRef);
        VMwareDatastoreInfo datastoreInfoObject = new VMwareDatastoreInfo();

        List<ObjectContent> objectContents = getOpVimport(dsRef).retrieveProperties(getOpServiceContent(dsRef).getPropertyCollector(), getVmwBase().constructPropertyFilterSpecsForDSDataQuery(dsMor));

        if (objectContents!=null)
        {
            for (ObjectContent content : objectContents)
            {
                List<DynamicProperty> dps = content.getPropSet();
                if (dps != null && DS_TYPE.equalsIgnoreCase(content.getObj().getType()))
                {
                    for (DynamicProperty dp : dps)
                    {

                        // Unlike the other branches, "info" is stored without a null check, so a
                        // null value simply leaves datastoreInfo null.
                        if(dp.getName().equalsIgnoreCase("info"))
                        {
                            datastoreInfoObject.datastoreInfo = (DatastoreInfo) dp.getVal();
                        }else if(dp.getName().equalsIgnoreCase("vm"))
                        {
                            // When "vm" is null, siblingVirtualMachines stays null rather than
                            // becoming an empty list. Only each VM's MOR value string (not the
                            // full reference) is kept.
                            if(dp.getVal()==null) continue;
                            ArrayOfManagedObjectReference vmrefs =  (ArrayOfManagedObjectReference)dp.getVal();
                            datastoreInfoObject.siblingVirtualMachines = new ArrayList<String>();
                            for(ManagedObjectReference ref: vmrefs.getManagedObjectReference())
                            {
                                datastoreInfoObject.siblingVirtualMachines.add(ref.getValue());
                            }
                        }else if(dp.getName().equalsIgnoreCase("summary"))
                        {
                            if(dp.getVal()==null) continue;
                            datastoreInfoObject.datastoreSummary = (DatastoreSummary)dp.getVal();
                        }else if(dp.getName().equalsIgnoreCase("host"))
                        {
                            if(dp.getVal()==null) continue;
                            datastoreInfoObject.hosts = (ArrayOfDatastoreHostMount)dp.getVal();
                        }
                    }
                }
            }
        }

        //Augment Selsario specific properties.
        SelsarioDatastoreSupportability supportability = aggregateSelsarioSupportDataRef(dsRef);
        // aggregateSelsarioSupportDataRef issues a second property-collector query for the same
        // datastore before copying its three fields here.
        datastoreInfoObject.selsarioSupportability = supportability.isProvisionedBySelsario;
        datastoreInfoObject.intelliflash = supportability.intelliflash;
        datastoreInfoObject.selsarioDatasetPath = supportability.selsarioDatapath;
        return datastoreInfoObject;
    }

    public void setSystemService(SystemService systemService)
    {
        this.systemService = systemService;
    }

    public void setIntelliFlashDao(IntelliFlashDao intelliFlashDao)
    {
        this.intelliFlashDao = intelliFlashDao;
    }

    // fetch various properties on a DS
    private ResultItem getDsProperties
    (
        Object dsRef,
        PropertyRequestSpec propertyRequestSpec
    )
    throws Exception
    {
        // The properties array has one slot per requested PropertySpec, in request order. A slot
        // whose name is unhandled stays null.
        ResultItem resultItem = new ResultItem();
        resultItem.resourceObject = dsRef;
        int numProperties = propertyRequestSpec.properties.length;
        resultItem.properties = new PropertyValue[numProperties];

        VcpOperation opCtx = null;
        try
        {
            // The context is freed in the finally block, even when the permission check or a
            // lookup throws. If allocation itself throws, freeOpContext receives null.
            opCtx = allocateOpContext (dsRef);

        	// check for the list Datastores permission
            selsarioPrivilegeChecker.hasPermission(dsRef, Constants.PRIVILEGE_DS_LIST);

            //For each object, get the properties requested
            for (int i = 0; i < numProperties; i++)
            {
                PropertySpec propertySpec = propertyRequestSpec.properties[i];
                // Only the first name in each PropertySpec is read; any further names in the same
                // spec are ignored.
                String property = propertySpec.propertyNames[0];
                if (DSDATA_PROPERTY.equals(property))
                {
                    // Each branch calls aggregateSelsarioSupportDataRef on its own, so requesting
                    // several of these properties repeats the vCenter and DAO queries once per
                    // property.
                    resultItem.properties[i] = aggregateSelsarioDatastoreProperty(dsRef);
                } else if (SELSARIO_SUPPORTED.equalsIgnoreCase(property))
                {
                    resultItem.properties[i] = determineSelsarioSupportability(dsRef);
                }else if (SELSARIO_DATASETPATH.equalsIgnoreCase(property))
                {
                    resultItem.properties[i] = getDatasetPath(dsRef);
                }else if (SELSARIO_HOST_IFA.equals(property))
                {
                    // The value is the matched array name, or null when no array backs the
                    // datastore.
                    resultItem.properties[i] = getHostIFA(dsRef);
                }else if (SELSARIO_MINDATA.equalsIgnoreCase(property))    // really this property contains all of the selsario datastore informations
                {
                    resultItem.properties[i] = getSelsarioMinData(dsRef);
                }else if (SELSARIO_VM_ANALYTICS.equals(property)) {
                    resultItem.properties[i] = getVMAnalyticsOnDs(dsRef);
                }else {
                    _logger.error ("Unhandled DS property! " + property);
                }
            }
        }
        finally
        {
            freeOpContext (opCtx);
        }
        return resultItem;
    }

    // get the name of the array backing this datastore
    private PropertyValue getHostIFA(Object dsRef) throws SQLException, InvalidPropertyFaultMsg, RuntimeFaultFaultMsg
    {
        PropertyValue pv = new PropertyValue();
        pv.resourceObject = dsRef;
        pv.propertyName = SELSARIO_HOST_IFA;

        SelsarioDatastoreSupportability selsarioDatastoreSupportability = aggregateSelsarioSupportDataRef(dsRef);
        // intelliflash is null whenever no array matched, including the all-"NA" default case.
        pv.value = selsarioDatastoreSupportability.intelliflash;
        return pv;
    }

    // check to see if the datastore is supported by Selsario
    private PropertyValue determineSelsarioSupportability(Object dsRef) throws SQLException, InvalidPropertyFaultMsg, RuntimeFaultFaultMsg
    {
        PropertyValue pv = new PropertyValue();
        pv.resourceObject = dsRef;
        pv.propertyName = SELSARIO_SUPPORTED;

        SelsarioDatastoreSupportability selsarioDatastoreSupportability = aggregateSelsarioSupportDataRef(dsRef);
        // The value is the boolean flag; it is false for the default result and for any datastore
        // whose array or path lookup failed.
        pv.value = selsarioDatastoreSupportability.isProvisionedBySelsario;
        return pv;
    }

    // get the path on the Selsario appliance backing this datastore
    private PropertyValue getDatasetPath(Object dsRef) throws SQLException, InvalidPropertyFaultMsg, RuntimeFaultFaultMsg
    {
        PropertyValue dsProp = new PropertyValue();
        dsProp.resourceObject = dsRef;
        dsProp.propertyName = SELSARIO_DATASETPATH;

        SelsarioDatastoreSupportability selsarioDatastoreSupportability = aggregateSelsarioSupportDataRef(dsRef);
        // The value is "NA" when unsupported; otherwise it is the NFS dataset path, or the
        // rewritten "a/Local/b/c" form for VMFS.
        dsProp.value = selsarioDatastoreSupportability.selsarioDatapath;

        return dsProp;
    }

    // gather up all the selsario-specific datastore info and pack it together
    private PropertyValue getSelsarioMinData(Object dsRef) throws InvalidPropertyFaultMsg, SQLException, RuntimeFaultFaultMsg
    {
        PropertyValue dsProp = new PropertyValue();
        dsProp.resourceObject = dsRef;
        dsProp.propertyName = SELSARIO_MINDATA;

        // Returns the whole supportability object (flag, array, path and kind) instead of a single
        // field.
        dsProp.value = aggregateSelsarioSupportDataRef(dsRef);

        return dsProp;
    }

    // get a list of VM analytic IDs on a given datastore
    private PropertyValue getVMAnalyticsOnDs(Object dsRef) throws InvalidPropertyFaultMsg, SQLException, RuntimeFaultFaultMsg
    {
        PropertyValue dsProp = new PropertyValue();
        dsProp.resourceObject = dsRef;
        dsProp.propertyName = SELSARIO_VM_ANALYTICS;
        // Starts as an empty list, so every handled failure except VCPException still returns a
        // valid, empty value.
        dsProp.value = new ArrayList<VMWareVM>();
        String objectName = "datastore";

        try {
            // objectName is assigned first so that later log messages can name the datastore.
            objectName = dsRef.toString();

            String ifa = aggregateSelsarioSupportDataRef(dsRef).intelliflash;
            // A null array name means no known array backs the datastore; this is logged, and the
            // empty list is returned.
            if (ifa != null) {
                // find the Selsario API client
                IntelliFlashArray ifaAccessData = intelliFlashDao.queryAccessDataByName(ifa);
                PluginHttpClient client = systemService.getAPIClient(ifaAccessData);

                // get a list of VM analytic IDs
                DatastoreQuerySpec spec = new DatastoreQuerySpec();
                spec.type = VMwareEntityType.DATASTORE;
                // The array is queried by the datastore's MOR value, qualified by both the vCenter
                // server address and its instance GUID.
                spec.queryValue = getVmwBase().constructMOR(dsRef).getValue();
                spec.queryKey = "mor";

                // get the vc server ip for ifa from vcGuid
                String vcServerGuid = getVmwBase().getVcGuid(dsRef);
                spec.vcenterName = selsarioSessionService.findVcServerIP(vcServerGuid);
                spec.vcenterInstanceUuid = vcServerGuid;

                // Any result that is not a String is treated as a failed lookup: it is logged, and
                // the empty list is kept.
                Object result = client.getVMByDatastore(spec);

                // parse the returned JSON blob
                if (result instanceof String) {
                    // The anonymous TypeToken subclass captures the generic List<VMWareVM> type so
                    // that Gson can build typed elements.
                    Type listType = new TypeToken<List<VMWareVM>>() {
                    }.getType();
                    List<VMWareVM> list = new Gson().fromJson((String) result, listType);

                    // Only VMs whose client reference could be built are returned; the rest are
                    // logged and dropped.
                    List<VMWareVM> validList = new ArrayList<VMWareVM>();
                    // set the moRefId for each VM so it can be used to retrieve VM objects
                    for (VMWareVM vm : list) {
                        // special case: tha array is reporting a known null.
                        if ("zebi-vmnfs-monitor".equals(vm.analyticId) && null == vm.vminfo)
                            throw new VCPException("Virtual machine analytics are not supported for this VMFS datastore.");

                        try {
                            // build the client object reference from the MOR id reported by the array
                            vm.moRefId = "urn:vmomi:VirtualMachine:" + vm.vminfo.moRefId + ":" + vcServerGuid;
                            validList.add(vm);
                        } catch (Exception ex) {
                            _logger.error("Error adding virtual machine analytics to list " + objectName, ex);
                        }
                    }
                    // Replaces the empty default only after every VM entry has been processed.
                    dsProp.value = validList;
                } else {
                    _logger.error("Failed to find virtual machine for intelliflash storage " + objectName);
                }
            } else {
                _logger.error("Request analytics for non or unmanaged intelliflash storage " + objectName);
            }
        } catch(VCPException vex) {
            _logger.error(VCPException.getMessageWDetails("Failed to get virtual machine analytics on " + objectName, vex), vex);
            throw vex;
        }
        catch(Exception ex)
        {
            // Any other exception is only logged; the method still returns dsProp holding the
            // empty default list.
            _logger.error(VCPException.getMessageWDetails("Failed to get virtual machine analytics on " + objectName, ex), ex);
        }

        return dsProp;
    }

    public void setSelsarioSessionService(SelsarioSessionService selsarioSessionService) {
        this.selsarioSessionService = selsarioSessionService;
    }

    public void setDefaultPspOnDatastore(DatastoreProvisionSpec createRequest, DatastoreInfoObject dstore)
    {
        // Applies the path-selection policy for the new datastore's LUID on every shared host
        // named in the create request.
        hostDataAdapter.setDefaultPspOnDatastore(createRequest.sharedHosts, createRequest.name, dstore.luid);
    }

    public VMwareBaseUtils getVmwBase()
    {
        return _vmwBase;
    }

    /**
     * Allocate an operation context for an operation.
     * @return the allocated operation context.
     */
    public VcpOperation allocateOpContext(Object objRef)
    {
        // Passes null as the second argument; the base utils own the context's lifetime until
        // freeOpContext is called.
        return _vmwBase.allocateOpContext (objRef, null);
    }

    /**
     * Free a previously allocated operation context.
     */
    public void freeOpContext(VcpOperation opCtx)
    {
        _vmwBase.freeOpContext(opCtx);
    }

    /**
     * Get the ServiceContent object.
     * @return the ServiceContent object.
     */
    public ServiceContent getOpServiceContent(Object objRef)
    {
        // Looks up the vCenter service content tied to this object reference; its property
        // collector is used by the aggregate queries above.
        return _vmwBase.getOpServiceContent(objRef);
    }

    /**
     * Get the VimPortType object.
     * @return the VimPortType object.
     */
    public VimPortType getOpVimport(Object objRef)
    {
        return _vmwBase.getOpVimport(objRef);
    }

    // split up the host names and find a VMW resource object for the first of them
    public Object findFirstHostRef (String hostListSpec)
    {
        // StringUtils.splitNames turns the host list string into separate names before the lookup.
        return findFirstHostRef (StringUtils.splitNames (hostListSpec));
    }

    // find the MOR ref for the first given host
    public Object findFirstHostRef(String[] hosts)
    {
        return hostDataAdapter.findFirstHostRef (hosts);
    }

    // determine which hosts are using this datastore
    public String[] computeMountedHosts(Object objRef, ArrayOfDatastoreHostMount dsHostMounts)
    {
        // Builds one HostSystem reference per mount from the mount key's MOR value and the
        // datastore's vCenter GUID, then asks the data service for its "name". For example, key
        // "host-9" with GUID G gives "urn:vmomi:HostSystem:host-9:G".
        List<String> hostList = new LinkedList<String> ();

        try
        {
            // A null dsHostMounts fails here; as with any failure in this block, the catch below
            // turns it into a VCPException.
            DatastoreHostMount[] hosts = dsHostMounts.getDatastoreHostMount().toArray(new DatastoreHostMount[0]);
            for (DatastoreHostMount mount : hosts)
            {
                Object hsRef = getVmwBase().makeObjectRef("urn:vmomi:HostSystem:" + mount.getKey().getValue() + ":" + getVmwBase().getVcGuid(objRef));
                String[] prps = {"name"};
                PropertyValue[] result = QueryUtil.getProperties(_dataService, hsRef, prps);
                for (PropertyValue pv : result)
                {
                    if (pv.propertyName.equalsIgnoreCase("name"))
                    {
                        hostList.add((String)pv.value);
                        // Only the first "name" value per host is added, so each mount contributes
                        // at most one entry.
                        break;
                    }
                }
            }
        }
        catch (Exception ex)
        {
            // One failing host aborts the whole enumeration; no partial host list is returned.
            throw new VCPException ("Failed to enumerate hosts which reference the datastore.", ex);
        }

        return hostList.toArray(new String[0]);
    }

}
