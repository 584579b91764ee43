package com.ixdaro.apm.utils.impl;

import com.selsaren.graph.impl.VisitException;
import com.selsaren.util.timing.ITimer;
import com.selsaren.util.timing.impl.StopWatch;
import com.selsaren.util.ui.ITableBuilder;
import com.selsaren.util.ui.impl.TableBuilder;

import java.util.concurrent.ConcurrentMap;

import org.ehcache.impl.internal.concurrent.ConcurrentHashMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utils class to make performance timers easy to use.
 * <p>
 * This utils class wraps and extends the {@link StopWatch}. Timers can be started and stopped
 * globally, without using ITimer objects.
 * <p>
 * It relies on 2 levels of hierarchy:<br/>
 * - The root timer is denoted by an identifier. All the timings obtained from this identifier will
 * be formatted in a table.<br/>
 * - The first level of child timer contains an amount of hierarchical timers. They represent the
 * different pieces of code modules or methods to be timed. These timers must be named because they
 * will appear as the first column of the table.
 *
 */
public final class TimingUtils {
  /* Logger. */
  private static final Logger LOGGER = LoggerFactory.getLogger(TimingUtils.class);
  /* Lock object used to avoid concurrency. */
  private static final Object MAP_ACCESS_LOCK = new Object();

  /**
   * This map stores all the stopwatches. Stopwatches are bound to the first identifier used to initialize
   * the timings in a process loop.
   *
   * The first stopwatch to be used in the map takes the value of the identifier of the timing metadata.
   */
  private static final ConcurrentMap<String, CustomStopWatch> STOP_WATCH_MAP = new ConcurrentHashMap<>();

  private TimingUtils() {
    // Do nothing. This class is final and to be used statically.
  }

  /**
   * Gets the stopwatch timer name required to make a timing subdivision inside the main timer.
   *
   * @param timerName The name of the subdivision timer (first column of the table)
   * @return The stopwatch timer name.
   */
  protected static String getStopWatchTimerName(String timerName) {
    // The thread name is appended so each thread gets its own child timer. For example, "load" on
    // thread "worker-1" becomes "loadworker-1", and concurrent start/stop calls do not share
    // state.
    return timerName + Thread.currentThread().getName();
  }

  /**
   * Starts a timer for a given identifier.
   * <p>
   * You can add hierarchical timers to this first one but they must be specified with the name of the first
   * one.
   * <p>
   * The methods {@link TimingUtils#startTimer(String, String)} and {@link TimingUtils#stopTimer(String, String)}
   * should always be used in "stack" mode, meaning that no timer should still be opened once the asked is reaches
   * the code line of {@link TimingUtils#printTimings(String)}.
   *
   * @param identifier The identifier of the main timer
   * @param timerName The name of the child timer
   */
  public static void startTimer(final String identifier, final String timerName) {
    // The first start for an identifier creates its stopwatch atomically. After printTimings
    // removed it, the next start creates a fresh one.
    final CustomStopWatch stopWatch = STOP_WATCH_MAP.computeIfAbsent(identifier, i -> new CustomStopWatch());

    final String timer = getStopWatchTimerName(timerName);
    // The plain name becomes a pure-sum parent whose count and max are aggregated over the
    // per-thread children.
    stopWatch.setPureSum(timerName);
    // This links the thread-specific timer under the shared name, which the pure-sum aggregation
    // walks.
    stopWatch.setChild(timer, timerName);
    stopWatch.start(timer);
  }

  /**
   * Stops a timer for a given identifier.
   * <p>
   * You can start and stop hierarchical timers but they must be specified with the name of the first one.
   * <p>
   * The methods {@link TimingUtils#startTimer(String, String)} and {@link TimingUtils#stopTimer(String, String)}
   * should always be used in "stack" mode, meaning that no timer should still be opened once the asked is reaches
   * the code line of {@link TimingUtils#printTimings(String)}.
   *
   * @param identifier The identifier of the main timer
   * @param timerName The name of the child timer
   */
  public static void stopTimer(final String identifier, final String timerName) {
    // get, not computeIfAbsent: stopping an unknown identifier, or one already printed, is
    // silently ignored.
    final CustomStopWatch stopWatch = STOP_WATCH_MAP.get(identifier);

    if (stopWatch != null) {
      final String timer = getStopWatchTimerName(timerName);
      try {
        // Errors such as stopping a timer that was never started are only logged as a warning
        // message, without a stack trace.
        stopWatch.stop(timer);
      } catch (Exception e) {
        LOGGER.warn(e.getMessage());
      }
    }
  }

