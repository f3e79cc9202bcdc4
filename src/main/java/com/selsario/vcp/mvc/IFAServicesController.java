/*
 * Spring MVC controller serving /ifas endpoints that register, update, list and delete stored
 * storage array records and read live data from a chosen array. Registration and updates arrive as
 * a json request parameter that StringUtils.unstringify turns into an IntelliFlashArrayInfo before
 * IntelliFlashArrayService takes it. The read endpoints locate the stored array by id, open a new
 * PluginHttpClient per request from its address, authentication, thumbprint and version, and parse
 * the JSON strings it returns with Gson or unstringify. Only getSummary turns array-side failures
 * into a status field; the other live-data handlers let client exceptions propagate.
 */
package com.selsario.vcp.mvc;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.selsario.intelliflashapi.entity.SystemInfoObject;
import com.selsario.intelliflashapi.entity.ifa.Appliance;
import com.selsario.intelliflashapi.entity.ifa.Pool;
import com.selsario.intelliflashapi.entity.ifa.Project;
import com.selsario.intelliflashapi.entity.ifa.QuickWizardNetworkData;
import com.selsario.intelliflashapi.exception.IFAZebiExceptionBean;
import com.selsario.intelliflashapi.exception.ZebiErrorCode;
import com.selsario.intelliflashapi.httpclient.SelsarioHttpProcessException;
import com.selsario.intelliflashapi.rest.PluginHttpClient;
import com.selsario.vcp.model.IFAHardwareSummary;
import com.selsario.vcp.model.IFASummary;
import com.selsario.vcp.model.IntelliFlashArray;
import com.selsario.vcp.model.IntelliFlashArrayInfo;
import com.selsario.vcp.services.IntelliFlashArrayService;
import com.selsario.vcp.services.SelsarioSessionService;
import com.selsario.vcp.util.Constants;
import com.selsario.vcp.util.StringUtils;
import com.vmware.vise.data.query.ObjectReferenceService;

import java.lang.reflect.Type;
import java.net.NoRouteToHostException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = "/ifas")
public class IFAServicesController extends BaseController {

   /**
    * Holds the stored array records; every handler here locates or changes arrays through it.
    */
   private final IntelliFlashArrayService selsarioService;
   private final ObjectReferenceService objectReferenceService;
   private final SelsarioSessionService sessionService;

   @Autowired
   public IFAServicesController(@Qualifier("objectReferenceService") final ObjectReferenceService objectReferenceService,
                                @Qualifier("intelliFlashArrayService") final IntelliFlashArrayService intelliFlashArrayService,
                                @Qualifier("selsarioSessionService") final SelsarioSessionService selsarioSessionService) {
      this.objectReferenceService = objectReferenceService;
      this.selsarioService = intelliFlashArrayService;
      this.sessionService = selsarioSessionService;
   }

   @RequestMapping(value = "/", method = RequestMethod.PUT)
   @ResponseBody
   public Object registerIFA(@RequestParam(value = "json", required = true) final String json,
                             final HttpServletResponse httpServletResponse) throws Exception {
      // The array details arrive as one JSON string in the json parameter rather than as a request
      // body.
      final IntelliFlashArrayInfo info = StringUtils.unstringify(json, IntelliFlashArrayInfo.class);
      return this.selsarioService.createIntelliFlashArray(info);
   }

   @RequestMapping(value = "/{ifaId}", method = RequestMethod.POST)
   @ResponseBody
   public void updateIFA(@PathVariable("ifaId") final String id,
                         @RequestParam(value = "json", required = false) final String json) throws Exception {
      IntelliFlashArrayInfo info = null;
        // The json parameter picks the action: when present, the parsed details go to updateIFA;
        // when absent, refreshIFA is called with the id alone.
        if (json != null) {
         info = StringUtils.unstringify(json, IntelliFlashArrayInfo.class);
         this.selsarioService.updateIFA(id, info);
      } else {
         this.selsarioService.refreshIFA(id);
      }
   }

   @RequestMapping(value = "/{ifaId}", method = RequestMethod.GET)
   @ResponseBody
   public IntelliFlashArrayInfo getIFAByID(@PathVariable("ifaId") final String encodedObjectId) {
      IntelliFlashArray ifa = selsarioService.locateIFA(encodedObjectId);
      // Wraps the located record in the IntelliFlashArrayInfo form that this endpoint returns.
      return new IntelliFlashArrayInfo(ifa);
   }

   @RequestMapping(value = "/", method = RequestMethod.GET)
   @ResponseBody
   public Object getAllIFA() {
      return this.selsarioService.retrieveAllIFA();
   }

   @RequestMapping(value = "/", method = RequestMethod.DELETE)
   @ResponseBody
   public Object deleteAllIFA(final HttpServletResponse httpServletResponse) {
         try {
            // A SQLException from the bulk delete becomes the response built by the inherited
            // handleException, whereas deleteIFA below lets the same exception propagate to
            // Spring.
            return this.selsarioService.deleteAllIFA();
         } catch (SQLException e) {
            return handleException(e, httpServletResponse);
         }
   }

