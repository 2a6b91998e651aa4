/*
 * Keeps a fixed grid of name and score lists, with rows of cols entries each, in one RMS record
 * store, and the best entry first in each row. The constructor opens the store and loads the saved
 * grid. It rebuilds the grid with default entries when the store is empty or unreadable, or when
 * the saved shape or sort order differs. Callers test scores with isBetterThanLast or
 * isAtLeastFirst, add them with insertScore, and persist the whole grid with save. serialize
 * produces the one record format that the constructor reads back.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public class ScoreTable
{
    /**
     * This throws if the store cannot be opened even after it is deleted and recreated. On return
     * the store is closed and both grids are filled.
     */
    public ScoreTable(String rsName, String defaultName, int defaultScore, int rows, int cols, boolean descending) throws Exception
    {
        boolean forceRecreate = false;

        this.storeName = rsName;
        // Set first, because serialize writes the table from these fields.
        this.rowCount = rows;
        this.colCount = cols;
        this.descending = descending;

        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore(rsName, true);
        }
        catch (Exception e1)
        {
            // A store that fails to open is deleted and recreated empty, and the block below then
            // fills it with defaults.
            RecordStore.deleteRecordStore(rsName);
            rs = RecordStore.openRecordStore(rsName, true);
            forceRecreate = true;
        }

        if (rs.getNumRecords() != 0)
        {
            // Only record 1 is read. save keeps the table in that record by recreating the store.
            byte[] data = rs.getRecord(1);

            DataInputStream dis = null;
            try
            {
                dis = new DataInputStream(new ByteArrayInputStream(data));


                // Values are read in the order serialize writes them: the three header values
                // first, then the entries.
                byte savedRows = dis.readByte();
                byte savedCols = dis.readByte();
                boolean savedOrder = dis.readBoolean();

                // A table saved with another shape or order is discarded, not converted. The
                // reopened store is empty, so defaults are written below.
                if ((savedRows != rows) || (savedCols != cols) || (descending != savedOrder))
                {
                    dis.close();
                    dis = null;

                    rs.closeRecordStore();
                    RecordStore.deleteRecordStore(rsName);
                    rs = RecordStore.openRecordStore(rsName, true);
                    forceRecreate = true;
                }
                else
                {
                    this.names = new String[rows][];
                    this.scores = new int[rows][];

                    for (int r = 0; r < rows; r++)
                    {
                        this.names[r] = new String[cols];
                        this.scores[r] = new int[cols];
                        for (int c = 0; c < cols; c++)
                        {
                            // A truncated or corrupt record makes a read throw. That lands in the
                            // catch below, which rebuilds the store.
                            this.names[r][c] = dis.readUTF();
                            this.scores[r][c] = dis.readInt();
                        }
                    }

                    dis.close();
                    dis = null;
                }
            }
            catch (Exception e)
            {
                rs.closeRecordStore();
                RecordStore.deleteRecordStore(rsName);
                rs = RecordStore.openRecordStore(rsName, true);
                forceRecreate = true;
            }
            finally
            {
                if (dis != null)
                    dis.close();
            }
        }

        // This runs for a new store and after any rebuild above, and writes the default grid as
        // the first record.
        if (rs.getNumRecords() == 0 || forceRecreate)
        {
            this.names = new String[rows][];
            this.scores = new int[rows][];

            for (int r = 0; r < rows; r++)
            {
                this.names[r] = new String[cols];
                this.scores[r] = new int[cols];
                for (int c = 0; c < cols; c++)
                {
                    this.names[r][c] = defaultName;
                    this.scores[r][c] = defaultScore;
                }
            }

            byte[] rec = serialize();
            rs.addRecord(rec, 0, rec.length);
        }

        rs.closeRecordStore();
    }


    public void save() throws Exception
    {

        RecordStore rs = RecordStore.openRecordStore(storeName, true);
        try
        {
            // The store is deleted and recreated rather than updated in place. The table is
            // therefore the first record added to a fresh store, which RMS numbers 1, the ID the
            // constructor reads.
            byte[] rec = serialize();

            if (rs.getNumRecords() == 0)
            {
                rs.addRecord(rec, 0, rec.length);
            }
            else
            {
                rs.closeRecordStore();
                RecordStore.deleteRecordStore(storeName);
                rs = RecordStore.openRecordStore(storeName, true);
                rs.addRecord(rec, 0, rec.length);
            }
        }
        catch (Exception e)
        {
            // An open store could not be deleted by the next save.
            try
            {
                rs.closeRecordStore();
            }
            catch (Exception closed) {}
            throw e;
        }

        rs.closeRecordStore();
    }


    private byte[] serialize() throws Exception
    {

        ByteArrayOutputStream bas = null;
        DataOutputStream dos = null;
        try
        {
            bas = new ByteArrayOutputStream();
            dos = new DataOutputStream(bas);


            // header: row count, column count, sort order
            dos.writeByte(this.rowCount);
            dos.writeByte(this.colCount);
            dos.writeBoolean(this.descending);

            // Entries follow row by row. Each costs a two-byte length, the name's UTF bytes and
            // four score bytes. A 1 by 3 table with one-letter ASCII names takes 3 + 3 × 7 = 24
            // bytes.
            for (int r = 0; r < this.rowCount; r++)
            {
                for (int c = 0; c < this.colCount; c++)
                {
                    dos.writeUTF(names[r][c]);
                    dos.writeInt(scores[r][c]);
                }
            }

            return bas.toByteArray();
        }
        catch (Exception e)
        {
            throw e;
        }
        finally
        {
            if (bas != null)
            {
                bas.close();
            }
        }
    }


    public int getColCount()
    {
        return this.colCount;
    }


    /**
     * This test is strict, so a tie with the last entry does not qualify. With descending set,
     * higher scores rank better.
     */
    public boolean isBetterThanLast(int row, int points)
    {
        // The last column holds the worst entry kept. In a descending table with last entry 30, a
        // score of 31 qualifies and 30 does not.
        int last = scores[row][colCount - 1];

        if (descending)
        {
            if (points > last)
            {
                return true;
            }
            return false;
        }
        else
        {
            if (points < last)
            {
                return true;
            }
            return false;
        }
    }


    public boolean isAtLeastFirst(int row, int points)
    {
        // Unlike isBetterThanLast, a tie with the first entry qualifies: in a descending table
        // with first entry 50, a score of 50 returns true.
        int first = scores[row][0];

        if (descending)
        {
            if (points >= first)
            {
                return true;
            }
            return false;
        }
        else
        {
            if (points <= first)
            {
                return true;
            }
            return false;
        }
    }


    public int getScore(int row, int column)
    {
        return scores[row][column];
    }


    public void insertScore(int row, String name, int score)
    {
        // Null or empty names are stored as a single space, so serialize has text to write for
        // this entry.
        if ((name == null) || name.equals(""))
        {
            name = " ";
        }

        // The scan walks up from the last column while the new score beats the entry there. It
        // stops at an entry the score ties or does not beat, so a tied newcomer ranks below the
        // older equal scores.
        int insertAt = colCount - 1;

        if (descending)
        {
            while (insertAt >= 0 && score > scores[row][insertAt])
            {
                insertAt--;
            }
        }
        else
        {
            while (insertAt >= 0 && score < scores[row][insertAt])
            {
                insertAt--;
            }
        }

        // Entries after insertAt move down one column, and the last one falls off. Descending [50,
        // 40, 30] with 60 gives insertAt -1; the loop moves 40 and then 50 down, and 60 lands in
        // column 0, giving [60, 50, 40].
        for (int i = colCount - 2; i >= insertAt + 1; i--)
        {
            names[row][i + 1] = names[row][i];
            scores[row][i + 1] = scores[row][i];
        }

        // When the score beats no entry, insertAt stays at colCount - 1 and nothing changes: [50,
        // 40, 30] with 20 is left as is.
        if (insertAt + 1 < colCount)
        {
            names[row][insertAt + 1] = name;
            scores[row][insertAt + 1] = score;
        }
    }


    /**
     * Indexed [row][column], with column 0 holding the best entry of each row.
     */
    private String[][] names;


    private int[][] scores;


    private int rowCount;


    private int colCount;


    /**
     * True when higher scores rank better. It is stored in the record and compared on load.
     */
    private boolean descending;


    private String storeName;
}
