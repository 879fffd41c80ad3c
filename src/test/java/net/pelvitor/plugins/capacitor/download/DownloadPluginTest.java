/*
 * Exercises the Download plugin against a local HTTP server through Page's bridge calls. The
 * server records each request's Range and Authorization headers and can stall halfway or ignore
 * Range, which lets tests drive pause, resume, cancel and timeouts. Tests post start, pause or
 * cancel calls and read back event answers or error codes by callback id. stopServer releases any
 * stalled response before shutting the server down.
 */
package net.pelvitor.plugins.capacitor.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.pelvitor.lms.spd.Page;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadPluginTest {
  @Rule public TemporaryFolder folder = new TemporaryFolder();
  /**
   * Filled from Random seeded with 1, so every run serves the same 100,000 bytes.
   */
  private final byte[] body = new byte[100_000];
  /**
   * Server pool threads add entries while the test thread reads them. Each entry is "range
   * authorization", with "null" for an absent header.
   */
  private final List<String> requests = new CopyOnWriteArrayList<>();
  /**
   * One-shot latch that lets a stalled response finish. A second countDown on a zero latch has no
   * effect.
   */
  private final CountDownLatch release = new CountDownLatch(1);
  /**
   * Volatile because the server's handler threads read these flags.
   */
  private volatile boolean stall;
  private volatile boolean ignoreRange;
  private HttpServer server;
  private String url;
  private File file;
  private Page page;

  // Serves body at /a.bin, from the Range start when one is asked; while stall is set, the first
  // half is sent and the rest waits for release; while ignoreRange is set, the whole body is sent.
  @Before
  public void serve() throws Exception {
    new Random(1).nextBytes(body);
    // Port 0 lets the system pick a free port, which is read back when building url.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.setExecutor(Executors.newCachedThreadPool());
    server.createContext("/a.bin", exchange -> {
      String range = exchange.getRequestHeaders().getFirst("Range");
      requests.add(range + " " + exchange.getRequestHeaders().getFirst("Authorization"));
      if (ignoreRange) range = null;
      // Only the start of the range is kept, for example "bytes=50000-99999" gives from = 50000.
      int from = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
      // Only a request without a Range stalls, so a resuming request is always sent straight
      // through.
      boolean wait = stall && range == null;
      // The length is what remains after from. For example, from = 50000 sends 50000 bytes with
      // status 206.
      exchange.sendResponseHeaders(range == null ? 200 : 206, body.length - from);
      try (OutputStream out = exchange.getResponseBody()) {
        // For a stalled request, half is 50000, so bytes 0 to 49999 go out and are flushed.
        // Otherwise half equals from, the first write is empty and the second sends everything.
        int half = wait ? body.length / 2 : from;
        out.write(body, from, half - from);
        out.flush();
        // Waits at most 10 seconds, then sends the rest anyway.
        if (wait) release.await(10, TimeUnit.SECONDS);
        out.write(body, half, body.length - half);
      } catch (Exception ignored) {
        // the client stopped reading
      }
    });
    server.start();
    url = "http://127.0.0.1:" + server.getAddress().getPort() + "/a.bin";
    // The "dir" folder does not exist yet, so a successful download shows that the parent folder
    // was created.
    file = new File(folder.getRoot(), "dir/a.bin");
    page = new Page();
  }

  @After
  public void stopServer() {
    // Frees any handler still waiting on the latch before the server is stopped.
    release.countDown();
    server.stop(0);
  }

  private void start(String id, String extra) {
    // extra is spliced raw into the options object, so it must start with a comma, for example
    // ",\"token\":\"Bearer t\"".
    page.call(id, "Download", "start", "{\"url\":\"" + url + "\",\"savePath\":\"" + file + "\"" + extra + "}");
  }

  private String error(String id) throws Exception {
    JSONObject answer;
    // until can return a non-error event for the same id, so the loop waits for an answer that
    // carries an error.
    do answer = page.until("\"callbackId\":\"" + id + "\""); while (!answer.has("error"));
    return answer.getJSONObject("error").getString("message");
  }

  // Sends method with the id of a stalled download, which answers action once the server goes on.
  private void stop(String method, String action) throws Exception {
    stall = true;
    start("1", "");
    // pause and cancel identify the transfer by the id from the DOWNLOAD_STARTED event.
    String id = page.until("DOWNLOAD_STARTED").getJSONObject("data").getString("id");
    page.call("2", "Download", method, "{\"id\":\"" + id + "\"}");
    // The pause or cancel call is answered while the transfer is still stalled. The final event
    // only comes after the release.
    assertTrue(page.until("\"callbackId\":\"2\"").getJSONObject("data").has("message"));
    release.countDown();
    page.until(action);
  }

  @Test
  public void startDownloadsTheFileWithItsToken() throws Exception {
    start("1", ",\"token\":\"Bearer t\"");
    JSONObject started = page.until("DOWNLOAD_STARTED").getJSONObject("data");
    page.until("DOWNLOAD_PROGRESS");
    JSONObject success = page.until("DOWNLOAD_SUCCESS").getJSONObject("data");
    assertEquals(started.getString("id"), success.getString("id"));
    assertEquals(body.length, success.getInt("downloadSize"));
    assertEquals(body.length, success.getInt("bytesDownloaded"));
    assertEquals("file://" + file, success.getString("uri"));
    assertArrayEquals(body, Files.readAllBytes(file.toPath()));
    // The first request has no Range, and the token is sent verbatim as Authorization.
    assertEquals("null Bearer t", requests.get(0));
    // A complete file answers success at once.
    start("2", "");
    // next is used rather than until, so any other answer arriving first fails the test.
    assertTrue(page.next(10_000).toString().contains("DOWNLOAD_SUCCESS"));
  }

  @Test
  public void pauseKeepsThePartialFileAndStartResumesIt() throws Exception {
    stop("pause", "DOWNLOAD_PAUSED");
    // The partial file holds at most the half sent before the stall.
    long kept = file.length();
    assertTrue(kept > 0 && kept < body.length);
    stall = false;
    start("3", "");
    page.until("DOWNLOAD_SUCCESS");
    // The resume must ask from the kept length to the last byte, for example "bytes=50000-99999
    // null".
    assertEquals("bytes=" + kept + "-" + (body.length - 1) + " null", requests.get(requests.size() - 1));
    assertArrayEquals(body, Files.readAllBytes(file.toPath()));
  }

  @Test
  public void startRewritesAPartialFileThatTheServerSendsWhole() throws Exception {
    file.getParentFile().mkdirs();
    // 1000 zero bytes stand on disk. With the server answering 200 and the whole body, the result
    // must equal body rather than those bytes followed by body.
    Files.write(file.toPath(), new byte[1000]);
    ignoreRange = true;
    start("1", "");
    page.until("DOWNLOAD_SUCCESS");
    assertArrayEquals(body, Files.readAllBytes(file.toPath()));
  }

  @Test
  public void cancelDeletesTheFile() throws Exception {
    stop("cancel", "DOWNLOAD_CANCELLED");
    assertFalse(file.exists());
  }

  @Test
  public void badArgumentsAnswerTheirCodes() throws Exception {
    // pause and cancel are sent with an id that no download has.
    page.call("1", "Download", "pause", "{\"id\":\"x\"}");
    assertEquals("INVALID_ID", error("1"));
    page.call("2", "Download", "cancel", "{\"id\":\"x\"}");
    assertEquals("INVALID_ID", error("2"));
    page.call("3", "Download", "start", "{\"url\":\"" + url + "\"}");
    // The options lack savePath.
    assertEquals("NULL_ARGUMENT", error("3"));
    // An empty url gives NO_URL, while the "htp" scheme below gives MALFORMED_URL.
    url = "";
    start("4", "");
    assertEquals("NO_URL", error("4"));
    url = "htp://127.0.0.1/a.bin";
    start("5", "");
    assertEquals("MALFORMED_URL", error("5"));
  }

  @Test
  public void failedTransfersAnswerTheirCodes() throws Exception {
    String served = url;
    // No context serves b.bin, so the server answers 404, which the plugin reports as
    // FILE_NOT_FOUND.
    url = url.replace("a.bin", "b.bin");
    start("1", "");
    assertEquals("FILE_NOT_FOUND", error("1"));
    url = served;
    stall = true;
    // The server sends half and then waits, so a 300 ms timeout expires.
    start("2", ",\"timeout\":300");
    assertEquals("CONNECTION_TIMEOUT", error("2"));
    ConnectivityManager network = (ConnectivityManager) page.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
    // Clearing the active network makes the next start fail with CONNECTION_ERROR.
    shadowOf(network).setActiveNetworkInfo(null);
    start("3", "");
    assertEquals("CONNECTION_ERROR", error("3"));
  }

  @Test
  public void storagePermissionDeniedRejects() throws Exception {
    // Page denies the storage prompt, and no file may be written.
    page.allow = false;
    start("1", "");
    assertEquals("NO_STORAGE_PERMISSION", error("1"));
    assertFalse(file.exists());
  }
}
