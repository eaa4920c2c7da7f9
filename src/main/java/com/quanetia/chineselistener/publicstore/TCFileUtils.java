package com.quanetia.chineselistener.publicstore;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

public class TCFileUtils {
  public static final Charset UTF8 = Charset.forName("UTF-8");

  /**
   * @param file
   * @return The string representation of the contents of <code>file</code>, in UTF-8 format.
   * @throws IOException
   */
  public static String readString(File file) throws IOException {
    InputStream inputStream = new FileInputStream(file);

    int offset = 0;
    // The file size is cast to int, and the whole file is read into one array.
    int length = (int) file.length();
    byte[] bytes = new byte[length];

    try {
      // read may return fewer bytes than requested, so this loops until the array is full or the
      // stream ends. An early end leaves the tail as zero bytes, which are still decoded.
      while (offset < length) {
        int count = inputStream.read(bytes, offset, length - offset);
        if (count == -1)
          break;
        offset += count;
      }
    }
    finally {
      inputStream.close();
    }

    // Malformed UTF-8 is replaced, not rejected.
    return UTF8.decode(ByteBuffer.wrap(bytes)).toString();
  }

  /**
   * Assumes proper seekable input stream format.
   * <p>
   * The input stream may change invisibly after this method. Do NOT assume stream is kept at previous position.
   * 
   * @param target
   * @param input
   * @param separator
   * @param terminator
   * @param startOffset
   * @param endOffset
   * @return Whether or not the encoded int equal to <code>target</code> was found in the inputstream <code>input</code>.
   *         If <code>true</code> is returned, then the stream will be positioned at the point at which the encoded
   *         int is found.
   * @throws IOException
   */
  public static boolean seekEncodedIntInInputStream(int target, TCInputStream input, byte separator,
      byte terminator, int startOffset, int endOffset) throws IOException {
    // An empty range cannot hold a record.
    if (endOffset == startOffset)
      return false;

    int seekOffset;
    int foundOffset;
    // One past endOffset, so the first probe never matches the previous one.
    int lastSeekOffset = endOffset + 1;
    int lastFoundOffset = lastSeekOffset;

    // Mark the current position so each probe can reset to it.
    input.mark(endOffset);

    int min = startOffset;
    int max = endOffset;

    while (true) {
      // Probes just before the midpoint of min and max, so min 0 and max 100 give 49. All offsets
      // are relative to the marked position.
      seekOffset = Math.max(startOffset, (min + max) / 2 - 1);
      input.reset();
      input.skipBytes(seekOffset);

      foundOffset = seekOffset;

      if (seekOffset > startOffset) {
        // Skips to just past the next newline or zero byte, so the encoded int is read from the
        // start of a record.
        while (true) {
          foundOffset++;

          int firstByte = input.readUnsignedByte();
          if (firstByte == '\n' || firstByte <= 0 || foundOffset >= endOffset)
            break;
        }
      }

      // No record starts between the probe and endOffset, so the search moves to the lower half.
      if (foundOffset == endOffset) {
        max = seekOffset;
      }
      else {
        int entryValue = input.readEncodedInt(separator);

        if (entryValue == target) {
          input.reset();
          input.skipBytes(foundOffset);
          return true;
        }
        else if (entryValue < target) {
          if (max == seekOffset)
            return false;
          min = seekOffset;
        }
        else if (entryValue > target) {
          max = seekOffset;
        }

        // Reaching the same probe twice means the range stopped shrinking without a match.
        if (seekOffset == lastSeekOffset && foundOffset == lastFoundOffset)
          return false;
      }

      lastSeekOffset = seekOffset;
      lastFoundOffset = foundOffset;
    }
  }
}
