package unnamed;

import javax.microedition.rms.RecordStore;

public final class SaveData
{
    public static String nameData;
    public static String levelData;

    public static String towerData;
    public static String scoreData;
    public static String settingsData;
    public static String progressData;
    public static OrderInfo screen;
    public static int coins;
    public static int lives;

    /**
     * Builds the "pdj" store only when it is missing, adding 30 records that each hold the text
     * "null", the same value clearRecord writes to mark an empty slot. Each record opens and
     * closes the store on its own, and a failure skips only that record.
     */
    public static void initRecordStore()
    {
        boolean bool = RecordStoreUtil.exists("pdj");
        if (!bool) {
            RecordStoreUtil.recreateStore("pdj");

            for (int i = 1; i < 31; i++) {
                String str = "null";

                String data = "pdj";

                RecordStore localRecordStore = null;
                try
                {
                    localRecordStore = RecordStore.openRecordStore(data, false);

                    byte[] arrayOfByte = str.getBytes("UTF-8");
                    localRecordStore.addRecord(arrayOfByte, 0, arrayOfByte.length);
                    localRecordStore.closeRecordStore();
                } catch (Exception localException) {
                    localException.printStackTrace();
                }
            }
        }
    }

    /**
     * Writes whatever nameData holds, so set it before calling.
     */
    public static void saveText(int index) {
        String pdjString = "pdj";
        String contentBuf = nameData;

        RecordStoreUtil.writeString(pdjString, index, contentBuf);
    }

    public static void clearRecord(int index) {
        String pdjString = "pdj";
        String contentBuf = "null";

        RecordStoreUtil.writeString(pdjString, index, contentBuf);
    }
}
