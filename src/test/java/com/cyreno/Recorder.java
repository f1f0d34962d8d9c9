/*
 * Builds a dynamic proxy for a listener interface that adds one string per call to a shared list,
 * for example "dismissed FAN" for dismissed("FAN").
 */
package com.cyreno;

import com.cyreno.mwx2.MWXReward;

import java.lang.reflect.Proxy;
import java.util.List;

/** A listener that records each call into calls by name, with its String and MWXReward arguments. */
public final class Recorder {
    private Recorder() {
    }

    public static <T> T of(Class<T> type, List<String> calls) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            StringBuilder call = new StringBuilder(method.getName());
            for (Object arg : args) {
                // Arguments are appended in order and other types are left out, so a call with a
                // String and a reward gives its name, the String, the reward type and the amount.
                if (arg instanceof String) call.append(' ').append(arg);
                if (arg instanceof MWXReward) call.append(' ').append(((MWXReward) arg).getType()).append(' ').append(((MWXReward) arg).getAmount());
            }
            calls.add(call.toString());
            // Every method returns null, so a method with a primitive return type makes the proxy
            // throw.
            return null;
        }));
    }
}
