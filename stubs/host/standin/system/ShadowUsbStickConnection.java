// Stands for the phone's USB host connection to a plugged-in device (android.hardware.usb.
// UsbDeviceConnection, which talks to the kernel's USB driver): a Robolectric shadow, registered in
// src/test/resources/robolectric.properties, that carries the bulk transfers and the mass-storage
// class request GET MAX LUN to the UsbStick plugged in under the connection's device, and fails
// them (-1) once that device is pulled out.
package standin.system;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

@Implements(UsbDeviceConnection.class)
public class ShadowUsbStickConnection extends ShadowUsbDeviceConnection {
    private static final int GET_MAX_LUN = 0xFE;

    @RealObject
    private UsbDeviceConnection mConnection;

    private UsbStick stick() {
        UsbDevice device = ReflectionHelpers.getField(mConnection, "mDevice");
        return UsbStick.of(device);
    }

    @Implementation
    @Override
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
        return stick() != null && super.claimInterface(usbInterface, force);
    }

    @Implementation
    @Override
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        if (stick() == null || request != GET_MAX_LUN || length < 1) {
            return -1;
        }
        // One logical unit: the highest number is 0.
        buffer[0] = 0;
        return 1;
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        UsbStick stick = stick();
        if (stick == null) {
            return -1;
        }
        return endpoint.getDirection() == UsbConstants.USB_DIR_IN
                ? stick.bulkIn(buffer, offset, length) : stick.bulkOut(buffer, offset, length);
    }
}
