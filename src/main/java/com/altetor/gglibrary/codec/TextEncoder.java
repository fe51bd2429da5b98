/*
 * Turns bytes into text one line at a time, leaving the per-atom format to subclasses.
 * encodeStream fills a buffer of getBytesPerLine() bytes and hands each run of getBytesPerAtom()
 * bytes to encodeAtom, with a shorter run at the end of the last line. It calls encodeLineStart
 * before each line, newLine between full lines and encodeEnd once at the end. initOutput must run
 * before newLine, because newLine writes through the printStream field that initOutput sets.
 * encode wraps a byte array in streams and returns the output as a string.
 */
package com.altetor.gglibrary.codec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;

public abstract class TextEncoder {
    protected PrintStream printStream;

    public String encode(byte data[]) {
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(data);
        try {
            encodeStream(bytearrayinputstream, bytearrayoutputstream);
            // Each output byte is read back as one ISO-8859-1 character, so the string has exactly
            // one char per byte written.
            return bytearrayoutputstream.toString("8859_1");
        } catch (Exception exception) {
        }
        // This is reached only when encoding or the string conversion throws, and the caught
        // exception is dropped in favour of this Error.
        throw new Error("CharacterEncoder.encode internal error");
    }

    public void encodeStream(InputStream inFeeder, OutputStream outFeeder) throws IOException {
        byte buffer[] = new byte[getBytesPerLine()];
        initOutput(outFeeder);
        int count = readBuffer(inFeeder, buffer);
        do {
            // A read of zero bytes ends the loop, so empty input writes no line and only reaches
            // encodeEnd.
            if (count == 0) {
                break;
            }
            encodeLineStart(outFeeder, count);
            // With 3 bytes per atom and count 10, atoms start at 0, 3 and 6 with 3 bytes each, and
            // the one at 9 gets the single leftover byte.
            for (int itemp = 0; itemp < count; itemp += getBytesPerAtom()) {
                if (getBytesPerAtom() + itemp <= count) {
                    encodeAtom(outFeeder, buffer, itemp, getBytesPerAtom());
                } else {
                    encodeAtom(outFeeder, buffer, itemp, count - itemp);
                }
            }

            // A short line means the input has ended, so no line break follows it; if the input
            // fills the last line exactly, the loop writes a break, reads zero bytes and stops.
            if (count < getBytesPerLine())
                break;
            newLine(outFeeder);
            count = readBuffer(inFeeder, buffer);
        } while (true);
        encodeEnd(outFeeder);
    }

    protected abstract int getBytesPerAtom();

    protected abstract int getBytesPerLine();

    protected void initOutput(OutputStream outFeeder) {
        printStream = new PrintStream(outFeeder);
    }

    protected void newLine(OutputStream outFeeder) {
        printStream.println();
    }

    /**
     * Reads byte by byte until the buffer is full or the stream ends, and returns how many bytes
     * were filled.
     */
    protected int readBuffer(InputStream inFeeder, byte buffer[]) throws IOException {
        int count;
        for (count = 0; count < buffer.length; count++) {
            int ch = inFeeder.read();
            if (ch == -1) {
                return count;
            }
            buffer[count] = (byte) ch;
        }

        return buffer.length;
    }

    protected abstract void encodeAtom(OutputStream outFeeder, byte buffer[], int offset, int count) throws IOException;

    protected void encodeLineStart(OutputStream outFeeder, int count) {
    }

    protected void encodeEnd(OutputStream outFeeder) {
    }
}
