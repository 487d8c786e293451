/*
 * Backs up and restores a fixed set of configuration files as a zip archive. downloadFiles streams
 * each readable file from getFileList into the servlet response, naming each entry by its full
 * path. Restore first saves the upload to /tmp through FileMgr.moveFile2tmp and then calls
 * unzipFile, which for each accepted entry creates the parent directories with
 * FileMgr.createParentDirs and copies the bytes out. Because entry names equal the listed paths,
 * an archive made by downloadFiles restores each file to where it came from.
 */
package com.cyletra.ale.webui;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletResponse;

import org.springframework.web.multipart.MultipartFile;

/**
 * Export zips the files of a fixed list that exist into the HTTP response. Import extracts only
 * entries whose names exactly match that same list.
 */
public class BackupRestoreMgr {
	
	public static void main(String[] args) {
	}
	
	//export
	public Helper.statusMessage downloadFiles(HttpServletResponse response){
		List<String> files = getFileList();
		int len = 0;
		byte[] buffer = new byte[1024];
		try{
			OutputStream oStream = response.getOutputStream();
			ZipOutputStream zipOStream = new ZipOutputStream(oStream);
			for(String file : files){
				// Files this process cannot read, or that do not exist, are skipped, so the
				// archive holds only what could be read.
				if(!new File(file).canRead()) continue;
				ZipEntry entry = new ZipEntry(file);
				// Starting a new entry closes the previous one, so the single closeEntry after the
				// loop only closes the last one.
				zipOStream.putNextEntry(entry);
				FileInputStream fis = new FileInputStream(file);
			    while ((len = fis.read(buffer)) > 0) {
			        zipOStream.write(buffer, 0, len);
			    }
			    fis.close();
			}
			zipOStream.closeEntry();
			zipOStream.close();
			oStream.close();
			return new Helper.statusMessage(true, "Backup downloaded");
		}
		catch(Exception e){
			// A failure is printed and gives the default failure status.
			e.printStackTrace();
		}
		return new Helper.statusMessage();
	}
	
	private List<String> getFileList() {
		
		List<String> files = new ArrayList<String>();
		// the location config in each place LocationServerConfig looks, the web login
		// password file and the nbapi properties
		for(String loc : new String[] {"/etc", "/opt/ale/etc", System.getenv("HOME"), "/home/aleuser"}){
			// If HOME is unset, loc is null, and File(null, child) yields the relative path
			// locationserver.conf, resolved against the working directory.
			files.add(new File(loc, "locationserver.conf").getPath());
		}
		files.add("/opt/ale/html/.htpasswd");
		files.add("/mswitch/nbapi/nbapi.properties");
		return files;
		
	}
	
	//import
	public Helper.statusMessage unzipFile(String filePath){
		
		boolean isUnzipFile = false;
		String message = "";
		FileMgr fileMgr =  new FileMgr();
		Helper.statusMessage createDir;
		FileInputStream fis = null;
		ZipInputStream zipIs = null;
		ZipEntry zEntry = null;
		List<String> restorableFiles = getFileList();
			try{
				fis = new FileInputStream(filePath);
			    zipIs = new ZipInputStream(new BufferedInputStream(fis));
			    // Each entry is handled in its own try, so a failing file is printed and skipped
			    // while the rest still restore.
			    while((zEntry = zipIs.getNextEntry()) != null){
			    	try{
			    		String opFilePath = zEntry.getName();
			    		if(zEntry.isDirectory() || !restorableFiles.contains(opFilePath)){
			    			continue;
			    		}
						createDir = fileMgr.createParentDirs(opFilePath);
						if(createDir.getStatus() == 0){
							writeFilefromZipInputStream(zipIs,zEntry,opFilePath);
						}
						else{
							// Only the latest directory-creation failure message is kept, and it
							// does not change the overall status.
							message = createDir.getMessage();
						}
			    	}catch(Exception e){
			    		e.printStackTrace();
			    	}
			    }
				zipIs.close();
				// isUnzipFile means the archive was read to its end, not that every file was
				// written. A missing or unreadable archive instead yields "unZip Failed".
				isUnzipFile = true;
			}catch(Exception e){
				message = "unZip Failed";
			}
			return new Helper.statusMessage(isUnzipFile, message);
	}

	private void writeFilefromZipInputStream(ZipInputStream zipIs,
			ZipEntry zEntry, String opFilePath) throws FileNotFoundException,
			IOException {
		
		byte[] tmp = new byte[4 * 1024];
		FileOutputStream fos = null;
		System.out.println("inside unZipFile : " + zEntry.getName());
		System.out.println("Extracting file to " + opFilePath);
		fos = new FileOutputStream(opFilePath);
		int size = 0;
		// ZipInputStream.read returns -1 at the end of the current entry, not of the whole
		// archive, so this loop copies exactly one entry.
		while ((size = zipIs.read(tmp)) != -1) {
			fos.write(tmp, 0, size);
		}
		fos.flush();
		fos.close();
	}
	
	/**
	 * The path given to unzipFile is rebuilt the way moveFile2tmp builds its destination, as /tmp/
	 * plus the upload's base name; for example, an upload named backup.zip is read from
	 * /tmp/backup.zip. Restore succeeds only if both steps report status 0.
	 */
	public Helper.statusMessage Restore(MultipartFile file){
		
		boolean isRestore = false;
		String message = "";
		FileMgr fileMgr = new FileMgr();
		Helper.statusMessage statusFileMove = fileMgr.moveFile2tmp(file);
		if(statusFileMove.status == 0){
			Helper.statusMessage statusUnzip = unzipFile("/tmp/"+new File(file.getOriginalFilename()).getName());
			isRestore = statusUnzip.status == 0;
			message = statusUnzip.message;
		}
		else{
			message = statusFileMove.message;
		}
		return new Helper.statusMessage(isRestore, message);
	}

}
