/*
 * Stores one vCenter user name and password pair in VCENTER_CREDENTIALS under the fixed id 1, and
 * reads it back.
 */
package com.selsario.vcp.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

/**
 * The single stored vCenter user name and password (row id 1 of VCENTER_CREDENTIALS).
 */
public class VcenterCredentialsDao extends SelsarioBaseDao {

	public boolean insertCredentials(String username, String password) {
		Connection con = connect();
		PreparedStatement ps = null;
		try {
			// The fixed id 1 makes a second call replace the stored pair rather than add another.
			// Errors are logged and reported as false.
			ps = con.prepareStatement("MERGE INTO VCENTER_CREDENTIALS KEY(VCENTER_CREDENTIALS_ID) VALUES (1, ?, ?)");
			ps.setString(1, username);
			ps.setString(2, password);
			return ps.executeUpdate() == 1;
		} catch (SQLException e) {
			_logger.error("Unable to store the vCenter credentials", e);
			return false;
		} finally {
			disconnect(con, ps, null);
		}
	}

	// [username, password], or null when none are stored
	public List<String> getCredentials() throws SQLException {
		Connection con = connect();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			// There is no WHERE clause; only the first row returned is used.
			ps = con.prepareStatement("SELECT USERNAME, PASSWORD FROM VCENTER_CREDENTIALS");
			rs = ps.executeQuery();
			return rs.next() ? Arrays.asList(rs.getString(1), rs.getString(2)) : null;
		} finally {
			disconnect(con, ps, rs);
		}
	}

	public boolean credentialsExist() throws SQLException {
		// Any SQLException from the read reaches the caller.
		return getCredentials() != null;
	}
}
