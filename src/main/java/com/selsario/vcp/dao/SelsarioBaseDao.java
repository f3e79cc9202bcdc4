/*
 * Opens JDBC connections to an H2 database at the URL CrossPlatformService supplies. The first
 * connect in the process runs initializeDB, which creates the tables, adds missing columns and
 * sets the file's group permissions, then sets a static flag so later connects skip it. DAO
 * subclasses take a connection with connect and hand it, their statement and result set to
 * disconnect when done.
 */
package com.selsario.vcp.dao;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.selsario.vcp.exception.VCPException;
import com.selsario.vcp.services.CrossPlatformService;
import com.selsario.vcp.vmware.dataservice.ModelObjectUriResolver;

/**
 * Base of the DAOs: connections to the plug-in's H2 database, whose schema it creates once per process.
 */
public class SelsarioBaseDao {

	protected static final Log _logger = LogFactory.getLog(SelsarioBaseDao.class);

	private static final String URL_PREFIX = "jdbc:h2:";

	// the tables, parents first
	private static final String[] SCHEMA = { DBScheme_1_0.SELSARIO_INTELLIFLASH_DATA,
			DBScheme_1_0.SELSARIO_DATASTORE_DATA, DBScheme_1_0.SELSARIO_NAS_FLOATING_IPS_LUT,
			DBScheme_1_0.SELSARIO_SAN_LUID_LUT, DBScheme_1_0.SELSARIO_NAS_DATAPATH_LUT,
			DBScheme_1_0.VCENTER_CREDENTIALS, DBScheme_1_0.SELSARIO_VCP_OPTIONS };

	/**
	 * Shared by every DAO instance and set only after initialization has finished. Two threads can
	 * both see false and both run initializeDB; the lock serializes them, and the second run
	 * repeats the statements.
	 */
	private static volatile boolean dbInitialized = false;

	static {
		// Registers the H2 driver so DriverManager can resolve "jdbc:h2:" URLs.
		org.h2.Driver.load();
	}

	protected ModelObjectUriResolver _uriResolver = new ModelObjectUriResolver();

	private CrossPlatformService crossPlatformService;

	public void setCrossPlatformService(CrossPlatformService crossPlatformService) {
		this.crossPlatformService = crossPlatformService;
	}

	public boolean isDbPathDetermined() {
		// computeDBLocation(false) runs only when no path is determined yet, and its result is
		// returned.
		return crossPlatformService.isDbPathDetermined() || crossPlatformService.computeDBLocation(false);
	}

	public Connection connect() {
		if (!dbInitialized) {
			initializeDB();
		}
		try {
			return open();
		} catch (SQLException e) {
			throw new VCPException("Unable to connect to the plug-in database", e);
		}
	}

	public void disconnect(Connection con, Statement st, ResultSet rs) {
		// Closes in reverse order of opening; null arguments are skipped, and close failures are
		// only logged at debug level.
		close(rs);
		close(st);
		close(con);
	}

	public int deleteAll(String table) throws SQLException {
		Connection con = connect();
		Statement st = null;
		try {
			st = con.createStatement();
			// The table name goes into the statement text as given; returns the number of deleted
			// rows.
			return st.executeUpdate("DELETE FROM " + table);
		} finally {
			disconnect(con, st, null);
		}
	}

	// creates the missing tables and columns; a failing statement is logged and the others still run
	public void initializeDB() {
		synchronized (SelsarioBaseDao.class) {
			Connection con = null;
			Statement st = null;
			try {
				con = open();
				st = con.createStatement();
				for (String ddl : SCHEMA) {
					execute(st, ddl);
				}
				// Runs the same SELSARIO_INTELLIFLASH_DATA_SQL statement once for each missing
				// column.
				for (String column : DBScheme_2_0.SELSARIO_INTELLIFLASH_DATA_NEW_COLUMNS) {
					if (!columnExists(con, "SELSARIO_INTELLIFLASH_DATA", column)) {
						execute(st, DBScheme_2_0.SELSARIO_INTELLIFLASH_DATA_SQL);
					}
				}
			} catch (SQLException e) {
				throw new VCPException("Unable to initialize the plug-in database", e);
			} finally {
				disconnect(con, st, null);
			}
			// Strips the URL prefix and adds H2's ".mv.db" suffix. Example: "jdbc:h2:/data/vcp"
			// becomes "/data/vcp.mv.db". If the schema step threw, this and the flag are skipped,
			// and the next connect tries again.
			crossPlatformService.setUsersGroupReadWrite(
					new File(crossPlatformService.getH2URL().substring(URL_PREFIX.length()) + ".mv.db"), false);
			dbInitialized = true;
			_logger.info("Plug-in database ready: " + crossPlatformService.getH2URL());
		}
	}

	private Connection open() throws SQLException {
		if (!crossPlatformService.isDbPathDetermined()) {
			// The path is computed, with true passed, only when no path is determined yet.
			crossPlatformService.computeDBLocation(true);
		}
		return DriverManager.getConnection(crossPlatformService.getH2URL(), "sa", "");
	}

	private void execute(Statement st, String sql) {
		try {
			st.execute(sql);
		} catch (SQLException e) {
			// A failed statement is logged and swallowed, so the schema loop goes on with the next
			// one.
			_logger.error("Database statement failed: " + sql, e);
		}
	}

	private boolean columnExists(Connection con, String table, String column) throws SQLException {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = con.prepareStatement(
					"SELECT COUNT(*) FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = ? AND COLUMN_NAME = ?");
			ps.setString(1, table);
			ps.setString(2, column);
			rs = ps.executeQuery();
			return rs.next() && rs.getInt(1) > 0;
		} finally {
			close(rs);
			close(ps);
		}
	}

	/**
	 * Takes AutoCloseable so one helper closes result sets, statements and connections alike.
	 */
	private static void close(AutoCloseable c) {
		if (c != null) {
			try {
				c.close();
			} catch (Exception e) {
				_logger.debug("Close failed", e);
			}
		}
	}
}
