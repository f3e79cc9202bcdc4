/*
 * Maintains the SELSARIO_NAS_DATAPATH_LUT table, which links an array's share mount points to data
 * paths, one row per mount point, data path and array name. Reads look up one data path by mount
 * point and array, or gather all of an array's rows into a map from mount point to data path. The
 * batch save writes that same map shape back. Inserts bind values by position: mount point first,
 * then data path, then array name. Each method opens a connection and releases it in a finally
 * block.
 */
package com.selsario.vcp.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class NasDataPathDao extends SelsarioBaseDao implements
		ISelsarioPropertySupplier {

	/**
	 * Returns the DATAPATH stored for this mount point on this array, or null; the mount point is
	 * bound first and the array name second, matching the WHERE clause.
	 */
	public String isDatapathExist(String ifaName, String mountpoint)
			throws SQLException {
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;

		try {

			con = connect();

			ps = con.prepareStatement("select * from SELSARIO_NAS_DATAPATH_LUT where "
					+ "MOUNTPOINT = ? AND IFANAME = ?");

			ps.setString(1, mountpoint);

			ps.setString(2, ifaName);

			rs = ps.executeQuery();

			if (rs.next()) {

				return rs.getString("DATAPATH");
			}

		} catch (SQLException e) {

			_logger.error(e);

			throw e;

		} finally {

			disconnect(con, ps, rs);
		}

		return null;
	}

	public Map<String, String> queryAllNasPathByIFA(String ifaName)
			throws SQLException {

		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		Map<String, String> res = new HashMap<String, String>();

		try {

			con = connect();

			ps = con.prepareStatement("select * from SELSARIO_NAS_DATAPATH_LUT where "
					+ "IFANAME = ?");

			ps.setString(1, ifaName);

			rs = ps.executeQuery();

			// A mount point that appears twice for one array keeps the last DATAPATH read; an
			// array with no rows gives an empty map, not null.
			while (rs.next()) {

				// MOUNTPOINT , DATAPATH
				res.put(rs.getString("MOUNTPOINT"), rs.getString("DATAPATH"));
			}

		} catch (SQLException e) {

			_logger.error(e);

			throw e;

		} finally {

			disconnect(con, ps, rs);
		}

		return res;
	}

	public int saveDatapathByIFA(Map<String, String> maps, String ifaName)
			throws SQLException {
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		int result = 0;

		con = connect();

		try {
			// Each map entry becomes one row, with the mount point in the first column and the
			// data path in the second. The summed count is returned, so an empty map inserts
			// nothing and returns 0.
			ps = con.prepareStatement("insert into SELSARIO_NAS_DATAPATH_LUT values (?,?,?)");
			for (Map.Entry<String, String> entry : maps.entrySet()) {
				ps.setString(1, entry.getKey());
				ps.setString(2, entry.getValue());
				ps.setString(3, ifaName);

				int re = ps.executeUpdate();
				result += re;
			}
		} catch (SQLException ex) {

			ex.printStackTrace();
			throw ex;
		} finally {

			disconnect(con, ps, rs);
		}

		return result;
	}

	public int insertDatapath(String mountpoint, String datapath, String ifaName)
			throws SQLException {
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		int result = 0;
		con = connect();

		try {
			ps = con.prepareStatement("insert into SELSARIO_NAS_DATAPATH_LUT "
					+ "values (?,?,?)");

			ps.setString(1, mountpoint);
			ps.setString(2, datapath);
			ps.setString(3, ifaName);

			result = ps.executeUpdate();

		} catch (SQLException e) {
			_logger.error("unable to insert value into table SELSARIO_NAS_DATAPATH_LUT",
					e);
			throw e;
		} finally {
			disconnect(con, ps, rs);
		}
		return result;
	}

	/**
	 * Deletes all mount point rows of the array and returns the count.
	 */
	public int deleteDatapathByIFA(String ifaName) throws SQLException {

		Connection con = null;
		PreparedStatement ps = null;
		con = connect();

		StringBuffer sql = new StringBuffer();
		sql.append("delete from SELSARIO_NAS_DATAPATH_LUT where IFANAME=?");

		try {
			ps = con.prepareStatement(sql.toString());
			ps.setString(1, ifaName);

			int res = ps.executeUpdate();

			return res;
		} catch (SQLException e) {

			_logger.error(e);

			throw e;
		} finally {

			disconnect(con, ps, null);
		}
	}

	/**
	 * Deletes only the row for this mount point on this array; other arrays sharing the mount
	 * point keep theirs.
	 */
	public int deleteByMountpointIfa(String mountPointPath, String ifaName)
			throws SQLException {
		Connection con = null;
		PreparedStatement ps = null;
		con = connect();

		StringBuffer sql = new StringBuffer();
		sql.append("delete from SELSARIO_NAS_DATAPATH_LUT "
				+ "where MOUNTPOINT =? AND IFANAME =?");

		try {
			ps = con.prepareStatement(sql.toString());
			ps.setString(1, mountPointPath);
			ps.setString(2, ifaName);

			int res = ps.executeUpdate();

			return res;
		} catch (SQLException e) {

			_logger.error(e);

			throw e;
		} finally {

			disconnect(con, ps, null);
		}
	}

}
