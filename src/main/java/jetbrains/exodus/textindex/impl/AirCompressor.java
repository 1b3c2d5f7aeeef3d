/*
 * Converts VFS clusters to and from compressed form with one of four aircompressor codecs, chosen
 * by a type name. getInstance accepts a type only if newCompressor recognises it. After that
 * check, newDecompressor's default branch is reached only for "zstd". Writes compress into a
 * buffer of the worst-case size, and reads decompress into a buffer of exactly one cluster. Both
 * copy out only the bytes the codec reports.
 */
package jetbrains.exodus.textindex.impl;

import java.util.Arrays;

import io.airlift.compress.Compressor;
import io.airlift.compress.Decompressor;
import io.airlift.compress.lz4.Lz4Compressor;
import io.airlift.compress.lz4.Lz4Decompressor;
import io.airlift.compress.lzo.LzoCompressor;
import io.airlift.compress.lzo.LzoDecompressor;
import io.airlift.compress.snappy.SnappyCompressor;
import io.airlift.compress.snappy.SnappyDecompressor;
import io.airlift.compress.zstd.ZstdCompressor;
import io.airlift.compress.zstd.ZstdDecompressor;
import jetbrains.exodus.ArrayByteIterable;
import jetbrains.exodus.ByteIterable;
import jetbrains.exodus.vfs.ClusterConverter;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Compresses VFS clusters with an aircompressor codec. Codec objects keep state, so each call
 * makes its own.
 */
final class AirCompressor implements ClusterConverter {

    @NotNull
    private final String type;
    private final int clusterSize;

    private AirCompressor(@NotNull final String type, final int clusterSize) {
        this.type = type;
        this.clusterSize = clusterSize;
    }

    /**
     * Returns null for a type other than lz4, lzo, snappy or zstd.
     */
    @Nullable
    static ClusterConverter getInstance(@NotNull @NonNls final String type, final int clusterSize) {
        // The name is lower-cased first, so "LZ4" and "lz4" select the same codec. A throwaway
        // compressor is built only to check that the name is known.
        final AirCompressor result = new AirCompressor(type.toLowerCase(), clusterSize);
        return result.newCompressor() == null ? null : result;
    }

    @Nullable
    private Compressor newCompressor() {
        switch (type) {
            case "lz4":
                return new Lz4Compressor();
            case "lzo":
                return new LzoCompressor();
            case "snappy":
                return new SnappyCompressor();
            case "zstd":
                return new ZstdCompressor();
            default:
                return null;
        }
    }

    @NotNull
    private Decompressor newDecompressor() {
        switch (type) {
            case "lz4":
                return new Lz4Decompressor();
            case "lzo":
                return new LzoDecompressor();
            case "snappy":
                return new SnappyDecompressor();
            default:
                return new ZstdDecompressor();
        }
    }

    @NotNull
    @Override
    public ByteIterable onRead(@NotNull final ByteIterable raw) {
        // The decompressed data must fit in clusterSize bytes. The output buffer is then cut down
        // to the length the decompressor returns, so a short last cluster is not padded.
        final byte[] output = new byte[clusterSize];
        // Only the first getLength() bytes of the raw array are passed to the decompressor.
        final int length = newDecompressor().decompress(raw.getBytesUnsafe(), 0, raw.getLength(), output, 0, clusterSize);
        return new ArrayByteIterable(Arrays.copyOf(output, length));
    }

    @NotNull
    @Override
    public ByteIterable onWrite(@NotNull final ByteIterable source) {
        final Compressor compressor = newCompressor();
        final int length = source.getLength();
        // The buffer is sized by maxCompressedLength, so compress always has room for the worst
        // case. The copy below then trims it to the length actually written.
        final byte[] output = new byte[compressor.maxCompressedLength(length)];
        final int compressedLength = compressor.compress(source.getBytesUnsafe(), 0, length, output, 0, output.length);
        return new ArrayByteIterable(Arrays.copyOf(output, compressedLength));
    }
}
