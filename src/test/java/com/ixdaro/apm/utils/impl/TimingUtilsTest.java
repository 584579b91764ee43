/*
 * Times one step of one file from two threads, then checks that printTimings merges both threads
 * into a single row and afterwards has nothing left for that file.
 */
package com.ixdaro.apm.utils.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TimingUtilsTest {

	static void time(long... sleepsMs) {
		for (long ms : sleepsMs) {
			TimingUtils.startTimer("f.csv", "parse");
			try {
				Thread.sleep(ms);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
			TimingUtils.stopTimer("f.csv", "parse");
		}
	}

	static double ms(String cell) {
		return Double.parseDouble(cell.trim().replace(" ms", ""));
	}

	@Test
	void timersOfSeveralThreadsMakeOneRowAndArePrintedOnce() throws Exception {
		final Thread first = new Thread(() -> time(10, 10));
		final Thread second = new Thread(() -> time(40));
		first.start();
		second.start();
		first.join();
		second.join();

		final String[] lines = TimingUtils.printTimings("f.csv").split("\n");
		assertEquals(4, lines.length);
		assertEquals("Timer|Mean|Max|Total|#", lines[1].replaceAll(" *\\| *", "|"));
		final String[] row = lines[3].split("\\|");
		assertEquals("parse", row[0].trim());
		// The count is 3: two timings from the first thread and one from the second.
		assertEquals("3", row[4].trim());
		// Max is the largest thread's total; Mean is Total over the count
		assertTrue(ms(row[2]) >= 40 && ms(row[3]) >= 60 && ms(row[2]) < ms(row[3]), lines[3]);
		// With sleeps of 10, 10 and 40 ms the total is at least 60 ms, and the mean must equal
		// that total over 3 within 0.002.
		assertEquals(ms(row[3]) / 3, ms(row[1]), 0.002);

		// A second print of the same file gives an empty string, so printing drops what it
		// printed.
		assertEquals("", TimingUtils.printTimings("f.csv"));
	}
}
