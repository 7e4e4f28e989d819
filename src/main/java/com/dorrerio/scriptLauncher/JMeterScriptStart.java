/*
 * Fetches one script bundle from a server and opens it in JMeter. `main` sets up logging, checks
 * `JMETER_HOME`, looks up the JNLP `BasicService` and turns the command-line arguments into
 * `scriptConfig` values. Then `createAndDownloadZip` has the server zip the script, downloads and
 * extracts it on the user's Desktop, and asks the server to delete its copy. `launchJMeter` reads
 * the jmx file name from the extracted `.Main` properties file and runs the JMeter batch file on
 * it. Every failure is logged through `scriptLog`, most also show a dialog, and the process always
 * ends through `System.exit`.
 */
package com.dorrerio.scriptLauncher;

import com.dorrerio.netstorm.gui.java.client.common.ScriptConfig;
import com.dorrerio.netstorm.gui.java.client.common.ScriptLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Properties;

import javax.jnlp.BasicService;
import javax.jnlp.ServiceManager;
import javax.jnlp.UnavailableServiceException;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.apache.commons.io.FileUtils;

import pac1.Bean.Config;

import pacServletClient.ServletReport;

/**
 * The frame is only the parent component for the message dialogs; the code here never makes it
 * visible.
 */
public class JMeterScriptStart extends JFrame{
	private static String className = "JMeterScriptStart";
	/**
	 * Set by `main` from the JNLP lookup and read later by `createAndDownloadZip`; it stays null
	 * when the lookup fails.
	 */
	private static BasicService basicService = null;
	private static URL urlCodeBase = null;
	
	public ScriptConfig scriptConfig = null;
	private ScriptLog scriptLog = null;
	/**
	 * Read once when the class loads, so a change to the environment variable during the run is
	 * not seen.
	 */
	private static String JMETER_HOME = System.getenv("JMETER_HOME");
	/**
	 * A suffix that `launchJMeter` joins to `JMETER_HOME` in place, so afterwards the field holds
	 * the full path.
	 */
	private String jmeterPath = "/bin/jmeter.bat";
	
	/**
	 * To set default log configuration
	 */
	
