/*
 * Launches stubs/CatalogServer.java as a child JVM on port 0 and reads its first output line to
 * learn which port it bound. It then points http.proxyHost and http.proxyPort at that port, so the
 * app's plain-HTTP requests to its fixed catalog URL reach the child process. The proxy port
 * property doubles as the flag that the server has already started.
 */
package biz.mitetra.neobook.host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Starts the catalog stand-in (stubs/CatalogServer.java) and routes the app's fixed server URL to it
 * through the JVM's HTTP proxy settings. The app's code is not changed.
 */
public final class CatalogStub {

    private CatalogStub() {
    }

    /** Serves the catalog file through the stand-in, once for this JVM; later calls keep the first. */
    public static synchronized void serve(Path catalog) throws IOException {
        // A set proxy port means a server already runs in this JVM, so the setup of each later
        // test reuses it and its catalog path is ignored.
        if (System.getProperty("http.proxyPort") != null) {
            return;
        }
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        // Port 0 lets the server choose a free port; the script path is relative, so the JVM must
        // run from the project root.
        Process server = new ProcessBuilder(java, "stubs/CatalogServer.java", "0", catalog.toString())
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // Kills the child process when this JVM exits, so no server is left running.
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        // Blocks until the child prints its first line; its standard error is inherited, so its
        // failures show in this JVM's output.
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        if (line == null || !line.startsWith("listening on ")) {
            throw new IOException("the catalog stand-in did not start: " + line);
        }
        System.setProperty("http.proxyHost", InetAddress.getLoopbackAddress().getHostAddress());
        // The rest of the line after the prefix becomes the port, e.g. "listening on 51234" gives
        // "51234".
        System.setProperty("http.proxyPort", line.substring("listening on ".length()));
    }
}
