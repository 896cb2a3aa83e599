/*
 * Callback contract the stream parsers use to report load progress, decoded frames and stream
 * shutdown.
 */
package com.cyvarix.webcams;

import android.graphics.Bitmap;

public interface FrameListener
{
  void onProgress(int percent);

  void onFrame(Bitmap bitmap, String requestUrl);

  void onStreamStopped();
}
