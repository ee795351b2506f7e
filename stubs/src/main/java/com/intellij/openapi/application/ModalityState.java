// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.application;

import org.jetbrains.annotations.NotNull;

import java.awt.Component;

/**
 * Which modal dialogs a UI-thread task may run under; the stand-in has no dialogs, so all states are alike.
 */
public class ModalityState {
  public static final ModalityState NON_MODAL = new ModalityState("NON_MODAL");
  private static final ModalityState ANY = new ModalityState("ANY");

  private final String myName;

  private ModalityState(@NotNull String name) {
    myName = name;
  }

  @NotNull
  public static ModalityState any() {
    return ANY;
  }

  @NotNull
  public static ModalityState current() {
    // Always NON_MODAL here, while the IDE reflects the modal dialogs that are open.
    return NON_MODAL;
  }

  @NotNull
  public static ModalityState defaultModalityState() {
    return NON_MODAL;
  }

  @NotNull
  public static ModalityState stateForComponent(@NotNull Component component) {
    return NON_MODAL;
  }

  @Override
  public String toString() {
    return myName;
  }
}
