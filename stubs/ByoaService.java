// Stand-in for the BYOA service, to try the bootstrap on this machine: serves
// GET /api/v1/download/java-tool over HTTPS on 127.0.0.1 port 443 from the jar file it is given.
// Run as: java stubs/ByoaService.java KEYSTORE.p12 JAR (store password changeit)

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Arrays;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ByoaService {

  public static void main(String[] args) throws Exception {
    char[] password = "changeit".toCharArray();
    KeyStore keys = KeyStore.getInstance("PKCS12");
    keys.load(new FileInputStream(args[0]), password);
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(keys, password);
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(kmf.getKeyManagers(), null, null);
    Path jar = Path.of(args[1]);

    HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(ssl));
    server.createContext("/api/v1/download/java-tool", exchange -> {
      int status = 404;
      byte[] body = null;
      if (Files.exists(jar)) {
        body = Files.readAllBytes(jar);
        // The ETag is computed from the jar's bytes, so a changed jar gets a new one
        String etag = "\"" + Integer.toHexString(Arrays.hashCode(body)) + "\"";
        exchange.getResponseHeaders().set("ETag", etag);
        status = etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match")) ? 304 : 200;
      }
      System.out.println(exchange.getRequestHeaders().getFirst("Host") + " " + status);
      exchange.sendResponseHeaders(status, status == 200 ? body.length : -1);
      if (status == 200) {
        exchange.getResponseBody().write(body);
      }
      exchange.close();
    });
    server.start();
  }
}
