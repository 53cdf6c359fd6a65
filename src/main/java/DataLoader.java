/*
 * Reads the script tables from classpath resources into arrays, with each length read as a
 * big-endian short ahead of its entries. readTriggers and readData both delegate to readTable.
 * Each reader catches any exception, prints its trace and returns an empty array instead.
 */
import java.io.DataInputStream;

/**
 * Reads the script tables (big-endian): defIndex.bin short n, {short len, short[len]};
 * trigger.bin and data.bin short n, {short rows, {short len, int[len]}}; const.bin short n, int[n].
 * A missing file gives an empty table.
 */
public final class DataLoader {

    static short[][] readIndex(String path) {
        try {
            DataInputStream in = new DataInputStream(DataLoader.class.getResourceAsStream(path));
            // The count is a signed short, so a negative value throws NegativeArraySizeException,
            // which the catch below turns into an empty table.
            short[][] table = new short[in.readShort()][];
            for (int i = 0; i < table.length; i++) {
                table[i] = new short[in.readShort()];
                for (int j = 0; j < table[i].length; j++) {
                    table[i][j] = in.readShort();
                }
            }
            in.close();
            return table;
        } catch (Exception e) {
            e.printStackTrace();
            return new short[0][];
        }
    }

    static int[][][] readTriggers(String path) {
        return readTable(path);
    }

    static int[][][] readData(String path) {
        return readTable(path);
    }

    static int[] readConst(String path) {
        try {
            DataInputStream in = new DataInputStream(DataLoader.class.getResourceAsStream(path));
            int[] table = new int[in.readShort()];
            for (int i = 0; i < table.length; i++) {
                table[i] = in.readInt();
            }
            in.close();
            return table;
        } catch (Exception e) {
            e.printStackTrace();
            return new int[0];
        }
    }

    private static int[][][] readTable(String path) {
        try {
            DataInputStream in = new DataInputStream(DataLoader.class.getResourceAsStream(path));
            int[][][] table = new int[in.readShort()][][];
            for (int i = 0; i < table.length; i++) {
                table[i] = new int[in.readShort()][];
                for (int j = 0; j < table[i].length; j++) {
                    table[i][j] = new int[in.readShort()];
                    for (int k = 0; k < table[i][j].length; k++) {
                        // Each entry is a four-byte big-endian int, while every count before it
                        // uses two bytes.
                        table[i][j][k] = in.readInt();
                    }
                }
            }
            in.close();
            return table;
        } catch (Exception e) {
            e.printStackTrace();
            return new int[0][][];
        }
    }
}
