/*
 * Base class for one kind of Node.js interpreter. Each type gives a name, finds an interpreter by
 * reference name, lists and replaces its stored interpreters, and can open an add dialog. The
 * defaults treat a type as available, resolve a reference by wrapping whatever findByReferenceName
 * returns, offer no extra refs, and throw on edit.
 */
package com.intellij.javascript.nodejs.interpreter;

import com.intellij.openapi.project.Project;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class NodeJsInterpreterType<T extends NodeJsInterpreter> {

  @NotNull
  public abstract String getName();

  public boolean isAvailable() {
    return true;
  }

  @Nullable
  public abstract T findByReferenceName(@NotNull String referenceName);

  @Nullable
  protected NodeInterpreterRefResolveResult<T> resolveReference(@Nullable Project project, @NotNull String referenceName) {
    T interpreter = findByReferenceName(referenceName);
    return interpreter != null ? new NodeInterpreterRefResolveResult<>(interpreter) : null;
  }

  @NotNull
  public List<NodeJsInterpreterRef> getInterpreterRefs() {
    return Collections.emptyList();
  }

  @NotNull
  public abstract List<T> getInterpreters();

  public abstract void setInterpreters(@NotNull List<T> interpreters);

  @Nullable
  public abstract T showAddDialog(@NotNull Project project);

  @Nullable
  public T edit(@NotNull Project project, @NotNull T interpreter) {
    throw new IllegalStateException("Not implemented");
  }

  @Override
  public String toString() {
    // Returning the name makes the type show its name wherever it is displayed through toString.
    return getName();
  }
}
