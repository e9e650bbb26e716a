/*
 * Stand-in for a phone's back camera, behind CameraX (androidx.camera, the real library): Robolectric
 * has no camera that gives pixels (its ImageReader holds none). CameraX reaches its cameras through
 * the CameraFactory of its configuration; config() hands CameraX this camera in place of Camera2's,
 * with the stream sizes it offers and the defaults of the use cases, so an app's path from
 * ProcessCameraProvider to bindToLifecycle and the use cases is CameraX's own.
 *
 * The camera faces back, its sensor is mounted at 90 degrees (as on phones) and every stream is
 * 640x480. While use cases are attached it is open and, every 33 ms of the main looper's clock,
 * sends a frame to the surfaces of the active use cases' repeating request: a YUV_420_888 picture
 * of plain grey, its chroma interleaved with a pixel stride of 2 as most phones give it. A still
 * capture request gets a JPEG of a plain picture with the EXIF a camera writes: make, model,
 * aperture, focal lengths and the orientation the request asks for. The frames and photos reach
 * the use cases through this camera's image readers, which CameraX takes from the use cases'
 * ImageReaderProxyProvider option. Nothing is drawn on a preview surface.
 */
package standin;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Range;
import android.util.Size;
import android.view.Surface;

import androidx.camera.core.CameraIdentifier;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.CameraState;
import androidx.camera.core.CameraXConfig;
import androidx.camera.core.DynamicRange;
import androidx.camera.core.ExposureState;
import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.UseCase;
import androidx.camera.core.ZoomState;
import androidx.camera.core.concurrent.CameraCoordinator;
import androidx.camera.core.impl.AttachedSurfaceInfo;
import androidx.camera.core.impl.CameraCaptureCallback;
import androidx.camera.core.impl.CameraCaptureResult;
import androidx.camera.core.impl.CameraControlInternal;
import androidx.camera.core.impl.CameraDeviceSurfaceManager;
import androidx.camera.core.impl.CameraFactory;
import androidx.camera.core.impl.CameraInfoInternal;
import androidx.camera.core.impl.CameraInternal;
import androidx.camera.core.impl.CaptureConfig;
import androidx.camera.core.impl.Config;
import androidx.camera.core.impl.ConstantObservable;
import androidx.camera.core.impl.DeferrableSurface;
import androidx.camera.core.impl.EncoderProfilesProvider;
import androidx.camera.core.impl.ForwardingCameraControl;
import androidx.camera.core.impl.ImageAnalysisConfig;
import androidx.camera.core.impl.ImageCaptureConfig;
import androidx.camera.core.impl.ImageReaderProxy;
import androidx.camera.core.impl.MutableOptionsBundle;
import androidx.camera.core.impl.MutableStateObservable;
import androidx.camera.core.impl.Observable;
import androidx.camera.core.impl.OptionsBundle;
import androidx.camera.core.impl.Quirks;
import androidx.camera.core.impl.SessionConfig;
import androidx.camera.core.impl.StreamSpec;
import androidx.camera.core.impl.SurfaceConfig;
import androidx.camera.core.impl.SurfaceStreamSpecQueryResult;
import androidx.camera.core.impl.TagBundle;
import androidx.camera.core.impl.Timebase;
import androidx.camera.core.impl.UseCaseConfig;
import androidx.camera.core.impl.UseCaseConfigFactory;
import androidx.camera.core.impl.utils.CameraOrientationUtil;
import androidx.camera.core.impl.utils.ExifData;
import androidx.camera.core.impl.utils.futures.Futures;
import androidx.exifinterface.media.ExifInterface;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

/**
 * Plays CameraX's only camera: attaching use cases opens it and starts a frame loop on the main
 * looper, which hands grey YUV frames to the readers behind the active use cases' repeating
 * surfaces, while still captures are answered at once through the control with a JPEG carrying the
 * EXIF tags that jpeg() writes.
 */
public final class PhoneCamera implements CameraInternal {
    public static final String ID = "0";
    public static final Size SIZE = new Size(640, 480);
    public static final int SENSOR_DEGREES = 90;
    public static final long FRAME_MS = 33;
    public static final String MAKE = "Stand-in";
    public static final String MODEL = "Phone camera";

    /** Every image reader of this camera, by the surface it is written through. */
    private final Map<Surface, Reader> readers = new ConcurrentHashMap<>();

