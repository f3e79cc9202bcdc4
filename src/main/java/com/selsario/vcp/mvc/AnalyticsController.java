/*
 * Exposes GET endpoints that return live and historical VM statistics for one array, identified by
 * the ifaId path value. Two of the endpoints pass the UI's json query straight to
 * IFAAnalyticService. The others loop over every vCenter GUID the session service knows, query the
 * array once per vCenter and merge the answers. A failure for one vCenter is logged and
 * remembered, and it is rethrown only when nothing at all was gathered. VM records are tied back
 * to vCenter objects by a vmomi URN built from each VM's managed-object id and the vCenter GUID.
 */
package com.selsario.vcp.mvc;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.selsario.intelliflashapi.entity.analytics.monitoring.dto.query.UserDataAnalyticsEntity;
import com.selsario.intelliflashapi.entity.analytics.monitoring.dto.query.enums.TimeRangeType;
import com.selsario.intelliflashapi.entity.analytics.monitoring.dto.query.enums.UserDataAggregationType;
import com.selsario.intelliflashapi.entity.analytics.monitoring.dto.query.topN.UserDataAnalyticsQueryForTopN;
import com.selsario.intelliflashapi.entity.analytics.monitoring.dto.results.SingleTimestampResult;
import com.selsario.intelliflashapi.entity.analytics.monitoring.dto.results.SingleTimestampResultContainer;
import com.selsario.intelliflashapi.entity.ifa.VMWareVM;
import com.selsario.intelliflashapi.entity.spec.VMwareServerQuerySpec;
import com.selsario.intelliflashapi.exception.PluginExceptionCode;
import com.selsario.vcp.exception.VCPException;
import com.selsario.vcp.services.IFAAnalyticService;
import com.selsario.vcp.services.SelsarioSessionService;
import com.selsario.vcp.util.GsonUtils;
import com.vmware.vise.data.query.ObjectReferenceService;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/analytics")
public class AnalyticsController extends BaseController {
	private final ObjectReferenceService objectReferenceService;
	private final IFAAnalyticService _analyticService;
	SelsarioSessionService selsarioSessionService;

	@Autowired
	public AnalyticsController(
			@Qualifier("objectReferenceService") ObjectReferenceService objectReferenceService,
			@Qualifier("iFAAnalyticService") IFAAnalyticService analyticService,
			@Qualifier("selsarioSessionService") SelsarioSessionService selsarioSessionService
			) {
		this.objectReferenceService = objectReferenceService;
		this._analyticService = analyticService;
		this.selsarioSessionService = selsarioSessionService;
	}

	/**
	 * Pass-through: the analytics service interprets the json query entirely.
	 */
	@RequestMapping(value = "/live/{ifaId}/vms", method = RequestMethod.GET)
	public
	@ResponseBody
	Object getLiveStatsForVMOnIFA(
			@PathVariable("ifaId") String ifaId,
			@RequestParam("json") String json) {

		return _analyticService.getLiveAnalyticsFromQuerySet(ifaId, json);
	}
	
	/**
	 * Builds a top-N query for the latest data aggregated per VM and runs it once for each vCenter
	 * GUID. With two vCenters where the first call throws and the second returns data, the data is
	 * returned and the error is only logged. If both throw, the second exception is rethrown. With
	 * no vCenters, an empty container comes back.
	 */
	@RequestMapping(value = "/live/{ifaId}/vms/all", method = RequestMethod.GET)
	public
	@ResponseBody
	Object getLiveStatsForAllVMOnIFA(
			@PathVariable("ifaId") String ifaId) throws Exception {
		
		SingleTimestampResultContainer vmStats = new SingleTimestampResultContainer();
		
		Exception exLast = null;
		List<String> vcIdList = selsarioSessionService.getVcServerGuids();
		for (String vcServerGuid: vcIdList) {
			try {
				UserDataAnalyticsQueryForTopN spec = new UserDataAnalyticsQueryForTopN();
				UserDataAnalyticsEntity dataAnalyticsEntity = new UserDataAnalyticsEntity();
				dataAnalyticsEntity.setUserDataAggregationType(UserDataAggregationType.VM);
				spec.setAnalyticsEntity(dataAnalyticsEntity);
				spec.setTimeRangeType(TimeRangeType.LATEST_DATA);
				
				// The spec is serialized to JSON because the service takes the query as a string.
				Object obj = _analyticService.getUserDataAnalyticsForTopN(ifaId, GsonUtils.getJsonFrom(spec));
				
				if(obj instanceof SingleTimestampResultContainer){
					SingleTimestampResultContainer lastVmStats = (SingleTimestampResultContainer) obj;
					List<SingleTimestampResult> entityList = lastVmStats.getResult();
					List<SingleTimestampResult> newEntityList = new ArrayList<>();
					// Maps VM names to vmomi URNs across all vCenters. Entities whose display name
					// is not in this map are dropped rather than returned without an id.
					Map<String, String> vmIdMap = populateVmIdMap(ifaId);
					for (SingleTimestampResult singleTimestampResult : entityList) {
						if(vmIdMap.containsKey(singleTimestampResult.getEntity().getDisplayName())){
							singleTimestampResult.getEntity().setVmId(vmIdMap.get(singleTimestampResult.getEntity().getDisplayName()));
							newEntityList.add(singleTimestampResult);
						}
					}
					lastVmStats.setResult(newEntityList);
					vmStats.combineResults(lastVmStats);
				} else {
					String type = "unknown";
					if(null != obj) {
						type = obj.getClass().toString();
					}
					// Thrown inside the try, so the catch below handles it like any other
					// per-vCenter failure instead of it ending the request.
					throw new VCPException(String.format("Unexpected return type for vm analytics query (type: %s) on array:%s vcenter:%s", type, ifaId, vcServerGuid),
							PluginExceptionCode.EMPTY_RESPONSE);
				}
			} catch (Exception ex) {
				_logger.error(String.format("Failed to get vm live statistics on array:%s", ifaId), ex);
				exLast = ex;
			}
		}
		// Partial results take priority over errors: an exception surfaces only when no statistics
		// were collected.
		if (vmStats.isEmpty() && null != exLast) {
			throw exLast;
		} else {
			return vmStats;
		}
	}

