/*
 * Reads and writes name/value rows of SELSARIO_VCP_OPTIONS, opening and closing one connection per
 * call.
 */
package com.selsario.vcp.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import com.selsario.vcp.exception.VCPException;
import com.selsario.vcp.util.Constants;

/**
 * Plug-in options (SELSARIO_VCP_OPTIONS), each with its default while unset.
 */
public class VCPOptionsDao extends SelsarioBaseDao {

	public String getOption(Constants.VCPOption option) {
		Connection con = connect();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = con.prepareStatement("SELECT VCP_OPTION_VALUE FROM SELSARIO_VCP_OPTIONS WHERE VCP_OPTION_NAME = ?");
			ps.setString(1, option.getOptionName());
			rs = ps.executeQuery();
			// A missing row yields the option's default; database errors are thrown as
			// VCPException.
			return rs.next() ? rs.getString(1) : option.getDefaultValue();
		} catch (SQLException e) {
			throw new VCPException("Unable to read the plug-in option " + option.getOptionName(), e);
		} finally {
			disconnect(con, ps, rs);
		}
	}

	public boolean setOption(Constants.VCPOption option, String value) {
		Connection con = connect();
		PreparedStatement ps = null;
		try {
			// MERGE keyed on the name inserts the row or replaces the existing value. Returns true
			// when one row was affected; errors are logged and give false instead of being thrown.
			ps = con.prepareStatement("MERGE INTO SELSARIO_VCP_OPTIONS KEY(VCP_OPTION_NAME) VALUES (?, ?)");
			ps.setString(1, option.getOptionName());
			ps.setString(2, value);
			return ps.executeUpdate() == 1;
		} catch (SQLException e) {
			_logger.error("Unable to store the plug-in option " + option.getOptionName(), e);
			return false;
		} finally {
			disconnect(con, ps, null);
		}
	}
}
