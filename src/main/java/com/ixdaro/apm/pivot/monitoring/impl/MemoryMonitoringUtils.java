/*
 * Takes point-in-time snapshots of garbage collector counts and times and of heap sizes through
 * the standard JMX management beans, and renders a snapshot as a single line of text. A caller
 * snapshots before and after some work, then passes both snapshots to appendMemoryManagementInfo
 * to get differences. MemoryManagementStats is the mutable holder that connects the two methods:
 * the snapshot method fills its maps and heap fields, and the formatter reads them back.
 */
package com.ixdaro.apm.pivot.monitoring.impl;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Utility class to collect memory management statistics collected directly using JMX.
 *
 */
public class MemoryMonitoringUtils {

    /**
     * 1,048,576 bytes. The long literals keep the arithmetic in long.
     */
    private static final long ONE_MB = 1024l * 1024l;

    private MemoryMonitoringUtils() {}

    public static MemoryManagementStats snapshotMemoryManagementInfo() {

        final MemoryManagementStats result = new MemoryManagementStats();

        final MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();
        final List<GarbageCollectorMXBean> gcBeans = ManagementFactory.getGarbageCollectorMXBeans();

        // Counts and times are stored under the collector name in two parallel maps, so both maps
        // get the same set of keys. If two collectors shared a name, the later one would overwrite
        // the earlier.
        for (final GarbageCollectorMXBean gcBean : gcBeans) {
            final String gcName = gcBean.getName();
            final long collectionCount = gcBean.getCollectionCount();
            // JMX reports milliseconds. Integer division truncates to whole seconds, so 2500 ms
            // becomes 2 s. An undefined time of -1 becomes 0.
            final long collectionTime = gcBean.getCollectionTime() / 1000l;
            result.getGcCollectionCounts().put(gcName, collectionCount);
            result.getGcCollectionTimes().put(gcName, collectionTime);
        }

        // Each getHeapMemoryUsage call takes a new reading, so max, used and committed may come
        // from slightly different moments. Dividing truncates: 1,572,864 bytes gives 1 MB, and an
        // undefined max of -1 gives 0.
        result.setHeapMaxMb(memoryBean.getHeapMemoryUsage().getMax() / MemoryMonitoringUtils.ONE_MB);
        result.setHeapUsedMb(memoryBean.getHeapMemoryUsage().getUsed() / MemoryMonitoringUtils.ONE_MB);
        result.setHeapCommittedMb(memoryBean.getHeapMemoryUsage().getCommitted() / MemoryMonitoringUtils.ONE_MB);

        return result;
    }

