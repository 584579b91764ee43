package io.vallarel.observability;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

/** Plays a host object of an interface: a method answers the value given for its name (a Function gets the arguments), else null, false or 0. */
public final class Fakes {

	private Fakes() {
	}

	@SuppressWarnings("unchecked")
	public static <T> T of(Class<T> type, Object... namesAndValues) {
		final Map<String, Object> values = new HashMap<>();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			values.put((String) namesAndValues[i], namesAndValues[i + 1]);
		}
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
			final Object value = values.get(method.getName());
			if (value instanceof Function) {
				return ((Function<Object[], Object>) value).apply(args);
			}
			final Class<?> result = method.getReturnType();
			return "hashCode".equals(method.getName()) ? System.identityHashCode(proxy)
					: "equals".equals(method.getName()) ? proxy == args[0]
					: value != null || !result.isPrimitive() || result == void.class ? value
					: Array.get(Array.newInstance(result, 1), 0);
		}));
	}
}
