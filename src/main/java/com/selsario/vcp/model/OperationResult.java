/*
 * Collects the outcome of an operation run over several named items: an overall status, the names
 * that succeeded and an exception per name that failed. summaryStatus starts as NotAttempted until
 * something assigns it.
 */
package com.selsario.vcp.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OperationResult {
	
	public static final String VMOP_SUCCESS = "Success";
	public static final String VMOP_FAILED = "Failed";
	public static final String VMOP_PARTIAL = "PartialSuccess";
	public static final String VMOP_NOT_ATTEMPTED = "NotAttempted";
	
	public String summaryStatus = VMOP_NOT_ATTEMPTED;
	public List<String> successfulNames = new ArrayList<String>();
	public Map<String,Exception> errors = new HashMap<String,Exception>();
}
