/*
 * Each call opens its target file in append mode, writes one line of the current date and five
 * pipe-separated fields, and closes the file again, so nothing stays open between calls.
 */
package com.dorrerio.netstorm.gui.java.client.common;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

/**
 * Appends debug and error lines to two files in the folder named by the config's logFilePath.
 * Debug lines are written only while the config's debugFlag is on, read at each call.
 */
public class ScriptLog
{
	private String debugFileName = null;
	private String errorFileName = null;
	private ScriptConfig scriptConfig = null;
	
	public ScriptLog(String debugFileName, String errorFileName, ScriptConfig scriptConfig)
	{
		this.debugFileName = debugFileName;
		this.errorFileName = errorFileName;
		this.scriptConfig = scriptConfig;
	}
	
	public void debugLog(String className, String methodName, String s1, String s2, String message)
	{
		// The literal comes first so that a missing debugFlag gives false instead of throwing; any
		// value other than exactly "on", case included, leaves debug lines off.
		if("on".equals(scriptConfig.getValue("debugFlag")))
			writeLog(debugFileName, className, methodName, s1, s2, message);
	}
	
	public void errorLog(String className, String methodName, String s1, String s2, String message)
	{
		writeLog(errorFileName, className, methodName, s1, s2, message);
	}
	
	public void stackTraceLog(String className, String methodName, String s1, String s2, String message, Exception e)
	{
		StringWriter trace = new StringWriter();
		e.printStackTrace(new PrintWriter(trace));
		// The trace is joined to the message, so one error entry spans several lines in the file.
		writeLog(errorFileName, className, methodName, s1, s2, message + System.lineSeparator() + trace);
	}
	
	private void writeLog(String fileName, String className, String methodName, String s1, String s2, String message)
	{
		// logFilePath is read at each write, so changing it in the config moves later lines; with
		// no logFilePath set, new File(null) throws NullPointerException.
		File logDir = new File(scriptConfig.getValue("logFilePath"));
		// Missing parent folders are created too; the result is not checked, since an existing
		// folder also gives false.
		logDir.mkdirs();
		try(FileWriter writer = new FileWriter(new File(logDir, fileName), true))
		{
			writer.write(new Date() + "|" + className + "|" + methodName + "|" + s1 + "|" + s2 + "|" + message + System.lineSeparator());
		}
		catch(IOException e)
		{
			// A failed write only prints its trace to standard error, so logging never passes an
			// IOException to the caller.
			e.printStackTrace();
		}
	}
}
