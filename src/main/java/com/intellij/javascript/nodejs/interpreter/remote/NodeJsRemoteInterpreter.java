/*
 * Represents a remote Node.js interpreter solely by its reference string, which also serves as its
 * display name, toString, equality key and hash. Version and validation queries go through the
 * remote interpreter manager singleton, which may be null. When it is null, validate returns the
 * manager's missing-plugin message and getCachedVersion returns null. getType links every instance
 * to the shared NodeJsRemoteInterpreterType.
 */
package com.intellij.javascript.nodejs.interpreter.remote;

import com.intellij.javascript.nodejs.NodeJSRemoteInterpreterManager;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterType;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.util.NullableConsumer;
import com.intellij.util.ObjectUtils;
import com.intellij.util.text.SemVer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NodeJsRemoteInterpreter extends NodeJsInterpreter {
  /**
   * Sole identity of the interpreter: two instances with equal strings are equal however they were
   * created.
   */
  private final String myRemoteUrl;

  public NodeJsRemoteInterpreter(@NotNull String remoteUrl) {
    myRemoteUrl = remoteUrl;
  }

  @Override
  @NotNull
  public String getReferenceName() {
    return myRemoteUrl;
  }

  @NotNull
  public String getRemoteUrl() {
    return myRemoteUrl;
  }

  @Override
  @NotNull
  public String getPresentableName() {
    return myRemoteUrl;
  }

  @Override
  @Nullable
  public Ref<SemVer> getCachedVersion() {
    NodeJSRemoteInterpreterManager manager = NodeJSRemoteInterpreterManager.getInstance();
    if (manager != null) {
      SemVer version = manager.getNodeVersionCached(this);
      // The Ref is created even when the version is null. A non-null Ref with null content
      // therefore means the manager exists but has no cached version, while a null result means
      // there is no manager.
      return Ref.create(version);
    }
    return null;
  }

  @Override
  public void fetchVersion(@NotNull NullableConsumer<? super SemVer> consumer) {
    ApplicationManager.getApplication().executeOnPooledThread(() -> {
      consumer.consume(null);
    });
  }

  @Override
  @Nullable
  public String validate(@Nullable Project project) {
    NodeJSRemoteInterpreterManager manager = NodeJSRemoteInterpreterManager.getInstance();
    // The only check is whether the manager exists; the project argument is not used, and null
    // means valid.
    if (manager == null) {
      return NodeJSRemoteInterpreterManager.noRemoteNodeInterpreterPluginMessage();
    }
    return null;
  }

  @Override
  @NotNull
  public NodeJsInterpreterType<? extends NodeJsInterpreter> getType() {
    return NodeJsRemoteInterpreterType.getInstance();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // The exact class comparison means an instance of a subclass never equals an instance of this
    // class.
    if (o == null || getClass() != o.getClass()) return false;
    NodeJsRemoteInterpreter interpreter = (NodeJsRemoteInterpreter)o;
    return myRemoteUrl.equals(interpreter.myRemoteUrl);
  }

  @Override
  public int hashCode() {
    return myRemoteUrl.hashCode();
  }

  @Override
  public String toString() {
    return myRemoteUrl;
  }

  @Nullable
  public static NodeJsRemoteInterpreter tryCast(@Nullable NodeJsInterpreter interpreter) {
    // Returns null for null input and for any other interpreter kind.
    return ObjectUtils.tryCast(interpreter, NodeJsRemoteInterpreter.class);
  }

  public static boolean isDockerCompose(@Nullable NodeJsInterpreter interpreter) {
    return interpreter instanceof NodeJsRemoteInterpreter &&
           ((NodeJsRemoteInterpreter)interpreter).getRemoteUrl().startsWith("docker-compose://");
  }
}
