package com.cyvarix.webcams;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import g.b0;
import g.d0;
import g.f0;
import g.z;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.Proxy;
import java.util.concurrent.TimeUnit;

/**
 * Fetches a single JPEG from the URL every intervalSeconds on its own thread and passes each
 * decoded image to the listener.
 */
public class JpegStreamParser implements Runnable
{
  private String url;

  private int intervalSeconds = 5;

  private Thread thread;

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
    this.running = true;
    this.thread = new Thread(this);
    this.thread.start();
  }

  /**
   * The listener is notified first. An exception from onStop is logged and does not block
   * shutdown. join waits at most one second.
   */
  void stop()
  {
    try
    {
      if (this.listener != null) this.listener.onStop();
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

  public void run()
  {
    // initialize variables
    String url = this.url;

    // run guarded by boolean
    while (this.running)
    {
      // A new client and request are built on every pass.
      try
      {
        // indicate start of loading
        if (this.listener != null) this.listener.onProgress(0);

        // create a request
        d0 request = null;

        // build the client
        b0.a okHttpClientBuilder = new b0.a();

        // set the timeouts
        okHttpClientBuilder.c(5L, TimeUnit.SECONDS);

        okHttpClientBuilder.J(10L, TimeUnit.SECONDS);
        okHttpClientBuilder.I(10L, TimeUnit.SECONDS);

        // disable proxy
        okHttpClientBuilder.H(Proxy.NO_PROXY);

        // build and engage the client
        b0 client = okHttpClientBuilder.a();

        // build the request
        d0.a requestBuilder = new d0.a();

        // add headers and disable caching
        requestBuilder.c("Cache-Control", "no-cache");

        requestBuilder.c("Pragma", "no-cache");

        requestBuilder.c("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:64.0) Gecko/20100101 Firefox/64.0");

        requestBuilder.c("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");

        requestBuilder.c("Accept-Language", "en,ru;q=0.7,en-US;q=0.3");

        // add a cache control
        g.e_2.a cacheControlBuilder = new g.e_2.a();

        cacheControlBuilder.d();

        // set the cache control on request
        requestBuilder.b(cacheControlBuilder.a());

        // set the url for request
        requestBuilder.g(url);

        // build the request
        request = requestBuilder.a();

        try (f0 response = client.D(request).f())
        {
          z mediaType = response.a().f();

          String contentType = mediaType.h() + "/" + mediaType.g();

          // Any other content type is skipped silently, and the loop waits for the next interval.
          if (contentType.equals("image/jpeg"))
          {
            Bitmap bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(response.a().b()));
            if ((this.listener != null) && (bitmap != null))
            {
              // Progress 100 and the frame are reported only when decoding produced a bitmap.
              this.listener.onProgress(100);
              this.listener.onFrame(bitmap, url);
            }
          }
        }
        catch (IOException ex)
        {
          Log.e("___JpegStreamParser", "Response 1 failed: ", ex);

          // A failed request ends polling; it is not retried on the next interval.
          stop();
        }
      }
      catch (Exception ex)
      {
        stop();
      }
      catch (Throwable ex)
      {
        Log.e("___JpegStreamParser", "Throwable", ex);
        stop();
      }

      try
      {
        // For example, 5 seconds gives 5000 ms. The interrupt from stop() ends this sleep, and the
        // catch below then stops the loop.
        Thread.sleep(intervalSeconds * 1000);
      } catch (Exception ex)
      {
        stop();
      }
    }
  }
}
