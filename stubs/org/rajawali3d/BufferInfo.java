// Stand-in for the Rajawali 3D engine's BufferInfo (org.rajawali3d): one GL buffer and its data.
package org.rajawali3d;

import java.nio.Buffer;

public class BufferInfo {
    public int bufferHandle = -1;
    public Geometry3D.BufferType bufferType;
    public Buffer buffer;
    public int target;
    public int byteSize;
    public int usage;
    public int stride;
    public int offset;
    public int type;
    public int elementSize;

    public BufferInfo() {
    }

    public BufferInfo(Geometry3D.BufferType bufferType, Buffer buffer) {
        this.bufferType = bufferType;
        this.buffer = buffer;
    }
}
