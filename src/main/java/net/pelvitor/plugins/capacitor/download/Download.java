/*
 * Runs HTTP downloads into files on a background thread pool and resumes a partial file with a
 * Range request. Progress goes back through each item's kept-alive plugin call. start checks
 * connectivity and inputs on the calling thread, then submits a task. The task measures any
 * existing file, reads the full length from the server, writes the body in buffer-sized chunks and
 * emits started, progress, paused, cancelled or success events. While streaming, items sit in a
 * shared concurrent map, so cancel and pause can find them by id and set atomic flags that the
 * copy loop checks after each chunk.
 */
package net.pelvitor.plugins.capacitor.download;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.pelvitor.plugins.capacitor.download.models.DownloadAction;
import net.pelvitor.plugins.capacitor.download.models.DownloadCallbackData;
import net.pelvitor.plugins.capacitor.download.models.DownloadItem;
import net.pelvitor.plugins.capacitor.download.models.Errors;

public class Download {
  private final ConnectivityManager connectivityManager;
  /**
   * A cached pool creates threads as needed, so several downloads can stream at the same time.
   */
  private final ExecutorService executor = Executors.newCachedThreadPool();
  /**
   * Keyed by item id. An entry exists only from the moment both streams are open until the finally
   * block, so cancel or pause outside that window throws INVALID_ID.
   */
  private final ConcurrentHashMap<String, DownloadItem> activeDownloads = new ConcurrentHashMap<>();

  public Download(Context context) {
    this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
  }

