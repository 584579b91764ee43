// Plain stand-in for the host's class: only the members the plug-in uses.
package com.quartetfs.fwk.monitoring.jmx.impl;

import java.lang.management.ManagementFactory;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import org.springframework.jmx.export.MBeanExporter;
import org.springframework.jmx.support.RegistrationPolicy;

public class JMXEnabler {
    private boolean enableAllStatisticsAtStartup;

    public JMXEnabler(String name, String type, Object monitored) {
        final MBeanExporter exporter = new MBeanExporter();
        exporter.setServer(ManagementFactory.getPlatformMBeanServer());
        exporter.setRegistrationPolicy(RegistrationPolicy.REPLACE_EXISTING);
        try {
            exporter.registerManagedResource(monitored, new ObjectName("com.ixdaro:node1=" + name + ",type=" + type));
        } catch (MalformedObjectNameException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void setEnableAllStatisticsAtStartup(boolean enableAllStatisticsAtStartup) {
        this.enableAllStatisticsAtStartup = enableAllStatisticsAtStartup;
    }
}
