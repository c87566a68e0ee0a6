/*
 * Chooses a mode by argument count: one argument, a properties file path, runs the extractor; two,
 * a work directory and SID, run the configuration utility. initialize merges the file into system
 * properties and puts the stop file and logs folder next to it. It then opens one connection
 * shared by three static executors. Extractor calls these statics, so they stay null until
 * initialize has run.
 */
package BrameLia;

import java.io.File;
import java.io.FileReader;
import java.nio.file.Paths;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Runner {

    /**
     * The one connection behind all three executors.
     */
    static Connections connect;
    static ExecuteSQL SQLexecutioner;
    static ExecutePLSQL PLSQLexecutioner;
    static ExecuteSQL SQLexecutionerScroll;
    
    
    public static ResultSet executeStmt(String stmt) throws SQLException{
        return(SQLexecutioner.execute(stmt));
    }
    
    public static ResultSet executeStmtScroll(String stmt) throws SQLException{
        return(SQLexecutionerScroll.execute(stmt));
    }
    
    public static void executePLSQL(String stmt) throws SQLException{
        PLSQLexecutioner.execute(stmt);
    }
    
    public static void closeEverything() {
    	SQLexecutioner.close();
    	PLSQLexecutioner.close();
    	connect.closeConnections(true);
    }
    
    public static void initialize(String propFilePath) throws Exception{
    	File propFile = new File(propFilePath);
    	FileReader reader = new FileReader(propFile); 
        Properties props = new Properties();  
        props.load(reader);  	
        reader.close();
        Properties allProps = System.getProperties();
        allProps.putAll(props);
        // Values from the file replace any system property with the same key.
        System.setProperties(allProps);  //override system props
        //set additional props
        String parentPath = propFile.getAbsoluteFile().getParentFile().getAbsolutePath();
        // Properties at /opt/x/extractor/.config-extractor-ORCL-properties give stop file
        // /opt/x/extractor/extractor.stop; creating that file ends the extractor loop.
        String stopPath = Paths.get(parentPath,"extractor.stop").toString();
        System.setProperty("stop_file",stopPath);
        String path = Paths.get(parentPath,"logs").toString();
        if (!((new File(path)).isDirectory())) new File(path).mkdir();
        System.setProperty("log.path", path);
        System.setProperty("file.separator", File.separator);
        //open db connection
        String jdbc_driver = System.getProperty("jdbc_driver");
    	String db_url = System.getProperty("db_url");
    	String sys_user = System.getProperty("sys_user");
        String sys_pass = System.getProperty("sys_pass");
    	// sys_user already carries the " as sysdba" suffix that Config stored.
    	connect = new Connections(jdbc_driver, db_url, sys_user, sys_pass, true);
    	SQLexecutioner = new ExecuteSQL(connect, false);
    	// The scrollable executor serves Extractor's V$ARCHIVED_LOG query; the forward-only one
    	// serves the other statements.
    	SQLexecutionerScroll = new ExecuteSQL(connect, true);
    	PLSQLexecutioner = new ExecutePLSQL(connect);
    }
    
	public static void main(String[] args)  {
		if (args.length == 0) {
			System.out.println("Was an existing file argument passed?");
		}
		else if (args.length == 1) {
			try {
				initialize(args[0]);
			} catch(Exception e) {
				System.out.println("Error setting properties: " + e.getMessage());
				// Exiting here skips the block below, so closeEverything runs only after
				// initialize has succeeded.
				System.exit(1);
			}
			Logger log = LoggerFactory.getLogger(Runner.class);
			try{
				//launch extractor
				Extractor extractor = new Extractor();
				extractor.launcher();
	        } finally {
	        	// Runs when launcher returns, such as after the stop file is found or the SCN file
	        	// cannot be read.
	        	closeEverything();
	            log.debug("All clean :)");
	        }	
		}
		else if (args.length == 2) {
			//create and start config utility
			Config config = new Config(args[0],args[1]);
			config.start();
		}
		else {
			System.out.println("Incorrect number of arguments");
		}
		
	}
}
