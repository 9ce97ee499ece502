import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * List of byte arrays loaded from a pack: a count (unsigned byte), then
 * each item as an unsigned short length and its bytes.
 */
public final class DataList {

    public byte[][] items;

    public DataList(InputStream in) throws IOException {
        DataInputStream din = new DataInputStream(in);
        items = new byte[din.readUnsignedByte()][];
        for (int i = 0; i < items.length; i++) {
            items[i] = new byte[din.readUnsignedShort()];
            din.readFully(items[i]);
        }
    }
}
