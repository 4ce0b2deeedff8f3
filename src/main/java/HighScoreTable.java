import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * The best ten scores, highest first, stored in a record.
 */
public final class HighScoreTable {

    /**
     * The record name under which save and load keep the table.
     */
    private static final String RECORD = "scores";
    private static final int SIZE = 10;

    public String[] names = new String[SIZE];
    public int[] scores = new int[SIZE];
    public int count;

    /**
     * Puts the score in its place, behind equal ones; the lowest drops out of a full table.
     * Returns the place, or -1 when the score does not make the table.
     */
    public int add(String name, int score) {
        int place = count;
        // Strict less-than: the new score passes only lower ones, so it lands behind any equal
        // score.
        while (place > 0 && scores[place - 1] < score) {
            place--;
        }
        // Only a full table whose last score is at least this one gets here. Nothing changes then.
        if (place == SIZE) {
            return -1;
        }
        // In a full table the shift starts at the last slot, so the lowest entry is overwritten
        // and drops out. Otherwise it starts at the free slot at count.
        for (int i = Math.min(count, SIZE - 1); i > place; i--) {
            names[i] = names[i - 1];
            scores[i] = scores[i - 1];
        }
        names[place] = name;
        scores[place] = score;
        if (count < SIZE) {
            count++;
        }
        return place;
    }

    public void save() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream os = new DataOutputStream(bos);
        try {
            // One byte is enough because count never exceeds SIZE.
            os.writeByte(count);
            for (int i = 0; i < count; i++) {
                os.writeUTF(names[i]);
                os.writeInt(scores[i]);
            }
        } catch (Exception e) {
            // a byte array stream does not fail
        }
        Gfx.saveRecord(RECORD, bos.toByteArray());
    }

    /**
     * Returns false when no table is stored.
     */
    public boolean load() {
        byte[] data = Gfx.loadRecord(RECORD);
        if (data == null) {
            return false;
        }
        DataInputStream is = new DataInputStream(new ByteArrayInputStream(data));
        try {
            // Fields are read in the order save writes them: count, then a name and a score per
            // entry.
            count = is.readByte();
            for (int i = 0; i < count; i++) {
                names[i] = is.readUTF();
                scores[i] = is.readInt();
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }
}
