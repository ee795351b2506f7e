/*
 * Receives the start and finish of an external package.json dependency update; both callbacks do
 * nothing by default.
 */
package com.intellij.javascript.nodejs.packageJson;

import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.Nullable;

public interface PackageJsonDependenciesExternalUpdateListener {

  default void externalUpdateStarted(@Nullable VirtualFile packageJson) {}

  default void externalUpdateFinished(@Nullable VirtualFile packageJson) {}
}
