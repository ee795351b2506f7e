/*
 * PSI element for a TypeScript type alias, exposed through the JSClassBase class API. It has no
 * extends or implements list, functions, fields, constructor or direct members. Name resolution
 * first offers the alias's type and type parameters. When the resolver asks for members, it then
 * offers the members of the aliased type: an object type processes its own declarations and a
 * union contributes nothing. Any other type becomes a record type under the current generic
 * substitutor, and each member element goes to the processor. The parsed JSType of the declaration
 * is cached with this element as its dependency.
 */
package com.intellij.lang.javascript.psi.ecma6.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSField;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSSuppressionHolder;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecma6.JSTypeDeclaration;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptObjectType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeAlias;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterList;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptUnionOrIntersectionType;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceList;
import com.intellij.lang.javascript.psi.ecmal4.impl.JSClassBase;
import com.intellij.lang.javascript.psi.resolve.JSResolveResult;
import com.intellij.lang.javascript.psi.resolve.QualifiedItemProcessor;
import com.intellij.lang.javascript.psi.resolve.ResolveProcessor;
import com.intellij.lang.javascript.psi.stubs.TypeScriptTypeAliasStub;
import com.intellij.lang.javascript.psi.types.JSSimpleRecordTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSubstitutor;
import com.intellij.lang.typescript.TypeScriptElementTypes;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.ResolveState;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.util.containers.ContainerUtil;

import icons.JavaScriptPsiIcons;

