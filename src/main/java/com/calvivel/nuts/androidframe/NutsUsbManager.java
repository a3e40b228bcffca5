/*
 * Finds attached USB devices, drops hubs, HID-only devices and some excluded vendor and product
 * IDs, sorts each remaining device into camera or serial, and reports it to native code through
 * nutsAddUsbDevice and nutsRemoveUsbDevice. Startup enumeration goes to publishDevice, while
 * attach broadcasts and activity intents go through handleUsbDeviceAttached. Missing USB grants
 * and the runtime camera and microphone permissions are handled one at a time through a FIFO queue
 * whose head is the single active request. requestNextPermission drives that queue, a 60 second
 * timeout on the main looper moves it on, and either the permission receiver or
 * onRequestPermissionsResult completes the head. Camera connections opened for native code are
 * kept by file descriptor until closeCameraDevice or close releases them.
 */
package com.calvivel.nuts.androidframe;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

/**
 * The constructor stores each new instance in the static mManager, and the static entry points
 * onNewIntent and onRequestPermissionsResult act only on that most recent instance; close clears
 * it only if it is still the one stored.
 */
public class NutsUsbManager {

    private static final String TAG = "NUTS-USB";
    /**
     * When set to 1, isInterestingDevice logs the IDs and classes of every device and interface it
     * checks.
     */
    private static final int LOG = 1;
    /**
     * Custom broadcast action for USB permission results; the PendingIntent built in
     * requestPermission targets it within this package, and mUsbPermissionReceiver is registered
     * for it.
     */
    private static final String ACTION_USB_PERMISSION = "com.calvivel.nuts.USB_PERMISSION";
    /**
     * Once a request has been launched, the queue head is dropped after this many milliseconds (60
     * seconds) if no result has arrived, and the next request starts.
     */
    private static final long PERMISSION_REQUEST_TIMEOUT_MS = 60_000;
    private static final int USB_DEVICE_TYPE_UNKNOWN = 0;
    /**
     * Type codes are passed to native code as deviceType; getDeviceType returns only the SERIAL or
     * CAMERA value.
     */
    private static final int USB_DEVICE_TYPE_SERIAL = 1;
    private static final int USB_DEVICE_TYPE_CAMERA = 2;

    private final UsbManager mUsbManager;
    private static NutsUsbManager mManager;
    /**
     * Holds each opened camera connection under the file descriptor returned to native code, so
     * closeCameraDevice can look it up and close it; a new entry with the same descriptor replaces
     * and closes the older one.
     */
    private final HashMap<Integer, UsbDeviceConnection> mCameraConnections = new HashMap<>();
    /**
     * Maps the getDeviceInstanceKey string to the permission flag last reported to native code, so
     * publishDevice skips repeats but reports again when the flag changes; detach removes the key
     * so a re-attached device is reported afresh.
     */
    private final HashMap<String, Boolean> mPublishedDevices = new HashMap<>();

    public NutsUsbManager() {

        mManager = this;
        mUsbManager = (UsbManager) NutsActivityContainer.getActivity()
                .getApplicationContext()
                .getSystemService(Context.USB_SERVICE);

        IntentFilter deviceFilter = new IntentFilter();
        deviceFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        deviceFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);

        // mUsbReceiver and mUsbPermissionReceiver are field initializers, so they already exist
        // when the constructor body registers them here.
        NutsActivityContainer.registerReceiver(mUsbReceiver, deviceFilter, true);
        NutsActivityContainer.registerReceiver(mUsbPermissionReceiver, new IntentFilter(ACTION_USB_PERMISSION), false);

        // The camera permission state is read before GetDevices, so a camera found at startup
        // queues a camera request only when CAMERA or RECORD_AUDIO is still missing.
        mHasCameraPermission = NutsActivityContainer.hasPermissions(
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);

