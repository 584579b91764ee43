// Plain stand-in for the host's exception: only the members the plug-in uses.
package com.quartetfs.pivot.mdx;

public class MdxException extends Exception {
    public MdxException(String message) {
        super(message);
    }
}
