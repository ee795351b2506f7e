package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.JSElementBase;
import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.stubs.NamedStub;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Stub of an element with a qualified name: the name, the namespace it is declared in and the
 * flags that the symbol indexes need, all readable without the tree.
 */
public interface JSQualifiedStub<T extends PsiNamedElement> extends JSStubElement<T>, NamedStub<T>, JSElementBase {
  /**
   * May be null even though the stub is named.
   */
  @Nullable
  String getQualifiedName();

  @Nullable
  JSQualifiedName getNamespace();

  /**
   * Never null, unlike getNamespace above, so callers can use it without a check.
   */
  @NotNull
  JSNamespace getJSNamespace();

  boolean isNamespaceExplicitlyDeclared();

  @NotNull
  JSAttributeList.AccessType getAccessType();

  @NotNull
  JSContext getJSContext();

  boolean isDeprecated();

  boolean isExported();

  /**
   * Kept apart from isExported, so each export flag must be checked on its own.
   */
  boolean isExportedWithDefault();

  boolean hasJSDoc();

  /**
   * Despite its is- prefix, this returns a ClassOrInterface value, not a boolean.
   */
  @NotNull
  JSElementBase.ClassOrInterface isClassOrInterface();
}
