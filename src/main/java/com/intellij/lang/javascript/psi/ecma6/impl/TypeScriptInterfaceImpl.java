/*
 * PSI element for an interface declaration, built on the shared class base. Members come only from
 * the body object type: functions, fields, index signatures and the member list are all drawn from
 * it, and a missing body gives empty results. The name is read from the stub when one is present;
 * otherwise it is resolved from the name identifier and cached in a volatile field that setName
 * and clearCachesSync reset. Call signatures are filed under a fixed placeholder name through
 * getMethodName, so hasCallSignature can find them with an ordinary by-name lookup.
 */
package com.intellij.lang.javascript.psi.ecma6.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSElementBase;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSField;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptCallSignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunction;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptIndexSignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInterface;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptObjectType;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.stubs.TypeScriptInterfaceStub;
import com.intellij.lang.typescript.TypeScriptElementTypes;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.IncorrectOperationException;

import java.util.Arrays;
import java.util.Collections;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptInterfaceImpl extends TypeScriptClassBase<TypeScriptInterfaceStub> implements TypeScriptInterface {

  /**
   * Placeholder lookup key for call signatures; the caret cannot occur in a JavaScript identifier,
   * so no real member can share this name.
   */
  private static final String CALL_SIGNATURE_NAME_HOLDER = "CALL^SIGNATURE";

  /**
   * Cached PSI name, where null means not yet computed or already invalidated. It is volatile so
   * that other threads see a computed value, and a race only recomputes the same string.
   */
  private volatile String myName;

  public TypeScriptInterfaceImpl(ASTNode node) {
    super(node);
  }

  public TypeScriptInterfaceImpl(TypeScriptInterfaceStub stub) {
    super(stub, JSStubElementTypes.TYPESCRIPT_INTERFACE);
  }

  @Override
  public PsiElement setName(@NonNls @NotNull String newName) throws IncorrectOperationException {
    // The cached name is dropped before the rename so that the next getName reads the new
    // identifier instead of the old one.
    myName = null;
    return super.setName(newName);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitTypeScriptInterface(this);
    }
    else {
      super.accept(visitor);
    }
  }

  @Override
  public String getName() {
    // Lookup order is stub, then cache, then computation; because null means unset, a nameless
    // interface recomputes its name on every call.
    TypeScriptInterfaceStub stub = getGreenStub();
    if (stub != null) {
      return stub.getName();
    }
    String name = myName;
    if (name != null) {
      return name;
    }
    name = doGetName();
    myName = name;
    return name;
  }

  @Nullable
  private String doGetName() {
    final ASTNode nameIdentifier = findNameIdentifier();
    if (nameIdentifier != null) {
      // The name identifier node is treated as a reference expression, and its referenced name
      // becomes the interface name.
      return ((JSReferenceExpression)nameIdentifier.getPsi()).getReferencedName();
    }
    return null;
  }

  @Override
  public int getTextOffset() {
    final ASTNode nameIdentifier = findNameIdentifier();
    // The offset points at the name so editor actions place the caret on the identifier; a
    // nameless interface falls back to the default offset.
    return nameIdentifier != null ? nameIdentifier.getStartOffset() : super.getTextOffset();
  }

  @Nullable
  @Override
  public PsiElement getNameIdentifier() {
    final ASTNode nameIdentifier = findNameIdentifier();
    return nameIdentifier != null ? nameIdentifier.getPsi() : null;
  }

  @Override
  public TypeScriptObjectType getBody() {
    return getStubOrPsiChild(TypeScriptElementTypes.OBJECT_TYPE);
  }

  @Override
  public boolean isInterface() {
    return true;
  }

  @Override
  @NotNull
  public JSClass[] getSupers() {
    return getSuperClasses();
  }

  @Override
  @NotNull
  public JSFunction[] getFunctions() {
    TypeScriptObjectType body = getBody();
    if (body == null) return JSFunction.EMPTY_ARRAY;
    // Only type members that are JSFunction instances are kept, in body order; a body without any
    // gives an empty array.
    return Arrays.stream(body.getTypeMembers()).filter(el -> el instanceof JSFunction).toArray(JSFunction[]::new);
  }

  @Override
  @NotNull
  public JSField[] getFields() {
    TypeScriptObjectType body = getBody();
    if (body == null) return JSField.EMPTY_ARRAY;
    return Arrays.stream(body.getTypeMembers()).filter(el -> el instanceof JSField).toArray(JSField[]::new);
  }

  @Override
  protected @NotNull TypeScriptIndexSignature[] getIndexSignatures() {
    // Index signatures come from the body's own accessor rather than from filtering type members.
    return getBody() == null ? TypeScriptIndexSignature.EMPTY_ARRAY : getBody().getIndexSignatures();
  }

  @Override
  @Nullable
  public JSFunction findFunctionByNameAndKind(@Nullable String name, JSFunction.FunctionKind kind) {
    // Interfaces answer only for simple functions; any other kind returns null before the
    // superclass lookup runs.
    if (kind != JSFunction.FunctionKind.SIMPLE) return null;
    return super.findFunctionByNameAndKind(name, kind);
  }

  @Override
  public @NotNull TypeScriptFunction[] findFunctionsByNameAndKind(String name, JSFunction.FunctionKind kind) {
    // Same restriction as the single-result lookup, with an empty array in place of null.
    if (kind != JSFunction.FunctionKind.SIMPLE) return TypeScriptFunction.EMPTY;
    return super.findFunctionsByNameAndKind(name, kind);
  }

  @Override
  @Nullable
  public JSFunction getConstructor() {
    // An interface has no constructor element, so this is always null.
    return null;
  }

  @Override
  @Nullable
  public JSAttributeList getAttributeList() {
    return getStubOrPsiChild(JSStubElementTypes.ATTRIBUTE_LIST);
  }

  @Override
  public @NotNull Iterable<? extends JSElement> getMembers() {
    final TypeScriptObjectType typeScriptObjectType = getBody();
    // The list wraps the body's member array; without a body the members are an empty list.
    return typeScriptObjectType != null ? Arrays.asList(typeScriptObjectType.getTypeMembers()) : Collections.emptyList();
  }

  @Override
  @NotNull
  public JSElementBase.ClassOrInterface isClassOrInterface() {
    return JSElementBase.ClassOrInterface.INTERFACE;
  }

  @Override
  public boolean hasCallSignature() {
    // The lookup uses the same placeholder that getMethodName assigns to call signatures, so the
    // two must stay in step.
    return findFunctionByName(CALL_SIGNATURE_NAME_HOLDER) != null;
  }

  @Override
  protected String getMethodName(@NotNull JSFunction function) {
    // Call signatures get the placeholder instead of their own method name, while other functions
    // keep the naming from the superclass.
    return function instanceof TypeScriptCallSignature ? CALL_SIGNATURE_NAME_HOLDER : super.getMethodName(function);
  }

  @Override
  protected void clearCachesSync() {
    // Base caches are cleared first and then the cached name, so a later getName rebuilds the name
    // from the current tree.
    super.clearCachesSync();
    myName = null;
  }
}
