/*
 * Reads a multipart MJPEG stream over one long-lived HTTP connection on a background thread and
 * hands each decoded JPEG frame to a FrameListener. run sends a single request, with Basic auth
 * when credentials are configured, and takes the part boundary from the response Content-Type. It
 * then feeds 2048-byte reads through a byte-by-byte state machine kept in fields: match the
 * boundary, collect the part header until a blank line, then collect frame bytes either up to
 * Content-Length or up to the next boundary. stop notifies the listener, closes the input,
 * interrupts the thread and resets the parser fields so that start can run again.
 */
package com.cyvarix.webcams;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Proxy;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

public class MjpegStreamParser implements Runnable
{
  private   String           url;

  private   String           user;

  private   String           password;

  private Thread           thread;

  /**
   * volatile so that a stop from another thread is seen by the read loop, which checks it after
   * each read and before each byte.
   */
  public volatile boolean  running = false;

  FrameListener listener;

  void setListener(FrameListener listener)
  {
    this.listener = listener;
  }

  /**
   * The user and password are used only when both are non-empty; see the Authorization step in
   * run.
   */
  void configure(String url, String user, String password)
  {
    this.url = url;
    this.user = user;
    this.password = password;
  }

  void start()
  {
    this.running = true;
    this.thread = new Thread(this);
    this.thread.start();
  }

  /**
   * The listener is notified first, and exceptions from onStreamStopped are logged. The input is closed
   * before the join, and join waits at most one second.
   */
  void stop()
  {
    try
    {
      if (this.listener != null) this.listener.onStreamStopped();
    }
    catch (Exception ex)
    {
      Log.e("___MjpegStreamParser", "Exception", ex);
    }
    this.running = false;
    try
    {
      if (this.input != null) this.input.close();
    } catch (Exception ex)
    {
    }

    if (this.thread != null)
    {
      try
      {
        this.thread.interrupt();
        this.thread.join(1000);
      } catch (Exception ex)
      {
      }
      finally
      {
        this.thread = null;
      }
    }
    // Clearing the parser fields means a later start does not resume mid-frame with a stale
    // boundary or stale buffers.
    this.boundaryPos = 0;
    this.headerMatchPos = 0;
    this.altMatchPos = 0;
    this.headerBuffer.reset();
    this.frameBuffer.reset();
    this.contentLength = 0;
    this.avgFrameSize = 0;
    this.boundary = null;
  }

  /**
   * Multipart delimiter as matched in the byte stream. run prefixes it with two dashes unless the
   * header value already contains them. It is null until run parses it.
   */
  String       boundary = null;

  /**
   * CR LF CR LF, the blank line that ends a part header.
   */
  private final byte[]       headerEnd = { 13, 10, 13, 10 };

  /**
   * LF LF, the same blank line without carriage returns.
   */
  private final byte[]       altHeaderEnd = { 10, 10 };

  /**
   * Count of boundary bytes matched so far, kept across reads; once it equals boundary.length(),
   * later bytes are treated as header bytes.
   */
  int          boundaryPos = 0;

  /**
   * Count of header-terminator bytes matched so far. altMatchPos counts how many of them also fit
   * the LF LF form, so the two counters stay equal only while the match is LF-only.
   */
  int          headerMatchPos = 0;

  int          altMatchPos = 0;

  /**
   * Raw bytes of the current part header, parsed as Properties once a terminator completes.
   */
  ByteArrayOutputStream headerBuffer = new ByteArrayOutputStream();

  /**
   * Body bytes of the part currently being collected.
   */
  ByteArrayOutputStream frameBuffer = new ByteArrayOutputStream();

  /**
   * Content-Length of the current part, or 0 when it is absent; 0 switches collection to scanning
   * for the next boundary.
   */
  int contentLength = 0;

  /**
   * Size estimate used for progress: the first value sets it, and later frames average with it, so
   * 10000 followed by 12000 gives 11000.
   */
  int          avgFrameSize = 0;

  /**
   * Set by run from the response body; stop closes it.
   */
  DataInputStream      input = null;

