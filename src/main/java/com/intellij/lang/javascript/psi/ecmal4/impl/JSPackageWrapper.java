/*
 * Stands for a package known only by its dotted name, tied to a context element that serves as its
 * parent and as the anchor of its namespace object. The name parts are computed from the string on
 * each call: the simple name is the text after the last dot, the namespace the text before it.
 * Resolving inside the package hands the name and the resolve scope of the lookup place to the
 * class resolver, which feeds each member to the scope processor. Equality and hashing use only
 * the qualified name.
 */
package com.intellij.lang.javascript.psi.ecmal4.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSPackage;
import com.intellij.lang.javascript.psi.resolve.JSClassResolver;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveState;
import com.intellij.psi.SyntheticElement;
import com.intellij.psi.impl.FakePsiElement;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.PlatformIcons;

import javax.swing.Icon;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An ActionScript package as a resolve target, for the {@code a.b} of {@code a.b.C} when no single
 * package statement stands for it: it has no text of its own and offers the top-level declarations
 * indexed under its name.
 */
public class JSPackageWrapper extends FakePsiElement implements JSPackage, SyntheticElement {
  /**
   * The full dotted name. With "a.b" the name is "b" and the namespace "a"; with "a" the name is
   * "a" and the namespace null.
   */
  @NotNull private final String myQualifiedName;
  /**
   * Returned as the parent and passed when building the namespace object; not part of equals or
   * hashCode.
   */
  @NotNull private final PsiElement myContext;

  public JSPackageWrapper(@NotNull final String qualifiedName, @NotNull final PsiElement context) {
    myQualifiedName = qualifiedName;
    myContext = context;
  }

  @Override
  public PsiElement getParent() {
    return myContext;
  }

  @Override
  @NotNull
  public String getName() {
    // lastIndexOf gives -1 when there is no dot, and the whole string is returned; for "a.b.c"
    // lastDot is 3 and the result is "c".
    final int lastDot = myQualifiedName.lastIndexOf('.');
    return lastDot >= 0 ? myQualifiedName.substring(lastDot + 1) : myQualifiedName;
  }

  @Override
  public PsiElement setName(@NonNls @NotNull final String name) throws IncorrectOperationException {
    // Renaming is always rejected, whatever name is passed.
    throw new IncorrectOperationException("A package found by name cannot be renamed");
  }

  @Override
  @Nullable
  public ASTNode findNameIdentifier() {
    // There is no text, so there is no node or element holding the name.
    return null;
  }

  @Override
  @Nullable
  public PsiElement getNameIdentifier() {
    return null;
  }

  @Override
  @NotNull
  public String getQualifiedName() {
    return myQualifiedName;
  }

  @Override
  @Nullable
  public JSQualifiedName getNamespace() {
    final int lastDot = myQualifiedName.lastIndexOf('.');
    // Unlike getName this needs lastDot > 0, so a name starting with its only dot, such as ".a",
    // gets null rather than an empty namespace; for "a.b.c" the namespace is "a.b".
    return lastDot > 0 ? JSQualifiedNameImpl.fromQualifiedName(myQualifiedName.substring(0, lastDot)) : null;
  }

  @Override
  @NotNull
  public JSNamespace getJSNamespace() {
    // Built again on each call from getNamespace, so a name without a dot passes a null namespace.
    return JSNamedTypeFactory.createNamespace(getNamespace(), JSContext.STATIC, myContext, true);
  }

  @Override
  public boolean isNamespaceExplicitlyDeclared() {
    return true;
  }

  @Override
  @NotNull
  public JSContext getJSContext() {
    return JSContext.STATIC;
  }

  @Override
  @NotNull
  public JSAttributeList.AccessType getAccessType() {
    return JSAttributeList.AccessType.PUBLIC;
  }

  @Override
  public boolean isDeprecated() {
    return false;
  }

  @Override
  @NotNull
  public ClassOrInterface isClassOrInterface() {
    return ClassOrInterface.NONE;
  }

  /**
   * Offers the declarations indexed as members of the package in the resolve scope of the place.
   */
  @Override
  public boolean processDeclarations(@NotNull final PsiScopeProcessor processor,
                                     @NotNull final ResolveState state,
                                     @Nullable final PsiElement lastParent,
                                     @NotNull final PsiElement place) {
    // The scope comes from the place of the lookup, not from the stored context; each member
    // reaches the processor with the unchanged state, and the resolver's result is returned as it
    // is.
    return JSClassResolver.getInstance().processNamespaceMembers(myQualifiedName, JSResolveUtil.getResolveScope(place),
                                                                 element -> processor.execute(element, state));
  }

  @Override
  public Icon getIcon(final boolean open) {
    return PlatformIcons.PACKAGE_ICON;
  }

  @Override
  public boolean equals(final Object o) {
    // The context is ignored, so wrappers made for the same name in different places are equal;
    // instanceof also lets a subclass instance compare equal.
    return o instanceof JSPackageWrapper && myQualifiedName.equals(((JSPackageWrapper)o).myQualifiedName);
  }

  @Override
  public int hashCode() {
    // Hashes the same field equals compares, keeping the two consistent.
    return myQualifiedName.hashCode();
  }

  @Override
  public String toString() {
    return "JSPackageWrapper:" + myQualifiedName;
  }
}
