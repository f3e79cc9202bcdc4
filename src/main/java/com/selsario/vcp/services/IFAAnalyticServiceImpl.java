/*
 * Forwards analytics requests to an IFA's API client and returns typed replies. Each method
 * resolves ifaId with locateIFA, gets a client for that array from systemService.getAPIClient, and
 * decodes string arguments into request objects with StringUtils.unstringify. A String reply from
 * the client is decoded into the matching result class; any other object passes through unchanged.
 * Every exception is caught and turned into a PluginExceptionBean with GENERAL_ERROR, so callers
 * must check the type of the returned Object.
 */
package com.selsario.vcp.services;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.selsario.intelliflashapi.entity.analytics.ifa.dto.AnalyticsTab;
import com.selsario.intelliflashapi.entity.analytics.monitoring.dto.query.AnalyticsQuerySet;
import com.selsario.intelliflashapi.entity.analytics.monitoring.dto.query.topN.UserDataAnalyticsQueryForTopN;
import com.selsario.intelliflashapi.entity.analytics.monitoring.dto.results.MultiTimestampResultSet;
import com.selsario.intelliflashapi.entity.analytics.monitoring.dto.results.SingleTimestampResultContainer;
import com.selsario.intelliflashapi.entity.analytics.monitoring.dto.results.SingleTimestampResultSet;
import com.selsario.intelliflashapi.entity.spec.VMwareServerQuerySpec;
import com.selsario.intelliflashapi.exception.PluginExceptionBean;
import com.selsario.intelliflashapi.exception.PluginExceptionCode;
import com.selsario.vcp.dao.IntelliFlashDao;
import com.selsario.vcp.model.IntelliFlashArray;
import com.selsario.vcp.util.StringUtils;

import java.lang.reflect.Type;
import java.util.List;

public class IFAAnalyticServiceImpl extends SelsarioServiceBase  implements IFAAnalyticService{

	/**
	 * Supplies the per-array API client; assigned once in the constructor.
	 */
	private SystemService systemService;
	
	public IFAAnalyticServiceImpl(SystemService systemService,IntelliFlashDao intelliFlashDao) {
		this.systemService=systemService;
		// intelliFlashDao is the inherited field; this class does not declare it.
		this.intelliFlashDao=intelliFlashDao;
	}

	/* (non-Javadoc)
	 * @see com.selsario.vcp.services.IFAAnalyticService#getAnalyticsTabs(java.lang.String)
	 */
	@Override
	public Object getAnalyticsTabs(String ifaId) {
		
		IntelliFlashArray ifa = null;
		try {
			ifa = locateIFA(ifaId);			
			Object res=systemService.getAPIClient(ifa).getAnalyticsTabs();
			 if(res instanceof String){
				 // Gson needs a TypeToken to keep the List<AnalyticsTab> element type, which a
				 // plain Class object cannot express.
				 Type listType = new TypeToken<List<AnalyticsTab>>(){}.getType();
				 List<AnalyticsTab> list = new Gson().fromJson((String)res, listType);				 
				return list;				
			}			
			return res;
		} catch (Exception e) {
			// The stack trace goes to standard error only; the caller receives just the generic
			// error code.
			e.printStackTrace();
			return new PluginExceptionBean(PluginExceptionCode.GENERAL_ERROR);
		}		

	}

	/* (non-Javadoc)
	 * @see com.selsario.vcp.services.IFAAnalyticService#createAnalyticsTab(java.lang.String, java.lang.String)
	 */
	@Override
	public Object createAnalyticsTab(String ifaId, String tabJson) {
		IntelliFlashArray ifa = null;
		try {
			ifa = locateIFA(ifaId);
			AnalyticsTab tab=StringUtils.unstringify(tabJson, AnalyticsTab.class);
			// The decoded tab is sent as it is; create and save differ only in which client call
			// they make.
			Object res=systemService.getAPIClient(ifa).createAnalyticsTab(tab);
			return res;		
			
		} catch (Exception e) {
			e.printStackTrace();
			return new PluginExceptionBean(PluginExceptionCode.GENERAL_ERROR);
		}		
	}

	/* (non-Javadoc)
	 * @see com.selsario.vcp.services.IFAAnalyticService#deleteAnalyticsTab(java.lang.String, java.lang.String)
	 */
	@Override
	public Object deleteAnalyticsTab(String ifaId, String tabPkStr) {
		IntelliFlashArray ifa = null;
		try {
			ifa = locateIFA(ifaId);
			// The primary key arrives as a string and is decoded to a Long before it reaches the
			// client.
			Long tabPk=StringUtils.unstringify(tabPkStr, Long.class);
			Object res=systemService.getAPIClient(ifa).deleteAnalyticsTab(tabPk);
			return res;		
		} catch (Exception e) {
			e.printStackTrace();
			return new PluginExceptionBean(PluginExceptionCode.GENERAL_ERROR);
		}
	}