    private final Info info = new Info();
    private final CameraControlInternal control = new Control();
    private final MutableStateObservable<State> state = MutableStateObservable.withInitialState(State.CLOSED);
    private final Set<UseCase> attached = Collections.synchronizedSet(new LinkedHashSet<>());
    private final Set<UseCase> active = Collections.synchronizedSet(new LinkedHashSet<>());
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable frame = this::sendFrame;
    private volatile boolean open;

    /** CameraX's configuration with this camera as the phone's only one. */
    public static CameraXConfig config() {
        PhoneCamera camera = new PhoneCamera();
        return new CameraXConfig.Builder()
                .setCameraFactoryProvider((context, threadConfig, limiter, openRetryMs, cameraXConfig, calculator)
                        -> camera.new Factory())
                .setDeviceSurfaceManagerProvider((context, cameraManager, cameraIds) -> new SurfaceManager())
                .setUseCaseConfigFactoryProvider(context -> camera.new Defaults())
                .build();
    }

    @Override
    public void open() {
        open = true;
        state.setState(State.OPEN);
        info.cameraState.postValue(CameraState.create(CameraState.Type.OPEN));
        main.removeCallbacks(frame);
        main.postDelayed(frame, FRAME_MS);
    }

    @Override
    public void close() {
        open = false;
        main.removeCallbacks(frame);
        state.setState(State.CLOSED);
        info.cameraState.postValue(CameraState.create(CameraState.Type.CLOSED));
    }

    @Override
    public ListenableFuture<Void> release() {
        close();
        return Futures.immediateFuture(null);
    }

    @Override
    public Observable<State> getCameraState() {
        return state;
    }

    @Override
    public void attachUseCases(Collection<UseCase> useCases) {
        attached.addAll(useCases);
        if (!open && !attached.isEmpty()) {
            open();
        }
        for (UseCase useCase : useCases) {
            useCase.onSessionStart();
        }
    }

    @Override
    public void detachUseCases(Collection<UseCase> useCases) {
        for (UseCase useCase : useCases) {
            useCase.onSessionStop();
        }
        attached.removeAll(useCases);
        active.removeAll(useCases);
        if (open && attached.isEmpty()) {
            close();
        }
    }

    @Override
    public void onUseCaseActive(UseCase useCase) {
        active.add(useCase);
    }

    @Override
    public void onUseCaseInactive(UseCase useCase) {
        active.remove(useCase);
    }

    @Override
    public void onUseCaseUpdated(UseCase useCase) {
        // each frame goes to the surfaces the use case holds at that time
    }

    @Override
    public void onUseCaseReset(UseCase useCase) {
        // each frame goes to the surfaces the use case holds at that time
    }

    @Override
    public CameraControlInternal getCameraControlInternal() {
        return control;
    }

    @Override
    public CameraInfoInternal getCameraInfoInternal() {
        return info;
    }

    private void sendFrame() {
        if (!open) {
            return;
        }
        long timestamp = SystemClock.uptimeMillis() * 1_000_000L;
        List<UseCase> streaming;
        synchronized (active) {
            streaming = new ArrayList<>(active);
        }
        for (UseCase useCase : streaming) {
            if (!attached.contains(useCase)) {
                continue;
            }
            for (Reader reader : readers(useCase.getSessionConfig().getRepeatingCaptureConfig().getSurfaces())) {
                reader.offer(new Picture(ImageFormat.YUV_420_888, yuvPlanes(), timestamp));
            }
        }
        for (Map.Entry<CameraCaptureCallback, Executor> session : info.sessionCallbacks.entrySet()) {
            session.getValue().execute(() -> session.getKey().onCaptureCompleted(
                    CaptureConfig.DEFAULT_ID, CameraCaptureResult.EmptyCameraCaptureResult.create()));
        }
        main.postDelayed(frame, FRAME_MS);
    }

    private List<Void> capture(List<CaptureConfig> requests) {
        List<Void> done = new ArrayList<>();
        for (CaptureConfig request : requests) {
            for (CameraCaptureCallback callback : request.getCameraCaptureCallbacks()) {
                callback.onCaptureStarted(request.getId());
            }
            int rotation = request.getImplementationOptions().retrieveOption(CaptureConfig.OPTION_ROTATION, 0);
            byte[] jpeg = jpeg(rotation);
            for (Reader reader : readers(request.getSurfaces())) {
                reader.offer(new Picture(ImageFormat.JPEG,
                        new Plane[] {new Plane(ByteBuffer.wrap(jpeg), 0, 0)}, SystemClock.uptimeMillis() * 1_000_000L));
            }
            for (CameraCaptureCallback callback : request.getCameraCaptureCallbacks()) {
                callback.onCaptureCompleted(request.getId(), CameraCaptureResult.EmptyCameraCaptureResult.create());
            }
            done.add(null);
        }
        return done;
    }

