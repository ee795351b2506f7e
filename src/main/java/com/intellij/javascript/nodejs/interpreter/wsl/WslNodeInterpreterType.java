/*
 * Registers WSL as a Node.js interpreter type. It is offered only when WSLUtil reports the system
 * compatible. Reference lookup and the stored interpreter list are delegated to the
 * WslNodeInterpreterManager service, and adding or editing an interpreter goes through
 * AddWslNodeInterpreterDialog.
 */
package com.intellij.javascript.nodejs.interpreter.wsl;

import com.intellij.execution.wsl.WSLUtil;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterType;
import com.intellij.openapi.project.Project;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WslNodeInterpreterType extends NodeJsInterpreterType<WslNodeInterpreter> {

  /**
   * A single shared instance returned by getInstance. The type holds no state of its own.
   */
  private static final WslNodeInterpreterType INSTANCE = new WslNodeInterpreterType();

  @NotNull
  public static WslNodeInterpreterType getInstance() {
    return INSTANCE;
  }

  @Override
  public boolean isAvailable() {
    return WSLUtil.isSystemCompatible();
  }

  @NotNull
  @Override
  public String getName() {
    return "WSL";
  }

  @Nullable
  @Override
  public WslNodeInterpreter findByReferenceName(@NotNull String referenceName) {
    return WslNodeInterpreterManager.getInstance().findByReferenceName(referenceName);
  }

  @NotNull
  @Override
  public List<WslNodeInterpreter> getInterpreters() {
    return WslNodeInterpreterManager.getInstance().getInterpreters();
  }

  @Override
  public void setInterpreters(@NotNull List<WslNodeInterpreter> interpreters) {
    WslNodeInterpreterManager.getInstance().setInterpreters(interpreters);
  }

  @Nullable
  @Override
  public WslNodeInterpreter showAddDialog(@NotNull Project project) {
    // Passing null opens the dialog for a new interpreter. A null result presumably means the
    // dialog produced no interpreter.
    return new AddWslNodeInterpreterDialog(project, null).showAndGetInterpreter();
  }

  @Nullable
  @Override
  public WslNodeInterpreter edit(@NotNull Project project, @NotNull WslNodeInterpreter interpreter) {
    // The existing interpreter is passed to the dialog, and its result, possibly null, is returned
    // in its place.
    return new AddWslNodeInterpreterDialog(project, interpreter).showAndGetInterpreter();
  }
}
