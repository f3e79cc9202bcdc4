/*
 * Serves extra per-host properties to the vSphere data service and runs host-level storage
 * operations. When the data service asks for properties, getProperties keeps only the HostSystem
 * references, and getHostProperties hands each requested name to a builder while one operation
 * context is held for that host. The support check, determineHostSupport, reads host configuration
 * through getHostDataPropertiesExec. It grades NFS and block storage, VAAI plugin state and
 * advanced options into an EsxHostSupport, and merges in VAAI scan results cached in _vaaiScanMap.
 * The public methods change multipath policies and advanced options, scan, install or remove the
 * VAAI plugin through the patch manager, reboot hosts, and turn host names into references.
 */
package com.selsario.vcp.adapter;

import com.selsario.intelliflashapi.exception.PluginExceptionCode;
import com.selsario.vcp.dao.FLIPDao;
import com.selsario.vcp.exception.VCPException;
import com.selsario.vcp.model.EsxHostSupport;
import com.selsario.vcp.model.EsxHostVaai;
import com.selsario.vcp.model.OperationResult;
import com.selsario.vcp.model.SelsarioESXiHostData;
import com.selsario.vcp.model.VMwareHostSystemInfo;
import com.selsario.vcp.model.VcpOperation;
import com.selsario.vcp.mvc.QueryUtil;
import com.selsario.vcp.util.StringUtils;
import com.selsario.vcp.util.VcpVersion;
import com.selsario.vcp.util.XmlEntry;
import com.vmware.vim25.DynamicProperty;
import com.vmware.vim25.HostConfigInfo;
import com.vmware.vim25.HostConfigManager;
import com.vmware.vim25.HostFileSystemMountInfo;
import com.vmware.vim25.HostFileSystemVolume;
import com.vmware.vim25.HostListSummary;
import com.vmware.vim25.HostMultipathInfoFixedLogicalUnitPolicy;
import com.vmware.vim25.HostMultipathInfoLogicalUnit;
import com.vmware.vim25.HostMultipathInfoLogicalUnitPolicy;
import com.vmware.vim25.HostMultipathInfoPath;
import com.vmware.vim25.HostNasVolume;
import com.vmware.vim25.HostPatchManagerPatchManagerOperationSpec;
import com.vmware.vim25.HostPatchManagerResult;
import com.vmware.vim25.HostRuntimeInfo;
import com.vmware.vim25.HostVirtualNic;
import com.vmware.vim25.InvalidNameFaultMsg;
import com.vmware.vim25.InvalidPropertyFaultMsg;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ObjectContent;
import com.vmware.vim25.OptionValue;
import com.vmware.vim25.RuntimeFaultFaultMsg;
import com.vmware.vim25.ScsiLun;
import com.vmware.vim25.ServiceContent;
import com.vmware.vim25.TaskInfo;
import com.vmware.vim25.TaskInfoState;
import com.vmware.vim25.VimPortType;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.DataServiceExtensionRegistry;
import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vise.data.query.PropertyProviderAdapter;
import com.vmware.vise.data.query.PropertyRequestSpec;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.TypeInfo;
import com.vmware.vise.security.ClientSessionEndListener;
import com.vmware.vise.usersession.UserSession;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implements PropertyProviderAdapter so the data service calls getProperties for the registered
 * host properties, and ClientSessionEndListener so it is told when a client session ends. One
 * instance answers every request, and the VAAI scan cache map is the state that can change between
 * calls.
 */
