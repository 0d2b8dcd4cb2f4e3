package unnamed;

import javax.microedition.rms.RecordStore;

/**
 * One record store, opened by name. Record ids are the sections of the file; a failed open, read
 * or write leaves the store as it was.
 */
public final class BinaryFile {

    private RecordStore store = null;

    public BinaryFile(String name) {
        try {
            store = RecordStore.openRecordStore(name, true);
        } catch (Exception e) {
        }
    }

    /** Returns the bytes of record id, or null if there is no such record. */
    public final byte[] read(int id) {
        try {
            return store.getRecord(id);
        } catch (Exception e) {
            return null;
        }
    }

    /** Adds empty records until id exists, then sets its bytes. */
    public final void write(int id, byte[] data) {
        try {
            while (store.getNextRecordID() <= id) {
                store.addRecord(null, 0, 0);
            }
            store.setRecord(id, data, 0, data.length);
        } catch (Exception e) {
        }
    }

    public final void close() {
        try {
            store.closeRecordStore();
        } catch (Exception e) {
        }
        store = null;
    }
}
