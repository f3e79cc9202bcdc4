package com.selsario.vcp.mvc;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

/**
 * The result of an action, as the client's action framework reads it: actionUid, result,
 * operationType (add/change/delete) with uriType, errorMessage {bundleName, key, params} or a localized text.
 */
public class ActionResult {

	private final Map<String, Object> map = new HashMap<>();
	private final String bundleName;

	public ActionResult(String actionUid, String resourceBundle) {
		map.put("actionUid", actionUid);
		// Used as bundleName in every errorMessage this result builds.
		bundleName = resourceBundle;
	}

	// a null or false result is reported with the message errMsgKey
	public void setResult(Object result, String errMsgKey) {
		map.put("result", result);
		// Boolean.TRUE and any other non-null value count as success.
		if (result == null || Boolean.FALSE.equals(result)) {
			setErrorMessage(errMsgKey, null);
		}
	}

	public void setObjectAddedResult(URI result, String uriType, String errMsgKey) {
		if (result == null) {
			// A null URI sets only the error. result, operationType and uriType stay unset.
			setErrorMessage(errMsgKey, null);
			return;
		}
		map.put("result", result);
		map.put("operationType", "add");
		map.put("uriType", uriType);
	}

	public void setObjectChangedResult(boolean changed, String errMsgKey) {
		setOperationResult(changed, "change", errMsgKey);
	}

	public void setObjectDeletedResult(boolean deleted, String errMsgKey) {
		setOperationResult(deleted, "delete", errMsgKey);
	}

	public void setErrorMessage(String key, String[] params) {
		Map<String, Object> message = new HashMap<>();
		message.put("bundleName", bundleName);
		message.put("key", key);
		message.put("params", params);
		// errorMessage holds either this map or a plain string, whichever setter ran last.
		map.put("errorMessage", message);
	}

	public void setErrorLocalizedMessage(String message) {
		map.put("errorMessage", message);
	}

	public Map<String, Object> getJsonMap() {
		return map;
	}

	private void setOperationResult(boolean done, String operationType, String errMsgKey) {
		map.put("result", done);
		// operationType is set only on success.
		if (done) {
			map.put("operationType", operationType);
		} else {
			setErrorMessage(errMsgKey, null);
		}
	}
}