	/* (non-Javadoc)
	 * @see com.selsario.vcp.services.IFAAnalyticService#saveAnalyticsTab(java.lang.String, java.lang.String)
	 */
	@Override
	public Object saveAnalyticsTab(String ifaId, String tabJson) {
		IntelliFlashArray ifa = null;
		try {
			ifa = locateIFA(ifaId);
			AnalyticsTab tab=StringUtils.unstringify(tabJson, AnalyticsTab.class);
			Object res=systemService.getAPIClient(ifa).saveAnalyticsTab(tab);
			return res;		
		} catch (Exception e) {
			e.printStackTrace();
			return new PluginExceptionBean(PluginExceptionCode.GENERAL_ERROR);
		}
	}

	/* (non-Javadoc)
	 * @see com.selsario.vcp.services.IFAAnalyticService#getStaticAnalyticsFromQuerySet(java.lang.String, java.lang.String)
	 */
	@Override
	public Object getStaticAnalyticsFromQuerySet(String ifaId, String analyticsQueryStr) {
		IntelliFlashArray ifa = null;
		try{
		    ifa = locateIFA(ifaId);
		AnalyticsQuerySet querySet=StringUtils.unstringify(analyticsQueryStr, AnalyticsQuerySet.class);
		    Object res=systemService.getAPIClient(ifa).getStaticAnalyticsFromQuerySet(querySet);
		 // Static queries decode into a MultiTimestampResultSet; the live variant decodes into a
		 // SingleTimestampResultSet and the top-N variant into a SingleTimestampResultContainer.
		 if(res instanceof String){
				MultiTimestampResultSet result=StringUtils.unstringify((String) res, MultiTimestampResultSet.class);
			    return result;
			}					
			return res;

	    }catch (Exception e) {
	        e.printStackTrace();
	        return new PluginExceptionBean(PluginExceptionCode.GENERAL_ERROR);
	    }
	}

	/* (non-Javadoc)
	 * @see com.selsario.vcp.services.IFAAnalyticService#getLiveAnalyticsFromQuerySet(java.lang.String, java.lang.String)
	 */
	@Override
	public Object getLiveAnalyticsFromQuerySet(String ifaId, String analyticsQueryStr) {
		IntelliFlashArray ifa = null;
		try{
		    ifa = locateIFA(ifaId);		   
		    AnalyticsQuerySet querySet=StringUtils.unstringify(analyticsQueryStr, AnalyticsQuerySet.class);
			Object res=systemService.getAPIClient(ifa).getLiveAnalyticsFromQuerySet(querySet);					
			 if(res instanceof String){
					SingleTimestampResultSet result=StringUtils.unstringify((String) res, SingleTimestampResultSet.class);
					return result;
				}
			return res;
	    }catch (Exception e) {
	        e.printStackTrace();
	        return new PluginExceptionBean(PluginExceptionCode.GENERAL_ERROR);
	    }
	}

	/* (non-Javadoc)
	 * @see com.selsario.vcp.services.IFAAnalyticService#getUserDataAnalyticsForTopN(java.lang.String, java.lang.String)
	 */
	@Override
	public Object getUserDataAnalyticsForTopN(String ifaId, String analyticsQuery) {
		IntelliFlashArray ifa = null;
		try{
		ifa = locateIFA(ifaId);		   
		UserDataAnalyticsQueryForTopN query=StringUtils.unstringify(analyticsQuery, UserDataAnalyticsQueryForTopN.class);
	    Object res=systemService.getAPIClient(ifa).getUserDataAnalyticsForTopN(query);					
		 if(res instanceof String){
				SingleTimestampResultContainer result=StringUtils.unstringify((String) res, SingleTimestampResultContainer.class);
				return result;
			}					
		return res;
	    }catch (Exception e) {
	        e.printStackTrace();
	        return new PluginExceptionBean(PluginExceptionCode.GENERAL_ERROR);
	    }
}
	
	
	/**
	 * Unlike the other methods, the spec arrives already typed, a String reply is not decoded, and
	 * failures go to the logger instead of standard error.
	 */
	public Object getAllVMInformationOnIFA(String ifaId,VMwareServerQuerySpec spc) {
        IntelliFlashArray ifa = null;
        try {
        	ifa = locateIFA(ifaId);
            Object res = systemService.getAPIClient(ifa).getAllVMInformationOnIFA(spc);
            return res;
        } catch (Exception e) {
        	_logger.error("Error in getAllVMWareZebiArray ", e);
            return new PluginExceptionBean(PluginExceptionCode.GENERAL_ERROR);
        }
    }
}
