/*
 * Drives JMeterScriptStart.main end to end. Class setup starts the server as a child process,
 * reads the code base it prints, installs a JNLP service manager that hands that code base to the
 * launcher, and starts a daemon thread that records and closes every dialog shown. Each test
 * builds script folders under scriptsDir and calls run, which clears the recorded dialogs and both
 * logs, traps System.exit with a security manager, and returns the dialog texts. The server, home
 * and codeBase are shared statics, so a test that changes codeBase or JMETER_HOME restores it in a
 * finally block.
 */
package com.dorrerio.scriptLauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorrerio.netstorm.gui.java.client.common.ScriptConfig;
import com.dorrerio.netstorm.gui.java.client.common.ScriptLog;

import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.jnlp.BasicService;
import javax.jnlp.ServiceManager;
import javax.jnlp.ServiceManagerStub;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs main against the stand-in server (stubs/server) and the JMeter stand-in (stubs/jmeter, set
 * as JMETER_HOME by the build), with a temporary home. Dialogs are read and closed, not waited on.
 */
public class JMeterScriptStartTest
{
	@ClassRule
	public static TemporaryFolder temp = new TemporaryFolder();
	private static Process server;
	private static URL codeBase;
	private static File home;
	private static File scriptsDir;
	/**
	 * Copy-on-write because the closer thread adds to it while the test thread clears and copies
	 * it.
	 */
	private static final List<String> dialogs = new CopyOnWriteArrayList<String>();
	/**
	 * A relative path, resolved against the working directory; run deletes it first so each check
	 * sees only that run's lines.
	 */
	private static final File debugLog = new File("logs/Jmeter_launcher_debug.log");
	/**
	 * The JMeter log that the tests compare with the arguments and plan name they expect.
	 */
	private static final File jmeterLog = new File(System.getenv("JMETER_HOME"), "jmeter.log");
	
	@BeforeClass
	public static void startServerAndClient() throws Exception
	{
		File root = temp.newFolder("root");
		// Project Prj and subproject Sub as passed to main; the folder only appears once script
		// writes into it.
		scriptsDir = new File(root, "workspace/admin/system/dorrerio/Prj/Sub/scripts");
		home = temp.newFolder("home");
		// user.home is redirected so the extracted copy lands under the temporary home, in
		// Desktop/cav_jmeter_scripts as the first test checks.
		System.setProperty("user.home", home.getPath());
		// Port 0 lets the server take any free port; readLine blocks until it prints its code base
		// as its first line of output.
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
			System.getProperty("basedir") + "/stubs/server/StubServer.java", root.getPath(), "0").start();
		codeBase = new URL(new BufferedReader(new InputStreamReader(server.getInputStream())).readLine());
		
		// What the JNLP client hands in: a BasicService that gives the code base.
		ServiceManager.setServiceManagerStub(new ServiceManagerStub()
		{
			public Object lookup(String name)
			{
				// codeBase is read when getCodeBase is called, not when the proxy is built, so a
				// test that reassigns codeBase changes what the next run sees; every other method
				// returns a fixed string.
				return Proxy.newProxyInstance(BasicService.class.getClassLoader(), new Class<?>[] {BasicService.class}, (proxy, method, args) -> method.getName().equals("getCodeBase") ? codeBase : "test BasicService");
			}
			
			public String[] getServiceNames()
			{
				return new String[] {"javax.jnlp.BasicService"};
			}
		});
		
