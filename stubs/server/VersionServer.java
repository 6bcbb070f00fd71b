// Stand-in for the game's version server. It serves a folder: judgeVersion answers from the APKs
// there (their versionCode read with Debian's aapt), version.php lists the zips there, named
// <version>.zip, and the files themselves are served as they are.
// Run: java stubs/server/VersionServer.java <folder> [port]
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VersionServer {
    public static void main(String[] args) throws Exception {
        File folder = new File(args[0]);
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
            byte[] body;
            try {
                if (path.endsWith("/judgeVersion")) {
                    body = judgeVersion(folder, exchange.getRequestURI().getQuery(), base).getBytes("UTF-8");
                } else if (path.endsWith("/version.php")) {
                    body = versions(folder, base).getBytes("UTF-8");
                } else {
                    body = Files.readAllBytes(new File(folder, path).toPath());
                }
                exchange.sendResponseHeaders(200, body.length);
            } catch (Exception e) {
                body = e.toString().getBytes("UTF-8");
                exchange.sendResponseHeaders(404, body.length);
            }
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("serving " + folder + " on http://127.0.0.1:" + port);
    }

    // ret 2 with the newest APK when its versionCode is above the asked version, else ret 1.
    static String judgeVersion(File folder, String query, String base) throws Exception {
        Matcher asked = Pattern.compile("(^|&)version=(\\d+)").matcher(query == null ? "" : query);
        int version = asked.find() ? Integer.parseInt(asked.group(2)) : 0;
        File newest = null;
        int newestCode = version;
        for (File apk : folder.listFiles((dir, name) -> name.endsWith(".apk"))) {
            Process aapt = new ProcessBuilder("aapt", "dump", "badging", apk.getPath()).start();
            Matcher code = Pattern.compile("versionCode='(\\d+)'").matcher(new String(aapt.getInputStream().readAllBytes(), "UTF-8"));
            if (code.find() && Integer.parseInt(code.group(1)) > newestCode) {
                newest = apk;
                newestCode = Integer.parseInt(code.group(1));
            }
        }
        if (newest == null) return "{\"ret\":1}";
        return "{\"ret\":2,\"url\":\"" + base + newest.getName() + "\",\"apk_size\":" + newest.length() + "}";
    }

    // {"<version>":{"url":…,"size":…},…} in ascending version order.
    static String versions(File folder, String base) {
        File[] zips = folder.listFiles((dir, name) -> name.matches("\\d+\\.zip"));
        Arrays.sort(zips, Comparator.comparingInt(zip -> Integer.parseInt(zip.getName().replace(".zip", ""))));
        StringBuilder json = new StringBuilder("{");
        for (File zip : zips) {
            if (json.length() > 1) json.append(',');
            json.append("\"").append(zip.getName().replace(".zip", "")).append("\":{\"url\":\"")
                .append(base).append(zip.getName()).append("\",\"size\":").append(zip.length()).append('}');
        }
        return json.append('}').toString();
    }
}
