/*
 * Maintains the SELSARIO_SAN_LUID_LUT lookup table, whose rows link a LUID to an owning array
 * name, a data path and a protocol. Reads return either a single value for one LUID or, per array,
 * a map keyed by protocol and then LUID. The batch save takes that same nested shape, so a map
 * read by queryAllLUIDByIFA can be written back with saveLUIDByIFA. Inserts list no columns and
 * bind values by position: LUID, array name, data path, protocol, then a database timestamp. Each
 * method uses its own connection, released in finally.
 */
package com.selsario.vcp.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import com.selsario.vcp.exception.VCPException;

public class LUIDDao extends SelsarioBaseDao implements ISelsarioPropertySupplier {

	/**
	 * Returns the IFANAME that owns the LUID, or null when no row has it, so a non-null result
	 * both confirms the LUID is registered and names its array.
	 */
	public String isLUIDExist(String luid) throws SQLException {
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;

		try {

			con = connect();

			ps = con.prepareStatement("select * from SELSARIO_SAN_LUID_LUT where "
					+ "LUID = ?");

			ps.setString(1, luid);

			rs = ps.executeQuery();

			if (rs.next()) {

				return rs.getString("IFANAME");
			}

		} catch (SQLException e) {

			_logger.error(e);

			throw e;

		} finally {

			disconnect(con, ps, rs);
		}

		return null;
	}

	public Map<String, Map<String, String>> queryAllLUIDByIFA(String ifaName)
			throws SQLException {

		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		// Both protocol keys are added up front, so callers always find iSCSI and FC entries,
		// possibly empty.
		Map<String, Map<String, String>> res = new HashMap<String, Map<String, String>>();
		Map<String, String> iscsiMap = new HashMap<String, String>();
		Map<String, String> fcMap = new HashMap<String, String>();
		res.put("iSCSI", iscsiMap);
		res.put("FC", fcMap);

		try {

			con = connect();

			ps = con.prepareStatement("select * from SELSARIO_SAN_LUID_LUT where "
					+ "ifaName = ?");

			ps.setString(1, ifaName);

			rs = ps.executeQuery();

			while (rs.next()) {

				String protocol = rs.getString("PROTOCOL");
				String luid = rs.getString("LUID");
				String datapath = rs.getString("DATAPATH");
				// Matching is case-sensitive; rows with any other protocol value are left out, and
				// a LUID repeated within one protocol keeps the last row read.
				if(protocol.equals("iSCSI")){
					iscsiMap.put(luid, datapath);
				}else if(protocol.equals("FC")){
					fcMap.put(luid,datapath);
				}

			}

		} catch (SQLException e) {

			_logger.error(e);

			throw e;

		} finally {

			disconnect(con, ps, rs);
		}

		return res;
	}

	/**
	 * Returns the DATAPATH of the first row for the LUID, or null if none; SQL errors are wrapped
	 * in VCPException rather than declared.
	 */
	public String queryPathByLUID(String luid) {

		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet resultSet = null;

		conn = connect();

		try {
			ps = conn
					.prepareStatement("select * from SELSARIO_SAN_LUID_LUT where "
							+ "LUID = ?");
			ps.setString(1, luid);
			resultSet = ps.executeQuery();

			if (resultSet.next()) {
				return resultSet.getString("DATAPATH");
			}
		} catch (SQLException e) {
			throw new VCPException("Unable to query the data path of LUID " + luid, e);
		} finally {
			disconnect(conn, ps, resultSet);
		}
		return null;
	}

	/*
	 * @param ifaName - ifa name
	 */
	public int saveLUIDByIFA(Map<String, Map<String, String>> maps, String ifaName)
			throws SQLException {

		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		int result = 0;

		con = connect();

		try {
			// One prepared statement is reused for every entry. Each executeUpdate runs before the
			// next entry is bound, so rows earlier in the loop have already been executed when a
			// later insert throws.
			ps = con.prepareStatement("insert into SELSARIO_SAN_LUID_LUT "
					+ "values (?,?,?,?,CURRENT_TIMESTAMP)");
			for(Map.Entry<String, Map<String, String>> entry : maps.entrySet()){
				String protocol = entry.getKey();
				for(Map.Entry<String, String> subentry : entry.getValue().entrySet()){
					String luid = subentry.getKey();
					String datapath = subentry.getValue();

					ps.setString(1, luid);
					ps.setString(2, ifaName);
					ps.setString(3, datapath);
					ps.setString(4, protocol);

					int re = ps.executeUpdate();
					// The total counts inserted rows across all protocols, e.g. two iSCSI LUIDs
					// and one FC LUID give 3.
					result += re;
				}
			}
		} catch (SQLException ex) {

			ex.printStackTrace();
			throw ex;
		} finally {

			disconnect(con, ps, rs);
		}

		return result;
	}

	/**
	 * Removes every LUID row of the array and returns how many were deleted.
	 */
	public int deleteLUIDByIFA(String ifaName) throws SQLException {

		Connection con = null;
		PreparedStatement ps = null;
		con = connect();

		StringBuffer sql = new StringBuffer();
		sql.append("delete from SELSARIO_SAN_LUID_LUT where IFANAME=?");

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
	 * 
	 * @param luid
	 * @param datapath
	 * @param protocol
	 * @param ifaName
	 * @return
	 * @throws SQLException
	 * 
	 * put datapath and luid into the database
	 */
	public int insertLuidDatapath(String luid, String datapath,
			String protocol, String ifaName) throws SQLException {
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		int result = 0;
		con = connect();

		try {
			ps = con.prepareStatement("insert into SELSARIO_SAN_LUID_LUT "
					+ "values (?,?,?,?,CURRENT_TIMESTAMP)");
			ps.setString(1, luid);
			ps.setString(2, ifaName);
			ps.setString(3, datapath);
			ps.setString(4, protocol);

			result = ps.executeUpdate();
		} catch (SQLException e) {
			_logger.error("unable to insert value into table SELSARIO_SAN_LUID_LUT",
					e);
			throw e;
		} finally {
			disconnect(con, ps, rs);
		}
		return result;

	}

	/**
	 * Removes the LUID only from the given array, leaving any row of the same LUID under another
	 * array in place.
	 */
	public int deleteByLuidIfa(String luid, String ifaName) throws SQLException {
		Connection con = null;
		PreparedStatement ps = null;
		con = connect();

		StringBuffer sql = new StringBuffer();
		sql.append("delete from SELSARIO_SAN_LUID_LUT where LUID=? AND IFANAME=?");

		try {
			ps = con.prepareStatement(sql.toString());
			ps.setString(1, luid);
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