  /**
   * Validation failures here throw to the caller, while failures inside the submitted task are
   * reported through the call's errorCallback instead.
   */
  public void start(DownloadItem item, Integer timeParam) throws Exception {
    if (!getInternetConnectionStatus()) throw new Exception(Errors.CONNECTION_ERROR);
    if (item.url.isEmpty()) throw new Exception(Errors.NO_URL);
    if (item.savePath.getPath().isEmpty()) throw new Exception(Errors.NO_DESTINATION_PATH);
    // A value of 0 selects the default, so 0 becomes Config.CONNECTION_RESPONSE_TIMEOUT and 15000
    // stays 15000; the result is used only as the read timeout.
    int timeout = timeParam == 0 ? Config.CONNECTION_RESPONSE_TIMEOUT : timeParam;
    // Keeping the call alive lets one call deliver many callbacks; the finally block releases it.
    item.pluginCall.setKeepAlive(true);

    executor.submit(() -> {
      // Create File
      String path = item.savePath.getPath();
      // Starts as the size of the file already on disk and then becomes the running count of bytes
      // in the file.
      int totalBytesExist = 0;
      HttpURLConnection connection = null;
      HttpURLConnection headConnection = null;
      File file = new File(path);
      try {
        String parentPath = file.getParent();
        if (parentPath == null) throw new Exception(Errors.NO_PARENT_DIR);
        File parentDirectory = new File(parentPath);
        if (!parentDirectory.exists()) {
          parentDirectory.mkdirs();
        }
        boolean fileExist = file.exists();
        if (fileExist) {
          totalBytesExist = (int) file.length();
        }
        URL url = new URL(item.url);
        connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(Config.CONNECTION_TIMEOUT);
        connection.setReadTimeout(timeout);
        // Identity encoding makes the reported content length match the raw bytes written to disk
        // rather than a compressed size.
        connection.setRequestProperty("Accept-Encoding", "identity");
        if (item.token != null) {
          connection.setRequestProperty("Authorization", item.token);
        }
        int totalBytes = 0;
        if (fileExist) {
          // A partial file exists: ask for the full size and resume from where it stopped
          headConnection = (HttpURLConnection) url.openConnection();
          headConnection.setConnectTimeout(Config.CONNECTION_TIMEOUT);
          if (item.token != null) {
            headConnection.setRequestProperty("Authorization", item.token);
          }
          headConnection.setReadTimeout(timeout);
          // The second connection is used only to learn the full length; getContentLength returns
          // -1 when the server does not send one.
          totalBytes = headConnection.getContentLength();
          headConnection.disconnect();
          // With 4000 bytes on disk out of 10000, the header becomes bytes=4000-9999. With equal
          // sizes, the file counts as complete and success is reported without downloading
          // anything.
          if (totalBytes != totalBytesExist) {
            connection.setRequestProperty("Range", "bytes=" + totalBytesExist + "-" + (totalBytes - 1));
          } else {
            DownloadCallbackData data = new DownloadCallbackData(DownloadAction.DOWNLOAD_SUCCESS, item.id, totalBytes, totalBytesExist, Uri.fromFile(file).toString());
            item.pluginCall.successCallback(data);
            // The return still runs the finally block, which releases keep-alive.
            return;
          }
        } else {
          totalBytes = connection.getContentLength();
        }
        // getResponseCode sends the request. A 206 partial response keeps append mode, while a 200
        // means the full body is coming.
        if (fileExist && connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
          // The server ignored the Range request and sends the whole file: write it from the start
          fileExist = false;
          totalBytesExist = 0;
        }

        byte[] buffer = new byte[Config.BUFFER_SIZE];
        int bytesRead;
        // When resuming, the connection's length covers only the requested range (6000 in the
        // example above), so only that much free space is required.
        long totalSpaceRequired = fileExist
            ? connection.getContentLength()
            : totalBytes;
        long availableSpace = parentDirectory.getUsableSpace();
        // A zero reading of usable space skips the check rather than failing.
        if (totalSpaceRequired >= availableSpace && availableSpace > 0) {
          throw new Exception(Errors.NOT_ENOUGH_SPACE);
        }

        try (BufferedInputStream in = new BufferedInputStream(connection.getInputStream(), Config.BUFFER_SIZE);
            FileOutputStream fileOutputStream = new FileOutputStream(file, fileExist)) {
          activeDownloads.put(item.id, item);
          DownloadCallbackData startedData = new DownloadCallbackData(DownloadAction.DOWNLOAD_STARTED, item.id, totalBytes, totalBytesExist, Uri.fromFile(file).toString());
          item.pluginCall.successCallback(startedData);
          while ((bytesRead = in.read(buffer)) != -1) {
            fileOutputStream.write(buffer, 0, bytesRead);
            totalBytesExist += bytesRead;
            DownloadCallbackData progressData = new DownloadCallbackData(DownloadAction.DOWNLOAD_PROGRESS, item.id, totalBytes, totalBytesExist, Uri.fromFile(file).toString());
            item.pluginCall.successCallback(progressData);
            // The flags are checked after the chunk is written and counted. Breaking out leaves
            // the partial file on disk so a later start can resume from it.
            if (item.isDownloadPaused.get() || item.isDownloadCancelled.get()) break;
          }
          fileOutputStream.flush();
        }
        // The BufferedInputStream and FileOutputStream will be automatically closed at the end of the try block

        // Handle pause or cancel actions
        if (item.isDownloadCancelled.get()) {
          // Deleting on cancel means the next start for this path begins from zero.
          deleteFile(file);
          DownloadCallbackData data = new DownloadCallbackData(DownloadAction.DOWNLOAD_CANCELLED, item.id, totalBytes, totalBytesExist, Uri.fromFile(file).toString());
          item.pluginCall.successCallback(data);
        }
        if (item.isDownloadPaused.get()) {
          DownloadCallbackData data = new DownloadCallbackData(DownloadAction.DOWNLOAD_PAUSED, item.id, totalBytes, totalBytesExist, Uri.fromFile(file).toString());
          item.pluginCall.successCallback(data);

        }

        // Handle download success
        if (totalBytes == totalBytesExist) {
          DownloadCallbackData data = new DownloadCallbackData(DownloadAction.DOWNLOAD_SUCCESS, item.id, totalBytes, totalBytesExist, Uri.fromFile(file).toString());
          item.pluginCall.successCallback(data);
        }
      } catch (SocketTimeoutException | SocketException e) {
        item.pluginCall.errorCallback(Errors.CONNECTION_TIMEOUT);
      } catch (MalformedURLException e) {
        item.pluginCall.errorCallback(Errors.MALFORMED_URL);
      } catch (FileNotFoundException e) {
        item.pluginCall.errorCallback(Errors.FILE_NOT_FOUND);
      } catch (Exception e) {
        item.pluginCall.errorCallback(e.getMessage());
      } finally {
        if (headConnection != null) headConnection.disconnect();
        if (connection != null) connection.disconnect();
        // After removal, later cancel or pause requests for this id throw INVALID_ID.
        activeDownloads.remove(item.id);
        item.pluginCall.setKeepAlive(false);
      }
    });
  }

  public void cancel(String id) throws Exception {
    DownloadItem downloadItem = activeDownloads.get(id);
    if (downloadItem != null) {
      // compareAndSet makes repeated cancel requests harmless; the download stops at the next
      // chunk boundary.
      downloadItem.isDownloadCancelled.compareAndSet(false, true);
    } else throw new Exception(Errors.INVALID_ID);
  }

  public void pause(String id) throws Exception {
    DownloadItem downloadItem = activeDownloads.get(id);
    if (downloadItem != null) {
      downloadItem.isDownloadPaused.compareAndSet(false, true);
    } else throw new Exception(Errors.INVALID_ID);
  }

  private boolean getInternetConnectionStatus() {
    NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
    // A network counts as usable only if it is both available and connected.
    return activeNetwork != null && activeNetwork.isAvailable() && activeNetwork.isConnected();
  }

  private void deleteFile(File file) {
    if (file != null && file.exists()) {
      file.delete();
    }
  }
}
