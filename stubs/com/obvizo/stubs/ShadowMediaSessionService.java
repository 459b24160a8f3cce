/*
 * Stand-in for Android's system media session service, which Robolectric lacks. Each session that
 * the app creates gets an in-process ISession: it keeps what the session sets and hands out an
 * ISessionController whose getters return it, whose callbacks hear of each change, and whose
 * transport and command calls reach the session's ISessionCallback, as the system service does.
 */
package com.obvizo.stubs;

import android.media.session.ISession;
import android.media.session.ISessionCallback;
import android.media.session.ISessionController;
import android.media.session.ISessionControllerCallback;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaSessionManager;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(MediaSessionManager.class)
public class ShadowMediaSessionService extends ShadowMediaSessionManager {

    private interface Handler {
        Object handle(String name, Object[] args) throws Exception;
    }

    @Implementation
    protected ISession createSession(MediaSession.CallbackStub cbStub, String tag, Bundle sessionInfo) {
        Map<String, Object> values = new HashMap<>();
        values.put("Tag", tag);
        values.put("SessionInfo", sessionInfo);
        List<ISessionControllerCallback> callbacks = new CopyOnWriteArrayList<>();
        IBinder binder = new Binder();

        ISessionController controller = proxy(ISessionController.class, binder, (name, args) -> {
            if (name.startsWith("get")) {
                // A getter for anything never set gives null here, or 0 or false for a primitive,
                // whereas the system service answers from session state it keeps itself.
                return values.get(name.substring(3));
            } else if (name.equals("registerCallback")) {
                return callbacks.add((ISessionControllerCallback) args[1]);
            } else if (name.equals("unregisterCallback")) {
                return callbacks.remove(args[0]);
            }
            // X(packageName, args...) reaches the session as onX(packageName, pid, uid, args...).
            String event = name.startsWith("send") ? name.substring(4) : name;
            Object[] callArgs = new Object[args.length + 2];
            callArgs[0] = args[0];
            callArgs[1] = Process.myPid();
            callArgs[2] = Process.myUid();
            System.arraycopy(args, 1, callArgs, 3, args.length - 1);
            // The session's callback stub is invoked directly on the calling thread, whereas the
            // system service reaches it through a one-way binder call.
            return call(ISessionCallback.class, cbStub,
                    "on" + Character.toUpperCase(event.charAt(0)) + event.substring(1), callArgs);
        });

        return proxy(ISession.class, binder, (name, args) -> {
            if (name.equals("getController")) {
                return controller;
            }
            if (name.startsWith("set")) {
                values.put(name.substring(3), args[0]);
            }
            for (ISessionControllerCallback callback : callbacks) {
                if (name.equals("destroySession")) {
                    callback.onSessionDestroyed();
                } else if (name.equals("sendEvent")) {
                    callback.onEvent((String) args[0], (Bundle) args[1]);
                } else if (name.startsWith("set")) {
                    call(ISessionControllerCallback.class, callback, "on" + name.substring(3) + "Changed", args[0]);
                }
            }
            return null;
        });
    }

    private static Object call(Class<?> type, Object target, String name, Object... args) throws Exception {
        for (Method method : type.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                return method.invoke(target, args);
            }
        }
        return null;
    }

    private static <T> T proxy(Class<T> type, IBinder binder, Handler handler) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> {
                    Class<?> returns = method.getReturnType();
                    if (method.getDeclaringClass() == Object.class) {
                        return method.getName().equals("equals") ? proxy == args[0] : method.invoke(handler, args);
                    } else if (returns == IBinder.class) {
                        return binder;
                    }
                    Object value = handler.handle(method.getName(), args == null ? new Object[0] : args);
                    if (!returns.isPrimitive() || returns == void.class) {
                        return value;
                    } else if (returns == boolean.class) {
                        return Boolean.TRUE.equals(value);
                    }
                    Number number = value instanceof Number ? (Number) value : 0;
                    return returns == long.class ? number.longValue()
                            : returns == float.class ? (Object) number.floatValue() : number.intValue();
                }));
    }
}