   @RequestMapping(value = "/{ifaId}", method = RequestMethod.DELETE)
   @ResponseBody
   public Object deleteIFA(@PathVariable("ifaId") final String objectId) throws SQLException {
      return this.selsarioService.deleteIFA(objectId);
   }

   @RequestMapping(value = "/{ifaId}/summary", method = RequestMethod.GET)
   @ResponseBody
   public Object getSummary(@PathVariable("ifaId") final String ifaId) {
      // The summary starts with an empty pool list and null system info, so every early return
      // below still carries a non-null pools field.
      IFASummary summary = new IFASummary();
      summary.pools = new ArrayList<>();
      summary.systemInfo = null;

      IntelliFlashArray ifa = this.selsarioService.locateIFA(ifaId);

      PluginHttpClient ifApi = new PluginHttpClient(ifa.getIp(), ifa.getAuthentication(), ifa.getThumbPrint(),
                                                    ifa.getIntelliFlashVersion());
      Object systemInfo = null;
      // Only fetchSystemInfo is guarded; its outcome decides the status, and each failure returns
      // at once without asking the array for pools.
      try {
         systemInfo = ifApi.fetchSystemInfo();
         } catch (SelsarioHttpProcessException e) {
            Throwable cause = e.getCause();
         // A NoRouteToHostException as the cause gives HOST_NOT_REACHABLE; any other HTTP
         // processing failure gives FAILED.
         if (cause instanceof NoRouteToHostException) {
            summary.status = Constants.HOST_NOT_REACHABLE;
         } else {
            summary.status = Constants.FAILED;
            }
         return summary;
    } catch (IFAZebiExceptionBean e) {
      // An array error code of EZEBI_PERMISSION_DENIED is reported as INVALID_CRED; every other
      // array error code reports FAILED.
      if (e.code.equals(ZebiErrorCode.EZEBI_PERMISSION_DENIED)) {
            summary.status = Constants.INVALID_CRED;
      } else {
            summary.status = Constants.FAILED;
         }
         return summary;
      } catch (Exception e) {
         summary.status = Constants.FAILED;
         return summary;
      }
      // systemInfo holds a JSON string here; the cast assumes fetchSystemInfo returned a String.
      summary.systemInfo = StringUtils.unstringify(((String)systemInfo), SystemInfoObject.class);
      // The anonymous TypeToken subclass keeps the List<Pool> element type that erasure would
      // lose, so Gson builds Pool objects instead of generic maps.
      Type collectionType = new TypeToken<List<Pool>>() {
      }.getType();

      Gson gson = new Gson();
      // getPoolList runs outside the try, so a failure here propagates as an error instead of
      // producing a summary with a status.
      summary.pools = gson.<List<Pool>>fromJson(((String)ifApi.getPoolList()), collectionType);
      // GOOD is set only after both the system info and the pool list have been parsed.
      summary.status = Constants.GOOD;
      return summary;
   }

   @RequestMapping(value = "/{ifaId}/hardware", method = RequestMethod.GET)
   @ResponseBody
   public Object gethardware(@PathVariable("ifaId") final String ifaId) {
      IFAHardwareSummary summary = new IFAHardwareSummary();
      // Fans and power are always reported as the fixed text "NA"; only disks and network come
      // from the array.
      summary.fans = "NA";
      summary.power = "NA";
      IntelliFlashArray ifa = this.selsarioService.locateIFA(ifaId);
      PluginHttpClient ifApi = new PluginHttpClient(ifa.getIp(), ifa.getAuthentication(), ifa.getThumbPrint(),
                                                    ifa.getIntelliFlashVersion());
      // Two separate calls to the array; an exception from either propagates and no partial
      // summary is returned.
      summary.disks = StringUtils.unstringify((String)ifApi.getApplianceDisks(), Appliance.class);
      summary.network = StringUtils.unstringify(((String)ifApi.getNetworkData()), QuickWizardNetworkData.class);

      return summary;
   }

   @RequestMapping(value = "/{ifaId}/usage", method = RequestMethod.GET)
   @ResponseBody
   public Object getUsage(@PathVariable("ifaId") final String ifaId) {
      IntelliFlashArray ifa = this.selsarioService.locateIFA(ifaId);
      PluginHttpClient ifApi = new PluginHttpClient(ifa.getIp(), ifa.getAuthentication(), ifa.getThumbPrint(),
                                                    ifa.getIntelliFlashVersion());
      // The usage data is returned as the client gives it, without parsing.
      return ifApi.getIFAUsage();
   }

   @RequestMapping(value = "/{ifaId}/project", method = RequestMethod.GET)
   @ResponseBody
   public Object getTopoData(@PathVariable("ifaId") final String ifaId) {
      IntelliFlashArray ifa = this.selsarioService.locateIFA(ifaId);
      PluginHttpClient ifApi = new PluginHttpClient(ifa.getIp(), ifa.getAuthentication(), ifa.getThumbPrint(),
                                                    ifa.getIntelliFlashVersion());
      Gson gson = new Gson();
      // Topology JSON is parsed as a map from string keys to lists of Project; the TypeToken keeps
      // those generic types for Gson.
      Type type = new TypeToken<Map<String, List<Project>>>() {}.getType();
      return gson.fromJson((String)ifApi.getIFATopologicalData(), type);
   }
  }
