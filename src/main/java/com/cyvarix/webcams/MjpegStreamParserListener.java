/*
 * Callbacks that receive each frame bitmap with its URL, a progress percentage, or a frame error.
 */
package com.cyvarix.webcams;

import android.graphics.Bitmap;

public interface MjpegStreamParserListener
{
    public void onNextFrame(Bitmap bmpFrame, String url);
    public void onFrameProgress(int percent);
    public void onFrameError();
}
