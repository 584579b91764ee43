/*
 * Contract for monitors that build a report when started and stopped, return or log it, and name
 * their tags.
 */
package com.ixdaro.apm.pivot.monitoring;

import org.slf4j.Logger;

public interface IActionMonitor {

	public String start();

	public void startAndLog(Logger logger);

	public String stop();

	public void stopAndLog(Logger logger);

	public String getStartTag();

	public String getStopTag();

	public void generateReport(StringBuilder reportBuilder);

}
