// Stands for a USB mass-storage device on the phone's USB port (a USB stick, or the camera in USB
// mode), which this machine does not have. attach() plugs it in: Robolectric's UsbManager lists it
// (one interface of class 8 / subclass 6 / protocol 80 with one bulk IN and one bulk OUT endpoint)
// with the user's permission, and its medium is made from the folder the madv.usb.dir setting
// names (Fat32Image: an MBR with one FAT32 partition); the folder missing is a device without a
// medium, as the camera without its card. Over the bulk-only transport (a 31-byte CBW, the data,
// a 13-byte CSW) it answers INQUIRY, TEST UNIT READY, REQUEST SENSE, READ CAPACITY(10), READ(10)
// and WRITE(10); pullOut() takes it away, after which transfers fail. ShadowUsbStickConnection
// carries the app's UsbDeviceConnection transfers to it.
package standin.system;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;

public final class UsbStick {
    private static final String USB_DIR = System.getProperty("madv.usb.dir");
    private static final String DEVICE_NAME = "/dev/bus/usb/001/002";
    private static final int CBW_SIGNATURE = 0x43425355;
    private static final int CSW_SIGNATURE = 0x53425355;
    private static final int SENSE_NOT_READY = 0x02;
    private static final int SENSE_ILLEGAL_REQUEST = 0x05;
    private static final Map<String, UsbStick> sAttached = new HashMap<>();

    /** null: no medium. */
    private final Fat32Image mMedium;
    private int mSenseKey;
    private int mSenseCode;
    private int mTag;
    private ByteBuffer mDataIn;
    private byte[] mDataOut;
    private int mDataOutFilled;
    private long mWriteLba;
    private ByteBuffer mStatus;

    private UsbStick(Fat32Image medium) {
        mMedium = medium;
    }