    /**
     * Writes "GC stats: young [count=12(diff=3); time=1s(diff=0s)], Heap stats:
     * [used=512MB(diff=40MB); committed=1024MB(diff=0MB); max=4096MB(diff=0MB)]". The diff parts
     * appear only when a previous snapshot is given, and each diff is current minus previous.
     */
    public static void appendMemoryManagementInfo(final StringBuilder message,
                                                  final MemoryManagementStats memoryManagementStats,
                                                  final MemoryManagementStats previousMemoryManagementStats
    ) {
        if (memoryManagementStats == null) {
            message.append("GC stats: n/a, Heap stats: n/a"); //$NON-NLS-1$
        } else {
            message.append("GC stats: "); //$NON-NLS-1$

            final boolean hasPrevious = previousMemoryManagementStats != null;

            boolean first = true;
            // Collectors are iterated in HashMap order, which is not fixed, so their order in the
            // text can vary. A " | " separator goes before every collector except the first.
            for (final Map.Entry<String, Long> gcCollectionEntry : memoryManagementStats.getGcCollectionCounts().entrySet()) {
                final String gcName = gcCollectionEntry.getKey();
                final long collectionCount = gcCollectionEntry.getValue();

                if (!first) {
                    message.append(" | "); //$NON-NLS-1$
                } else {
                    first = false;
                }
                message.append(gcName);
                message.append(" [count=").append(collectionCount); // $NON-NLS-1$
                if (hasPrevious) {
                    message
                            .append("(diff=") // $NON-NLS-1$
                            .append(collectionCount - previousMemoryManagementStats.getGcCollectionCounts().get(gcName))
                            .append(")"); // $NON-NLS-1$
                }

                // Present for every name in the counts map whenever the snapshot was built by
                // snapshotMemoryManagementInfo, since both maps are filled together.
                final long collectionTime = memoryManagementStats.getGcCollectionTimes().get(gcName);
                message.append("; time=").append(collectionTime).append("s"); // $NON-NLS-1$
                if (hasPrevious) {
                    message
                            .append("(diff=") // $NON-NLS-1$
                            .append(collectionTime - previousMemoryManagementStats.getGcCollectionTimes().get(gcName))
                            .append("s)"); // $NON-NLS-1$
                }
                message.append("]"); // $NON-NLS-1$
            }

            message.append(", Heap stats: "); //$NON-NLS-1$
            message.append("[used=").append(memoryManagementStats.getHeapUsedMb()).append("MB");  // $NON-NLS-1$
            if (hasPrevious) {
                message
                        .append("(diff=") // $NON-NLS-1$
                        .append(memoryManagementStats.getHeapUsedMb() - previousMemoryManagementStats.getHeapUsedMb())
                        .append("MB)"); // $NON-NLS-1$
            }

            message.append("; committed=").append(memoryManagementStats.getHeapCommittedMb()).append("MB");  // $NON-NLS-1$
            if (hasPrevious) {
                message
                        .append("(diff=") // $NON-NLS-1$
                        .append(memoryManagementStats.getHeapCommittedMb() - previousMemoryManagementStats.getHeapCommittedMb())
                        .append("MB)"); // $NON-NLS-1$
            }

            message.append("; max=").append(memoryManagementStats.getHeapMaxMb()).append("MB");  // $NON-NLS-1$
            if (hasPrevious) {
                message
                        .append("(diff=") // $NON-NLS-1$
                        .append(memoryManagementStats.getHeapMaxMb() - previousMemoryManagementStats.getHeapMaxMb())
                        .append("MB)"); // $NON-NLS-1$
            }
            message.append("]"); // $NON-NLS-1$
        }
    }

    /**
     * Simple initial holder for memory management information.
     *
    */
    public static class MemoryManagementStats {

        /**
         * Zero defaults mean a holder that was never filled prints 0MB values and no collectors.
         */
        protected long heapMaxMb = 0L;
        protected long heapUsedMb = 0L;
        protected long heapCommittedMb = 0L;

        /**
         * The getters return these maps themselves rather than copies, which lets the snapshot
         * method fill them in place.
         */
        protected Map<String, Long> gcCollectionCounts = new HashMap<>();
        protected Map<String, Long> gcCollectionTimes = new HashMap<>();

        public long getHeapMaxMb() {
            return heapMaxMb;
        }

        public void setHeapMaxMb(long heapMaxMb) {
            this.heapMaxMb = heapMaxMb;
        }

        public long getHeapUsedMb() {
            return heapUsedMb;
        }

        public void setHeapUsedMb(long heapUsedMb) {
            this.heapUsedMb = heapUsedMb;
        }

        public long getHeapCommittedMb() {
            return heapCommittedMb;
        }

        public void setHeapCommittedMb(long heapCommittedMb) {
            this.heapCommittedMb = heapCommittedMb;
        }

        public Map<String, Long> getGcCollectionCounts() {
            return gcCollectionCounts;
        }

        public void setGcCollectionCounts(Map<String, Long> gcCollectionCounts) {
            this.gcCollectionCounts = gcCollectionCounts;
        }

        public Map<String, Long> getGcCollectionTimes() {
            return gcCollectionTimes;
        }

        public void setGcCollectionTimes(Map<String, Long> gcCollectionTimes) {
            this.gcCollectionTimes = gcCollectionTimes;
        }
    }

}
