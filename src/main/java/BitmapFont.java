import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Glyphs sit in one sprite sheet, one row per art run. Per glyph, glyphInfo holds 4 bytes
 * (advance, height, yOffset, unused) and glyphOffsets holds the glyph's x and y in the sheet.
 */
public final class BitmapFont {
  public int height;
  public int spacing;

  private int baseline;



  // Glyph table
  private byte[] glyphInfo; //[glyphIdx] = (advance, height, yOffset)
  private short[] glyphOffsets; //[glyphIdx] = (x-offset, y-offset)

  // Glyph and character table
  private int rangeCount;
  private char[] rangeStart;
  private int[] rangeLength;
  private int[] rangeOffset;

  private SpriteSheet glyphs;

  public BitmapFont(InputStream in) throws Exception {
    this(in, null);
  }

  public BitmapFont(InputStream in, byte[] map) throws Exception {
    this(in, map, null);
  }

  public BitmapFont(InputStream in, byte[] palette, int[] mirrorMap) throws Exception {
    int i, j, k, l, m, n;

    // Header
    in.read();
    in.read();
    in.read();
    in.read();

    height = in.read();
    baseline = in.read();
    // Cast to byte so spacing is signed; a negative value draws glyphs closer together.
    spacing = (byte) in.read();

    // Art runs
    int[] artRunLength, artRunHeight;

    // Each art run is a row of glyphs: its height, then how many glyphs it holds. At least one run
    // is required, because the glyph loop reads run 0.
    artRunHeight = new int[in.read()];
    artRunLength = new int[artRunHeight.length];
    for (i = 0; i< artRunHeight.length; i++) {
      artRunHeight[i] = in.read();
      artRunLength[i] = in.read();
    }

    // Glyph table
    i = (in.read() | (in.read()<<8));

    // The glyph count is little-endian. Example: 3 glyphs give 12 info bytes and 6 offset shorts.
    glyphInfo = new byte[i *4];
    glyphOffsets = new short[i *2];

    // Loop through and create the glyph table.
    j = k = l = n = 0;
    m = artRunHeight[0];
    for (i = 0; i< glyphInfo.length;i+=4) {
      glyphInfo[i] = (byte)in.read(); // advance
      glyphInfo[i+2] = (byte)in.read(); // y-offset
      glyphInfo[i+1] = (byte)m; // glyph height

      // Glyph offsets
      glyphOffsets[i>>1] = (short)l;
      glyphOffsets[(i>>1)+1] = (short)n;

      // The advance is read back as a signed byte, so advances above 127 go negative.
      l += glyphInfo[i];

      k++;

      // Run is done. Advance to next.
      if (k>=artRunLength[j]) {
        k = 0;
        n += m;

        j++;
        // Keeps the last run's height once the final run ends on the last glyph.
        if (j < artRunHeight.length) {
          m = artRunHeight[j];
        }
        l = 0;
      }
    }
    // Map table.
    rangeCount = (in.read() | (in.read()<<8));
    rangeStart = new char[rangeCount]; // Start char of the range
    rangeLength = new int[rangeCount]; // Number of glyphs in range
    // Ranges must be sorted by start char for glyphIndex's binary search. Example: ranges (32, 95
    // glyphs) and (160, 10) get offsets 0 and 95.
    rangeOffset = new int[rangeCount]; // Base glyph index in font for character 'start'

    j = 0;
    for (i = 0; i < rangeCount;i++) {
      rangeStart[i] = (char)((in.read()|(in.read()<<8)));
      rangeLength[i] = in.read();
      rangeOffset[i] = j;
      j += rangeLength[i];
    }

    // Load up the actual glyphs.
    if (mirrorMap != null)
      glyphs = new SpriteSheet(in, (in.read() << 8) | in.read(), 0, palette, mirrorMap);
    else
      glyphs = new SpriteSheet(in, (in.read() << 8) | in.read(), 0, palette, false);
  }

  /**
   * Sets the pallet of the current font. MUST be a pallet provided upon construction of the font.
   */
  public final void selectPalette(int pallet) {
    // Palettes are frames of the glyph sheet.
    glyphs.setFrame(pallet);
  }

  /**
   * Draws the passed in string in the currently selected pallet. Handles complete offscreen clipping
   */
  public final void drawClipped(Graphics dg, String str, int posX, int posY) {
    // Clip!
    final int clipX = dg.getClipX(), clipY = dg.getClipY(), clipWidth = dg.getClipWidth(), clipHeight = dg.getClipHeight();

    // Adjust y for baseline.
    posY -= this.baseline;

    // Totally offscreen?
    if (posY > (clipY + clipHeight) || (posY + height) < clipY) {
      // The whole line is above or below the clip, so nothing is drawn.
      return;
    }

    int len = str.length();
    int i, chr;
    int glyphY, glyphHeight, glyphAdvance, ofs, maxH, maxW, minY, minX;

    // Figure out where it ends.
    for (i = 0; i < len && posX <= clipX + clipWidth; i++) {
      // Get character
      chr = glyphIndex(str.charAt(i));
      // chr << 2 indexes the 4-byte glyphInfo entry; chr << 1 indexes the glyph's offset pair.
      glyphY = posY + glyphInfo[(chr << 2) + 2]; // Y + yOffset
      glyphHeight = glyphInfo[(chr << 2) + 1]; // Height
      glyphAdvance = glyphInfo[(chr << 2)]; // Advance

      // Not visible?
      if (posX + glyphAdvance <= clipX) {
        posX += glyphAdvance + spacing;
        continue;
      }

      // Clipped height
      minY = (clipY > glyphY) ? clipY : glyphY;
      maxH = (clipY + clipHeight > glyphY + glyphHeight) ? (glyphY + glyphHeight) - minY : (clipY + clipHeight) - minY;

      // Clipped width
      minX= (clipX > posX) ? clipX : posX;
      // Intersects the glyph cell with the caller's clip. Example: clip x 0..100, posX 96 and
      // advance 8 give minX 96 and maxW 4.
      maxW = (clipX + clipWidth > posX + glyphAdvance) ? (glyphAdvance + posX) - minX : (clipX + clipWidth) - minX;

      // Skip
      if (maxH<=0 || maxW <=0) {
        posX += glyphAdvance + spacing;
        continue;
      }

      // A per-glyph clip makes drawing the sheet at an offset show only this glyph.
      dg.setClip(minX, minY, maxW, maxH);

      // Draw character
      glyphs.drawFrame(dg, posX - glyphOffsets[chr << 1], glyphY - glyphOffsets[(chr << 1) + 1]);

      // Advance main image
      posX += glyphAdvance + spacing;
    }

    // Restores the caller's clip.
    dg.setClip(clipX, clipY, clipWidth, clipHeight);
  }

