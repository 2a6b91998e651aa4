/*
 * Keeps a grid of score rows, each with a fixed number of name and score slots ordered best first,
 * and stores it as a single record in a named record store. The constructor loads that record. If
 * the store is empty, unreadable or was saved with a different layout, it instead fills every slot
 * with the default name and score and writes that. Callers then test scores with qualifiesForRow
 * and beatsTop, place them with insertEntry and call save to write the grid back. serialize
 * defines the one record format both paths share: row and column counts as bytes, the order flag,
 * then each row's name and score pairs in row-major order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public class HighScoreTable {
    private int rowCount;
    private int columnCount;
    /**
     * True when higher scores rank first; it flips every comparison and is part of the stored
     * layout, so changing it discards saved data.
     */
    private boolean descending;
    /**
     * names[row][col] pairs with scores[row][col]; column 0 holds the best entry of a row and the
     * last column the worst kept.
     */
    private String[][] names;
    private int[][] scores;
    /**
     * Kept so save can reopen the same store later.
     */
    private String storeName;

    public HighScoreTable(String name, String defaultName, int defaultScore, int rowCount, int columnCount,
            boolean descending) {
        // Any failure, including one inside the recovery steps, leaves through sneakyThrow
        // unchanged.
        try {
            storeName = name;
            // Set first, because serialize writes the table from these fields.
            this.rowCount = rowCount;
            this.columnCount = columnCount;
            this.descending = descending;
            RecordStore store;
            boolean needsFreshInit = false;
            try {
                store = RecordStore.openRecordStore(name, true);
            } catch (Exception e) {
                // Store could not be opened; recreate it
                RecordStore.deleteRecordStore(name);
                store = RecordStore.openRecordStore(name, true);
                needsFreshInit = true;
            }

            // Only record ID 1 is read; save keeps the table in that record by recreating the
            // store.
            if (store.getNumRecords() != 0) {
                byte[] bytes = store.getRecord(1);
                ByteArrayInputStream bin = new ByteArrayInputStream(bytes);
                DataInputStream din = null;

                try {
                    din = new DataInputStream(bin);
                    byte savedRowCount = din.readByte();
                    byte savedColumnCount = din.readByte();
                    boolean savedDescending = din.readBoolean();

                    // Any difference in counts or order makes the stored grid unusable, so it is
                    // dropped rather than reshaped.
                    if (savedRowCount != rowCount || savedColumnCount != columnCount || descending != savedDescending) {
                        // Layout changed — discard stale data
                        din.close();
                        din = null;
                        store.closeRecordStore();
                        RecordStore.deleteRecordStore(name);
                        store = RecordStore.openRecordStore(name, true);
                        needsFreshInit = true;
                    } else {
                        names = new String[rowCount][];
                        scores = new int[rowCount][];
                        for (int a = 0; a < rowCount; a++) {
                            names[a] = new String[columnCount];
                            scores[a] = new int[columnCount];
                            for (int b = 0; b < columnCount; b++) {
                                names[a][b] = din.readUTF();
                                scores[a][b] = din.readInt();
                            }
                        }
                        din.close();
                        din = null;
                    }
                } catch (Exception e) {
                    // Corrupt data — discard and start fresh
                    store.closeRecordStore();
                    RecordStore.deleteRecordStore(name);
                    store = RecordStore.openRecordStore(name, true);
                    needsFreshInit = true;
                } finally {
                    // din is nulled after each explicit close, so this only closes it when a read
                    // threw.
                    if (din != null)
                        din.close();
                }
            }

            // Also reached after a delete, where the reopened store is empty and needsFreshInit is
            // set.
            if (store.getNumRecords() == 0 || needsFreshInit) {
                names = new String[rowCount][];
                scores = new int[rowCount][];

                for (int a = 0; a < rowCount; a++) {
                    names[a] = new String[columnCount];
                    scores[a] = new int[columnCount];

                    for (int b = 0; b < columnCount; b++) {
                        names[a][b] = defaultName;
                        scores[a][b] = defaultScore;
                    }
                }

                byte[] bytes = serialize();
                store.addRecord(bytes, 0, bytes.length);
            }

            store.closeRecordStore();
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public void save() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(storeName, true);
            byte[] bytes = serialize();

            // With no record the table becomes the first one; otherwise the whole store is deleted
            // and recreated so the new record again gets ID 1, which the constructor reads.
            if (store.getNumRecords() == 0) {
                store.addRecord(bytes, 0, bytes.length);
            } else {
                store.closeRecordStore();
                RecordStore.deleteRecordStore(storeName);
                store = RecordStore.openRecordStore(storeName, true);
                store.addRecord(bytes, 0, bytes.length);
            }

            store.closeRecordStore();
        } catch (Throwable t) {
            // An open store could not be deleted by the next save.
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception ignored) {
                }
            }
            throw sneakyThrow(t);
        }
    }

    /**
     * Writes the layout the constructor parses; writeByte keeps only the low eight bits of each
     * count.
     */
    private byte[] serialize() {
        try {
            byte[] ret = null;
            ByteArrayOutputStream out = null;

            try {
                out = new ByteArrayOutputStream();
                DataOutputStream dout = new DataOutputStream(out);
                dout.writeByte(rowCount);
                dout.writeByte(columnCount);
                dout.writeBoolean(descending);

                for (int a = 0; a < rowCount; a++) {
                    for (int b = 0; b < columnCount; b++) {
                        dout.writeUTF(names[a][b]);
                        dout.writeInt(scores[a][b]);
                    }
                }

                ret = out.toByteArray();
            } catch (Exception e) {
                // Rethrown so the finally block still closes the stream before sneakyThrow passes
                // it on.
                throw e;
            } finally {
                if (out != null) {
                    out.close();
                }
            }

            return ret;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public int getColumnCount() {
        return columnCount;
    }

    public boolean qualifiesForRow(int row, int score) {
        // Compares against the worst kept score; a tie with it does not qualify, matching
        // insertEntry, which drops a score equal to the last entry.
        int last = scores[row][columnCount - 1];
        if (descending) {
            return (score > last);
        } else {
            return (score < last);
        }
    }

    public boolean beatsTop(int row, int score) {
        int top = scores[row][0];
        if (descending) {
            // Unlike qualifiesForRow, a tie with the best entry counts.
            return (score >= top);
        } else {
            return (score <= top);
        }
    }

    public int getScore(int row, int col) {
        return scores[row][col];
    }

    /**
     * Expects the row sorted best first, as the all-equal defaults and each earlier insert leave
     * it; the worst entry falls off the end.
     */
    public void insertEntry(int row, String name, int score) {
        if (name == null || name.equals("")) {
            name = " ";
        }

        int lastIdx = (columnCount - 1);

        // Scans from the worst slot toward the best while the new score is strictly better, so it
        // lands after any equal scores.
        int idx = lastIdx;
        if (descending) {
            while ((idx >= 0) && (score > scores[row][idx])) {
                idx--;
            }
        } else {
            while ((idx >= 0) && (score < scores[row][idx])) {
                idx--;
            }
        }

        // Example, descending row [90,70,50] with score 70: the scan stops at idx 1, so idx
        // becomes 2; nothing shifts and slot 2 takes 70, giving [90,70,70]. Score 40 stops at idx
        // 2 and becomes 3, so nothing is placed.
        idx++;

        for (int a = lastIdx - 1; a >= idx; a--) {
            names[row][a + 1] = names[row][a];
            scores[row][a + 1] = scores[row][a];
        }

        // idx equals columnCount when the score did not make the table
        if (idx < columnCount) {
            names[row][idx] = name;
            scores[row][idx] = score;
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call and the cast is erased, so the original
        // Throwable leaves unwrapped; the return type lets callers write throw so the compiler
        // sees the path end.
        throw (T) thrown;
    }
}
