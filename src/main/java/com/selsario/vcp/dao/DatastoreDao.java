/*
 * Reads and writes rows of SELSARIO_DATASTORE_DATA, mapping each one to a DatastoreInfoObject.
 * Every method takes a connection from connect() on the base class and passes connection,
 * statement and result set to disconnect() in a finally block. Query failures are wrapped in
 * VCPException, while the insert logs and rethrows the raw SQLException.
 */
package com.selsario.vcp.dao;

import com.selsario.intelliflashapi.entity.DatastoreInfoObject;
import com.selsario.intelliflashapi.entity.DynamicData;
import com.selsario.vcp.exception.VCPException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Query Datastore info from jdbc database
 */
public class DatastoreDao extends SelsarioBaseDao {

    /**
     * Maps the current row only, so the caller must have advanced the cursor; the table has no
     * LUID column, hence luid is always the empty string.
     */
    public DynamicData generateInfoObject(ResultSet resultSet) throws SQLException {
        DatastoreInfoObject info = new DatastoreInfoObject();
        info.array = resultSet.getString("IFA");
        info.selsarioDatasetPath = resultSet.getString("DATAPATH");
        info.mor = resultSet.getString("UID");
        info.luid = "";
        return info;
    }

    /**
     * Get datastores belong to a certain IFA according to its unique name
     * @param ifaId IFA unique name
     * @return a list of querying results
     */
    public List<DatastoreInfoObject> queryAllDSOnIFA(String ifaId){
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet resultSet = null;
        List<DatastoreInfoObject> infoList = new ArrayList<>();
        conn = connect();
        try {
            // The array name is bound as a parameter, so an unknown name yields an empty list
            // rather than an error.
            ps = conn.prepareStatement("select * from SELSARIO_DATASTORE_DATA where IFA = ?");
            ps.setString(1, ifaId);
            resultSet = ps.executeQuery();
            while (resultSet.next()) {
                infoList.add((DatastoreInfoObject)generateInfoObject(resultSet));
            }
        } catch (SQLException e) {
            throw new VCPException("Unable to query the datastores of array " + ifaId, e);
        } finally {
            disconnect(conn,ps,resultSet);
        }
        return infoList;
    }

    /**
     * Get all datastore info from jdbc database
     * @return a list of all datastores
     */
    public List<DatastoreInfoObject> queryAllDS(){
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet resultSet = null;
        List<DatastoreInfoObject> infoList = new ArrayList<>();
        conn = connect();
        try {
            // Unfiltered read; returns an empty list when the table has no rows.
            ps = conn.prepareStatement("select * from SELSARIO_DATASTORE_DATA");
            resultSet = ps.executeQuery();
            while (resultSet.next()) {
                infoList.add((DatastoreInfoObject)generateInfoObject(resultSet));
            }
        } catch (SQLException e) {
            throw new VCPException("Unable to query the datastores", e);
        } finally {
            disconnect(conn,ps,resultSet);
        }
        return infoList;
    }

    /**
     * Insert datastore info into jdbc database
     * @param info info to insert
     * @return number of inserted rows
     * @throws SQLException  exception when insert data into jdbc database
     */
    public int saveDSInfo(DatastoreInfoObject info) throws SQLException {
        Connection con = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        con = connect();
        try {
            // ID is auto-incremented and LASTMODIFYTIME is filled by the database clock, so only
            // UID, IFA and DATAPATH come from the caller.
            ps = con.prepareStatement("insert into SELSARIO_DATASTORE_DATA (UID,IFA,DATAPATH,LASTMODIFYTIME) values (?,?,?,CURRENT_TIMESTAMP)",
                    Statement.RETURN_GENERATED_KEYS);
            ps.setString(1,info.mor);
            ps.setString(2,info.array);
            ps.setString(3,info.selsarioDatasetPath);
            int re = ps.executeUpdate();
            // The generated ID is fetched only for logging; the returned value is the insert
            // count, normally 1.
            if(re>0){
                rs = ps.getGeneratedKeys();
                if (rs.next()) {
                    String id = rs.getString(1);
                    _logger.info("Successfully updated selsario datastore info id=" + id);
                }
            }
            return re;
        } catch (SQLException e) {
            e.printStackTrace();
            // Rethrown unchanged, so callers see the SQLException declared on this method instead
            // of a VCPException.
            throw e;
        } finally {
            disconnect(con,ps,rs);
        }
    }
}
