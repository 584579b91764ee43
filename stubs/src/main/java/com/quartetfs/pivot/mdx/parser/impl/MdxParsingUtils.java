// Plain stand-in for the host's class: only the members the plug-in uses.
package com.quartetfs.pivot.mdx.parser.impl;

import com.quartetfs.pivot.mdx.MdxException;
import com.quartetfs.pivot.mdx.statement.IDrillthroughStatement;
import java.util.Locale;

public class MdxParsingUtils {
    /**
     * This stub checks only the leading keyword and returns the whitespace-collapsed text, so
     * "SELECT x" passes, unlike the host's parser, which parses the whole statement and rejects
     * bad syntax.
     */
    public static Object parseMDX(String mdx) throws MdxException {
        final String text = mdx == null ? "" : mdx.trim().replaceAll("\\s+", " ");
        final String upper = text.toUpperCase(Locale.ROOT);
        if (upper.startsWith("DRILLTHROUGH")) {
            return new IDrillthroughStatement() {
                @Override
                public String toString() {
                    return text;
                }
            };
        }
        if (upper.startsWith("SELECT")) {
            return new Object() {
                @Override
                public String toString() {
                    return text;
                }
            };
        }
        throw new MdxException("Not an MDX SELECT or DRILLTHROUGH statement: " + mdx);
    }
}