  /**
   * Prints and resets all the timings associated to the given identifier.
   *
   * @param identifier The identifier associated to the timers
   * @return The formatted printed timings.
   */
  public static String printTimings(final String identifier) {
    // Removing the stopwatch makes printing also reset it. Stops issued afterwards for this
    // identifier find nothing.
    final CustomStopWatch stopWatch = STOP_WATCH_MAP.remove(identifier);

    if (stopWatch != null) {
      final StringBuilder stringBuilder = new StringBuilder();
      stringBuilder.append('\n');
      stopWatch.appendTimings(stopWatch.getDefaultColumnsSizes(), stringBuilder);
      return stringBuilder.toString();
    }

    // An unknown identifier prints as an empty string.
    return "";
  }

  /**
   * Simple stopwatch formatting the display to have no children's difference shown and a few less columns.
   */
  public static class CustomStopWatch extends StopWatch {

    /**
     * Appends timings to a {@link StringBuilder} with a certain format.
     *
     * @param columnSizes The sizes of the columns.
     * @param stringBuilder The string builder.
     */
    public void appendTimings(final int[] columnSizes, final StringBuilder stringBuilder) {
      ITableBuilder tb = new TableBuilder();
      tb.startTable(columnSizes);

      tb.addCells(ITableBuilder.Orientation.LEFT, new Object[] {"Timer", "Mean", "Max", "Total", "#"});

      try {
        iterateOnTimers((entryKey, entryTimer) -> {
          final String key = (String) entryKey;

          // Only pure-sum rows, the named timers, are printed. Per-thread children are folded into
          // them.
          if (!pureSums.contains(key)) {
            return;
          }

          final long cumulatedDuration = getCumulatedDuration(key);
          final long cumulatedCount = getCumulatedCount(key);
          // The zero guard avoids division by zero. Integer division truncates: 3 calls totalling
          // 1000 ns give a mean of 333 ns.
          final long meanDuration = cumulatedCount == 0 ? 0 : cumulatedDuration / cumulatedCount;
          final long maxDuration = getMaxDuration(key);

          tb.addLineSeparator();

          final Object[] cells =
              new Object[] {
                  key,
                  prettyPrintNs(meanDuration, true),
                  prettyPrintNs(maxDuration, true),
                  prettyPrintNs(cumulatedDuration, true),
                  prettyPrintCount(cumulatedCount),
              };
          tb.addCells(ITableBuilder.Orientation.LEFT, cells);
        });
      } catch (VisitException e) {
        // VisitException is checked, so it is wrapped to escape the lambda-based visit.
        throw new RuntimeException(e);
      }
      tb.endTableAndAppend(stringBuilder);
    }

    public int[] getDefaultColumnsSizes() {
      // One width per header column: Timer, Mean, Max, Total and #.
      return new int[] {70, 20, 20, 20, 6};
    }

    /**
     * Overrides the default implementation to be able to consider the count of children if the based
     * timer is a pure sum.
     *
     * @param timer The name of the timer.
     * @return The count of calls.
     */
    @Override
    protected long getCumulatedCount(String timer) {
      // A pure sum's count is the sum of its children's counts. Threads with 2 and 3 calls give 5.
      if (pureSums.contains(timer)) {
        long childrenCountSum = 0;
        for (final String childName : timers.getEdgesFrom(timer).keySet()) {
          childrenCountSum += getCumulatedCount(childName);
        }
        return childrenCountSum;
      } else {
        ITimer tm = timers.get(timer);
        return tm.getCount();
      }
    }

    /**
     * Computes the max duration of a timer, considering the max duration of the children if the based
     * timer is a pure sum.
     *
     * @param timer The name of the timer.
     * @return The max duration.
     */
    protected long getMaxDuration(String timer) {
      // A pure sum reports the largest child value. For leaves this is their cumulated duration,
      // so per-thread totals of 40 ms and 70 ms show a Max of 70 ms.
      if (pureSums.contains(timer)) {
        long maxDuration = 0;
        for (final String childName : timers.getEdgesFrom(timer).keySet()) {
          final long childDuration = getMaxDuration(childName);
          if (childDuration > maxDuration) {
            maxDuration = childDuration;
          }
        }
        return maxDuration;
      } else {
        ITimer tm = timers.get(timer);
        return tm.getCumulatedDuration();
      }
    }
  }
}
