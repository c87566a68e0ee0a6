/*
 * Opens one JDBC connection at construction and exposes it through the public conn field for the
 * statement classes. The logger exists only when the constructor's logging flag is true, so
 * closeConnections needs a matching flag.
 */
package BrameLia;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Connections {

	Logger log; //use logger within Connections
	public Connection conn = null;
	
	/**
	 * name is the driver class loaded before connecting.
	 */
	public Connections(String name, String url, String uName, String pWord, boolean logging) throws Exception{
		if (logging) this.log = LoggerFactory.getLogger(this.getClass());
		establishConnection(name,url,uName,pWord,logging);
	}
	
	private void establishConnection(String name, String url, String uName, String pWord, boolean logging) throws Exception 
	{
		try{
		    Class.forName(name);
		    if (logging) log.info("Opening database connection...");	    
			conn = DriverManager.getConnection(url,uName,pWord);
		}catch(Exception e){
			if (logging) log.error("Error opening database connection: {}",e.getMessage());	   
			// Callers such as Config.validCon receive only the driver's message in a plain
			// Exception.
			throw new Exception(e.getMessage());
		}
	}

	public void closeConnections(boolean logging) {
		try {
			// Close errors are logged only when logging is on and are never rethrown.
			if(conn!=null) conn.close();
			if (logging) log.info("Successfully closed database connection");
		}catch(SQLException se){
			if (logging) log.error("Error closing database connection: {}",se.getMessage());
		}
	}
}
