package com.intellij.lang.javascript.psi.ecmal4;

import com.intellij.lang.javascript.psi.JSElement;

import org.jetbrains.annotations.NotNull;

/**
 * A declaration whose body holds members: fields, functions, accessors, signatures.
 * The member list sits here, apart from the generic class interface, so that code holding a
 * class without its type argument still gets the element type of the members.
 */
public interface JSMembersOwner extends JSElement {
  /**
   * Callers may only iterate. An implementation may build a new collection on every call.
   */
  @NotNull
  Iterable<? extends JSElement> getMembers();
}