import java.util.Collection;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptTypeAliasImpl extends JSClassBase<TypeScriptTypeAliasStub> implements TypeScriptTypeAlias, JSSuppressionHolder {
  public TypeScriptTypeAliasImpl(final ASTNode node) {
    super(node);
  }

  @Override
  public boolean processDeclarations(@NotNull PsiScopeProcessor processor,
                                     @NotNull ResolveState state,
                                     @Nullable PsiElement lastParent,
                                     @NotNull PsiElement place) {
    // The type and its type parameters are offered first; false means the processor asked to stop,
    // and that result is passed up.
    if (!TypeScriptClassBase.processTypeAndTypeParameters(processor, lastParent, this, state, place)) return false;
    // Members of the alias body are offered only when lastParent is non-null, that is, when the
    // walk came up through a child of this alias.
    if (lastParent == null) return true;

    ResolveProcessor resultProcessor = processor instanceof ResolveProcessor ? (ResolveProcessor)processor : null;

    // If the resolve processor has already visited this alias, processing ends with true so the
    // outer walk carries on.
    if (resultProcessor != null && resultProcessor.checkVisited(this)) {
      return true;
    }

    // Any processor that is not a ResolveProcessor always gets members. A ResolveProcessor gets
    // them only when it is not skipping this class declaration once, wants members, and is not
    // doing a local resolve.
    boolean process = resultProcessor == null || !resultProcessor.isToSkipClassDeclarationOnce() && resultProcessor.isToProcessMembers() &&
      !resultProcessor.isLocalResolve();
    if (process) {
      return processTypeAliasBody(processor, state, lastParent, place);
    }
    return true;
  }

  private boolean processTypeAliasBody(@NotNull PsiScopeProcessor processor,
                                       @NotNull ResolveState state,
                                       @NotNull PsiElement lastParent,
                                       @NotNull PsiElement place) {
    final JSTypeDeclaration typeDecl = getTypeDeclaration();
    // A union alias contributes no members, and returning true lets the search continue.
    if (isUnionType(typeDecl)) return true;
    // An object type handles its own member declarations directly.
    if (typeDecl instanceof TypeScriptObjectType) {
      return typeDecl.processDeclarations(processor, state, lastParent, place);
    }

    // The substitutor, which may be null, comes from the resolve state and selects the record type
    // for the current generic arguments.
    JSTypeSubstitutor subst = state.get(JSResolveResult.GENERICS);
    JSRecordType type = TypeScriptUtil.getTypeAliasRecordTypeForSubstitutor(this, subst);
    if (type == null) return true;

    // Only a JSSimpleRecordTypeImpl is treated as having eager members; any other record type
    // requests lazy member elements.
    boolean lazyMembers = !(type instanceof JSSimpleRecordTypeImpl);
    boolean result = true;

    for (JSRecordType.TypeMember typeMember : type.getTypeMembers()) {
      final Collection<PsiElement> elements = QualifiedItemProcessor.getElementsForTypeMember(typeMember, this, lazyMembers);
      for (PsiElement member : elements) {
        // With &=, the loop keeps going after the processor returns false, so every member is
        // still executed. Each member gets a fresh initial state rather than the incoming one.
        result &= processor.execute(member, ResolveState.initial());
      }
    }
    return result;
  }

  /**
   * Intersections fail this check; only a real union skips member processing.
   */
  private static boolean isUnionType(@Nullable JSTypeDeclaration typeDecl) {
    return typeDecl instanceof TypeScriptUnionOrIntersectionType && ((TypeScriptUnionOrIntersectionType)typeDecl).isUnionType();
  }

  /**
   * The stub constructor fixes the element type to the type alias stub type.
   */
  public TypeScriptTypeAliasImpl(TypeScriptTypeAliasStub stub) {
    super(stub, JSStubElementTypes.TYPESCRIPT_TYPE_ALIAS);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitTypeScriptTypeAlias(this);
    }
    else {
      super.accept(visitor);
    }
  }

  /**
   * The alias has no heritage lists, so both reference lists are null and isInterface is false.
   */
  @Nullable
  @Override
  public JSReferenceList getExtendsList() {
    return null;
  }

  @Nullable
  @Override
  public JSReferenceList getImplementsList() {
    return null;
  }

  @Override
  public boolean isInterface() {
    return false;
  }

  /**
   * Delegates to getSuperClasses inherited from JSClassBase.
   */
  @NotNull
  @Override
  public JSClass[] getSupers() {
    return getSuperClasses();
  }

  /**
   * The class-style member lookups below all report nothing, so alias members have to be reached
   * through processDeclarations.
   */
  @NotNull
  @Override
  public JSFunction[] getFunctions() {
    return JSFunction.EMPTY_ARRAY;
  }

  @NotNull
  @Override
  public JSField[] getFields() {
    return JSField.EMPTY_ARRAY;
  }

  @Nullable
  @Override
  public JSFunction findFunctionByName(@Nullable String name) {
    return null;
  }

  @Nullable
  @Override
  public JSFunction findFunctionByNameAndKind(@Nullable String key, JSFunction.FunctionKind kind) {
    return null;
  }

  @Nullable
  @Override
  public JSField findFieldByName(String key) {
    return null;
  }

  @Nullable
  @Override
  public JSFunction getConstructor() {
    return null;
  }

  @Nullable
  @Override
  public JSAttributeList getAttributeList() {
    return getStubOrPsiChild(JSStubElementTypes.ATTRIBUTE_LIST);
  }

  /**
   * The aliased type element is read through the stub when one is present.
   */
  @Override
  public TypeScriptType getTypeDeclaration() {
    return TypeScriptPsiUtil.getStubOrPsiTypeElement(this);
  }

  @Override
  protected Icon getBaseIcon() {
    return JavaScriptPsiIcons.Classes.TypeScript_alias;
  }

  @NotNull
  @Override
  public Iterable<? extends JSElement> getMembers() {
    return ContainerUtil.emptyList();
  }

  @Nullable
  @Override
  public JSType getParsedTypeDeclaration() {
    // The value is computed on first request and reused while this element is unchanged; it is
    // null when the alias has no type element.
    return CachedValuesManager.getManager(getProject()).getCachedValue(this, () -> {
      JSTypeDeclaration declaration = getTypeDeclaration();
      JSType result = declaration != null ? declaration.getJSType() : null;
      return CachedValueProvider.Result.create(result, TypeScriptTypeAliasImpl.this);
    });
  }

  @Override
  public boolean isNamespaceExplicitlyDeclared() {
    // The stub records this flag, so no tree walk is needed; without a stub, the flag is whether
    // the alias is a top-level container member.
    TypeScriptTypeAliasStub greenStub = getGreenStub();
    if (greenStub != null) {
      return greenStub.isNamespaceExplicitlyDeclared();
    }
    return TypeScriptPsiUtil.isTopLevelContainerMember(this);
  }

  @Nullable
  @Override
  public TypeScriptTypeParameterList getTypeParameterList() {
    // The child found by TYPE_PARAMETER_LIST is cast to the parameter-list interface; it is null
    // when the alias declares no type parameters.
    return (TypeScriptTypeParameterList)getStubOrPsiChild(TypeScriptElementTypes.TYPE_PARAMETER_LIST);
  }
}
