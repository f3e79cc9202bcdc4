/*
 * Spring MVC controller serving HTTP endpoints under /esxihosts that read and change ESXi host
 * settings. Most single-host handlers take an encoded object id from the path, resolve it to a
 * reference through ObjectReferenceService and hand that reference to HostService, returning its
 * result as the response body. The batch endpoints instead take a comma-separated hostIds
 * parameter, which getHostIdList turns into a validated list before the service call. The reboot
 * endpoint skips both services and starts the vSphere reboot task directly on the static port held
 * by VMwareBaseUtils.
 */
package com.selsario.vcp.mvc;

import com.selsario.intelliflashapi.entity.ESXiServerInfoObject;
import com.selsario.vcp.adapter.VMwareBaseUtils;
import com.selsario.vcp.exception.VCPException;
import com.selsario.vcp.model.VMwareHostSystemInfo;
import com.selsario.vcp.services.HostService;
import com.selsario.vcp.util.StringUtils;
import com.vmware.vim25.InvalidStateFaultMsg;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.RuntimeFaultFaultMsg;
import com.vmware.vise.data.query.ObjectReferenceService;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = "/esxihosts")
public class HostServicesController extends BaseController{

   /**
    * Resolves the encoded ids from request paths into the reference objects passed to HostService.
    */
   private final ObjectReferenceService objectReferenceService;
   private final HostService hostService;

   @Autowired
   public HostServicesController(
      @Qualifier("objectReferenceService") final ObjectReferenceService objectReferenceService,
      @Qualifier("hostService") final HostService selsarioService) {
      this.objectReferenceService = objectReferenceService;
      this.hostService = selsarioService;
   }

   /**
    * Splits a comma-separated id string and throws VCPException on bad input instead of returning
    * a partial list. String.split drops trailing empty pieces: "a,,b" fails on the empty middle
    * id, "a,b," yields [a, b], "" yields one empty piece and fails as invalid, and "," yields no
    * pieces and fails the empty-list check below.
    */
   private List<String> getHostIdList(String hostIds) {
      List<String> hostIdList = new ArrayList<>();
      for (String hostId : hostIds.split(",")) {
         if (StringUtils.isNullOrEmpty(hostId)) {
            throw new VCPException("Invalid host identifier requested.");
            }
         hostIdList.add(hostId);
         }
      // Reached only when split returned no pieces, for example an input made of commas alone.
      if (hostIdList.isEmpty()) {
         throw new VCPException("Unexpected empty list of host identifiers to process.");
         }
      return hostIdList;
      }

   @RequestMapping(value = "/{objectId}", method = RequestMethod.GET)
   @ResponseBody
   public VMwareHostSystemInfo getHostByID(@PathVariable("objectId") final String encodedObjectId) {
      final Object ref = this.objectReferenceService.getReference(encodedObjectId);
      // The cast assumes retrieveHostInfo returns a VMwareHostSystemInfo for this reference; any
      // other type fails with ClassCastException.
      return (VMwareHostSystemInfo)this.hostService.retrieveHostInfo(ref);
   }
   @RequestMapping(value = "/{hsId}/tegileconfig", method = RequestMethod.GET)
   @ResponseBody
   public Object tegilecfg(@PathVariable("hsId") final String hsId) {
      ESXiServerInfoObject res = new ESXiServerInfoObject();
      res.installedVAAIVerison = "1-56";
      res.selsarioSATPSupportability = true;
      return res;
   }

   @RequestMapping(value = "/{id}/reboot", method = RequestMethod.POST)
   @ResponseBody
   public void reboot(@PathVariable("id") String id) throws InvalidStateFaultMsg, RuntimeFaultFaultMsg {
	   // Unlike the other handlers, the host reference is built directly as a HostSystem managed
	   // object reference instead of being resolved through ObjectReferenceService.
	   ManagedObjectReference mor = new ManagedObjectReference();
	   mor.setType("HostSystem");
	   mor.setValue(VMwareBaseUtils.parseMoRefId(id));
	   // The true argument is the force flag of the vSphere RebootHost_Task operation; the call
	   // returns a task reference, so the request ends once the task is submitted rather than when
	   // the host is back.
	   VMwareBaseUtils._vimPort.rebootHostTask(mor, true);
   }

