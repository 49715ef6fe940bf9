/*
 * Plays a video asset in a loop onto this TextureView's surface, decoding with MediaExtractor and
 * MediaCodec on a shared two-thread pool. Decoding needs both an asset path and an available
 * surface texture, and the worker polls every 40 ms until both exist. The generation counter
 * cancels work: startDecoding and stopDecoding increment it, and a running loop exits once its
 * captured value differs. The decoding flag, guarded by the view's monitor, stops a second loop
 * from starting while one is running. Destroying the texture stops decoding and releases the
 * surface.
 */
package com.raltefen.talrizo.tv.ui.bgvideo;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

import com.talrizo.core.util.FileCache;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackgroundVideoView extends TextureView implements TextureView.SurfaceTextureListener {

    /**
     * Asset name, also used as the file name of the cached copy built in getVideoFile.
     */
    private String assetPath;
    // Read by the decode loop on a pool thread, so written values are seen there at once.
    volatile Surface surface;
    /**
     * When non-null, the decode loop takes this decoder and clears the field instead of building a
     * new one.
     */
    VideoDecoder decoder;
    /**
     * True from a start until the loop ends or stopDecoding runs; read and written under the
     * view's monitor.
     */
    boolean decoding;
    // Incremented to cancel the running decode loop
    volatile int generation = 0;

    public BackgroundVideoView(Context context) {
        super(context);
        initSurfaceListener(context, null);
    }

    public BackgroundVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSurfaceListener(context, attrs);
    }

    public BackgroundVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initSurfaceListener(context, attrs);
    }

    /**
     * Starts decoding at once; the worker waits for a surface, so this can be called before the
     * texture exists.
     */
    public void setAssetPath( String assetPath) throws IOException {
        this.assetPath = assetPath;
        startDecoding();
    }

    /**
     * Copies the asset into the cache directory under "TalriZo/video" and returns the file inside
     * it.
     */
    private File getVideoFile(String assetPath) {
        File dir = new File(getContext().getCacheDir(),"TalriZo/video");
        FileCache.copyAsset(getContext(), dir, assetPath);

        return new File(dir, this.assetPath);
    }

    private void initSurfaceListener(Context context, AttributeSet attrs) {
        setSurfaceTextureListener(this);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // Wraps the texture in a Surface for codec output; if a loop is already waiting for a
        // surface, it picks this one up and startDecoding returns early.
        this.surface = new Surface(surface);
        startDecoding();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        stopDecoding();
        // A new texture brings a new surface; this one is dead.
        if (this.surface != null) {
            this.surface.release();
            this.surface = null;
        }
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    public void startDecoding() {
        synchronized (this) {
            if (decoding) {
                return;
            }
            decoding = true;
        }
        // The captured value identifies this loop; any later start or stop changes generation and
        // ends the loop at its next check.
        generation++;
        final int startGeneration = generation;
        decodeExecutor.execute(new Runnable() {

            @Override
            public void run() {
                if (startGeneration != generation) {
                    return;
                }
                // Keeps restarting playback until this generation is cancelled
                while (true) {
                    // Polls every 40 ms for both a surface and an asset path, leaving early if the
                    // generation changes.
                    while (surface==null || assetPath == null) {
                        if(startGeneration != BackgroundVideoView.this.generation) break;
                        try {
                            Thread.sleep(40);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    if (startGeneration != generation) {
                        break;
                    }

                    VideoDecoder decoder;
                    if (BackgroundVideoView.this.decoder != null) {
                        decoder = BackgroundVideoView.this.decoder;
                        BackgroundVideoView.this.decoder = null;
                    } else {
                        // Copies the asset to the cache if needed and opens a decoder on its first
                        // video track.
                        decoder = new VideoDecoder(surface, getVideoFile(assetPath).getAbsolutePath());
                    }

                    // If configure or start fails, the decoder is released and a fresh one is
                    // tried, unless cancelled or the asset has no video track to decode.
                    try {
                        decoder.codec.configure(decoder.format, surface, null, 0);
                        decoder.codec.start();
                    } catch (Exception e) {
                        e.printStackTrace();
                        decoder.release();
                        if(startGeneration!= generation){
                            return;
                        }
                        // codec is also null when the decoder constructor threw before creating
                        // it.
                        if (decoder.codec == null) {
                            break;
                        }
                        continue;
                    }

                    MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                    // Uses the array-based buffer API: the index returned by dequeueInputBuffer
                    // selects the buffer in this array.
                    ByteBuffer[] inputBuffers = decoder.codec.getInputBuffers();
                    long start = System.currentTimeMillis();
                    // lastSampleTime is the timestamp of the last rendered frame. lastInputSampleTime
                    // is the largest sample time read, used to spot the final frame.
                    long lastSampleTime = 0;
                    long lastInputSampleTime = 0;
                    boolean isLoop = false;
                    while (startGeneration == generation) {
                        try {

                            int inIndex = decoder.codec.dequeueInputBuffer(DECODE_TIMEOUT);
                            if (inIndex >= 0) {
                                ByteBuffer buffer = inputBuffers[inIndex];
                                int sampleSize = decoder.extractor.readSampleData(buffer, 0);
                                if (sampleSize > 0) {
                                    decoder.codec.queueInputBuffer(inIndex, 0, sampleSize, decoder.extractor.getSampleTime(), 0);
                                } else {
                                    // The extractor has no more samples, so end of stream is
                                    // queued and a rewind is flagged.
                                    decoder.codec.queueInputBuffer(inIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                    isLoop = true;
                                }

                                lastInputSampleTime = Math.max(decoder.extractor.getSampleTime(), lastInputSampleTime);
                                if (!decoder.extractor.advance()) {
                                    isLoop = true;
                                }
                            }

                            int outIndex = decoder.codec.dequeueOutputBuffer(info, DECODE_TIMEOUT);
                            switch (outIndex) {
                                case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                                    break;
                                case MediaCodec.INFO_TRY_AGAIN_LATER:
                                    break;
                                case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                                    break;
                                default:
                                    try {
                                        // Pace rendering by the frame timestamps
                                        long now = System.currentTimeMillis();
                                        // Sleeps until the next frame is due: the gap from the
                                        // last rendered timestamp, at least DECODE_TIMEOUT ms,
                                        // minus the time spent since the previous frame. Example:
                                        // frames 40000 us apart with 12 ms elapsed give max(30,
                                        // 40) - 12 = 28 ms.
                                        long delayMillis = Math.max(DECODE_TIMEOUT, (info.presentationTimeUs - lastSampleTime) / 1000) - (now - start);
                                        start = now;
                                        lastSampleTime = info.presentationTimeUs;
                                        Thread.sleep(Math.max(delayMillis, 0L));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    // Passing true renders the buffer onto the surface.
                                    decoder.codec.releaseOutputBuffer(outIndex, true);
                                    break;
                            }
                            // Rewind to the start once the last sample has been rendered
                            if(isLoop && info.presentationTimeUs>=lastInputSampleTime) {
                                // flush drops the pending input and output buffers before the
                                // extractor seeks back to the nearest sync sample at time 0.
                                decoder.codec.flush();
                                decoder.extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                                isLoop = false;
                            }
                        } catch (Exception e) {
                            // Any codec or extractor error ends this decoder pass; unless
                            // cancelled, the outer loop builds a new decoder and tries again.
                            e.printStackTrace();
                            break;
                        }
                        // End of stream on output ends this decoder; unless cancelled, the outer
                        // loop then starts playback again with a fresh one.
                        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            break;
                        }
                    }
                    decoder.release();
                    if (startGeneration != generation) {
                        break;
                    }
                }
                Log.e("backgroundVideoView", "Decode Cancel");
                // Cleared under the monitor so that a later startDecoding can launch a new loop.
                synchronized (BackgroundVideoView.this) {
                    decoding = false;
                }
            }
        });
    }

    /**
     * Only signals cancellation; the running loop sees the new generation at its next check and
     * releases its codec on the worker thread.
     */
    public synchronized void stopDecoding() {
        generation++;
        decoding = false;
    }

    /**
     * Shared by all instances; with two threads, at most two decode loops run at once and any
     * others wait in the queue.
     */
    static ExecutorService decodeExecutor = Executors.newFixedThreadPool(2);
    /**
     * Used as milliseconds for the pacing floor and as the timeout value passed to the dequeue
     * calls, which MediaCodec reads as microseconds.
     */
    static final long DECODE_TIMEOUT = 30;
    /**
     * Pairs an extractor with a decoder for the first track whose MIME type starts with "video";
     * codec and format stay null when no such track exists or setup throws.
     */
    class VideoDecoder {
        private MediaExtractor extractor;
        private MediaCodec codec;
        private MediaFormat format;

        VideoDecoder(Surface surface, String path) {
            try {
                extractor = new MediaExtractor();
                extractor.setDataSource(path);
                for (int i = 0; i < extractor.getTrackCount(); i++) {
                    MediaFormat format = extractor.getTrackFormat(i);
                    String mime = format.getString(MediaFormat.KEY_MIME);
                    if (mime.startsWith("video")) {
                        extractor.selectTrack(i);
                        codec = MediaCodec.createDecoderByType(mime);
                        this.format = format;
                        break;
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Stops and releases the codec when present, then releases the extractor; errors are
         * printed, not thrown.
         */
        public void release() {
            try {
                if (codec != null) {
                    codec.stop();
                    codec.release();
                }
                extractor.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
