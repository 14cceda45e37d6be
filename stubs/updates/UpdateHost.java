package updates;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

import tls.Https;

/**
 * Stand-in for dW_Bluetalk's fixed https update host (UpdateManifest's primary and fallback
 * manifest URLs and APK_BASE). It serves the files in one folder over https on 127.0.0.3:443,
 * where stubs/hosts points updates.example and raw.githubusercontent.com: the last segment of a
 * GET's path names the file, so both manifest URLs give &lt;folder&gt;/dW_Bluetalk_version.json and
 * the apk the manifest names (url or apkName) comes from the same folder. Missing files are 404.
 * An .html file there (say a Drive-style confirm page) is served as text/html.
 *
 * Run (root, for port 443): mvn -q test-compile exec:java -Dexec.mainClass=updates.UpdateHost -Dexec.args=FOLDER
 */
public final class UpdateHost implements HttpHandler {
    private final File folder;

    public UpdateHost(File folder) {
        this.folder = folder;
    }

    public static void main(String[] args) throws Exception {
        File folder = new File(args.length > 0 ? args[0] : ".");
        Https.start("127.0.0.3", 443).createContext("/", new UpdateHost(folder));
        System.out.println("update host stand-in on https://127.0.0.3:443 serving " + folder.getAbsolutePath());
    }

    @Override public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        File f = new File(folder, name);
        if (name.isEmpty() || name.startsWith(".") || !f.isFile()) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        String lower = name.toLowerCase();
        ex.getResponseHeaders().set("Content-Type", lower.endsWith(".json") ? "application/json; charset=utf-8"
                : lower.endsWith(".apk") ? "application/vnd.android.package-archive"
                : lower.endsWith(".html") ? "text/html; charset=utf-8" : "application/octet-stream");
        ex.sendResponseHeaders(200, f.length());
        try (OutputStream out = ex.getResponseBody()) {
            Files.copy(f.toPath(), out);
        }
    }
}
