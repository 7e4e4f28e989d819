/*
 * Keeps one static Properties table shared by the whole process; adding an existing key replaces
 * its value.
 */
package pac1.Bean;

import java.util.Properties;

/**
 * Process-wide configuration properties.
 */
public class Config
{
	public static Properties configProp = new Properties();
	
	public static void addConfigParam(String key, String value)
	{
		configProp.setProperty(key, value);
	}
}
