/*
 * Integration tests that start an HTTPS service process once for the class, then launch Main in
 * child JVMs and check its console output, exit code, saved jar and the service's log. JUnit gives
 * each test a fresh temporary home, so the saved jar and preferences start empty every time. The
 * service process and the jar it serves are shared by all tests, so a test that moves that jar
 * puts it back in a finally block.
 */
package com.brivedex.rubicon.byoa.bootstrap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.spi.ToolProvider;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Runs the bootstrap as a user would, against the stand-in service of stubs/start
public class MainTest {

  private static final Path SERVED_JAR = Path.of("target/stubs/java-tool.jar");
  private static final Path SERVICE_LOG = Path.of("target/service.log");
  private static Process service;

  @TempDir Path home;

  @BeforeAll
  static void startService() throws Exception {
    // The service's output is sent to SERVICE_LOG, whose last line serviceVersionPicksItsHost
    // reads.
    service = new ProcessBuilder("stubs/start").redirectOutput(SERVICE_LOG.toFile()).start();
    // Wait until port 443 answers
    for (int i = 0; ; i++) {
      try (Socket s = new Socket("127.0.0.1", 443)) {
        return;
      } catch (Exception e) {
        // Gives up after about 600 failed connects at 100 ms apart, roughly a minute, or at once
        // if the service process has exited, rethrowing the last connect error.
        if (i == 600 || !service.isAlive()) {
          throw e;
        }
        Thread.sleep(100);
      }
    }
  }

  @AfterAll
  static void stopService() {
    service.destroy();
  }

  // Runs Main in a child JVM with this user home, the stand-in hosts file and trust store
  private String run(String version, int exitCode) throws Exception {
    // The child reuses the test classpath, resolves host names from stubs/hosts, and trusts
    // target/stubs/service.p12 so the TLS handshake with the service succeeds.
    ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
        "-cp", System.getProperty("java.class.path"), "-Duser.home=" + home,
        "-Djdk.net.hosts.file=stubs/hosts", "-Djavax.net.ssl.trustStore=target/stubs/service.p12",
        "-Djavax.net.ssl.trustStorePassword=changeit", Main.class.getName(), "hello", "world");
    if (version != null) {
      pb.environment().put("SERVICE_VERSION", version);
    }
    // Merging stderr into stdout keeps every message in one string, which the exit-code assertion
    // prints on failure.
    Process p = pb.redirectErrorStream(true).start();
    // Reading to the end before waitFor keeps the child from blocking on a full output pipe.
    String out = new String(p.getInputStream().readAllBytes());
    assertEquals(exitCode, p.waitFor(), out);
    return out;
  }

  private Path savedJar() {
    return home.resolve(".local/share/AcmeTools/java-tool.jar");
  }

  // Makes the last check over an hour old
  private void ageLastCheck() throws Exception {
    Path prefs = home.resolve(".java/.userPrefs/com/brivedex/rubicon/byoa/bootstrap/prefs.xml");
    // Sets the javatool-lastcheck timestamp to 0 so the next run treats the check as overdue.
    Files.writeString(prefs,
        Files.readString(prefs).replaceAll("(?<=\"javatool-lastcheck\" value=\")\\d+", "0"));
  }

  @Test
  void launchDownloadsOnceThenRunsSavedTool() throws Exception {
    String out = run(null, 0);
    assertTrue(out.contains("Checking for tool updates...\nDownloading an update..."), out);
    assertTrue(out.contains("WsClient [hello, world]"), out);
    // A mismatch of -1 means the saved jar and the served jar have identical bytes.
    assertEquals(-1, Files.mismatch(savedJar(), SERVED_JAR));

    out = run(null, 0);
    // A second run within the hour skips the update check entirely.
    assertFalse(out.contains("Checking"), out);
    assertTrue(out.contains("WsClient [hello, world]"), out);
  }

  @Test
  void updateKeepsUnchangedToolAndDownloadsChangedOne() throws Exception {
    run(null, 0);
    ageLastCheck();
    String out = run(null, 0);
    assertTrue(out.contains("Checking for tool updates..."), out);
    assertFalse(out.contains("Downloading"), out);
    assertTrue(out.contains("WsClient [hello, world]"), out);

    Files.writeString(home.resolve("extra.txt"), "changed");
    // Adding extra.txt to the served jar changes its bytes, so the service sends a new ETag and a
    // 200 instead of a 304.
    ToolProvider.findFirst("jar").get().run(System.out, System.err,
        "uf", SERVED_JAR.toString(), "-C", home.toString(), "extra.txt");
    ageLastCheck();
    out = run(null, 0);
    assertTrue(out.contains("Downloading an update..."), out);
    assertTrue(out.contains("WsClient [hello, world]"), out);
    assertEquals(-1, Files.mismatch(savedJar(), SERVED_JAR));
  }

  @Test
  void serviceVersionPicksItsHost() throws Exception {
    run("staging", 0);
    List<String> log = Files.readAllLines(SERVICE_LOG);
    assertEquals("staging-dot-byoa-service.example 200", log.get(log.size() - 1));
  }

  @Test
  void serviceErrorRunsSavedToolOrFails() throws Exception {
    run(null, 0);
    ageLastCheck();
    Path away = Path.of(SERVED_JAR + ".away");
    // With the jar moved away, the service answers 404 to the update check.
    Files.move(SERVED_JAR, away);
    try {
      String out = run(null, 0);
      assertTrue(out.contains("Error checking for tool updates."), out);
      assertTrue(out.contains("WsClient [hello, world]"), out);

      Files.delete(savedJar());
      // With the check failing and no saved jar left, Main exits with code 1.
      out = run(null, 1);
      assertTrue(out.contains("Error checking for tool updates."), out);
      assertTrue(out.contains("Error: Failed to load the tool"), out);
    } finally {
      Files.move(away, SERVED_JAR);
    }
  }

  @Test
  void clearedToolFolderFetchesToolAgain() throws Exception {
    run(null, 0);
    // The last check is still recent here, yet the missing jar still forces a download.
    Files.delete(savedJar());
    String out = run(null, 0);
    assertTrue(out.contains("Downloading an update..."), out);
    assertTrue(out.contains("WsClient [hello, world]"), out);
  }
}
