/*
 * Static helpers over the MIDP record store and JAR resources. Each record call opens the named
 * store, does one operation and closes it. Failure comes back as a return value instead of an
 * exception: false, -1, a one-byte {-1} array or null.
 */
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

public final class Storage {
   
    public static final boolean createStore(String name) {
        try {
            // Opening with create true makes the store when it is absent.
            RecordStore.openRecordStore(name, true).closeRecordStore();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static final boolean storeExists(String name) {
        try {
            // Opening without create fails for a missing store, and the catch turns that into
            // false.
            RecordStore.openRecordStore(name, false).closeRecordStore();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static final int appendRecord(String name, byte[] data) {
        int recordId = -1;
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            recordId = store.addRecord(data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception e) {
        }
        return recordId;
    }

    public static final boolean writeRecord(String name, int recordId, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            store.setRecord(recordId, data, 0, data.length);
            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static final byte[] readRecord(String name, int recordId) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte[] data = new byte[store.getRecordSize(recordId)];
            store.getRecord(recordId, data, 0);
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            // The one-element fallback lets callers read index 0 without a length check.
            return new byte[]{-1};
        }
    }

    public static final int bytesToInt(byte b0, byte b1, byte b2, byte b3) {
        // The value is big-endian, and masking each byte with 255 stops sign extension. So bytes
        // {0,0,1,44} give 300, and intToBytes(300) gives them back.
        return ((b0 & 255) << 24)
               + ((b1 & 255) << 16)
               + ((b2 & 255) << 8)
               + (b3 & 255);
    }

    public static final byte[] intToBytes(int i) {
        byte[] data = new byte[4];
        data[0] = (byte) (i >> 24 & 255);
        data[1] = (byte) (i >> 16 & 255);
        data[2] = (byte) (i >> 8 & 255);
        data[3] = (byte) (i & 255);
        return data;
    }

    public static final DataInputStream openResource(String path) {
        try {
            return new DataInputStream(new Object().getClass().getResourceAsStream(path));
        } catch (Exception e) {
            return null;
        }
    }
}