		Thread dialogCloser = new Thread(() -> {
			try
			{
				while(true)
				{
					// Windows are scanned on the event thread, where Swing components must be
					// touched; the cast requires each showing dialog to be a JOptionPane dialog
					// whose pane is the first child of its content pane.
					SwingUtilities.invokeAndWait(() -> {
						for(Window window : Window.getWindows())
							if(window instanceof JDialog && window.isShowing())
							{
								dialogs.add(String.valueOf(((JOptionPane)((JDialog)window).getContentPane().getComponent(0)).getMessage()));
								// Disposing the modal dialog releases main, which would otherwise
								// wait on it.
								window.dispose();
							}
					});
					// Polls every 50 ms; the loop ends only when an exception escapes and is
					// swallowed, and the daemon flag keeps it from holding the JVM open.
					Thread.sleep(50);
				}
			}
			catch(Exception e)
			{
			}
		});
		dialogCloser.setDaemon(true);
		dialogCloser.start();
	}
	
	@AfterClass
	public static void stopServer()
	{
		server.destroy();
	}
	
	/** Runs main up to its System.exit(-1) and returns the dialogs that it showed. */
	private static List<String> run(String... args) throws Exception
	{
		dialogs.clear();
		debugLog.delete();
		jmeterLog.delete();
		// Throwing in checkExit turns main's System.exit into a catchable SecurityException; the
		// empty checkPermission keeps the manager from denying anything else.
		System.setSecurityManager(new SecurityManager()
		{
			public void checkPermission(Permission permission)
			{
			}
			
			public void checkExit(int status)
			{
				throw new SecurityException("exit " + status);
			}
		});
		try
		{
			JMeterScriptStart.main(args);
			fail("main returned without exiting");
		}
		catch(SecurityException e)
		{
			// Only exit status -1 counts as a finish; any other status fails the test with its
			// message.
			assertEquals("exit -1", e.getMessage());
		}
		finally
		{
			// Removed in finally so JUnit and the JVM can exit normally afterwards.
			System.setSecurityManager(null);
		}
		return new ArrayList<String>(dialogs);
	}
	
	/** run, with JMETER_HOME set to jmeterHome for this run alone. */
	private static List<String> runWithJMeterHome(File jmeterHome, String... args) throws Exception
	{
		// The launcher's static JMETER_HOME is swapped by reflection and restored in finally, so
		// later runs see the build's value again.
		Field field = JMeterScriptStart.class.getDeclaredField("JMETER_HOME");
		field.setAccessible(true);
		Object realHome = field.get(null);
		field.set(null, jmeterHome.getPath());
		try
		{
			return run(args);
		}
		finally
		{
			field.set(null, realHome);
		}
	}
	
	private static void script(String name, String main) throws Exception
	{
		File dir = new File(scriptsDir, name);
		new File(dir, "data").mkdirs();
		Files.writeString(new File(dir, "data/users.csv").toPath(), "user1");
		// A minimal plan whose TestPlan testname is Checkout, which the JMeter log reports back as
		// "test plan: Checkout".
		Files.writeString(new File(dir, "plan.jmx").toPath(), "<hashTree><TestPlan testclass=\"TestPlan\" testname=\"Checkout\"/></hashTree>");
		// A null main leaves no .Main file, for the missing-file case.
		if(main != null)
			Files.writeString(new File(dir, ".Main").toPath(), main);
	}
	
	private static String read(File file) throws Exception
	{
		// A missing file reads as empty, so comparing with "" also covers a log that was never
		// written.
		return file.exists() ? Files.readString(file.toPath()) : "";
	}
	
	@Test(timeout = 60000)
	public void zipsDownloadsExtractsAndRunsJMeterOnTheScript() throws Exception
	{
		script("checkout", "JMX_FILE_NAME=plan.jmx\n");
		
		// The fourth argument "on" turns debug lines on, which the later debugLog checks need; an
		// empty list means no dialog was shown.
		assertEquals(Arrays.asList(), run("Prj", "Sub", "checkout", "on"));
		
		File extracted = new File(home, "Desktop/cav_jmeter_scripts/checkout");
		// JMeter gets the extracted plan's absolute path after -t.
		assertEquals("args: -t " + extracted + "/plan.jmx\ntest plan: Checkout\n", read(jmeterLog));
		assertEquals("user1", read(new File(extracted, "data/users.csv")));
		// The zip must be gone from the scripts folder, removed through the servlet after
		// download.
		assertFalse(new File(scriptsDir, "checkout.zip").exists());
		assertTrue(read(debugLog).contains("Zip has been deleted from server"));
		assertTrue(read(debugLog).contains("exit status of jmeter = 0"));
		
		// A JMeter that writes more than a pipe holds still runs to its end.
		File noisyJMeter = new File(temp.newFolder("noisyJMeter"), "bin/jmeter.bat");
		noisyJMeter.getParentFile().mkdirs();
		// Writes a megabyte each to stdout and stderr; the child only finishes if both streams are
		// read while it runs, otherwise it blocks on a full pipe and the 60 s timeout fails the
		// test.
		Files.writeString(noisyJMeter.toPath(), "#!/bin/sh\nhead -c 1000000 /dev/zero\nhead -c 1000000 /dev/zero >&2\n");
		noisyJMeter.setExecutable(true);
		// JMETER_HOME is the folder above bin, two getParentFile calls up from the script.
		assertEquals(Arrays.asList(), runWithJMeterHome(noisyJMeter.getParentFile().getParentFile(), "Prj", "Sub", "checkout", "on"));
		assertTrue(read(debugLog).contains("exit status of jmeter = 0"));
	}
	
	@Test
	public void eachFailureEndsInItsDialog() throws Exception
	{
		// No folder named missing exists, so the zip request gets a 404 and the launcher stops at
		// its first check.
		assertEquals(Arrays.asList("Error in creating zip file on server for missing"), run("Prj", "Sub", "missing"));
		// debugFlag defaults to off: only the lines before initConfiguration are written.
		assertTrue(read(debugLog).contains("argument length = 3"));
		assertFalse(read(debugLog).contains("createAndDownloadZip"));
		
		script("noMain", null);
		assertEquals(Arrays.asList(".Main file doesn't exists."), run("Prj", "Sub", "noMain"));
		script("noJmxName", "OTHER=plan.jmx\n");
		assertEquals(Arrays.asList("JMX_FILE_NAME is not present in .Main file."), run("Prj", "Sub", "noJmxName"));
		script("outside", "JMX_FILE_NAME=../checkout/plan.jmx\n");
		// A .Main pointing outside its own script folder is refused before JMeter starts, which
		// the empty jmeter log confirms.
		assertEquals(Arrays.asList("jmx file is not inside the script directory = ../checkout/plan.jmx"), run("Prj", "Sub", "outside"));
		assertEquals("", read(jmeterLog));
		
		// Reuses the refused script: getting the jmeter.bat dialog shows that this check runs
		// before the jmx location check.
		assertEquals(Arrays.asList("jmeter.bat file doesn't exist."), runWithJMeterHome(temp.newFolder("noJMeter"), "Prj", "Sub", "outside"));
		
		URL serverCodeBase = codeBase;
		// The socket is bound and then closed, so its port is free but nothing listens there,
		// making the server unreachable.
		try(ServerSocket closed = new ServerSocket(0))
		{
			codeBase = new URL("http", "localhost", closed.getLocalPort(), "/netstorm/launcher/");
		}
		try
		{
			// This text differs from the 404 case above, so an unreachable server and a refused
			// zip request end in separate dialogs.
			assertEquals(Arrays.asList("Error in creating the zip file on server for outside"), run("Prj", "Sub", "outside"));
		}
		finally
		{
			codeBase = serverCodeBase;
		}
	}
	
	@Test
	public void unzipMakesFolderEntriesFoldersAndSkipsEntriesOutsideTheFolder() throws Exception
	{
		File zip = temp.newFile("script.zip");
		try(ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip)))
		{
			// A folder entry, a file inside it, and an entry whose name climbs out of the
			// destination with ../.
			for(String entry : new String[] {"sub/", "sub/a.jmx", "../escaped.txt"})
			{
				out.putNextEntry(new ZipEntry(entry));
				// Each file's content is its own entry name, so reading sub/a.jmx back checks both
				// where it landed and what it holds.
				out.write(entry.endsWith("/") ? new byte[0] : entry.getBytes());
				out.closeEntry();
			}
		}
		ScriptConfig config = new ScriptConfig();
		// ScriptLog needs logFilePath, or each write would fail on a null path; debugFlag stays
		// unset, so only error lines are written.
		config.addConfigParam("logFilePath", "logs");
		// dest does not exist yet, so unzip must create it.
		File dest = new File(temp.newFolder("unzip"), "dest");
		
		assertTrue(new UnzipFilesAndDir(new ScriptLog("unzip_debug.log", "unzip_error.log", config)).unzip(zip.getPath(), dest.getPath()));
		assertEquals("sub/a.jmx", read(new File(dest, "sub/a.jmx")));
		// escaped.txt would land beside dest if the ../ entry had been followed.
		assertFalse(new File(dest.getParentFile(), "escaped.txt").exists());
	}
}
