import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Raw block of bytes loaded from a pack.
 */
public final class DataBlock {

    public byte[] data;

    /**
     * Reads a block of the given size.
     */
    public DataBlock(InputStream in, int size) throws IOException {
        data = new byte[size];
        new DataInputStream(in).readFully(data);
    }

    /**
     * Reads a block that starts with its own length (unsigned short).
     */
    public static DataBlock load(InputStream in) throws IOException {
        DataInputStream din = new DataInputStream(in);
        return new DataBlock(din, din.readUnsignedShort());
    }
}
