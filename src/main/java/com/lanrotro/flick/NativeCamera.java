/*
 * Runs a camera2 preview inside a TextureView and takes JPEG stills, which it returns as base64
 * data URLs. Public methods set volatile flags and post their work to one background
 * HandlerThread, so most of the device, session, reader and builder work happens on that thread.
 * Opening runs openIfNeeded, then pickCamera and openCamera, then deviceCallback.onOpened,
 * createSession and applyPreviewRequest. The first preview frame after that sets ready and reports
 * the startup time to Listener. A still goes to the ImageReader, whose listener rotates, mirrors,
 * shrinks and encodes it into lastCaptureDataUrl, and takeCapture hands that out once.
 */
package com.lanrotro.flick;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Base64;
import android.util.Range;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public class NativeCamera implements TextureView.SurfaceTextureListener {
    /**
     * Callbacks can arrive on the camera thread, the view thread or the caller's thread.
     * onCameraState uses the statuses "permission", "error" and "ready", with facing "user" or
     * "environment". elapsedMs is nonzero only for "ready".
     */
    public interface Listener {
        void onCameraState(String status, String facing, String message, long elapsedMs);
        void onCaptureReady(boolean ok, String error);
    }

    private final Context context;
    private final TextureView textureView;
    private final Listener listener;
    private final CameraManager manager;
    /**
     * Binary lock taken in openIfNeeded before openCamera. It is released by whichever
     * deviceCallback method ends the attempt, or by the open's own failure paths, so at most one
     * open is in flight.
     */
    private final Semaphore openLock = new Semaphore(1);

    private HandlerThread thread;
    private Handler handler;
    private CameraDevice device;
    private CameraCaptureSession session;
    private CaptureRequest.Builder previewBuilder;
    private ImageReader imageReader;
    private Surface previewSurface;
    private CameraCharacteristics characteristics;
    private String cameraId;
    private Size previewSize;
    private Size captureSize;
    /**
     * Number of reopen attempts since the last successful open. onOpened resets it to zero, and
     * maybeRetry stops retrying once it reaches 2.
     */
    private int retryCount;
    /**
     * Set by start and cleared by stop and shutdown. Surface and resume callbacks only reopen
     * while this is true.
     */
    private volatile boolean wanted;
    private volatile boolean ready;
    private volatile boolean opening;
    private boolean surfaceAvailable;
    private boolean flashAvailable;
    private volatile boolean flashOn;
    /**
     * Starts true so that start works without a prior resumePreview. pausePreview clears it while
     * leaving wanted alone.
     */
    private volatile boolean resumed = true;
    /**
     * This is the requested facing. pickCamera overwrites it when no camera with that facing
     * exists.
     */
    private volatile boolean front = true;
    private int viewWidth;
    private int viewHeight;
    /**
     * Fallback used until pickCamera reads SENSOR_ORIENTATION; jpegRotation depends on it.
     */
    private int sensorOrientation = 90;
    private int displayRotation = Surface.ROTATION_0;
    /**
     * Wall-clock time of the last start or flip. onSurfaceTextureUpdated subtracts it to report
     * how long the first frame took.
     */
    private long startRequestedAt;
    /**
     * Written by the image listener on the camera thread and taken by takeCapture from any thread
     * in one step, so a capture stored between a read and a clear is not lost.
     */
    private final AtomicReference<String> lastCaptureDataUrl = new AtomicReference<String>();

    /**
     * Registers itself as the texture listener. Nothing opens until start has been called and a
     * surface is available.
     */
    public NativeCamera(Context context, TextureView textureView, Listener listener) {
        this.context = context;
        this.textureView = textureView;
        this.listener = listener;
        this.manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        textureView.setSurfaceTextureListener(this);
    }

    public boolean hasPermission() {
        return context.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean isReady() {
        return ready;
    }

    public boolean isFront() {
        return front;
    }

    public boolean isFlashAvailable() {
        return flashAvailable;
    }

    /**
     * Expects a Surface.ROTATION_* constant. It changes the preview transform at once and the
     * rotation of the next decoded capture.
     */
    public void setDisplayRotation(int rotation) {
        displayRotation = rotation;
        configureTransform();
    }

    /**
     * Permission is checked on the caller's thread so a denial is reported at once; the open
     * itself is posted. Repeated calls do no harm, because openIfNeeded returns while a device is
     * open or an open is in progress.
     */
    public void start() {
        wanted = true;
        startRequestedAt = System.currentTimeMillis();
        if (!hasPermission()) {
            listener.onCameraState("permission", facingName(), "Camera permission is off", 0);
            return;
        }
        ensureThread();
        handler.post(new Runnable() {
            @Override
            public void run() {
                openIfNeeded();
            }
        });
    }

    /**
     * Clearing wanted means that later resumePreview or surface callbacks will not reopen. Compare
     * pausePreview, which keeps wanted so that resumePreview can restart.
     */
    public void stop() {
        wanted = false;
        ready = false;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    closeCamera();
                }
            });
        }
    }

    public void pausePreview() {
        resumed = false;
        ready = false;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    closeCamera();
                }
            });
        }
    }

    /**
     * Goes through start, which also resets startRequestedAt and checks permission again.
     */
    public void resumePreview() {
        resumed = true;
        if (wanted) start();
    }

    /**
     * Facing is toggled before the post so that the posted pickCamera looks for the other side.
     * Close and reopen run in order on the same thread. If the other side does not exist,
     * pickCamera sets front back to the facing it found.
     */
    public void flip() {
        front = !front;
        ready = false;
        startRequestedAt = System.currentTimeMillis();
        ensureThread();
        handler.post(new Runnable() {
            @Override
            public void run() {
                closeCamera();
                if (wanted && resumed) openIfNeeded();
            }
        });
    }

    /**
     * flashOn is read in two places: applyPreviewRequest turns on the torch for the back camera,
     * and capture requests a single flash for the still.
     */
    public void setFlash(boolean enabled) {
        flashOn = enabled;
        if (handler == null) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                applyPreviewRequest();
            }
        });
    }

    /**
     * x and y are fractions of the view from 0 to 1. For example, with a 4000x3000 active array,
     * x=0.25, y=0.5 and the back camera: cx=2000, cy=750 and half=333, giving the region
     * (1667,417)-(2333,1083). The same region is used for both AF and AE.
     */
    public void focus(final float x, final float y) {
        if (handler == null) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (device == null || session == null || characteristics == null) return;
                try {
                    Rect active = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
                    if (active == null) return;
                    // Mirrored for the front camera because configureTransform mirrors that
                    // preview horizontally.
                    float nx = front ? 1f - x : x;
                    // Sensor axes are rotated against the view: view y runs along sensor x.
                    int cx = (int) (active.left + (y * active.width()));
                    int cy = (int) (active.top + (nx * active.height()));
                    // The region side is about one sixth of the sensor width, and never less than
                    // 80 pixels.
                    int half = Math.max(40, active.width() / 12);
                    // Each edge is clamped into the active array, with left at most right-1 and
                    // right at least left+1. A tap at the very edge therefore still gives a
                    // non-empty region.
                    Rect r = new Rect(
                            clamp(cx - half, active.left, active.right - 1),
                            clamp(cy - half, active.top, active.bottom - 1),
                            clamp(cx + half, active.left + 1, active.right),
                            clamp(cy + half, active.top + 1, active.bottom));
                    MeteringRectangle[] regions = new MeteringRectangle[] { new MeteringRectangle(r, 1000) };
                    previewBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, regions);
                    previewBuilder.set(CaptureRequest.CONTROL_AE_REGIONS, regions);
                    previewBuilder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_AUTO);
                    // A single AUTO capture with TRIGGER_START starts one focus scan. The builder
                    // is then returned to IDLE and continuous mode for the repeating request. The
                    // regions stay on previewBuilder until createSession builds a new one.
                    previewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);
                    session.capture(previewBuilder.build(), null, handler);
                    previewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
                    previewBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                    session.setRepeatingRequest(previewBuilder.build(), null, handler);
                } catch (Exception ignored) {
                }
            }
        });
    }

    /**
     * The result does not come back from this method. A successful capture is delivered through
     * imageListener; failures are reported through onCaptureReady(false, ...). If nothing was ever
     * opened, the thread is created only to report "not ready".
     */
    public void capture() {
        ensureThread();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (device == null || session == null || imageReader == null) {
                    listener.onCaptureReady(false, "Camera is not ready yet");
                    return;
                }
                try {
                    CaptureRequest.Builder b = device.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
                    b.addTarget(imageReader.getSurface());
                    b.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                    b.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                    // The still flash depends only on flashOn and the hardware. Unlike the preview
                    // torch, it is not limited to the back camera.
                    if (flashOn && flashAvailable) {
                        b.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH);
                        b.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_SINGLE);
                    }
                    b.set(CaptureRequest.JPEG_QUALITY, (byte) 92);
                    // Orientation is left at 0 because imageListener applies the rotation and
                    // front mirroring itself, using jpegRotation.
                    b.set(CaptureRequest.JPEG_ORIENTATION, 0);
                    session.capture(b.build(), new CameraCaptureSession.CaptureCallback() {
                        @Override
                        public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
                            listener.onCaptureReady(false, "Capture failed");
                        }
                    }, handler);
                } catch (Exception e) {
                    listener.onCaptureReady(false, "Capture failed");
                }
            }
        });
    }

    /**
     * One-shot hand-off. It returns the pending data URL and clears it, so a second call, or a
     * call before any capture, returns an empty string.
     */
    public String takeCapture() {
        String out = lastCaptureDataUrl.getAndSet(null);
        return out == null ? "" : out;
    }

    /**
     * The close is posted before quitSafely. Looper.quitSafely still runs messages already due,
     * but it drops delayed ones, such as a pending retry. Once handler is null, setFlash and focus
     * return early, while start and capture would create a new thread.
     */
    public void shutdown() {
        wanted = false;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    closeCamera();
                }
            });
        }
        if (thread != null) {
            thread.quitSafely();
            thread = null;
            handler = null;
        }
    }

    private String facingName() {
        return front ? "user" : "environment";
    }

    /**
     * Lazily creates the single camera thread that serialises all device, session and reader work.
     */
    private void ensureThread() {
        if (thread == null) {
            thread = new HandlerThread("flick-camera");
            thread.start();
            handler = new Handler(thread.getLooper());
        }
    }

    /**
     * Returns quietly when not wanted, paused, already open, already opening, or without a
     * surface. onSurfaceTextureAvailable calls start again once the texture exists. opening is set
     * before the lock wait so that later posts bail out early. Every failure path after the lock
     * is acquired releases it; on success, deviceCallback releases it.
     */
    private void openIfNeeded() {
        if (!wanted || !resumed || device != null || opening) return;
        if (!surfaceAvailable) return;
        if (!hasPermission()) {
            listener.onCameraState("permission", facingName(), "Camera permission is off", 0);
            return;
        }
        opening = true;
        try {
            if (!openLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                opening = false;
                return;
            }
        } catch (InterruptedException e) {
            opening = false;
            return;
        }
        try {
            pickCamera();
            if (cameraId == null) {
                opening = false;
                openLock.release();
                listener.onCameraState("error", facingName(), "No camera found on this phone", 0);
                return;
            }
            // The result of the open arrives later in deviceCallback, on the camera thread.
            manager.openCamera(cameraId, deviceCallback, handler);
        } catch (Exception e) {
            opening = false;
            openLock.release();
            listener.onCameraState("error", facingName(), "Camera could not start", 0);
        }
    }

    /**
     * Takes the first camera whose facing matches front and remembers the very first listed camera
     * as a fallback. A null or external LENS_FACING counts as not front. After choosing, it reads
     * the sensor orientation and whether a flash exists, for later rotation and flash logic.
     */
    private void pickCamera() throws CameraAccessException {
        CameraCharacteristics fallback = null;
        String fallbackId = null;
        for (String id : manager.getCameraIdList()) {
            CameraCharacteristics cc = manager.getCameraCharacteristics(id);
            Integer f = cc.get(CameraCharacteristics.LENS_FACING);
            if (fallback == null) {
                fallback = cc;
                fallbackId = id;
            }
            boolean isFront = f != null && f == CameraCharacteristics.LENS_FACING_FRONT;
            if (isFront == front) {
                cameraId = id;
                characteristics = cc;
                break;
            }
        }
        // No camera with the requested facing: use the first one and adopt its facing.
        if ((cameraId == null || characteristics == null || front != isFrontCamera(characteristics)) && fallbackId != null) {
            // Also catches a cameraId kept from an earlier open whose facing no longer matches the
            // request.
            if (cameraId == null || front != isFrontCamera(characteristics)) {
                cameraId = fallbackId;
                characteristics = fallback;
                front = isFrontCamera(characteristics);
            }
        }
        if (characteristics != null) {
            Integer so = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            sensorOrientation = so == null ? 90 : so;
            Boolean fa = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
            flashAvailable = fa != null && fa;
        }
    }

    /**
     * For null characteristics it returns the requested facing, so that case is never treated as a
     * mismatch.
     */
    private boolean isFrontCamera(CameraCharacteristics cc) {
        if (cc == null) return front;
        Integer f = cc.get(CameraCharacteristics.LENS_FACING);
        return f != null && f == CameraCharacteristics.LENS_FACING_FRONT;
    }

    /**
     * Each callback for a camera that is not the open device ends the open attempt, so it releases
     * openLock and clears opening; an open device gave the lock back in onOpened. The failure
     * paths clear device only when it is this camera, which leaves a newer device untouched.
     */
    private final CameraDevice.StateCallback deviceCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            openLock.release();
            opening = false;
            // A stop, pause, flip or surface loss while the open was pending found no device to
            // close, so this camera is closed here and the side still wanted, if any, is opened.
            if (!wanted || !resumed || !surfaceAvailable || front != isFrontCamera(characteristics)) {
                camera.close();
                openIfNeeded();
                return;
            }
            device = camera;
            retryCount = 0;
            createSession();
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            if (device != camera) openLock.release();
            opening = false;
            camera.close();
            if (device == camera) device = null;
            ready = false;
            maybeRetry("Camera disconnected");
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            if (device != camera) openLock.release();
            opening = false;
            camera.close();
            if (device == camera) device = null;
            ready = false;
            maybeRetry("Camera error " + error);
        }
    };

    /**
     * Allows two reopens, 350 ms apart, while still wanted and resumed. The first error sets
     * retryCount to 1 and retries, the second sets it to 2 and retries, and the third reports the
     * error. When not wanted, it gives up silently.
     */
    private void maybeRetry(final String msg) {
        if (!wanted || !resumed || retryCount >= 2) {
            if (wanted) listener.onCameraState("error", facingName(), msg, 0);
            return;
        }
        retryCount++;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                openIfNeeded();
            }
        }, 350);
    }

    /**
     * Sizes are taken from the stream map. The texture buffer is sized to the preview, and a
     * 2-image JPEG reader is built at the capture size. Both surfaces join the session, but the
     * repeating preview request targets only the texture, so the reader receives only still
     * captures. A null texture returns without reporting anything.
     */
    private void createSession() {
        try {
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (map == null) {
                listener.onCameraState("error", facingName(), "Camera could not start", 0);
                return;
            }
            previewSize = choosePreviewSize(map.getOutputSizes(SurfaceTexture.class));
            captureSize = chooseCaptureSize(map.getOutputSizes(ImageFormat.JPEG), previewSize);
            SurfaceTexture texture = textureView.getSurfaceTexture();
            if (texture == null) return;
            texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            // The surface of the last session is released before it is replaced.
            if (previewSurface != null) previewSurface.release();
            previewSurface = new Surface(texture);
            // The old reader is closed before it is replaced, so its buffers are not left behind
            // on a reopen.
            if (imageReader != null) imageReader.close();
            imageReader = ImageReader.newInstance(captureSize.getWidth(), captureSize.getHeight(), ImageFormat.JPEG, 2);
            imageReader.setOnImageAvailableListener(imageListener, handler);
            previewBuilder = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            previewBuilder.addTarget(previewSurface);
            List<Surface> surfaces = new ArrayList<Surface>();
            surfaces.add(previewSurface);
            surfaces.add(imageReader.getSurface());
            device.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession cameraCaptureSession) {
                    // The session is stored only once configured. capture, focus and
                    // applyPreviewRequest all check it before use.
                    session = cameraCaptureSession;
                    applyPreviewRequest();
                    configureTransform();
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {
                    listener.onCameraState("error", facingName(), "Camera could not start", 0);
                }
            }, handler);
        } catch (Exception e) {
            listener.onCameraState("error", facingName(), "Camera could not start", 0);
        }
    }

    /**
     * Rebuilds the repeating request from the current flags. The torch is used only on the back
     * camera; otherwise the flash is explicitly turned off. It runs when the session is configured
     * and after each setFlash.
     */
    private void applyPreviewRequest() {
        if (device == null || session == null || previewBuilder == null) return;
        try {
            previewBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            previewBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
            if (flashOn && flashAvailable && !front) previewBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
            else previewBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
            Range<Integer> range = chooseFpsRange();
            if (range != null) previewBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, range);
            session.setRepeatingRequest(previewBuilder.build(), null, handler);
        } catch (Exception ignored) {
        }
    }

    /**
     * Picks the range with the highest upper bound not above 30, breaking ties by the lowest lower
     * bound. For example, with [7,60], [15,30] and [30,30], the 60 range is skipped and [15,30]
     * beats [30,30]. Returns null when the device lists no ranges.
     */
    private Range<Integer> chooseFpsRange() {
        try {
            Range<Integer>[] ranges = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
            if (ranges == null) return null;
            Range<Integer> best = null;
            for (Range<Integer> r : ranges) {
                if (r.getUpper() > 30) continue;
                if (best == null || r.getUpper() > best.getUpper() || (r.getUpper().equals(best.getUpper()) && r.getLower() < best.getLower())) best = r;
            }
            return best;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The target is the view's long side over its short side, compared with the width/height of
     * each listed size. The score weights ratio mismatch twice, plus distance from width 1440 over
     * 4000, plus 0.5 for widths below 960. For a 1080x2340 view (target 2.167), 1280x720 scores
     * 0.818 and beats 1920x1080 at 0.898. Sizes over 1920 on either side are skipped; the method
     * falls back to sizes[0], or to 1280x720 when nothing is listed.
     */
    private Size choosePreviewSize(Size[] sizes) {
        if (sizes == null || sizes.length == 0) return new Size(1280, 720);
        double target = 16d / 9d;
        if (viewWidth > 0 && viewHeight > 0) target = Math.max((double) viewWidth / viewHeight, (double) viewHeight / viewWidth);
        Size best = null;
        double bestScore = Double.MAX_VALUE;
        for (Size s : sizes) {
            if (s.getWidth() > 1920 || s.getHeight() > 1920) continue;
            double ratio = (double) s.getWidth() / s.getHeight();
            double score = Math.abs(ratio - target) * 2 + Math.abs(s.getWidth() - 1440) / 4000.0;
            if (s.getWidth() < 960) score += 0.5;
            if (score < bestScore) {
                bestScore = score;
                best = s;
            }
        }
        return best == null ? sizes[0] : best;
    }

    /**
     * Scores like the preview: it matches the preview ratio and prefers widths near 1920, skipping
     * widths over 2560. With no JPEG sizes it reuses the preview size.
     */
    private Size chooseCaptureSize(Size[] sizes, Size preview) {
        if (sizes == null || sizes.length == 0) return preview;
        double target = (double) preview.getWidth() / preview.getHeight();
        Size best = null;
        double bestScore = Double.MAX_VALUE;
        for (Size s : sizes) {
            if (s.getWidth() > 2560) continue;
            double ratio = (double) s.getWidth() / s.getHeight();
            double score = Math.abs(ratio - target) * 2 + Math.abs(s.getWidth() - 1920) / 4000.0;
            if (score < bestScore) {
                bestScore = score;
                best = s;
            }
        }
        return best == null ? sizes[0] : best;
    }

    /**
     * Runs on the camera thread. It copies the JPEG bytes, decodes them, applies rotation and
     * front mirroring, caps the long side at 1440, re-encodes at quality 88 and stores the data
     * URL. The image is closed in finally so the reader's two slots are freed even on failure.
     */
    private final ImageReader.OnImageAvailableListener imageListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            Image image = null;
            try {
                image = reader.acquireLatestImage();
                if (image == null) return;
                ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                byte[] bytes = new byte[buffer.remaining()];
                buffer.get(bytes);
                Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                if (bmp == null) {
                    listener.onCaptureReady(false, "Capture failed");
                    return;
                }
                int rotation = jpegRotation();
                Matrix matrix = new Matrix();
                if (rotation != 0) matrix.postRotate(rotation);
                // The mirror is applied after the rotation, so it flips the upright picture left
                // to right, matching the mirrored front preview.
                if (front) matrix.postScale(-1, 1);
                Bitmap rotated = bmp;
                if (rotation != 0 || front) {
                    rotated = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
                }
                // The source is recycled only when createBitmap actually produced a new bitmap.
                if (rotated != bmp) bmp.recycle();
                int max = 1440;
                // For example, a 1080x1920 result gives scale 0.75 and becomes 810x1440.
                if (Math.max(rotated.getWidth(), rotated.getHeight()) > max) {
                    float scale = (float) max / Math.max(rotated.getWidth(), rotated.getHeight());
                    Bitmap smaller = Bitmap.createScaledBitmap(rotated, Math.round(rotated.getWidth() * scale), Math.round(rotated.getHeight() * scale), true);
                    if (smaller != rotated) rotated.recycle();
                    rotated = smaller;
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                rotated.compress(Bitmap.CompressFormat.JPEG, 88, out);
                rotated.recycle();
                lastCaptureDataUrl.set("data:image/jpeg;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP));
                listener.onCaptureReady(true, "");
            } catch (Exception e) {
                listener.onCaptureReady(false, "Capture failed");
            } finally {
                if (image != null) image.close();
            }
        }
    };

    /**
     * Combines the sensor orientation with the display rotation: added for the front camera and
     * subtracted for the back. For example, sensor 90 at ROTATION_0 on the back camera gives 90;
     * at ROTATION_90 it gives 0. A front sensor at 270 with ROTATION_90 gives 0.
     */
    private int jpegRotation() {
        int d = 0;
        switch (displayRotation) {
            case Surface.ROTATION_90: d = 90; break;
            case Surface.ROTATION_180: d = 180; break;
            case Surface.ROTATION_270: d = 270; break;
        }
        if (front) return (sensorOrientation + d) % 360;
        return (sensorOrientation - d + 360) % 360;
    }

    /**
     * Each close is in its own try, so one failure does not leave the rest open. It does nothing
     * when nothing is open, and it does not touch wanted, so a later open can still follow.
     */
    private void closeCamera() {
        ready = false;
        try {
            if (session != null) {
                session.close();
                session = null;
            }
        } catch (Exception ignored) {
        }
        try {
            if (device != null) {
                device.close();
                device = null;
            }
        } catch (Exception ignored) {
        }
        try {
            if (imageReader != null) {
                imageReader.close();
                imageReader = null;
            }
        } catch (Exception ignored) {
        }
        previewBuilder = null;
    }

    /**
     * Posted to the view thread because setTransform is a view call. Rotation and size are read
     * when it runs. For 90 or 270, it fills the view with the swapped buffer, scales to cover and
     * rotates by 90*(rotation-2), that is -90 for ROTATION_90 and +90 for ROTATION_270. Otherwise
     * it stretches one axis to correct the ratio. A 1080x2340 view (0.462) with 1280x720 (inverted
     * to 0.5625) gives sx ≈ 1.22, cropping the sides.
     */
    private void configureTransform() {
        if (viewWidth <= 0 || viewHeight <= 0 || previewSize == null) return;
        textureView.post(new Runnable() {
            @Override
            public void run() {
                int rotation = displayRotation;
                Matrix matrix = new Matrix();
                RectF viewRect = new RectF(0, 0, viewWidth, viewHeight);
                float cx = viewRect.centerX();
                float cy = viewRect.centerY();
                if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
                    RectF bufferRect = new RectF(0, 0, previewSize.getHeight(), previewSize.getWidth());
                    bufferRect.offset(cx - bufferRect.centerX(), cy - bufferRect.centerY());
                    matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
                    float scale = Math.max((float) viewHeight / previewSize.getHeight(), (float) viewWidth / previewSize.getWidth());
                    matrix.postScale(scale, scale, cx, cy);
                    matrix.postRotate(90 * (rotation - 2), cx, cy);
                } else {
                    float bufferRatio = (float) previewSize.getWidth() / previewSize.getHeight();
                    float viewRatio = (float) viewWidth / viewHeight;
                    if (viewRatio < 1f) bufferRatio = 1f / bufferRatio;
                    float sx = 1f;
                    float sy = 1f;
                    if (bufferRatio > viewRatio) sx = bufferRatio / viewRatio;
                    else sy = viewRatio / bufferRatio;
                    if (rotation == Surface.ROTATION_180) matrix.postRotate(180, cx, cy);
                    matrix.postScale(sx, sy, cx, cy);
                }
                // The front preview is mirrored last, after rotation and scaling.
                if (front) matrix.postScale(-1f, 1f, cx, cy);
                textureView.setTransform(matrix);
            }
        });
    }

    private static int clamp(int v, int min, int max) {
        return Math.max(min, Math.min(max, v));
    }

    /**
     * Records the view size used by choosePreviewSize and the transform. It then calls start
     * again, because an earlier openIfNeeded returned while no surface existed.
     */
    @Override public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        surfaceAvailable = true;
        viewWidth = width;
        viewHeight = height;
        configureTransform();
        if (wanted && resumed) start();
    }

    /**
     * Only the transform follows a resize; the session keeps its current preview size until the
     * next open.
     */
    @Override public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        viewWidth = width;
        viewHeight = height;
        configureTransform();
    }

    /**
     * Returning true lets the view release the SurfaceTexture. wanted is left set, so a new
     * surface reopens the camera.
     */
    @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        surfaceAvailable = false;
        ready = false;
        if (handler != null) handler.post(new Runnable() {
            @Override public void run() { closeCamera(); }
        });
        return true;
    }

    /**
     * The first frame after a session exists is the "ready" signal. Later frames skip this until
     * something clears ready. elapsed is 0 if no start time was recorded.
     */
    @Override public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        if (!ready && device != null && session != null) {
            ready = true;
            long elapsed = startRequestedAt > 0 ? System.currentTimeMillis() - startRequestedAt : 0;
            listener.onCameraState("ready", facingName(), "", elapsed);
        }
    }
}
