/*
 * Exercises the in-memory and sliced channels and streams of MoreChannels, the ordering and
 * failure handling of Closer, and the decompressing streams and cost rule of Compressors. Each
 * case uses small ASCII or byte-array inputs whose expected results are traced in the assertions.
 */
package com.garnorio.scan.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garnorio.nio.file.attribute.Compressor;
import com.garnorio.scan.core.io.Closer;
import com.garnorio.scan.core.io.Compressors;
import com.garnorio.scan.core.nio.channels.MoreChannels;
import com.google.common.collect.Lists;
import com.google.common.io.ByteStreams;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.compress.compressors.CompressorStreamFactory;
import org.junit.Test;

public class ChannelsAndStreamsTest {

    private static SeekableByteChannel channel(String text) {
        // Wraps the ASCII bytes of text, so byte i is character i of the string.
        return MoreChannels.asChannel(ByteBuffer.wrap(text.getBytes(StandardCharsets.US_ASCII)));
    }

    @Test
    public void emptyChannelEndsAtOnceAndFailsOnceClosed() throws IOException {
        SeekableByteChannel empty = MoreChannels.emptyByteChannel();
        assertEquals(-1, empty.read(ByteBuffer.allocate(1)));
        assertEquals(0, empty.size());
        empty.close();
        try {
            empty.read(ByteBuffer.allocate(1));
            throw new AssertionError("read after close");
        } catch (ClosedChannelException expected) {
            assertFalse(empty.isOpen());
        }
    }

    @Test
    public void bufferChannelReadsSkipsAndClampsItsPosition() throws IOException {
        SeekableByteChannel channel = channel("0123456789");
        byte[] bytes = new byte[3];
        MoreChannels.readFully(channel, bytes);
        assertArrayEquals("012".getBytes(StandardCharsets.US_ASCII), bytes);
        // Trace over "0123456789": after reading 3 bytes the position is 3, skipping 4 reaches 7,
        // and reading '7' leaves 8. Skipping 50 then only gets the 2 bytes left, and the next read
        // ends.
        assertEquals(4, MoreChannels.skipBytes(channel, 4));
        assertEquals('7', MoreChannels.read(channel));
        assertEquals(2, MoreChannels.skipBytes(channel, 50));
        assertEquals(-1, MoreChannels.read(channel));
        // Setting a position past the end clamps it to the size, 10.
        assertEquals(10, channel.position(99).position());
        try {
            // From position 8 only two of the three bytes exist: readFully throws EOFException yet
            // still consumes them, leaving the position at 10.
            MoreChannels.readFully(channel.position(8), bytes);
            throw new AssertionError("only two bytes were left");
        } catch (EOFException expected) {
            assertEquals(10, channel.position());
        }
    }

    @Test
    public void slicedStreamReadsOnlyItsPartOfTheChannel() throws IOException {
        SeekableByteChannel channel = channel("0123456789");
        // The slice at offset 2 with length 5 covers "23456": read gives '2' and skip passes "34".
        // Moving the channel to 0 does not disturb the slice, which goes on with "56" and then
        // ends.
        InputStream slice = MoreChannels.newInputStream(channel, 2, 5);
        assertEquals('2', slice.read());
        assertEquals(2, slice.skip(2));
        channel.position(0);
        assertEquals("56", new String(ByteStreams.toByteArray(slice), StandardCharsets.US_ASCII));
        assertEquals(-1, slice.read());
        channel.position(0);
        // Unsliced, the stream reads from the channel's current position, here 0, so the first
        // four bytes are "0123".
        assertEquals("0123", new String(ByteStreams.toByteArray(ByteStreams.limit(MoreChannels.newInputStream(channel), 4)),
                StandardCharsets.US_ASCII));
    }

    @Test
    public void closerClosesInReverseOrderAndGoesOnAfterAFailure() throws IOException {
        final List<String> closed = Lists.newArrayList();
        Closer closer = Closer.create();
        // Three resources are registered in order; the middle one throws on close.
        for (final String name : new String[] { "first", "failing", "last" }) {
            closer.register(new Closeable() {
                @Override
                public void close() throws IOException {
                    closed.add(name);
                    if (name.equals("failing")) {
                        throw new IOException(name);
                    }
                }
            });
        }
        try {
            closer.close();
            throw new AssertionError("the failure must come through");
        } catch (IOException expected) {
            assertEquals("failing", expected.getMessage());
        }
        // Closing runs in reverse registration order, carries on past the failure to close
        // "first", and then rethrows that IOException.
        assertEquals(Lists.newArrayList("last", "failing", "first"), closed);
        try {
            closer.register(MoreChannels.emptyByteChannel());
            throw new AssertionError("registered after close");
        } catch (IllegalStateException expected) {
            // a closed closer takes nothing more
        }
    }

    @Test
    public void weakRegistrationClosesWhatIsStillOpenAndDropsWhatIsClosed() throws IOException {
        Closer closer = Closer.create();
        // Both weak registrations are empty channels. One is closed by hand before the closer
        // runs; closing the closer must not fail on it, and must still close the open one.
        SeekableByteChannel open = closer.registerWeak(MoreChannels.emptyByteChannel());
        SeekableByteChannel closedEarly = closer.registerWeak(MoreChannels.emptyByteChannel());
        closedEarly.close();
        closer.register(MoreChannels.emptyByteChannel());
        closer.close();
        assertFalse(open.isOpen());
    }

    @Test
    public void compressorStreamsDecompressAndCostDependsOnFormatAndSize() throws Exception {
        byte[] text = "compressed text".getBytes(StandardCharsets.US_ASCII);
        for (Compressor compressor : new Compressor[] { Compressor.GZIP, Compressor.BZIP2, Compressor.XZ, Compressor.LZMA }) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (java.io.OutputStream out = new CompressorStreamFactory().createCompressorOutputStream(
                    compressor == Compressor.BZIP2 ? "bzip2" : compressor == Compressor.GZIP ? "gz" : compressor.name().toLowerCase(), bytes)) {
                out.write(text);
            }
            assertArrayEquals(text, ByteStreams.toByteArray(
                    Compressors.createCompressorStream(compressor, new ByteArrayInputStream(bytes.toByteArray()))));
        }
        // Compressor.NONE gives the bytes back unchanged.
        assertArrayEquals(text, ByteStreams.toByteArray(Compressors.createCompressorStream(Compressor.NONE, new ByteArrayInputStream(text))));

        // The cost rule as asserted: XZ is expensive just past 400 KiB, GZIP only past 8 MiB, and
        // NONE never, even at Long.MAX_VALUE.
        assertTrue(Compressors.isExpensive(Compressor.XZ, 400 * 1024 + 1));
        assertFalse(Compressors.isExpensive(Compressor.GZIP, 400 * 1024 + 1));
        assertTrue(Compressors.isExpensive(Compressor.GZIP, 8 * 1024 * 1024 + 1));
        assertFalse(Compressors.isExpensive(Compressor.NONE, Long.MAX_VALUE));
    }
}