	private void setLogConfiguration()
	{
		scriptLog.debugLog(className, " setLogConfiguration", "", "", " Method called..");
		
		try 
		{
			// Replaces the shared `Config` properties with a fresh set, so only the three log keys
			// below are present afterwards.
			Config.configProp = new Properties();
			System.setProperty("NS_WDIR",System.getProperty("user.home") + File.separator + "Desktop" +
			File.separator + "recorder");
			Config.addConfigParam("logFilePath","logs");
			Config.addConfigParam("debugFlag","off");
	     	Config.addConfigParam("maxLogSize","10240000");
		}
		catch(Exception e)
		{
			scriptLog.stackTraceLog(className, " setLogConfiguration", "", "", "Exception in configuring properties.", e);
		}
	}

	
	/**
	 * to initialize configuration
	 */
	private void  initConfiguration(String[] argv)
	{
		scriptLog.debugLog(className, " initConfiguration", "", "", "Method called..");
		try
		{
			setLogConfiguration();
			// Arguments are matched to keys by position, and each missing one takes the default at
			// the same index. For example, the arguments {"A","B"} give prjName=A, subPrjName=B,
			// scriptName=NA, debugFlag=off, w=admin and p=system.
			String[] key = {"prjName", "subPrjName", "scriptName", "debugFlag", "w", "p"};
			String[] value = {"NA", "NA", "NA", "off", "admin", "system"};
			String arg = "";
			
			for(int i = 0; i < key.length; i++)
			{
				try
				{
					// When there are fewer arguments than keys, the index is out of range and the
					// exception is caught. Both that case and a null element fall back to the
					// default value.
					arg = argv[i];
				}
				catch(Exception e)
				{
					arg = null;
				}	
				
				if(arg == null)
					arg = value[i];
					
				scriptLog.debugLog(className, " initConfiguration", "", "", "kay - " + key[i] + ", value - " + arg);
				scriptConfig.addConfigParam(key[i], arg);
			}
		}
		catch(Exception e)
		{
			scriptLog.stackTraceLog(className, " initConfiguration", "", "", "Exception in loading configuration - ", e);
		}
	}
	
		
	/**
	 * to set default logging
	 */
	private void setDefaultLogging()
	{
		try
		{
			// This must run before any other method, because each of them writes to `scriptLog`.
			// Debug logging starts out on, whatever debugFlag is passed later.
			scriptConfig = new ScriptConfig();
			scriptConfig.addConfigParam("logFilePath", "logs");
			scriptConfig.addConfigParam("debugFlag", "on");
			scriptLog = new ScriptLog("Jmeter_launcher_debug.log", "Jmeter_launcher_error.log", scriptConfig);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Creates the script zip on the server, downloads and extracts it, then launches Jmeter.
	 */
	private void createAndDownloadZip() 
	{	
		scriptLog.debugLog(className, " createAndDownloadZip", "", "", " Method called.");
		try
		{
			StringBuffer strBuffer = new StringBuffer();
			ServletReport servletReport = new ServletReport();
			// With w=admin, p=system, prjName=A and subPrjName=B this gives
			// /workspace/admin/system/dorrerio/A/B/scripts.
			String fileToZip = "/workspace/" + scriptConfig.getValue("w") + "/" + scriptConfig.getValue("p") +"/dorrerio/" + scriptConfig.getValue("prjName") + "/" + scriptConfig.getValue("subPrjName") + "/"+"scripts";   
			scriptLog.debugLog(className, " createAndDownloadZip", "", "", "base : " + fileToZip);
	        	
	        	//Getting URLCodebase
        	    	if(basicService != null)        		
	        		urlCodeBase = basicService.getCodeBase();
			
			if(urlCodeBase == null)
			{
				scriptLog.errorLog(className,  "createAndDownloadZip", "", "", "Error in making server connection, urlCodeBase = "+urlCodeBase);
				JOptionPane.showMessageDialog(this,"Error in getting URL - "+urlCodeBase);
				return;
			}
    	    		
			// The returned list is read by position: element 0 is a Boolean success flag and
			// element 1 is the zip name. A null element 0 would throw on unboxing, and the outer
			// catch handles that.
			ArrayList<Object> fileInfo = servletReport.createJmxZipOnServer(urlCodeBase, "../NetstormServlet", fileToZip, scriptConfig.getValue("scriptName"), strBuffer);
			if(fileInfo == null)
			{
				scriptLog.errorLog(className, "createAndDownloadZip", "", "", "Error in creating the zip file.");
				JOptionPane.showMessageDialog(this, "Error in creating the zip file on server for " + scriptConfig.getValue("scriptName"));
				return;
			}
			
			boolean isSuccess = (Boolean)fileInfo.get(0);
			if(!isSuccess)
			{
				scriptLog.errorLog(className, "createAndDownloadZip", "", "", "Error in creating the zip file.");
				JOptionPane.showMessageDialog(this, "Error in creating zip file on server for " + scriptConfig.getValue("scriptName"));
				return;
			}
			
			String userHomeDirPath = System.getProperty("user.home");
			scriptLog.debugLog(className, "createAndDownloadZip", "", "", "user home directory path = " + userHomeDirPath);
			
			if(userHomeDirPath == null)
			{
				JOptionPane.showMessageDialog(this, "Error in getting user.home directory.");
				scriptLog.errorLog(className,  "createAndDownloadZip", "", "", "Error in getting the user home directory path = " + userHomeDirPath);
				return;
			}
			
			String zipName = (String)fileInfo.get(1);
			if(zipName == null)
			{
				scriptLog.errorLog(className,  "createAndDownloadZip", "", "", "Error in getting the zip file name = " + zipName);
				JOptionPane.showMessageDialog(this, "Error in Creating Zip file on server.");
				return;
			}
			
			// The folder is named after the zip. With home /home/u and zip name S, the folder is
			// /home/u/Desktop/cav_jmeter_scripts/S and the zip is saved as S/S.zip inside it.
			String downloadedFilePath = userHomeDirPath + File.separator  + "Desktop" + File.separator + "cav_jmeter_scripts" + File.separator + zipName ;
			scriptLog.debugLog(className, "createAndDownloadZip", "", "", "downloaded File path is = " + downloadedFilePath);
			
			//Delete File if already exists
			File downloadedZipDir = new File(downloadedFilePath);
			// Removing an earlier folder keeps files from a previous run out of the new
			// extraction.
			if(downloadedZipDir.exists())
				FileUtils.deleteDirectory(downloadedZipDir);
			
			//Creating directory
			downloadedZipDir.mkdirs();
			
			String baseDirPath = downloadedFilePath;
			downloadedFilePath += File.separator + zipName + ".zip"; 
			scriptLog.debugLog(className, "createAndDownloadZip", "", "", "File name to be downloaded is = " + downloadedFilePath);
			
			// Results are reported through the returned Boolean; a null result would throw on
			// unboxing and reach the outer catch.
			Boolean downloadStatus = servletReport.downloadZipFileFromServer(urlCodeBase,"../../workspace/" + scriptConfig.getValue("w") + "/" + scriptConfig.getValue("p") +"/dorrerio/" + scriptConfig.getValue("prjName") + "/" + scriptConfig.getValue("subPrjName") + "/scripts",  zipName + ".zip", downloadedFilePath, strBuffer);
			scriptLog.debugLog(className,  "createAndDownloadZip", "", "", "File download status = " + downloadStatus);
			
			// Deleting the zip on the server is best effort: a failure is only logged at debug
			// level, and JMeter is launched anyway.
			if(downloadStatus)
			{
				// Delete Zip from server.
				try
				{
					String serverZipPath = "/workspace/" + scriptConfig.getValue("w") + "/" + scriptConfig.getValue("p") +"/dorrerio/" + scriptConfig.getValue("prjName") + "/" + scriptConfig.getValue("subPrjName") + "/scripts/" + zipName + ".zip";
					scriptLog.debugLog(className, "createAndDownloadZip", "", "", "Going to delete downloaded zip from server = " + serverZipPath);
					servletReport.deleteFile(urlCodeBase, "../NetstormServlet", serverZipPath, strBuffer);
					scriptLog.debugLog(className, "createAndDownloadZip", "", "", "Zip has been deleted from server = " + serverZipPath);
				}
				catch(Exception e)
				{
					scriptLog.debugLog(className, "createAndDownloadZip", "", "", "Exception unable to delete. = " + e);
				}
				
				// Launch Jmeter
				launchJMeter(downloadedFilePath, baseDirPath);
			}
			//if downloading failed
			else
			{
				scriptLog.errorLog(className,  "createAndDownloadZip", "", "", "Error in downloadin the zip file = " + downloadedFilePath);
				JOptionPane.showMessageDialog(this, "Error in downloadin the zip file = " + downloadedFilePath);
			}
		}
		catch(Exception e)
		{
			scriptLog.stackTraceLog(className, "createAndDownloadZip", "", "", "Exception in launching Jmeter. ", e);
			JOptionPane.showMessageDialog(this, "Error in Launching Jmeter. Please see logs for more details.");
		}
	}
	
	
	/**
	 * Launch Jmeter
	 * @param zipPath path of the zipped file.
	 * @param basePath path where we want to extract the file.
	 */
	private void launchJMeter(String zipPath, String basePath)
	{
		scriptLog.debugLog(className, " launchJMeter", "", "", " Method called.");
		UnzipFilesAndDir unzipFilesAndDir = null;
		try
		{
			// Unzip File.
			unzipFilesAndDir = new UnzipFilesAndDir(scriptLog);
			// The zip is extracted into the same folder it was downloaded to, next to the zip
			// itself.
			boolean unzipStatus = unzipFilesAndDir.unzip(zipPath, basePath);
			scriptLog.debugLog(className, "launchJMeter", "", "", "File extraction status = " + unzipStatus);
			
			if(!unzipStatus)
			{
				scriptLog.errorLog(className, "launchJMeter", "", "", "Error in extracting the file name = " + zipPath + " , basePath = " + basePath);
				JOptionPane.showMessageDialog(this, "Error in extracting the file name = " + zipPath);
				return;
			}
			
			scriptLog.debugLog(className, " launchJMeter", "", "", "Jmeter home - " + JMETER_HOME);
			
			if(JMETER_HOME != null)
			{
				// With `JMETER_HOME` set to C:\jm, this gives C:\jm/bin/jmeter.bat.
				jmeterPath = JMETER_HOME + jmeterPath;
				scriptLog.debugLog(className, "launchJMeter", "", "", "jmeter Path = " + jmeterPath);
				File jmeterBatFile = new File(jmeterPath);
				if(jmeterBatFile.exists())
				{
					// Putting check on .Main file
					String mainFilePath = basePath + "/.Main";
					scriptLog.debugLog(className, "launchJMeter", "", "", ".Main file name = " + mainFilePath);
					
					File mainFile = new File(mainFilePath);
					
					if(!mainFile.exists())
					{
						scriptLog.errorLog(className, "launchJMeter", "", "", ".Main file doesn't exists.");
						JOptionPane.showMessageDialog(this, ".Main file doesn't exists.");
						return;
					}
					else // file exists loading properties.
					{
						// `.Main` is read as a Java properties file from the root of the extracted
						// script.
						Properties mainFileProps = new Properties();
						try(FileInputStream mainFileStream = new FileInputStream(mainFilePath))
						{
							mainFileProps.load(mainFileStream);
						}
						if(mainFileProps.get("JMX_FILE_NAME") != null)
						{
							String jmx_File_Name = (String)mainFileProps.get("JMX_FILE_NAME");
							scriptLog.debugLog(className, "launchJMeter", "", "", "jmx file name = " + jmx_File_Name);
							String jmxFilePath = basePath + "/" + jmx_File_Name;
							// Adding the separator stops a sibling folder such as .../S2 from
							// matching .../S. A `JMX_FILE_NAME` of ../x.jmx resolves outside the
							// base folder, so it is rejected before anything runs.
							String baseCanonicalPath = new File(basePath).getCanonicalPath() + File.separator;
							if(!new File(jmxFilePath).getCanonicalPath().startsWith(baseCanonicalPath))
							{
								scriptLog.errorLog(className, "launchJMeter", "", "", "jmx file is not inside the script directory = " + jmx_File_Name);
								JOptionPane.showMessageDialog(this, "jmx file is not inside the script directory = " + jmx_File_Name);
								return;
							}
							// Used only for logging. The argument list below passes the path as a
							// single argument, so spaces in it are not split.
							String command = jmeterPath + " -t " + jmxFilePath; 
							scriptLog.debugLog(className, "launchJMeter", "", "", "command name = " + command);
							
							// Executing Jmeter. Its output is discarded, as nothing reads it: a pipe
							// left full would block JMeter and so waitFor.
							Process p = new ProcessBuilder(jmeterPath, "-t", jmxFilePath).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
							// Blocks until JMeter exits, so the caller only reaches `System.exit`
							// after the JMeter window has closed.
							p.waitFor();
							int exitStatus = p.exitValue();
							scriptLog.debugLog(className, "launchJMeter", "", "", "exit status of jmeter = " + exitStatus);
							return;
						}
						else // Jmx_file name not present.
						{
							scriptLog.errorLog(className, "launchJMeter", "", "", "JMX_FILE_NAME is not present in .Main file.");
							JOptionPane.showMessageDialog(this, "JMX_FILE_NAME is not present in .Main file.");
							return;
						}
					}
				}
				else // if jmeter.bat not exists.
				{
					scriptLog.errorLog(className, "launchJMeter", "", "", "jmeter.bat file doesn't exist.");
					JOptionPane.showMessageDialog(this, "jmeter.bat file doesn't exist.");
					return;
				}
			}
			else
			{
				scriptLog.errorLog(className, "launchJMeter", "", "", "JMETER_HOME is not configured.");
				JOptionPane.showMessageDialog(this, "JMETER_HOME is not configured.");
				return;
			}	
		}
		catch(Exception e)
		{
			// Exceptions here are logged only; no dialog is shown, and they do not reach the
			// caller's catch.
			scriptLog.stackTraceLog(className, " launchJMeter", "", "", "Exception occurs - ", e);
		}
	}	
	
	
	/**
	 * To launch jmeter script launcher
	 */
	
	public static void main(String args[]) throws IOException, InterruptedException 
	{   
	 
		System.out.print(" *************** ");
		JMeterScriptStart jMeterScriptStart = new JMeterScriptStart();
		// Logging is created first because every step after it, including the `JMETER_HOME` check,
		// writes to `scriptLog`.
		jMeterScriptStart.setDefaultLogging();
		jMeterScriptStart.scriptLog.debugLog(className, " main", "", "", "argument length = " + args.length);
		
		if(JMETER_HOME == null)
		{
			jMeterScriptStart.scriptLog.errorLog(className, " main", "", "", "JMeter_Home environment varibale is not configured.");
			JOptionPane.showMessageDialog(jMeterScriptStart, "JMETER_HOME environmnet variable is not configured.");
			return;
		}
		try
		{
			// If the lookup fails, the exception is logged and the run goes on with a null
			// `basicService`, which ends at the `urlCodeBase` check.
			basicService = (BasicService)ServiceManager.lookup("javax.jnlp.BasicService");
			jMeterScriptStart.scriptLog.debugLog(className, " main", "", "", "basicService - " + basicService);
		}
	    catch (UnavailableServiceException e)
	    {  		    	
	        jMeterScriptStart.scriptLog.stackTraceLog(className, " main", "", "", "Lookup failed : ", e);
	    }
	  
	    jMeterScriptStart.initConfiguration(args);
	    jMeterScriptStart.createAndDownloadZip();
	    // Reached after both success and failure, and it ends the JVM, including any AWT threads
	    // left over from the dialogs.
	    System.exit(-1);
	}	
}