  public void run()
  {
    // initialize variables
    String url = this.url;

    // use try/catch to handle errors
    try
    {
      try
      {
        // indicate start of loading
        if (this.listener != null) this.listener.onProgress(0);

        // create a request
        Request request = null;

        // build the client
        OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder();

        // set the timeouts
        okHttpClientBuilder.connectTimeout(5L, TimeUnit.SECONDS);

        okHttpClientBuilder.writeTimeout(10L, TimeUnit.SECONDS);
        okHttpClientBuilder.readTimeout(10L, TimeUnit.SECONDS);

        // disable proxy
        okHttpClientBuilder.proxy(Proxy.NO_PROXY);

        // build and engage the client
        OkHttpClient client = okHttpClientBuilder.build();

        // build the request
        Request.Builder requestBuilder = new Request.Builder();

        // add headers and disable caching
        requestBuilder.header("Cache-Control", "no-cache");

        requestBuilder.header("Pragma", "no-cache");

        requestBuilder.header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:64.0) Gecko/20100101 Firefox/64.0");

        requestBuilder.header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");

        requestBuilder.header("Accept-Language", "en,ru;q=0.7,en-US;q=0.3");

        // add a cache control
        okhttp3.CacheControl.Builder cacheControlBuilder = new okhttp3.CacheControl.Builder();

        cacheControlBuilder.noCache();

        // set the cache control on request
        requestBuilder.cacheControl(cacheControlBuilder.build());

        // set the url for request
        requestBuilder.url(this.url);

        // The Authorization header is added only when both user and password are non-empty;
        // NO_WRAP keeps the Base64 value on one line.
        if ((this.user != null) && (this.user.length() > 0))
        {
          if ((this.password != null) && (this.password.length() > 0))
          {
            requestBuilder.header("Authorization", "Basic " + Base64.encodeToString((this.user + ":" + this.password).getBytes(), Base64.NO_WRAP));
          }
        }

        // build the request
        request = requestBuilder.build();
        try (Response response = client.newCall(request).execute())
        {
            // The full header value including parameters, for example multipart/x-mixed-replace;
            // boundary="myboundary".
            String contentType =
                    response.body().contentType().toString();

          if (contentType != null)
          {
            // Removes the space before the equals sign so the indexOf below finds the parameter.
            contentType = contentType.replace("boundary =", "boundary=");
          }
          int pos = contentType.indexOf("boundary=");
          if (pos != -1)
          {
            this.boundary = contentType.substring(pos + 9);
            // For "myboundary" in quotes, splitting on quotes gives an empty piece and then
            // myboundary, which becomes --myboundary. An unquoted value such as myboundary;
            // charset=x becomes --myboundary; charset=x and is cut at the semicolon below.
            String[] strings = this.boundary.split("\"");
            for (int i = 0; i < strings.length; i++)
            {
              if (strings[i].length() > 0)
              {
                if (strings[i].indexOf("--") == -1) this.boundary = "--" + strings[i];
                else this.boundary = strings[i];
                break;
              }
            }
            if (this.boundary != null)
            {
              int semiPos = this.boundary.indexOf(";");
              if (semiPos != -1) this.boundary = this.boundary.substring(0, semiPos);
            }
          }
          // Without a boundary the stream cannot be split; the IOException is caught below and
          // ends in stop.
          if ((this.boundary == null) || (this.boundary.length() == 0)) throw new IOException();
          // Buffered with 4096 bytes and stored in a field so that stop can close it.
          this.input = new DataInputStream(new BufferedInputStream(response.body().byteStream(), 4096));

          while (this.running)
          {

            // Each outer pass starts a new 2048-byte buffer. Within the inner loop, offset holds
            // bytes carried over from the end of the previous read.
            byte[] buffer = new byte[2048];
            int offset = 0;
            int readCount;

            while (true)
            {
              // Fills the space after any carried-over bytes; -1 marks end of stream and leaves
              // the inner loop.
              readCount = this.input.read(buffer, offset, 2048 - offset);
              if (-1 == readCount) break;
              if (!this.running)
              {
                break;
              }
              if (this.listener != null)
              {
                // Progress compares frame bytes so far with the average size: 4500 of an average
                // 9000 gives 50, and a frame larger than average can report above 100.
                if ((this.avgFrameSize > 0) && (this.frameBuffer.size() > 0))
                {
                  double percent = 100.0 / this.avgFrameSize * this.frameBuffer.size();
                  this.listener.onProgress((int) (Math.ceil(percent)));
                }
                else
                {
                  this.listener.onProgress(0);
                }
              }

              // Per-read flag: the first body byte without Content-Length scans the rest of the
              // read for boundaries, and later bytes of the same read take the bulk-copy branch
              // instead.
              int skipBoundary = 0;

              for (int i = 0; i < readCount; i++)
              {
                if (!this.running)
                {
                  break;
                }
                // On the first byte after a carry-over, readCount grows by the carried bytes so
                // the loop covers them; 3 carried bytes plus a 100-byte read give 103.
                if (offset > 0)
                {
                  readCount += offset;
                  offset = 0;
                }
                // Boundary bytes are matched one at a time, and boundaryPos keeps the partial
                // match across reads.
                if ((this.boundaryPos < this.boundary.length()) && (buffer[i] == this.boundary.getBytes()[this.boundaryPos]))
                {
                  this.boundaryPos += 1;
                }
                else
                {
                  // After a complete boundary, a byte that continues CR LF CR LF, or continues LF
                  // LF while no CR has been matched, joins the header as part of the terminator.
                  if ((this.boundaryPos == this.boundary.length()) &&
                          (((this.headerMatchPos < this.headerEnd.length) && (buffer[i] == this.headerEnd[this.headerMatchPos])) || (
                                  (this.headerMatchPos == this.altMatchPos) && (this.headerMatchPos < this.altHeaderEnd.length) && (buffer[i] == this.altHeaderEnd[this.headerMatchPos]))))
                  {
                    this.headerBuffer.write(buffer, i, 1);
                    if ((this.headerMatchPos < this.altHeaderEnd.length) && (buffer[i] == this.altHeaderEnd[this.headerMatchPos])) this.altMatchPos += 1;
                    this.headerMatchPos += 1;
                    // Collecting continues until all four CR LF CR LF bytes match, or until LF LF
                    // gives 2 for both headerMatchPos and altMatchPos. With CR LF CR LF the
                    // counters reach 4 and 1, so the CR LF that ends a single header line is not
                    // enough.
                    if ((this.headerMatchPos != this.headerEnd.length) && ((this.headerMatchPos != this.altHeaderEnd.length)
                            || (this.altMatchPos != this.headerMatchPos)))
                    {
                      continue;
                    }
                    InputStream is = new ByteArrayInputStream(this.headerBuffer.toByteArray());
                    Properties prop = new Properties();
                    // Properties.load splits each line at the colon, so Content-Length: 1234
                    // yields the key Content-Length with value 1234; keys are compared in lower
                    // case.
                    prop.load(is);
                    for (String key : prop.stringPropertyNames())
                    {
                      String value = prop.getProperty(key);
                      if (key.toLowerCase().equals("content-type"))
                      {
                      }
                      else if (key.toLowerCase().equals("content-length"))
                      {
                        // A non-numeric value throws, and the outer catch then stops the stream.
                        this.contentLength = Integer.parseInt(value);
                        if (this.contentLength > 0)
                        {
                          this.avgFrameSize = (this.avgFrameSize == 0) ? this.contentLength : (int) Math.ceil(this.avgFrameSize + this.contentLength) / 2;
                        }
                      }
                    }
                  }
                  else if (((this.headerMatchPos == this.altMatchPos) || (this.headerMatchPos >= this.headerEnd.length))
                          && ((this.headerMatchPos != this.altMatchPos) || (this.headerMatchPos >= this.altHeaderEnd.length)))
                  {
                    // Reaching this branch means a terminator is complete (headerMatchPos 4, or
                    // both counters 2), so the byte belongs to the body. Without Content-Length,
                    // the body ends where the next boundary begins.
                    if (this.contentLength <= 0)
                    {
                      // When at most a boundary's length remains, those bytes move to the front of
                      // the buffer and wait for the next read, so a boundary split across reads is
                      // still found; 5 bytes left with a 12-byte boundary set offset to 5.
                      if (readCount - i <= this.boundary.length())
                      {
                        offset = readCount - i;
                        for (int j = 0; j < offset; j++) buffer[j] = buffer[i + j];
                        i = readCount;
                      }
                      else
                      {
                        if (skipBoundary == 0)
                        {
                          int offsetStart = i;
                          int match = 0;
                          // Scans the rest of the read, and each full boundary match completes one
                          // frame.
                          for (; i < readCount; i++)
                          {
                            if ((match < this.boundary.length()) && (buffer[i] == this.boundary.getBytes()[match]))
                            {
                              match++;
                              if (match == this.boundary.length())
                              {
                                // The written bytes stop short of the boundary: with offsetStart 0
                                // and a 12-byte boundary ending at i 111, sz is 99 and bytes 0 to
                                // 98 are written.
                                int sz = i - offsetStart - this.boundary.length();
                                this.frameBuffer.write(buffer, offsetStart, sz);

                                Bitmap bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(this.frameBuffer
                                        .toByteArray()));
                                if ((this.listener != null) && (bitmap != null))
                                {
                                  this.listener.onFrame(bitmap, url);
                                }
                                // Same averaging as for Content-Length, applied here to the
                                // measured frame size.
                                this.avgFrameSize = (this.avgFrameSize == 0) ? this.frameBuffer.size() : (int) Math.ceil(this.avgFrameSize + this.frameBuffer
                                        .size()) / 2;
                                // Resets the parser as after a finished part, so the next header
                                // is read from scratch.
                                this.boundaryPos = 0;
                                this.headerMatchPos = 0;
                                this.altMatchPos = 0;
                                this.headerBuffer.reset();
                                this.frameBuffer.reset();
                                this.contentLength = 0;

                                // Points one byte before the matched boundary. After the scan, the
                                // main loop resumes there and matches the boundary again through
                                // boundaryPos.
                                offsetStart = i - this.boundary.length();
                              }
                            }
                            else
                            {
                              match = 0;
                            }
                          }
                          // one less, so the loop increment resumes at offsetStart
                          i = offsetStart - 1;
                          skipBoundary = 1;
                        }
                        else
                        {
                          // Copies all but the last boundary-length bytes straight into the frame
                          // and leaves that tail for the carry-over check; readCount 2048, i 100
                          // and a 12-byte boundary write 1936 bytes.
                          int sz = readCount - i - this.boundary.length();
                          this.frameBuffer.write(buffer, i, sz);
                          // one less, so the loop increment resumes right after the written bytes
                          i += sz - 1;
                        }
                      }
                    }
                    else if (this.contentLength > 0)
                    {
                      // With a declared length, the body is copied in bulk up to that size.
                      int remainingLength = readCount - i;
                      int bufferLength = this.contentLength - this.frameBuffer.size();
                      if (this.frameBuffer.size() < this.contentLength)
                      {
                        // The rest of the read fits within the declared length, so all of it is
                        // copied.
                        if (remainingLength <= bufferLength)
                        {
                          this.frameBuffer.write(buffer, i, remainingLength);
                          i += remainingLength;
                        }
                        else
                        {
                          // Only the missing bytes are copied, and the rest of the read starts the
                          // next part; with contentLength 5000 and 4800 bytes already collected,
                          // 200 bytes are written.
                          this.frameBuffer.write(buffer, i, bufferLength);
                          // one less, so the loop increment resumes right after the written bytes
                          i += bufferLength - 1;
                        }
                      }
                      else if (bufferLength == 0)
                      {
                        // Reached on the first byte after a full body: the frame is decoded, the
                        // state is reset, and the byte is processed again as a possible boundary
                        // start.
                        Bitmap bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(this.frameBuffer.toByteArray()));
                        if ((this.listener != null) && (bitmap != null))
                        {
                          this.listener.onFrame(bitmap, url);
                        }
                        this.boundaryPos = 0;
                        this.headerMatchPos = 0;
                        this.altMatchPos = 0;
                        this.headerBuffer.reset();
                        this.frameBuffer.reset();
                        this.contentLength = 0;
                        // process the current byte again with the reset state
                        i--;
                      }
                    }
                  }
                  else
                  {
                    // A header byte outside a terminator resets the partial terminator match. A
                    // header longer than 100 characters or 10240 bytes stops the stream.
                    this.headerBuffer.write(buffer, i, 1);
                    this.headerMatchPos = 0;
                    this.altMatchPos = 0;
                    if (this.headerBuffer.toString().length() > 100)
                    {
                      stop();
                    }
                    if (this.headerBuffer.size() > 10240)
                    {
                      stop();
                    }
                  }
                }
              }
            }
            // End of stream calls stop, which clears running and so ends the outer loop.
            if (-1 == readCount)
            {
              stop();
            }
          }
        }
        catch (IOException ex)
        {
          // Any IOException, such as a missing boundary or a timed-out read, ends in stop.
          stop();
        }
      }
      catch (Exception ex)
      {
        Log.e("___MjpegStreamParser", "Exception", ex);
        stop();
      }
      catch (Throwable ex)
      {
        Log.e("___MjpegStreamParser", "Throwable", ex);
        stop();
      }
    }
    catch (Exception ex)
    {
      Log.e("___MjpegStreamParser", "Exception", ex);
      stop();
    }
  }
}
