/*
 * Watches USB attach, detach and permission broadcasts, and turns a matching mass-storage device
 * into a list of camera photos and videos that the rest of the app reads through OTGHelper's
 * shared OTGDevice. Each state change goes through postStatus, which stores it on the OTGDevice,
 * posts an event, and for some states opens an activity. A device is accepted and its permission
 * checked or requested. Once granted, the device is initialised, which posts Docked, then
 * UpdateCapacity, then Preparing. The DCIM folder is then scanned in a background task, ending in
 * Prepared with the sorted list, or in Error.
 */
package module.home.udisk;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.IBinder;
import android.support.annotation.Nullable;

import bootstrap.appContainer.AppStorageManager;
import bootstrap.appContainer.ElephantApp;

import com.github.mjdev.libaums.UsbMassStorageDevice;
import com.github.mjdev.libaums.fs.FileSystem;
import com.github.mjdev.libaums.fs.UsbFile;
import com.github.mjdev.libaums.partition.Partition;
import com.zenrinex.android.media.PlatformUtils;
import com.zenrinex.madv.media.MVMedia;
import com.zenrinex.madv.media.MVMediaManager;

import foundation.activeandroid.util.Log;
import foundation.helper.FilesUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import module.CustomMessageConstant;
import module.home.activity.OTGActivity;
import module.home.activity.OTGConfirmActivity;
import module.home.activity.OTGNoSdCardActivity;
import module.model.BackgroundTaskHelper;

import uikit.component.EventHelper;
import uikit.component.Util;

/**
 * Only a started service: onBind returns null, so clients read the state through the shared
 * OTGDevice instead of binding.
 */
public class OTGService extends Service {

    public static final String NAME = "module.home.udisk.OTGService";

    private final String TAG = "Feng@OTGService";
    private final String PHOTO_ROOT = "DCIM";

    private BroadcastReceiver mOtgBroadcastReceiver;

    /**
     * The one state object for this service: it holds the storage device, capacity figures, the
     * media list and curStatus, and is also published through OTGHelper.
     */
    private OTGDevice mOTGDevice;

    /**
     * Whether permission was already held when the device was discovered; postStatus uses it to
     * choose the screen to open on Docked and clears it on Off.
     */
    private boolean mAlreadyHasPermission;

    /**
     * Set only after device.init() succeeds, so closeDevice never closes a device that was never
     * opened.
     */
    private boolean mDeviceInitialized;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mOTGDevice = new OTGDevice();
        // Publish the state object before any broadcast can arrive, so readers see every status
        // posted from here on.
        OTGHelper.getInstance().mOTGDevice = mOTGDevice;
        mOtgBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                Log.e(TAG, action);

                // USB权限确认
                if (ACTION_USB_PERMISSION.equals(action)) {
                    Log.e(TAG, "ACTION_USB_PERMISSION");
                    // The answer to the request made in discoverDevice: granted continues to
                    // setupDevice, denied only posts Denied.
                    UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (usbDevice != null) {
                        boolean b = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                        Log.e(TAG, "USB permission granted =-> " + b);
                        if (b) {
                            // 允许USB权限
                            setupDevice();
                        } else {
                            // 拒绝USB权限
                            postStatus(OTGDevice.Status.Denied);
                        }
                    }

                    // USB插入
                } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                    UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                    // Attach is posted even when no device extra is present; discovery and the
                    // permission flow run only when it is.
                    postStatus(OTGDevice.Status.Attach);

                    Log.e(TAG, "USB device attached device is null =-> " + (usbDevice == null));

                    if (usbDevice != null)
                        discoverDevice(usbDevice);