        GetDevices();
    }
    /**
     * Queue entry for one pending permission request; camera entries carry a null device, and
     * device entries carry the UsbDevice whose USB grant is awaited.
     */
    public static class Permission {
        UsbDevice device;
        int type;

        public static final int PERMISSION_DEVICE = 1;
        public static final int PERMISSION_CAMERA = 2;

        public Permission(UsbDevice device, int type) {
            this.device = device;
            this.type = type;
        }
    }

    /**
     * Every interesting device is published whether or not the app holds its USB permission, so
     * native code may see it with hasPermission false; unlike the attach path, no USB permission
     * request is queued here, only the camera runtime request when it is missing.
     */
    public void GetDevices() { // Initialize method to collect all connected USB devices

        HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
        if (deviceList.isEmpty()) {
            Log.i(TAG, "No USB devices found.");
            return;
        }

        for (UsbDevice device : deviceList.values()) {
            if (isInterestingDevice(device)) {
                if (getDeviceType(device) == USB_DEVICE_TYPE_CAMERA && !mHasCameraPermission) {
                    putCameraToPermissionQueue();
                }
                publishDevice(device);
            }
        }
    }

    /**
     * Returns false for null, for the excluded vendor and product IDs, for devices whose own class
     * is hub or HID, and for per-interface devices made only of HID or only of hub interfaces;
     * everything else, including mixed composite devices, counts as interesting.
     */
    private static boolean isInterestingDevice(@Nullable UsbDevice device) {

        if (device == null) return false;

        int vendorId = device.getVendorId();
        int productId = device.getProductId();
        int deviceClass = device.getDeviceClass();

        if (LOG == 1) {
            Log.i(TAG, "isInterestingDevice, VID: " + vendorId + ", PID: " + productId + ", class: " + deviceClass);
        }

        if (vendorId == 7531) return false;
        if (productId == 1 || productId == 2 || productId == 3) return false;
        if (deviceClass == UsbConstants.USB_CLASS_HUB) return false;
        if (deviceClass == UsbConstants.USB_CLASS_HID) return false;

        // A per-interface device with two HID interfaces is rejected, but one HID plus one video
        // interface is kept; a device with zero interfaces has both counts at 0 and is kept
        // because of the greater-than-zero checks.
        if (deviceClass == UsbConstants.USB_CLASS_PER_INTERFACE) {
            int hidInterfaces = 0;
            int hubInterfaces = 0;
            int totalInterfaces = device.getInterfaceCount();

            for (int i = 0; i < totalInterfaces; i++) {
                UsbInterface intf = device.getInterface(i);
                int interfaceClass = intf.getInterfaceClass();
                if (LOG == 1) {
                    Log.i(TAG, "cls2: " + interfaceClass);
                }
                if (interfaceClass == UsbConstants.USB_CLASS_HID) hidInterfaces++;
                else if (interfaceClass == UsbConstants.USB_CLASS_HUB) hubInterfaces++;
            }

            if (hidInterfaces > 0 && hidInterfaces == totalInterfaces) return false;
            if (hubInterfaces > 0 && hubInterfaces == totalInterfaces) return false;
        }

        return true;
    }

    /**
     * A device is a camera when either its device class or any one interface is video class with
     * subclass 2; every other device, such as a plain CDC or vendor-specific one, is reported as
     * serial.
     */
    private static int getDeviceType(@NonNull UsbDevice device) {
        if (device.getDeviceClass() == UsbConstants.USB_CLASS_VIDEO &&
                device.getDeviceSubclass() == 2) {
            return USB_DEVICE_TYPE_CAMERA;
        }

        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_VIDEO &&
                    usbInterface.getInterfaceSubclass() == 2) {
                return USB_DEVICE_TYPE_CAMERA;
            }
        }

        return USB_DEVICE_TYPE_SERIAL;
    }

    /**
     * On API 33 and later the typed getParcelableExtra overload is used; older releases only have
     * the untyped form.
     */
    @Nullable
    private static UsbDevice getUsbDevice(@Nullable Intent intent) {
        if (intent == null) {
            return null;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice.class);
        } else {
            return intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        }
    }

    /**
     * Includes the device name, which holds the bus path, so the same model on another port counts
     * as a different device; product names are compared through getDeviceProductName, which falls
     * back to the device name when the product name is null.
     */
    public static boolean isSameDevice(@NonNull UsbDevice first, @NonNull UsbDevice second) {
        return first.getVendorId() == second.getVendorId() &&
                first.getProductId() == second.getProductId() &&
                first.getDeviceName().equals(second.getDeviceName()) &&
                getDeviceProductName(first).equals(getDeviceProductName(second));
    }

    /**
     * Same test as isSameDevice without the device name, so two units of one model on different
     * ports match; removals with withSameProduct true use it.
     */
    private static boolean isSameDeviceKind(@NonNull UsbDevice first, @NonNull UsbDevice second) {
        return first.getVendorId() == second.getVendorId() &&
                first.getProductId() == second.getProductId() &&
                getDeviceProductName(first).equals(getDeviceProductName(second));
    }

    /**
     * Shared by the attach broadcast and onNewIntent, so one attach reported both ways runs twice;
     * publishDevice and the queue checks stop that from causing duplicate reports or duplicate
     * queue entries.
     */
    private void handleUsbDeviceAttached(@Nullable UsbDevice device, @NonNull String source) {
        Log.i(TAG, "ACTION_USB_DEVICE_ATTACHED (" + source + "): " + getDeviceProductName(device));

        if (isInterestingDevice(device)) {
            if (getDeviceType(device) == USB_DEVICE_TYPE_CAMERA && !mHasCameraPermission) {
                putCameraToPermissionQueue();
            }
            // With the grant already held, every queued request for a device of the same kind is
            // dropped, not just this unit, before the device is published.
            if (mUsbManager.hasPermission(device)) {
                removePendingDevicePermissions(device, true);
                publishDevice(device);
            } else {
                // Without the grant, the device is queued, and the queue is pumped at once.
                putDeviceToPermissionQueue(device);
            }
        }
    }

    /**
     * Receives attach and detach broadcasts; getUsbDevice may return null here, which the attach
     * and detach handlers both accept.
     */
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            UsbDevice device = getUsbDevice(intent);

            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                handleUsbDeviceAttached(device, "broadcast");
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                handleUsbDeviceDetached(device);
            }
        }
    };

    private void handleUsbDeviceDetached(@Nullable UsbDevice device) {
        if (device == null) {
            return;
        }

        Log.i(TAG, "USB Device Disconnected: " + NutsUsbManager.getDeviceProductName(device));
        // An exact match is used here (withSameProduct false), so queued requests for other units
        // of the same model stay in the queue; if the removed entry was the active one, the next
        // request starts.
        removePendingDevicePermissions(device, false);
        synchronized (mPublishedDevices) {
            mPublishedDevices.remove(getDeviceInstanceKey(device));
        }
        nutsRemoveUsbDevice(
                device.getDeviceName(),
                NutsUsbManager.getDeviceProductName(device),
                NutsUsbManager.getDeviceSerialNumber(device),
                device.getVendorId(),
                device.getProductId(),
                getDeviceType(device));
    }

    /**
     * Handles an attach delivered as an activity intent; it does nothing until a manager has been
     * constructed, and it ignores any other action.
     */
    public static void onNewIntent(@Nullable Intent intent) {
        if (mManager == null || intent == null ||
                !UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
            return;
        }

        UsbDevice device = getUsbDevice(intent);
        mManager.handleUsbDeviceAttached(device, "activity intent");
    }

    public static boolean requestPermission(@NonNull UsbManager usbManager, @Nullable UsbDevice device) {

        // The activity, not the application context, is used to build the PendingIntent; with no
        // activity the request fails and requestNextPermission drops that queue entry.
        Context context = NutsActivityContainer.getActivity();
        if (context == null) {
            Log.e(TAG, "Activity is null, cannot request USB permission.");
            return false;
        }

        if (device == null) {
            Log.e(TAG, "Device is null, cannot request USB permission.");
            return false;
        }

        try {
            // Request code 0 with FLAG_UPDATE_CURRENT makes every call reuse one PendingIntent, so
            // results can be told apart only by the device extra the receiver reads, with the
            // queue head as fallback.
            PendingIntent permissionIntent = PendingIntent.getBroadcast(
                    context,
                    0,
                    new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName()),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
            Log.i(TAG, "Requesting permission for device: " + getDeviceProductName(device));
            // Returning true means only that the request was handed to the system; the answer
            // arrives later in mUsbPermissionReceiver.
            usbManager.requestPermission(device, permissionIntent);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Exception in requestPermission: " + e);
            return false;
        }
    }

    /**
     * Builds a key from device name, vendor ID and product ID joined by "|", for example a device
     * at /dev/bus/usb/001/004 with VID 1234 and PID 5678 gives "/dev/bus/usb/001/004|1234|5678".
     */
    private static String getDeviceInstanceKey(@NonNull UsbDevice device) {
        return device.getDeviceName() + "|" +
                device.getVendorId() + "|" +
                device.getProductId();
    }

    /**
     * Returns the product name, or the device node name when the device reports none, or the
     * literal "null" for a null device; callers compare this string, so the fallback also takes
     * part in equality checks.
     */
    public static String getDeviceProductName(@Nullable UsbDevice device) {
        if (device == null) {
            return "null";
        }
        if (device.getProductName() != null) {
            return device.getProductName();
        } else {
            return device.getDeviceName();
        }
    }

    /**
     * Returns an empty string when the device is null, reports no serial number, or the call
     * throws, so callers always receive a non-null string.
     */
    public static String getDeviceSerialNumber(@Nullable UsbDevice device) {
        try {
            if (device != null && device.getSerialNumber() != null) {
                return device.getSerialNumber();
            }
        } catch (Exception e) {
            Log.e(TAG, "getDeviceSerialNumber, exception: " + e);
        }
        return "";
    }

    public static String getUsbDeviceInfo(@Nullable UsbDevice device) {
        if (device != null) {
            return getDeviceProductName(device) + ", " + getDeviceSerialNumber(device) + ", " + device.getVendorId() + ", " + device.getProductId();
        }
        return "null";
    }

    private static final int REQUEST_CAMERA_PERMISSIONS_CODE = 245349;
    /**
     * FIFO of pending requests; the head is the one being asked when mPermissionRequestActive is
     * true, and every access is guarded by this queue's monitor.
     */
    private final Queue<Permission> mPermissionRequestQueue = new LinkedList<>();
    private final Handler mPermissionHandler = new Handler(Looper.getMainLooper());
    /**
     * Static, so the camera permission state is shared across instances; it is refreshed at
     * construction, when requestCameraPermissions runs, and in onRequestPermissionsResult.
     */
    private static boolean mHasCameraPermission;
    /**
     * True while a runtime permission dialog raised by requestCameraPermissions is awaiting
     * onRequestPermissionsResult.
     */
    private static boolean mAskingCameraPermissions;
    /**
     * Static count of camera dialogs raised; requestCameraPermissions asks only while it is 0, so
     * the runtime dialog is shown at most once per process.
     */
    private static int mCameraPermissionAskedCount = 0;
    /**
     * True when the queue head has been handed to the system and is waiting for a result or the
     * timeout.
     */
    private boolean mPermissionRequestActive = false;

    /**
     * Caller must hold the mPermissionRequestQueue monitor. Device entries whose device no longer
     * appears in getDeviceList under isSameDevice are removed; camera entries are kept. Returns
     * true when the removed entry was the active head, so the caller can cancel the pending
     * timeout.
     */
    private boolean pruneStaleDevicePermissionsLocked() {
        HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
        Permission activeRequest = mPermissionRequestActive ? mPermissionRequestQueue.peek() : null;
        boolean removedActive = false;

        for (Iterator<Permission> iterator = mPermissionRequestQueue.iterator(); iterator.hasNext(); ) {
            Permission permission = iterator.next();
            if (permission.type != Permission.PERMISSION_DEVICE || permission.device == null) {
                continue;
            }

            boolean stillAttached = false;
            for (UsbDevice device : deviceList.values()) {
                if (isSameDevice(permission.device, device)) {
                    stillAttached = true;
                    break;
                }
            }

            if (!stillAttached) {
                if (permission == activeRequest) {
                    removedActive = true;
                }
                iterator.remove();
            }
        }

        if (removedActive) {
            mPermissionRequestActive = false;
        }
        return removedActive;
    }

    /**
     * Runs on the main looper when a launched request gets no answer in time; the head is dropped,
     * and if a late result then arrives, completeDevicePermissionRequest no longer matches it and
     * the queue is not advanced twice.
     */
    private final Runnable mPermissionRequestTimeout = new Runnable() {
        @Override
        public void run() {
            Permission timedOutPermission;
            synchronized (mPermissionRequestQueue) {
                // A result that completed the head before this ran has already cleared the active
                // flag, so the timeout does nothing.
                if (!mPermissionRequestActive || mPermissionRequestQueue.isEmpty()) {
                    return;
                }
                timedOutPermission = mPermissionRequestQueue.poll();
                mPermissionRequestActive = false;
            }

            if (timedOutPermission != null) {
                UsbDevice timedOutDevice = timedOutPermission.device;
                Log.e(TAG, "Permission request timed out: " +
                        (timedOutDevice != null ? getDeviceProductName(timedOutDevice) : "Android camera"));
                requestNextPermission();
            }
        }
    };

    /**
     * Keeps at most one camera entry in the queue no matter how many cameras attach.
     */
    private void putCameraToPermissionQueue() {
        synchronized (mPermissionRequestQueue) {
            for (Permission permission : mPermissionRequestQueue) {
                if (permission.type == Permission.PERMISSION_CAMERA) {
                    return;
                }
            }
            mPermissionRequestQueue.add(new Permission(null, Permission.PERMISSION_CAMERA));
        }
        requestNextPermission();
    }

    /**
     * Prunes detached devices first, then adds the device unless the same unit is already queued;
     * before adding, queued requests for any other unit of the same model are removed. For
     * example, if a camera model on port A is queued and another unit on port B attaches without
     * permission, A's entry is replaced by B's.
     */
    private void putDeviceToPermissionQueue(@Nullable UsbDevice device) {
        if (device == null) {
            return;
        }

        boolean removedStaleActive = false;
        synchronized (mPermissionRequestQueue) {
            removedStaleActive = pruneStaleDevicePermissionsLocked();
            boolean alreadyQueued = false;
            for (Permission permission : mPermissionRequestQueue) {
                if (permission.type == Permission.PERMISSION_DEVICE &&
                        permission.device != null &&
                        isSameDevice(permission.device, device)) {
                    alreadyQueued = true;
                    break;
                }
            }
            if (!alreadyQueued) {
                removedStaleActive |= removePendingDevicePermissionsLocked(device, true);
                mPermissionRequestQueue.add(new Permission(device, Permission.PERMISSION_DEVICE));
            }
        }
        // The timeout is cancelled outside the queue lock because the removed entry may have been
        // the active one.
        if (removedStaleActive) {
            mPermissionHandler.removeCallbacks(mPermissionRequestTimeout);
        }
        requestNextPermission();
    }

    /**
     * Completes the head only if it is the camera entry; returns false otherwise so
     * onRequestPermissionsResult does not advance the queue.
     */
    private boolean completeCameraPermissionRequest() {
        boolean completed = false;
        synchronized (mPermissionRequestQueue) {
            Permission activeRequest = mPermissionRequestQueue.peek();
            if (activeRequest != null && activeRequest.type == Permission.PERMISSION_CAMERA) {
                mPermissionRequestQueue.poll();
                mPermissionRequestActive = false;
                completed = true;
            }
        }
        if (completed) {
            mPermissionHandler.removeCallbacks(mPermissionRequestTimeout);
        }
        return completed;
    }

    /**
     * Completes the head only when it is a device entry for this exact unit; a late or unrelated
     * broadcast leaves the queue alone and returns false.
     */
    private boolean completeDevicePermissionRequest(@Nullable UsbDevice device) {
        boolean completed = false;
        synchronized (mPermissionRequestQueue) {
            Permission activeRequest = mPermissionRequestQueue.peek();
            if (activeRequest != null &&
                    activeRequest.type == Permission.PERMISSION_DEVICE &&
                    device != null &&
                    isSameDevice(activeRequest.device, device)) {
                mPermissionRequestQueue.poll();
                mPermissionRequestActive = false;
                completed = true;
            }
        }
        if (completed) {
            mPermissionHandler.removeCallbacks(mPermissionRequestTimeout);
        }
        return completed;
    }

    /**
     * Removes matching device entries, cancels the timeout if the active head was among them, and
     * always pumps the queue, which also prunes detached devices.
     */
    private void removePendingDevicePermissions(@Nullable UsbDevice device, boolean withSameProduct) {
        boolean removedActive = false;
        synchronized (mPermissionRequestQueue) {
            removedActive = removePendingDevicePermissionsLocked(device, withSameProduct);
        }
        if (removedActive) {
            mPermissionHandler.removeCallbacks(mPermissionRequestTimeout);
        }
        requestNextPermission();
    }

    /**
     * Caller must hold the mPermissionRequestQueue monitor; withSameProduct chooses
     * isSameDeviceKind over isSameDevice as the match. A null device removes nothing.
     */
    private boolean removePendingDevicePermissionsLocked(@Nullable UsbDevice device, boolean withSameProduct) {
        if (device == null) {
            return false;
        }

        boolean removedActive = false;
        Permission activeRequest = mPermissionRequestActive ? mPermissionRequestQueue.peek() : null;
        for (Iterator<Permission> iterator = mPermissionRequestQueue.iterator(); iterator.hasNext(); ) {
            Permission permission = iterator.next();
            if (permission.type == Permission.PERMISSION_DEVICE &&
                    permission.device != null &&
                    (withSameProduct
                            ? isSameDeviceKind(permission.device, device)
                            : isSameDevice(permission.device, device))) {
                if (permission == activeRequest) {
                    removedActive = true;
                }
                iterator.remove();
            }
        }

        if (removedActive) {
            mPermissionRequestActive = false;
        }
        return removedActive;
    }

    /**
     * Returns true only when the runtime dialog was actually raised. Returns false when both
     * permissions are already held, a dialog was asked before, one is still pending, or there is
     * no activity; requestNextPermission then drops the camera entry.
     */
    private static boolean requestCameraPermissions() {

        String[] permissions = new String[] {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO };
        boolean hasPermission = NutsActivityContainer.hasPermissions(permissions);
        mHasCameraPermission = hasPermission;

        if (!hasPermission && mCameraPermissionAskedCount == 0 && !mAskingCameraPermissions) {
            Activity activity = NutsActivityContainer.getActivity();
            if (activity != null) {
                try {
                    mAskingCameraPermissions = true;
                    activity.requestPermissions(permissions, REQUEST_CAMERA_PERMISSIONS_CODE);
                    mCameraPermissionAskedCount++;
                    return true;
                } catch (Exception e) {
                    mAskingCameraPermissions = false;
                    Log.e(TAG, "requestCameraPermissions, exception: " + e);
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Handles the result of a USB permission request; synchronizing on the manager means only one
     * result is handled at a time.
     */
    private final BroadcastReceiver mUsbPermissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (NutsUsbManager.this) {
                    UsbDevice device = getUsbDevice(intent);
                    // When the broadcast carries no device extra, the device at the queue head is
                    // used, but only if the head is a device request.
                    if (device == null) {
                        synchronized (mPermissionRequestQueue) {
                            if (!mPermissionRequestQueue.isEmpty() &&
                                    mPermissionRequestQueue.peek().type == Permission.PERMISSION_DEVICE) {
                                device = mPermissionRequestQueue.peek().device;
                            }
                        }
                    }
                    boolean wasActivePermission = completeDevicePermissionRequest(device);
                    // A device is published only if it is still attached and either the broadcast
                    // reports a grant or the manager reports the permission; otherwise the denial
                    // is only logged and the device stays as it was last reported.
                    if (device != null && isDeviceAttached(device) &&
                            (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false) ||
                                    mUsbManager.hasPermission(device))) {
                        publishDevice(device);
                    } else {
                        Log.e(TAG, "Permission denied for device " + getDeviceProductName(device));
                        Log.e(TAG, "Check that app has permission for camera and microphone");
                    }

                    // Only a result that completed the active head moves the queue on, so stray
                    // results cannot start a second concurrent request.
                    if (wasActivePermission) {
                        requestNextPermission();
                    }
                }
            }
        }
    };

    /**
     * Matches by isSameDevice against the current device list, so a unit seen again under a new
     * bus path counts as not attached.
     */
    private boolean isDeviceAttached(@Nullable UsbDevice device) {
        if (device == null) {
            return false;
        }

        for (UsbDevice attachedDevice : mUsbManager.getDeviceList().values()) {
            if (isSameDevice(device, attachedDevice)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Loops until a request is launched, one is already active, or the queue is empty. On each
     * pass it prunes detached devices, pops heads whose permission is already held (publishing
     * granted devices), or marks the head active and launches it outside the lock. A launch that
     * fails drops the head and tries the next entry.
     */
    private void requestNextPermission() {
        for (;;) {
            boolean removedStaleActive = false;
            boolean nothingToRequest = false;
            UsbDevice grantedDevice = null;
            Permission permission = null;
            synchronized (mPermissionRequestQueue) {
                removedStaleActive = pruneStaleDevicePermissionsLocked();
                if (mPermissionRequestActive) {
                    nothingToRequest = true;
                } else {
                    permission = mPermissionRequestQueue.peek();
                    if (permission == null) {
                        nothingToRequest = true;
                    } else if (permission.type == Permission.PERMISSION_DEVICE) {
                        if (mUsbManager.hasPermission(permission.device)) {
                            grantedDevice = permission.device;
                            mPermissionRequestQueue.poll();
                        } else {
                            mPermissionRequestActive = true;
                        }
                    } else if (permission.type == Permission.PERMISSION_CAMERA) {
                        if (mHasCameraPermission) {
                            mPermissionRequestQueue.poll();
                        } else {
                            mPermissionRequestActive = true;
                        }
                    }
                }
            }

            if (removedStaleActive) {
                mPermissionHandler.removeCallbacks(mPermissionRequestTimeout);
            }
            if (nothingToRequest) {
                return;
            }
            if (grantedDevice != null) {
                publishDevice(grantedDevice);
                continue;
            }
            // Reached when the head was a camera entry whose permission was already held and was
            // popped, so the loop moves on to the next entry.
            if (!mPermissionRequestActive) {
                continue;
            }

            boolean requested = permission.type == Permission.PERMISSION_DEVICE
                    ? requestPermission(mUsbManager, permission.device)
                    : requestCameraPermissions();

            // The timeout is armed only if the same entry is still the active head, since a fast
            // result or a detach may have completed or pruned it while the launch ran outside the
            // lock.
            if (requested) {
                synchronized (mPermissionRequestQueue) {
                    if (mPermissionRequestActive && mPermissionRequestQueue.peek() == permission) {
                        mPermissionHandler.removeCallbacks(mPermissionRequestTimeout);
                        mPermissionHandler.postDelayed(mPermissionRequestTimeout, PERMISSION_REQUEST_TIMEOUT_MS);
                    }
                }
                return;
            }

            // Launch failed, for example because the camera dialog was already asked once, so the
            // entry is dropped and the loop tries the next one.
            synchronized (mPermissionRequestQueue) {
                if (mPermissionRequestQueue.peek() == permission) {
                    mPermissionRequestQueue.poll();
                }
                mPermissionRequestActive = false;
            }
        }
    }

    /**
     * Forwarded from the activity; grantResults[0] is the result for the first requested
     * permission, CAMERA, so that entry alone sets mHasCameraPermission. The queue advances only
     * if the camera entry was the head.
     */
    public static void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CAMERA_PERMISSIONS_CODE) {
            mHasCameraPermission = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            mAskingCameraPermissions = false;
            NutsUsbManager manager = mManager;
            if (manager != null && manager.completeCameraPermissionRequest()) {
                manager.requestNextPermission();
            }
        }
    }

    /**
     * Returns an open file descriptor for the matching camera, or -1. A missing runtime permission
     * is queued first and a missing USB grant second, each returning -1, so callers must retry
     * after the grants arrive. Non-camera matches are skipped, and the search continues with the
     * next device.
     */
    public int openCameraDevice(String name, int vid, int pid) { // Method to open a USB camera device

        HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
        if (deviceList.isEmpty()) {
            Log.i(TAG, "openCameraDevice: No USB devices found.");
            return -1;
        }

        for (UsbDevice device : deviceList.values()) {
            if (device.getVendorId() == vid &&
                device.getProductId() == pid &&
                getDeviceProductName(device).equals(name) && isInterestingDevice(device))
            {
                if (getDeviceType(device) != USB_DEVICE_TYPE_CAMERA) {
                    continue;
                }

                if (!mHasCameraPermission) {
                    putCameraToPermissionQueue();
                    return -1;
                }

                if (!mUsbManager.hasPermission(device)) {
                    putDeviceToPermissionQueue(device);
                    return -1;
                }

                UsbDeviceConnection connection = mUsbManager.openDevice(device);
                int fd = connection != null ? connection.getFileDescriptor() : -1;
                if (fd != -1) {
                    synchronized (mCameraConnections) {
                        // The UsbDeviceConnection owns the descriptor, so it is kept here; a stale
                        // entry with the same number is closed unless it is this very connection.
                        UsbDeviceConnection previous = mCameraConnections.put(fd, connection);
                        if (previous != null && previous != connection) {
                            previous.close();
                        }
                    }
                    Log.i(TAG, "USB camera opened: " + name + " fd: " + fd);
                    return fd;
                } else {
                    // A connection that opened but gave no descriptor is closed here so it is not
                    // leaked; -1 is returned.
                    if (connection != null) {
                        connection.close();
                    }
                    Log.e(TAG, "Failed to open file descriptor for USB camera: " + name);
                    return fd;
                }
            }
        }
        Log.i(TAG, "openCameraDevice: Camera not found: " + name);
        return -1;
    }

    /**
     * Queues only the first matching interesting device that still lacks permission; nothing
     * happens if it is already granted or no device matches.
     */
    public void requestPermission(String name, int vid, int pid) { // Method to request USB permission

        HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
        if (deviceList.isEmpty()) {
            Log.i(TAG, "requestPermission: No USB devices found.");
            return;
        }

        for (UsbDevice device : deviceList.values()) {
            if (device.getVendorId() == vid &&
                device.getProductId() == pid &&
                getDeviceProductName(device).equals(name) && isInterestingDevice(device) &&
                !mUsbManager.hasPermission(device))
            {
                putDeviceToPermissionQueue(device);
                break;
            }
        }
    }

    /**
     * Negative or unknown descriptors are ignored; the connection is closed outside the lock after
     * being removed from the map.
     */
    public void closeCameraDevice(int fd) {
        if (fd < 0) {
            return;
        }

        UsbDeviceConnection connection;
        synchronized (mCameraConnections) {
            connection = mCameraConnections.remove(fd);
        }
        if (connection != null) {
            Log.i(TAG, "Closing USB camera fd: " + fd);
            connection.close();
        }
    }

    private void closeAllCameraDevices() {
        synchronized (mCameraConnections) {
            for (UsbDeviceConnection connection : mCameraConnections.values()) {
                if (connection != null) {
                    connection.close();
                }
            }
            mCameraConnections.clear();
        }
    }

    /**
     * Reports the device to native code with its current permission flag and no descriptor; a
     * repeat call with an unchanged flag is skipped, while a change from false to true reports
     * again. The map is updated only after the native call returns.
     */
    private void publishDevice(@Nullable UsbDevice device) {
        if (device == null) {
            return;
        }

        boolean hasPermission = mUsbManager.hasPermission(device);
        String key = getDeviceInstanceKey(device);
        synchronized (mPublishedDevices) {
            Boolean publishedPermission = mPublishedDevices.get(key);
            if (publishedPermission != null && publishedPermission == hasPermission) {
                Log.i(TAG, "publishDevice: already published " + device.getDeviceName() + ", hasPermission=" + hasPermission);
                return;
            }
        }

        Log.i(TAG, "publishDevice: " + device.getDeviceName());
        nutsAddUsbDevice(
                device.getDeviceName(),
                NutsUsbManager.getDeviceProductName(device),
                NutsUsbManager.getDeviceSerialNumber(device),
                device.getVendorId(),
                device.getProductId(),
                getDeviceType(device),
                hasPermission,
                -1);
        synchronized (mPublishedDevices) {
            mPublishedDevices.put(key, hasPermission);
        }
    }

    /**
     * Cancels the timeout, empties the queue and published set, closes every camera connection and
     * unregisters both receivers; afterwards the static entry points do nothing until a new
     * manager is constructed.
     */
    public void close() {
        mPermissionHandler.removeCallbacks(mPermissionRequestTimeout);
        synchronized (mPermissionRequestQueue) {
            mPermissionRequestQueue.clear();
            mPermissionRequestActive = false;
        }
        synchronized (mPublishedDevices) {
            mPublishedDevices.clear();
        }
        closeAllCameraDevices();
        NutsActivityContainer.unregisterReceiver(mUsbReceiver);
        NutsActivityContainer.unregisterReceiver(mUsbPermissionReceiver);
        if (mManager == this) {
            mManager = null;
        }
    }

    /**
     * Implemented in native code; the fd argument lets native code receive a descriptor, but
     * publishDevice passes -1.
     */
    private native void nutsAddUsbDevice(String name, String productName, String serialNumber, int vid, int pid, int deviceType, boolean hasPermission, int fd);
    private native void nutsRemoveUsbDevice(String name, String productName, String serialNumber, int vid, int pid, int deviceType);
}
