/*
 * Static helpers over a record store named "pdj" that holds thirty text slots. initRecordStore
 * creates and fills the store only when it is missing, writing the text "null" into each slot.
 * clearRecord writes that same "null" back into a slot to empty it, and saveText writes the static
 * orderText into a slot through RecordStoreUtil. The other static order fields are not read or
 * written in this class.
 */
package unnamed;

import javax.microedition.rms.RecordStore;

public final class SaveData
{
    public static String orderText;
    public static String orderTitle;

    public static String orderSubtitle;
    public static String orderDescription;
    public static String orderIconPath;
    public static String orderSoundPath;
    public static LevelInfo order;
    public static int orderHeight;
    public static int orderWidth;

    public static void initRecordStore()
    {
        // An existing store is left as it is, so saved slots survive restarts.
        boolean bool = RecordStoreUtil.exists("pdj");
        if (!bool) {
            RecordStoreUtil.recreateStore("pdj");

            // Runs for i = 1..30, adding one record each time; i itself is not used. Each add
            // reopens the store without creating it, so the store must exist once recreateStore
            // returns.
            for (int i = 1; i < 31; i++) {
                String str = "null";

                String data = "pdj";

                RecordStore localRecordStore = null;
                try
                {
                    localRecordStore = RecordStore.openRecordStore(data, false);

                    byte[] arrayOfByte = str.getBytes("UTF-8");
                    try {
                        localRecordStore.addRecord(arrayOfByte, 0, arrayOfByte.length);
                    } finally {
                        // The finally block closes the store even when addRecord throws, so each
                        // open is matched by a close.
                        localRecordStore.closeRecordStore();
                    }
                } catch (Exception localException) {
                    // A failed add is only printed, and the loop goes on to the next slot.
                    localException.printStackTrace();
                }
            }
        }
    }

    /**
     * Writes whatever orderText holds, so set it before calling.
     */
    public static void saveText(int index) {
        String pdjString = "pdj";
        String contentBuf = orderText;

        RecordStoreUtil.writeString(pdjString, index, contentBuf);
    }

    public static void clearRecord(int index) {
        String pdjString = "pdj";
        // The same "null" text that initRecordStore writes into fresh slots.
        String contentBuf = "null";

        RecordStoreUtil.writeString(pdjString, index, contentBuf);
    }
}
