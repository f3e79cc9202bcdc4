/*
 * Turns controller results and thrown exceptions into JSON-ready reply objects that carry string
 * result codes, for Spring MVC controllers that extend this class. Subclasses either wrap data
 * directly with success and fail, or hand serialized results to getQueryResult and
 * getGeneralResult, which decide between success and failure from the content. The exception
 * handlers send back maps: generic exceptions and VCPException set status 500 and are logged,
 * VMware fault messages give 400, and SQLException gives 500. Spring uses the handler whose
 * declared exception type is closest to the thrown one, so the specific handlers take precedence
 * over the Exception handler.
 */
package com.selsario.vcp.mvc;

import com.selsario.vcp.exception.VCPException;
import com.selsario.vcp.model.RestAPIResponseBodyBean;
import com.selsario.vcp.util.JsonUtils;
import com.selsario.vcp.util.StringUtils;
import com.vmware.vim25.InvalidNameFaultMsg;
import com.vmware.vim25.InvalidPropertyFaultMsg;
import com.vmware.vim25.RuntimeFaultFaultMsg;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

public abstract class BaseController {

	protected static final Log _logger = LogFactory.getLog(BaseController.class);

	// success
	public static final String CODE_SUCCESS = "0";
	// generic VCP error-code.
	public static final String CODE_VCP_GENERAL_FAILED = "-1000";
	public static final String CODE_VCP_PERMISSION_DENIED = "-1001";
	public static final String CODE_VCP_INVALID_ARGUMENT = "-1002";
	public static final String CODE_VCP_NETWORK_ERROR = "-1003";

	// VCP database exceptions
	public static final String CODE_VCP_DB_EXCEPTION = "-3000";

	// generic storage service exception
	public static final String CODE_IFA_GENERAL_EXCEPTION = "-2000";
	public static final String CODE_IFA_CONNECTION_EXCEPTION = "-2001";
	public static final String CODE_IFA_NOT_FOUND_EXCEPTION = "-2002";

	// generic vmware sdk exception
	public static final String CODE_VMWARE_IPFM = "-4000";
	public static final String CODE_VMWARE_RFFM = "-4001";
	public static final String CODE_VMWARE_INVALID_NAME_FM = "-4002";

	// SQL Exceptions
	public static final String CODE_SQL_EXCEPTION = "-5000";

	// Some internal key definition.

	// data
	private static final String FIELD_DATA = "data";
	// descrption
	private static final String FIELD_DESCRIPTION = "description";

	// code;
	private static final String FIELD_CODE = "code";
	// error message.
	private static final String FIELD_MESSAGE = "message";
	// wrapper the origin mesage.
	private static final String FIELD_CAUSE = "cause";
	// the stack trace.
	private static final String FIELD_STACKTRACE = "stackTrace";

	/**
	 * Shared instance handed out by every call to fail(), so any change to it would show in every
	 * later failure reply.
	 */
	private static final RestAPIResponseBodyBean FBean = new RestAPIResponseBodyBean(CODE_VCP_GENERAL_FAILED, null,
			null);

	/**
	 * Shared instance handed out by every call to success(), with the same caveat as the failure
	 * bean.
	 */
	private static final RestAPIResponseBodyBean SBean = new RestAPIResponseBodyBean(CODE_SUCCESS, null, null);

	protected RestAPIResponseBodyBean success() {
		return SBean;
	}

	protected RestAPIResponseBodyBean success(Object data, String descrption) {
		return new RestAPIResponseBodyBean(CODE_SUCCESS, data, descrption);
	}

	protected RestAPIResponseBodyBean fail() {
		return FBean;
	}

	protected RestAPIResponseBodyBean fail(String code, Object data, String description) {
		return new RestAPIResponseBodyBean(code, data, description);
	}

	// data carrying a stack trace is an error; anything else is treated as success.
	protected RestAPIResponseBodyBean getQueryResult(Object data) {
		// The error test looks only for a stackTrace key in the converted map; any data without
		// one is reported as success, whatever else it holds.
		Map<String, Object> dataMap = JsonUtils.object2Map(data);
		if (dataMap.containsKey(FIELD_STACKTRACE)) {
			return fail(CODE_VCP_GENERAL_FAILED, dataMap, "Query error");
		} else {
			return success(data, "Query success");
		}
	}

