import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Table of shorts loaded from a pack: rows and columns (unsigned bytes),
 * then rows x columns signed shorts.
 */
public final class DataTable {

    public short[][] values;

    public DataTable(InputStream in) throws IOException {
        DataInputStream din = new DataInputStream(in);
        values = new short[din.readUnsignedByte()][din.readUnsignedByte()];
        for (int i = 0; i < values.length; i++) {
            for (int j = 0; j < values[i].length; j++) {
                values[i][j] = din.readShort();
            }
        }
    }
}
