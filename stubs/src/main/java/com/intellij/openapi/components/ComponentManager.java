// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.components;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.UserDataHolder;
import com.intellij.util.messages.MessageBus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An owner of services and of a message bus: the application, a project, a module.
 * Services come from the registry of {@link ServiceManager}.
 */
public interface ComponentManager extends UserDataHolder, Disposable {
  @Nullable
  default <T> T getComponent(@NotNull Class<T> interfaceClass) {
    return ServiceManager.getService(this, interfaceClass);
  }

  @Nullable
  default <T> T getService(@NotNull Class<T> serviceClass) {
    return ServiceManager.getService(this, serviceClass);
  }

  @NotNull
  default MessageBus getMessageBus() {
    return ServiceManager.getMessageBus(this);
  }

  default boolean isDisposed() {
    // Never true in this stub, whereas a disposed project in the IDE reports true.
    return false;
  }

  @NotNull
  default Condition<?> getDisposed() {
    return o -> isDisposed();
  }
}
