// Stand-in for the outside imaging codec's ByteArraySeekableStream: a byte array read as a stream
// by the replacement's JAI.create("stream", ...) (replacement, see README).
package com.sun.media.jai.codec;

import java.io.ByteArrayInputStream;

public class ByteArraySeekableStream extends ByteArrayInputStream {
    public ByteArraySeekableStream(byte[] src) {
        super(src);
    }
}
