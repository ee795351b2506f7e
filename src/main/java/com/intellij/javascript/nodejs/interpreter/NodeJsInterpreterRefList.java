/*
 * Gathers the interpreter references offered for selection, in two lists: alias-style references
 * that each type reports, and constant references built from each concrete interpreter a type
 * knows. create picks the types through getTypes and fills both lists. getAllAvailableAsRefs
 * flattens them in a fixed order, and addIfMissing adds a reference that is not already in its
 * list.
 */
package com.intellij.javascript.nodejs.interpreter;

import com.intellij.javascript.nodejs.interpreter.download.NodeJsDownloadableInterpreterType;
import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreterType;
import com.intellij.javascript.nodejs.interpreter.remote.NodeJsRemoteInterpreterType;
import com.intellij.javascript.nodejs.interpreter.wsl.WslNodeInterpreterType;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class NodeJsInterpreterRefList {

  /**
   * Holds the references from each type's getInterpreterRefs, in type order.
   */
  private final List<NodeJsInterpreterRef> myAliasRefs;
  /**
   * Holds refs made by toRef from each interpreter; constants added later are put at the front.
   */
  private final List<NodeJsInterpreterRef> myConstantRefs;

  private NodeJsInterpreterRefList(@NotNull List<NodeJsInterpreterRef> interpreterRefs,
                                   @NotNull List<NodeJsInterpreter> interpreters) {
    // Copies, so later addIfMissing calls do not change the caller's lists.
    myAliasRefs = new ArrayList<>(interpreterRefs);
    myConstantRefs = new ArrayList<>(ContainerUtil.map(interpreters, NodeJsInterpreter::toRef));
  }

  /**
   * Order is the optional project alias, then aliases, then constants. Duplicates across the two
   * lists are not removed.
   */
  List<NodeJsInterpreterRef> getAllAvailableAsRefs(boolean addProjectLevel) {
    List<NodeJsInterpreterRef> result = new ArrayList<>();
    if (addProjectLevel) {
      result.add(NodeJsInterpreterRef.createProjectRef());
    }
    result.addAll(myAliasRefs);
    result.addAll(myConstantRefs);
    return result;
  }

  public void addIfMissing(@NotNull NodeJsInterpreterRef interpreterRef) {
    // The project alias is never stored, because getAllAvailableAsRefs adds it on request.
    if (interpreterRef.isProjectRef()) {
      return;
    }
    // Duplicates are judged by name equality within one list only. Constants are prepended;
    // anything else, such as the node-from-PATH reference, is appended to the aliases.
    if (interpreterRef.isConstantRef()) {
      if (!myConstantRefs.contains(interpreterRef)) {
        myConstantRefs.add(0, interpreterRef);
      }
    } else if (!myAliasRefs.contains(interpreterRef)) {
      myAliasRefs.add(interpreterRef);
    }
  }

  @NotNull
  static NodeJsInterpreterRefList create(boolean enableRemoteInterpreters, boolean enableDownloadableInterpreters) {
    return create(getTypes(enableRemoteInterpreters, enableDownloadableInterpreters));
  }

  @NotNull
  static NodeJsInterpreterRefList create(@NotNull List<? extends NodeJsInterpreterType> interpreterTypes) {
    List<NodeJsInterpreterRef> interpreterRefs = new ArrayList<>();
    List<NodeJsInterpreter>interpreters = new ArrayList<>();
    for (NodeJsInterpreterType<?> type : interpreterTypes) {
      interpreterRefs.addAll(type.getInterpreterRefs());
      // Unchecked cast of each type's interpreter collection.
      interpreters.addAll((Collection<? extends NodeJsInterpreter>)type.getInterpreters());
    }
    return new NodeJsInterpreterRefList(interpreterRefs, interpreters);
  }

  @NotNull
  static List<NodeJsInterpreterType> getTypes(boolean enableRemoteInterpreters, boolean enableDownloadableInterpreters) {
    // Order is remote, then downloadable (each only if its flag is set), then WSL if available,
    // with local always last. For example, with both flags false and no WSL, only the local type
    // is used.
    List<NodeJsInterpreterType> result = new ArrayList<>();

    if (enableRemoteInterpreters) {
      result.add(NodeJsRemoteInterpreterType.getInstance());
    }
    if (enableDownloadableInterpreters) {
      result.add(NodeJsDownloadableInterpreterType.getInstance());
    }
    if (WslNodeInterpreterType.getInstance().isAvailable()) {
      result.add(WslNodeInterpreterType.getInstance());
    }
    result.add(NodeJsLocalInterpreterType.getInstance());
    return result;
  }
}
