/*
 * Reads and writes array records in the SELSARIO_INTELLIFLASH_DATA table and turns each row into
 * an IntelliFlashArrayInfo, sometimes wrapped in an IntelliFlashArray with a URI built from the
 * row's NAME. Every row conversion goes through generateInfoObject. That method also calls the
 * injected FLIPDao, LUIDDao and NasDataPathDao to attach the array's floating IPs, LUID maps and
 * NAS data paths, so all three setters must be called before any read. Each method opens its own
 * connection with connect and releases it in a finally block with disconnect. Writes return the
 * JDBC update count.
 */
package com.selsario.vcp.dao;

import com.selsario.intelliflashapi.entity.DynamicData;
import com.selsario.intelliflashapi.exception.PluginExceptionBean;
import com.selsario.intelliflashapi.exception.PluginExceptionCode;
import com.selsario.vcp.exception.VCPException;
import com.selsario.vcp.model.IntelliFlashArray;
import com.selsario.vcp.model.IntelliFlashArrayInfo;
import com.selsario.vcp.model.ModelObject;
import com.selsario.vcp.util.StringUtils;

import java.net.URI;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IntelliFlashDao extends SelsarioBaseDao implements
		ISelsarioDataSupplier {

	/**
	 * Looked up for every row read, so it must be set through setFlipDao first; the same holds for
	 * the two DAO fields below.
	 */
	private FLIPDao flipDao;

	private LUIDDao luidDao;

	private NasDataPathDao nasDataPathDao;

	@Override
	public List<Object> getObjectsByPropertyValue(String targetType,
			String property, String comparableValue) {
		List<Object> objectList = new ArrayList<Object>();

		// Only the array type is served here; any other targetType yields an empty list rather
		// than null.
		if ("selsario:IntelliFlashArray".equals(targetType)) {
			objectList.addAll(queryIFAByKVPair(property, comparableValue));
		}

		return objectList;
	}

	@Override
	public Map<String, ModelObject> getAllModelObjects() {
		Map<String, ModelObject> map = new HashMap<String, ModelObject>();
		for (IntelliFlashArray intelliFlashArray : queryAllIFA()) {
			// The key is the type string joined directly to the array name with no separator, e.g.
			// name a1 gives selsario:IntelliFlashArraya1; rows with the same name share one key
			// and the last one read wins.
			String uid = "selsario:IntelliFlashArray"
					+ intelliFlashArray.getName();
			map.put(uid, intelliFlashArray);
		}
		return map;
	}

	@Override
	public ModelObject getModelObject(URI uri) {

		// Both the type and the id are parsed from the URI by _uriResolver; the id is matched
		// against the name column, and if several rows match only the first is returned.
		String type = _uriResolver.getResourceType(uri);
		if ("selsario:IntelliFlashArray".equals(type)) {
			List<IntelliFlashArray> arrays = queryIFAByKVPair("name", _uriResolver.getId(uri));
			return arrays.isEmpty() ? null : arrays.get(0);
		}

		return null;
	}

	@Override
	public DynamicData generateInfoObject(ResultSet resultSet)
			throws SQLException {
		// Columns are read by label, so the query must return all of them. NAME is read before the
		// three sub-lookups because they key on info.name. Each sub-lookup opens its own
		// connection while the caller's result set is still open.
		IntelliFlashArrayInfo info = new IntelliFlashArrayInfo();
		info.ip = resultSet.getString("IP");
		info.displayName = resultSet.getString("DISPLAYNAME");
		info.authentication = resultSet.getString("AUTHENTICATION");
		info.name = resultSet.getString("NAME");
		info.intelliFlashVersion = resultSet.getString("INTELLIFLASHVERSION");
		info.status = resultSet.getString("STATUS");
		info.floatingIPs = flipDao.queryAllFLIPByIFA(info.name);
		info.luIDMap = luidDao.queryAllLUIDByIFA(info.name);
		info.shareDataPathMap = nasDataPathDao.queryAllNasPathByIFA(info.name);
		// Per JDBC getBoolean, a SQL NULL in FCSUPPORT is read as false.
		info.fcSupported = resultSet.getBoolean("FCSUPPORT");
		info.thumbPrint = resultSet.getString("SERVERTHUMBPRINT");
		return info;
	}

	/**
	 * Returns every array whose column key equals val; an invalid key is logged and yields an
	 * empty list without touching the database.
	 */
	public List<IntelliFlashArray> queryIFAByKVPair(String key, String val) {

		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet resultSet = null;
		List<IntelliFlashArray> infoList = new ArrayList<IntelliFlashArray>();

		// The key is a column name and cannot be bound as a parameter
		if (key == null || !key.matches("[A-Za-z_][A-Za-z0-9_]*")) {
			_logger.error("Invalid column name: " + key);
			return infoList;
		}

		conn = connect();

		try {
			ps = conn
					.prepareStatement("select * from SELSARIO_INTELLIFLASH_DATA where "
							+ key + " = ?");
			ps.setString(1, val);
			resultSet = ps.executeQuery();

			while (resultSet.next()) {
				// String.valueOf turns a SQL NULL name into the text null instead of handing null
				// to createUri.
				String id = String.valueOf(resultSet.getString("NAME"));
				infoList.add(new IntelliFlashArray(
						(IntelliFlashArrayInfo) generateInfoObject(resultSet),
						_uriResolver.createUri(
								"selsario:IntelliFlashArray", id)
								.toString()));
			}
		} catch (SQLException e) {
			// SQL failures surface as VCPException carrying the column name and the original
			// cause.
			throw new VCPException("Unable to query the arrays by " + key, e);
		} finally {
			disconnect(conn, ps, resultSet);
		}

		return infoList;
	}

	/**
	 * Loads one array by exact NAME and uses only the first row if several match. No matching row
	 * throws VCPException with RESOURCE_NOT_FOUND, while a SQL error propagates unchanged as
	 * SQLException.
	 */
	public IntelliFlashArray queryAccessDataByName(String name)
			throws SQLException {
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet resultSet = null;

		conn = connect();

		try {
			ps = conn
					.prepareStatement("select * from SELSARIO_INTELLIFLASH_DATA where NAME = ?");
			ps.setString(1, name);
			resultSet = ps.executeQuery();

			if (resultSet.next()) {
				String id = String.valueOf(resultSet.getString("NAME"));
				return new IntelliFlashArray(
						(IntelliFlashArrayInfo) generateInfoObject(resultSet),
						_uriResolver.createUri(
								"selsario:IntelliFlashArray", id)
								.toString());
			} else {
				throw new VCPException(new PluginExceptionBean(
						PluginExceptionCode.RESOURCE_NOT_FOUND));
			}
		} catch (SQLException e) {
			throw e;
		} finally {
			disconnect(conn, ps, resultSet);
		}
	}

	/**
	 * Builds an IntelliFlashArray with its URI for every row in the table; an empty table gives an
	 * empty list.
	 */
	public List<IntelliFlashArray> queryAllIFA() {
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet resultSet = null;
		List<IntelliFlashArray> infoList = new ArrayList<IntelliFlashArray>();

		conn = connect();

		try {
			ps = conn
					.prepareStatement("select * from SELSARIO_INTELLIFLASH_DATA ");
			resultSet = ps.executeQuery();

			while (resultSet.next()) {
				String name = resultSet.getString("NAME");
				infoList.add(new IntelliFlashArray(
						(IntelliFlashArrayInfo) generateInfoObject(resultSet),
						_uriResolver.createUri(
								"selsario:IntelliFlashArray", name)
								.toString()));
			}
		} catch (SQLException e) {
			throw new VCPException("Unable to query the arrays", e);
		} finally {
			disconnect(conn, ps, resultSet);
		}

		return infoList;
	}

	/**
	 * Same full-table read as queryAllIFA, but returns the bare info objects without building a
	 * URI for each.
	 */
	public List<IntelliFlashArrayInfo> queryAllIFAInfo() {
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet resultSet = null;
		List<IntelliFlashArrayInfo> infoList = new ArrayList<IntelliFlashArrayInfo>();

		conn = connect();

		try {
			ps = conn
					.prepareStatement("select * from SELSARIO_INTELLIFLASH_DATA ");
			resultSet = ps.executeQuery();

			while (resultSet.next()) {
				infoList.add((IntelliFlashArrayInfo) generateInfoObject(resultSet));
			}
		} catch (SQLException e) {
			throw new VCPException("Unable to query the arrays", e);
		} finally {
			disconnect(conn, ps, resultSet);
		}

		return infoList;
	}

	/**
	 * Inserts one array row and returns the update count, 1 on success; both timestamps come from
	 * the database clock.
	 */
	public int saveIFA(IntelliFlashArrayInfo info) throws SQLException {
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;

		con = connect();

		try {

			ps = con.prepareStatement("insert into "
					+ "SELSARIO_INTELLIFLASH_DATA (NAME, IP, AUTHENTICATION, INTELLIFLASHVERSION, STATUS, CERTPATH, FCSUPPORT, DISPLAYNAME, SERVERTHUMBPRINT, LASTMODIFYTIME, CREATETIME) values "
					+ "(?,?,?,?,?,?,?,?,?,CURRENT_TIMESTAMP,CURRENT_TIMESTAMP)");

			ps.setString(1, info.name);
			ps.setString(2, info.ip);
			ps.setString(3, info.authentication);
			ps.setString(4, info.intelliFlashVersion);
			ps.setString(5, info.status);
			// CERTPATH is always stored as the literal NA, not taken from info.
			ps.setString(6, "NA");
			ps.setBoolean(7, info.fcSupported);
			ps.setString(8, info.displayName);
			ps.setString(9, info.thumbPrint);

			int re = ps.executeUpdate();
			return re;

		} catch (SQLException e) {
			// The failure is logged here and rethrown, so callers still receive the original
			// SQLException.
			_logger.error("Failed to register array: " + e.getMessage(), e);
			throw e;
		} finally {
			disconnect(con, ps, rs);
		}
	}

	/**
	 * Overwrites the stored fields of the row whose NAME equals info.name and returns the row
	 * count, which is 0 when no array has that name. DISPLAYNAME and CREATETIME are not touched.
	 * Parameters follow the SET list, with the name bound last for the WHERE clause.
	 */
	public int updateIFA(IntelliFlashArrayInfo info) throws SQLException {
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;

		con = connect();

		try {

			ps = con.prepareStatement("UPDATE SELSARIO_INTELLIFLASH_DATA SET "
					+ "AUTHENTICATION=?,INTELLIFLASHVERSION=?,IP=?,STATUS=?,CERTPATH=?,FCSUPPORT=?,SERVERTHUMBPRINT=?,LASTMODIFYTIME=CURRENT_TIMESTAMP WHERE NAME=?");

			ps.setString(1, info.authentication);
			ps.setString(2, info.intelliFlashVersion);
			ps.setString(3, info.ip);
			ps.setString(4, info.status);
			ps.setString(5, "NA");
			ps.setBoolean(6, info.fcSupported);
			ps.setString(7, info.thumbPrint);
			ps.setString(8, info.name);

			int re = ps.executeUpdate();

			_logger.info("Successfully updated selsario IFA db id=" + info.name);
			return re;

		} catch (SQLException e) {

			_logger.error(e);

			throw e;
		} finally {
			disconnect(con, ps, rs);
		}
	}

	/**
	 * @param ids
	 * @return the number of row that are to be deleted
	 * @throws SQLException
	 */
	public int deleteIFA(List<String> ids) throws SQLException {

		// Returning 0 here keeps the trimming step below from deleting the opening parenthesis,
		// which would leave the statement ending in in ) and invalid.
		if (ids.isEmpty()) {
			return 0;
		}

		Connection con = null;
		PreparedStatement ps = null;
		con = connect();

		StringBuffer sql = new StringBuffer();
		sql.append("delete from SELSARIO_INTELLIFLASH_DATA where NAME in (");

		// One placeholder per id: three ids give in (?,?,?, and the trim and close below turn that
		// into in (?,?,?).
		for (int i = 0; i < ids.size(); i++) {
			sql.append("?,");
		}

		// Remove last ","
		sql.deleteCharAt(sql.length() - 1);

		// Close
		sql.append(")");

		try {
			ps = con.prepareStatement(sql.toString());

			for (int i = 0; i < ids.size(); i++) {

				// JDBC parameter indexes start at 1, so the id at list position i binds to
				// placeholder i + 1.
				ps.setString(i + 1, ids.get(i));
			}
			int res = ps.executeUpdate();

			return res;
		} catch (SQLException e) {

			_logger.error(e);

			throw e;
		} finally {

			disconnect(con, ps, null);
		}
	}

	public void setFlipDao(FLIPDao flipDao) {
		this.flipDao = flipDao;
	}

	public void setLuidDao(LUIDDao luidDao) {
		this.luidDao = luidDao;
	}

	public void setNasDataPathDao(NasDataPathDao nasDataPathDao) {
		this.nasDataPathDao = nasDataPathDao;
	}

	/**
	 * Changes only the STATUS column of the named array. A null or empty name returns -1 without
	 * connecting, which callers can tell apart from 0 rows matched.
	 */
	public int updateIFAStatus(String arrayName, String status)
			throws SQLException {

		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;

		if (StringUtils.isNullOrEmpty(arrayName)) {
			_logger.error("Array name NULL: Could not update IFA status");
			return -1;
		}

		con = connect();

		try {

			ps = con.prepareStatement("UPDATE SELSARIO_INTELLIFLASH_DATA SET "
					+ "STATUS=? WHERE NAME=?");

			ps.setString(1, status);
			ps.setString(2, arrayName);

			int res = ps.executeUpdate();

			_logger.info("Successfully changed status for: " + arrayName
					+ " to: " + status);

			return res;

		} catch (SQLException e) {

			_logger.error(e);
			throw e;

		} finally {

			disconnect(con, ps, rs);
		}

	}

}