  public final void drawString(Graphics dg, String str, int x, int y, int flags) {
    int width = stringWidth(str);

    // Alignment
    if ((flags&Graphics.RIGHT)!=0) // right-aligned
      x -= width;
    else if ((flags&Graphics.HCENTER)!=0) // center
      x -= width >>1;

    // Y alignments
    if ((flags&Graphics.BOTTOM)!=0) // bottom aligned
      y -= height;
    else if ((flags&Graphics.VCENTER)!=0) // vertically centered
      y -= height>>1;

    drawClipped(dg, str, x, y);
  }

  /**
   * Returns the entire pixel width of a string, taking into account character spacing.
   */
  public final int stringWidth(String str) {
    int len = str.length();
    int width = 0;

    // Example: widths 5 and 6 with spacing 1 give 12. An empty string gives 0.
    for (int i = len - 1; i >= 0; i--) {
      width += charWidth(str.charAt(i)) + spacing;
    }

    // Trim last spacing value
    if (str.length() >= 1) width -= spacing;

    return width;
  }

  /**
   * Returns the width of a character in pixels.
   */
  public final int charWidth(char chr) {
    return glyphInfo[glyphIndex(chr) << 2];
  }

  /**
   * Gets the glyph index for a specific ascii value
   */
  private int glyphIndex(char chr) {
    // Find the range for the glyph
    int top = rangeCount - 1, bottom = 0, pos;

    // Find the range that contains the glyph
    while (bottom <= top) {
      // Binary search over the sorted ranges. Chars outside every range, or an empty table, map to
      // glyph 0.
      pos = (top + bottom)>>1;

      if (chr < rangeStart[pos]) {
        top = pos - 1;
      } else if (chr >= rangeStart[pos] && chr< rangeStart[pos] + rangeLength[pos]) {
        // Found range
        return rangeOffset[pos] + (chr - rangeStart[pos]);
      } else {
        bottom = pos + 1;
      }
    }

    // Couldn't find a decent range, so take unknown character.
    return 0;
  }

  /**
   * Wraps a string to multiple lines with the given width. Lines are returned as an array.
   */
  public final String[] wrapText(String str, int maxWidth) {
    // Holds start/end index pairs, stored as shorts. A 201st line overflows the array.
    short[] lines = new short[400]; // Limit of 200
    int lineCount = 0;
    int strLen = str.length();
    int lineStart = 0, lineX = 0, lineEnd = 0, wordX = 0, wordEnd = 0;

    for (int i = 0; i < strLen;) {
      char chr = str.charAt(i++);

      // Space or line break
      if (chr == ' ' || chr == '\n') {
        // Move the stats from the current word into the current line.
        lineX += wordX;
        wordX = 0;
        wordEnd = i - 1;
        // wordEnd excludes the separator. A newline is consumed by the line it ends.
        lineEnd = i;

        // If it is a space, we don't want to advance the char so that it is counted at the beginning
        // of the new line.
        if (chr == ' ') {
          // The space is not part of this line's end; its width is charged to the next word
          // instead.
          lineEnd--;
          wordX += charWidth(chr) + spacing;
        }
      } else {
        wordX += charWidth(chr) + spacing;
      }

      // Out of word-wrap range, so start a new line.
      if (lineX + wordX > maxWidth || chr == '\n') {
        // A word wider than the whole line breaks before this char
        if (lineX == 0 && chr != '\n') {
          // A word alone wider than maxWidth is cut before this char, which starts the next line.
          wordEnd = lineEnd = i - 1;
          wordX = charWidth(chr) + spacing;
        }
        // Set final pos of current line as the range up to but not including the last word
        lines[lineCount++] = (short)lineStart;
        lines[lineCount++] = (short)wordEnd;

        // Prepare for the new line.
        while (lineEnd < str.length() && str.charAt(lineEnd) == ' ') {
          lineEnd++;
          wordX -= charWidth(' ') + spacing;
        }
        lineStart = wordEnd = lineEnd;
        lineX = 0;
      }
    }

    // Add in uncompleted lines
    if (wordX != 0) {
      lines[lineCount++] = (short)lineStart;
      lines[lineCount++] = (short)strLen;
    }

    // Build my lines
    String[] out = new String[lineCount >> 1];

    for (int i = 0; i < out.length; i++) {
      // Each pair is a [start, end) substring.
      out[i] = str.substring(lines[i <<1], lines[(i<<1)+1]);
    }

    return out;
  }
}
