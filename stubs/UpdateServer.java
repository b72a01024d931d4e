// Stand-in for the update download server (download2_uk.php), which these machines lack.
// Run: java stubs/UpdateServer.java PORT FILE. It listens on 127.0.0.1:PORT as the proxy that Java's https.proxyHost
// setting names: it takes the CONNECT, speaks TLS with a certificate for www.updates.example (made anew by keytool
// into updateserver.p12 in its working folder, the program's trust store), answers GET /download2_uk.php with the bytes
// of FILE, prints each request's query and answers 404 to any other path. It checks no licence and makes no licence key.
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.security.KeyStore;
import javax.net.ssl.*;

public class UpdateServer {

    public static void main(String[] args) throws Exception {
        Path file = Path.of(args[1]);
        File store = new File("updateserver.p12");
        char[] password = "changeit".toCharArray();
        store.delete();
        new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "EC", "-alias", "server",
                "-dname", "CN=www.updates.example", "-ext", "san=dns:www.updates.example", "-keystore", store.getPath(),
                "-storepass", "changeit").inheritIO().start().waitFor();
        KeyManagerFactory keys = KeyManagerFactory.getInstance("PKIX");
        keys.init(KeyStore.getInstance(store, password), password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getByName("127.0.0.1"));
        while (true) {
            try (Socket plain = server.accept()) {
                String connect = head(plain);
                if (connect == null || !connect.startsWith("CONNECT ")) {
                    continue;
                }
                plain.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
                Socket secure = tls.getSocketFactory().createSocket(plain, null, true);
                String[] request = head(secure).split(" ");
                URI target = URI.create(request[1]);
                OutputStream response = secure.getOutputStream();
                if (!"GET".equals(request[0]) || !"/download2_uk.php".equals(target.getPath())) {
                    response.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes());
                } else {
                    System.out.println(target.getRawQuery());
                    byte[] body = Files.readAllBytes(file);
                    response.write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes());
                    response.write(body);
                }
                response.flush();
                secure.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /** Reads a request's head and returns its first line, or null when the connection ends first. */
    static String head(Socket socket) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        String first = reader.readLine();
        for (String line = first; line != null && !line.isEmpty(); line = reader.readLine()) {
        }
        return first;
    }
}