   @RequestMapping(value = "/{id}/updateAdvancedOptions", method = RequestMethod.POST)
   @ResponseBody
   public void updateAdvancedOptions(@PathVariable("id") String id,
                                     @RequestParam(value = "json", required = true) String json) {
      Object hostRef = this.objectReferenceService.getReference(id);
      // The json string is passed on unparsed; its format is interpreted by HostService.
      hostService.updateHostAdvancedOptions(hostRef, json);
   }
   
   @RequestMapping(value = "/{id}/setpsppolicy", method = RequestMethod.POST)
   @ResponseBody
   public void setPspPolicy(@PathVariable("id") String id) {
      Object hostRef = this.objectReferenceService.getReference(id);
      // setPspPolicy and resetPspPolicy share this one service method and differ only in the flag:
      // true here, false in resetPspPolicy.
      hostService.setHostPspPolicy(hostRef, true);
   }
   
   @RequestMapping(value = "/{id}/resetpsppolicy", method = RequestMethod.POST)
   @ResponseBody
   public void resetPspPolicy(@PathVariable("id") String id) {
      Object hostRef = this.objectReferenceService.getReference(id);
      hostService.setHostPspPolicy(hostRef, false);
   }

   @RequestMapping(value = "/{id}/installNfsVaaiPlugin", method = RequestMethod.POST)
   @ResponseBody
   public void installVaaiPlugin(@PathVariable("id") String id) {
      Object hostRef = this.objectReferenceService.getReference(id);
      hostService.installVaaiPlugin(hostRef);
      }

   @RequestMapping(value = "/{id}/uninstallNfsVaaiPlugin", method = RequestMethod.POST)
   @ResponseBody
   public void uninstallVaaiPlugin(@PathVariable("id") String id) {
      Object hostRef = this.objectReferenceService.getReference(id);
      hostService.uninstallVaaiPlugin(hostRef);
      }

   @RequestMapping(value = "/{id}/getHostVaaiState", method = RequestMethod.POST)
   @ResponseBody
   public Object getEsxHostVaai(@PathVariable("id") String id) {
      Object hostRef = this.objectReferenceService.getReference(id);
      return hostService.getHostVaaiState(hostRef);
      }

   @RequestMapping(value = "/getAllHostsVaaiState", method = RequestMethod.POST)
   @ResponseBody
   public Object getAllHostsVaaiState(@RequestParam(value = "rescan", required = false) Boolean rescan) {
      // rescan is optional, so Boolean.TRUE.equals maps both an omitted parameter (null) and false
      // to false without unboxing a null.
      return hostService.getAllHostsVaaiState(Boolean.TRUE.equals(rescan));
      }
      
   @ResponseBody
   private Object rebootEsxHost(@PathVariable("id") String id,
                                @RequestParam(value = "force", required = false) Boolean force) {
      Object hostRef = this.objectReferenceService.getReference(id);
      return hostService.rebootEsxHost(hostRef, force);
      }

   @RequestMapping(value = "/installNfsVaaiPluginOnHosts", method = RequestMethod.POST)
   @ResponseBody
   public Object installNfsVaaiPluginsOnHosts(@RequestParam(value = "hostIds", required = true) String hostIds) {
      // getHostIdList runs before the service call, so malformed hostIds raise VCPException before
      // any host is acted on; valid ids are passed in request order, duplicates included.
      return hostService.installNfsVaaiPluginOnHosts(getHostIdList(hostIds));
      }

   @RequestMapping(value = "/uninstallNfsVaaiPluginOnHosts", method = RequestMethod.POST)
   @ResponseBody
   public Object uninstallNfsVaaiPluginOnHosts(@RequestParam(value = "hostIds", required = true) String hostIds) {
      // Uses the same parsing and validation as the install endpoint above.
      return hostService.uninstallNfsVaaiPluginOnHosts(getHostIdList(hostIds));
      }
}
