/*
 * Serves one POST endpoint that the plugin UI calls to run a named action, and returns a
 * JSON-ready map. The request's actionUid selects the work. An optional targets string is resolved
 * to an object reference through ObjectReferenceService, and an optional json string carries the
 * action's parameters. The array add, edit, delete and credential-fetch actions go straight to
 * IntelliFlashArrayService, which builds the reply itself. Every other action first goes through
 * the privilege checker; a switch then routes it to the host, datastore, virtual machine,
 * analytics or session service and wraps any returned data in an ActionResult whose map is sent
 * back.
 */
package com.selsario.vcp.mvc;

import com.selsario.intelliflashapi.entity.ifa.SubProjectUsageStat;
import com.selsario.vcp.services.DatastoreService;
import com.selsario.vcp.services.HostService;
import com.selsario.vcp.services.IFAAnalyticService;
import com.selsario.vcp.services.IntelliFlashArrayService;
import com.selsario.vcp.services.SelsarioPrivilegeChecker;
import com.selsario.vcp.services.SelsarioSessionService;
import com.selsario.vcp.services.VirtualMachineService;
import com.selsario.vcp.util.Constants;
import com.vmware.vise.data.query.ObjectReferenceService;

import java.net.URI;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * This controller is responsible for returning JSON Map of the action and values which is used by the UI to process further.
 *
 */
@Controller
public class ActionsController extends BaseController {

	private static final Log _logger           = LogFactory.getLog(ActionsController.class);

	/**
	 * These collaborating services are final, so each is set once per controller instance by one
	 * of the two constructors below.
	 */
	private final IntelliFlashArrayService   intelliFlashArrayService   ;
	private final ObjectReferenceService     objectReferenceService     ;
	private final HostService                hostService                ;
	private final IFAAnalyticService         analyticService            ;
	private final DatastoreService           datastoreService           ;
	private final VirtualMachineService      virtualMachineService;
	private final SelsarioSessionService       sessionService             ;
	private final SelsarioPrivilegeChecker     selsarioPrivilegeChecker     ;


	/**
	 * Spring injects each service by bean name. Besides storing the services, this constructor
	 * hands the reference service to QueryUtil through a static setter, so that helper uses the
	 * same service once this bean is created.
	 */
	@Autowired
	public ActionsController(
			@Qualifier("hostService")                 HostService hostService,
			@Qualifier("intelliFlashArrayService")    IntelliFlashArrayService intelliFlashArrayService,
			@Qualifier("iFAAnalyticService")          IFAAnalyticService analyticService,
			@Qualifier("virtualMachineService")       VirtualMachineService virtualMachineService,
			@Qualifier("objectReferenceService")      ObjectReferenceService objectReferenceService,
			@Qualifier("datastoreService")            DatastoreService datastoreService,
			@Qualifier("selsarioSessionService")        SelsarioSessionService selsarioSessionService,
			@Qualifier("selsarioPrivilegeChecker")      SelsarioPrivilegeChecker selsarioPrivilegeChecker
			) {
		super();
		this.intelliFlashArrayService = intelliFlashArrayService;
		this.objectReferenceService = objectReferenceService;
		this.analyticService = analyticService;
		this.virtualMachineService = virtualMachineService;
		this.hostService = hostService;
		this.datastoreService = datastoreService;
		this.sessionService = selsarioSessionService;
		this.selsarioPrivilegeChecker = selsarioPrivilegeChecker;
		QueryUtil.setObjectReferenceService(this.objectReferenceService);
	}

	/**
	 * Leaves every service null, and each path through invoke calls at least one of them.
	 */
	public ActionsController() {
		super();
		this.intelliFlashArrayService = null;
		this.objectReferenceService = null;
		this.hostService = null;
		this.virtualMachineService = null;
		this.analyticService = null;
		this.datastoreService = null;
		this.sessionService = null;
		this.selsarioPrivilegeChecker = null;
	}

