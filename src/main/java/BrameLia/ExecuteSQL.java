package BrameLia;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class ExecuteSQL {
	
	private ResultSet rs = null;
	private Statement stmt = null;
	
	/**
	 * The scrollable type lets callers test isAfterLast, which Extractor relies on. If creation
	 * fails, the error is printed and thrown on.
	 */
	public ExecuteSQL(Connections conn, boolean scroll) throws SQLException {
		try {
			if (scroll) this.stmt = conn.conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			else this.stmt = conn.conn.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
		} catch (SQLException se) {
			se.printStackTrace();
			throw se;
		}
	}
	
	/**
	 * Each call replaces rs. Running another query on the same statement closes the result set it
	 * returned earlier.
	 */
	public ResultSet execute(String sql) throws SQLException {
		rs = stmt.executeQuery(sql);
		return rs;
	}
	
	public void close() {
		try {
			if (stmt != null) stmt.close();
			if (rs != null) rs.close();
		} catch (SQLException se) {
			
		}
	}
}
