/*
 * Represents a list of type references, such as an extends list, whose members are read from
 * `EXTENDS_LIST_MEMBER` children, taken from the stub when one exists and otherwise from the AST.
 * Reference texts pass through the dialect's import handler and are resolved to classes.
 * ActionScript, TypeScript and other dialects take separate resolution branches.
 * `resolveMemberClasses` pairs each class resolved for one member with a substitutor built from
 * that member's type arguments.
 */
package com.intellij.lang.javascript.psi.ecmal4.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameter;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceList;
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceListMember;
import com.intellij.lang.javascript.psi.impl.JSStubElementImpl;
import com.intellij.lang.javascript.psi.resolve.JSClassResolver;
import com.intellij.lang.javascript.psi.resolve.JSImportHandler;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.resolve.JSTypeResolveResult;
import com.intellij.lang.javascript.psi.stubs.JSReferenceListStub;
import com.intellij.lang.javascript.psi.types.JSElementWithSubstitutor;
import com.intellij.lang.javascript.psi.types.JSTypeSubstitutor;
import com.intellij.lang.typescript.resolve.TypeScriptGenericTypesEvaluator;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.StubBasedPsiElement;
import com.intellij.util.ArrayUtilRt;
import com.intellij.util.Function;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;

public class JSReferenceListImpl<T extends JSReferenceListStub<?>> extends JSStubElementImpl<T> implements JSReferenceList, StubBasedPsiElement<T> {
  /**
   * The reference text may be null; `getReferenceTexts` drops such entries instead of returning
   * them.
   */
  private static final Function<JSReferenceListMember, String> MEMBER_TO_STRING_REFERENCE = JSReferenceListMember::getReferenceText;
  protected static final Function<JSReferenceListMember, JSExpression> MEMBER_TO_EXPRESSION = JSReferenceListMember::getExpression;

  public JSReferenceListImpl(final ASTNode node) {
    super(node);
  }

  public JSReferenceListImpl(final T baseStub) {
    // The element type comes from the stub itself, so one class can serve several stub element
    // types.
    super(baseStub, baseStub.getStubType());
  }

