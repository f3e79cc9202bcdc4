/*
 * Declares analytics operations against an array given by ifaId: managing analytics tabs, running
 * static, live and top-N queries passed as serialized strings, and listing VM information.
 */
package com.selsario.vcp.services;

import com.selsario.intelliflashapi.entity.spec.VMwareServerQuerySpec;

public interface IFAAnalyticService{

	public Object getAnalyticsTabs(String ifaId);
	public Object createAnalyticsTab(String ifaId, String tabJson);
	public Object deleteAnalyticsTab(String ifaId, String tabPk);
	public Object saveAnalyticsTab(String ifaId, String tabJson);	
	public Object getStaticAnalyticsFromQuerySet(String ifaId, String analyticsQuerySet);
	public Object getLiveAnalyticsFromQuerySet(String ifaId, String analyticsQuerySet);
	public Object getUserDataAnalyticsForTopN(String ifaId, String analyticsQuerySet);	
	public	Object getAllVMInformationOnIFA(String ifaId,VMwareServerQuerySpec spec);	
	
}
