import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Table of strings loaded from an input stream.
 *
 */
public final class StringTable {

  // Array of strings
  private String[] strings;
  private int count; // Actual #

  /**
   * Initializes a string table from an input stream
   * @throws IOException
   */
  public StringTable(InputStream in) throws java.io.IOException {
    DataInputStream din = new DataInputStream(in);

    // Read string count
    count = din.readUnsignedShort();

    // The count is an unsigned 16-bit value; each string is read with readUTF.
    strings = new String[count];

    for (int i = 0; i < count; i++) {
      strings[i] = din.readUTF();
    }
  }

  /**
   * Gets a string from the table
   */
  public final String getString(int index) {
    return strings[index];
  }

  /**
   * Gets a formatted string from the table
   */
  public final String getFormatted(int index, Object[] params) {
    return StringTable.formatString(strings[index], params);
  }

  /**
   * Combines substrings::
   * %% - Writes %
   * % - Writes specified argument
   */
  private static String formatString(String str, Object[] args) {
    String out = "";

    int lastPos = 0; // position of last argument copy
    int arg = 0; // index of next argument

    int i = 0;
    int len = str.length();

    for (i = 0; i < len; i++) {
      if (str.charAt(i) == '%') {
        // Skips the '%'. For "%%", lastPos lands on the second '%', so one '%' is copied.
        i++;

        // Buffer previous arguments
        out += str.substring(lastPos, i - 1);
        // Example: "x=%" with {5} gives "x=5"; "a%%b" gives "a%b". Each lone '%', even one at the
        // end, uses the next argument.
        lastPos = i;

        // Not %%, so insert the next argument
        if (i >= len || str.charAt(i) != '%') {
          // Write out formatted string and advance pointer to next character.
          out += args[arg++].toString();
        }
      }
    }

    out += str.substring(lastPos);

    return out;
  }

}