  @Override
  public void accept(final @NotNull PsiElementVisitor visitor) {
    // Visitors that are not JS-aware still see the element through the generic `visitElement`
    // callback.
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitJSReferenceList(this);
    }
    else {
      visitor.visitElement(this);
    }
  }

  @Override
  public JSExpression @NotNull [] getExpressions() {
    // The result has one slot per member, in member order, holding whatever `getExpression`
    // returns for that member.
    return ContainerUtil.map2Array(getMembers(), JSExpression.class, MEMBER_TO_EXPRESSION);
  }

  @Override
  public String @NotNull [] getReferenceTexts() {
    final JSReferenceListMember[] children = getMembers();
    // Returning the shared empty array here skips building an intermediate list when there are no
    // members.
    if (children.length == 0) {
      return ArrayUtilRt.EMPTY_STRING_ARRAY;
    }
    // Null texts are skipped, so the array can be shorter than the member list: three members with
    // one null text give two strings.
    return ArrayUtilRt.toStringArray(ContainerUtil.skipNulls(ContainerUtil.map2List(children, MEMBER_TO_STRING_REFERENCE)));
  }

  @Override
  public JSReferenceListMember @NotNull [] getMembers() {
    // When a stub is loaded, members come from it, so asking for them does not force the file to
    // be parsed.
    final JSReferenceListMember[] members =
      getStubOrPsiChildren(JSStubElementTypes.EXTENDS_LIST_MEMBER, JSReferenceListMember.ARRAY_FACTORY);
    return members;
  }

  @Override
  public final JSClass @NotNull [] getReferencedClasses() {
    return getReferencedClassesImpl();
  }

  /**
   * Each text can resolve to zero, one or several classes; results are flattened in text order, so
   * the array length need not match the number of texts.
   */
  protected JSClass @NotNull [] getReferencedClassesImpl() {
    final String[] referenceTexts = getReferenceTexts();

    if (referenceTexts.length == 0) {
      return JSClass.EMPTY_ARRAY;
    }

    final List<JSClass> supers = new ArrayList<>(referenceTexts.length);
    final JSImportHandler importHandler = getImportHandler();
    for (String curSuper : referenceTexts) {
      // Empty texts contribute nothing, because `resolveTextReferenceClasses` returns an empty
      // list for them.
      supers.addAll(resolveTextReferenceClasses(importHandler, curSuper));
    }

    return supers.toArray(JSClass.EMPTY_ARRAY);
  }

  @NotNull
  protected final JSImportHandler getImportHandler() {
    return getImportHandler(this);
  }

  protected static @NotNull JSImportHandler getImportHandler(@NotNull PsiElement context) {
    // The handler is picked by the dialect of the given context element.
    return JSDialectSpecificHandlersFactory.forElement(context).getImportHandler();
  }

  @NotNull
  private Collection<JSClass> resolveTextReferenceClasses(JSImportHandler importHandler, final String curSuper) {
    // `StringUtil.isEmpty` treats both null and "" as empty, so neither reaches the import
    // handler.
    if (StringUtil.isEmpty(curSuper)) return ContainerUtil.emptyList();
    final JSTypeResolveResult resolveResult = importHandler.resolveTypeName(curSuper, this);
    return resolveReferenceClasses(resolveResult);
  }

  @NotNull
  protected Collection<JSClass> resolveReferenceClasses(JSTypeResolveResult resolveResult) {
    String typeText = resolveResult.getQualifiedName();
    PsiElement resolved;

    // For ActionScript only the namespace lookup is tried; if it yields no `JSClass`, the method
    // falls through to the empty list at the end.
    if (DialectDetector.isActionScript(this)) {
      resolved = JSClassResolver.findClassFromNamespace(typeText, this, JSResolveUtil.getResolveScope(this));

      if (resolved instanceof JSClass) {
        return ContainerUtil.createMaybeSingletonList((JSClass)resolved);
      }
    }
    else if (resolveResult.hasElements()) {
      // The parent is compared against each candidate so that a declaration like `class A extends
      // A` does not report A as its own super.
      PsiElement parent = getParent();
      List<JSClass> result = ContainerUtil.newSmartList();
      for (PsiElement element : resolveResult.getElements()) {
        // a class must not be listed as its own super
        if( element instanceof  JSClass &&
            ( parent != element
            )
          ) {
          result.add((JSClass)element);
        }
      }
      return result;
    }
    else if (!DialectDetector.isTypeScript(this)) {
      // Other non-TypeScript dialects with no resolved elements fall back to a lookup by qualified
      // name; TypeScript in that case gets an empty list.
      return resolveDirectlyToClasses(typeText);
    }


    return ContainerUtil.emptyList();
  }

  protected static @NotNull List<JSElementWithSubstitutor<JSClass>> toListWithSubstitutor(@NotNull Collection<? extends JSClass> classes,
                                                                                          @NotNull List<JSType> typeArguments) {
    // Every class in the collection is paired with the same type-argument list.
    return StreamEx.of(classes)
      .map(el -> buildWith(el, typeArguments))
      .toList();
  }

  protected static @NotNull JSElementWithSubstitutor<JSClass> buildWith(@NotNull JSClass jsClass, @NotNull List<JSType> types) {
    JSTypeSubstitutor substitutor = JSTypeSubstitutor.EMPTY;
    // A class that does not own type parameters keeps the empty substitutor, so any type arguments
    // are ignored for it.
    if (jsClass instanceof TypeScriptTypeParameterListOwner) {
      TypeScriptTypeParameter[] parameters = ((TypeScriptTypeParameterListOwner)jsClass).getTypeParameters();

      // The returned substitutor binds the class's type parameters to the supplied type arguments.
      substitutor = TypeScriptGenericTypesEvaluator.getSubstitutorForTypeArguments(parameters, types);
    }
    return new JSElementWithSubstitutor<>(jsClass, substitutor);
  }

  /**
   * Resolution follows the same path as `getReferencedClasses` for one member's text, but the
   * member's type arguments are kept and attached to each resulting class.
   */
  public @NotNull Collection<JSElementWithSubstitutor<JSClass>> resolveMemberClasses(@NotNull final JSReferenceListMember member) {
    JSImportHandler importHandler = getImportHandler();
    String curSuper = member.getReferenceText();
    List<JSType> typeArguments = member.getTypeArgumentsAsTypes();

    return toListWithSubstitutor(resolveTextReferenceClasses(importHandler, curSuper), typeArguments);
  }

  protected final @NotNull Collection<JSClass> resolveDirectlyToClasses(@NotNull String text) {
    return resolveDirectlyToClasses(text, this);
  }

  /**
   * The static form lets callers resolve a qualified name against any element's dialect and
   * resolve scope, without needing a list instance.
   */
  protected static @NotNull Collection<JSClass> resolveDirectlyToClasses(@NotNull String text,
                                                                         @NotNull PsiElement context) {
    JSClassResolver classResolver = JSDialectSpecificHandlersFactory.forElement(context).getClassResolver();
    return classResolver.findClassesByQName(text, JSResolveUtil.getResolveScope(context));
  }
}
