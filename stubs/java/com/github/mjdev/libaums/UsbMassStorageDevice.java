package com.github.mjdev.libaums;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.github.mjdev.libaums.fs.FileSystem;
import com.github.mjdev.libaums.partition.Partition;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the libaums USB mass-storage library, which is not served here. The stick is the
 * folder the madv.usb.dir setting names, shown as one partition; every UsbDevice the UsbManager
 * lists is taken for that stick. No setting or no UsbDevice means no device; no folder means a
 * device without a medium (a camera without its card), which fails to open.
 */
public class UsbMassStorageDevice {
    private static final String USB_DIR = System.getProperty("madv.usb.dir");

    private final Context mContext;
    private final UsbDevice mUsbDevice;
    private final File mRoot;
    private List<Partition> mPartitions = Collections.emptyList();

    private UsbMassStorageDevice(Context context, UsbDevice usbDevice, File root) {
        mContext = context.getApplicationContext();
        mUsbDevice = usbDevice;
        mRoot = root;
    }

    public static UsbMassStorageDevice[] getMassStorageDevices(Context context) {
        List<UsbMassStorageDevice> devices = new ArrayList<>();
        if (USB_DIR != null) {
            UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            if (usbManager != null) {
                for (UsbDevice usbDevice : usbManager.getDeviceList().values()) {
                    devices.add(new UsbMassStorageDevice(context, usbDevice, new File(USB_DIR)));
                }
            }
        }
        return devices.toArray(new UsbMassStorageDevice[0]);
    }

    public UsbDevice getUsbDevice() {
        return mUsbDevice;
    }

    /**
     * Opens the stick: it needs the user's USB permission and the folder still there.
     */
    public void init() throws IOException {
        UsbManager usbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        if (usbManager == null || !usbManager.hasPermission(mUsbDevice)) {
            throw new IOException("no permission for " + mUsbDevice.getDeviceName());
        }
        if (!mRoot.isDirectory()) {
            throw new IOException("no medium at " + mRoot);
        }
        mPartitions = Collections.singletonList(new Partition(new FileSystem(mRoot)));
    }

    public List<Partition> getPartitions() {
        return mPartitions;
    }

    public void close() {
        mPartitions = Collections.emptyList();
    }
}
