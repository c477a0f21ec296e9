package tv.nova.privateapp;

import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.datasource.BaseDataSource;
import androidx.media3.datasource.DataSpec;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Reads a provider's own http or https URL for direct delivery. close() and abort() may come from
 * another thread while open() or read() is blocked: they disconnect, so the blocked call fails.
 */
final class DirectSource extends BaseDataSource {
  interface Validator { void check(URL address) throws IOException; }

  /** A reply outside 2xx; status is the provider's HTTP status. */
  static final class ResponseFailure extends IOException {
    final int status;
    ResponseFailure(int status) {
      super("Provider refused the stream (" + status + ")");
      this.status = status;
    }
  }

  private volatile boolean aborted;
  private volatile Thread reader;
  private volatile HttpURLConnection connection;
  private volatile InputStream input;
  private volatile Uri uri;
  private long remaining;
  private boolean opened;

  DirectSource() { super(true); }

  /** Accepts only an absolute http or https URL with a host; toString() gives the URL back. */
  static URL address(String value) throws IOException {
    URI parsed;
    try { parsed = new URI(value); }
    catch (Exception error) { throw new IOException("Invalid provider address", error); }
    String scheme = parsed.getScheme() == null ? "" : parsed.getScheme().toLowerCase(Locale.ROOT);
    if (!(scheme.equals("http") || scheme.equals("https")) || parsed.getHost() == null)
      throw new IOException("Invalid provider address");
    return parsed.toURL();
  }

  @Override public long open(DataSpec spec) throws IOException {
    transferInitializing(spec);
    HttpURLConnection local = (HttpURLConnection) address(spec.uri.toString()).openConnection();
    synchronized (this) {
      if (aborted) throw new IOException("Source stopped");
      reader = Thread.currentThread();
      connection = local;
    }
    try {
      local.setConnectTimeout(15_000);
      local.setReadTimeout(20_000);
      // Without compression, Content-Length and byte ranges count raw media bytes.
      local.setRequestProperty("Accept-Encoding", "identity");
      // For example, position 100 with length 50 sends "bytes=100-149"; position 100 with length
      // unset sends "bytes=100-".
      if (spec.position > 0 || spec.length != C.LENGTH_UNSET)
        local.setRequestProperty("Range", "bytes=" + spec.position + "-"
            + (spec.length == C.LENGTH_UNSET ? "" : spec.position + spec.length - 1));
      int status = local.getResponseCode();
      String range = local.getHeaderField("Content-Range");
      InputStream stream = null;
      long length = 0;
      // A resume from exactly the end of the file gets 416 with "bytes */<size>": nothing is left.
      if (status != 416 || spec.position == 0 || !("bytes */" + spec.position).equals(range)) {
        if (status < 200 || status > 299) throw new ResponseFailure(status);
        // A 200 reply to a request from a later position would start again at byte 0.
        if (spec.position > 0 && status != HttpURLConnection.HTTP_PARTIAL)
          throw new IOException("Provider cannot seek");
        if (status == HttpURLConnection.HTTP_PARTIAL && range != null
            && !range.startsWith("bytes " + spec.position + "-"))
          throw new IOException("Provider returned a different range");
        length = local.getContentLengthLong();
        if (spec.length != C.LENGTH_UNSET) length = length >= 0 ? Math.min(spec.length, length) : spec.length;
        stream = local.getInputStream();
      }
      boolean kept;
      synchronized (this) {
        // False when close() or abort() took the connection meanwhile.
        kept = connection == local;
        if (kept) {
          input = stream;
          uri = Uri.parse(local.getURL().toString());
          remaining = length < 0 ? C.LENGTH_UNSET : length;
          opened = true;
          transferStarted(spec);
        }
      }
      if (!kept) {
        local.disconnect();
        throw new IOException("Source stopped");
      }
      return remaining;
    } catch (Exception error) {
      cut();
      throw error instanceof IOException failure ? failure : new IOException("Provider unavailable", error);
    }
  }

  @Override public int read(byte[] buffer, int offset, int length) throws IOException {
    if (length == 0) return 0;
    if (remaining == 0) return C.RESULT_END_OF_INPUT;
    InputStream stream = input;
    if (stream == null) throw new IOException("Source stopped");
    int count = stream.read(buffer, offset,
        remaining == C.LENGTH_UNSET ? length : (int) Math.min(length, remaining));
    if (count < 0) {
      // Ending before the promised length is a broken connection, not the end of the file.
      if (remaining > 0) throw new EOFException("Provider ended early");
      return C.RESULT_END_OF_INPUT;
    }
    if (remaining != C.LENGTH_UNSET) remaining -= count;
    bytesTransferred(count);
    return count;
  }

  @Override public Map<String, List<String>> getResponseHeaders() {
    HttpURLConnection local = connection;
    return local == null ? Collections.emptyMap() : local.getHeaderFields();
  }

  @Override public Uri getUri() { return uri; }

  /** Idempotent, from any thread. transferEnded fires only to pair with a transferStarted. */
  @Override public void close() {
    cut();
    synchronized (this) {
      uri = null;
      if (opened) { opened = false; transferEnded(); }
    }
  }

  /** Ends this source for good: a pending open() or read() fails promptly, and so does any later one. */
  void abort() {
    aborted = true;
    cut();
  }

  /**
   * Disconnecting fails a blocked open() or read(). The disconnect can wait for that read, so only
   * the thread that opened runs it itself; another thread hands it to a daemon thread.
   */
  private void cut() {
    HttpURLConnection local;
    InputStream stream;
    synchronized (this) {
      local = connection;
      stream = input;
      connection = null;
      input = null;
    }
    if (local == null) return;
    Runnable release = () -> {
      try { local.disconnect(); }
      finally { try { if (stream != null) stream.close(); } catch (IOException ignored) {} }
    };
    if (Thread.currentThread() == reader) release.run();
    else {
      Thread thread = new Thread(release, "NOVA-direct-close");
      thread.setDaemon(true);
      thread.start();
    }
  }
}
