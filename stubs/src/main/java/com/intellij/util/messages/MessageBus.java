// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.util.messages;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import org.jetbrains.annotations.NotNull;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A simple in-memory message bus: a publisher delivers each call at once to every subscriber of the topic.
 */
public class MessageBus {
  private final Map<Topic<?>, List<Object>> mySubscribers = new ConcurrentHashMap<>();
  private final Map<Topic<?>, Object> myPublishers = new ConcurrentHashMap<>();

  @NotNull
  public MessageBusConnection connect() {
    return new MessageBusConnection(this);
  }

  @NotNull
  public MessageBusConnection connect(@NotNull Disposable parentDisposable) {
    MessageBusConnection connection = new MessageBusConnection(this);
    Disposer.register(parentDisposable, connection);
    return connection;
  }

  @NotNull
  @SuppressWarnings("unchecked")
  public <L> L syncPublisher(@NotNull Topic<L> topic) {
    return (L)myPublishers.computeIfAbsent(topic, t -> createPublisher(topic));
  }

  void subscribe(@NotNull Topic<?> topic, @NotNull Object handler) {
    mySubscribers.computeIfAbsent(topic, t -> new CopyOnWriteArrayList<>()).add(handler);
  }

  void unsubscribe(@NotNull Topic<?> topic, @NotNull Object handler) {
    List<Object> handlers = mySubscribers.get(topic);
    if (handlers != null) handlers.remove(handler);
  }

  @NotNull
  private Object createPublisher(@NotNull Topic<?> topic) {
    Class<?> listenerClass = topic.getListenerClass();
    return Proxy.newProxyInstance(listenerClass.getClassLoader(), new Class<?>[]{listenerClass}, (proxy, method, args) -> {
      if (method.getDeclaringClass() == Object.class) {
        switch (method.getName()) {
          case "equals": return proxy == args[0];
          case "hashCode": return System.identityHashCode(proxy);
          default: return "Publisher of " + topic;
        }
      }
      List<Object> handlers = mySubscribers.get(topic);
      if (handlers != null) {
        for (Object handler : handlers) {
          // If a handler throws, the exception is rethrown at once, so later subscribers miss the
          // call. IntelliJ's bus still delivers to the other subscribers before it reports the
          // error.
          deliver(method, handler, args);
        }
      }
      return defaultValue(method.getReturnType());
    });
  }

  private static void deliver(@NotNull Method method, @NotNull Object handler, Object[] args) throws Throwable {
    try {
      method.setAccessible(true);
      method.invoke(handler, args);
    }
    catch (InvocationTargetException e) {
      throw e.getCause();
    }
  }

  private static Object defaultValue(@NotNull Class<?> type) {
    if (type == boolean.class) return false;
    if (type == char.class) return (char)0;
    if (type == byte.class) return (byte)0;
    if (type == short.class) return (short)0;
    if (type == int.class) return 0;
    if (type == long.class) return 0L;
    if (type == float.class) return 0f;
    if (type == double.class) return 0d;
    return null;
  }
}
