// Stand-in for the product's web server and its NetstormServlet, for running the launcher on this
// machine. On loopback it does the servlet's real work on a root folder: zips a script folder and
// deletes a file (paths /workspace/... resolve under the root), serves /workspace/... files from
// under the root, and serves the JNLP launcher folder as the code base /netstorm/launcher/, with
// $$codebase in a .jnlp file replaced by that URL. Prints the code base once it listens.
// Run: java stubs/server/StubServer.java <root> <port> [launcherDir]   (port 0: any free port)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class StubServer
{
	public static void main(String[] args) throws IOException
	{
		Path root = Paths.get(args[0]).toAbsolutePath();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[1])), 0);
		InetSocketAddress address = server.getAddress();
		String codeBase = "http://" + address.getHostString() + ":" + address.getPort() + "/netstorm/launcher/";
		server.createContext("/workspace/", exchange -> sendFile(exchange, under(root, exchange.getRequestURI().getPath()), codeBase));
		server.createContext("/netstorm/NetstormServlet", exchange -> servlet(exchange, root));
		if(args.length > 2)
			server.createContext("/netstorm/launcher/", exchange -> sendFile(exchange,
				Paths.get(args[2], exchange.getRequestURI().getPath().substring("/netstorm/launcher/".length())), codeBase));
		server.start();
		System.out.println(codeBase);
	}
	
	private static Path under(Path root, String path)
	{
		return root.resolve(path.replaceFirst("^/+", "")).normalize();
	}
	
	private static void servlet(HttpExchange exchange, Path root) throws IOException
	{
		Map<String, String> query = new HashMap<>();
		for(String pair : exchange.getRequestURI().getRawQuery().split("&"))
		{
			String[] keyValue = pair.split("=", 2);
			query.put(keyValue[0], URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
		}
		
		if("zip".equals(query.get("op")))
		{
			Path scriptsDir = under(root, query.get("dir"));
			Path scriptDir = scriptsDir.resolve(query.get("name"));
			if(!Files.isDirectory(scriptDir))
			{
				send(exchange, 404, "No such script folder: " + query.get("dir") + "/" + query.get("name"));
				return;
			}
			// The folder's files at the zip's root, folder entries included, as zip -r makes them.
			try(ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(scriptsDir.resolve(query.get("name") + ".zip")));
				Stream<Path> paths = Files.walk(scriptDir))
			{
				for(Path path : (Iterable<Path>)paths.skip(1)::iterator)
				{
					String entry = scriptDir.relativize(path).toString().replace(File.separatorChar, '/');
					zip.putNextEntry(new ZipEntry(Files.isDirectory(path) ? entry + "/" : entry));
					if(!Files.isDirectory(path))
						Files.copy(path, zip);
					zip.closeEntry();
				}
			}
			send(exchange, 200, query.get("name"));
		}
		else if("delete".equals(query.get("op")))
		{
			boolean deleted = Files.deleteIfExists(under(root, query.get("path")));
			send(exchange, deleted ? 200 : 404, (deleted ? "Deleted " : "No such file: ") + query.get("path"));
		}
		else
			send(exchange, 400, "Unknown op: " + query.get("op"));
	}
	
	private static void sendFile(HttpExchange exchange, Path file, String codeBase) throws IOException
	{
		if(!Files.isRegularFile(file))
		{
			send(exchange, 404, "No such file: " + exchange.getRequestURI().getPath());
			return;
		}
		byte[] body = Files.readAllBytes(file);
		if(file.toString().endsWith(".jnlp"))
		{
			exchange.getResponseHeaders().set("Content-Type", "application/x-java-jnlp-file");
			body = new String(body, StandardCharsets.UTF_8).replace("$$codebase", codeBase).getBytes(StandardCharsets.UTF_8);
		}
		send(exchange, 200, body);
	}
	
	private static void send(HttpExchange exchange, int status, String text) throws IOException
	{
		send(exchange, status, text.getBytes(StandardCharsets.UTF_8));
	}
	
	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException
	{
		exchange.sendResponseHeaders(status, body.length);
		try(OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}
}
