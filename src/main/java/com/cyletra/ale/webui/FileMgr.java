/*
 * Handles upload files: moveFile2tmp saves a multipart upload as /tmp/ plus its base name, and
 * createParentDirs makes sure a target path's directory exists. Each returns a
 * Helper.statusMessage built from a success flag and a message.
 */
package com.cyletra.ale.webui;

import java.io.File;

import org.springframework.web.multipart.MultipartFile;

public class FileMgr {

	//the file is in multipart.
	public Helper.statusMessage moveFile2tmp(MultipartFile file) {
		
		boolean isMove = false;
		String message = "";

		try {
			if (file != null) {
				System.out.println(file.getOriginalFilename());
				// getName() keeps only the last path component, so an upload named a/b/backup.zip
				// lands at /tmp/backup.zip, and transferTo replaces any file already there.
				String destination = "/tmp/"+new File(file.getOriginalFilename()).getName();
				File file2Write = new File(destination);
				file.transferTo(file2Write);
				isMove = true;
				message = "File move to tmp Successful.";
			} else {
				message = "File not found!";
			}
		} catch (Exception e) {
			message = e.getMessage();
		}
		return new Helper.statusMessage(isMove, message);
	}
	
	public Helper.statusMessage createParentDirs(String opFilePath){
		
		boolean isParentCreation = false;
		String message = "";
		try{
			File file = new File(opFilePath);
			// For a path with no parent component, getParentFile() is null, and the catch turns
			// the resulting exception into the failure message.
			if(!file.getParentFile().isDirectory()){
				if(file.getParentFile().mkdirs()){
					isParentCreation = true; 
					message = "Parent Folder creation succesful!";
				}
				else{
					message = "Parent directory creation failed!";
				}
			}
			else{
				isParentCreation = true;
				message = "Parent Exists!";
			}
		}
		catch(Exception e){
			message = "Parent directory creation failed!";
		}
		return new Helper.statusMessage(isParentCreation, message);
	}
	
}