	/**
	 * Handles one action call and throws when a resolved target id matches no object.
	 */
	@ResponseBody
	@RequestMapping(value = "/actions.html", method = RequestMethod.POST)
	public Map<String, Object> invoke(
			@RequestParam(value = "actionUid", required = true) String actionUid,
			@RequestParam(value = "targets", required = false) String targets,
			@RequestParam(value = "json", required = false) String json
			) throws Exception {

		Object objectRef = null;
		String objectId = null;

		// A targets value without a colon is not resolved, so objectRef stays null for the
		// services below. Only the first comma-separated id is used: for targets "a:b,c:d" a
		// warning is logged and only "a:b" is decoded and looked up.
		if(targets != null && targets.contains(":")) {
			String [] objectIds = targets.split(",");
			if (objectIds.length > 1) {
				_logger.warn("Action " + actionUid + " called with " + objectIds.length + " target objects, will use only the first one");
			}

			// Target object
			objectId = ObjectIdUtil.decodeParameter(objectIds[0]);
			objectRef = objectReferenceService.getReference(objectId);

			// Failing here stops the request before any action runs, so no service receives a
			// reference for an unknown id.
			if (objectRef == null) {
				String errorMsg = "Error in action " + actionUid + ", object not found with id: " + objectId;
				_logger.error(errorMsg);
				throw new Exception(errorMsg);
			}
		}

		// Process the specified action
		if (actionUid.equals("com.selsario.editIntelliFlashArray") ||
			actionUid.equals("com.selsario.deleteIntelliFlashArray") ||
			actionUid.equals("com.selsario.createIntelliFlashArray") || 
			actionUid.equals("com.selsario.fetchVcenterCredentialsFromArray")) {

			// These actions accept a missing target, but a target that is present must be a URI
			// because the service takes it as one.
			if (objectRef != null) {
				if (!(objectRef instanceof URI)) {
					throw new Exception(objectId + " is not a URI, in action " + actionUid);
				}
			}

			// These actions return the service's own map and skip both the privilege check and the
			// ActionResult wrapper used below.
			return intelliFlashArrayService.handleIntelliFlashArrayActions(actionUid, (URI)objectRef, json);
		}
		// Carries the result or error for every remaining action; its JSON map is what the method
		// returns at the end.
		ActionResult actionResult = new ActionResult(actionUid, "selsario-vcplugin-1_1-bundle");
		// Runs before any switch case, with objectRef still null when no target was resolved.
		selsarioPrivilegeChecker.hasPermission(objectRef, Constants.PRIVILEGE_IFA_LIST);

		Object result;
		// Cases that act on the resolved reference pass objectRef. Several datastore,
		// host-configuration and analytics cases instead pass the raw targets string and json to
		// the service to interpret.
		switch (actionUid) {
		case "com.selsario.hyperClone":  result = virtualMachineService.hyperClone(objectRef, json); actionResult.setResult(result, "none"); break;
		case "com.selsario.deleteClones": result = virtualMachineService.deleteClones(objectRef);     actionResult.setResult(result, "none"); break;
		case "com.selsario.powerOffClones": result = virtualMachineService.powerOffClones(objectRef);     actionResult.setResult(result, "none"); break;
		case "com.selsario.powerOnClones": result = virtualMachineService.powerOnClones(objectRef);     actionResult.setResult(result, "none"); break;
		case "com.selsario.retrieveVMInfo": 
		{
			Object data = virtualMachineService.retrieveVMInfo(objectRef);
			
			actionResult.setResult(data, "none");
		}
		break;
		

		case "com.selsario.retrieveDatastoreInfo": 
		{
			Object data = datastoreService.retrieveDatastoreInfo(objectRef);

			actionResult.setResult(data, "none");
		}
		break;

		case "com.selsario.retrieveHostInfo": 
		{
			Object data = hostService.retrieveHostInfo(objectRef);

			actionResult.setResult(data, "none");
		}
		break;



		// Set and reset share one service method: set passes true and reset passes false.
		case "com.selsario.setHostPspPolicy": 
		{
			Object data = hostService.setHostPspPolicy(objectRef, true);

			actionResult.setResult(data, "none");
		}
		break;

		case "com.selsario.resetHostPspPolicy": 
		{
			Object data = hostService.setHostPspPolicy(objectRef, false);
			actionResult.setResult(data, "none");

		}
		break;

		case "com.selsario.ifa.provisionDatastore": 
		{
			Object data = datastoreService.provisionDatastore(json, targets);

			actionResult.setResult(data, "none");

		}
		break;

		case "com.selsario.ifa.deleteDatastore": 
		{
			Object data = datastoreService.deleteDatastore(json, targets);

			actionResult.setResult(data, "none");
		}
		break;

		case "com.selsario.ifa.reconfigureDatastore": 
		{
			Object data = datastoreService.reconfigureDatastore(json, targets);

			actionResult.setResult(data, "none");

		}
		break;

		case "com.selsario.ifa.createDatastoreSnapshot": 
		{
			Object data = datastoreService.createDatastoreSnapshot(json, targets);

			actionResult.setResult(data, "none");

		}
		break;

		// This case and the two snapshot cases after it call the service only for its effect and
		// put nothing into actionResult, so no data is added to the reply.
		case "com.selsario.ifa.rollbackToVMwareDatastoreSnapshot": 
		{
			datastoreService.rollbackToVMwareDatastoreSnapshot(json, targets, objectRef);
		}
		break;

		case "com.selsario.ifa.cloneDatastoreFromSnapshot": 
		{
			datastoreService.cloneDatastoreFromSnapshot(targets, json);
		}
		break;

		case "com.selsario.ifa.deleteDatastoreSnapshot": 
		{
			datastoreService.deleteDatastoreSnapshot(targets, json);
		}
		break;

		case "com.selsario.ifa.configureVMwareServer": 
		{
			Object data = hostService.configureVMwareServer(targets, json);

			actionResult.setResult(data, "none");
		}
		break;

		case "com.selsario.ifa.patchVAAIFromIFA": 
		{
			Object data = hostService.patchVAAIFromIFA(targets, json);

			actionResult.setResult(data, "none");
		}
		break;

		case "com.selsario.ifa.patchSATPRules": 
		{
			Object data = hostService.patchSATPRules(targets, json);

			actionResult.setResult(data, "none");
		}
		break;

		case "com.selsario.ifa.getHostVaaiState": 
		{
			Object data = hostService.getHostVaaiState(objectRef);

			actionResult.setResult(data, "none");
		}
		break;

		case "com.selsario.ifa.queryDatastoreSnapshot": 
		{
			Object data = datastoreService.queryDatastoreSnapshot(targets, json);

			actionResult.setResult(data, "none");
		}
		break;

		case "com.selsario.ifa.getDSUsage": 
		{
			SubProjectUsageStat data = datastoreService.getDSUsage(targets, json);

			actionResult.setResult(data, "none");
		}
		break;

		case "com.selsario.ifa.getHistoryStatsForVMOnIFA": 
		{
			Object data = analyticService.getStaticAnalyticsFromQuerySet(targets, json);

			actionResult.setResult(data, "none");
		}
		break;

		case "com.selsario.ifa.getLiveStatsForVMOnIFA": 
		{
			Object data = analyticService.getLiveAnalyticsFromQuerySet(targets, json);

			actionResult.setResult(data, "none");
		}
		break;

		// Reports true once refreshAllIFA returns; if it throws, the exception leaves the method
		// instead.
		case "com.selsario.ifa.refreshAll":
			intelliFlashArrayService.refreshAllIFA();
			actionResult.setResult(true, "none");
			break;

		case "com.selsario.storeVCenterCredentials": 
		{
			Object data = sessionService.storeVcenterCredentials(json);
			actionResult.setResult(data, "none");
		}
		break;

		case "com.selsario.clearVCenterCredentials": 
		{
			Object data = sessionService.clearVcenterCredentials();
			actionResult.setResult(data, "none");
		}
		break;
		case "com.selsario.isFirstTimeVCPRun": 
		{
			Object data = sessionService.isFirstTimeVCPRun();
			actionResult.setResult(data, "none");
		}
		break;
		
		case "com.selsario.setfirstTimeVCPRunComplete": 
		{
			Object data = sessionService.setFirstRunComplete();
			actionResult.setResult(data, "none");
		}
		break;

		case "com.selsario.getVCenterSessions": 
		{
			Object data = sessionService.getVCenterSessions();
			actionResult.setResult(data, "none");
		}
		break;

		// An unknown actionUid does not throw. It is logged, recorded as the ActionResult's
		// localized error message, and the map is still returned.
		default:
			String warning = "Action not implemented yet! " + actionUid;
			_logger.warn(warning);
			actionResult.setErrorLocalizedMessage(warning);
			break;
		}

		return actionResult.getJsonMap();
	}

}
