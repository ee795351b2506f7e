/*
 * Callbacks sent while a selected Node interpreter's version is resolved: fetch started, then the
 * result, where either may be null.
 */
package com.intellij.javascript.nodejs.settings;

import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.util.text.SemVer;

import org.jetbrains.annotations.Nullable;

public interface NodeVersionListener {
  void versionUpdateStarted();
  void versionUpdated(@Nullable NodeJsInterpreter interpreter, @Nullable SemVer version);
}
