/*
 * Runs PL/SQL blocks through the shared connection, holding the most recent CallableStatement so
 * close releases it.
 */
package BrameLia;

import java.sql.CallableStatement;
import java.sql.SQLException;

public class ExecutePLSQL {

	private Connections cRef = null;
	private CallableStatement cs = null;
	
	public ExecutePLSQL(Connections conn) {
		this.cRef = conn;
	}
	
	public void execute(String plsql) throws SQLException {
		cs =  cRef.conn.prepareCall(plsql);
		cs.execute();
	}
	
	public void close() {
		try {
			if (cs != null) cs.close();
		} catch (Exception e) {
		
		}
	}
	
}
