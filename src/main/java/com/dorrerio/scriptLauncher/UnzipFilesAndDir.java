/*
 * Extracts a zip file into a directory, recreating its folders and skipping any entry that would
 * resolve outside that directory. `unzip` returns true once every entry has been handled, or false
 * after logging an `IOException`. The constructor supplies the log used for both debug and error
 * messages.
 */
package com.dorrerio.scriptLauncher;

import com.dorrerio.netstorm.gui.java.client.common.ScriptLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UnzipFilesAndDir 
{
	private String className = "UnzipFilesAndDir";
	private ScriptLog scriptLog = null;
	
	
	public UnzipFilesAndDir(ScriptLog log)
	{
		this.scriptLog = log;
	}
	
	/**
	 * unzip the zip file into the given directory.
	 *
	 */
	public boolean unzip(String zipFilePath, String destDirectory)
	{
	    scriptLog.debugLog(className, "unzip", "", "", " Method called..");
	    
		// The destination is created up front so that its canonical path can be resolved and used
		// as the containment prefix.
		File destDir = new File(destDirectory);
		if (!destDir.exists()) 
			destDir.mkdirs();
		
		//buffer for read and write data to file
	    byte[] buffer = new byte[1024];
	    
		try(FileInputStream fileInputStream = new FileInputStream(zipFilePath);
			ZipInputStream zipInputStream = new ZipInputStream(fileInputStream))
		{	
			ZipEntry zipEntryObj = zipInputStream.getNextEntry();
			// The trailing separator makes the prefix check strict. With destination /d, an entry
			// named ../evil.txt resolves to /evil.txt, which does not start with /d/, so it is
			// skipped.
			String destCanonicalPath = destDir.getCanonicalPath() + File.separator;
	
	        while(zipEntryObj != null)
	        {
	        	String fileName = zipEntryObj.getName();
	        	scriptLog.debugLog(className, "unzip", "", "", "Unzipping file - " + fileName);
	        	File newFile = new File(destDirectory + File.separator + fileName);
	        	
	        	// Skip entries that would be written outside the destination directory
	        	if(!newFile.getCanonicalPath().startsWith(destCanonicalPath))
	        	{
	        		scriptLog.errorLog(className, "unzip", "", "", "Skipping entry outside destination - " + fileName);
	        		zipInputStream.closeEntry();
	        		zipEntryObj = zipInputStream.getNextEntry();
	        		continue;
	        	}
	        	
	        	// A folder entry (sub/) becomes a folder.
	        	if(zipEntryObj.isDirectory())
	        	{
	        		newFile.mkdirs();
	        		zipInputStream.closeEntry();
	        		zipEntryObj = zipInputStream.getNextEntry();
	        		continue;
	        	}
	        	
	        	// Parent folders are created for each file, because a zip may list a file without
	        	// a separate entry for its folder.
	        	new File(newFile.getParent()).mkdirs();
	        	try(FileOutputStream fileOutputStream = new FileOutputStream(newFile))
	        	{
	 
	        	int len;
	        	
	            // `read` returns -1 at the end of the current entry, so only that entry's bytes
	            // are copied, in chunks of up to 1024.
	            while ((len = zipInputStream.read(buffer)) > 0) 
	            {
	       		fileOutputStream.write(buffer, 0, len);
	            }
	            
	            fileOutputStream.close();   
	        	}
	            zipInputStream.closeEntry();
	            zipEntryObj = zipInputStream.getNextEntry();
	        }
	        
	        zipInputStream.closeEntry();
	        zipInputStream.close();
	        fileInputStream.close();
	         scriptLog.debugLog(className, "unzip", "", "", "File unzipped successfully..");
	        return true;
		}
		catch(IOException e)
		{
			scriptLog.stackTraceLog(className, "unzip", "", "", "Error in unzipping files = ", e);
		}
		// Only an `IOException` leads here; runtime exceptions pass through to the caller.
		return false;
    }
	
	
	public static void main(String args[])
	{
		String zipPath = "C:\\Users\\user.example\\Desktop\\cav_jmeter_scripts\\Combined_Regular_BOPIS_Checkout_v2\\Combined_Regular_BOPIS_Checkout_v2.zip";
		String dirPath = "C:\\Users\\user.example\\Desktop\\cav_jmeter_scripts\\Combined_Regular_BOPIS_Checkout_v2";
	}
}
