/*
 * Holds one USB mass-storage device with its status, media list and space figures.
 */
package module.home.udisk;

import com.github.mjdev.libaums.UsbMassStorageDevice;

import java.util.List;

public class OTGDevice {
    public UsbMassStorageDevice device;
    public Status curStatus = Status.Off;
    public List<OTGMedia> data;
    public long freeSpace;
    public long totalSpace;

    /**
     * Order matters: isDocked counts Docked and every later constant as docked.
     */
    public static enum Status {
        Off, Attach, Denied, NoCard, Docked, Preparing, Prepared,Error, UpdateCapacity
    }
}
