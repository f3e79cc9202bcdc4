package com.selsario.vcp.dao;

import com.selsario.intelliflashapi.entity.DynamicData;
import com.selsario.vcp.model.IFAListInfo;
import com.selsario.vcp.model.ModelObject;

import java.net.URI;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Generate IntelliFlash Array list information from jdbc database
 */
public class IFAListDao implements ISelsarioDataSupplier {

    /**
     * Must be set through setIntelliFlashDao before any query, otherwise getIFAList throws
     * NullPointerException.
     */
    private IntelliFlashDao intelliFlashDao;

    /**
     * Get the IFAListInfo; the given type and property are not used
     * @param targetType data type in string format
     * @param property Property in string format
     * @param comparableValue Property Value in string format
     * @return  a list holding the IFAListInfo
     */
    @Override
    public List<Object> getObjectsByPropertyValue(String targetType, String property, String comparableValue) {
        // The list always holds exactly one IFAListInfo, built fresh from the database on each
        // call.
        List<Object> res = new ArrayList<>();
        res.add(getIFAList());
        return res;
    }

    /**
     * Get the IFA list model object in a map keyed by its default uri
     * @return map of ModelObject
     */
    @Override
    public Map<String, ModelObject> getAllModelObjects() {
        Map<String,ModelObject> res = new HashMap<>();
        // There is only ever one entry, stored under this fixed key.
        res.put("urn:cr:selsario:IFAList:default",getIFAList());
        return res;
    }

    /**
     * Get the IFA list model object; the uri is not used
     * @param uri uri in URI format
     * @return the IFAListInfo
     */
    @Override
    public ModelObject getModelObject(URI uri) {
        return getIFAList();
    }

    @Override
    public DynamicData generateInfoObject(ResultSet resultSet) throws SQLException {
        // Always null, because this supplier never builds objects row by row.
        return null;
    }

    public void setIntelliFlashDao(IntelliFlashDao intelliFlashDao) {
        this.intelliFlashDao = intelliFlashDao;
    }

    /**
     *  Get array list information from jdbc database
     * @return information as IFAListInfo format
     */
    private IFAListInfo getIFAList(){
        // Built from every stored array, so each call runs a full query.
        return new IFAListInfo(intelliFlashDao.queryAllIFAInfo());
    }
}