    /** Plugs the device in, its medium made from the madv.usb.dir folder as it is now. */
    public static UsbDevice attach(String productName, final String serial) throws IOException {
        UsbEndpoint in = new UsbEndpoint(UsbConstants.USB_DIR_IN | 1, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);
        UsbEndpoint out = new UsbEndpoint(UsbConstants.USB_DIR_OUT | 2, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);
        UsbInterface storage = new UsbInterface(0, 0, "Mass Storage", UsbConstants.USB_CLASS_MASS_STORAGE, 6, 80);
        storage.setEndpoints(new Parcelable[]{in, out});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 250);
        configuration.setInterfaces(new Parcelable[]{storage});
        UsbDevice device = new UsbDevice.Builder(DEVICE_NAME, 0x2ca3, 0x0101, 0, 0, 0, "360 Camera", productName, "1.0",
                new UsbConfiguration[]{configuration}, serial, false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return serial;
                    }
                });
        boolean medium = USB_DIR != null && new File(USB_DIR).isDirectory();
        synchronized (sAttached) {
            sAttached.put(DEVICE_NAME, new UsbStick(medium ? new Fat32Image(new File(USB_DIR)) : null));
        }
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, true);
        return device;
    }

    /** Pulls the device out: it leaves the UsbManager's list and answers no transfer. */
    public static void pullOut(UsbDevice device) {
        synchronized (sAttached) {
            sAttached.remove(device.getDeviceName());
        }
        shadowOf(usbManager()).removeUsbDevice(device);
    }

    private static UsbManager usbManager() {
        return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }

    /** The device plugged in under that name, null once pulled out. */
    static UsbStick of(UsbDevice device) {
        synchronized (sAttached) {
            return sAttached.get(device.getDeviceName());
        }
    }

    /** The host sends a CBW, or the data of the command in progress. */
    synchronized int bulkOut(byte[] data, int offset, int length) {
        if (mDataOut != null) {
            int n = Math.min(length, mDataOut.length - mDataOutFilled);
            System.arraycopy(data, offset, mDataOut, mDataOutFilled, n);
            mDataOutFilled += n;
            if (mDataOutFilled == mDataOut.length) {
                if (mWriteLba >= 0) {
                    mMedium.write(mWriteLba, mDataOut, 0, mDataOut.length);
                }
                mDataOut = null;
                mStatus = status(mWriteLba >= 0 ? 0 : mDataOutFilled);
                if (mWriteLba < 0) {
                    mStatus.put(12, (byte) 1);
                }
            }
            return n;
        }
        ByteBuffer cbw = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        if (length != 31 || cbw.getInt(offset) != CBW_SIGNATURE) {
            return -1;
        }
        mTag = cbw.getInt(offset + 4);
        int transferLength = cbw.getInt(offset + 8);
        ByteBuffer cb = ByteBuffer.wrap(data, offset + 15, data[offset + 14] & 0x1F).slice();
        command(cb, transferLength);
        return length;
    }

    /** The host reads the data of the command in progress, then its CSW. */
    synchronized int bulkIn(byte[] data, int offset, int length) {
        ByteBuffer source = mDataIn != null ? mDataIn : mStatus;
        if (source == null) {
            return -1;
        }
        int n = Math.min(length, source.remaining());
        source.get(data, offset, n);
        if (!source.hasRemaining()) {
            if (source == mDataIn) {
                mDataIn = null;
            } else {
                mStatus = null;
            }
        }
        return n;
    }

    private void command(ByteBuffer cb, int transferLength) {
        byte[] reply = null;
        boolean passed = true;
        long lba = cb.limit() >= 6 ? cb.getInt(2) & 0xFFFFFFFFL : 0;
        int blocks = cb.limit() >= 9 ? cb.getShort(7) & 0xFFFF : 0;
        switch (cb.get(0) & 0xFF) {
            case 0x12: // INQUIRY
                reply = ByteBuffer.allocate(36).put(1, (byte) 0x80).put(2, (byte) 4).put(3, (byte) 2).put(4, (byte) 31).array();
                System.arraycopy("Generic Mass Storage    1.00".getBytes(StandardCharsets.US_ASCII), 0, reply, 8, 28);
                break;
            case 0x00: // TEST UNIT READY
                passed = ready();
                break;
            case 0x03: // REQUEST SENSE
                reply = ByteBuffer.allocate(18).put(0, (byte) 0x70).put(2, (byte) mSenseKey).put(7, (byte) 10)
                        .put(12, (byte) mSenseCode).array();
                mSenseKey = 0;
                mSenseCode = 0;
                break;
            case 0x25: // READ CAPACITY(10): the last block's address and the block length
                passed = ready();
                reply = ByteBuffer.allocate(8).putInt((int) (Fat32Image.SECTORS - 1)).putInt(Fat32Image.SECTOR).array();
                break;
            case 0x28: // READ(10)
                passed = ready() && inRange(lba, blocks);
                if (passed) {
                    reply = new byte[blocks * Fat32Image.SECTOR];
                    mMedium.read(lba, reply, 0, blocks);
                }
                break;
            case 0x2A: // WRITE(10): the blocks follow
                passed = ready() && inRange(lba, blocks);
                mWriteLba = passed ? lba : -1;
                break;
            default:
                passed = fail(SENSE_ILLEGAL_REQUEST, 0x20);
        }
        boolean out = (cb.get(0) & 0xFF) == 0x2A;
        if (transferLength > 0 && out) {
            mDataOut = new byte[transferLength];
            mDataOutFilled = 0;
            return;
        }
        int sent = passed && reply != null ? Math.min(reply.length, transferLength) : 0;
        if (transferLength > 0) {
            // The host reads all it asked for: what the command has, then padding.
            byte[] in = new byte[transferLength];
            System.arraycopy(reply != null ? reply : in, 0, in, 0, sent);
            mDataIn = ByteBuffer.wrap(in);
        }
        mStatus = status(passed ? transferLength - sent : transferLength);
        if (!passed) {
            mStatus.put(12, (byte) 1);
        }
    }

    private boolean ready() {
        return mMedium != null || fail(SENSE_NOT_READY, 0x3A);
    }

    private boolean inRange(long lba, int blocks) {
        return lba + blocks <= Fat32Image.SECTORS || fail(SENSE_ILLEGAL_REQUEST, 0x21);
    }

    private boolean fail(int senseKey, int senseCode) {
        mSenseKey = senseKey;
        mSenseCode = senseCode;
        return false;
    }

    private ByteBuffer status(int residue) {
        ByteBuffer csw = ByteBuffer.allocate(13).order(ByteOrder.LITTLE_ENDIAN);
        csw.putInt(CSW_SIGNATURE).putInt(mTag).putInt(residue).put((byte) 0).flip();
        return csw;
    }
}
