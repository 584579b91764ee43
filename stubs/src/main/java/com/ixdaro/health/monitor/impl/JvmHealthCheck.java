// Plain stand-in for the host's class: only the members the plug-in uses.
package com.ixdaro.health.monitor.impl;

public class JvmHealthCheck {
    public static class JvmMemoryReport extends AHealthEvent {
        private static final long MB = 1024 * 1024;
        private final long usedHeap;
        private final long maxHeap;

        public JvmMemoryReport() {
            Runtime runtime = Runtime.getRuntime();
            this.usedHeap = runtime.totalMemory() - runtime.freeMemory();
            this.maxHeap = runtime.maxMemory();
        }

        public String toString(JvmMemoryReport previous) {
            String text = "heap_used=" + usedHeap / MB + "MB heap_max=" + maxHeap / MB + "MB";
            if (previous == null) {
                return text + " (first report)";
            }
            return text + " heap_used_change=" + (usedHeap - previous.usedHeap) / MB + "MB";
        }
    }
}
