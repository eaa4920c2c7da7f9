/*
 * Writes a store file in memory with TCOutputStream, then reads it back through TCInputStream. The
 * file holds a leading 1, then one line per GROUPS row, with every value followed by SPACE and
 * every row by NEW_LINE. A second test checks that TCFileUtils.seekEncodedIntInInputStream leaves
 * a fresh stream at the start of the line whose first value it is given. contents() is called anew
 * for each pass because every pass uses up its stream.
 */
package com.quanetia.chineselistener.publicstore;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The encoded ints of the store files, written, read back and sought. */
public class TCInputStreamTest {
    /**
     * Rows differ in length and start with rising values 3, 10, 57 and 1000. 35 and 36 lie on
     * either side of 36, and 46655 and 46656 are 36^3−1 and 36^3; 0 is included too.
     */
    private static final int[][] GROUPS = { { 3, 7, 1001 }, { 10, 35, 36 }, { 57, 46655 }, { 1000, 46656, 0 } };

    private static TCInputStream contents() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        TCOutputStream out = new TCOutputStream(bytes, true);
        out.writeEncodedInt(1);
        // The leading 1 comes before the first line, so a reader must take it before the rows.
        out.writeByte(TCFileBackedStore.SPACE);
        for (int[] group : GROUPS) {
            for (int value : group) {
                out.writeEncodedInt(value);
                out.writeByte(TCFileBackedStore.SPACE);
            }
            out.writeByte(TCFileBackedStore.NEW_LINE);
        }
        out.close();
        return new TCInputStream(new ByteArrayInputStream(bytes.toByteArray()), true);
    }

    @Test
    public void intsReadBackWithLineEndsAndEndOfStream() throws IOException {
        TCInputStream in = contents();
        assertEquals(1, in.readEncodedInt(TCFileBackedStore.SPACE));
        for (int[] group : GROUPS) {
            for (int value : group)
                assertEquals(value, in.readEncodedInt(TCFileBackedStore.SPACE));
            // At a line end readEncodedInt gives a negative number instead of a value, so each row
            // takes one such extra read.
            assertTrue(in.readEncodedInt(TCFileBackedStore.SPACE) < 0);
        }
        try {
            // After the last line, another read throws EOFException rather than giving a negative
            // number.
            in.readEncodedInt(TCFileBackedStore.SPACE);
            fail();
        } catch (EOFException expected) {
        }
    }

    @Test
    public void eachGroupIsFoundAndAMissingOneIsNot() throws IOException {
        // The byte count of the whole content, passed as the seek's last argument.
        int length = contents().available();
        for (int[] group : GROUPS) {
            TCInputStream in = contents();
            // The seek searches by a row's first value; reading afterwards gives the whole row
            // from that value on.
            assertTrue(TCFileUtils.seekEncodedIntInInputStream(group[0], in, TCFileBackedStore.SPACE, TCFileBackedStore.NEW_LINE, 2, length));
            for (int value : group)
                assertEquals(value, in.readEncodedInt(TCFileBackedStore.SPACE));
        }
        // 11 falls between the first values 10 and 57 and occurs in no row, so the seek reports
        // false.
        assertFalse(TCFileUtils.seekEncodedIntInInputStream(11, contents(), TCFileBackedStore.SPACE, TCFileBackedStore.NEW_LINE, 2, length));
    }
}
