// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.application;

import com.intellij.openapi.components.ComponentManager;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.Condition;
import org.jetbrains.annotations.NotNull;
import org.picocontainer.PicoContainer;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public interface Application extends ComponentManager {
  void runReadAction(@NotNull Runnable action);

  <T> T runReadAction(@NotNull Computable<T> computation);

  void runWriteAction(@NotNull Runnable action);

  <T> T runWriteAction(@NotNull Computable<T> computation);

  boolean isReadAccessAllowed();

  void assertReadAccessAllowed();

  void assertWriteAccessAllowed();

  void assertIsDispatchThread();

  boolean isDispatchThread();

  void invokeLater(@NotNull Runnable runnable);

  void invokeLater(@NotNull Runnable runnable, @NotNull Condition<?> expired);

  void invokeLater(@NotNull Runnable runnable, @NotNull ModalityState state);

  void invokeLater(@NotNull Runnable runnable, @NotNull ModalityState state, @NotNull Condition<?> expired);

  void invokeAndWait(@NotNull Runnable runnable);

  void invokeAndWait(@NotNull Runnable runnable, @NotNull ModalityState modalityState);

  @NotNull
  Future<?> executeOnPooledThread(@NotNull Runnable action);

  @NotNull
  <T> Future<T> executeOnPooledThread(@NotNull Callable<T> action);

  boolean isUnitTestMode();

  boolean isHeadlessEnvironment();

  boolean isInternal();

  @NotNull
  PicoContainer getPicoContainer();
}
