/*
 * Names a Node.js interpreter by a string, with separators normalized, and resolves that name to
 * an interpreter on demand. The name "project" is an alias for whatever the project manager
 * currently holds, and an empty name means no interpreter. Resolution follows that alias at most
 * once, then asks each interpreter type in a fixed order. Equality, hashing and toString use only
 * the name.
 */
package com.intellij.javascript.nodejs.interpreter;

import com.intellij.execution.ExecutionException;
import com.intellij.javascript.nodejs.interpreter.download.NodeJsDownloadableInterpreterType;
import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreter;
import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreterType;
import com.intellij.javascript.nodejs.interpreter.remote.NodeJsRemoteInterpreterType;
import com.intellij.javascript.nodejs.interpreter.wsl.WslNodeInterpreterType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NodeJsInterpreterRef {

  /**
   * Reserved name of the project-level alias; isProjectRef, isConstantRef and resolveResult all
   * compare against it.
   */
  static final String PROJECT_LEVEL = "project";

  private final String myReferenceName;

  private NodeJsInterpreterRef(@NotNull String referenceName) {
    // Backslashes become forward slashes, so "C:\node\node.exe" and "C:/node/node.exe" give equal
    // references.
    myReferenceName = FileUtil.toSystemIndependentName(referenceName);
  }

  private NodeJsInterpreterRef(@Nullable NodeJsInterpreter interpreter) {
    if (interpreter == null) {
      // A null interpreter yields the empty name, which resolveResultWithoutAliases turns into a
      // null result.
      myReferenceName = "";
    } else {
      myReferenceName = FileUtil.toSystemIndependentName(interpreter.getReferenceName());
    }
  }

  @NotNull
  public String getReferenceName() {
    //noinspection ConstantConditions
    return myReferenceName;
  }

  public boolean isProjectRef() {
    return PROJECT_LEVEL.equals(myReferenceName);
  }

  /**
   * True for anything that is neither the project alias nor the node-from-PATH reference,
   * including the empty reference.
   */
  public boolean isConstantRef() {
    return !PROJECT_LEVEL.equals(myReferenceName) && !NodeJsLocalInterpreterType.isNodeFromPathRef(this);
  }

  @Nullable
  public NodeJsInterpreter resolve(@NotNull Project project) {
    NodeInterpreterRefResolveResult result = resolveResult(project);
    return result != null ? result.getInterpreter() : null;
  }

  @Nullable
  NodeInterpreterRefResolveResult resolveResult(@NotNull Project project) {
    final NodeJsInterpreterRef ref;
    // The alias is followed one step only: the manager's reference is resolved without aliases, so
    // it is not followed again.
    if (PROJECT_LEVEL.equals(myReferenceName)) {
      ref = NodeJsInterpreterManager.getInstance(project).getInterpreterRef();
    } else {
      ref = this;
    }
    return ref.resolveResultWithoutAliases(project);
  }

  @NotNull
  public NodeJsInterpreter resolveNotNull(@NotNull Project project) throws ExecutionException {
    NodeJsInterpreter interpreter = resolve(project);
    if (interpreter != null) {
      return interpreter;
    }
    // Unresolvable references, including empty ones, become an ExecutionException carrying a
    // message for the user.
    throw new ExecutionException("Please specify Node.js interpreter");
  }

  @NotNull
  public NodeJsLocalInterpreter resolveAsLocal(@NotNull Project project) throws ExecutionException {
    NodeJsInterpreter interpreter = resolve(project);
    return NodeJsLocalInterpreter.cast(interpreter);
  }

  @Nullable
  NodeJsInterpreter resolveWithoutAliases(@NotNull Project project) {
    NodeInterpreterRefResolveResult result = resolveResultWithoutAliases(project);
    return result != null ? result.getInterpreter() : null;
  }

  @Nullable
  NodeInterpreterRefResolveResult resolveResultWithoutAliases(@Nullable Project project) {
    // Empty name: nothing to resolve.
    if (myReferenceName.isEmpty()) {
      return null;
    }

    NodeInterpreterRefResolveResult result = null;
    // Types are asked in the order remote, WSL, local, downloadable, skipping unavailable ones.
    // The first result that carries an interpreter wins. Otherwise the last non-null result
    // without one is returned, or null if no type matched. Example: remote answers with no
    // interpreter and local answers with one, so local's result is returned.
    for (NodeJsInterpreterType type : interpreterTypes()) {
      if (!type.isAvailable()) {
        continue;
      }
      NodeInterpreterRefResolveResult localResult = type.resolveReference(project, myReferenceName);
      if (localResult != null && localResult.getInterpreter() != null) return localResult;
      if (localResult != null) result = localResult;
    }
    return result;
  }

  private static NodeJsInterpreterType[] interpreterTypes() {
    // Builds a new array on each call.
    return new NodeJsInterpreterType[]{
      NodeJsRemoteInterpreterType.getInstance(),
      WslNodeInterpreterType.getInstance(),
      NodeJsLocalInterpreterType.getInstance(),
      NodeJsDownloadableInterpreterType.getInstance(),
    };
  }

  @NotNull
  public static NodeJsInterpreterRef createProjectRef() {
    return new NodeJsInterpreterRef(PROJECT_LEVEL);
  }

  @NotNull
  public static NodeJsInterpreterRef create(@Nullable String referenceName) {
    // A null name gives the project alias, unlike create(null interpreter), which gives the empty
    // reference.
    return new NodeJsInterpreterRef(StringUtil.notNullize(referenceName, PROJECT_LEVEL));
  }

  @NotNull
  public static NodeJsInterpreterRef create(@Nullable NodeJsInterpreter interpreter) {
    return new NodeJsInterpreterRef(interpreter);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // Requires the exact class, so subclasses never compare equal to this class.
    if (o == null || getClass() != o.getClass()) return false;

    NodeJsInterpreterRef ref = (NodeJsInterpreterRef)o;

    return myReferenceName.equals(ref.myReferenceName);
  }

  @Override
  public int hashCode() {
    return myReferenceName.hashCode();
  }

  @Override
  public String toString() {
    return myReferenceName;
  }
}
