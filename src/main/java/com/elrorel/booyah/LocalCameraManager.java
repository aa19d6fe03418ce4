/*
 * Wraps the Android camera API for the app's local video capture, doing all camera work on the
 * Looper passed to the constructor. The public commands setCamera, startCamera, stopCamera,
 * stopPreview, toggleCamera and resetCamera post messages, and handleMessage runs them as taskSet,
 * taskStart and taskStop, so opening, configuring and releasing happen one after another on that
 * thread. Initialisation keeps at most two cameras, fills a front/back LocalCamera table, and
 * picks a preview size and FPS range for each, caching them in DataCache. Preview frames arrive in
 * onPreviewFrame through two reused callback buffers. Unless the draw mode is JAVA, a frame goes
 * to the native processLocalCameraFrame with an angle and flip, and it is then offered to
 * MediaBroker.sendLocalFrame, which returns the buffer to the camera or holds it for
 * releaseLocalFrame.
 */
package com.elrorel.booyah;

import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.CameraProfile;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.widget.Toast;

import com.elrorel.NativeRoundsMibevoClient;
import com.elrorel.booyah.analytics.AnalyticEvent;
import com.elrorel.booyah.analytics.dispatcher.Dispatcher;
import com.elrorel.booyah.application.BooyahApplication;
import com.elrorel.booyah.utils.Logging;
import com.elrorel.skeleton.application.EventBus;
import com.mibevo.LmiDeviceManager.LmiVideoCapturerCapability;
import com.mibevo.LmiDeviceManager.LmiVideoCapturerDeviceInfo;
import com.mibevo.LmiDeviceManager.LmiVideoCapturerInternal;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * As a Handler, its messages run on the given looper's thread. As the preview callback, it
 * receives the frames of the camera that taskStart opens.
 */
public class LocalCameraManager extends Handler implements Camera.PreviewCallback {

    private static String TAG = LocalCameraManager.class.getSimpleName();

    /**
     * Each buffer is width*height*4 bytes, so a 1280x720 preview uses two buffers of 3,686,400
     * bytes each.
     */
    public static final int BUFFERS_NUM_CAPTURER = 2;
    /**
     * Posted on the app bus by the first frame processed while mCameraStarted is false.
     */
    public static class CameraInitializedEvent implements EventBus.Event {}

    /**
     * Codes set by calculateOrientation from the sensor mounting angle: 0 gives UP, 90 gives
     * RIGHT, 180 gives DOWN, and any other angle gives LEFT.
     */
    public static final int ORIENTATION_UP = 0;
    public static final int ORIENTATION_DOWN = 1;
    public static final int ORIENTATION_LEFT = 2;
    public static final int ORIENTATION_RIGHT = 3;

    /**
     * A message carries the constant's ordinal in Message.what, and handleMessage reads it back
     * with values()[what], so only codes sent by this class's own post methods are valid.
     */
    private enum CameraMsgID {
        SET,
        START,
        STOP_PREVIEW,
        STOP,
        TOGGLE,
        RESET,
    }

    private static final int WIDTH_INDEX = 0;
    private static final int HEIGHT_INDEX = 1;

    /**
     * Build.MODEL values that select device-specific stream angles and flips in
     * setStreamProperties and isFrontCameraFlipped.
     */
    private static final String MODEL_NEXUS5X = "Nexus 5X";
    private static final String MODEL_NEXUS6P = "Nexus 6P";
    private static final String MODEL_NEXUS6 = "Nexus 6";
    private static final String MODEL_GALAXY_VIEW = "SM-T670";

    /**
     * Static, so one mode is shared by every instance. It is written by setOrientationMode and
     * read on every processed frame.
     */
    private static CameraOrientation mCameraOrientationMode
            = CameraOrientation.PORTRAIT_MODE;

