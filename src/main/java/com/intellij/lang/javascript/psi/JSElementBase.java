/*
 * Declares what is known of a named symbol: its qualified name, namespace, context, access type,
 * deprecation and whether it is a class, an interface or neither.
 */
package com.intellij.lang.javascript.psi;

import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.types.JSContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What is known of a symbol: of a declaration, of an implicit element or of an indexed structure.
 */
public interface JSElementBase extends JSNamedElementBase {
  @Nullable
  String getQualifiedName();

  @Nullable
  JSQualifiedName getNamespace();

  @NotNull
  JSNamespace getJSNamespace();

  boolean isNamespaceExplicitlyDeclared();

  @NotNull
  JSContext getJSContext();

  @NotNull
  JSAttributeList.AccessType getAccessType();

  boolean isDeprecated();

  @NotNull
  ClassOrInterface isClassOrInterface();

  /**
   * The export, default-export and JSDoc defaults answer false unless an implementation overrides
   * them.
   */
  default boolean isExported() {
    return false;
  }

  default boolean isExportedWithDefault() {
    return false;
  }

  default boolean hasJSDoc() {
    return false;
  }

  /**
   * The answer of isClassOrInterface, with NONE for symbols that are neither.
   */
  enum ClassOrInterface {
    NONE, CLASS, INTERFACE
  }
}
