/*
 * Runs a loop that archives the current redo log, copies archived logs into a new batch directory
 * under the shared directory, and advances the saved SCN. The copy starts at the archived log
 * containing the next unmined SCN and continues to the newest, then builds a dictionary file
 * beside them. launcher reads the stored SCN once, then alternates execute with sleeps, checking
 * the stop file before and after each pass. Settings come from system properties and all SQL goes
 * through Runner's static executors, so Runner.initialize must run first.
 */
package BrameLia;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.UserPrincipal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Extractor {
	
	private long firstSCN;
	private File scnfile;
	Logger log = LoggerFactory.getLogger(this.getClass());
	
	/**
	 * Checked on every call; Runner points stop_file at extractor.stop next to the properties
	 * file.
	 */
	private boolean toReturn() {
		File stopFile = new File(System.getProperty("stop_file"));
		if (stopFile.exists()) {
			log.info("Stop file detected at: {}",stopFile.getAbsolutePath());
			log.info("Exiting");
			return true;
		}
		else {
			log.info("No stop file detected at: {}",stopFile.getAbsolutePath());
			return false;
		}
	}
	
	public void launcher() {

		//get last first scn
		String dictionary = System.getProperty("dict_dir");
		scnfile = Paths.get(dictionary,"scn","scnFile.txt").toFile();
		try {
			log.info("Reading last extracted log file from {}",scnfile.getAbsolutePath());
			BufferedReader br = new BufferedReader(new FileReader(scnfile));  
		    // The file holds the last SCN already covered, so mining starts one past it: stored
		    // "5000" gives 5001.
		    firstSCN = Long.parseLong(br.readLine()) + 1;
		    br.close();
			log.info("Recorded first SCN to mine as {}",firstSCN);
		}catch(IOException e) {
			e.printStackTrace();
			return;
		}
		//get time information
		String interval = System.getProperty("interval");
		int intervalInt = Integer.parseInt(interval);
		// The interval is in minutes: 15 gives 900000 milliseconds.
		long incrementL = intervalInt*60000;
	    while(toReturn() != true) {
	    	execute();
	        // This second check lets a stop file created during a pass end the loop without
	        // sleeping first.
	        if (toReturn() == true) return;
	    	log.debug("Sleeping for {} milliseconds",incrementL);
	    	// An interrupted sleep only logs, and the loop goes on to its next check.
	    	try {Thread.sleep(incrementL);
	    	} catch(InterruptedException e) {
	    		log.info("Sleep interrupted: " + e.getMessage());
	    	}
	    }
	}
	
	private void execute() {
		
		String dictionary = System.getProperty("dict_dir");
		
		try {
			//switch archlog
			log.info("Switching logfile...");
			// Archives the current online log so the newest changes appear in V$ARCHIVED_LOG
			// before it is queried.
			String sql = "alter system archive log current";
			Runner.executeStmt(sql);
		} catch (SQLException e) {
			log.error("Error switching logfile: {}",e.toString());
			// On failure the pass ends with nothing copied, and the next pass tries again.
			return;
		}
		
		log.info("Querying V$ARCHIVED_LOG...");
		//get all logs associated with scn information
		String sql = "SELECT FIRST_CHANGE#, SEQUENCE#, NAME, NEXT_CHANGE# FROM V$ARCHIVED_LOG ORDER BY FIRST_CHANGE#";
		// The scrollable type is needed so isAfterLast can be tested after the search loop.
		try (ResultSet rs = Runner.executeStmtScroll(sql)) {
			long firstChange = 0;
			long nextChange = 0;
			String name = null;
			// Stops at the first named row whose FIRST_CHANGE#..NEXT_CHANGE# range contains
			// firstSCN; firstSCN 5001 matches first 4800, next 5200. With no match the cursor ends
			// past the last row.
			while (rs.next()) {
				firstChange = rs.getLong("first_change#");
				nextChange = rs.getLong("next_change#");
				name = rs.getString("name");
				if (name == null) continue;
				log.info("Copying directory {}",name);
				if (firstChange <= firstSCN && nextChange >= firstSCN) {
					break;
				}
			}
			
			// False only when the search loop ran past the last row without a match.
			if (rs.isAfterLast() != true) { //log containing first scn found
				log.info("Located next log file to extract");
				//mkdir extractor-scn
				String fTail = "extractor-" + firstSCN;
				Path initDirPath = Paths.get(dictionary, fTail);
				File initDir = initDirPath.toFile();
				if (!initDir.exists()) {
					log.info("Creating directory {}",initDir.getAbsolutePath());
					Files.createDirectory(initDirPath);
				}
				else {
					// An existing directory is reused, and the copies below overwrite files of the
					// same name.
					log.error("Directory {} already exists",initDir.getAbsolutePath());
				}
				//copy all arch logs to init_dir
				long lastScn = 0;
				// Copies the matched row and every named row after it, in SCN order.
				while (rs.isAfterLast() != true) { //increments sequentially
					name = rs.getString("name");
					if (name == null) { rs.next(); continue; }
					Path arcName = Paths.get(initDir.toString(), 
							Integer.toString(rs.getInt("sequence#"))+".arc");
					log.info("Processing log file {}", name);
					copyFiletoDir(Paths.get(name), arcName);
					//change owner
					setPermissions(arcName.toFile());
					// After the loop lastScn holds the NEXT_CHANGE# of the last named row, the
					// upper bound of this batch.
					lastScn = rs.getLong("next_change#");
					rs.next();
				}
				log.info("Recorded last scn {} for current directory",lastScn);
				//rename to extractor-scn_scn
				File newDirName = Paths.get(dictionary, fTail + "_" + Long.toString(lastScn)).toFile();
				log.info("Renaming directory {} to {}",initDir.getAbsolutePath(),newDirName.getAbsolutePath());
				initDir.renameTo(newDirName);
				//set permissions
				setPermissions(newDirName);
				//setup 'dirwork' directory in database
				log.info("Establishing internal database directory reference 'DIRWORK' as {}",newDirName.toString());
				//quotes in the path are doubled for the SQL string literal
				sql = "create or replace directory DIRWORK as '" + newDirName.toString().replace("'", "''") + "'";
				Runner.executeStmt(sql);
				//Initialize DICTIONARY.ora in DIRWORK
				log.info("Extracting dictionary file to 'DIRWORK'");
				// Writes dictionary.ora into whatever DIRWORK points to, so the directory must be
				// redefined first.
				sql = "begin dbms_logmnr_d.build('dictionary.ora', 'DIRWORK', dbms_logmnr_d.store_in_flat_file); end;";
				// The SCN file is updated only after copying and the dictionary build succeed; an
				// earlier exception leaves it unchanged, so the next pass starts from the same
				// SCN.
				Runner.executePLSQL(sql);
				//update scn log
				updateLastSCN(Long.toString(lastScn));
			}
			else {
				log.info("No new log files to copy (or could not find log pertaining to first scn)");
				log.info("Try changing first scn in 'shared directory'/scn/scnFile.txt");
			}
		}
		catch(Exception e) {
			// Any failure inside the pass is logged and swallowed, so launcher keeps looping.
			log.error(e.toString());
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Replaces the whole file with the single SCN value, and the next pass starts one past it.
	 */
	private void updateLastSCN(String lastSCN) throws IOException {
		
		log.info("Rewriting first SCN in {} to {}",scnfile.getAbsolutePath(),lastSCN);
		BufferedWriter bw = new BufferedWriter(new FileWriter(scnfile));
		bw.write(lastSCN); bw.close();
		// Keeps the in-memory start in step with the file, so later passes never reread it.
		firstSCN = Long.parseLong(lastSCN) + 1;
		
	}
	
	/**
	 * file is the archived log's own path; path is its target inside the batch directory.
	 */
	private void copyFiletoDir(Path file, Path path) throws IOException {
		log.info("Copying file {} to {}",file.toString(),path.toString());
		//overwrites existing file
		Files.copy(file, path, StandardCopyOption.REPLACE_EXISTING);
	}
	
	/**
	 * The owner name comes from the user property, which Config fills from the process list. Owner
	 * lookup, owner change and mode change run in that order, and the first failure stops the
	 * rest. The set gives owner rwx and group rw, octal 0760.
	 */
	private void setPermissions(File file){
		log.info("Setting permissions...");
		String own = System.getProperty("user");
		if (own != null) {
			Set<PosixFilePermission> perms = new HashSet<>();
			perms.add(PosixFilePermission.OWNER_READ);
			perms.add(PosixFilePermission.OWNER_WRITE);
			perms.add(PosixFilePermission.OWNER_EXECUTE);
			perms.add(PosixFilePermission.GROUP_READ);
			perms.add(PosixFilePermission.GROUP_WRITE);
			UserPrincipal owner;
			try {
				owner = FileSystems.getDefault()
				                .getUserPrincipalLookupService()
				                .lookupPrincipalByName(own);
				log.info("Found owner by name {}",own);
			} catch (IOException e) {
				log.error("Error finding owner by name {}: {}",own,e.toString());
				return;
			} 
			try {
				Files.setOwner(file.toPath(), owner);
				log.info("Successfully set owner to {} for {}",own,file.toString());
			} catch (IOException e) {
				log.error("Error setting owner to {} for {}: {}",own,file.toString(),e.toString());
				return;
			} 
			try {
				Files.setPosixFilePermissions(file.toPath(),perms);
				log.info("Successfully set permissions to 0760 for {}",file.toString());
			} catch (IOException e) {
				log.error("Error setting permissions for {}: {}",file.toString(),e.toString());
				return;	
			}
		}else {
			log.info("No permissions to be set. User property is null...");
		}
	}
}
