/*
 * Models an ActionScript class or interface over either a stub or a parse tree: each stub-backed
 * query reads the green stub when one is loaded and only otherwise walks the AST. getQualifiedName
 * builds on getNamespace, which looks at the enclosing package statement. getSuperClasses,
 * isClassOrInterface and getBaseIcon all depend on isInterface.
 */
package com.intellij.lang.actionscript.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSElementBase;
import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSPackageStatement;
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceList;
import com.intellij.lang.javascript.psi.ecmal4.impl.ActionScriptClassBase;
import com.intellij.lang.javascript.psi.ecmal4.impl.JSIconProvider;
import com.intellij.lang.javascript.psi.resolve.JSClassResolver;
import com.intellij.lang.javascript.psi.stubs.JSClassStub;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.util.PsiTreeUtil;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An ActionScript class or interface. Its namespace is the package it is declared in, a class
 * without an extends clause extends {@code Object}, and types come from declarations, not JSDoc.
 */
public class ActionScriptClassImpl extends ActionScriptClassBase<JSClassStub<JSClass>> {
  /**
   * Looked up by simple name when no extends clause is written, and compared with the qualified
   * name so that Object itself gets no implicit superclass.
   */
  private static final String OBJECT_CLASS_NAME = "Object";

  /**
   * Builds the element over a parsed tree node; the queries below take their stub branch only when
   * getGreenStub returns a stub.
   */
  public ActionScriptClassImpl(@NotNull final ASTNode node) {
    super(node);
  }

  /**
   * Builds the element from an index stub, so the stub branches below can answer without parsing
   * the file.
   */
  public ActionScriptClassImpl(@NotNull final JSClassStub<JSClass> stub, @NotNull final IStubElementType elementType) {
    super(stub, elementType);
  }

  @Override
  public boolean isInterface() {
    // With a stub, the kind recorded in it decides; otherwise an interface keyword among the
    // node's direct children marks an interface.
    final JSClassStub<JSClass> stub = getGreenStub();
    if (stub != null) return stub.isClassOrInterface() == JSElementBase.ClassOrInterface.INTERFACE;
    return getNode().findChildByType(JSTokenTypes.INTERFACE_KEYWORD) != null;
  }

  @Override
  @NotNull
  public JSElementBase.ClassOrInterface isClassOrInterface() {
    return isInterface() ? JSElementBase.ClassOrInterface.INTERFACE : JSElementBase.ClassOrInterface.CLASS;
  }

  /**
   * The classes of the extends clause; {@code Object} for a class without one.
   */
  @Override
  @NotNull
  public JSClass[] getSuperClasses() {
    final JSReferenceList extendsList = getExtendsList();
    // The test is on the written reference texts, so an extends clause with no references falls
    // through to the Object default.
    if (extendsList != null && extendsList.getReferenceTexts().length > 0) return extendsList.getReferencedClasses();
    // Interfaces get no implicit superclass, and neither does a class whose qualified name is
    // Object, which happens for a class named Object in the top-level package.
    if (isInterface() || OBJECT_CLASS_NAME.equals(getQualifiedName())) return JSClass.EMPTY_ARRAY;
    final PsiElement objectClass = JSClassResolver.findClassFromNamespace(OBJECT_CLASS_NAME, this);
    // The identity check keeps a class that resolves Object to itself from listing itself as its
    // superclass; if no Object class is found, the result is empty.
    return objectClass instanceof JSClass && objectClass != this ? new JSClass[]{(JSClass)objectClass} : JSClass.EMPTY_ARRAY;
  }

  /**
   * The package the class is declared in; none in the top-level package.
   */
  @Override
  @Nullable
  public JSQualifiedName getNamespace() {
    final JSClassStub<JSClass> stub = getGreenStub();
    if (stub != null) return stub.getNamespace();
    // The nearest enclosing package statement gives the namespace, so package a.b gives a.b, while
    // no package statement or an empty package name gives null.
    final JSPackageStatement packageStatement = PsiTreeUtil.getParentOfType(this, JSPackageStatement.class);
    final String packageName = packageStatement != null ? packageStatement.getQualifiedName() : null;
    return packageName != null && !packageName.isEmpty() ? JSQualifiedNameImpl.fromQualifiedName(packageName) : null;
  }

  @Override
  @NotNull
  public JSNamespace getJSNamespace() {
    final JSClassStub<JSClass> stub = getGreenStub();
    if (stub != null) return stub.getJSNamespace();
    // Built from getNamespace, so for a class in the top-level package a null namespace is passed
    // to the factory, with static context.
    return JSNamedTypeFactory.createNamespace(getNamespace(), JSContext.STATIC, this, true);
  }

  @Override
  @Nullable
  public String getQualifiedName() {
    final JSClassStub<JSClass> stub = getGreenStub();
    // Without a stub the name is joined to the namespace: class Foo in package a.b gives a.b.Foo,
    // in the top-level package just Foo, and an unnamed class gives null.
    if (stub != null) return stub.getQualifiedName();
    final String name = getName();
    if (name == null) return null;
    final JSQualifiedName namespace = getNamespace();
    return namespace != null ? namespace.getQualifiedName() + "." + name : name;
  }

  @Override
  public boolean isNamespaceExplicitlyDeclared() {
    // Reported as explicit for every ActionScript class, since getNamespace derives the namespace
    // from the package declaration.
    return true;
  }

  @Override
  public boolean useTypesFromJSDoc() {
    return false;
  }

  @Override
  @NotNull
  protected Icon getBaseIcon() {
    // Both icons come from the ActionScript icon provider; which one is chosen follows
    // isInterface.
    return isInterface() ? JSIconProvider.AS_INSTANCE.getInterfaceIcon() : JSIconProvider.AS_INSTANCE.getClassIcon();
  }
}
