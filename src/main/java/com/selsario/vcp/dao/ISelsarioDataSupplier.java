package com.selsario.vcp.dao;

import com.selsario.intelliflashapi.entity.DynamicData;
import com.selsario.vcp.model.ModelObject;

import java.net.URI;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * This interface is used to query specific information from jdbc databases
 * If users need to add a new object to be queried, he will need to
 * generate this object according to this interface
 */
public interface ISelsarioDataSupplier {

    /**
     *  Get all object of the given target type and property
     * @param targetType data type in string format
     * @param property Property in string format
     * @param comparableValue Property Value in string format
     * @return a list of object with this property value
     */
    List<Object> getObjectsByPropertyValue(String targetType, String property, String comparableValue);

    /**
     * Get all model object and parse the results in a map
     * @return ModelObject in map
     */
    Map<String, ModelObject> getAllModelObjects();

    /**
     * Get the model object according to its uri
     * @param uri uri of an object
     * @return ModelObjects
     */
    ModelObject getModelObject(URI uri);

    /**
     * Get an information object from sql result set
     * @param resultSet sql query result
     * @return Info object
     * @throws SQLException exception when get data from jdbc database
     */
    DynamicData generateInfoObject(ResultSet resultSet) throws SQLException;
}
