// Plain stand-in for the host's registry: indexes the classes it is given by their annotations
// and builds them with the constructor that fits the arguments.
package com.quartetfs.fwk;

import com.quartetfs.fwk.types.impl.PluginValue;

import java.lang.reflect.Constructor;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Registry {

    private static final Map<String, Class<?>> CLASSES = new ConcurrentHashMap<>();

    /** Host side: indexes the given classes; a later class wins for the same interface and key. */
    public static void index(Collection<Class<?>> classes) {
        for (Class<?> c : classes) {
            QuartetType type = c.getAnnotation(QuartetType.class);
            QuartetPluginValue value = c.getAnnotation(QuartetPluginValue.class);
            QuartetExtendedPluginValue extended = c.getAnnotation(QuartetExtendedPluginValue.class);
            if (type != null) {
                CLASSES.put(type.intf().getName(), c);
            } else if (value != null) {
                CLASSES.put(value.intf().getName() + "#" + ((PluginValue) build(c)).key(), c);
            } else if (extended != null) {
                CLASSES.put(extended.intf().getName() + "#" + extended.key(), c);
            }
        }
    }

    public static <T> T create(Class<T> intf, Object... args) {
        return intf.cast(build(find(intf.getName()), args));
    }

    public static <T> IExtendedPluginValue<T> getExtendedPluginValue(Class<T> intf, String key) {
        Class<?> c = find(intf.getName() + "#" + key);
        return args -> intf.cast(build(c, args));
    }

    private static Class<?> find(String key) {
        Class<?> c = CLASSES.get(key);
        if (c == null) {
            throw new IllegalArgumentException("Nothing registered for " + key);
        }
        return c;
    }

    private static Object build(Class<?> c, Object... args) {
        for (Constructor<?> ctor : c.getDeclaredConstructors()) {
            Class<?>[] types = ctor.getParameterTypes();
            boolean fits = types.length == args.length;
            for (int i = 0; fits && i < types.length; i++) {
                fits = args[i] == null ? !types[i].isPrimitive() : box(types[i]).isInstance(args[i]);
            }
            if (fits) {
                try {
                    ctor.setAccessible(true);
                    return ctor.newInstance(args);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Cannot create " + c.getName(), e.getCause() != null ? e.getCause() : e);
                }
            }
        }
        throw new IllegalArgumentException("No constructor of " + c.getName() + " fits " + args.length + " arguments");
    }

    private static Class<?> box(Class<?> type) {
        return type == int.class ? Integer.class : type == long.class ? Long.class
                : type == boolean.class ? Boolean.class : type;
    }

    public interface IExtendedPluginValue<T> {
        T create(Object... args);
    }
}
