/*
 * Spring MVC controller serving /vms endpoints for reading a virtual machine and for creating,
 * powering and deleting its clones. Handlers that act on one machine resolve the encoded path id
 * through ObjectReferenceService and pass the reference, plus any json parameter, to
 * VirtualMachineService, returning the service result as the response body. Only getVMByID
 * converts failures into a response through the inherited handleException; the other handlers let
 * exceptions reach Spring.
 */
package com.selsario.vcp.mvc;

import com.selsario.vcp.model.VirtualMachineInfo;
import com.selsario.vcp.services.VirtualMachineService;
import com.vmware.vim25.InvalidPropertyFaultMsg;
import com.vmware.vim25.RuntimeFaultFaultMsg;
import com.vmware.vise.data.query.ObjectReferenceService;

import java.sql.SQLException;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = "/vms")
public class VirtualMachineServicesController extends BaseController {

   private final ObjectReferenceService objectReferenceService;
   private final VirtualMachineService _vmService;

   @Autowired
   public VirtualMachineServicesController(
      @Qualifier("objectReferenceService") final ObjectReferenceService objectReferenceService,
      @Qualifier("virtualMachineService") final VirtualMachineService virtualMachineService) {
      this.objectReferenceService = objectReferenceService;
      _vmService = virtualMachineService;
   }

   @RequestMapping(value = "/{objectId}", method = RequestMethod.GET)
   @ResponseBody
   public Object
      getVMByID(final HttpServletResponse httpServletResponse, @PathVariable("objectId") final String encodedObjectId,
                final HttpSession httpSession) {

      // Resolution happens before the try, so a failure here is not passed to handleException and
      // reaches Spring directly; it also happens before the log line, so a failed lookup is not
      // logged.
      final Object ref = this.objectReferenceService.getReference(encodedObjectId);
      _logger.info("selsario: retrieving VM info for " + encodedObjectId);
      try {
         // Any exception from the service, or a ClassCastException if it returns another type, is
         // turned into a response by the inherited handleException.
         return (VirtualMachineInfo) _vmService.retrieveVMInfo(ref);
      } catch (Exception e) {
         return handleException(e, httpServletResponse);
      }
   }

   @RequestMapping(value = "/", method = RequestMethod.GET)
   @ResponseBody
   public Object getAllVMs() {
      return null;
   }

   @RequestMapping(value = "/{objectId}/hyperclone", method = RequestMethod.POST)
   @ResponseBody
   public Object hyperCloneByVM(@PathVariable("objectId") final String encodedObjectId,
                                @RequestParam(value = "json", required = true) final String json) {
      Object ref = this.objectReferenceService.getReference(encodedObjectId);
      // The json parameter is forwarded unparsed; VirtualMachineService interprets the clone
      // options.
      return this._vmService.hyperClone(ref, json);
   }
   
   @RequestMapping(value = "/hyperclone/defaultStagcount", method = RequestMethod.GET)
   @ResponseBody
   public Object getHyperCloneStagCount() {
      // Takes no machine id; the default count comes from the service alone.
      return this._vmService.getDefaultHyperCloneStagCount();
   }

   @RequestMapping(value = "/{objectId}/deleteClones", method = RequestMethod.DELETE)
   @ResponseBody
   public Object deleteClones(@PathVariable("objectId") final String uid) {
      final Object ref = this.objectReferenceService.getReference(uid);
      // Mapped to HTTP DELETE, unlike the power operations on clones, which use POST.
      return _vmService.deleteClones(ref);
   }

   @RequestMapping(value = "/{uid}/powerOffClones", method = RequestMethod.POST)
   @ResponseBody
   public Object powerOffClones(@PathVariable("uid") final String uid) throws InvalidPropertyFaultMsg, SQLException, RuntimeFaultFaultMsg {
      final Object ref = this.objectReferenceService.getReference(uid);
      return this._vmService.powerOffClones(ref);
   }

   @RequestMapping(value = "/{uid}/powerOnClones", method = RequestMethod.POST)
   @ResponseBody
   public Object powerOnClones(@PathVariable("uid") final String uid) {
      final Object ref = this.objectReferenceService.getReference(uid);
      return this._vmService.powerOnClones(ref);
   }
}