	@RequestMapping(value = "history/{ifaId}/vms", method = RequestMethod.GET)
	public
	@ResponseBody
	Object getHistoryStatsForVMOnIFA(
			@PathVariable("ifaId") String ifaId,
			@RequestParam("json") String json) {

		return _analyticService.getStaticAnalyticsFromQuerySet(ifaId, json);
	}
	
	/**
	 * Asks the array for its VM list once per vCenter, passing the vCenter IP as the name and the
	 * GUID as the instance UUID.
	 */
	@RequestMapping(value = "/live/{ifaId}/vms/info", method = RequestMethod.GET)
	public
	@ResponseBody
	Object getVMInformationOnIFA(
			@PathVariable("ifaId") String ifaId) throws Exception {

		String msg = "";
		List<VMWareVM> vmList = new ArrayList<VMWareVM>();
		
		Exception exLast = null;
		List<String> vcIdList = selsarioSessionService.getVcServerGuids();
		for (String vcServerGuid: vcIdList) {
			try {
				VMwareServerQuerySpec query = new VMwareServerQuerySpec();
				String vcIp = selsarioSessionService.findVcServerIP(vcServerGuid);
				query.vcenterName = vcIp;
				query.vcenterInstanceUuid = vcServerGuid;
				Object result = _analyticService.getAllVMInformationOnIFA(ifaId, query);
				// A String result is parsed as a JSON array of VMWareVM; any other result type is
				// skipped without an error. Each VM's moRefId is then overwritten with a URN:
				// managed-object id vm-42 under vCenter G gives urn:vmomi:VirtualMachine:vm-42:G.
				if(result instanceof String) {
					Type listType = new TypeToken<List<VMWareVM>>(){}.getType();
					List<VMWareVM> list = new Gson().fromJson((String)result, listType);
					for (VMWareVM vm : list) {
						vm.moRefId = "urn:vmomi:VirtualMachine:" + vm.vminfo.moRefId + ":" + vcServerGuid;
					}
					vmList.addAll(list);
				}
			} catch (Exception ex) {
				msg = String.format("Failed to get vm information on array:%s", ifaId);
				_logger.error(VCPException.getMessageWDetails(msg, ex), ex);
				exLast = ex;
			}
		}
		// Follows the same rule as the live endpoint: the last error is rethrown only when no VM
		// was collected.
		if (vmList.isEmpty() && null != exLast) {
			throw exLast;
		} else {
			return vmList;
		}
	}
	
	/**
	 * Runs the same per-vCenter query as getVMInformationOnIFA but keeps only a map from VM name
	 * to URN, which the live endpoint uses to match statistics entities by display name. The key
	 * is the name alone, so if two vCenters report the same VM name, the one later in the GUID
	 * list overwrites the earlier one.
	 */
	private Map<String, String> populateVmIdMap(String ifaId) throws Exception {
		
		Exception exLast = null;
		Map<String, String> vmIdMap = new HashMap<String, String>();
		
		List<String> vcIdList = selsarioSessionService.getVcServerGuids();
		for (String vcServerGuid: vcIdList) {
			try {
				VMwareServerQuerySpec query = new VMwareServerQuerySpec();
				String vcIp = selsarioSessionService.findVcServerIP(vcServerGuid);
				query.vcenterName = vcIp;
				query.vcenterInstanceUuid = vcServerGuid;
				Object result = _analyticService.getAllVMInformationOnIFA(ifaId, query);
				if(result instanceof String) {
					Type listType = new TypeToken<List<VMWareVM>>(){}.getType();
					List<VMWareVM> list = new Gson().fromJson((String)result, listType);
					for (VMWareVM vm : list) {
						vmIdMap.put(vm.vminfo.vmName, "urn:vmomi:VirtualMachine:" + vm.vminfo.moRefId + ":" + vcServerGuid);
					}
				}
			} catch (Exception ex) {
				_logger.error(String.format("Failed to get vm information on array:%s", ifaId), ex);
				exLast = ex;
			}
		}
		if (vmIdMap.isEmpty() && null != exLast) {
			throw exLast;
		} else {
			return vmIdMap;
		}
	}

}
