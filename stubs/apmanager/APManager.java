package apmanager;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Vector;

import org.seldeno.util.FileInfo;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the AP manager, the maker's server that APLauncher asks for updates.
 * Serves application ID from FOLDER/ID/, as APLauncher.getFileInfo and getFile speak to it.
 * Usage: APManager PORT FOLDER
 */
public class APManager {

	/**
	 * Starts the server on PORT of this machine, serving the applications under folder
	 */
	public static HttpServer start(int port, final File folder) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", exchange -> {
			try {
				serve(exchange, folder);
			}
			catch(Exception e) {
				e.printStackTrace(System.err);
				exchange.sendResponseHeaders(500, -1);
			}
			finally {
				exchange.close();
			}
		});
		server.start();
		return server;
	}

	protected static void serve(HttpExchange exchange, File folder) throws IOException {
		ObjectInputStream oisIn = new ObjectInputStream(exchange.getRequestBody());
		int command = oisIn.readInt();
		File appDir = new File(folder, oisIn.readUTF());
		if(command == 0) {
			Vector fileInfos = new Vector();
			list(appDir, "", fileInfos);
			exchange.sendResponseHeaders(200, 0);
			ObjectOutputStream oosOut = new ObjectOutputStream(exchange.getResponseBody());
			oosOut.writeObject(fileInfos);
			oosOut.flush();
		}
		else {
			File file = new File(appDir, oisIn.readUTF());
			exchange.sendResponseHeaders(200, file.length());
			OutputStream osOut = exchange.getResponseBody();
			Files.copy(file.toPath(), osOut);
			osOut.flush();
		}
	}

	/**
	 * Adds a FileInfo for each file under dir, its name prefixed with path
	 */
	protected static void list(File dir, String path, Vector fileInfos) {
		File[] files = dir.listFiles();
		if(files != null)
			for(int i = 0; i < files.length; i++) {
				if(files[i].isDirectory())
					list(files[i], path + files[i].getName() + "/", fileInfos);
				else
					fileInfos.add(new FileInfo(path + files[i].getName(), files[i].lastModified(), files[i].length()));
			}
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("AP manager on port " + args[0] + ", serving " + args[1]);
	}

}
