/*
 * Runs an interactive console setup that creates or updates the per-database properties file, then
 * seeds the SCN file that Extractor reads. start derives the properties path under
 * workDir/extractor, records whether that file exists and opens the Scanner that every prompt
 * helper reads. getProps must run before the SCN step, because it sets dictDir. An existing file
 * only gets its interval re-asked. A new file has every value prompted, retries the connection
 * until it opens and finds the database's OS owner. The SCN file is written only when absent, from
 * the last nextChange value in an agent log.
 */
package BrameLia;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Config {
	
	private String workDir;
	private String dbsid;
	private String conString;
	/**
	 * Set once in start from the properties file's presence; getProps branches on it to choose
	 * updating versus first-time prompting.
	 */
	private boolean fileExists = false;
	private String propFilePath;
	private String dictDir;
	private File scnFile;
	/**
	 * Shared by every prompt helper and created in start, so the helpers only work after start has
	 * run.
	 */
	private Scanner in;
	private final String jdbcDriver = "oracle.jdbc.driver.OracleDriver";
	
	Config(String workDir, String dbsid) {
		
		this.workDir = workDir;
		this.dbsid = dbsid;
		
	}
	
	void start() {
		
		System.out.println("Welcome to LogExtractor configuration utility");
		workDir = Paths.get(workDir).toString(); //normalize path
		// Example: workDir "/opt/x" and dbsid "ORCL" give
		// "/opt/x/extractor/.config-extractor-ORCL-properties".
		propFilePath = Paths.get(workDir,"extractor",".config-extractor-" + dbsid + "-properties").toString();
		if (new File(propFilePath).exists()) fileExists = true;
		in = new Scanner(System.in);
		try {
			getProps();
			// dictDir is only known after getProps has read it from the file or prompted for it,
			// which is why this step follows.
			scnFile = Paths.get(dictDir,"scn","scnFile.txt").toFile();
			if (!scnFile.exists()) getSCN(); //if scn file does not exist
			System.out.println("Setup is complete");
		}catch(IOException e) {
			System.out.println("Something went wrong: " + e.getMessage());
		}
		catch(Exception e) {
			System.out.println(e.getMessage());
		}
	}
	
	private void getSCN() throws Exception {
		
		final Path cvLogPath = Paths.get("/var/log/commvault/Log_Files/ClOraAgent.log");
		// The lookbehind requires "nextChange=[" right before the digits, and the negative
		// lookahead rejects a match followed anywhere later by another "nextChange=", so only the
		// last one counts; "nextChange=[100] ... nextChange=[250]" yields "250".
		Pattern p = Pattern.compile("(?<=nextChange=[\\[])\\d+(?![\\s\\S]*nextChange=)"); //get last match
		// A missing log file becomes empty text, so find fails and the exception below is thrown.
		Matcher matcher = p.matcher(Files.exists(cvLogPath) ? new String(Files.readAllBytes(cvLogPath)) : ""); //find scn           
		if (matcher.find()) {
			String match = matcher.group();
			System.out.println("SCN: " + match);
			File parentFile = scnFile.getParentFile();
			if (!parentFile.exists()) parentFile.mkdirs(); //create scn folder if not exists
			// FileWriter truncates, so the file holds only this SCN; Extractor mines from one past
			// the value on its first line.
			BufferedWriter bw = new BufferedWriter(new FileWriter(scnFile)); //write scn to file
			bw.write(match); bw.close();
		}
		else throw new Exception("Could not get scn from " + cvLogPath.toString());
		
	}
	
	private void getProps() throws Exception {
		
		Properties props = new Properties();
		String intervalMessage = "How often should LogExtractor run (in minutes)?";
		String userMessage = "Username?";
		String passMessage = "Password?";
		String dictMessage = "Dictionary/Archived log directory (shared volume)?";
		String hostMessage = "Destination database host?";
		String user, pass;
		// The stored values are kept as loaded; only the interval is offered for change, and
		// dictDir comes from dict_dir.
		if (fileExists) { //property file exists on system
			FileInputStream in = new FileInputStream(propFilePath);
		    props.load(in);
		    in.close();
		    props.setProperty("interval",replaceIntVal(intervalMessage, props.getProperty("interval")));
		    dictDir = props.getProperty("dict_dir");
		}
		else { //property file does not exist
			dictDir = newDirVal(dictMessage);
    		props.setProperty("dict_dir", dictDir);
    		props.setProperty("interval", newIntVal(intervalMessage));
			props.setProperty("jdbc_driver", jdbcDriver);
    		// Repeats the user and password prompts until validCon can open a test connection;
    		// each failure prints the driver's message first.
    		do {
    			conString = dbString(hostMessage);
    			// The stored sys_user keeps this suffix, and the same string is used for the test
    			// login.
    			user = newPropVal(userMessage) + " as sysdba";
    			pass = newPropVal(passMessage);
    		}while(validCon(conString,user,pass) != true);
    		props.setProperty("sys_user", user);
    		props.setProperty("sys_pass", pass);
    		props.setProperty("db_url", conString);
    		// getOraUser throws when no matching process is found, which ends getProps before the
    		// file is written, so no properties file is created.
    		props.setProperty("user", getOraUser());
    		File parentdir = new File(propFilePath).getParentFile();
    		if (!parentdir.exists()) parentdir.mkdirs();
		}
		// Both branches end here and rewrite the whole file from props.
		FileOutputStream out = new FileOutputStream(propFilePath);
	    props.store(out, null);
	    out.close();
	}
	
	/**
	 * Returns true only if a Connections object could be built; it is closed at once, with logging
	 * off because no logger exists in this run.
	 */
	private boolean validCon(String conString, String user, String pass) {
		try {
			Connections connect = new Connections(jdbcDriver, conString, user, pass, false);
			connect.closeConnections(false);
			return true;
		}catch(Exception e) {
			System.out.println(e.getMessage());
			return false;
		}
	}

	private String dbString(String hostMessage) {
		String host = "localhost"; 
		// Example: dbsid "ORCL" gives "jdbc:oracle:thin:@localhost:1521:ORCL".
		return ("jdbc:oracle:thin:@" + host + ":1521:" + dbsid);
	}

	private String getOraUser() throws Exception {
		
		String user = "";
		// Each output line is "owner command", e.g. "u1 ora_pmon_ORCL"; the first line whose
		// command ends with dbsid supplies the owner.
		String cmd = "ps -eaf | grep pmon | awk '{print $1,$8}'";
		ProcessBuilder pb = new ProcessBuilder("/bin/sh", "-c", cmd);
		Process proc = pb.start();
		
		BufferedReader stdOutput = new BufferedReader(new InputStreamReader(proc.getInputStream())); //output from script
		String line;
		while ((line = stdOutput.readLine()) != null) {
			if (line.endsWith(dbsid)) {
				user = line.split("\\s+")[0];
				stdOutput.close();
				return user;
			}
		}
		stdOutput.close();
		throw new Exception("Could not get system user running database");
		
	}

	/**
	 * Blank lines are read again without reprinting the prompt.
	 */
	private String newPropVal(String message) {
		message = message.trim();
		String propval;
		System.out.print(message + " ");
		while(true) {
			propval = in.nextLine();
			if (!propval.isEmpty()) break;
		}
		return propval;
	}
	
	/**
	 * Returns the text unchanged once Integer.parseInt accepts it; "15" is returned, while "15m"
	 * prints an error and prompts again.
	 */
	private String newIntVal(String message) {
		message = message.trim();
		while(true) {
			System.out.print(message + " ");
			String propval = in.nextLine();
			try {
				Integer.parseInt(propval);
				return propval;
			}catch(NumberFormatException ex) {
				System.out.println("Incorrect numerical value");
			}
		}
	}
	
	/**
	 * Relative input is resolved against the current working directory, so the stored value is
	 * always an absolute path.
	 */
	private String newDirVal(String message) {
		message = message.trim();
		while(true) {
			System.out.print(message + " ");
			String propval = in.nextLine();
			File testFile = new File(propval);
			if (testFile.isDirectory()) return testFile.getAbsolutePath();
			System.out.println("Directory is invalid");
		}
	}
	
	/**
	 * Empty input keeps propval; non-numeric input prompts again, still showing the old value.
	 */
	private String replaceIntVal(String message, String propval) {
		message = message.trim();
		String newPropVal = ""; 
		while(true) {
			System.out.print(message + " [" + propval + "] ");
			newPropVal = in.nextLine();
			if (newPropVal.isEmpty()) break;
			try{
				Integer.parseInt(newPropVal);
				return newPropVal;
			}catch(NumberFormatException ex) {
				System.out.println("Incorrect numerical value");
			}
		}
		return propval;
	}
	
	/**
	 * Empty input keeps propval; any other text replaces it without checks.
	 */
	private String replacePropVal(String message, String propval) {
		message = message.trim();
		System.out.print(message + " [" + propval + "] ");
		String newPropVal = in.nextLine();
		if (newPropVal.isEmpty()) return propval; 
		return newPropVal;
	}
	
}