    private LmiVideoCapturerInternal mVideoCapturerInternal = null;
    /**
     * Lock held only around the one-time setup block in initCamera.
     */
    private Object mCameraSync = new Object();
    /**
     * One [width, height] pair per CameraPosition ordinal, filled by findBestCameraProperties and
     * returned by getBestSize.
     */
    private int mCameraResolution[][] = new int[2][2];
    /**
     * Set once initCamera succeeds. taskStop clears it so the next command runs initialisation
     * again, and onPreviewFrame drops frames while it is false.
     */
    private boolean mInitDone = false;
    private Camera mCamera = null;
    private boolean mCameraFront = true;
    private SurfaceTexture mSurfaceTexture = null;
    /**
     * Set by the first frame processed, cleared right away by stopCamera and again by taskStop on
     * the handler thread.
     */
    private boolean mCameraStarted;
    /**
     * Set when TOGGLE runs. The next frame delivered clears it and posts
     * CameraToggleCompleteEvent.
     */
    private boolean cameraToggleStarted;
    /**
     * Stays empty until enumerateDevices finds at least one front or back camera.
     */
    private LmiVideoCapturerDeviceInfo mDeviceInfoArray[] = new LmiVideoCapturerDeviceInfo[0];
    /**
     * Base rotation in degrees sent with each frame. onPreviewFrame adjusts it for landscape
     * modes.
     */
    private float mStreamAngle = 0;
    private boolean mStreamHorizontalFlip = false;
    /**
     * Indexed by CameraPosition ordinal: FRONT is 0 and BACK is 1.
     */
    private LocalCamera mLocalCameras[] = new LocalCamera[CameraPosition.values().length];
    /**
     * Android camera id to LocalCamera index, one entry per position, filled in initCamera after
     * enumeration. The getters below unbox the result, so they need an id recorded here.
     */
    ConcurrentHashMap<Integer,Integer> mDeviceIdToIndex = new ConcurrentHashMap<Integer,Integer>();

    /**
     * Counts frames dropped since the last one processed in a non-JAVA draw mode.
     */
    private int mMissedPreviewFrameCounter = 0;

    public LocalCameraManager(Looper loop) {
        super(loop);
        mVideoCapturerInternal = new LmiVideoCapturerInternal();
        mCameraStarted = false;
    }

    public boolean isCameraStarted() {
        return mCameraStarted;
    }

    /**
     * Defaults of -1 mean no camera was found at this position. mBestRangeFPS keeps the Camera API
     * units of thousandths of a frame per second.
     */
    final class LocalCamera {
        public LocalCamera() {
            mCameraId = -1;
            mOrientation = -1;
            mCapabilities = null;
            mBestRangeFPS[0] = 0;
            mBestRangeFPS[1] = 0;
        }

        public int mCameraId;
        public int mOrientation;
        public LmiVideoCapturerCapability[] mCapabilities;
        public int[] mBestRangeFPS = new int[2];
    }

    public enum CameraPosition {FRONT, BACK}

    public CameraPosition cameraPosition() {
        return mCameraFront ? CameraPosition.FRONT : CameraPosition.BACK;
    }

    public class BooyahCameraException extends Exception {
        public BooyahCameraException(String text) {
            super(text);
        }
    }

    /**
     * Does the work once and then returns true until taskStop clears mInitDone. Any exception,
     * including the BooyahCameraException thrown for no cameras or missing properties, is logged
     * and returns false. When an activity is current, it also shows the camera-permissions toast
     * and reports a camera_capture_bug event.
     */
    public boolean initCamera() {
        try {
            synchronized (mCameraSync) {
                if (!mInitDone) {

                    // Fresh LocalCamera objects have null capabilities, so every initialisation
                    // runs findBestCameraProperties for each camera again.
                    for (int i = 0; i < CameraPosition.values().length; i++) {
                        mLocalCameras[i] = new LocalCamera();
                    }

                    if (enumerateDevices() <= 0) {
                        throw new BooyahCameraException("initCamera: no cameras found!");
                    }

                    for (int n = 0; n < mLocalCameras.length; n++) {
                        mDeviceIdToIndex.put(mLocalCameras[n].mCameraId,n);
                    }

                    if (!findBestCameraProperties()) {
                        throw new BooyahCameraException("initCamera: was unable to get camera properties");
                    }

                    mInitDone = true;
                }
            }
            return true;
        } catch (Exception e) {
            String errorMessage = "initCamera(): " + e.getClass().getSimpleName() + ": " + e.getMessage();
            Logging.error(TAG, errorMessage);
            final Activity activity = BooyahApplication.getCurrentActivity();
            if (activity != null) {
                Toast.makeText(activity,
                        activity.getString(R.string.b_camera_permissions_toast),
                        Toast.LENGTH_SHORT).show();
                Dispatcher.report(new AnalyticEvent("camera_capture_bug"));
            }
            return false;
        }
    }