    private List<Reader> readers(List<DeferrableSurface> surfaces) {
        List<Reader> found = new ArrayList<>();
        for (DeferrableSurface surface : surfaces) {
            ListenableFuture<Surface> future = surface.getSurface();
            try {
                Reader reader = future.isDone() ? readers.get(future.get()) : null;
                if (reader != null) {
                    found.add(reader);
                }
            } catch (Exception e) {
                // a surface that was closed gets no frame
            }
        }
        return found;
    }

    /** A grey frame: Y plane of 128, then V and U interleaved (V first), each plane of pixel stride 2. */
    private static Plane[] yuvPlanes() {
        int width = SIZE.getWidth();
        int height = SIZE.getHeight();
        byte[] luma = new byte[width * height];
        byte[] chroma = new byte[width * height / 2];
        Arrays.fill(luma, (byte) 128);
        Arrays.fill(chroma, (byte) 128);
        int chromaLength = width * (height / 2 - 1) + width - 1;
        return new Plane[] {
                new Plane(ByteBuffer.wrap(luma), width, 1),
                new Plane(ByteBuffer.wrap(chroma, 1, chromaLength).slice(), width, 2),
                new Plane(ByteBuffer.wrap(chroma, 0, chromaLength).slice(), width, 2)};
    }

    /** A photo as the camera's JPEG encoder gives it, with the EXIF a camera writes. */
    private static byte[] jpeg(int rotationDegrees) {
        Bitmap picture = Bitmap.createBitmap(SIZE.getWidth(), SIZE.getHeight(), Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xFF808080);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 95, out);
        try {
            File file = File.createTempFile("phone-camera", ".jpg");
            try {
                Files.write(file.toPath(), out.toByteArray());
                ExifInterface exif = new ExifInterface(file);
                exif.setAttribute(ExifInterface.TAG_MAKE, MAKE);
                exif.setAttribute(ExifInterface.TAG_MODEL, MODEL);
                exif.setAttribute(ExifInterface.TAG_APERTURE_VALUE, "169/100");
                exif.setAttribute(ExifInterface.TAG_FOCAL_LENGTH, "47/10");
                exif.setAttribute(ExifInterface.TAG_FOCAL_LENGTH_IN_35MM_FILM, "26");
                exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(exifOrientation(rotationDegrees)));
                exif.saveAttributes();
                return Files.readAllBytes(file.toPath());
            } finally {
                file.delete();
            }
        } catch (IOException e) {
            throw new IllegalStateException("The camera could not encode its photo", e);
        }
    }

    private static int exifOrientation(int rotationDegrees) {
        switch (rotationDegrees) {
            case 90:
                return ExifInterface.ORIENTATION_ROTATE_90;
            case 180:
                return ExifInterface.ORIENTATION_ROTATE_180;
            case 270:
                return ExifInterface.ORIENTATION_ROTATE_270;
            default:
                return ExifInterface.ORIENTATION_NORMAL;
        }
    }

    /** What CameraX asks of the camera: lens, sensor, sizes and formats, and its state. */
    private final class Info implements CameraInfoInternal {
        final MutableLiveData<CameraState> cameraState = new MutableLiveData<>(CameraState.create(CameraState.Type.CLOSED));
        final Map<CameraCaptureCallback, Executor> sessionCallbacks = new ConcurrentHashMap<>();

        @Override public String getCameraId() { return ID; }
        @Override public int getLensFacing() { return CameraSelector.LENS_FACING_BACK; }
        @Override public int getSensorRotationDegrees() { return getSensorRotationDegrees(Surface.ROTATION_0); }

        @Override
        public int getSensorRotationDegrees(int relativeRotation) {
            return CameraOrientationUtil.getRelativeImageRotation(
                    CameraOrientationUtil.surfaceRotationToDegrees(relativeRotation), SENSOR_DEGREES, true);
        }

        /** What this camera tells of itself is this info: it has no Camera2 characteristics. */
        @Override public Object getCameraCharacteristics() { return this; }
        @Override public Object getPhysicalCameraCharacteristics(String physicalCameraId) { return null; }

        @Override
        public void addSessionCaptureCallback(Executor executor, CameraCaptureCallback callback) {
            sessionCallbacks.put(callback, executor);
        }

        @Override
        public void removeSessionCaptureCallback(CameraCaptureCallback callback) {
            sessionCallbacks.remove(callback);
        }

        @Override public Quirks getCameraQuirks() { return new Quirks(Collections.emptyList()); }
        @Override public EncoderProfilesProvider getEncoderProfilesProvider() { return EncoderProfilesProvider.EMPTY; }
        @Override public Timebase getTimebase() { return Timebase.UPTIME; }

        @Override
        public Set<Integer> getSupportedOutputFormats() {
            return Set.of(ImageFormat.YUV_420_888, ImageFormat.JPEG, ImageFormat.PRIVATE);
        }

        @Override public List<Size> getSupportedResolutions(int format) { return List.of(SIZE); }
        @Override public List<Size> getSupportedHighResolutions(int format) { return List.of(); }
        @Override public Set<DynamicRange> getSupportedDynamicRanges() { return Set.of(DynamicRange.SDR); }
        @Override public boolean isHighSpeedSupported() { return false; }
        @Override public Set<Range<Integer>> getSupportedHighSpeedFrameRateRanges() { return Set.of(); }
        @Override public Set<Range<Integer>> getSupportedHighSpeedFrameRateRangesFor(Size size) { return Set.of(); }
        @Override public List<Size> getSupportedHighSpeedResolutions() { return List.of(); }
        @Override public List<Size> getSupportedHighSpeedResolutionsFor(Range<Integer> fpsRange) { return List.of(); }
        @Override public Rect getSensorRect() { return new Rect(0, 0, SIZE.getWidth(), SIZE.getHeight()); }
        @Override public boolean isPreviewStabilizationSupported() { return false; }
        @Override public boolean isVideoStabilizationSupported() { return false; }
        @Override public boolean hasFlashUnit() { return false; }
        @Override public LiveData<Integer> getTorchState() { return new MutableLiveData<>(0); }

        @Override
        public LiveData<ZoomState> getZoomState() {
            // Asking for zoom throws here, unlike CameraX's Camera2 camera info, which returns
            // live data of the zoom state, so code that reads zoom fails with this camera.
            throw new UnsupportedOperationException("The stand-in camera has no zoom");
        }

        @Override
        public ExposureState getExposureState() {
            // Asking for exposure throws here, unlike CameraX's Camera2 camera info, which returns
            // the camera's exposure state.
            throw new UnsupportedOperationException("The stand-in camera has no exposure control");
        }

        @Override public LiveData<CameraState> getCameraState() { return cameraState; }
        @Override public String getImplementationType() { return "stand-in"; }
    }

    /** Takes still captures; the rest (flash, zoom, focus) is CameraX's empty control. */
    private final class Control extends ForwardingCameraControl {
        Control() {
            super(CameraControlInternal.DEFAULT_EMPTY_INSTANCE);
        }

        @Override
        public ListenableFuture<List<Void>> submitStillCaptureRequests(
                List<CaptureConfig> captureConfigs, int captureMode, int flashType) {
            // The photos are made and delivered before this returns, so the future is already
            // done, unlike CameraX's Camera2 control, whose future completes only after the
            // capture result arrives.
            return Futures.immediateFuture(capture(captureConfigs));
        }
    }

    /** The phone's cameras: this one. */
    private final class Factory implements CameraFactory {
        private final Coordinator coordinator = new Coordinator();

        @Override
        public CameraInternal getCamera(String cameraId) {
            if (!ID.equals(cameraId)) {
                throw new IllegalArgumentException("No camera " + cameraId);
            }
            return PhoneCamera.this;
        }

        @Override public Set<String> getAvailableCameraIds() { return Set.of(ID); }
        @Override public CameraCoordinator getCameraCoordinator() { return coordinator; }
        /**
         * Gives null here, where CameraX's Camera2 factory returns its camera manager.
         */
        @Override public Object getCameraManager() { return null; }

        @Override
        public Observable<List<CameraIdentifier>> getCameraPresenceSource() {
            return ConstantObservable.withValue(List.of(CameraIdentifier.create(ID)));
        }

        @Override
        public void onCameraIdsUpdated(List<String> cameraIds) {
            // the phone's camera stays
        }
    }

    /** One camera at a time: no concurrent cameras. */
    private static final class Coordinator implements CameraCoordinator {
        private int mode = CAMERA_OPERATING_MODE_UNSPECIFIED;
        private List<CameraInfo> activeInfos = List.of();

        @Override public List<List<CameraSelector>> getConcurrentCameraSelectors() { return List.of(); }
        @Override public List<CameraInfo> getActiveConcurrentCameraInfos() { return activeInfos; }
        @Override public void setActiveConcurrentCameraInfos(List<CameraInfo> cameraInfos) { activeInfos = cameraInfos; }
        @Override public String getPairedConcurrentCameraId(String cameraId) { return null; }
        @Override public int getCameraOperatingMode() { return mode; }
        @Override public void setCameraOperatingMode(int cameraOperatingMode) { mode = cameraOperatingMode; }
        @Override public void addListener(ConcurrentCameraModeListener listener) { }
        @Override public void removeListener(ConcurrentCameraModeListener listener) { }
        @Override public void shutdown() { }
        @Override public void onCamerasUpdated(List<String> cameraIds) { }
    }

    /** Gives each use case the first of the sizes CameraX sorted for it (the camera has one). */
    private static final class SurfaceManager implements CameraDeviceSurfaceManager {
        @Override
        public void onCamerasUpdated(List<String> cameraIds) {
            // the phone's camera stays
        }

        @Override
        public SurfaceConfig transformSurfaceConfig(int cameraMode, String cameraId, int imageFormat, Size size,
                androidx.camera.core.impl.StreamUseCase streamUseCase) {
            SurfaceConfig.ConfigType type = imageFormat == ImageFormat.JPEG ? SurfaceConfig.ConfigType.JPEG
                    : imageFormat == ImageFormat.YUV_420_888 ? SurfaceConfig.ConfigType.YUV : SurfaceConfig.ConfigType.PRIV;
            return SurfaceConfig.create(type, SurfaceConfig.ConfigSize.VGA);
        }

        @Override
        public SurfaceStreamSpecQueryResult getSuggestedStreamSpecs(int cameraMode, String cameraId,
                List<AttachedSurfaceInfo> existingSurfaces, Map<UseCaseConfig<?>, List<Size>> newUseCaseConfigsSupportedSizeMap,
                boolean isPreviewStabilizationOn, boolean hasVideoCapture, boolean isFeatureComboInvocation,
                boolean findMaxSupportedFrameRate) {
            Map<UseCaseConfig<?>, StreamSpec> specs = new HashMap<>();
            for (Map.Entry<UseCaseConfig<?>, List<Size>> useCase : newUseCaseConfigsSupportedSizeMap.entrySet()) {
                specs.put(useCase.getKey(), StreamSpec.builder(useCase.getValue().get(0)).build());
            }
            Map<AttachedSurfaceInfo, StreamSpec> attachedSpecs = new HashMap<>();
            for (AttachedSurfaceInfo surface : existingSurfaces) {
                attachedSpecs.put(surface, StreamSpec.builder(surface.getSize()).build());
            }
            return new SurfaceStreamSpecQueryResult(specs, attachedSpecs, Integer.MAX_VALUE);
        }
    }

    /** The use cases' defaults: this camera's image readers for analysis and capture. */
    private final class Defaults implements UseCaseConfigFactory {
        @Override
        public Config getConfig(CaptureType captureType, int captureMode) {
            MutableOptionsBundle config = MutableOptionsBundle.create();
            config.insertOption(UseCaseConfig.OPTION_DEFAULT_SESSION_CONFIG, SessionConfig.defaultEmptySessionConfig());
            config.insertOption(UseCaseConfig.OPTION_DEFAULT_CAPTURE_CONFIG, CaptureConfig.defaultEmptyCaptureConfig());
            config.insertOption(UseCaseConfig.OPTION_SESSION_CONFIG_UNPACKER, (resolution, useCaseConfig, builder) -> { });
            config.insertOption(UseCaseConfig.OPTION_CAPTURE_CONFIG_UNPACKER, (useCaseConfig, builder) -> { });
            if (captureType == CaptureType.IMAGE_ANALYSIS) {
                config.insertOption(ImageAnalysisConfig.OPTION_IMAGE_READER_PROXY_PROVIDER, Reader::new);
            } else if (captureType == CaptureType.IMAGE_CAPTURE) {
                config.insertOption(ImageCaptureConfig.OPTION_IMAGE_READER_PROXY_PROVIDER, Reader::new);
            }
            return OptionsBundle.from(config);
        }
    }

    /** An image reader the camera writes through its surface; it holds maxImages images at most. */
    private final class Reader implements ImageReaderProxy {
        private final int width;
        private final int height;
        private final int format;
        private final int maxImages;
        private final Surface surface = new Surface(new SurfaceTexture(false));
        private final ArrayDeque<Picture> queued = new ArrayDeque<>();
        private int acquired;
        private OnImageAvailableListener listener;
        private Executor executor;

        Reader(int width, int height, int format, int maxImages, long usage) {
            this.width = width;
            this.height = height;
            this.format = format;
            this.maxImages = maxImages;
            readers.put(surface, this);
        }

        /** Takes an image from the camera; it is lost when no one listens or every buffer is in use. */
        void offer(Picture picture) {
            OnImageAvailableListener toCall;
            Executor on;
            synchronized (this) {
                // A frame that arrives while no listener is set is dropped, unlike Android's
                // ImageReader, which keeps it queued so that a later acquire can still get it.
                if (listener == null || queued.size() + acquired >= maxImages) {
                    return;
                }
                picture.reader = this;
                queued.add(picture);
                toCall = listener;
                on = executor;
            }
            on.execute(() -> toCall.onImageAvailable(this));
        }

        synchronized void release(Picture picture) {
            acquired--;
        }

        @Override
        public synchronized ImageProxy acquireLatestImage() {
            while (queued.size() > 1) {
                queued.removeFirst();
            }
            return acquireNextImage();
        }

        @Override
        public synchronized ImageProxy acquireNextImage() {
            Picture picture = queued.poll();
            if (picture != null) {
                acquired++;
            }
            return picture;
        }

        @Override
        public synchronized void close() {
            readers.remove(surface);
            queued.clear();
            listener = null;
        }

        @Override public int getHeight() { return height; }
        @Override public int getWidth() { return width; }
        @Override public int getImageFormat() { return format; }
        @Override public int getMaxImages() { return maxImages; }
        @Override public Surface getSurface() { return surface; }

        @Override
        public synchronized void setOnImageAvailableListener(OnImageAvailableListener listener, Executor executor) {
            this.listener = listener;
            this.executor = executor;
        }

        @Override
        public synchronized void clearOnImageAvailableListener() {
            listener = null;
        }
    }

    /** One frame or photo, as the reader hands it out. */
    private static final class Picture implements ImageProxy, ImageInfo {
        private final int format;
        private final Plane[] planes;
        private final long timestamp;
        private Rect cropRect = new Rect(0, 0, SIZE.getWidth(), SIZE.getHeight());
        private Reader reader;
        private boolean closed;

        Picture(int format, Plane[] planes, long timestamp) {
            this.format = format;
            this.planes = planes;
            this.timestamp = timestamp;
        }

        @Override
        public synchronized void close() {
            if (!closed) {
                closed = true;
                reader.release(this);
            }
        }

        @Override public Rect getCropRect() { return cropRect; }
        @Override public void setCropRect(Rect rect) { cropRect = rect != null ? rect : cropRect; }
        @Override public int getFormat() { return format; }
        @Override public int getHeight() { return SIZE.getHeight(); }
        @Override public int getWidth() { return SIZE.getWidth(); }
        @Override public PlaneProxy[] getPlanes() { return planes; }
        @Override public ImageInfo getImageInfo() { return this; }
        /**
         * Always null here, unlike the image proxies of a real camera frame, which wrap the
         * android.media.Image it came from, so code that needs pixels must read getPlanes().
         */
        @Override public android.media.Image getImage() { return null; }
        @Override public TagBundle getTagBundle() { return TagBundle.emptyBundle(); }
        @Override public long getTimestamp() { return timestamp; }
        @Override public int getRotationDegrees() { return 0; }
        @Override public void populateExifData(ExifData.Builder exifBuilder) { }
    }

    private static final class Plane implements ImageProxy.PlaneProxy {
        private final ByteBuffer buffer;
        private final int rowStride;
        private final int pixelStride;

        Plane(ByteBuffer buffer, int rowStride, int pixelStride) {
            this.buffer = buffer;
            this.rowStride = rowStride;
            this.pixelStride = pixelStride;
        }

        @Override public int getRowStride() { return rowStride; }
        @Override public int getPixelStride() { return pixelStride; }
        @Override public ByteBuffer getBuffer() { return buffer; }
    }
}
