/*
 * Serves plain HTTP/1.0 on every interface. "/" gives an MJPEG stream of the latest pushed JPEG,
 * and "/audio" gives an endless mono 16-bit WAV of pushed PCM. start opens the socket once, and a
 * daemon thread accepts clients, each served on its own daemon thread. pushFrame replaces one
 * shared frame under frameLock and wakes all frame streams. pushAudio offers each chunk to one
 * queue per audio client. Per streaming client, a watcher thread interrupts the stream when the
 * client's input ends.
 */
package com.cyvarix.webcams;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.wifi.WifiManager;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class StreamServer {

    /**
     * Read only when start opens the socket.
     */
    public static int port = 8080;
    /**
     * Read on every request. When either this or password is empty, every request is let through.
     */
    public static String username = "";
    public static String password = "";
    /**
     * Read when each audio client connects, for its WAV header.
     */
    public static int sampleRate = 44100;

    private static final String TAG = "___StreamServer";
    private static final String BOUNDARY = "webcamframe";
    /**
     * Added to 36 in wavHeader, this gives 0x7ffffffc, which still fits in a positive int.
     */
    private static final int WAV_DATA_SIZE = 0x7fffffd8;

    public Context appContext;

    private ServerSocket serverSocket;
    private final Object frameLock = new Object();
    /**
     * frame and frameNumber are only touched under frameLock. frameNumber counts pushes, so a
     * stream can tell a new frame even when the same array is pushed twice.
     */
    private byte[] frame;
    private long frameNumber = 0;
    /**
     * A copy-on-write list, so pushAudio can iterate while client threads add and remove their
     * queues.
     */
    private final List<BlockingQueue<byte[]>> audioQueues = new CopyOnWriteArrayList<>();
    private final AtomicInteger clientCount = new AtomicInteger();

    public void start(Context context) {
        // A second call only logs; this class never clears serverSocket, so each instance listens
        // at most once.
        if (serverSocket != null) {
            Log.w(TAG, "start: already running on port " + serverSocket.getLocalPort());
            return;
        }
        try {
            // Backlog of 50, bound to the wildcard address so other devices on the network can
            // connect.
            serverSocket = new ServerSocket(port, 50, InetAddress.getByName("0.0.0.0"));
        } catch (IOException | IllegalArgumentException e) {
            Log.e(TAG, "start: cannot listen on port " + port, e);
            return;
        }
        Thread thread = new Thread(new Runnable() {
            public void run() {
                acceptClients();
            }
        }, "StreamServer");
        thread.setDaemon(true);
        thread.start();
    }

    public void pushFrame(byte[] jpeg, int format, int width, int height, Bitmap bitmap, Matrix matrix) {
        // An empty array means the caller has no encoded frame. bitmap is then drawn through
        // matrix, or at the origin, onto a width by height canvas and compressed at quality 80.
        if (jpeg.length == 0) {
            Bitmap frameBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(frameBitmap);
            if (matrix != null) {
                canvas.drawBitmap(bitmap, matrix, null);
            } else {
                canvas.drawBitmap(bitmap, 0, 0, null);
            }
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            frameBitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
            frameBitmap.recycle();
            jpeg = stream.toByteArray();
        }
        synchronized (frameLock) {
            frame = jpeg;
            // Counting pushes instead of comparing arrays lets every waiting stream notice each
            // new push.
            frameNumber++;
            frameLock.notifyAll();
        }
    }

    public void pushAudio(byte[] pcm) {
        for (BlockingQueue<byte[]> queue : audioQueues) {
            // offer does not block on these unbounded queues. The same array object is queued for
            // every client and written out later.
            queue.offer(pcm);
        }
    }

    public int getClientCount() {
        return clientCount.get();
    }

    public static InetAddress getLocalAddress(Context context) throws IOException {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int ip = wifiManager.getConnectionInfo().getIpAddress();
        // WifiManager reports 0 when there is no Wi-Fi address.
        if (ip != 0) {
            byte[] bytes = {(byte) ip, (byte) (ip >> 8), (byte) (ip >> 16), (byte) (ip >> 24)};
            return InetAddress.getByAddress(bytes);
        }
        // Otherwise the first non-loopback IPv4 address of any interface is used.
        for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                    return address;
                }
            }
        }
        // With no such address, loopback is returned.
        return InetAddress.getLoopbackAddress();
    }

    private void acceptClients() {
        while (true) {
            final Socket socket;
            try {
                // A failing accept ends this loop and the accept thread.
                socket = serverSocket.accept();
            } catch (IOException e) {
                Log.e(TAG, "accept", e);
                return;
            }
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    serve(socket);
                }
            }, "StreamServer client");
            thread.setDaemon(true);
            thread.start();
        }
    }

    private void serve(Socket socket) {
        try {
            // ISO-8859-1 maps each byte to one char, so header bytes pass through unchanged. The
            // same reader is handed to the watcher later.
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            OutputStream out = new BufferedOutputStream(socket.getOutputStream());
            String requestLine = reader.readLine();
            if (requestLine == null) {
                return;
            }
            String authorization = null;
            String line;
            // Headers are read up to the blank line. Only Authorization is kept, the name is
            // matched case-insensitively, and the last one wins.
            while ((line = reader.readLine()) != null && !line.isEmpty()) {
                int colon = line.indexOf(':');
                if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Authorization")) {
                    authorization = line.substring(colon + 1).trim();
                }
            }
            // "GET /audio?x=1 HTTP/1.1" gives the path "/audio". A request line without a space
            // gives an empty path and, once authorized, a 404.
            String[] parts = requestLine.split(" ");
            String path = parts.length > 1 ? parts[1] : "";
            int query = path.indexOf('?');
            if (query >= 0) {
                path = path.substring(0, query);
            }

            // Authorization is checked before routing, so when credentials are set, unknown paths
            // also get a 401.
            if (!isAuthorized(authorization)) {
                out.write(ascii("HTTP/1.0 401 Unauthorized\r\n"
                        + "WWW-Authenticate: Basic realm=\"Webcam\"\r\n"
                        + "Content-Length: 0\r\n\r\n"));
            } else if (path.equals("/") || path.equals("/audio")) {
                clientCount.incrementAndGet();
                // The watcher starts after the headers are consumed, so it only sees what the
                // client sends later. Its interrupt ends the wait in streamFrames or the take in
                // streamAudio.
                watchForClose(reader, Thread.currentThread());
                try {
                    if (path.equals("/")) {
                        streamFrames(out);
                    } else {
                        streamAudio(out);
                    }
                } finally {
                    // The count falls on every exit from a stream, including errors and
                    // interrupts.
                    clientCount.decrementAndGet();
                }
            } else {
                out.write(ascii("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\n\r\n"));
            }
            out.flush();
        } catch (IOException | InterruptedException e) {
            // Streams normally end here, with an InterruptedException from the watcher or an
            // IOException from a failed write.
            Log.d(TAG, "client closed: " + e);
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                Log.e(TAG, "close", e);
            }
        }
    }

    private boolean isAuthorized(String authorization) {
        String user = username;
        String pass = password;
        if (user.isEmpty() || pass.isEmpty()) {
            return true;
        }
        // For user "a" and pass "b", the expected value is "Basic YTpi". The match is exact, so
        // the scheme word and any spacing must match too.
        String expected = "Basic " + Base64.encodeToString((user + ":" + pass).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        return expected.equals(authorization);
    }

    private void watchForClose(final BufferedReader reader, final Thread streamThread) {
        Thread watcher = new Thread(new Runnable() {
            public void run() {
                try {
                    // Input is drained and discarded until -1, which marks the end of the client's
                    // stream.
                    while (reader.read() != -1) {
                    }
                } catch (IOException e) {
                    Log.d(TAG, "watchForClose: " + e);
                }
                // Reached on a clean end or on a read error, so the stream thread is stopped
                // either way.
                streamThread.interrupt();
            }
        }, "StreamServer watcher");
        watcher.setDaemon(true);
        watcher.start();
    }

    private void streamFrames(OutputStream out) throws IOException, InterruptedException {
        out.write(ascii("HTTP/1.0 200 OK\r\n"
                + "Content-Type: multipart/x-mixed-replace; boundary=" + BOUNDARY + "\r\n"
                + "Cache-Control: no-cache\r\n\r\n"));
        out.flush();
        // Starting at 0 means a client that joins after any push gets the current frame at once;
        // before the first push, it waits.
        long sentNumber = 0;
        while (true) {
            byte[] jpeg;
            synchronized (frameLock) {
                // The loop guards against spurious wakeups. Frames pushed in between are skipped,
                // and only the latest is sent.
                while (frameNumber == sentNumber) {
                    frameLock.wait();
                }
                jpeg = frame;
                sentNumber = frameNumber;
            }
            // Each part carries the boundary, its type and its length.
            out.write(ascii("--" + BOUNDARY + "\r\n"
                    + "Content-Type: image/jpeg\r\n"
                    + "Content-Length: " + jpeg.length + "\r\n\r\n"));
            out.write(jpeg);
            out.write(ascii("\r\n"));
            out.flush();
        }
    }

    private void streamAudio(OutputStream out) throws IOException, InterruptedException {
        // Unbounded, so a slow client never blocks pushAudio; its chunks wait here instead.
        BlockingQueue<byte[]> queue = new LinkedBlockingQueue<>();
        audioQueues.add(queue);
        try {
            out.write(ascii("HTTP/1.0 200 OK\r\n"
                    + "Content-Type: audio/wav\r\n"
                    + "Cache-Control: no-cache\r\n\r\n"));
            // The 44-byte header goes first, before any PCM.
            out.write(wavHeader(sampleRate));
            out.flush();
            while (true) {
                out.write(queue.take());
                out.flush();
            }
        } finally {
            // Removed so pushAudio stops feeding a client that has gone.
            audioQueues.remove(queue);
        }
    }

    private static byte[] wavHeader(int rate) {
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put(ascii("RIFF"));
        // The RIFF size is everything after these first 8 bytes: 36 header bytes plus the data.
        header.putInt(36 + WAV_DATA_SIZE);
        header.put(ascii("WAVE"));
        header.put(ascii("fmt "));
        header.putInt(16);
        // Format 1 means PCM, followed by one channel.
        header.putShort((short) 1);
        header.putShort((short) 1);
        header.putInt(rate);
        // The byte rate is rate × 1 channel × 2 bytes; for example, 44100 gives 88200 bytes per
        // second.
        header.putInt(rate * 2);
        header.putShort((short) 2);
        header.putShort((short) 16);
        header.put(ascii("data"));
        header.putInt(WAV_DATA_SIZE);
        return header.array();
    }

    private static byte[] ascii(String text) {
        // ISO-8859-1 gives exactly one byte for each char of these ASCII texts.
        return text.getBytes(StandardCharsets.ISO_8859_1);
    }
}