public class VMwareHostDataAdapter implements PropertyProviderAdapter,
   ClientSessionEndListener {

   private static final Log _logger = LogFactory
         .getLog(VMwareHostDataAdapter.class);

   /**
    * vSphere managed object type name. Requests for other object types are skipped, and property
    * collector results are read only from objects of this type.
    */
   private static final String HOST_TYPE = "HostSystem";

   /**
    * Names of the five properties advertised in getProvidedTypeInfos. getHostProperties matches
    * requests against them exactly, except for the support property, which is compared ignoring
    * case.
    */
   public static final String HOSTDATA_PROPERTY = "intelliflash:hostData";
   private static final String SELSARIO_SUPPORT = "intelliflash:supported";
   private static final String SELSARIO_MINDATA = "intelliflash:mindata";
   private static final String HOST_CLUSTER = "hostClusterName";
   private static final String HOST_VMKERNEL_IPS = "hostVMKernelIPs";


   private final DataService _dataService;
   /**
    * Public and non-final. Every vSphere access in this class goes through this helper: object
    * references, property reads, operation contexts and waiting on tasks.
    */
   public VMwareBaseUtils _vmwBase;
   /**
    * Used by the NFS check to ask whether a remote host address belongs to a known array. A
    * SQLException from it aborts the NAS stage of the support check.
    */
   private FLIPDao flipDao;
   /**
    * Cache of VAAI scan results, keyed by the uid that _vmwBase.constructUid builds for a host.
    * getCachedVaaiInstallState reads it, and setVaaiMap can swap the whole map; nothing in this
    * class adds entries.
    */
   private ConcurrentHashMap<String, EsxHostVaai> _vaaiScanMap;
   /**
    * Turns the string ids returned by the host enumeration back into object references in
    * findHostRefs.
    */
   private ObjectReferenceService objectReferenceService;

   public VMwareHostDataAdapter(VMwareBaseUtils inBaseUtils,
         DataServiceExtensionRegistry registry, DataService dataService,
         FLIPDao flipdaoin,ObjectReferenceService objectReferenceService) {
      _dataService = dataService;
      _vmwBase = inBaseUtils;

      flipDao = flipdaoin;
      this.objectReferenceService = objectReferenceService;

      // Registration makes the data service route requests for the HostSystem properties to this
      // instance, and it happens as soon as the adapter is constructed.
      registry.registerDataAdapter(this,  getProvidedTypeInfos());

      _vaaiScanMap = new ConcurrentHashMap<>();
   }

   /**
    * Tells the data service which properties this adapter provides: one type, HostSystem, with the
    * five property names.
    */
   private TypeInfo[] getProvidedTypeInfos() {
      TypeInfo hostTypeInfo = new TypeInfo();
      hostTypeInfo.type = HOST_TYPE;
      hostTypeInfo.properties = new String[] { HOSTDATA_PROPERTY, SELSARIO_SUPPORT,
         SELSARIO_MINDATA, HOST_CLUSTER,HOST_VMKERNEL_IPS };
      return new TypeInfo[] { hostTypeInfo };
   }

   /**
    * Builds one ResultItem per HostSystem object in the request, in request order; objects of
    * other types add nothing. Any exception aborts the whole request: it is logged and stored in
    * result.error, and result.items is then never assigned.
    */
   @Override
   public ResultSet getProperties(PropertyRequestSpec propertyRequest) {
      ResultSet result = new ResultSet();
      try {
         List<ResultItem> resultItems = new ArrayList<>();
         logPropertyRequest(propertyRequest);
         for (Object hostRef : propertyRequest.objects) {
            ResultItem resultItem = null;
            // Each object is typed through the vim reference service before dispatch. A reference
            // of any other type yields a null item, which is dropped below.
            String objectType = _vmwBase._vimObjectReferenceService
                  .getResourceObjectType(hostRef);
            if (objectType.equals(HOST_TYPE)) {
               resultItem = getHostProperties(hostRef, propertyRequest);
            }
            if (resultItem != null) {
               resultItems.add(resultItem);
            }
         }
         result.items = resultItems.toArray(new ResultItem[0]);
      } catch (Exception e) {
         _logger.error("VMwareHostDataAdapter.getProperties error: ", e);
         result.error = e;
      }
      return result;
   }

   // nothing to do here right now besides logging...
   @Override
   public void sessionEnded(String sessionKey) {
      // Only logs; this class keeps no per-session state, so there is nothing to release.
      _logger.info("Logging out client session - " + sessionKey);
   }

   /**
    * Fills a PropertyValue array parallel to propertyRequestSpec.properties, so slot i answers
    * spec i. Only propertyNames[0] of each spec is read and any further names in it are ignored.
    * An unrecognised name is logged and leaves its slot null. The operation context is held across
    * all builders for this host, and the finally block frees it even when a builder throws.
    */
   private ResultItem getHostProperties(Object hostRef,
         PropertyRequestSpec propertyRequestSpec)
         throws InvalidPropertyFaultMsg, RuntimeFaultFaultMsg,
         InvalidNameFaultMsg {

      ResultItem resultItem = new ResultItem();
      resultItem.resourceObject = hostRef;
      int numProperties = propertyRequestSpec.properties.length;
      resultItem.properties = new PropertyValue[numProperties];
      VcpOperation opCtx = null;
      try {
         opCtx = allocateOpContext(hostRef);
         for (int i = 0; i < numProperties; i++) {
            PropertySpec propertySpec = propertyRequestSpec.properties[i];
            String property = propertySpec.propertyNames[0];
            if (HOSTDATA_PROPERTY.equals(property)) {
               resultItem.properties[i] = getHostDataProperties(hostRef);
            } else if (SELSARIO_SUPPORT.equalsIgnoreCase(property)) {
               resultItem.properties[i] = determineHostSupport(hostRef);
            } else if (SELSARIO_MINDATA.equals(property)) {
               resultItem.properties[i] = getSelsarioMinData(hostRef);
            } else if (HOST_CLUSTER.equals(property)) {
               resultItem.properties[i] = getHostClusterName(hostRef);
            } else if (HOST_VMKERNEL_IPS.equals(property)) {
               resultItem.properties[i] = getHostVMKernelIPs(hostRef);
            } else {
               _logger.error("Unhandled DS property! " + property);
            }
         }
      } finally {
         freeOpContext(opCtx);
      }
      return resultItem;
   }

   /**
    * Returns a fixed value without contacting the host, so it costs nothing per host.
    */
   private PropertyValue getSelsarioMinData(Object hsRef) {
      PropertyValue pv = new PropertyValue();
      pv.resourceObject = hsRef;
      pv.propertyName = SELSARIO_MINDATA;
      pv.value = new SelsarioESXiHostData("PartnerSupported", "Good");
      return pv;
   }

   /**
    * True only when the trimmed vendor equals the vendor constant and the trimmed model equals one
    * of three model constants (iSCSI, FC and a flash-drive model). A null or empty vendor or model
    * gives false. Trimming lets space-padded SCSI inquiry strings still match.
    */
   private Boolean IsSelsarioLunModel(String vendor, String model) {
      if (StringUtils.isNullOrEmpty(vendor)
            || StringUtils.isNullOrEmpty(model)) {
         return false;
      }
      vendor = vendor.trim();
      model = model.trim();
      _logger.debug(String.format("check if lun is selsario, make:%s model:%s",
            vendor, model));
      if (EsxHostSupport.INQUIRYATTR_VENDOR.equals(vendor)
            && (EsxHostSupport.INQUIRYATTR_MODEL_ISCSI.equals(model)
                  || EsxHostSupport.INQUIRYATTR_MODEL_FC.equals(model)
                  || EsxHostSupport.INQUIRYATTR_MODEL_300PLUS_FLASHDRV.equals(model)
                  )) {
         return true;
      }
      return false;
   }

   /**
    * True only if the mount's vStorage support string, trimmed, equals
    * EsxHostSupport.VAAI_STATE_SUPPORTED; null or empty counts as unsupported.
    */
   private Boolean isVaaiStorageSupported(String vaaiState) {
      if (StringUtils.isNullOrEmpty(vaaiState)) {
         return false;
      }
      if (!(EsxHostSupport.VAAI_STATE_SUPPORTED.equals(vaaiState.trim()))) {
         return false;
      }
      return true;
   }

   /**
    * Maps a SATP rule to the PSP used when the caller asks not to apply round robin. The ALUA rule
    * gives MRU, the non-ALUA rule gives FIXED, and any other rule falls back to MRU. A null rule
    * makes the String switch throw NullPointerException; setPspPolicyAdapter checks the rule
    * before reaching here.
    */
   private String getDefaultPspForSATP(String satpRule) {
      _logger.debug(String.format("Getting default PSP for satp rule:%s",
            satpRule));

      switch (satpRule) {
      case EsxHostSupport.SATP_RULE_W_ALUA:
         return EsxHostSupport.SATP_PSP_MRU;
      case EsxHostSupport.SATP_RULE_WO_ALUA:
         return EsxHostSupport.SATP_PSP_FIXED;
      default:
         return EsxHostSupport.SATP_PSP_MRU;
      }
   }

   /**
    * Builds the policy object passed to setMultipathLunPolicy. For FIXED, a new fixed policy takes
    * as its preferred path the first path reporting isWorkingPath. If the LUN lists paths but none
    * works, VCPException is thrown; if the path list is null, no preferred path is set. For any
    * other PSP, the LUN's existing policy object from the retrieved config is reused and only its
    * policy name is changed.
    */
   private HostMultipathInfoLogicalUnitPolicy getPspPolicy(
         HostMultipathInfoLogicalUnit mpLun, String newPsp) {
      HostMultipathInfoLogicalUnitPolicy policy = mpLun.getPolicy();
      if (newPsp.equals(EsxHostSupport.SATP_PSP_FIXED)) {
         // when setting FIXED, the preferred path must be a working path
         HostMultipathInfoFixedLogicalUnitPolicy fixedPolicy = new HostMultipathInfoFixedLogicalUnitPolicy();
         policy = fixedPolicy;
         if (null != mpLun.getPath()) {
            boolean setPath = false;
            for (HostMultipathInfoPath path : mpLun.getPath()) {
               if (path.isIsWorkingPath()) {
                  fixedPolicy.setPrefer(path.getKey());
                  setPath = true;
                  break;
               }
            }
            if (!setPath) {
               throw new VCPException(String
                  .format("Failed to find a valid working fixed preferred path to "
                     + "revert on LUN %s", mpLun.getLun()));
            }
         }
      }
      policy.setPolicy(newPsp);
      return policy;
   }

   /**
    * Decides whether a LUN's current PSP already matches the target. With setIFlashSupportedPolicy
    * true the target is round robin whatever the SATP rule; with false it is the default from
    * getDefaultPspForSATP. Example: MRU on the ALUA rule passes when the flag is false, since MRU
    * is that rule's default, but fails when it is true.
    */
   private Boolean isLunPspSupported(String pspState, String satpRule,
         boolean setIFlashSupportedPolicy) {
      if (StringUtils.isNullOrEmpty(pspState)) {
         return false;
      }

      if (setIFlashSupportedPolicy) {
         return (EsxHostSupport.SATP_PSP_RR.equals(pspState.trim()));
      }
      return (getDefaultPspForSATP(satpRule).equals(pspState.trim()));
   }

   /**
    * Only the two rules named in EsxHostSupport, with and without ALUA, count as supported after
    * trimming; null or empty is rejected.
    */
   private Boolean isLunSatpRuleSupported(String satpRule) {
      if (StringUtils.isNullOrEmpty(satpRule)) {
         return false;
      }
      return (EsxHostSupport.SATP_RULE_W_ALUA.equals(satpRule.trim())
            || EsxHostSupport.SATP_RULE_WO_ALUA.equals(satpRule.trim()));
   }

   /**
    * Decides array ownership of an NFS mount from its remote host address alone: the address is
    * passed to flipDao.isFLIPExist, and any non-empty answer counts as owned. Volumes that are not
    * HostNasVolume, and NAS volumes without a remote host, are never owned. The remote path is
    * only logged.
    */
   private boolean isSelsarioNasVolume(HostFileSystemVolume hostVolume)
         throws SQLException {
      if (!(hostVolume instanceof HostNasVolume)) {
         _logger.debug("Unexpected type passed to test for Selsario NFS Share");
         return false;
      }
      HostNasVolume nasVol = (HostNasVolume) hostVolume;
      String arrayAddress = nasVol.getRemoteHost();
      if (StringUtils.isNullOrEmpty(arrayAddress)) {
         _logger
            .debug("Unexpected null or empty remote host name(array name), for nfs nas share");
         return false;
      }

      // Do local look up in our flip data store to see if the nas volume is for
      // intelliflash array
      _logger.debug(String.format(
         "Checking if nas volume is owned by selsario array, addr:%s path:%s",
         arrayAddress, nasVol.getRemotePath()));
      String array = flipDao.isFLIPExist(arrayAddress);
      if (StringUtils.isNullOrEmpty(array)) {
         return false;
      }
      return true;
   }

   /**
    * Grades one advanced option against a version-aware list of acceptable values. The list is
    * recorded in recommendedSettings, and when the current value is not in it a single recommended
    * value goes into remedies. The comparison is on strings, so a current Long 64 is checked as
    * "64". A mismatch downgrades nasOptimalState or sanOptimalState, chosen by nasCheck, only
    * while that state is still OPTIMAL; NOTDETECTED or OPFAILURE are kept. An unknown setting name
    * throws VCPException. The method returns nasOptimalState whichever side was checked.
    */
   private String checkAdvancedConfig(EsxHostSupport esxHostSupport,
         String settingName, boolean nasCheck) {
      Long currentValue = (Long) esxHostSupport.currentSettings
         .get(settingName);
      Long recommendedValue = -1L;
      List<String> recommendedSettings = new ArrayList<>();
      // With no reported host version the grading assumes 6.0.0, which selects the newest TCP/IP
      // heap list.
      VcpVersion currentEsxVersion = new VcpVersion("6.0.0");
      if (!StringUtils.isNullOrEmpty(esxHostSupport.hostVersion)) {
         currentEsxVersion = new VcpVersion(esxHostSupport.hostVersion);
      }
      VcpVersion ver60 = new VcpVersion("6.0.0");
      VcpVersion ver55 = new VcpVersion("5.5.0");
      VcpVersion ver51= new VcpVersion("5.1.0");
      VcpVersion ver50 = new VcpVersion("5.0.0");

      switch (settingName) {
      case EsxHostSupport.ESXOPT_NFS_MAXQUEUEDEPTH:
         recommendedSettings = Arrays.asList("64","32","128");
         recommendedValue = 64L;
         break;
      case EsxHostSupport.ESXOPT_NFS_DELETERPCTIMEOUT:
         recommendedSettings = Arrays.asList("30");
         recommendedValue = 30L;
         break;
      case EsxHostSupport.ESXOPT_NFS_HEARTBEATFREQUENCY:
         recommendedSettings = Arrays.asList("20");
         recommendedValue = 20L;
         break;
      case EsxHostSupport.ESXOPT_NFS_MAXVOLUMES:
         recommendedSettings = Arrays.asList("256","64");
         recommendedValue = 256L;
         break;
      case EsxHostSupport.ESXOPT_NET_TCPIPHEAPSIZE:
         recommendedSettings = Arrays.asList("32");
         recommendedValue = 32L;
         break;
      // Tcpip heap max depends on ESX version...
      case EsxHostSupport.ESXOPT_NET_TCPIPHEAPMAX:
         // Versions before 5.0.0 keep this initial list. Example: version 6.5.0 compares at or
         // above 6.0.0, so 1536, 512 and 256 are accepted and a host at 128 gets remedy 1536.
         // Version 5.1.0 is at least 5.0.0 but below 5.5.0, so only 128 is accepted.
         recommendedSettings = Arrays.asList("128","256","512","1536");
         recommendedValue = 128L;
         if ( currentEsxVersion.compareTo(ver60) >= 0) {
            recommendedSettings = Arrays.asList("1536","512","256");
            recommendedValue = 1536L;
         } else if (currentEsxVersion.compareTo(ver55) >= 0) {
            recommendedSettings = Arrays.asList("512","256");
            recommendedValue = 512L;
         }  else if (currentEsxVersion.compareTo(ver50) >= 0) {
            recommendedSettings = Arrays.asList("128");
            recommendedValue = 128L;
         }
         break;
      case EsxHostSupport.ESXOPT_DISK_MAXIOSIZE:
         recommendedSettings = Arrays.asList("128");
         recommendedValue = 128L;
         break;
      case EsxHostSupport.ESXOPT_VMFS_USEATSFORHBONVMFS:
         recommendedSettings = Arrays.asList("0");
         recommendedValue = 0L;
         break;
      case EsxHostSupport.ESXOPT_SUNRPC_MAXCONNPERIP:
         recommendedSettings = Arrays.asList("128");
         recommendedValue = 128L;
         break;
      // Every name determineHostSupport passes has a case above; this throw is reached only for
      // other names.
      default:
         throw new VCPException(String
            .format("Unexpected ESX Host setting type to check: %s",
               settingName));
      }
      // The acceptable list is stored whether or not the current value passes.
      esxHostSupport.recommendedSettings.put(settingName, recommendedSettings);
      if (!recommendedSettings.contains(currentValue.toString())) {
         esxHostSupport.remedies.put(settingName, recommendedValue.toString());
         if (nasCheck) {
            if (EsxHostSupport.HOST_STATE_OPTIMAL.equals(esxHostSupport.nasOptimalState)) {
               esxHostSupport.nasOptimalState = EsxHostSupport.HOST_STATE_NOT_OPTIMAL;
            }
         } else {
            if (EsxHostSupport.HOST_STATE_OPTIMAL.equals(esxHostSupport.sanOptimalState)) {
               esxHostSupport.sanOptimalState = EsxHostSupport.HOST_STATE_NOT_OPTIMAL;
            }
         }
      }
      return esxHostSupport.nasOptimalState;
   }

   /**
    * Builds the EsxHostSupport for the support property in three guarded stages. First it fetches
    * host data. Then it grades NFS storage, the VAAI plugin and the NFS/network options. Last it
    * grades block LUNs with their SATP/PSP rules and the disk options. The NAS and SAN stages
    * catch their own failures and mark only their own states OPFAILURE, so one side can still
    * report while the other failed. A failure before them marks all four states OPFAILURE. In
    * every case a PropertyValue is returned with the error attached, not thrown.
    */
   private PropertyValue determineHostSupport(Object hostRef) {
      _logger.trace("ENTER determineHostSupport");

      EsxHostSupport esxHostSupport = new EsxHostSupport();
      PropertyValue pv = new PropertyValue();
      String msg = "";
      try {
         pv.resourceObject = hostRef;
         pv.propertyName = SELSARIO_SUPPORT;
         pv.value = esxHostSupport;
         // Throws VCPException unless the host's connection state is connected; the outer catch
         // turns that into OPFAILURE for all states.
         checkHostConnection(hostRef,"determine Esx Host Support");
         VMwareHostSystemInfo esxHost = new VMwareHostSystemInfo();
         ManagedObjectReference hostMor = _vmwBase.constructMOR(hostRef);
         try {
            // Rethrown to the outer catch, which marks all states OPFAILURE.
            esxHost = getHostDataPropertiesExec(hostRef);
         } catch (Exception ex) {
            _logger
               .error(
                  String
                     .format("Failed to get host data properties to determine supportability"),
                  ex);
            throw ex;
         }
         // Both stages read configInfo, so nothing can be graded without it.
         if (null == esxHost || null == esxHost.configInfo) {
            throw new VCPException("Failed to find host data properties");
         }
         // From here esxHostSupport refers to a new object built from the host data. That is why
         // pv.value is assigned again at the end of the try and in the outer catch; the earlier
         // assignment still points to the empty one.
         esxHostSupport = new EsxHostSupport(esxHost);

         // Stays UNKNOWN when no NFS mount is examined at all.
         String vaaiState = EsxHostSupport.HOST_STATE_UNKNOWN;
         boolean nasSelsarioDetected = false;
         try {
            // potential reboot required prior to nas checks ....
            if (esxHostSupport.rebootRequired) {
               // The reboot remedy is stored under the VAAI key first. A later NEEDSINSTALL or
               // NEEDSUPGRADE remedy replaces it, and an OPTIMAL result in
               // getCachedVaaiInstallState removes it.
               esxHostSupport.remedies.put(EsxHostSupport.ESXOPT_VAAI, EsxHostSupport.HOST_STATE_NEEDSREBOOT);
            }

            // nasSelsarioDetected first means the host has any NFS volume type, so the mount list
            // is walked only when NFS exists. It is then reset to mean that an NFS mount on a
            // known array was found.
            List<String> volTypes = esxHost.configInfo.getFileSystemVolume()
               .getVolumeTypeList();
            for (String volType : volTypes) {
               if ("NFS".equalsIgnoreCase(volType)) {
                  // ONLY Pre scan Net File systems (can have multiple types)
                  nasSelsarioDetected = true;
                  break;
               }
            }
            if (nasSelsarioDetected) {
               nasSelsarioDetected = false;
               List<HostFileSystemMountInfo> hostMounts = esxHost.configInfo
                  .getFileSystemVolume().getMountInfo();
               // The first NFS mount owned by a known array decides vaaiState and ends the walk:
               // OPTIMAL if that mount reports vStorage support, otherwise NEEDSINSTALL. NFS
               // mounts of other servers seen before it only set a provisional state, in which
               // NEEDSINSTALL sticks. Example: an unsupported foreign mount, then a supported
               // array mount, ends OPTIMAL. Two foreign mounts, unsupported then supported, end
               // NEEDSINSTALL.
               for (HostFileSystemMountInfo hostMount : hostMounts) {
                  if (nasSelsarioDetected) {
                     break;
                  }
                  // query the volume (could be selsario) ....
                  HostFileSystemVolume hostVolume = hostMount.getVolume();
                  if (null != hostVolume) {
                     if ("NFS".equalsIgnoreCase(hostVolume.getType())) {
                        if (isSelsarioNasVolume(hostVolume)) {
                           nasSelsarioDetected = true;
                           if (isVaaiStorageSupported(hostMount
                              .getVStorageSupport())) {
                              vaaiState = EsxHostSupport.HOST_STATE_OPTIMAL;
                              break;
                           } else {
                              vaaiState = EsxHostSupport.HOST_STATE_NEEDSINSTALL;
                              break;
                           }
                        } else if (isVaaiStorageSupported(hostMount
                           .getVStorageSupport())) {
                           if (!EsxHostSupport.HOST_STATE_NEEDSINSTALL
                              .equals(vaaiState)) {
                              vaaiState = EsxHostSupport.HOST_STATE_OPTIMAL;
                           }
                        } else {
                           vaaiState = EsxHostSupport.HOST_STATE_NEEDSINSTALL;
                        }
                     }
                  }
               }
            }
            // When array NFS is found, NAS starts OPTIMAL and drops to NOT_OPTIMAL with an install
            // remedy unless the mount showed VAAI support. The cached scan result may then change
            // the VAAI state further.
            if (nasSelsarioDetected) {
               esxHostSupport.nasOptimalState = EsxHostSupport.HOST_STATE_OPTIMAL;
               esxHostSupport.vaaiPluginOptimalState = vaaiState;

               if (!EsxHostSupport.HOST_STATE_OPTIMAL.equals(vaaiState)) {
                  esxHostSupport.nasOptimalState = EsxHostSupport.HOST_STATE_NOT_OPTIMAL;
                  esxHostSupport.remedies
                     .put(EsxHostSupport.ESXOPT_VAAI, EsxHostSupport.HOST_STATE_NEEDSINSTALL);
               }
               getCachedVaaiInstallState(esxHostSupport, hostRef);
            } else {
               // nas type not detected so we have at most vaai to worry about...
               esxHostSupport.vaaiPluginOptimalState = vaaiState;
               // Without array NFS, the VAAI state from foreign mounts (or UNKNOWN) is still
               // merged with the cached scan. NAS is set to NOTDETECTED after the merge,
               // overriding any NOT_OPTIMAL the merge wrote. The option checks below cannot change
               // it, because they only downgrade OPTIMAL.
               getCachedVaaiInstallState(esxHostSupport, hostRef);

               esxHostSupport.nasOptimalState = EsxHostSupport.HOST_STATE_NOTDETECTED;
               esxHostSupport.remedies.put(EsxHostSupport.ESXOPT_NAS, EsxHostSupport.HOST_STATE_NOTDETECTED);
               _logger
                  .debug(String
                     .format("Failed to detect selsario NAS storage on host: %s",
                        esxHost.hostName));
            }

            // These NFS and network option checks run whether or not array NFS was found, so
            // remedies and recommended lists are recorded in both cases.
            checkAdvancedConfig(esxHostSupport, EsxHostSupport.ESXOPT_NFS_MAXQUEUEDEPTH, true);
            checkAdvancedConfig(esxHostSupport, EsxHostSupport.ESXOPT_NFS_DELETERPCTIMEOUT, true);
            checkAdvancedConfig(esxHostSupport, EsxHostSupport.ESXOPT_NFS_HEARTBEATFREQUENCY, true);
            checkAdvancedConfig(esxHostSupport, EsxHostSupport.ESXOPT_NFS_MAXVOLUMES, true);
            checkAdvancedConfig(esxHostSupport, EsxHostSupport.ESXOPT_NET_TCPIPHEAPSIZE, true);
            checkAdvancedConfig(esxHostSupport, EsxHostSupport.ESXOPT_NET_TCPIPHEAPMAX, true);

         } catch (Exception ex) {
            // A failure anywhere in the NAS stage, including a SQLException from the array address
            // lookup, marks NAS and VAAI as OPFAILURE; the SAN stage still runs.
            esxHostSupport.nasOptimalState = EsxHostSupport.HOST_STATE_OPFAILURE;
            esxHostSupport.vaaiPluginOptimalState = EsxHostSupport.HOST_STATE_OPFAILURE;
            msg = String.format("ESX[%s] NAS support query failed. %s",
               esxHostSupport.hostName, ex.toString());
            _logger.error(msg, ex);
            esxHostSupport.error = new VCPException(msg, ex);
         }

         boolean sanSelsarioDetected = false;
         String satpState = EsxHostSupport.HOST_STATE_UNKNOWN;
         try {
            // Maps each array LUN's uuid to a vendor-model-display-name string used only in log
            // messages. The multipath loop below finds array LUNs by looking up each LUN id among
            // these uuids.
            Map<String, String> sanLunMap = new HashMap<>();
            List<ScsiLun> scsiLuns = esxHost.configInfo.getStorageDevice()
               .getScsiLun();
            if (null != scsiLuns) {
               for (ScsiLun scsiLun : scsiLuns) {
                  if (IsSelsarioLunModel(scsiLun.getVendor(),
                     scsiLun.getModel())) {
                     String detail = String.format("%s-%s-%s",
                        scsiLun.getVendor(), scsiLun.getModel(),
                        scsiLun.getDisplayName());
                     sanLunMap.put(scsiLun.getUuid(), detail);
                     sanSelsarioDetected = true;
                  }
               }
            }
            if (!sanSelsarioDetected) {
               satpState = EsxHostSupport.HOST_STATE_NOTDETECTED;
               esxHostSupport.remedies.put(EsxHostSupport.ESXOPT_SAN, EsxHostSupport.HOST_STATE_NOTDETECTED);
               _logger.debug(String.format(
                  "Failed to detect Selsario SAN Luns on host:%s",
                  esxHost.hostName));
            } else {
               // SAN starts OPTIMAL. Each array LUN must use round robin (isLunPspSupported with
               // true) and one of the two supported SATP rules. Multipath LUNs with no id, or with
               // an id not in the map, belong to other arrays and are skipped. The loop stops at
               // the first non-optimal LUN, so later LUNs are not examined.
               satpState = EsxHostSupport.HOST_STATE_OPTIMAL;
               List<HostMultipathInfoLogicalUnit> mpLuns = esxHost.configInfo
                  .getStorageDevice().getMultipathInfo().getLun();
               if (null != mpLuns) {
                  for (HostMultipathInfoLogicalUnit mpLun : mpLuns) {
                     String lunId = mpLun.getId();
                     if (StringUtils.isNullOrEmpty(lunId)
                        || !sanLunMap.containsKey(lunId)) {
                        // if multiple  arrays configured; just skip over other arrays....
                        _logger
                           .debug(String.format(
                              "Non selsario LUN scanning PSP rules, id:%s key:%s lun:%s",
                              lunId, mpLun.getKey(), mpLun.getLun()));
                        continue;
                     }

                     String satpRule = mpLun.getStorageArrayTypePolicy()
                        .getPolicy();
                     if (!isLunPspSupported(mpLun.getPolicy().getPolicy(),
                        satpRule, true)) {
                        satpState = EsxHostSupport.HOST_STATE_NOT_OPTIMAL;
                        esxHostSupport.remedies.put(EsxHostSupport.ESXOPT_SATP_PSP, EsxHostSupport.HOST_STATE_ALLPSPNOTSET);
                        _logger.debug(String.format(
                           "Selsario LUN with unsupported PSP:%s %s for host:%s",
                           lunId, sanLunMap.get(lunId), esxHostSupport.hostName));
                     }
                     if (!isLunSatpRuleSupported(satpRule)) {
                        satpState = EsxHostSupport.HOST_STATE_NOT_OPTIMAL;
                        esxHostSupport.remedies
                           .put(EsxHostSupport.ESXOPT_SATP_RULE, EsxHostSupport.HOST_STATE_ALLRULESNOTSET);
                        _logger
                           .info(String
                              .format(
                                 "IntelliFlash LUN with non-optimal SATP rule:%s lun:%s %s for host:%s",
                                 satpRule, lunId, sanLunMap.get(lunId),
                                 esxHostSupport.hostName));
                     }
                     // if errors break in this loop...
                     if (!EsxHostSupport.HOST_STATE_OPTIMAL.equals(satpState)) {
                        break;
                     }
                  }
               }
            }
            // Both states take the LUN result. Only sanOptimalState can then be downgraded by the
            // disk and VMFS option checks below, and only from OPTIMAL.
            esxHostSupport.sanOptimalState = satpState;
            esxHostSupport.satpRuleOptimalState = satpState;

            // These checks pass nasCheck as false, so failures count against SAN. Like the NFS
            // checks, they run even when no array LUN was found.
            checkAdvancedConfig(esxHostSupport, EsxHostSupport.ESXOPT_DISK_MAXIOSIZE, false);
            checkAdvancedConfig(esxHostSupport, EsxHostSupport.ESXOPT_VMFS_USEATSFORHBONVMFS, false);
         } catch (Exception ex) {
            esxHostSupport.sanOptimalState = EsxHostSupport.HOST_STATE_OPFAILURE;
            esxHostSupport.satpRuleOptimalState = EsxHostSupport.HOST_STATE_OPFAILURE;
            msg = String.format("ESX[%s] SAN support query failed. %s",
               esxHostSupport.hostName, ex.toString());
            _logger.error(msg, ex);
            esxHostSupport.error = new VCPException(msg, ex);
         }
         pv.value = esxHostSupport;
      } catch (Exception ex) {
         // Reached mainly when the connection check or the host data fetch fails, since the two
         // stages catch their own errors; all four states become OPFAILURE.
         esxHostSupport.sanOptimalState = EsxHostSupport.HOST_STATE_OPFAILURE;
         esxHostSupport.satpRuleOptimalState = EsxHostSupport.HOST_STATE_OPFAILURE;
         esxHostSupport.nasOptimalState = EsxHostSupport.HOST_STATE_OPFAILURE;
         esxHostSupport.vaaiPluginOptimalState = EsxHostSupport.HOST_STATE_OPFAILURE;
         msg = VCPException
            .getMessageWDetails("ESX Host NAS-SAN support query failed.", ex);
         _logger.error(msg, ex);
         esxHostSupport.error = new VCPException(msg, ex);
         pv.value = esxHostSupport;
      }
      logHostSupport("DetermineHostSupport(end)", esxHostSupport);
      _logger.trace("EXIT determineHostSupport");
      return pv;
   }

   /**
    * Writes the support result at info level, but only when debug logging is enabled. Any
    * exception while formatting, for example from a null setting value, is logged and swallowed,
    * so logging does not break the support query.
    */
   private void logHostSupport(String caller, EsxHostSupport esxHostSupport) {
      try {
         // this logging is VERY verbose, only do it when debug is enabled
         if (!_logger.isDebugEnabled())  {
            return;
         }
         if (null == esxHostSupport || null == esxHostSupport.remedies) {
            _logger.info("esxHostSupport state to log is null!!!!");
            return;
         }
         _logger.info(String.format(
               "EsxHostSupport %s - host:[%s-%s]",
               caller,
               esxHostSupport.hostName, esxHostSupport.hostVersion));
         _logger.info(String.format(
               " NAS:[%s] SAN:[%s]",
               esxHostSupport.nasOptimalState, esxHostSupport.sanOptimalState));
         _logger.info(String.format(
               " VAAI:[%s] PSP:[%s] remedies:%d",
               esxHostSupport.vaaiPluginOptimalState, esxHostSupport.satpRuleOptimalState,
               esxHostSupport.remedies.size()));

         for (Map.Entry<String, String> remedy : esxHostSupport.remedies
               .entrySet()) {
            _logger.info(String.format("  Remedy[%20s] - %s", remedy.getKey(),
                  remedy.getValue()));
         }
         for (Map.Entry<String, Object> setting : esxHostSupport.currentSettings
               .entrySet()) {
            _logger.info(String.format("  Current[%25s]= %s", setting.getKey(),
                  setting.getValue().toString()));
         }
         for (Map.Entry<String, List<String>> recommended : esxHostSupport.recommendedSettings
               .entrySet()) {
            _logger.info(String.format("  Recommended[%25s]= %s",
                  recommended.getKey(),
                  recommended.getValue().toString()));
         }
      } catch(Exception ex) {
         _logger.error("Unexpected error logging object references", ex);
      }
   }

   /**
    * Combines the state from live mount data with the cached VAAI scan for the same host uid. If a
    * scan is cached, a non-optimal state goes to esxVaai.getVaaiInstallOptimal for a possibly
    * better answer. An OPTIMAL state that needs an upgrade becomes NEEDSUPGRADE, and any
    * non-optimal result drags NAS to NOT_OPTIMAL. Without a cached scan the state is left as it
    * is. Finally the VAAI remedy is set to NEEDSINSTALL, or cleared for OPTIMAL; other states keep
    * whatever remedy was there. The same object passed in is returned.
    */
   private EsxHostSupport getCachedVaaiInstallState(
         EsxHostSupport esxHostSupport, Object hostRef) {

      // merge the cached VAAI scan result for this host into the support state
      String vaaiState = esxHostSupport.vaaiPluginOptimalState;
      String uid = getVmwBase().constructUid(hostRef);
      EsxHostVaai esxVaai = null;
      if (_vaaiScanMap.containsKey(uid)) {
         esxVaai = _vaaiScanMap.get(uid);
      }
      if (null != esxVaai) {
         if (!EsxHostSupport.HOST_STATE_OPTIMAL.equals(vaaiState)) {
            vaaiState = esxVaai.getVaaiInstallOptimal(vaaiState);
         }
         if (EsxHostSupport.HOST_STATE_OPTIMAL.equals(vaaiState) &&
               esxVaai.doesVaaiNeedUpgrade()) {
            vaaiState = EsxHostSupport.HOST_STATE_NEEDSUPGRADE;
            esxHostSupport.remedies
                  .put(EsxHostSupport.ESXOPT_VAAI, EsxHostSupport.HOST_STATE_NEEDSUPGRADE);
         }
         esxHostSupport.vaaiPluginOptimalState = vaaiState;
         if (!EsxHostSupport.HOST_STATE_OPTIMAL.equals(vaaiState)) {
            esxHostSupport.nasOptimalState = EsxHostSupport.HOST_STATE_NOT_OPTIMAL;
         }
      }
      if (EsxHostSupport.HOST_STATE_NEEDSINSTALL.equals(vaaiState)) {
         esxHostSupport.remedies.put(EsxHostSupport.ESXOPT_VAAI, EsxHostSupport.HOST_STATE_NEEDSINSTALL);
      } else if (EsxHostSupport.HOST_STATE_OPTIMAL.equals(vaaiState)) {
         esxHostSupport.remedies.remove(EsxHostSupport.ESXOPT_VAAI);
      }
      return esxHostSupport;
   }

   /**
    * Reads the host's name, config, configManager and summary in one property collector call. It
    * then asks the host's option manager for each advanced option one at a time, keeping the first
    * value returned. The VMFS3 and VMFS5 ATS heartbeat options are folded into one flag under
    * ESXOPT_VMFS_USEATSFORHBONVMFS. The host must be connected, or the check throws VCPException.
    * Only the three vim fault types are logged here before being rethrown.
    */
   public VMwareHostSystemInfo getHostDataPropertiesExec(Object hostRef)
         throws InvalidPropertyFaultMsg, RuntimeFaultFaultMsg,
         InvalidNameFaultMsg {
      _logger.trace("ENTER getHostDataProperties");
      VMwareHostSystemInfo esxHost = new VMwareHostSystemInfo();
      ManagedObjectReference hostMor = _vmwBase.constructMOR(hostRef);
      try {
         checkHostConnection(hostRef,"Get host properties");
         // The filter spec built by _vmwBase decides which properties come back. The loop below
         // reads only name, config, configManager and summary, matched ignoring case, and ignores
         // contents of objects that are not HostSystem.
         List<ObjectContent> objectContents = getOpVimport(hostRef)
            .retrieveProperties(
               getOpServiceContent(hostRef).getPropertyCollector(),
               _vmwBase.constructPropertyFilterSpecsForHostDataQuery(hostMor));
         esxHost.configManager = null;
         HostListSummary hostSummary = null;
         if (objectContents != null) {
            for (ObjectContent content : objectContents) {
               List<DynamicProperty> dps = content.getPropSet();
               if (dps != null
                  && HOST_TYPE.equalsIgnoreCase(content.getObj().getType())) {
                  for (DynamicProperty dp : dps) {
                     _logger.debug(String.format("dynamic property, content:%s propType:%s props:%d",
                        content.getObj().getType(), dp.getName(),
                        content.getPropSet().size()));
                     if (dp.getName().equalsIgnoreCase("name")) {
                        esxHost.hostName = (String) dp.getVal();
                     } else if (dp.getName().equalsIgnoreCase("config")) {
                        esxHost.configInfo = (HostConfigInfo) dp.getVal();
                     } else if (dp.getName()
                        .equalsIgnoreCase("configManager")) {
                        esxHost.configManager = (HostConfigManager) dp.getVal();
                     } else if (dp.getName().equalsIgnoreCase("summary")) {
                        hostSummary = (HostListSummary) dp.getVal();
                     }
                  }
               }
            }
         }

         // query the vsphere advanced options, each query returns a single value
         ManagedObjectReference optionManager = esxHost.configManager.getAdvancedOption();
         // Each option is a separate queryOptions round trip, and its value is stored as the
         // object the host returns.
         esxHost.advancedConfigInfo.put(EsxHostSupport.ESXOPT_NFS_MAXQUEUEDEPTH,
         getOpVimport(hostRef).queryOptions(optionManager,EsxHostSupport.ESXOPT_NFS_MAXQUEUEDEPTH).get(0).getValue());
         esxHost.advancedConfigInfo.put(EsxHostSupport.ESXOPT_NFS_HEARTBEATFREQUENCY,
            getOpVimport(hostRef).queryOptions(optionManager,EsxHostSupport.ESXOPT_NFS_HEARTBEATFREQUENCY).get(0).getValue());
         esxHost.advancedConfigInfo.put(EsxHostSupport.ESXOPT_NFS_DELETERPCTIMEOUT,
            getOpVimport(hostRef).queryOptions(optionManager,EsxHostSupport.ESXOPT_NFS_DELETERPCTIMEOUT).get(0).getValue());
         esxHost.advancedConfigInfo.put(EsxHostSupport.ESXOPT_NFS_MAXVOLUMES,
            getOpVimport(hostRef).queryOptions(optionManager,EsxHostSupport.ESXOPT_NFS_MAXVOLUMES).get(0).getValue());
         esxHost.advancedConfigInfo.put(EsxHostSupport.ESXOPT_NET_TCPIPHEAPSIZE,
            getOpVimport(hostRef).queryOptions(optionManager,EsxHostSupport.ESXOPT_NET_TCPIPHEAPSIZE).get(0).getValue());
         esxHost.advancedConfigInfo.put(EsxHostSupport.ESXOPT_NET_TCPIPHEAPMAX,
            getOpVimport(hostRef).queryOptions(optionManager,EsxHostSupport.ESXOPT_NET_TCPIPHEAPMAX).get(0).getValue());
         esxHost.advancedConfigInfo.put(EsxHostSupport.ESXOPT_DISK_MAXIOSIZE,
            getOpVimport(hostRef).queryOptions(optionManager,EsxHostSupport.ESXOPT_DISK_MAXIOSIZE).get(0).getValue());
         Long atsHeartbeatForVmfs3 = (Long) getOpVimport(hostRef).queryOptions(optionManager,EsxHostSupport.ESXOPT_VMFS3_USEATSFORHBONVMFS3).get(0).getValue();
         Long atsHeartbeatForVmfs5 = (Long) getOpVimport(hostRef).queryOptions(optionManager,EsxHostSupport.ESXOPT_VMFS3_USEATSFORHBONVMFS5).get(0).getValue();
         // both need to be off, to be optimal
         Long atsHearbeatForVmfs = 0L;
         // The != tests unbox the Longs, so they compare values, not references. Example: VMFS3 0
         // and VMFS5 0 stores 0; VMFS3 0 and VMFS5 1 stores 1.
         if (atsHeartbeatForVmfs5 != 0L || atsHeartbeatForVmfs3 != 0L) {
            atsHearbeatForVmfs = 1L;
         }

         esxHost.advancedConfigInfo.put(EsxHostSupport.ESXOPT_VMFS_USEATSFORHBONVMFS, atsHearbeatForVmfs);
         esxHost.rebootRequired = hostSummary.isRebootRequired();
         esxHost.hostVersion = hostSummary.getConfig().getProduct()
            .getVersion();
      } catch (InvalidPropertyFaultMsg | RuntimeFaultFaultMsg
         | InvalidNameFaultMsg ex) {
         _logger.error("Query host attributes failed with vmware error.", ex);
         throw ex;
      }
      _logger.trace("EXIT getHostDataProperties");
      return esxHost;
   }

   /**
    * Returns getHostDataPropertiesExec's result as the value of the host data property. Vim faults
    * are logged a second time here and rethrown through getHostProperties to the catch in
    * getProperties.
    */
   public PropertyValue getHostDataProperties(Object hostRef)
         throws InvalidPropertyFaultMsg, RuntimeFaultFaultMsg,
         InvalidNameFaultMsg {
      PropertyValue pv = new PropertyValue();
      pv.resourceObject = hostRef;
      pv.propertyName = HOSTDATA_PROPERTY;

      try {
         pv.value = getHostDataPropertiesExec(hostRef);
         return pv;
      } catch  (InvalidPropertyFaultMsg | RuntimeFaultFaultMsg
        | InvalidNameFaultMsg vmex) {
            _logger.error("Query host attributes failed with vmware error.", vmex);
            throw vmex;
      }
   }


   /**
    * Brings the multipath policy of the array's block LUNs on one host to a target: round robin
    * when setIFlashSupportedPolicy is true, otherwise the SATP rule's default. A non-null dsMatch
    * narrows the LUNs to those whose canonical name contains its lun id. Unlike
    * determineHostSupport, this method throws on failure. A VCPException is rethrown after SAN and
    * SATP states are marked OPFAILURE, and any other exception is wrapped. Finding no matching LUN
    * is not a failure: the result comes back NOTDETECTED with an error message attached.
    */
   public EsxHostSupport setPspPolicyAdapter(Object hostRef,
         boolean setIFlashSupportedPolicy, DatastoreMatch dsMatch) {
      _logger.trace("ENTER setPspPolicyAdapter");
      EsxHostSupport esxHostSupport = new EsxHostSupport();
      String msg = "";
      try {
         VMwareHostSystemInfo esxHost = new VMwareHostSystemInfo();
         try {
            esxHost = getHostDataPropertiesExec(hostRef);
         } catch (Exception ex) {
            _logger.error(
               "Failed to get host properties for setting SATP policy", ex);
            throw new VCPException(String.format("Failed to get Host data to set PSP policy. %s",ex.toString()));
         }
         if (null == esxHost || null == esxHost.configInfo) {
            throw new VCPException(
               "Failed to find host data properties to set SATP policy");
         }
         esxHostSupport = new EsxHostSupport(esxHost);

         boolean sanSelsarioDetected = false;
         String satpState = EsxHostSupport.HOST_STATE_UNKNOWN;
         Map<String, String> sanLunMap = new HashMap<>();
         List<ScsiLun> scsiLuns = esxHost.configInfo.getStorageDevice()
            .getScsiLun();
         if (null != scsiLuns) {
            // Example with a filter for lun id abc123: an array LUN with canonical name naa.ABC123
            // matches after lowercasing. Array LUNs of other datastores never enter the map, so
            // they are never changed below.
            for (ScsiLun scsiLun : scsiLuns) {
               if (IsSelsarioLunModel(scsiLun.getVendor(), scsiLun.getModel())) {
                  String detail = String.format("%s-%s-%s",
                        scsiLun.getVendor(), scsiLun.getModel(),
                        scsiLun.getDisplayName());

                  // the datastore lun can only be verified
                  // against the scsi lun via the canonical name.
                  if (!DatastoreMatch
                     .doesLunMatch(dsMatch, scsiLun.getCanonicalName())) {
                     continue;
                  }
                  sanLunMap.put(scsiLun.getUuid(), detail);
                  sanSelsarioDetected = true;
               }
            }
         }
         if (!sanSelsarioDetected) {
            satpState = EsxHostSupport.HOST_STATE_NOTDETECTED;
            msg = String.format(
               "No managed intelli-flash SAN storage was detected to set the Path Selection Policy(PSP) on the host: %s",
               esxHostSupport.hostName);
            _logger.info(msg);
            esxHostSupport.error = new VCPException(msg);
         } else {
            // Each matching LUN is handled in turn. An unsupported SATP rule stops the loop with
            // an error; otherwise the PSP is changed only if it is not already the target. A
            // failed change on one LUN is recorded and the loop goes on, so several LUNs can
            // change before the last stored error is thrown after the loop.
            satpState = EsxHostSupport.HOST_STATE_OPTIMAL;
            List<HostMultipathInfoLogicalUnit> mpLuns = esxHost.configInfo
                  .getStorageDevice().getMultipathInfo().getLun();
            if (null != mpLuns) {
               for (HostMultipathInfoLogicalUnit mpLun : mpLuns) {
                  String lunId = mpLun.getId();
                  if (StringUtils.isNullOrEmpty(lunId)
                        || !sanLunMap.containsKey(lunId)) {
                     // if multiple  arrays configured; just skip over other arrays....
                     _logger.debug(String
                           .format(
                                 "Non selsario LUN scanning PSP rules, id:%s",
                                 lunId));
                     continue;
                  }
                  String satpRule = mpLun.getStorageArrayTypePolicy()
                        .getPolicy();
                  if (!isLunSatpRuleSupported(satpRule)) {
                     satpState = EsxHostSupport.HOST_STATE_NOT_OPTIMAL;
                     msg = String
                           .format(
                                 "skipping LUN with un-supported SATP rule (lun:%s %s) for host:%s",
                                 lunId, sanLunMap.get(lunId),
                                 esxHostSupport.hostName);
                     _logger.debug(msg);
                     esxHostSupport.error = new VCPException(msg);
                     // The break leaves later LUNs untouched; the stored error is thrown right
                     // after the loop.
                     break;
                  }
                  try {
                     msg = String.format(
                        "checking and setting LUN SATP PSP policy (lun:%s)",
                           sanLunMap.get(lunId));
                     // Example: flag false, ALUA rule, current round robin. The default is MRU, so
                     // the LUN is reverted to MRU; with the flag true the same LUN is left alone.
                     if (!isLunPspSupported(mpLun.getPolicy().getPolicy(),
                           satpRule, setIFlashSupportedPolicy)) {
                        String oldPsp = mpLun.getPolicy().getPolicy();
                        String newPsp = EsxHostSupport.SATP_PSP_RR;
                        if (!setIFlashSupportedPolicy) {
                           newPsp = getDefaultPspForSATP(mpLun
                                 .getStorageArrayTypePolicy().getPolicy());
                        }
                        msg = String.format(
                           "setting LUN PSP, id:%s[%s] Rule:[new:%s old:%s]"
                              + " on host:%s. ", lunId,
                              sanLunMap.get(lunId), newPsp, oldPsp,
                              esxHostSupport.hostName);
                        _logger.info(msg);

                        // getPspPolicy throws when FIXED is chosen and no path works; the catch
                        // below records that for this LUN only.
                        HostMultipathInfoLogicalUnitPolicy policy = getPspPolicy(
                           mpLun, newPsp);

                        // The change goes through the host's storage system and names the LUN by
                        // the same id that was matched against the SCSI uuids.
                        getOpVimport(hostRef).setMultipathLunPolicy(
                              esxHost.configManager.getStorageSystem(), lunId,
                              policy);
                     }
                  } catch (Exception ex) {
                     _logger.error("Failure on " + msg, ex);
                     esxHostSupport.error = new VCPException("Failure on "
                           + msg + ex.toString(), ex);
                  }
               }
               // Reached only when array LUNs were found. The stored VCPException is handled by
               // the catch below, which marks the states OPFAILURE and rethrows.
               if (null != esxHostSupport.error) {
                  throw esxHostSupport.error;
               }
            }
         }
         esxHostSupport.sanOptimalState = satpState;
         esxHostSupport.satpRuleOptimalState = satpState;
      } catch (VCPException vex) {
         esxHostSupport.satpRuleOptimalState = EsxHostSupport.HOST_STATE_OPFAILURE;
         esxHostSupport.sanOptimalState = EsxHostSupport.HOST_STATE_OPFAILURE;
         _logger.error("ESX PSP Policy update fault.", vex);
         if (null == esxHostSupport.error) {
            esxHostSupport.error = vex;
         }
         throw vex;
      } catch (Exception ex) {
         esxHostSupport.satpRuleOptimalState = EsxHostSupport.HOST_STATE_OPFAILURE;
         esxHostSupport.sanOptimalState = EsxHostSupport.HOST_STATE_OPFAILURE;
         msg = String.format("Unexpected ESX PSP Policy update fault. %s",
               ex.toString());
         _logger.error(msg, ex);
         esxHostSupport.error = new VCPException(msg, ex);
         throw esxHostSupport.error;
      }
      _logger.trace("EXIT setPspPolicyAdapter");
      return esxHostSupport;
   }

   /**
    * Returns the host's runtime connection state as the enum's string form, or "unknown" when the
    * lookup fails. Callers compare it with "connected" ignoring case, so "unknown" counts as not
    * connected.
    */
   public String getHostConnectionStateExec(Object hostRef) {

      String connectionState = "unknown";
      try {
         ManagedObjectReference hostMor = _vmwBase.constructMOR(hostRef);
         _vmwBase.logObjectReference(hostRef, hostMor, "getConnectionState");
         Map<String, Object> foundProperties = _vmwBase.getObjectRefProperties(hostRef,
            new String[] { "runtime" });
         connectionState = ((HostRuntimeInfo) foundProperties.get("runtime"))
            .getConnectionState().toString();
      } catch (Exception ex) {
         _logger.error("Query host connection state failed", ex);
         // if unknown is the connection state - then most likely a fault has occurred
         // and the host is treated as not connected.
      }
      _logger.debug(String.format("Connection state:%s", connectionState));
      return connectionState;
   }

   public boolean isHostConnected(Object hostRef) {
     String connectionState = getHostConnectionStateExec(hostRef);
     return "connected".equalsIgnoreCase(connectionState);
   }

   /**
    * Throws VCPException with UNABLE_TO_CONNECT unless connected; the operation text names the
    * caller's action in the message.
    */
   public void checkHostConnection(Object hostRef, String operation) {
     String connectionState = getHostConnectionStateExec(hostRef);
     if (!"connected".equalsIgnoreCase(connectionState)) {
         throw new VCPException(String
            .format(
               "ESX Host must be in a connected state (current state:%s) to do the current operation (%s). Please check connection, that the host is managed by the VCenter and try again.",
               connectionState, operation), PluginExceptionCode.UNABLE_TO_CONNECT);
     }
   }

   /**
    * Returns an empty string when the name lookup fails; in this class the name is used only for
    * log messages in getHostClusterName.
    */
   private String getHostName(Object hostRef) {
      String hostName = "";
      try {
         Map<String, Object> foundProperties = _vmwBase.getObjectRefProperties(hostRef,
            new String[] { "name" });
         hostName = (String) foundProperties.get("name");
      } catch (Exception ex) {
         _logger.error("Query host name", ex);
      }
      _logger.debug(String.format("Host name:%s", hostName));
      return hostName;
   }

   /**
    * Reads the patch manager reference from the host's configManager; it is the kind of reference
    * the scan, install and uninstall methods take as their patch manager argument.
    */
   public ManagedObjectReference getHostPatchManager(Object hostRef)
         throws RuntimeFaultFaultMsg, InvalidPropertyFaultMsg {

      ManagedObjectReference patchManager = null;
      Map<String, Object> foundProperties = _vmwBase.getObjectRefProperties(
         hostRef, new String[] { "configManager" });
      patchManager = ((HostConfigManager) foundProperties.get("configManager"))
         .getPatchManager();
      return patchManager;
   }

   /**
    * Writes the given advanced options to the host in one updateOptions call; each map entry
    * becomes one OptionValue, with key and value passed through unchanged. The full host data is
    * fetched first only to reach the option manager through configManager. On success the result
    * reports VMOP_SUCCESS. On failure the status is set to VMOP_FAILED, but a VCPException is
    * thrown instead of returning the result; other exceptions are wrapped by
    * VCPException.makeError.
    */
   public OperationResult setHostDataProperties(Object hostRef,
         Map<String, Object> advancedOptions) {
      _logger.trace("ENTER setHostDataProperties()");
      OperationResult result = new OperationResult();
      VMwareHostSystemInfo esxHost = new VMwareHostSystemInfo();

      try {
         // try and retrieve data...
         try {
            esxHost = getHostDataPropertiesExec(hostRef);
         } catch (Exception ex) {
            _logger
               .error(
                  String
                     .format("Failed to get host data properties to determine supportability"),
                  ex);
            throw ex;
         }
         if (null == esxHost || null == esxHost.configInfo) {
            throw new VCPException(
               "Failed to find host data properties in order to update them.",
               PluginExceptionCode.RESOURCE_NOT_FOUND);
         }
         try {
            List<OptionValue> advancedOptionValues = new ArrayList<>();
            for (Map.Entry<String, Object> advOption : advancedOptions
               .entrySet()) {
               OptionValue optValue = new OptionValue();
               optValue.setKey(advOption.getKey());
               optValue.setValue(advOption.getValue());
               advancedOptionValues.add(optValue);
            }
            getOpVimport(hostRef).updateOptions(
               esxHost.configManager.getAdvancedOption(), advancedOptionValues);
         } catch (Exception ex) {
            _logger
               .error(
                  "Failed to update advanced host attributes (MaxQueueDepth,HeartBeat,DeleteRpcTimeout,etc.)",
                  ex);
            throw ex;
         }

         result.summaryStatus = OperationResult.VMOP_SUCCESS;
      } catch (VCPException vex) {
         result.summaryStatus = OperationResult.VMOP_FAILED;
         _logger.error("Update host advanced options and attributes failed",
            vex);
         throw vex;
      } catch (Exception ex) {
         result.summaryStatus = OperationResult.VMOP_FAILED;
         _logger.error("Update host advanced options and attributes failed",
            ex);
         throw VCPException.makeError("Failed to update ESX host settings.",
            ex);
      }
      _logger.trace("EXIT setHostDataProperties()");
      return result;
   }
   /**
    * Runs a patch manager scan of the host against the metadata URL and returns the VAAI plugin
    * entries found in the scan XML. It works in three steps, each with its own error message:
    * start the scan task, wait for its info property with a listener given
    * EsxHostVaai.SCAN_TIMEOUT_MS, then parse the result. Every failure surfaces as VCPException.
    * The returned EsxHostVaai is not written into _vaaiScanMap here.
    */
   public EsxHostVaai scanEsxHostVaaiState(Object hostRef,
         ManagedObjectReference patchManagerMor, String metaUrl) {
      _logger.trace("ENTER scanHostVaaiPatches()");
      String msg = "";
      EsxHostVaai esxVaai = new EsxHostVaai(EsxHostVaai.ESXOP_GETVAAI, hostRef, metaUrl,
         null, _vmwBase.constructUid(hostRef));
      VMwareHostSystemInfo esxHost = new VMwareHostSystemInfo();
      ManagedObjectReference taskMor = new ManagedObjectReference();
      TaskInfo taskInfo;
      try {
         // Only the name and reboot flag are read; checkForUpgrade receives this object after
         // parsing.
         esxHost = getEsxHost(hostRef);
         HostPatchManagerPatchManagerOperationSpec scanRequest = new HostPatchManagerPatchManagerOperationSpec();

         // The scan is started with the single metadata URL and no bundle URLs; taskInfo is filled
         // by the wait in the next block.
         taskMor = getOpVimport(hostRef)
               .scanHostPatchV2Task(patchManagerMor, Arrays.asList(metaUrl),
                     null, scanRequest);
         taskInfo = null;
      } catch (Exception ex) {
         msg = String.format(
               "Failed to scan patches for vaai version check: %s",
               ex.toString());
         _logger.error(msg, ex);
         throw new VCPException(msg, ex);
      }
      try {
         IPropertyUpdateListener listener = new ScanHostPatchListener(
               EsxHostVaai.SCAN_TIMEOUT_MS);
         Map<String, Object> foundProperties = _vmwBase.waitForProperties(taskMor,
               new String[] { "info" }, listener, hostRef);
         taskInfo = (TaskInfo) foundProperties.get("info");
      } catch (Exception ex) {
         msg = String.format(
               "Failed to scan for the properties for the VAAI version check: %s",
               ex.toString());
         _logger.error(msg, ex);
         throw new VCPException(msg, ex);
      }

      try {
         HostPatchManagerResult patchesResult = (HostPatchManagerResult) taskInfo
               .getResult();
         // A null result becomes a VCPException, which the catch below logs and rethrows
         // unchanged.
         if (patchesResult == null) {
            throw new VCPException(
                  "Null or empty patches result returned from VAAI scan.");
         }
         String xmlString = patchesResult.getXmlResult();
         String errorCode = StringUtils.getAttributeFromXMLString(_logger,
               xmlString, "errorCode");
         _logger.debug(String.format("xml scan debug - errocode:%s xml:%s",
               errorCode, xmlString));
         // A missing or empty errorCode attribute counts as success. Only another code other than
         // "0" aborts, with errorDesc put in front of the message.
         if (!StringUtils.isNullOrEmpty(errorCode)
            && !errorCode.equals("0")) {
            String errorDesc = StringUtils.getAttributeFromXMLString(_logger,
                  xmlString, "errorDesc");
            throw new VCPException(
                  String.format(
                        "%s Detected error code parsing the VAAI scan VIB data, errorcode: %s. ",
                        errorDesc, errorCode));
         }
         // Two lookups for the same vib id. First come the vib-scan-data entries keyed by id, with
         // the package state and version elements. Then come the metadata-scan-data entries keyed
         // by vibId, with the install and uninstall operation elements and their allowed, errno
         // and errmsg parts. Both sets are appended to vaaiList.
         Map<String, String[]> elementMap = new HashMap<>();
         elementMap.put(EsxHostVaai.VAAIST_PKGSTATE, null);
         elementMap.put(EsxHostVaai.VAAIST_VERSION, null);
         List<XmlEntry> resultList = StringUtils.getEntryFromXMLString(_logger,
               xmlString, "vib-scan-data", "id", "tgl-vaai-nas-diskplugin",
               elementMap);
         esxVaai.vaaiList.addAll(resultList);
         // Cleared so the state and version elements are not requested again in the second query.
         elementMap.clear();
         elementMap.put("installOperation", new String[] { "allowed", "errno",
               "errmsg" });
         elementMap.put("uninstallOperation", new String[] { "allowed",
               "errno", "errmsg" });
         resultList = StringUtils.getEntryFromXMLString(_logger, xmlString,
               "metadata-scan-data", "vibId", "tgl-vaai-nas-diskplugin",
               elementMap);
         esxVaai.vaaiList.addAll(resultList);
         // The completion time is stamped first; checkForUpgrade then runs with the host object
         // read at the start, and a VCPException from it is rethrown unchanged.
         esxVaai.setCompletionTime();

         // here we check if we need to upgrade ...
         esxVaai.checkForUpgrade(_logger, esxHost);
      } catch (VCPException exVcp) {
         msg = String.format(
             "Error detected parsing Vaai scan returned properties: %s",
             exVcp.toString());
         _logger.error(msg, exVcp);
         throw exVcp;
      } catch (Exception ex) {
         msg = String
               .format(
                     "Unexpected error detected parsing returned properties for the VAAI version check: %s",
                     ex.toString());
         _logger.error(msg, ex);
         throw new VCPException(msg, ex);
      }
      _logger.trace("EXIT scanHostVaaiPatches()");
      return esxVaai;
   }

   /**
    * Installs the VAAI vib from vibUrl through the patch manager and waits on the task info with a
    * listener given 120000 ms. The result XML decides the outcome. Code 7 is reported as a
    * possible download failure, with the URL taken from the XML. Code 80 is the only success and,
    * as the log message says, means the host must reboot for the change to take effect. Every
    * other code fails, and any failure surfaces as VCPException.
    */
   public EsxHostVaai installVaaiPlugin(Object hostRef,
         ManagedObjectReference patchMangerMor, String vibUrl) {
      _logger.trace("ENTER installVAAIPlugin()");
      String msg = "";
      EsxHostVaai esxVaai = new EsxHostVaai(EsxHostVaai.ESXOP_INSTALLVAAI, hostRef, null, vibUrl,
         getVmwBase().constructUid(hostRef));
      try {
         HostPatchManagerPatchManagerOperationSpec installRequest = new HostPatchManagerPatchManagerOperationSpec();

         ManagedObjectReference taskMor = getOpVimport(hostRef)
               .installHostPatchV2Task(patchMangerMor, null, null,
                     Arrays.asList(vibUrl), installRequest);

         TaskInfo taskInfo = null;
         try {
            IPropertyUpdateListener listener = new ScanHostPatchListener(
                  120000L);
            Map<String, Object> foundProperties = _vmwBase.waitForProperties(
                  taskMor, new String[] { "info" }, listener, hostRef);
            taskInfo = (TaskInfo) foundProperties.get("info");
         } catch (Exception ex) {
            msg = String.format(
                  "Failed while waiting for the VAAI install: %s", ex.toString());
            _logger.error(msg, ex);
            throw new VCPException(msg, ex);
         }

         HostPatchManagerResult resultObject = (HostPatchManagerResult) taskInfo
               .getResult();
         String xmlResult = resultObject.getXmlResult();

         String errorCode = StringUtils.getAttributeFromXMLString(_logger,
               xmlResult, "errorCode");
         String errorDesc = StringUtils.getAttributeFromXMLString(_logger,
               xmlResult, "errorDesc");
         _logger
               .debug(String
                     .format(
                           "VAAI Install finished with code:%s description:%s xmlResult:%s",
                           errorCode, errorDesc, xmlResult));
         if (errorCode.equals("7")) {
            // code 7: the vib could not be downloaded from the URL
            String url = StringUtils.getAttributeFromXMLString(_logger,
                  xmlResult, "url");
            msg = String
                  .format(
                        "May have failed to download VAAI vib (code:7). %s from URL: %s. Please check network connectivity, system load, and then retry.",
                  errorDesc, url);
            _logger.error(msg);
            throw new VCPException(msg);
         }
         // Unlike the scan and the uninstall, a missing errorCode attribute is not accepted as
         // success here.
         if (!errorCode.equals("80")) {
            msg = String.format(
                  "%s VAAI NFS plugin install returned unexpected error code: %s.",
                  errorDesc, errorCode);
            _logger.error(msg);
            throw new VCPException(msg);
         }
         _logger
               .info("VAAI NFS plugin install was successful (code:80, the ESX Host needs to be rebooted for the changes to be effective.)");
         esxVaai.setCompletionTime();

      } catch (VCPException exV) {
         msg = String.format("VAAI install failed, error:%s", exV.toString());
         _logger.error(msg, exV);
         throw exV;
      } catch (Exception ex) {
         msg = String
               .format("VAAI install failed, error:%s", ex.toString());
         _logger.error(msg, ex);
         throw new VCPException(msg, ex);
      }
      _logger.trace("EXIT installVAAIPlugin()");
      return esxVaai;
   }

   /**
    * Removes the VAAI plugin by bulletin id through the patch manager and waits on the task info
    * with a listener given 120000 ms. Success is code 80 or a missing or empty errorCode; any
    * other code fails with errorDesc in the message. A failure while waiting is rethrown as is,
    * then wrapped by the generic catch unless it is already a VCPException.
    */
   public EsxHostVaai uninstallVaaiPlugin(Object hostRef,
         ManagedObjectReference patchMangerMor, String bulletinId) {
      _logger.trace("ENTER uninstallVAAIPlugin()");
      String msg = "";
      EsxHostVaai esxVaai = new EsxHostVaai(EsxHostVaai.ESXOP_UNINSTALLVAAI, hostRef, bulletinId,
         _vmwBase.constructUid(hostRef));
      try {
         HostPatchManagerPatchManagerOperationSpec uninstallRequest = new HostPatchManagerPatchManagerOperationSpec();
         ManagedObjectReference taskMor = getOpVimport(hostRef)
            .uninstallHostPatchTask(patchMangerMor, Arrays.asList(bulletinId),
              uninstallRequest);
         TaskInfo taskInfo = null;
         try {
            IPropertyUpdateListener listener = new ScanHostPatchListener(
               120000L);
            Map<String, Object> foundProperties = _vmwBase.waitForProperties(
               taskMor, new String[] { "info" }, listener,
               hostRef);
            taskInfo = (TaskInfo) foundProperties.get("info");
         } catch (Exception ex) {
            msg = String.format(
                  "Failed while waiting for the VAAI uninstall: %s",
                  ex.toString());
            _logger.error(msg, ex);
            throw ex;
         }
         HostPatchManagerResult resultObject = (HostPatchManagerResult) taskInfo
               .getResult();
         String xmlResult = resultObject.getXmlResult();

         String errorCode = StringUtils.getAttributeFromXMLString(_logger,
               xmlResult, "errorCode");
         String errorDesc = StringUtils.getAttributeFromXMLString(_logger,
               xmlResult, "errorDesc");
         _logger
               .debug(String
                     .format(
                           "VAAI uninstall finished with code:%s description:%s xmlResult:%s",
                           errorCode, errorDesc, xmlResult));
         if (!StringUtils.isNullOrEmpty(errorCode)
            && !errorCode.equals("80")) {
            msg = String.format(
                  "%s VAAI NFS plugin uninstall returned unexpected error code: %s.",
                  errorDesc, errorCode);
            throw new VCPException(msg);
         }
         _logger.info(String.format("VAAI plugin uninstalled successfully (code:%s)",errorCode));
         esxVaai.setCompletionTime();
      } catch (VCPException exV) {
         msg = String.format("VAAI uninstall error:%s", exV.toString());
         _logger.error(msg, exV);
         throw exV;
      } catch (Exception ex) {
         msg = String.format("Unexpected VAAI uninstall error:%s",
               ex.toString());
         _logger.error(msg, ex);
         throw new VCPException(msg, ex);
      }
      _logger.trace("EXIT uninstallVAAIPlugin()");
      return esxVaai;
   }

   /**
    * Starts a reboot task for the host, forced when force is true, and waits on its info with a
    * RebootHostListener given 180000 ms. A failed wait, or a task ending in state ERROR, raises
    * VCPException. On success, the host name read before the reboot is added to successfulNames.
    */
   public OperationResult rebootEsxHost(Object hostRef, boolean force) {
      _logger.trace("ENTER rebootEsxHost()");
      String msg = "";
      OperationResult result = new OperationResult();
      try {
         ManagedObjectReference hostMor = _vmwBase.constructMOR(hostRef);
         VMwareHostSystemInfo esxHost = getEsxHost(hostRef);

         ManagedObjectReference taskMorReboot = getOpVimport(hostRef)
               .rebootHostTask(hostMor, force);

         TaskInfo taskInfo = null;
         try {
            IPropertyUpdateListener listener = new RebootHostListener(
                  180000L);
            Map<String, Object> foundProperties = _vmwBase.waitForProperties(
                  taskMorReboot, new String[] { "info" }, listener, hostRef);
            taskInfo = (TaskInfo) foundProperties.get("info");
         } catch (Exception ex) {
            msg = String
                  .format(
                        "Failed while waiting for the ESX host reboot to complete: %s",
                        ex.toString());
            _logger.error(msg, ex);
            throw new VCPException(msg, ex);
         }
         // Only ERROR counts as failure here; any other state the wait returns with is treated as
         // success.
         if (taskInfo.getState().equals(TaskInfoState.ERROR)) {
            throw new VCPException(
                  "Detected an error attempting to reboot ESX host");
         }

         result.summaryStatus = OperationResult.VMOP_SUCCESS;
         result.successfulNames.add(esxHost.hostName);
         _logger.info("Successfully rebooted host");
      } catch (VCPException exV) {
         msg = String.format("ESX host reboot failed, error:%s", exV.toString());
         _logger.error(msg, exV);
         throw exV;
      } catch (Exception ex) {
         msg = String.format("ESX host reboot failed, error:%s", ex.toString());
         _logger.error(msg, ex);
         throw new VCPException(msg, ex);
      }
      _logger.trace("EXIT rebootEsxHost()");
      return result;
   }

   /**
    * Lighter than getHostDataPropertiesExec: it reads only name and summary, so configInfo and the
    * advanced options stay unset, and it does no connection check.
    */
   private VMwareHostSystemInfo getEsxHost(Object hostRef)
         throws RuntimeFaultFaultMsg, InvalidPropertyFaultMsg {
      VMwareHostSystemInfo esxHost = new VMwareHostSystemInfo();
      Map<String, Object> foundProperties = _vmwBase.getObjectRefProperties(hostRef,
         new String[] { "name", "summary" });
      esxHost.hostName = (String) foundProperties.get("name");
      esxHost.rebootRequired = ((HostListSummary) foundProperties
         .get("summary")).isRebootRequired();
      return esxHost;
   }

   // support the enumeration of ESx hosts
   public List<Map<String, Object>> getEsxHosts(String[] propertyNames) {
      // Each map describes one HostSystem known to the data service and holds the requested
      // properties; findHostRefs also expects an "id" string in it.
      return QueryUtil
            .getObjectTypePropertyList(_dataService, HOST_TYPE, propertyNames);
   }

   public ConcurrentHashMap<String, EsxHostVaai> getVaaiMap() {
      return _vaaiScanMap;
   }

   /**
    * Replaces the whole cache; later support queries read from the new map.
    */
   public void setVaaiMap(ConcurrentHashMap<String, EsxHostVaai> vaaiMap) {
      _vaaiScanMap = vaaiMap;
   }

   // optional LUN filter used when setting the PSP policy for a datastore
   static class DatastoreMatch {
      /**
       * Matching uses luid as a case-insensitive substring of a SCSI LUN's canonical name.
       */
      private String luid = "";
      private String datastoreName = "";

      public DatastoreMatch(String luidIn, String datastoreNameIn) {
         luid = luidIn;
         datastoreName = datastoreNameIn;
         // A null or empty lun id is rejected, so every filter has an id to match.
         if (StringUtils.isNullOrEmpty(luid)) {
            throw new VCPException(
               "Invalid empty lunid to set PSP policy detected.");
         }
      }

      /**
       * A null filter means no filtering: every LUN matches.
       */
      public static boolean doesLunMatch(DatastoreMatch dsMatch, String luidIn) {
         if (null == dsMatch) {
            return true;
         }
         return dsMatch.doesLunMatch(luidIn);
      }

      /**
       * Example: luid abc123 matches the canonical name naa.ABC123DEF because both sides are
       * lowercased before contains. A null or empty canonical name never matches.
       */
      boolean doesLunMatch(String luidIn) {
         if (StringUtils.isNullOrEmpty(luidIn)) {
            return false;
         }
         return luidIn.toLowerCase().contains(luid.toLowerCase());
      }

      /**
       * A case-sensitive substring test, unlike doesLunMatch; a null argument throws
       * NullPointerException.
       */
      boolean doesDatastoreMatch(String datastoreNameIn) {
         return datastoreNameIn.contains(datastoreName);
      }
   }

   // only the first found host is updated
   public void setDefaultPspOnDatastore(String esxHosts, String datastoreName,
         String luid) {
      // Applies round robin (setPspPolicyAdapter with true) to the LUNs whose canonical name
      // contains luid, on a host resolved from the names split by StringUtils.splitNames. An empty
      // host list or lun id is only logged. If no name resolves to a host, the loop does nothing
      // and the method returns quietly. A disconnected host or a failed policy change throws.
      _logger.trace("ENTER setDefaultPspOnDatastore");

      if (StringUtils.isNullOrEmpty(esxHosts)
            || StringUtils.isNullOrEmpty(luid)) {
         _logger
               .error("Failed to set PSP policy to default on datastore because host name or lun id was empty.");
         return;
      }
      List<Object> hostRefs = findHostRefs(StringUtils.splitNames(esxHosts));
      for (Object hostRef : hostRefs) {
         checkHostConnection(hostRef, "set PSP on new datastore");
         setPspPolicyAdapter(hostRef, true,
               new DatastoreMatch(luid, datastoreName));
         break;
      }
      _logger.trace("EXIT setDefaultPspOnDatastore");
   }

   /**
    * Returns the name of the cluster the host belongs to. It returns an empty string for a
    * disconnected host, for a standalone host whose parent is not a ClusterComputeResource, or on
    * any lookup error. It reads the host's parent reference through the property collector, and
    * for a cluster parent a second query fetches the cluster's name property. Errors are logged,
    * not thrown.
    */
   public PropertyValue getHostClusterName(Object hostRef) {
      _logger.trace("ENTER getHostClusterName");
      String clusterName = "";
      String hostName = "";
      String parentPathSet = "parent";
      PropertyValue pv = new PropertyValue();

      pv.resourceObject = hostRef;
      pv.propertyName = HOST_CLUSTER;
      try {
         ManagedObjectReference hostMor = _vmwBase.constructMOR(hostRef);
         if(!isHostConnected(hostRef)) {
        	 pv.value = clusterName;
              _logger.trace("Host not conected: EXIT getHostClusterName");
              return pv;
         }
         hostName = getHostName(hostRef);

         List<ObjectContent> objectContents = getOpVimport(hostRef)
               .retrieveProperties(
                     _vmwBase.getOpServiceContent(hostRef)
                           .getPropertyCollector(),
                     _vmwBase.constructPropertyFilterSpecsForHostPathSetQuery(
                           hostMor, parentPathSet));
         if (objectContents != null) {
            for (ObjectContent content : objectContents) {
               List<DynamicProperty> dps = content.getPropSet();
               if (dps != null
                     && HOST_TYPE.equalsIgnoreCase(content.getObj().getType())) {
                  for (DynamicProperty dp : dps) {
                     if (dp.getName().equalsIgnoreCase(parentPathSet)) {
                        try {
                           ManagedObjectReference parentMor = (ManagedObjectReference) dp
                                 .getVal();
                           // standalone(non clustered) host is also associated as host folder
                           // but we are only interested in  to check if host is part of cluster
                           if (parentMor
                                 .getType()
                                 .equalsIgnoreCase(
                                       "ClusterComputeResource")) {
                              List<ObjectContent> clusterObjContents = getOpVimport(hostRef)
                                    .retrieveProperties(
                                          _vmwBase.getOpServiceContent(hostRef)
                                                .getPropertyCollector(),
                                          _vmwBase
                                                .constructPropertyFilterSpecsForClusterComputeResourceQuery(parentMor));
                              if (null != clusterObjContents
                                    && 0 != clusterObjContents.size()) {
                                 for (ObjectContent clusterContent : clusterObjContents) {
                                    List<DynamicProperty> dpList = clusterContent
                                          .getPropSet();
                                    if (dpList != null) {
                                       for (DynamicProperty property : dpList) {
                                          if (property.getName().equalsIgnoreCase(
                                             "name")) {
                                             clusterName = (String) property
                                                   .getVal();
                                             break;
                                          }
                                       }
                                    }
                                 }
                              } else {
                                 _logger.debug(String.format(
                                       "Host %s not part of any cluster.",
                                       hostName));
                              }
                           }
                        } catch (Exception ex) {
                           // A failed cluster lookup is contained here; the name stays empty and
                           // the method still returns normally.
                           _logger
                                 .error(
                                       String.format(
                                             "Failed to get cluster info for %s",
                                             hostName), ex);
                        }
                     } else {
                        _logger
                              .debug(String
                                    .format(
                                          "unxepected: dynamic property, content:%s propType:%s props:%d",
                                          content.getObj().getType(), dp
                                                .getName(), content
                                                .getPropSet().size()));
                     }
                  }
               }
            }
         }
      } catch (Exception ex) {
         _logger.error("Query host attributes failed with vmware error.", ex);
      }
      pv.value = clusterName;
      _logger.trace("EXIT getHostClusterName");
      return pv;
   }

   /**
    * Returns the host's VMkernel NIC addresses as one comma-separated string, skipping NICs that
    * have no address; two NICs with addresses a and b give "a,b". A disconnected host or a failed
    * query gives an empty string. A problem reading one NIC skips only that NIC.
    */
   public PropertyValue getHostVMKernelIPs(Object hostRef) {
      _logger.trace("ENTER getHostVMKernelIPs");
      List<String> vmKernelIPs = new ArrayList<String>();
      String configPathSet = "config";
      PropertyValue pv = new PropertyValue();
      pv.resourceObject = hostRef;
      pv.propertyName = HOST_VMKERNEL_IPS;
      // Preset so both early returns hand back an empty string, not null.
      pv.value = "";
      try {
         ManagedObjectReference hostMor = _vmwBase.constructMOR(hostRef);
         if(!isHostConnected(hostRef)) {
              _logger.trace("Host not connected: EXIT getHostVMKernelIPs");
              return pv;
         }

         List<ObjectContent> objectContents = getOpVimport(hostRef)
               .retrieveProperties(
                     _vmwBase.getOpServiceContent(hostRef)
                           .getPropertyCollector(),
                     _vmwBase.constructPropertyFilterSpecsForHostPathSetQuery(
                           hostMor, configPathSet));
         if (objectContents != null) {
            for (ObjectContent content : objectContents) {
               List<DynamicProperty> dps = content.getPropSet();
               if (dps != null
                     && HOST_TYPE.equalsIgnoreCase(content.getObj().getType())) {
                  for (DynamicProperty dp : dps) {
                     if (dp.getName().equalsIgnoreCase(configPathSet)) {
                        HostConfigInfo configInfo = (HostConfigInfo) dp
                              .getVal();
                        for (HostVirtualNic vnic : configInfo.getNetwork()
                              .getVnic()) {
                           try {
                              if(!StringUtils.isNullOrEmpty(vnic.getSpec().getIp().getIpAddress())) {
                                 vmKernelIPs.add(vnic.getSpec().getIp().getIpAddress());
                              }
                             } catch (Exception ex) {
                                 _logger.error("Error while getting vnic : " + ex.getMessage());
                              }
                        }
                     } else {
                        _logger
                              .debug(String
                                    .format(
                                          "unxepected: dynamic property, content:%s propType:%s props:%d",
                                          content.getObj().getType(), dp
                                                .getName(), content
                                                .getPropSet().size()));
                     }
                  }
               }
            }
         }
      } catch (Exception ex) {
         _logger.error("Getting Host VMKernel IPs failed with vmware error.", ex);
         _logger.trace("Erroring out: EXIT getHostVMKernelIPs");
         return pv;
      }
      pv.value = String.join(",", vmKernelIPs);
      _logger.trace("EXIT getHostVMKernelIPs");
      return pv;
   }

   private void logPropertyRequest(PropertyRequestSpec propertyRequest) {
      // logs which properties are requested for which objects;
      // costly to generate, so only done when debug is enabled
      try {
         if (!_logger.isDebugEnabled()) {
            return;
         }
         // Written at info level but only when debug is enabled. Catching Throwable keeps any
         // failure while logging from escaping into getProperties.
         _logger.info(String.format(" PROP: getProp, objectCount:%d",
               propertyRequest.objects.length));
         int objIdx = 0;
         for (Object objectRef : propertyRequest.objects) {
            _logger.info(String.format(" PROP: getProp[%d], object:%s", objIdx,
                  objectRef.toString()));
            _logger.info(String.format(" PROP: getProp[%d], number properties:%d",
                  objIdx,
                  propertyRequest.properties.length));
            int numProperties = propertyRequest.properties.length;
            for (int propIdx = 0; propIdx < numProperties; propIdx++) {
               PropertySpec propertySpec = propertyRequest.properties[propIdx];
               int nameIdx = 0;
               _logger.info(String.format(
                  " PROP: getProp[%d][%d], property names:%d", objIdx, propIdx,
                  propertySpec.propertyNames.length));
               for (String propertyName : propertySpec.propertyNames) {
                  _logger.info(String.format(
                     " PROP: getProp[%d][%d][%d].name:%s", objIdx, propIdx,
                     nameIdx, propertyName));
                  ++nameIdx;
               }
            }
            ++objIdx;
         }
      } catch(Throwable th) {
         _logger.error("Unexpected error logging property request info", th);
      }
   }

   // wrapper from property adapter context
   public VcpOperation allocateOpContext(Object hostRef, UserSession userSession) {
     // Passes the caller's user session through; the one-argument version below passes null
     // instead.
     return _vmwBase.allocateOpContext(hostRef, userSession);
   }
   // access to base object
   public VMwareBaseUtils getVmwBase() {
      return _vmwBase;
   }
   // wrappers for direct control by private operation context
   public VcpOperation allocateOpContext(Object hostRef) {
     // getHostProperties uses this around each host's property builders. The context must be
     // handed back to freeOpContext, as getHostProperties does in a finally block.
     return getVmwBase().allocateOpContext(hostRef, null);
   }
   public void freeOpContext(VcpOperation opCtx) {
     getVmwBase().freeOpContext(opCtx);
   }
   public ServiceContent getOpServiceContent(Object objRef) {
      return getVmwBase().getOpServiceContent(objRef);
   }

   /**
    * Every direct vSphere API call in this class is made on the port returned here: property
    * retrieval, option queries and updates, patch and reboot tasks, and multipath changes.
    */
   public VimPortType getOpVimport(Object objRef) {
      return getVmwBase().getOpVimport(objRef);
   }
   public UserSession getUserSession() {
      return getVmwBase().getUserSession();
   }

   /**
    * Resolves host names to references by listing every host the data service knows and comparing
    * names exactly, including case. The result follows the order of the requested names, with one
    * entry per found name, so a repeated name gives a repeated entry. Names that match no host are
    * left out without notice. An empty or null request logs an error with a stack dump and returns
    * an empty list. A matching host whose id is not a String raises VCPException.
    */
   public List<Object> findHostRefs(String[] hostNamesIn) {
      List<Object> hostRefs = new ArrayList<>();
      if (null == hostNamesIn || hostNamesIn.length <= 0) {
         _logger.error("Failed to get host reference, cause requested host identifier list was empty.");
         Thread.dumpStack();
         return hostRefs;
      }

      // One listing of all hosts serves every requested name.
      List<Map<String, Object>> currentEsxHosts = getEsxHosts(new String[] { "name" });
      if (null == currentEsxHosts || currentEsxHosts.isEmpty()) {
         return hostRefs;
      }

      for (String hostNameIn : hostNamesIn) {
         for (Map<String, Object> hostProp : currentEsxHosts) {
            if (!hostProp.containsKey("name")) {
               continue;
            }

            if (hostProp.get("name") instanceof String
                  && hostNameIn.equals((String) hostProp.get("name"))) {
               Object id = hostProp.get("id");
               if (null == id || !(id instanceof String)) {
                  throw new VCPException(
                        "Unexpected type returned by host scan to get host id");
               }
               hostRefs.add(objectReferenceService.getReference((String)id));
               // Stops at the first host with that name, so each requested name adds at most one
               // reference.
               break;
            }
         }
      }
      return  hostRefs;
   }

   /**
    * Returns the reference for the first requested name that matched a host. If none resolves, it
    * throws RESOURCE_NOT_FOUND listing all requested names.
    */
   public Object findFirstHostRef(String [] hostNamesIn) {
      List<Object>  hostRefs = findHostRefs(hostNamesIn);
      if (!hostRefs.isEmpty()) {
         return hostRefs.get(0);
      }
      throw new VCPException(String
        .format(
           "Failed to find the host(s): %s. Make sure host is online, connected and licensed.",
           String.join(",", hostNamesIn)), PluginExceptionCode.RESOURCE_NOT_FOUND);
   }
}
