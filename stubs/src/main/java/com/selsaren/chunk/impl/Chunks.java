// Plain stand-in for the host's class: only the members the plug-in uses.
package com.selsaren.chunk.impl;

public class Chunks {
    private static final Object NATIVE_MEMORY_ALLOCATOR = new Object();
    private static final IChunkAllocator ALLOCATOR = () -> NATIVE_MEMORY_ALLOCATOR;

    public static IChunkAllocator allocator() {
        return ALLOCATOR;
    }

    public interface IChunkAllocator {
        Object getNativeMemoryAllocator();
    }
}
