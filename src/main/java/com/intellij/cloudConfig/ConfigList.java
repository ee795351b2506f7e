package com.intellij.cloudConfig;

import com.intellij.lang.javascript.editor.JSEditorOptions;
import com.intellij.lang.javascript.folding.JSCodeFoldingSettings;
import com.intellij.lang.javascript.frameworks.react.JSXEmmetOptions;
import com.intellij.lang.javascript.refactoring.JSRefactoringSettings;
import com.intellij.openapi.components.RoamingType;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import org.jetbrains.annotations.NotNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The settings that are synchronized: the application-level components whose files roam between installations.
 * Each class carries a {@link State} annotation, which names its file.
 */
public final class ConfigList {
  /**
   * Unmodifiable, and getClasses hands out this same instance, so a caller that tries to add to it
   * gets an exception. Each class needs a State annotation, or isOSConfig answers false for it.
   */
  private static final List<Class<?>> CLASSES = Collections.unmodifiableList(Arrays.asList(
    JSEditorOptions.class,
    JSCodeFoldingSettings.class,
    JSRefactoringSettings.class,
    JSXEmmetOptions.class
  ));

  private ConfigList() {
  }

  @NotNull
  public static List<Class<?>> getClasses() {
    return CLASSES;
  }

  /**
   * Whether the component keeps one copy of its settings per operating system (a storage that roams per OS): its file
   * is then synchronized under a name prefixed with the OS.
   */
  public static boolean isOSConfig(@NotNull Class<?> aClass) {
    State spec = aClass.getAnnotation(State.class);
    // A class without a State annotation counts as not per-OS.
    if (spec == null) {
      return false;
    }
    // A single per-OS storage among several is enough.
    for (Storage storage : spec.storages()) {
      if (storage.roamingType() == RoamingType.PER_OS) {
        return true;
      }
    }
    return false;
  }
}
