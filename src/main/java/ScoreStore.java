import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * The local high-score table, kept in a record store so that it lasts between starts. Each record
 * holds a name and a score.
 */
public final class ScoreStore {
    private static final String STORE_NAME = "highscores";

    /**
     * Returns the rows {name, score}, lowest score first, or null when the store can't be read.
     */
    public final String[][] load() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(STORE_NAME, true);
            String[][] rows = new String[store.getNumRecords()][];
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            for (int i = 0; records.hasNextElement(); ++i) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(records.nextRecord()));
                String name = in.readUTF();
                String score = in.readUTF();
                // Insertion keeps the rows ascending by score.
                int j = i;
                while (j > 0 && Integer.parseInt(rows[j - 1][1]) > Integer.parseInt(score)) {
                    rows[j] = rows[j - 1];
                    --j;
                }
                rows[j] = new String[] { name, score };
            }
            return rows;
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        finally {
            ScoreStore.close(store);
        }
    }

    /**
     * Stores a row. When replacedScore is not null, the row holding that score is removed, so the
     * table keeps its size.
     */
    public final void submit(String score, String replacedScore, String name) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(STORE_NAME, true);
            if (replacedScore != null) {
                RecordEnumeration records = store.enumerateRecords(null, null, false);
                while (records.hasNextElement()) {
                    int id = records.nextRecordId();
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(id)));
                    in.readUTF();
                    if (replacedScore.equals(in.readUTF())) {
                        store.deleteRecord(id);
                        break;
                    }
                }
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(name);
            out.writeUTF(score);
            store.addRecord(bytes.toByteArray(), 0, bytes.size());
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            ScoreStore.close(store);
        }
    }

    private static void close(RecordStore store) {
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        }
        catch (Exception e) {
        }
    }
}
