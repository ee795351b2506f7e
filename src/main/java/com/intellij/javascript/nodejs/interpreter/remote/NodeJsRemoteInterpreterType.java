/*
 * A singleton interpreter type that recognizes remote references by their scheme prefix. It passes
 * listing, creation, editing and removal of remote interpreters to the remote interpreter manager.
 * The manager works in URL strings, which are wrapped in new NodeJsRemoteInterpreter objects on
 * return. When the manager is null, the type reports itself unavailable, returns an empty list,
 * returns null from its dialogs and changes nothing in setInterpreters.
 */
package com.intellij.javascript.nodejs.interpreter.remote;

import com.intellij.javascript.nodejs.NodeJSRemoteInterpreterManager;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterRef;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterType;
import com.intellij.openapi.project.Project;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NodeJsRemoteInterpreterType extends NodeJsInterpreterType<NodeJsRemoteInterpreter> {
  private static final NodeJsRemoteInterpreterType INSTANCE = new NodeJsRemoteInterpreterType();

  @NotNull
  public static NodeJsRemoteInterpreterType getInstance() {
    return INSTANCE;
  }

  /**
   * Read once, while INSTANCE is constructed; a manager that becomes available later is not seen
   * by this type.
   */
  private final NodeJSRemoteInterpreterManager myRemoteInterpreterManager = NodeJSRemoteInterpreterManager.getInstance();

  static final String DOCKER_COMPOSE_PREFIX = "docker-compose://";

  @Override
  @NotNull
  public String getName() {
    return "remote";
  }

  @Override
  public boolean isAvailable() {
    return myRemoteInterpreterManager != null;
  }

  public boolean isRemoteReference(@NotNull NodeJsInterpreterRef ref) {
    return isKnownRemoteReferenceName(ref.getReferenceName());
  }

  public static boolean isKnownRemoteReferenceName(@NotNull String referenceName) {
    return referenceName.startsWith("vagrant://") ||
           referenceName.startsWith("sftp://") ||
           referenceName.startsWith("ssh://") ||
           referenceName.startsWith("docker://") ||
           referenceName.startsWith(DOCKER_COMPOSE_PREFIX);
  }

  @Override
  @Nullable
  public NodeJsRemoteInterpreter findByReferenceName(@NotNull String referenceName) {
    if (isKnownRemoteReferenceName(referenceName)) {
      // The manager is not consulted, so any string with a known prefix yields an interpreter,
      // even one the manager does not list.
      return new NodeJsRemoteInterpreter(referenceName);
    }
    return null;
  }

  @Override
  @NotNull
  public List<NodeJsRemoteInterpreter> getInterpreters() {
    if (myRemoteInterpreterManager != null) {
      return ContainerUtil.map(myRemoteInterpreterManager.getRemoteInterpreters(), NodeJsRemoteInterpreter::new);
    }
    return Collections.emptyList();
  }

  @Nullable
  @Override
  public NodeJsRemoteInterpreter showAddDialog(@NotNull Project project) {
    if (myRemoteInterpreterManager != null) {
      String id = myRemoteInterpreterManager.createRemoteInterpreter(project);
      // A null id from the manager yields no interpreter.
      if (id != null) return new NodeJsRemoteInterpreter(id);
    }
    return null;
  }

  @Nullable
  @Override
  public NodeJsRemoteInterpreter edit(@NotNull Project project, @NotNull NodeJsRemoteInterpreter interpreter) {
    if (myRemoteInterpreterManager != null) {
      // The returned id may differ from the old URL, so the caller gets a new instance built from
      // it rather than the passed-in one.
      String createdId = myRemoteInterpreterManager.editRemoteInterpreter(project, interpreter.getRemoteUrl());
      if (createdId != null) return new NodeJsRemoteInterpreter(createdId);
    }
    return null;
  }

  @Override
  public void setInterpreters(@NotNull List<NodeJsRemoteInterpreter> interpreters) {
    if (myRemoteInterpreterManager != null) {
      // Only deletes, never adds. Example: if the manager knows a, b and c and the list holds a
      // and c, only b is deleted; list entries the manager doesn't know are ignored.
      Set<String> toDelete = new HashSet<>(myRemoteInterpreterManager.getRemoteInterpreters());
      for (NodeJsRemoteInterpreter interpreter : interpreters) {
        toDelete.remove(interpreter.getRemoteUrl());
      }
      for (String url : toDelete) {
        myRemoteInterpreterManager.deleteRemoteInterpreter(url);
      }
    }
  }
}
