/*
 * Stores and reads the floating IPs recorded for each array in SELSARIO_NAS_FLOATING_IPS_LUT. Each
 * method opens its own connection through the base class and releases it in a finally block,
 * logging and rethrowing any SQLException. Inserting an IP already stored for the same array
 * breaks the table's (FLOATINGIP, IFANAME) primary key, so replacing an array's IPs needs
 * deleteFLIPByIFA before saveFLIPByIFA.
 */
package com.selsario.vcp.dao;

import com.selsario.intelliflashapi.entity.FloatingIP_V2_2;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class FLIPDao extends SelsarioBaseDao implements ISelsarioPropertySupplier {
    /**
     * Returns the IFANAME of the first matching row, or null when the IP is unknown. Because the
     * key includes the array name, the same IP may exist under several arrays, and only one of
     * them is reported.
     */
    public String isFLIPExist(String flip) throws SQLException {
        Connection con = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            con =connect();
            ps = con.prepareStatement("select * from SELSARIO_NAS_FLOATING_IPS_LUT where FLOATINGIP = ?");
            ps.setString(1, flip);
            rs = ps.executeQuery();
            if (rs.next()) {
                return rs.getString("IFANAME");
            } else {
                return null;
            }
        } catch (SQLException e) {
            _logger.error(String.format("Failed getting IPs from SELSARIO_NAS_FLOATING_IPS_LUT table, ip:%s", flip), e);
            throw e;
        }finally {
            disconnect(con, ps, rs);
        }
    }

    public List<FloatingIP_V2_2> queryAllFLIPByIFA(String ifaName) throws SQLException {
        Connection con = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        List<FloatingIP_V2_2> res = new ArrayList<>();
        try{
            con = connect();
            ps =  con.prepareStatement("select * from SELSARIO_NAS_FLOATING_IPS_LUT where IFANAME = ?");
            ps.setString(1, ifaName);
            rs = ps.executeQuery();
            // Each row becomes one FloatingIP_V2_2; the array name and timestamp columns are not
            // copied.
            while (rs.next()) {
                FloatingIP_V2_2 f = new FloatingIP_V2_2();
                f.ipAddress = rs.getString("FLOATINGIP");
                f.description = rs.getString("DESCRIPTION");
                f.failoverMode = rs.getString("FAILOVERMODE");
                f.netmask = rs.getString("NETMASK");
                f.poolName = rs.getString("POOLNAME");
                f.resourceGroupName = rs.getString("RESOURCEGROUPNAME");
                res.add(f);
            }
        } catch (SQLException e){
            _logger.error(e);
            throw e;
        } finally {
            disconnect(con,ps,rs);
        }
        return res;
    }

    public int saveFLIPByIFA(Collection<FloatingIP_V2_2> ips, String ifaName) throws SQLException {
        Connection con = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        int result = 0;
        con = connect();
        try {
            // An empty collection inserts nothing and returns 0; otherwise the result sums the
            // per-row counts, e.g. 3 IPs give 3.
            for (FloatingIP_V2_2 floatingIP_v2_2 : ips) {
                // The insert lists no columns, so the seven parameters must follow the table's
                // column order: FLOATINGIP, IFANAME, RESOURCEGROUPNAME, DESCRIPTION, FAILOVERMODE,
                // NETMASK, POOLNAME, with LASTMODIFYTIME last.
                ps = con.prepareStatement("insert into SELSARIO_NAS_FLOATING_IPS_LUT values (?,?,?,?,?,?,?,CURRENT_TIMESTAMP)");
                ps.setString(1,floatingIP_v2_2.ipAddress);
                ps.setString(2,ifaName);
                ps.setString(3,floatingIP_v2_2.resourceGroupName);
                ps.setString(4,floatingIP_v2_2.description);
                ps.setString(5,floatingIP_v2_2.failoverMode);
                ps.setString(6,floatingIP_v2_2.netmask);
                ps.setString(7,floatingIP_v2_2.poolName);
                int re = ps.executeUpdate();
                result += re;
            }
        }catch (SQLException e) {
            e.printStackTrace();
            throw e;
        } finally {
            disconnect(con, ps, rs);
        }
        return result;
    }

    public int deleteFLIPByIFA(String ifaName) throws SQLException {
        Connection con = null;
        PreparedStatement ps = null;
        con = connect();
        StringBuffer sql = new StringBuffer();
        sql.append("delete from SELSARIO_NAS_FLOATING_IPS_LUT where IFANAME=?");
        try {
            ps = con.prepareStatement(sql.toString());
            ps.setString(1, ifaName);
            // Returns the number of rows removed, 0 when the array had none.
            int res =ps.executeUpdate();
            return res;
        }catch (SQLException e) {
            _logger.error(e);
            throw e;
        }finally {
            // A delete produces no result set, so null is passed in its place.
            disconnect(con, ps, null);
        }
    }
}