    /**
     * Applies the stream properties even when initialisation fails. Only the return value reports
     * the failure.
     */
    boolean taskSet(boolean frontCamera) {
        if (!initCamera()) {
            setStreamProperties(frontCamera);
            return false;
        }
        setStreamProperties(frontCamera);
        return true;
    }

    /**
     * Does nothing if a camera is already open. Otherwise it opens mDeviceID, sets size, FPS
     * range, NV21 format and extra parameters, queues the buffers, attaches the callback, texture
     * and error handler, and only then starts the preview.
     */
    void taskStart(SurfaceTexture surfaceTexture) {

        try {
            if (mCamera == null) {
                // don't reopen the camera too soon after it was released
                long lTimeDiff = MIN_CAMERA_SWAP_DELAY - (System.currentTimeMillis() - mStopTime);
                if(lTimeDiff > 0) {
                    try {
                        Thread.sleep(lTimeDiff);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }

                PowerManager powerManager = (PowerManager)BooyahApplication.context().getSystemService( Context.POWER_SERVICE );

                // With the screen off the camera is not opened, mCamera stays null, and the method
                // returns without starting.
                if( powerManager.isScreenOn() )
                    mCamera = Camera.open(mDeviceID);

                if (mCamera == null) {
                    return;
                }
                // The size and FPS range are looked up for the mDeviceID chosen by the last
                // taskSet.
                int nSize[] = MediaBroker.INSTANCE.getBestSize(mDeviceID);

                Camera.Parameters parameters = mCamera.getParameters();
                int[] bestRangeFPS = getBestRangeFPS(mDeviceID);
                parameters.setPreviewFpsRange(bestRangeFPS[0], bestRangeFPS[1]);
                parameters.setPreviewSize(nSize[WIDTH_INDEX], nSize[HEIGHT_INDEX]);
                parameters.setPreviewFormat(ImageFormat.NV21);
                // This also calls mCamera.setParameters, which commits the size, FPS range and
                // format set above, so mCamera must already be assigned.
                setAdvancedCameraParameters(parameters);

                // With setPreviewCallbackWithBuffer, frames are delivered only into queued
                // buffers, so at most these two frames can be in flight.
                for (int i = 0; i < BUFFERS_NUM_CAPTURER; ++i) {
                    int bytes_per_pixel = 4;
                    ByteBuffer buffer = ByteBuffer.allocate(nSize[WIDTH_INDEX] * nSize[HEIGHT_INDEX] * bytes_per_pixel);
                    mCamera.addCallbackBuffer(buffer.array());
                }

                mCamera.setPreviewCallbackWithBuffer(this);
                mSurfaceTexture = surfaceTexture;
                mCamera.setPreviewTexture(mSurfaceTexture);
                // Any camera error posts a RESET, which stops the camera and reopens it on the
                // same texture.
                mCamera.setErrorCallback(new Camera.ErrorCallback() {
                    @Override
                    public void onError(int i, Camera camera) {
                        resetCamera();
                    }
                });

                mCamera.startPreview();

            }
        } catch (Exception e) {
            String errorMessage = "start() camera\tfailed: " + e.getClass().getSimpleName() + ": " + e.getMessage();
            Logging.error(TAG, errorMessage);
            // A camera that opened but could not be set up is stopped as on STOP, so the next start
            // opens it again.
            taskStop();
        }
    }

    /**
     * Does nothing when no camera is open. The capturer pool is cleared and the callback is
     * detached before release. mStopTime starts the reopen delay that taskStart enforces.
     */
    void taskStop() {

        if (mCamera != null) {
            mVideoCapturerInternal.clearCameraPool();
            mCamera.stopPreview();
            mCamera.setPreviewCallbackWithBuffer(null);
            mCamera.release();
            mCamera = null;
            // Frames queued ahead of STOP may have set it again since stopCamera cleared it.
            mCameraStarted = false;
            mInitDone = false;
            mStopTime = System.currentTimeMillis();
        }
    }

    /**
     * STOP_PREVIEW runs without initialisation, and SET initialises through taskSet. Every other
     * command runs only if initialisation is done or succeeds now, so it is dropped when
     * initCamera fails.
     */
    @Override
    public void handleMessage(Message iMsg) {
        CameraMsgID msgID = CameraMsgID.values()[iMsg.what];

        if (msgID == CameraMsgID.STOP_PREVIEW) {
            taskStopPreview();
        } else if (msgID == CameraMsgID.SET || mInitDone || initCamera()) {
            switch (msgID) {
                case SET:
                    Boolean bOpenFrontCamera = iMsg.getData().getBoolean(Consts.EXTRA_OPEN_FRONT_CAMERA);
                    if (!taskSet(bOpenFrontCamera)) {
                        Logging.warning(TAG, "SET message: taskSet failed");
                    }
                    break;
                case START:
                    SurfaceTexture surfaceTexture = (SurfaceTexture) iMsg.obj;
                    taskStart(surfaceTexture);
                    break;
                case STOP:
                    taskStop();
                    break;
                case TOGGLE:
                    //start a toggle that will swap cameras.
                    cameraToggleStarted = true;
                    // taskStop clears mInitDone, so taskSet initialises again. taskStart then
                    // sleeps about 400 ms because mStopTime was just set.
                    taskStop();
                    taskSet(!mCameraFront);
                    taskStart(mSurfaceTexture);
                    //release the swap lock so another toggle can be started
                    mCameraDuringSwap.set(false);
                    break;
                case RESET:
                    //restart the camera with the current settings
                    taskStop();
                    // The same reopen delay as in TOGGLE applies here, and the texture is the one
                    // given to the last successful start.
                    taskStart(mSurfaceTexture);
                    break;
            }
        } else if (msgID == CameraMsgID.TOGGLE) {
            // The camera could not be initialised: the swap ends here so a later toggle can run.
            mCameraDuringSwap.set(false);
        }
    }

    /**
     * Halts frame delivery but keeps the camera open and configured. Only STOP releases it.
     */
    private void taskStopPreview() {
        if (mCamera != null)
            mCamera.stopPreview();
    }

    /**
     * Reapplies the current front/back choice through a SET message.
     */
    public void setCurrentCamera() {
        setCamera(mCameraFront);
    }

    /**
     * The choice travels in the message Bundle under Consts.EXTRA_OPEN_FRONT_CAMERA.
     */
    public void setCamera(boolean isFrontCamera) {
        Message iMsg = Message.obtain(this, CameraMsgID.SET.ordinal());
        Bundle data = new Bundle();
        data.putBoolean(Consts.EXTRA_OPEN_FRONT_CAMERA, isFrontCamera);
        iMsg.setData(data);
        iMsg.sendToTarget();
    }

    /**
     * The texture rides in Message.obj. taskStart keeps it in mSurfaceTexture only once a camera
     * has opened.
     */
    public void startCamera(SurfaceTexture texture) {
        Message iMsg = Message.obtain(this, CameraMsgID.START.ordinal());
        iMsg.obj = texture;
        iMsg.sendToTarget();
    }

    /**
     * The flag is cleared on the caller's thread so isCameraStarted reads false at once, while the
     * release itself runs later on the handler thread.
     */
    public void stopCamera() {
        mCameraStarted = false;
        Message iMsg = Message.obtain(this, CameraMsgID.STOP.ordinal());
        iMsg.sendToTarget();
    }

    public void stopPreview() {
        Message iMsg = Message.obtain(this, CameraMsgID.STOP_PREVIEW.ordinal());
        iMsg.sendToTarget();
    }

    /**
     * getAndSet lets only one toggle be pending at a time. handleMessage clears the flag after the
     * swap finishes or initialisation fails, and until then this returns false.
     */
    public boolean toggleCamera() {
        // Make sure we can swap cameras
        if (mCameraDuringSwap.getAndSet(true)) {
            return false;
        }
        Message iMsg = Message.obtain(this, CameraMsgID.TOGGLE.ordinal());
        iMsg.sendToTarget();
        return true;
    }

    /**
     * Also posted from the camera error callback set in taskStart.
     */
    public void resetCamera() {
        Message iMsg = Message.obtain(this, CameraMsgID.RESET.ordinal());
        iMsg.sendToTarget();
    }

    /**
     * Returns the Android id enumerated for that position, or -1 when no camera was found there.
     */
    public int getCameraId(boolean isFrontCamera) {
        int nCameraId = 0;

        if (isFrontCamera) {
            nCameraId = mLocalCameras[CameraPosition.FRONT.ordinal()].mCameraId;
        } else {
            nCameraId = mLocalCameras[CameraPosition.BACK.ordinal()].mCameraId;
        }

        return nCameraId;
    }

    public LmiVideoCapturerDeviceInfo[] getDevices() {
        return mDeviceInfoArray;
    }

    public int getNumberOfDevices() {
        return mDeviceInfoArray.length;
    }

    public LmiVideoCapturerInternal getLmiVideoCapturerInternal() {
        return mVideoCapturerInternal;
    }

    /**
     * The id is mapped to a front/back slot through mDeviceIdToIndex.
     */
    public LmiVideoCapturerCapability[] getCapabilities(int nDeviceId) {
        int nIndex = mDeviceIdToIndex.get(nDeviceId);
        return mLocalCameras[nIndex].mCapabilities;
    }

    public int getOrientation(int nDeviceId) {
        int nIndex = mDeviceIdToIndex.get(nDeviceId);
        return mLocalCameras[nIndex].mOrientation;
    }

    public int[] getBestRangeFPS(int nDeviceId) {
        int nIndex = mDeviceIdToIndex.get(nDeviceId);
        return mLocalCameras[nIndex].mBestRangeFPS;
    }

    /**
     * Index 0 or 1 returns that position's pair, and any other index returns the front pair.
     */
    public int[] getBestSize(int nDeviceId) {
        int nIndex = mDeviceIdToIndex.get(nDeviceId);

        if ((nIndex == 0) || (nIndex == 1))
            return mCameraResolution[nIndex];
        else
            return mCameraResolution[0];
    }

    /**
     * True for any id other than the back camera's, so the front camera counts as mirrored.
     */
    public boolean isMirrored(int nDeviceId) {
        return mLocalCameras[CameraPosition.BACK.ordinal()].mCameraId != nDeviceId;
    }

    /**
     * Keeps only front- and back-facing cameras and stops after two. A second camera facing the
     * same way overwrites the first one's slot. With ids 0 back, 1 front and 2 back, the loop
     * stops after id 1, so id 2 is never examined. If none are found, mDeviceInfoArray keeps its
     * old value and 0 is returned.
     */
    private int enumerateDevices() {
        int nNumberOfCameras = Camera.getNumberOfCameras();
        List<LmiVideoCapturerDeviceInfo> listDevInfo = new LinkedList<LmiVideoCapturerDeviceInfo>();

        for (int i = 0; i < nNumberOfCameras; i++) {
            Camera.CameraInfo camInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(i, camInfo);
            if ((camInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) || (camInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK)) {
                String strName = "Cam" + i;
                LmiVideoCapturerDeviceInfo lmiInfo = new LmiVideoCapturerDeviceInfo(strName, Integer.toString(i),
                        strName,
                        camInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? "Front" : "Back");
                listDevInfo.add(lmiInfo);
                int nOrientation = calculateOrientation(i);

                LocalCamera localCamera;
                if (camInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
                    localCamera = mLocalCameras[CameraPosition.FRONT.ordinal()];
                else
                    localCamera = mLocalCameras[CameraPosition.BACK.ordinal()];

                localCamera.mCameraId = i;
                localCamera.mOrientation = nOrientation;

                if (listDevInfo.size() == 2)
                    break;
            }
        }
        if (listDevInfo.size() > 0) {
            mDeviceInfoArray = new LmiVideoCapturerDeviceInfo[listDevInfo.size()];
            listDevInfo.toArray(mDeviceInfoArray);
        }
        return listDevInfo.size();
    }

    /**
     * Works on each position that has a camera but no capabilities yet. It uses the DataCache
     * values unless this is the first fetch for that position in the process or a value is
     * missing. In those cases it opens the camera, queries it, and saves the results.
     */
    private boolean findBestCameraProperties() {
        // Prefer the preview size whose area is closest to 1280x720
        final int preferredArea = MediaBroker.DEFAULT_CAMERA_DISPLAY_SIZE;
        // 15 frames per second in the Camera API's units of fps times 1000.
        final int minPreferredFrameRate = 15000;

        for (CameraPosition camPosition : CameraPosition.values()) {
            if (mLocalCameras[camPosition.ordinal()].mCapabilities == null) {
                int nCameraID = mLocalCameras[camPosition.ordinal()].mCameraId;
                if (nCameraID < 0)
                    continue;

                String strPrefWidth = DataCache.PREF_KEY_CAMERA + nCameraID + DataCache.PREF_KEY_CAMERA_WIDTH;
                String strPrefHeight = DataCache.PREF_KEY_CAMERA + nCameraID + DataCache.PREF_KEY_CAMERA_HEIGHT;
                String strPrefRange0 = DataCache.PREF_KEY_CAMERA + nCameraID + DataCache.PREF_KEY_CAMERA_RANGE0;
                String strPrefRange1 = DataCache.PREF_KEY_CAMERA + nCameraID + DataCache.PREF_KEY_CAMERA_RANGE1;

                Context context = BooyahApplication.context();
                int newWidth = DataCache.getInt(context, strPrefWidth, -1);
                int newHeight = DataCache.getInt(context, strPrefHeight, -1);
                int newRange0 = DataCache.getInt(context, strPrefRange0, -1);
                int newRange1 = DataCache.getInt(context, strPrefRange1, -1);

                // mFetchCameraProperties is static and starts true, so each position queries its
                // camera at most once per process while the cached values are complete.
                if (mFetchCameraProperties[camPosition.ordinal()] || newWidth == -1 || newHeight == -1 || newRange0 == -1 || newRange1 == -1) {
                    Camera.Size bestSize = null;
                    int bestRange[] = {0, 0};
                    int nMinDiff = Integer.MAX_VALUE;

                    Camera camera = Camera.open(nCameraID);
                    if (camera == null) {
                        String errorMessage = "findBestCameraProperties(): failed to open camera: " + nCameraID;
                        Logging.warning(TAG, errorMessage);
                        return false;
                    }
                    Camera.Parameters params = camera.getParameters();

                    List<int[]> rangeList = params.getSupportedPreviewFpsRange();
                    for (int[] curRange : rangeList) {
                        // Among ranges that contain 15000, the one with the highest maximum wins.
                        // From [15000,15000], [15000,30000] and [24000,30000], the last does not
                        // contain 15000, so [15000,30000] is chosen.
                        if ((minPreferredFrameRate >= curRange[0]) && (minPreferredFrameRate <= curRange[1])) {
                            if (bestRange[1] < curRange[1])
                                bestRange = curRange;
                        }
                    }

                    List<Camera.Size> sizeList = params.getSupportedPreviewSizes();
                    for (Camera.Size curSize : sizeList) {
                        // The first size with the smallest area difference wins. An exact area
                        // match ends the search early.
                        int nDiff = Math.abs(curSize.width * curSize.height - preferredArea);
                        if (nDiff < nMinDiff) {
                            bestSize = curSize;
                            nMinDiff = nDiff;
                            if (nMinDiff == 0)
                                break;
                        }
                    }
                    // The camera is released here so taskStart can open it again later.
                    camera.release();

                    newWidth = bestSize.width;
                    newHeight = bestSize.height;
                    newRange0 = bestRange[0];
                    newRange1 = bestRange[1];

                    DataCache.putInt(context, strPrefWidth, newWidth);
                    DataCache.putInt(context, strPrefHeight, newHeight);
                    DataCache.putInt(context, strPrefRange0, newRange0);
                    DataCache.putInt(context, strPrefRange1, newRange1);
                    mFetchCameraProperties[camPosition.ordinal()] = false;
                }

                // The capability stores whole frames per second, so a range of [15000,30000]
                // becomes 15 to 30.
                mLocalCameras[camPosition.ordinal()].mCapabilities = new LmiVideoCapturerCapability[1];

                mLocalCameras[camPosition.ordinal()].mCapabilities[0] = new LmiVideoCapturerCapability("NV21", newWidth, newHeight,
                        newRange0 / 1000, newRange1 / 1000);
                mLocalCameras[camPosition.ordinal()].mBestRangeFPS[0] = newRange0;
                mLocalCameras[camPosition.ordinal()].mBestRangeFPS[1] = newRange1;
                mCameraResolution[camPosition.ordinal()][WIDTH_INDEX] = newWidth;
                mCameraResolution[camPosition.ordinal()][HEIGHT_INDEX] = newHeight;
            }
        }
        return true;
    }

    /**
     * Maps the sensor mounting angle of camera nCamera to the ORIENTATION_ codes.
     */
    private int calculateOrientation(int nCamera) {
        Camera.CameraInfo camInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(nCamera, camInfo);

        int nNewOrientation;

        switch (camInfo.orientation) {
            case 90:
                nNewOrientation = ORIENTATION_RIGHT;
                break;
            case 180:
                nNewOrientation = ORIENTATION_DOWN;
                break;
            case 0:
                nNewOrientation = ORIENTATION_UP;
                break;
            default:
                nNewOrientation = ORIENTATION_LEFT;
        }

        return nNewOrientation;

    }


    /**
     * A null supported list counts as not supported.
     */
    private static boolean isSupported(String value, List<String> supported) {
        return supported == null ? false : supported.indexOf(value) >= 0;
    }

    /**
     * Needs mCamera to be open. It turns flash off, sets auto white balance, zoom 0 and
     * continuous-video focus where supported, and requests high JPEG quality.
     */
    private void setAdvancedCameraParameters(Camera.Parameters camParams) {
        final String FEATURE_VIDEO_STABILIZATION = "video-stabilization";
        final String FEATURE_VIDEO_STABILIZATION_SUPPORTED = "video-stabilization-supported";
        final String FEATURE_VALUE_TRUE = "true";
        List<String> supportedFlash = camParams.getSupportedFlashModes();
        if (isSupported(Camera.Parameters.FLASH_MODE_OFF, supportedFlash)) {
            camParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        } else {
            camParams.getFlashMode();
        }

        if (isSupported(Camera.Parameters.WHITE_BALANCE_AUTO, camParams.getSupportedWhiteBalance())) {
            camParams.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
        } else {
            camParams.getWhiteBalance();
        }

        if (camParams.isZoomSupported()) {
            camParams.setZoom(0);
        }

        List<String> focusModes = camParams.getSupportedFocusModes();
        if (isSupported(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO, focusModes)) {
            camParams.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        }

        // Stabilisation uses raw parameter keys and is enabled only when the camera reports the
        // supported value as "true".
        String stabRes = camParams.get(FEATURE_VIDEO_STABILIZATION_SUPPORTED);
        if (FEATURE_VALUE_TRUE.equals(stabRes)) {
            camParams.set(FEATURE_VIDEO_STABILIZATION, FEATURE_VALUE_TRUE);
        }

        int jpegQualityVal = CameraProfile.getJpegEncodingQualityParameter(CameraProfile.QUALITY_HIGH);
        camParams.setJpegQuality(jpegQualityVal);

        // Commits these settings together with everything the caller already set on camParams.
        mCamera.setParameters(camParams);
    }

    /**
     * The angle is 90 by default, 0 on the Galaxy View model, and -90 for the front camera on
     * Nexus 6 and 6P. The back camera always gets a horizontal flip, plus -90 on Nexus 5X, so a
     * back camera on Nexus 5X gives -90 with a flip.
     */
    private void setStreamProperties(boolean isFrontCamera) {
        mStreamAngle = 90.0f;
        mStreamHorizontalFlip = false;
        mDeviceID = MediaBroker.INSTANCE.getCameraId(isFrontCamera);
        if (mDeviceID >= 0)
            mCameraFront = isFrontCamera;
        else
            mCameraFront = !isFrontCamera;

        if (Build.MODEL.equals(MODEL_GALAXY_VIEW)) {
            mStreamAngle = 0;
        }
        if (mCameraFront) {
            if (isFrontCameraFlipped()) {
                mStreamAngle = -90;
            }
        } else {
            if (Build.MODEL.equals(MODEL_NEXUS5X)) {
                mStreamAngle = -90;
            }
            mStreamHorizontalFlip = true;
        }
    }

    /**
     * Minimum time in milliseconds between releasing a camera and opening it again.
     */
    private static final int MIN_CAMERA_SWAP_DELAY = 400;
    /**
     * Starting 400 ms in the past makes the first taskStart compute a delay of 0 or less and skip
     * the sleep.
     */
    private long mStopTime = System.currentTimeMillis() - MIN_CAMERA_SWAP_DELAY;
    /**
     * Set by toggleCamera and cleared by handleMessage, so only one swap is in flight.
     */
    private AtomicBoolean mCameraDuringSwap = new AtomicBoolean(false);

    /**
     * Android id of the camera that taskStart opens, set by setStreamProperties.
     */
    private int mDeviceID = 0;
    /**
     * Static, so these flags are shared across instances and reset only when the process restarts.
     */
    static boolean[] mFetchCameraProperties = {true, true};

    /**
     * Frames arrive on the handler's looper thread, because taskStart opens the camera there. Each
     * frame's angle is mStreamAngle adjusted by mode. With the base of 90 in landscape, id 0 gives
     * 180 and id 1 gives 0, and reverse landscape gives 180.
     */
    @Override
    public void onPreviewFrame(byte[] bytes, Camera camera) {
        // Frames that arrive before initialisation or with no data are only counted and dropped,
        // and their buffers are not queued again.
        if (mInitDone == false) {
            mMissedPreviewFrameCounter++;
            return;
        } else if (bytes == null) {
            mMissedPreviewFrameCounter++;
            return;
        }

        if (cameraToggleStarted) {
            cameraToggleStarted = false;
            BooyahApplication.bus().post(new MediaBroker.CameraToggleCompleteEvent());
        }

        try {
            if (MediaBroker.INSTANCE.getCurrentDrawMode() != MediaBroker.DrawMode.JAVA) {
                int nSize[] = MediaBroker.INSTANCE.getBestSize(mDeviceID);

                mMissedPreviewFrameCounter = 0;

                float fCumulativeStreamAngle = mStreamAngle;

                if (mCameraOrientationMode == CameraOrientation.LANDSCAPE_MODE) {
                    if (mDeviceID == 1)
                        fCumulativeStreamAngle -= 90.0f;
                    else
                        fCumulativeStreamAngle += 90.0f;
                } else if (mCameraOrientationMode == CameraOrientation.REVERSE_LANDSCAPE_MODE) {
                    fCumulativeStreamAngle += 90.0f;
                }

                NativeRoundsMibevoClient.processLocalCameraFrame(bytes, nSize[WIDTH_INDEX], nSize[HEIGHT_INDEX], fCumulativeStreamAngle,
                        mStreamHorizontalFlip);
                if (!mCameraStarted)
                    BooyahApplication.bus().post(new CameraInitializedEvent());
                mCameraStarted = true;
            }
            // A frame that sendLocalFrame does not take goes straight back to the camera. A taken
            // frame must come back through releaseLocalFrame, or the two buffers run out and frame
            // delivery stops.
            if (!MediaBroker.INSTANCE.sendLocalFrame(bytes)) {
                mCamera.addCallbackBuffer(bytes);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Queues a frame buffer back to the camera. Any exception, such as mCamera being null after
     * taskStop, is swallowed.
     */
    public void releaseLocalFrame(byte[] frame) {
        try {
            mCamera.addCallbackBuffer(frame);
        } catch (Exception e) {

        }
        return;
    }
    /**
     * True only on Nexus 6 and Nexus 6P, where setStreamProperties gives the front camera -90
     * degrees.
     */
    public static boolean isFrontCameraFlipped() {
        return (Build.MODEL.equals(MODEL_NEXUS6) || Build.MODEL.equals(MODEL_NEXUS6P));
    }

    /**
     * True for every model except the Galaxy View model.
     */
    public static boolean isFrontCameraRotated() {
        return !Build.MODEL.equals(MODEL_GALAXY_VIEW);
    }

    /**
     * Stores the mode for per-frame angles and sends the native client a code: 0 for portrait, 3
     * for landscape and 2 for reverse landscape.
     */
    public static void setOrientationMode(CameraOrientation iNewCameraOrientationMode) {
        mCameraOrientationMode = iNewCameraOrientationMode;

        int mode = 0;
        switch (mCameraOrientationMode) {
            case LANDSCAPE_MODE:
                mode = 3;
                break;
            case REVERSE_LANDSCAPE_MODE:
                mode = 2;
                break;
        }

        NativeRoundsMibevoClient.NativeClientSetOrientation(mode);
    }

    public enum CameraOrientation {PORTRAIT_MODE, LANDSCAPE_MODE, REVERSE_LANDSCAPE_MODE}

    /**
     * Returns the base angle from setStreamProperties, without the per-frame landscape adjustment.
     */
    public float getStreamAngle()
    {
        return mStreamAngle;
    }
}
