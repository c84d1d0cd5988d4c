package com.brivedex.rubicon.byoa.bootstrap;

import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.prefs.Preferences;

public class Main {

  private static final Preferences prefs = Preferences.userNodeForPackage(Main.class);
  private static final String KEY_ETAG = "javatool-etag";
  private static final String KEY_LAST_CHECK_DATE = "javatool-lastcheck";
  // Check for updates at most once an hour
  private static final long CHECK_INTERVAL = 60L * 60L * 1000L;
  // Download path on the service
  private static final String DOWNLOAD_PATH = "/api/v1/download/java-tool";
  // Production host
  private static final String SERVICE_URL = "https://byoa-service.example";

  public static void main(String[] args) {

    String lastEtag = prefs.get(KEY_ETAG, null);
    long lastCheck = prefs.getLong(KEY_LAST_CHECK_DATE, 0);
    File toolPath = new File(getToolPath());

    try {
      // Check the tool if any condition is met:
      // - Last check date is more than CHECK_INTERVAL away from now
      // - We don't have a lastEtag - first time we run the tool
      // - We don't have a toolPath - first time we run the tool
      if (lastCheck < System.currentTimeMillis() - CHECK_INTERVAL
          || lastEtag == null
          || !toolPath.exists()) {

        System.out.println("Checking for tool updates...");

        // Send no ETag when the jar is missing, so the server returns the full body instead of
        // "not modified".
        String newEtag = checkUpdate(toolPath.exists() ? lastEtag : null);

        // Update preferences when we get a new etag
        if (newEtag != null) {
          prefs.put(KEY_ETAG, newEtag);
          prefs.putLong(KEY_LAST_CHECK_DATE, System.currentTimeMillis());
          prefs.flush();
        }
      }

      // Load the tool
      Class<?> toolMainClass = loadTool(toolPath);
      // Run the real code
      runStaticMain(toolMainClass, args);

    } catch (Exception e) {
      // Print the underlying exception's message
      System.err.println("Error: " + e.getMessage());
      e.printStackTrace();
      System.exit(1);
    }
  }

  private static String checkUpdate(String etag) throws MalformedURLException, IOException {

    URL url = new URL(getDownloadUrl());
    byte[] buffer = new byte[4096];
    int rd;

    // Follow redirects until a final response, then download it
    while (true) {
      HttpURLConnection conn = (HttpURLConnection) url.openConnection();

      // If we have an etag, send it so an unchanged tool is not downloaded again
      if (etag != null) {
        conn.setRequestProperty("If-None-Match", etag);
      }

      conn.setRequestMethod("GET");

      conn.connect();

      // Follow redirect
      String redirect = conn.getHeaderField("Location");
      if (redirect != null) {
        // A relative Location header is resolved against the current URL, and any redirect that is
        // not https stops the check.
        URL next = new URL(url, redirect);
        if (!"https".equalsIgnoreCase(next.getProtocol())) {
          System.err.println("Error checking for tool updates.");
          return null;
        }
        url = next;
        continue;
      }

      // Grab a new etag if available
      etag = conn.getHeaderField("ETag");

      if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
        // Other 1xx to 3xx codes, such as 304, mean the jar on disk is kept; 4xx and 5xx report an
        // error.
        if (conn.getResponseCode() / 100 > 3) {
          // Error
          System.err.println("Error checking for tool updates.");
          return null;
        }
        // No update required
      } else {
        System.out.println("Downloading an update...");
        // Download the jar
        File part = new File(getToolPath() + ".part");
        try (OutputStream os = new FileOutputStream(part);
            InputStream is = conn.getInputStream()) {
          while ((rd = is.read(buffer)) > 0) {
            os.write(buffer, 0, rd);
          }
        }
        // The declared length is -1 when the server sends none, and then this check always passes.
        if (part.length() < conn.getContentLengthLong()) {
          throw new IOException("Incomplete download");
        }
        Files.move(part.toPath(), new File(getToolPath()).toPath(), REPLACE_EXISTING);
      }
      break;
    }

    return etag;
  }

  private static String getToolPath() {
    String dir;
    String os = System.getProperty("os.name").toLowerCase();
    if (os.contains("win")) {
      dir = System.getenv("APPDATA") + File.separatorChar + "AcmeTools";
    } else {
      // Per-user data directory on non-Windows systems
      dir = System.getProperty("user.home") + "/.local/share/AcmeTools";
    }
    // Make sure the parent directory exists
    new File(dir).mkdirs();
    // Same file name on all operating systems
    return dir + File.separatorChar + "java-tool.jar";
  }

  /**
   * The loader stays open because the tool's classes keep running from it.
   */
  @SuppressWarnings("resource")
  private static Class<?> loadTool(File toolPath) throws Exception {
    try {
      URLClassLoader loader =
          new URLClassLoader(
              new URL[] {toolPath.toURI().toURL()},
              // Make sure we also have access to the runtime classes, since those
              // are not part of the JAR.
              Main.class.getClassLoader());

      // Passing true runs the tool class's static initializers before main is called.
      return Class.forName("com.brivedex.rubicon.byoa.client.WsClient", true, loader);

    } catch (Exception e) {
      throw new Exception("Failed to load the tool", e);
    }
  }

  private static void runStaticMain(Class<?> toolMainClass, String[] args) throws Exception {
    // Run the real code
    try {
      Method m = toolMainClass.getDeclaredMethod("main", String[].class);
      // The cast passes the array as the single argument instead of spreading it as varargs, and
      // null works because main is static.
      m.invoke(null, (Object) args);
    } catch (Exception e) {
      throw new Exception("Failed to run the tool", e);
    }
  }

  private static String getDownloadUrl() {
    String service;
    String version = System.getenv("SERVICE_VERSION");
    if (version == null) {
      // Use the default - production server
      service = SERVICE_URL;
    } else {
      // A specific service version
      service = "https://" + version + "-dot-byoa-service.example";
    }
    return service + DOWNLOAD_PATH;
  }
}
