/*
 * SaveStore writes int arrays as big-endian 4-byte values, and strings as UTF-8 bytes, each into
 * one record of a named record store. It reads them back by record id. Every call opens the store
 * and closes it again, so no handle lives between calls. All writes pass through writeRecord, and
 * all reads pass through readRecord, which turns any store error into a RuntimeException.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

/**
 * Keeps ints and names in RecordStore records. Reading a store or record that does not exist
 * throws an unchecked exception; writes and clear swallow their errors.
 */
public class SaveStore {

    public void writeInts(String store, int[] values, int recordId) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int i = 0; i < values.length; i++) {
                out.writeInt(values[i]);
            }
            // A failed write is dropped without a trace, so the caller cannot tell whether the
            // data reached the store.
            writeRecord(store, bytes.toByteArray(), recordId);
        } catch (Exception storeError) {
        }
    }

    public int[] readInts(String store, int count, int recordId) {
        // readRecord is called outside the try block, so its RuntimeException reaches the caller
        // unwrapped.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(readRecord(store, recordId)));
        int[] values = new int[count];
        try {
            for (int i = 0; i < count; i++) {
                // A record shorter than count * 4 bytes makes readInt throw. For example, 3 ints
                // hold 12 bytes, so reading 4 of them fails.
                values[i] = in.readInt();
            }
        } catch (Exception readError) {
            throw new RuntimeException(readError.toString());
        }
        return values;
    }

    public void writeString(String store, String text, int recordId) {
        try {
            writeRecord(store, text.getBytes("UTF-8"), recordId);
        } catch (Exception storeError) {
        }
    }

    public String readString(String store, int recordId) {
        try {
            return new String(readRecord(store, recordId), "UTF-8");
        } catch (java.io.UnsupportedEncodingException readError) {
            throw new RuntimeException(readError.toString());
        }
    }

    public int getRecordSize(String store) {
        // The number of records, 0 when there is no store.
        try {
            // Passing false means the store is never created here. A missing store lands in the
            // catch block.
            RecordStore records = RecordStore.openRecordStore(store, false);
            int count = records.getNumRecords();
            records.closeRecordStore();
            return count;
        } catch (Exception storeError) {
            return 0;
        }
    }

    public void clear(String store) {
        try {
            RecordStore.deleteRecordStore(store);
        } catch (Exception storeError) {
        }
    }

    private void writeRecord(String store, byte[] data, int recordId) throws Exception {
        // A record id the store holds is replaced; one it does not hold yet is added.
        RecordStore records = RecordStore.openRecordStore(store, true);
        try {
            records.setRecord(recordId, data, 0, data.length);
        } catch (InvalidRecordIDException newRecord) {
            // addRecord assigns the store's next id, which can differ from recordId. In a new
            // store the first id is 1, even if 5 was asked for.
            records.addRecord(data, 0, data.length);
        } finally {
            // The store closes even when setRecord or addRecord throws.
            records.closeRecordStore();
        }
    }

    private byte[] readRecord(String store, int recordId) {
        try {
            RecordStore records = RecordStore.openRecordStore(store, false);
            try {
                // The inner finally closes the store before the bytes are returned. Errors from
                // opening or from getRecord both become a RuntimeException.
                return records.getRecord(recordId);
            } finally {
                records.closeRecordStore();
            }
        } catch (Exception storeError) {
            throw new RuntimeException(storeError.toString());
        }
    }
}
