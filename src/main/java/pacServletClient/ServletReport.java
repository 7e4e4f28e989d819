/*
 * Every request goes through open, which builds a relative URL from a path and an optional query
 * and resolves it against the caller's code base, and through read, which drains a response body
 * as UTF-8 and closes it. Failures are reported into the caller's StringBuffer rather than thrown,
 * except in deleteFile, which throws. Query values pass through encode, so characters such as & or
 * spaces in a folder name reach the servlet intact.
 */
package pacServletClient;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

/**
 * Client side of the server's servlet, over plain HTTP. Each path is resolved against the code
 * base that the caller passes. The servlet takes GET <servletPath>?op=zip&dir=..&name=.. and
 * GET <servletPath>?op=delete&path=..; it answers 200 with the result, or an error status with
 * its reason as the body.
 */
public class ServletReport
{
	/**
	 * Has the servlet zip the folder <scriptsDir>/<scriptName> into <scriptsDir>/<zipName>.zip.
	 * @return [Boolean status, String zipName], status false with the server's reason in err;
	 * null when the server can't be reached.
	 */
	public ArrayList<Object> createJmxZipOnServer(URL codeBase, String servletPath, String scriptsDir, String scriptName, StringBuffer err)
	{
		try
		{
			// Only the query values are form-encoded; the keys, = and & separators are added as
			// they stand.
			HttpURLConnection connection = open(codeBase, servletPath, "op=zip&dir=" + encode(scriptsDir) + "&name=" + encode(scriptName));
			boolean isSuccess = connection.getResponseCode() == HttpURLConnection.HTTP_OK;
			// For an error status the body comes from the error stream, since getInputStream
			// throws on such a status; for example a 404 puts the server's reason into err and the
			// method returns [false, null].
			String reply = read(isSuccess ? connection.getInputStream() : connection.getErrorStream());
			if(!isSuccess)
				err.append(reply);
			
			ArrayList<Object> fileInfo = new ArrayList<Object>();
			fileInfo.add(isSuccess);
			fileInfo.add(isSuccess ? reply : null);
			return fileInfo;
		}
		catch(IOException e)
		{
			// An unreachable server or any other I/O error appends the exception text to err, so
			// callers must check for null before reading the list.
			err.append(e);
			return null;
		}
	}
	
	/**
	 * Fetches <dirPath>/<fileName> and writes it to localPath.
	 */
	public Boolean downloadZipFileFromServer(URL codeBase, String dirPath, String fileName, String localPath, StringBuffer err)
	{
		try
		{
			// The file is fetched directly as a path under the code base, not through the servlet;
			// the null query adds no '?'.
			HttpURLConnection connection = open(codeBase, dirPath + "/" + fileName, null);
			if(connection.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				err.append(read(connection.getErrorStream()));
				return Boolean.FALSE;
			}
			try(InputStream in = connection.getInputStream())
			{
				// REPLACE_EXISTING overwrites a file left at localPath by an earlier run instead
				// of failing.
				Files.copy(in, Paths.get(localPath), StandardCopyOption.REPLACE_EXISTING);
			}
			return Boolean.TRUE;
		}
		catch(IOException e)
		{
			err.append(e);
			return Boolean.FALSE;
		}
	}
	
	/**
	 * Has the servlet delete filePath; throws with the server's reason when it could not.
	 */
	public void deleteFile(URL codeBase, String servletPath, String filePath, StringBuffer err) throws IOException
	{
		// On success no body is read, so the servlet's reply text is dropped.
		HttpURLConnection connection = open(codeBase, servletPath, "op=delete&path=" + encode(filePath));
		if(connection.getResponseCode() != HttpURLConnection.HTTP_OK)
			throw new IOException(read(connection.getErrorStream()));
	}
	
	private HttpURLConnection open(URL codeBase, String path, String query) throws IOException
	{
		try
		{
			// The multi-argument URI constructor percent-encodes characters not allowed in a path
			// while keeping slashes, so "a b/c" becomes "a%20b/c"; a path starting with / replaces
			// the code base's path, while one without is resolved relative to it.
			String relative = new URI(null, null, path, null).toASCIIString() + (query == null ? "" : "?" + query);
			return (HttpURLConnection)new URL(codeBase, relative).openConnection();
		}
		catch(URISyntaxException e)
		{
			throw new IOException(e);
		}
	}
	
	private String encode(String value)
	{
		// The Charset overload throws no checked exception; spaces become +.
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}
	
	private String read(InputStream in) throws IOException
	{
		// try-with-resources closes the stream even when readAllBytes fails.
		try(InputStream stream = in)
		{
			return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