                    // USB拔出
                } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                    UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    Log.e(TAG, "USB device detached is null =-> " + (usbDevice == null));
                    if (usbDevice != null) {
                        // Close before posting Off, because posting Off also clears
                        // mAlreadyHasPermission for the next attach.
                        closeDevice();
                        postStatus(OTGDevice.Status.Off);
                    }
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter(ACTION_USB_PERMISSION);
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        registerReceiver(mOtgBroadcastReceiver, intentFilter);
        // Also handles a device that was already plugged in when the service started, since no
        // attach broadcast will come for it.
        discoverDevice(null);
    }


    private void postStatus(OTGDevice.Status status) {
        mOTGDevice.curStatus = status;
        EventHelper.post(CustomMessageConstant.UPDATE_OTG_DEVICE_STATUS, mOTGDevice);

        // Branches test the stored curStatus, which the line above has just set to the given
        // status.
        if (mOTGDevice.curStatus == OTGDevice.Status.Docked) {
            if (mAlreadyHasPermission) {
                // With permission already held, the launch flag chooses between OTGActivity
                // directly and OTGConfirmActivity; after a fresh grant OTGActivity always opens.
                // The flag is reset so only the first Docked after a launch uses it.
                if (ElephantApp.sIsLaunchForOtg) {
                    Util.startActivityWithFlagNewTask(this, OTGActivity.class);
                } else {
                    Util.startActivityWithFlagNewTask(this, OTGConfirmActivity.class);
                }
            } else {
                Util.startActivityWithFlagNewTask(this, OTGActivity.class);
            }

            ElephantApp.sIsLaunchForOtg = false;
        } else if (status == OTGDevice.Status.Off) {
            mAlreadyHasPermission = false;
        } else if (status == OTGDevice.Status.NoCard) {
            // NoCard is posted only when device.init() throws in setupDevice.
            Util.startActivityWithFlagNewTask(this, OTGNoSdCardActivity.class);
        }
    }

    /**
     * Docked is posted before the partitions are read, so the docked screen opens before the
     * capacity is known. UpdateCapacity and then the scan follow. A failed init stops here with
     * NoCard.
     */
    private void setupDevice() {
        Log.e(TAG, "setupDevice");
        try {
            mOTGDevice.device.init();
            mDeviceInitialized = true;
            postStatus(OTGDevice.Status.Docked);
        } catch (IOException e) {
            Log.e(TAG, "error setting up device", e);
            postStatus(OTGDevice.Status.NoCard);
            return;
        }

        // Only the first partition is used, here and in getMediaList.
        Partition partition = mOTGDevice.device.getPartitions().get(0);
        FileSystem currentFs = partition.getFileSystem();
        mOTGDevice.totalSpace = currentFs.getCapacity();
        mOTGDevice.freeSpace = currentFs.getFreeSpace();

        Log.e(TAG, String.format("totalSpace =-> %s, freeSpace =-> %s", FilesUtils.formatFileSize(currentFs.getCapacity()), FilesUtils.formatFileSize(currentFs.getFreeSpace())));

        postStatus(OTGDevice.Status.UpdateCapacity);

        execGetMediaListTask();
    }

    /**
     * 从U盘获取列表
     */
    private void execGetMediaListTask() {
        // Preparing is set before the task starts, so a second call while a scan runs returns at
        // once.
        if (mOTGDevice.curStatus == OTGDevice.Status.Preparing) return;
        postStatus(OTGDevice.Status.Preparing);

        // run does the scan and the sort, and its result goes to onUICall. Any exception gives
        // null, which becomes Error. An empty but non-null list still gives Prepared.
        BackgroundTaskHelper.exec(new BackgroundTaskHelper.Func<List<OTGMedia>>() {
            @Override
            public List<OTGMedia> run() {
                List<OTGMedia> otgMedias = null;

                try {
                    otgMedias = getMediaList();

                    if (Util.isNotEmpty(otgMedias)) {
                        long st = System.currentTimeMillis();
                        Collections.sort(otgMedias, new Comparator<OTGMedia>() {
                            @Override
                            public int compare(OTGMedia o1, OTGMedia o2) {
                                long t1 = o1.usbFile.createdAt();
                                long t2 = o2.usbFile.createdAt();
                                // Newest first: with t1 = 200 and t2 = 100 the result is -1, so o1
                                // is placed before o2.
                                return t1 - t2 > 0 ? -1 : (t1 - t2 < 0 ? 1 : 0);
                            }
                        });
                        Log.e(TAG, "sortByDate cost =-> " + (System.currentTimeMillis() - st));
                    }

                } catch (Exception e) {
                    Log.e(TAG, "error getting media list", e);
                    otgMedias = null;
                }

                return otgMedias;
            }
        }, new BackgroundTaskHelper.CallbackAdapter<List<OTGMedia>>() {
            @Override
            public void onUICall(List<OTGMedia> mvMedias) {
                if (mvMedias == null) {
                    postStatus(OTGDevice.Status.Error);
                } else {
                    mOTGDevice.data = mvMedias;
                    postStatus(OTGDevice.Status.Prepared);
                }
            }
        });
    }

    private List<OTGMedia> getMediaList() throws IOException {
        Partition partition = mOTGDevice.device.getPartitions().get(0);
        FileSystem currentFs = partition.getFileSystem();
        UsbFile root = currentFs.getRootDirectory();

        List<OTGMedia> otgMedias = new ArrayList<>();
        boolean isVideoDecodeLimitedTo1080 = PlatformUtils.isVideoDecodeLimitedTo1080();

        // A missing root or an unreadable listing gives an empty list, not an error.
        if (root == null) return otgMedias;
        UsbFile[] usbFiles = root.listFiles();
        if (usbFiles == null) return otgMedias;

        String serialNumber = mOTGDevice.device.getUsbDevice().getSerialNumber();

        for (UsbFile usbFile : usbFiles) {
            if (!usbFile.isDirectory() || !PHOTO_ROOT.equals(usbFile.getName())) continue;

            // 只处理第一个DCIM目录
            UsbFile[] uFiles = usbFile.listFiles();
            // Only the first directory named DCIM is used. If it cannot be listed, the scan ends
            // here with whatever has been collected.
            if (uFiles == null) return otgMedias;
            for (UsbFile uFile : uFiles) {
                if (uFile == null || !uFile.isDirectory()) {
                    continue;
                }

                UsbFile[] files = uFile.listFiles();
                if (files == null) continue;

                for (UsbFile file : files) {
                    long length = file.getLength();
                    if (length <= 0) {
                        continue;
                    }

                    String name = file.getName();
                    OTGMedia otgMedia = new OTGMedia();
                    // For a file "A.jpg" in folder "100X" this gives "DCIM/100X/A.jpg" on Android,
                    // and the query path below becomes "/tmp/SD0/DCIM/100X/A.jpg".
                    otgMedia.wholePath = PHOTO_ROOT + File.separator + uFile.getName() + File.separator + name;
                    otgMedia.usbFile = file;
                    otgMedia.uuid = serialNumber;
                    otgMedia.length = length;
                    otgMedia.fs = currentFs;

                    // 根据uuid和HttpStoragePath查询媒体文件
                    String localPath = null;
                    String httpStoragePath = "/tmp/SD0/" + otgMedia.wholePath;
                    List<MVMedia> medias =  MVMedia.querySavedMedias(serialNumber, httpStoragePath, null);
                    if (Util.isNotEmpty(medias)) {
                        for (MVMedia m : medias) {
                            long size = m.getSize();
                            long downloadedSize = m.getDownloadedSize();
                            // A record counts as downloaded only if its size is positive, fully
                            // downloaded, and its local file passes Util.isValidFile. The first
                            // such record wins.
                            if (size > 0 && size == downloadedSize) {
                                if (Util.isValidFile(m.getLocalPath())) {
                                    localPath = m.getLocalPath();
                                    otgMedia.downloadedLength = size;
                                    otgMedia.curStatus = OTGMedia.Status.Completed;
                                    break;
                                }
                            }
                        }
                    }
                    if (Util.isEmpty(localPath)) {
                        // Otherwise the expected download target is the album directory string
                        // with the file name appended directly.
                        localPath = AppStorageManager.getAlbumDir() + name;
                    }

                    otgMedia.localPath = localPath;

                    String nameLower = name.toLowerCase();
                    // Only ".jpg" files count as photos (type 0), and every one is kept. Every
                    // other file is typed as video (type 1) but is kept only if it ends with the
                    // extension chosen by the decoder limit.
                    boolean isPhoto = nameLower.endsWith(".jpg");
                    if (isPhoto) {
                        otgMedia.type = 0;
                        otgMedias.add(otgMedia);
                    } else {
                        otgMedia.type = 1;

                        if (isVideoDecodeLimitedTo1080) {
                            if(nameLower.endsWith(MVMedia.ABFileType.toLowerCase())) {
                                otgMedias.add(otgMedia);
                            }
                        } else {
                            if(nameLower.endsWith(MVMedia.AAFileType.toLowerCase())) {
                                otgMedias.add(otgMedia);
                            }
                        }
                    }

                    // 保存媒体记录
                    if (Util.isEmpty(medias)) {
                        // Runs for every file with no saved record, whether or not the file was
                        // added to the list above.
                        MVMedia savedMedia = MVMediaManager.sharedInstance().obtainCameraMedia(serialNumber, httpStoragePath, false);
                        savedMedia.setIsStitched(false);
                        savedMedia.setMediaType(isPhoto ? 0 : 1);
                        savedMedia.save();
                    }
                }
            }
            return otgMedias;
        }
        return otgMedias;
    }

    private boolean isAvailableDevice() {
        String serialID = mOTGDevice.device.getUsbDevice().getSerialNumber();
        String deviceName = mOTGDevice.device.getUsbDevice().getDeviceName();
        String produceName = mOTGDevice.device.getUsbDevice().getProductName();
        int productId = mOTGDevice.device.getUsbDevice().getProductId();
        int venderId = mOTGDevice.device.getUsbDevice().getVendorId();

        Log.e(TAG, String.format("serialID =-> %s, deviceName =-> %s, produceName =-> %s, venderId =-> %s, productId =-> %s", serialID, deviceName, produceName, venderId, productId));

        // Acceptance depends only on the product name compared with a fixed value; the other
        // fields are read just for the log line.
        return Util.isAllNotEmptyAndEquals(produceName, "QJXJ01FJ");
    }

    private void discoverDevice(UsbDevice usbDevice) {
        // Whatever device the broadcast carried, the first mass-storage device the library reports
        // is the one used.
        UsbMassStorageDevice[] devices = UsbMassStorageDevice.getMassStorageDevices(this);

        if (devices.length == 0) {
            Log.w(TAG, "no device found!");
            return;
        }

        UsbMassStorageDevice device = devices[0];
        mOTGDevice.device = device;

        if (isAvailableDevice()) {
            Log.w(TAG, "availableDevice");
            Log.e(TAG, "requestPermission");

            UsbDevice usbDev = device.getUsbDevice();
            UsbManager usbManager = (UsbManager) ElephantApp.getInstance().getSystemService(Context.USB_SERVICE);
            // Recorded before setupDevice runs, because postStatus reads it when Docked is posted
            // to choose the screen.
            mAlreadyHasPermission = usbManager.hasPermission(usbDev);
            Log.e(TAG, "alreadyHadPermission =-> " + mAlreadyHasPermission);
            if (mAlreadyHasPermission) {
                // 已经有权限了
                setupDevice();
            } else {
                Intent intent = new Intent(ACTION_USB_PERMISSION);
                // FLAG_ONE_SHOT makes the PendingIntent usable once; the reply comes back to the
                // receiver registered in onCreate under ACTION_USB_PERMISSION.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
                usbManager.requestPermission(usbDev, pendingIntent);
            }
        } else {
            // A device that is not accepted is reported as Off, which also clears
            // mAlreadyHasPermission.
            postStatus(OTGDevice.Status.Off);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the shared reference stops other code from reading state after the service is
        // gone; the device is closed after the receiver is removed.
        OTGHelper.getInstance().mOTGDevice = null;
        if (mOtgBroadcastReceiver != null)
            unregisterReceiver(mOtgBroadcastReceiver);
        closeDevice();
    }

    private void closeDevice() {
        if (mDeviceInitialized && mOTGDevice.device != null) {
            mOTGDevice.device.close();
        }
        mDeviceInitialized = false;
    }

    /**
     * Action used both for the PendingIntent in discoverDevice and for the receiver's filter, so
     * the two must stay the same.
     */
    public static final String ACTION_USB_PERMISSION = "com.zenrinex.madv.USB_PERMISSION";

}
