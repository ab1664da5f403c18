// Stands for the medium in a USB mass-storage device (a stick, or the camera's SD card in USB mode):
// a disk image made from a folder of this machine, an MBR with one FAT32 partition holding the
// folder's files and subfolders, long file names as a camera writes them (LFN entries beside the
// 8.3 names), each file's last change time as its creation and change time. Kept as a sparse map
// of 512-byte sectors (sectors never written read as zeros), read and written by UsbStick.
package standin.system;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class Fat32Image {
    static final int SECTOR = 512;
    /** 64 MiB: with one sector per cluster that is well over the 65525 clusters FAT32 asks for. */
    static final long SECTORS = 64L * 1024 * 1024 / SECTOR;
    private static final int PARTITION_START = 2048;
    private static final int RESERVED = 32;
    private static final int FATS = 2;
    private static final int ROOT_CLUSTER = 2;
    private static final int END_OF_CHAIN = 0x0FFFFFFF;

    private final Map<Long, byte[]> mSectors = new HashMap<>();
    private final long mPartitionSectors = SECTORS - PARTITION_START;
    private final long mFatSectors;
    private final long mClusters;
    private int mNextCluster = ROOT_CLUSTER;

    /** The folder's content as a freshly written FAT32 volume. */
    Fat32Image(File folder) throws IOException {
        long dataAndFats = mPartitionSectors - RESERVED;
        mFatSectors = dataAndFats / (SECTOR / 4 + FATS) + 2;
        mClusters = dataAndFats - FATS * mFatSectors;

        writeDirectory(folder, -1);
        setFat(0, 0x0FFFFFF8);
        setFat(1, END_OF_CHAIN);

        ByteBuffer mbr = sector();
        mbr.put(446 + 4, (byte) 0x0C); // FAT32 with LBA addressing
        mbr.putInt(446 + 8, PARTITION_START).putInt(446 + 12, (int) mPartitionSectors);
        mbr.putShort(510, (short) 0xAA55);
        write(0, mbr.array(), 0, SECTOR);

        ByteBuffer boot = sector();
        boot.put(new byte[]{(byte) 0xEB, 0x58, (byte) 0x90}).put("MSWIN4.1".getBytes(StandardCharsets.US_ASCII));
        boot.putShort(11, (short) SECTOR).put(13, (byte) 1).putShort(14, (short) RESERVED).put(16, (byte) FATS);
        boot.put(21, (byte) 0xF8).putShort(24, (short) 63).putShort(26, (short) 255).putInt(28, PARTITION_START);
        boot.putInt(32, (int) mPartitionSectors).putInt(36, (int) mFatSectors).putInt(44, ROOT_CLUSTER);
        boot.putShort(48, (short) 1).putShort(50, (short) 6).put(64, (byte) 0x80).put(66, (byte) 0x29);
        boot.position(71);
        boot.put("NO NAME    FAT32   ".getBytes(StandardCharsets.US_ASCII));
        boot.putShort(510, (short) 0xAA55);
        write(PARTITION_START, boot.array(), 0, SECTOR);
        write(PARTITION_START + 6, boot.array(), 0, SECTOR);

        ByteBuffer info = sector();
        info.putInt(0, 0x41615252).putInt(484, 0x61417272);
        info.putInt(488, (int) (mClusters - (mNextCluster - ROOT_CLUSTER))).putInt(492, mNextCluster);
        info.putInt(508, 0xAA550000);
        write(PARTITION_START + 1, info.array(), 0, SECTOR);
    }

    private static ByteBuffer sector() {
        return ByteBuffer.allocate(SECTOR).order(ByteOrder.LITTLE_ENDIAN);
    }

    synchronized void read(long lba, byte[] dest, int offset, int count) {
        for (int i = 0; i < count; i++) {
            byte[] sector = mSectors.get(lba + i);
            if (sector == null) {
                Arrays.fill(dest, offset + i * SECTOR, offset + (i + 1) * SECTOR, (byte) 0);
            } else {
                System.arraycopy(sector, 0, dest, offset + i * SECTOR, SECTOR);
            }
        }
    }

    /** Writes length bytes at sector lba, a part of a sector left as it was. */
    synchronized void write(long lba, byte[] src, int offset, int length) {
        for (int done = 0; done < length; done += SECTOR, lba++) {
            byte[] sector = mSectors.get(lba);
            if (sector == null) {
                sector = new byte[SECTOR];
                mSectors.put(lba, sector);
            }
            System.arraycopy(src, offset + done, sector, 0, Math.min(SECTOR, length - done));
        }
    }

    private long clusterSector(int cluster) {
        return PARTITION_START + RESERVED + FATS * mFatSectors + (cluster - ROOT_CLUSTER);
    }

    private void setFat(int cluster, int value) {
        byte[] entry = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
        for (int fat = 0; fat < FATS; fat++) {
            long lba = PARTITION_START + RESERVED + fat * mFatSectors + cluster * 4L / SECTOR;
            byte[] sector = mSectors.get(lba);
            if (sector == null) {
                sector = new byte[SECTOR];
                mSectors.put(lba, sector);
            }
            System.arraycopy(entry, 0, sector, cluster * 4 % SECTOR, 4);
        }
    }

    /** A chain of contiguous clusters holding data; returns its first cluster, 0 for no data. */
    private int allocate(int length) throws IOException {
        int count = (length + SECTOR - 1) / SECTOR;
        if (count == 0) {
            return 0;
        }
        int first = mNextCluster;
        if (first - ROOT_CLUSTER + count > mClusters) {
            throw new IOException("the stick's folder does not fit in " + SECTORS * SECTOR + " bytes");
        }
        mNextCluster += count;
        for (int cluster = first; cluster < mNextCluster; cluster++) {
            setFat(cluster, cluster + 1 == mNextCluster ? END_OF_CHAIN : cluster + 1);
        }
        return first;
    }

    /**
     * Writes the folder as a directory (its clusters first, then its children's); returns its first
     * cluster. The root has no parent (-1) and no "." and ".." entries.
     */
    private int writeDirectory(File folder, int parentCluster) throws IOException {
        File[] children = folder.listFiles();
        Arrays.sort(children);
        boolean root = parentCluster < 0;
        int entries = root ? 0 : 2;
        for (File child : children) {
            entries += 1 + (isShortName(child.getName()) ? 0 : (child.getName().length() + 12) / 13);
        }
        int self = allocate(Math.max(1, entries) * 32);
        ByteBuffer dir = ByteBuffer.allocate((entries * 32 + SECTOR - 1) / SECTOR * SECTOR).order(ByteOrder.LITTLE_ENDIAN);
        if (!root) {
            entry(dir, ".          ".getBytes(StandardCharsets.US_ASCII), 0x10, self, 0, folder.lastModified());
            entry(dir, "..         ".getBytes(StandardCharsets.US_ASCII), 0x10, parentCluster, 0, folder.lastModified());
        }
        Set<String> shortNames = new HashSet<>();
        for (File child : children) {
            int cluster;
            int length = 0;
            if (child.isDirectory()) {
                cluster = writeDirectory(child, root ? 0 : self);
            } else {
                byte[] data = Files.readAllBytes(child.toPath());
                length = data.length;
                cluster = allocate(length);
                if (cluster != 0) {
                    write(clusterSector(cluster), data, 0, length);
                }
            }
            byte[] shortName = shortName(child.getName(), shortNames);
            if (!isShortName(child.getName())) {
                longNameEntries(dir, child.getName(), shortName);
            }
            entry(dir, shortName, child.isDirectory() ? 0x10 : 0x20, cluster, length, child.lastModified());
        }
        write(clusterSector(self), dir.array(), 0, dir.capacity());
        return self;
    }

    private static void entry(ByteBuffer dir, byte[] name, int attributes, int cluster, int length, long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        short fatDate = (short) ((c.get(Calendar.YEAR) - 1980) << 9 | (c.get(Calendar.MONTH) + 1) << 5 | c.get(Calendar.DAY_OF_MONTH));
        short fatTime = (short) (c.get(Calendar.HOUR_OF_DAY) << 11 | c.get(Calendar.MINUTE) << 5 | c.get(Calendar.SECOND) / 2);
        int start = dir.position();
        dir.put(name).put((byte) attributes).put((byte) 0).put((byte) 0);
        dir.putShort(fatTime).putShort(fatDate).putShort(fatDate).putShort((short) (cluster >>> 16));
        dir.putShort(fatTime).putShort(fatDate).putShort((short) cluster).putInt(length);
        dir.position(start + 32);
    }

    /** The long name in 13-character pieces, the last piece first, each with the short name's checksum. */
    private static void longNameEntries(ByteBuffer dir, String name, byte[] shortName) {
        int sum = 0;
        for (byte b : shortName) {
            sum = (((sum & 1) << 7) + ((sum & 0xFF) >> 1) + (b & 0xFF)) & 0xFF;
        }
        int pieces = (name.length() + 12) / 13;
        for (int piece = pieces; piece >= 1; piece--) {
            int start = dir.position();
            dir.put((byte) (piece == pieces ? 0x40 | piece : piece));
            for (int i = 0; i < 13; i++) {
                if (i == 5) {
                    dir.put((byte) 0x0F).put((byte) 0).put((byte) sum);
                } else if (i == 11) {
                    dir.putShort((short) 0);
                }
                int at = (piece - 1) * 13 + i;
                dir.putShort((short) (at < name.length() ? name.charAt(at) : at == name.length() ? 0 : 0xFFFF));
            }
            dir.position(start + 32);
        }
    }

    private static final String SHORT_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_-~!#$%&'(){}^@`";

    /** A name that 8.3 holds as it is: upper case, a base of 1-8 and an extension of 0-3 characters. */
    private static boolean isShortName(String name) {
        int dot = name.indexOf('.');
        String base = dot < 0 ? name : name.substring(0, dot);
        String ext = dot < 0 ? "" : name.substring(dot + 1);
        return base.length() >= 1 && base.length() <= 8 && ext.length() <= 3 && (dot < 0 || ext.length() > 0)
                && onlyShortChars(base) && onlyShortChars(ext);
    }

    private static boolean onlyShortChars(String s) {
        for (int i = 0; i < s.length(); i++) {
            if (SHORT_CHARS.indexOf(s.charAt(i)) < 0) {
                return false;
            }
        }
        return true;
    }

    /** The 11-byte 8.3 name: the name itself where it fits, else BASE~N.EXT unique in its directory. */
    private static byte[] shortName(String name, Set<String> taken) {
        int dot = name.lastIndexOf('.');
        String base = clean(dot <= 0 ? name : name.substring(0, dot));
        String ext = clean(dot <= 0 ? "" : name.substring(dot + 1));
        String shortName;
        if (isShortName(name)) {
            shortName = String.format(Locale.ROOT, "%-8s%-3s", base, ext);
        } else {
            int n = 1;
            do {
                String tail = "~" + n++;
                shortName = String.format(Locale.ROOT, "%-8s%-3s",
                        base.substring(0, Math.min(base.length(), 8 - tail.length())) + tail,
                        ext.substring(0, Math.min(ext.length(), 3)));
            } while (taken.contains(shortName));
        }
        taken.add(shortName);
        return shortName.getBytes(StandardCharsets.US_ASCII);
    }

    private static String clean(String s) {
        StringBuilder sb = new StringBuilder();
        for (char ch : s.toUpperCase(Locale.ROOT).toCharArray()) {
            if (SHORT_CHARS.indexOf(ch) >= 0) {
                sb.append(ch);
            }
        }
        return sb.toString();
    }
}
