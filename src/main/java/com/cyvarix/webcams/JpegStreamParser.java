/*
 * Polls one JPEG image URL on a background thread, decodes each image/jpeg response into a Bitmap
 * and passes it to a FrameListener. Callers set the listener and call configure before start; url
 * is read once when the thread starts, while intervalSeconds is read before each sleep. Each pass
 * reports progress 0 and fetches with a new OkHttp client. On a decoded frame it reports 100 and
 * hands over the frame, then sleeps for the interval. Errors and an interrupted sleep both end
 * polling through stop, which notifies the listener, clears running and interrupts the worker.
 */
package com.cyvarix.webcams;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.MediaType;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.Proxy;
import java.util.concurrent.TimeUnit;

public class JpegStreamParser implements Runnable
{
  private String url;

  /**
   * Pause between polls in seconds; run multiplies it by 1000 for Thread.sleep, so 5 gives a 5000
   * ms wait.
   */
  private int intervalSeconds = 5;

  private Thread thread;

  /**
   * Loop guard that run checks before each poll; start sets it true and stop sets it false.
   */
  public boolean running = false;

  FrameListener listener;

  void setListener(FrameListener listener)
  {
    this.listener = listener;
  }

  void configure(String url, int intervalSeconds)
  {
    this.url = url;
    this.intervalSeconds = intervalSeconds;
  }

  void start()
  {
    // Set before the thread starts so that run's first check sees true.
    this.running = true;
    this.thread = new Thread(this);
    this.thread.start();
  }

  /**
   * The listener is notified first. An exception from onStreamStopped is logged and does not block
   * shutdown. join waits at most one second.
   */
  void stop()
  {
    try
    {
      if (this.listener != null) this.listener.onStreamStopped();
    }
    catch (Exception ex)
    {
      Log.e("___JpegStreamParser", "Exception", ex);
    }
    this.running = false;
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
  }

  /**
   * The local copy of url fixes the polled address for the life of this thread, so a configure
   * call after start does not change it.
   */
  public void run()
  {
    // initialize variables
    String url = this.url;

    // run guarded by boolean
    while (this.running)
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
        requestBuilder.url(url);

        // build the request
        request = requestBuilder.build();

        // try-with-resources closes the response after every poll, including when decoding throws.
        try (Response response = client.newCall(request).execute())
        {
          MediaType mediaType = response.body().contentType();

          // Only type and subtype are compared, so parameters such as a charset do not affect the
          // match; any other type, for example text/html, produces no frame and the loop just
          // waits for the next poll.
          String contentType = mediaType.type() + "/" + mediaType.subtype();

          if (contentType.equals("image/jpeg"))
          {
            // The whole body is buffered in memory before decoding; decodeStream returns null for
            // undecodable bytes, and the check below then skips delivery.
            Bitmap bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(response.body().bytes()));
            if ((this.listener != null) && (bitmap != null))
            {
              // Progress 100 is reported only when a frame was decoded, right before onFrame.
              this.listener.onProgress(100);
              this.listener.onFrame(bitmap, url);
            }
          }
        }
        catch (IOException ex)
        {
          // A network or read failure is logged and ends polling rather than retrying.
          Log.e("___JpegStreamParser", "Response 1 failed: ", ex);

          stop();
        }
      }
      catch (Exception ex)
      {
        Log.e("___JpegStreamParser", "Exception", ex);
        stop();
      }
      catch (Throwable ex)
      {
        Log.e("___JpegStreamParser", "Throwable", ex);
        stop();
      }

      try
      {
        // The sleep also follows a failed pass; an interrupt during the wait, as sent by stop, is
        // caught below and leads to stop.
        Thread.sleep(intervalSeconds * 1000);
      } catch (Exception ex)
      {
        stop();
      }
    }
  }
}