	protected RestAPIResponseBodyBean getGeneralResult(String data, String prefix) throws IOException {
		// parse as hashmap.
		Map<String, Object> dataMap = JsonUtils.readAsMap(data);
		// String.valueOf turns a missing code into "null", which is not "0", so a map with no code
		// goes down the failure path and reaches the general-failure branch below.
		if (!"0".equalsIgnoreCase(String.valueOf(dataMap.get(FIELD_CODE)))) {
			// append the dataMap.
			if (dataMap.containsKey(FIELD_CODE)) {
				// The prefix is prepended as plain text, so a remote code 12 with prefix "-2" is
				// reported as "-212".
				return fail(prefix + dataMap.get(FIELD_CODE).toString(), dataMap, (String) dataMap.get(FIELD_DESCRIPTION));
			} else {
				return fail(CODE_VCP_GENERAL_FAILED, dataMap, "VCP error");
			}
		} else {
			// On success the parsed map, not the raw string, is returned as data.
			return success(dataMap, (String) dataMap.get(FIELD_DESCRIPTION));
		}
	}

	/**
	 * An empty prefix keeps the remote code unchanged.
	 */
	protected RestAPIResponseBodyBean getGeneralResult(String data) throws IOException {
		return getGeneralResult(data, "");
	}

	/**
	 * The message goes under the description key and the exception detail under data, so these
	 * replies are shaped like the success and failure beans rather than like the message/cause
	 * maps.
	 */
	private Map<String, Object> generateError(String code, String message, Object data) {
		Map<String, Object> errorMap = new HashMap<>();
		errorMap.put(FIELD_CODE, code);
		errorMap.put(FIELD_DESCRIPTION, message);
		errorMap.put(FIELD_DATA, data);
		return errorMap;
	}

	@ExceptionHandler({ Exception.class })
	public @ResponseBody Map<String, String> handleException(Exception ex, HttpServletResponse response) {
		// The status is set on the servlet response directly because this handler is reused by
		// handleVCPException, which carries no status annotation of its own.
		response.setStatus(HttpStatus.INTERNAL_SERVER_ERROR.value());
		Map<String, String> errorMap = new HashMap<String, String>();
		errorMap.put(FIELD_MESSAGE, ex.getMessage());

		// The cause is added only when it has a non-empty message, so a wrapped exception without
		// a message leaves no cause key.
		if (ex.getCause() != null && !StringUtils.isNullOrEmpty(ex.getCause().getMessage())) {
			errorMap.put(FIELD_CAUSE, ex.getCause().getMessage());
		}

		_logger.error(ex.getMessage(), ex);
		return errorMap;
	}

	@ExceptionHandler({ VCPException.class })
	public @ResponseBody Map<String, String> handleVCPException(VCPException vex, HttpServletResponse response) {
		// Reuses the generic handler so the status, logging, message and cause stay the same, then
		// adds the exception's own code on top.
		Map<String, String> errorMap = handleException(vex, response);
		errorMap.put(FIELD_CODE, vex.getCode());
		return errorMap;
	}

	@ExceptionHandler(InvalidNameFaultMsg.class)
	@ResponseStatus(value = HttpStatus.BAD_REQUEST)
	public @ResponseBody Map<String, Object> handleVMwareINFM(InvalidNameFaultMsg invalidNameFaultMsg) {
		// Not logged, unlike the generic handler; the 400 status comes from the annotation.
		return generateError(CODE_VMWARE_INVALID_NAME_FM, "VMware InvalidNameFaultMsg exception triggered. ", invalidNameFaultMsg.getMessage());
	}

	@ExceptionHandler(InvalidPropertyFaultMsg.class)
	@ResponseStatus(value = HttpStatus.BAD_REQUEST)
	public @ResponseBody Map<String, Object> handleVMwareIPFM(InvalidPropertyFaultMsg invalidPropertyFaultMsg) {
		// Same shape as the invalid-name handler, with its own code.
		return generateError(CODE_VMWARE_IPFM, "VMware InvalidPropertyFaultMsg exception triggered. ",
				invalidPropertyFaultMsg.getMessage());
	}

	@ExceptionHandler(RuntimeFaultFaultMsg.class)
	@ResponseStatus(value = HttpStatus.BAD_REQUEST)
	public @ResponseBody Map<String, Object> handleVMwareRFFM(RuntimeFaultFaultMsg runtimeFaultFaultMsg) {
		// A runtime fault is also answered with 400 here, not 500.
		return generateError(CODE_VMWARE_RFFM, "VMware RuntimeFaultFaultMsg exception triggered. ",
				runtimeFaultFaultMsg.getMessage());
	}

	@ExceptionHandler(SQLException.class)
	@ResponseStatus(value = HttpStatus.INTERNAL_SERVER_ERROR)
	public @ResponseBody Map<String, Object> handleSQLException(SQLException sqle) {
		// Uses the localized message as the data value, and the 500 status comes from the
		// annotation.
		return generateError(CODE_SQL_EXCEPTION, "Internal DB exception triggered. ", sqle.getLocalizedMessage());
	}

}
