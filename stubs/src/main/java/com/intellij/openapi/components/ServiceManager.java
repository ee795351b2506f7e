// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.components;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.util.messages.MessageBus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The service registry: service interface name to implementation class name, filled by the host through
 * {@link #registerService(String, String)}. Instances are created lazily, one per owner (application, project,
 * module), with the constructor of the most parameters, each given the owner or another service (constructor injection),
 * or a component of the project that the stand-in makes (its {@code getInstance(project)}).
 * A concrete class without a registration is created itself; an abstract one without a registration gives null.
 */
public final class ServiceManager {
  private static final Map<String, String> ourImplementations = new ConcurrentHashMap<>();
  private static final Map<ComponentManager, Map<Class<?>, Object>> ourInstances = new IdentityHashMap<>();
  private static final Map<ComponentManager, MessageBus> ourBuses = new IdentityHashMap<>();

  private ServiceManager() {
  }

  public static void registerService(@NotNull String serviceInterface, @NotNull String implementation) {
    ourImplementations.put(serviceInterface, implementation);
  }

  public static <T> T getService(@NotNull Class<T> serviceClass) {
    return getService(ApplicationManager.getApplication(), serviceClass);
  }

  public static <T> T getService(@NotNull ComponentManager owner, @NotNull Class<T> serviceClass) {
    synchronized (ourInstances) {
      Map<Class<?>, Object> services = ourInstances.computeIfAbsent(owner, o -> new HashMap<>());
      Object service = services.get(serviceClass);
      if (service == null && !services.containsKey(serviceClass)) {
        service = createService(owner, serviceClass);
        services.put(serviceClass, service);
      }
      return serviceClass.cast(service);
    }
  }

  @NotNull
  static MessageBus getMessageBus(@NotNull ComponentManager owner) {
    synchronized (ourBuses) {
      return ourBuses.computeIfAbsent(owner, o -> new MessageBus());
    }
  }

  @Nullable
  private static Object createService(@NotNull ComponentManager owner, @NotNull Class<?> serviceClass) {
    Class<?> implementation = serviceClass;
    String implementationName = ourImplementations.get(serviceClass.getName());
    if (implementationName != null) {
      try {
        implementation = Class.forName(implementationName, true, serviceClass.getClassLoader());
      }
      catch (ClassNotFoundException e) {
        throw new IllegalStateException("Cannot load service implementation " + implementationName, e);
      }
    }
    // An unregistered concrete class is still built here, while the IDE gives null unless the
    // class is declared a light service.
    if (implementation.isInterface() || Modifier.isAbstract(implementation.getModifiers())) {
      return null;
    }
    try {
      // the constructor with the most parameters that each take the owner or another service of it, or of the application
      Constructor<?> constructor = null;
      for (Constructor<?> candidate : implementation.getDeclaredConstructors()) {
        boolean injectable = true;
        for (Class<?> parameter : candidate.getParameterTypes()) {
          injectable &= !parameter.isPrimitive() && !parameter.getName().startsWith("java.");
        }
        if (injectable && (constructor == null || candidate.getParameterCount() > constructor.getParameterCount())) constructor = candidate;
      }
      if (constructor == null) throw new NoSuchMethodException(implementation.getName() + " has no constructor taking services");
      Class<?>[] parameters = constructor.getParameterTypes();
      Object[] arguments = new Object[parameters.length];
      for (int i = 0; i < parameters.length; i++) {
        if (parameters[i].isInstance(owner)) {
          arguments[i] = owner;
        }
        else {
          arguments[i] = getService(owner, parameters[i]);
          if (arguments[i] == null && owner != ApplicationManager.getApplication()) {
            arguments[i] = getService(ApplicationManager.getApplication(), parameters[i]);
          }
          // or a component of the project that the stand-in makes itself (its file index, ...)
          if (arguments[i] == null && owner instanceof Project) {
            try {
              arguments[i] = parameters[i].getMethod("getInstance", Project.class).invoke(null, owner);
            }
            catch (NoSuchMethodException ignored) {
            }
          }
        }
      }
      constructor.setAccessible(true);
      return constructor.newInstance(arguments);
    }
    catch (ReflectiveOperationException e) {
      throw new IllegalStateException("Cannot create service " + implementation.getName(), e);
    }
  }
}
