/*
 * Implements the "local" interpreter type as one shared instance. Lookup, listing and saving of
 * interpreters are handed to NodeJsLocalInterpreterManager. Adding or editing opens a file chooser
 * and wraps the picked file's path in a new interpreter. The only reference it offers is the fixed
 * name held in NODE_FROM_PATH, which the static helpers create and recognise.
 */
package com.intellij.javascript.nodejs.interpreter.local;

import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterRef;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterType;
import com.intellij.openapi.fileChooser.FileChooser;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NodeJsLocalInterpreterType extends NodeJsInterpreterType<NodeJsLocalInterpreter> {

  private static final NodeJsLocalInterpreterType INSTANCE = new NodeJsLocalInterpreterType();
  private static final String NODE_FROM_PATH = "node";

  @NotNull
  public static NodeJsLocalInterpreterType getInstance() {
    return INSTANCE;
  }

  @NotNull
  @Override
  public String getName() {
    return "local";
  }

  @Nullable
  @Override
  public NodeJsLocalInterpreter findByReferenceName(@NotNull String referenceName) {
    // No project is passed, so resolution runs without project context; a null result becomes a
    // null interpreter.
    NodeLocalInterpreterRefResolveResult result = resolveReference(null, referenceName);
    return result != null ? result.getInterpreter() : null;
  }

  @Nullable
  @Override
  protected NodeLocalInterpreterRefResolveResult resolveReference(@Nullable Project project, @NotNull String referenceName) {
    return NodeJsLocalInterpreterManager.getInstance().resolveReference(project, referenceName);
  }

  @NotNull
  @Override
  public List<NodeJsInterpreterRef> getInterpreterRefs() {
    // Lists only the fixed "node" reference; concrete interpreters come from getInterpreters
    // instead.
    return Collections.singletonList(createNodeFromPathRef());
  }

  @NotNull
  @Override
  public List<NodeJsLocalInterpreter> getInterpreters() {
    return NodeJsLocalInterpreterManager.getInstance().getInterpreters();
  }

  @Nullable
  @Override
  public NodeJsLocalInterpreter showAddDialog(@NotNull Project project) {
    return chooseInterpreter(project, null);
  }

  @Nullable
  @Override
  public NodeJsLocalInterpreter edit(@NotNull Project project, @NotNull NodeJsLocalInterpreter interpreter) {
    // Editing shares the chooser with adding and differs only in preselecting the current
    // interpreter's file.
    return chooseInterpreter(project, interpreter);
  }

  @Nullable
  private static NodeJsLocalInterpreter chooseInterpreter(@NotNull Project project, @Nullable NodeJsLocalInterpreter interpreter) {
    // The chooser accepts a single file and excludes jars; hidden files are shown only on Unix.
    FileChooserDescriptor descriptor = FileChooserDescriptorFactory.createSingleFileNoJarsDescriptor()
      .withShowHiddenFiles(SystemInfo.isUnix); // show hidden files on Unix
    if (SystemInfo.isMac) {
      // On macOS the IDE's own chooser is forced rather than the native dialog.
      descriptor.setForcedToUseIdeaFileChooser(true);
    }
    VirtualFile initial = null;
    if (interpreter != null) {
      // If the stored path no longer exists, findFileByPath gives null and the chooser opens with
      // nothing selected.
      initial = LocalFileSystem.getInstance().findFileByPath(interpreter.getInterpreterSystemIndependentPath());
    }
    VirtualFile file = FileChooser.chooseFile(descriptor, project, initial);
    // Cancelling returns null; an edit yields a fresh instance instead of modifying the given
    // interpreter.
    if (file != null) {
      return new NodeJsLocalInterpreter(file.getPath());
    }
    return null;
  }

  @Override
  public void setInterpreters(@NotNull List<NodeJsLocalInterpreter> interpreters) {
    NodeJsLocalInterpreterManager.getInstance().setInterpreters(interpreters);
  }

  public static NodeJsInterpreterRef createNodeFromPathRef() {
    return NodeJsInterpreterRef.create(NODE_FROM_PATH);
  }

  public static boolean isNodeFromPathRef(@NotNull NodeJsInterpreterRef interpreterRef) {
    return isNodeFromPathRef(interpreterRef.getReferenceName());
  }

  /**
   * An exact, case-sensitive match; a differently spelled name such as "Node" is not treated as
   * this reference.
   */
  public static boolean isNodeFromPathRef(@NotNull String referenceName) {
    return NODE_FROM_PATH.equals(referenceName);
  }
}
