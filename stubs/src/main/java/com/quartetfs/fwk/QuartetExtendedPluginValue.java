// Plain stand-in for the host's annotation: only the members the plug-in uses.
package com.quartetfs.fwk;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface QuartetExtendedPluginValue {
    Class<?> intf();

    String key();
}
