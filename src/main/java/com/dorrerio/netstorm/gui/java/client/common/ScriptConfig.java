/*
 * Keeps launcher settings as string pairs in a Properties table; setting a key again replaces its
 * value, and an unknown key gives null.
 */
package com.dorrerio.netstorm.gui.java.client.common;

import java.util.Properties;

/**
 * The launcher's settings (logFilePath, debugFlag, prjName ... p) by name.
 */
public class ScriptConfig
{
	private Properties configProp = new Properties();
	
	public void addConfigParam(String key, String value)
	{
		configProp.setProperty(key, value);
	}
	
	public String getValue(String key)
	{
		return configProp.getProperty(key);
	}
}
