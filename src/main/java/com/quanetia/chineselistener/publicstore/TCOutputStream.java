/*
 * Writes ints as base-36 text and strings as raw UTF-8 bytes, with no terminators or lengths, so
 * callers must write the terminator bytes that TCInputStream expects.
 */
package com.quanetia.chineselistener.publicstore;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import com.quanetia.shared.utils.TCStringUtils;

/**
 * Writes the store files as TCInputStream reads them.
 */
public class TCOutputStream extends DataOutputStream {

  public TCOutputStream(OutputStream out, boolean buffered) {
    super(buffered ? new BufferedOutputStream(out) : out);
  }

  public void writeEncodedInt(int value) throws IOException {
    // writeBytes keeps the low byte of each char, which is exact for the ASCII digits and letters
    // of base 36.
    writeBytes(TCStringUtils.encodedStringFromInt(value));
  }

  public void writeUTF8(String s) throws IOException {
    write(s.getBytes(TCFileUtils.UTF8));
  }
}
