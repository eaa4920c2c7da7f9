/*
 * Reads the store format written by TCOutputStream on top of DataInputStream, optionally buffering
 * the source. Both readers take one byte at a time until a terminator and throw EOFException when
 * the stream ends first.
 */
package com.quanetia.chineselistener.publicstore;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import com.quanetia.shared.utils.TCStringUtils;

/**
 * Reads the store files: ints encoded by TCStringUtils.encodedStringFromInt, each ended by a
 * terminator byte, and UTF-8 strings.
 */
public class TCInputStream extends DataInputStream {

  public TCInputStream(InputStream in, boolean buffered) {
    super(buffered ? new BufferedInputStream(in) : in);
  }

  /**
   * @return The int read up to <code>terminator</code>, or -1 where the line ends first.
   * @throws EOFException at the end of the stream.
   */
  public int readEncodedInt(byte terminator) throws IOException {
    // Digits accumulate most significant first: "1z" before the terminator gives 1 * 36 + 35 = 71,
    // and an immediate terminator gives 0.
    int value = 0;
    while (true) {
      int b = readUnsignedByte();
      if (b == terminator)
        return value;
      // The newline is consumed, so the next read starts on the following line.
      if (b == '\n')
        return -1;
      value = value * TCStringUtils.ENCODING_RADIX + Character.digit(b, TCStringUtils.ENCODING_RADIX);
    }
  }

  /**
   * @return The UTF-8 string read up to <code>terminator</code>, or null if it is longer than
   *         <code>maxLength</code> bytes.
   */
  public String readString(int maxLength, byte terminator) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // The terminator is consumed but not stored. Up to maxLength bytes are accepted; one more byte
    // returns null and leaves the rest of the string unread in the stream.
    for (int b = readUnsignedByte(); b != terminator; b = readUnsignedByte()) {
      if (bytes.size() >= maxLength)
        return null;
      bytes.write(b);
    }
    return new String(bytes.toByteArray(), TCFileUtils.UTF8);
  }
}
