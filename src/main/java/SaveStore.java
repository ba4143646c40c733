/*
 * Persists one SaveData record in a MIDP record store whose name is built from the game code,
 * name, user and write value. loadRecord and saveRecord each open the store through openStore,
 * read or write record 1 through a Data stream over a byte array, and close the store in a finally
 * block. The field order written by saveRecord matches the order read by loadRecord, so the two
 * must change together. Both catch their exceptions: loading then returns null and saving does
 * nothing.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class SaveStore {

    /**
     * Returns null instead of throwing when opening fails, so both callers test for null first; a
     * null or empty user becomes "00".
     */
    private static RecordStore openStore(String gameCode, String name, String user, String password, int write) {
         RecordStore store = null;
         try {
             if (user == null || user.length() == 0) {
                 user = "00";
             }
             if (password != null) {
                 password.length();
             }
             
             // E.g. game code "AB", name "save", user "00" and write 3 give "dcnABsave003"; the
             // first true creates the store if absent, and AUTHMODE_ANY with writable true lets
             // other suites write to it.
             store = RecordStore.openRecordStore("dcn"+gameCode+name+user+""+write, true, RecordStore.AUTHMODE_ANY, true); 
         } catch (Exception ex) {
             ex.printStackTrace();
         }
         return store;
     }

    /**
     * Returns null when the store can't be opened, holds no record or the read fails; otherwise
     * the result has its version set, and its other fields only when the stored version is below
     * write.
     */
    public static SaveData loadRecord(String gameCode, String name, String user, String password, int write) {
         RecordStore store = openStore(gameCode, name, user, password, write);
         if (store == null) {
             return null;
         }
         try {            
             // An empty store means nothing has been saved yet; the finally block still closes it.
             if (store.getNumRecords() == 0) {
                 return null;
             }
            
             // Only record 1 is used, and the byte count getRecord returns bounds the stream.
             byte[] dump = new byte[store.getRecordSize(1)];
             int actualLen = store.getRecord(1, dump, 0);
             
             DataInputStream reader = new DataInputStream(new ByteArrayInputStream(dump, 0, actualLen));
             SaveData record = new SaveData();
             int recordVer = reader.readInt();
             record.setVersion(recordVer);
             // E.g. stored version 2 with write 3 reads every field, while stored version 3 with
             // write 3 returns a record holding only the version; a record of just the four
             // version bytes also stops here.
             if (recordVer < write && dump.length > 4) {
                 record.setId(reader.readInt());
                 record.setName(reader.readUTF());
                 record.setTitle(reader.readUTF());
                 record.setText(reader.readUTF());
                 record.setScore(reader.readInt());
                 record.setKey(reader.readUTF());
                 record.setValue(reader.readUTF());
                 record.setActive(reader.readBoolean());
                 record.setState(reader.readInt());
                 record.setTime(reader.readLong());                 
             }
             reader.close();
             reader = null;
             return record;
         } catch (Exception ex) {
             ex.printStackTrace();
             return null;
         } finally {
             // Runs on every path once the store is open, including both early returns inside the
             // try.
             try {
                 store.closeRecordStore();
             } catch (Exception ex) {
                 ex.printStackTrace();
             }
             store = null;
         }
     }

    /**
     * Writes the fields after the version only under the same version-below-write test loadRecord
     * uses, so a record saved at or above write reloads with only its version.
     */
    public static void saveRecord(SaveData record, String gameCode, String name, String user, String password, int write) {
         RecordStore store = openStore(gameCode, name, user, password, write);
         if (store == null) {
             return;
         }
         try {
             ByteArrayOutputStream byteWrite = new ByteArrayOutputStream();
             DataOutputStream dataWrite = new DataOutputStream(byteWrite);
             // writeUTF throws on a null string, and since the exception comes before the store is
             // written, the catch below leaves the saved record unchanged.
             dataWrite.writeInt(record.getVersion());
             if (record.getVersion() < write) {
                 dataWrite.writeInt(record.getId());
                 dataWrite.writeUTF(record.getName());
                 dataWrite.writeUTF(record.getTitle());
                 dataWrite.writeUTF(record.getText());
                 dataWrite.writeInt(record.getScore());
                 dataWrite.writeUTF(record.getKey());
                 dataWrite.writeUTF(record.getValue());
                 dataWrite.writeBoolean(record.isActive());
                 dataWrite.writeInt(record.getState());
                 dataWrite.writeLong(record.getTime());
             }
            
             byte[] dump = byteWrite.toByteArray();
             // In a fresh store the first added record gets ID 1; later saves overwrite record 1.
             if (store.getNumRecords() == 0) {
                 store.addRecord(dump, 0, dump.length);
             } else {
                 store.setRecord(1, dump, 0, dump.length);
             }
         
            
         } catch (Exception ex) {
             ex.printStackTrace();
         } finally {
             try {
                 store.closeRecordStore();
             } catch (RecordStoreNotOpenException ex) {
                 ex.printStackTrace();
             } catch (RecordStoreException ex) {
                 ex.printStackTrace();
             }
             store = null;
         }
     }

   
}
