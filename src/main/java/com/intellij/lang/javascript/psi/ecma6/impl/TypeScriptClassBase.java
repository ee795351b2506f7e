/*
 * Supplies the shared resolve and lookup behaviour of TypeScript class-like declarations: cached
 * super classes from the extends list, the type parameter list, and name resolution through
 * processDeclarations. Resolution first offers the element itself and, in a type context, its type
 * parameters. It then offers its own members, including implicit computed-name members and index
 * signatures, then classes found through the hierarchy walk in processSupers, and last the members
 * of a base type looked up by qualified name. processSupers changes the result sink's nesting
 * level and the processor's statics flag for the walk and restores both in finally blocks. The
 * static helpers take the owner as a parameter rather than using this.
 */
package com.intellij.lang.javascript.psi.ecma6.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.ecmascript6.TypeScriptLiteralKeyUtil;
import com.intellij.lang.javascript.ecmascript6.TypeScriptQualifiedItemProcessor;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSElementBase;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunction;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptIndexSignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInterfaceClass;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterList;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceList;
import com.intellij.lang.javascript.psi.ecmal4.impl.JSClassBase;
import com.intellij.lang.javascript.psi.impl.JSUseScopeProvider;
import com.intellij.lang.javascript.psi.resolve.JSResolveResult;
import com.intellij.lang.javascript.psi.resolve.QualifiedItemProcessor;
import com.intellij.lang.javascript.psi.resolve.ResolveProcessor;
import com.intellij.lang.javascript.psi.resolve.ResultSink;
import com.intellij.lang.javascript.psi.resolve.SinkResolveProcessor;
import com.intellij.lang.javascript.psi.resolve.processors.JSResolveProcessor;
import com.intellij.lang.javascript.psi.stubs.JSQualifiedStub;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSStringLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSubstitutor;
import com.intellij.lang.javascript.psi.util.JSClassUtils;
import com.intellij.lang.typescript.TypeScriptElementTypes;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.lang.typescript.resolve.TypeScriptClassResolver;
import com.intellij.openapi.util.Conditions;
import com.intellij.openapi.util.Key;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveState;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.ParameterizedCachedValue;
import com.intellij.psi.util.ParameterizedCachedValueProvider;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class TypeScriptClassBase<StubT extends JSQualifiedStub<?>> extends JSClassBase<StubT> implements TypeScriptTypeParameterListOwner, TypeScriptInterfaceClass<StubT> {
  private static final Key<ParameterizedCachedValue<JSClass[], JSClass>> SUPER_CLASSES_CACHE_KEY = Key.create("ts.super.classes");
  /**
   * Only the extends list is read, so implemented interfaces never appear here; a class without an
   * extends list caches an empty array, and the value is dropped whenever the shared type
   * invalidation dependency changes.
   */
  private static final ParameterizedCachedValueProvider<JSClass[], JSClass> SUPER_CLASSES_CACHE_PROVIDER = clazz -> {
    JSReferenceList classDeclaration = clazz.getExtendsList();
    JSClass[] result = classDeclaration != null ? classDeclaration.getReferencedClasses() : JSClass.EMPTY_ARRAY;
    return CachedValueProvider.Result.create(result, JSTypeUtils.getTypeInvalidationDependency());
  };

  protected TypeScriptClassBase(ASTNode node) {
    super(node);
  }

  public TypeScriptClassBase(StubT stub, IStubElementType<StubT, ?> aClass) {
    super(stub, aClass);
  }

  @NotNull
  @Override
  public JSClass[] getSuperClasses() {
    return CachedValuesManager.getManager(getProject()).getParameterizedCachedValue(this, SUPER_CLASSES_CACHE_KEY, SUPER_CLASSES_CACHE_PROVIDER, false, this);
  }

  @Override
  @Nullable
  public TypeScriptTypeParameterList getTypeParameterList() {
    // Reads from the stub when one is loaded, otherwise from the AST; null when the declaration
    // has no type parameter list.
    return (TypeScriptTypeParameterList)getStubOrPsiChild(TypeScriptElementTypes.TYPE_PARAMETER_LIST);
  }

  @Override
  public boolean processDeclarations(@NotNull PsiScopeProcessor processor, @NotNull ResolveState state, @Nullable PsiElement lastParent, @NotNull PsiElement place) {
    ResolveProcessor resolveProcessor = getResolveProcessor(processor);

    // A class this processor has already visited is skipped with true, so the walk does not handle
    // the same class twice.
    if (resolveProcessor != null && resolveProcessor.checkVisited(this)) return true;

    if (!processTypeAndTypeParameters(processor, lastParent, this, state, place)) return false;

    // With no lastParent only the class itself is offered (see processTypeAndTypeParameters);
    // members and supers are not walked.
    if (lastParent == null) return true;

    processor.handleEvent(PsiScopeProcessor.Event.SET_DECLARATION_HOLDER, this);

    // A plain PsiScopeProcessor always sees members; a ResolveProcessor sees them only when it
    // asks for members and has not asked to skip one class declaration.
    boolean toProcessMembers = resolveProcessor == null || (!resolveProcessor.isToSkipClassDeclarationOnce() && resolveProcessor.isToProcessMembers() );

    if (toProcessMembers) {
      if (!processMembers(processor, state, lastParent, place)) return false;
    }
    else {
      // The skip-once request is consumed here, so the next class declaration reached is processed
      // normally.
      resolveProcessor.setToSkipClassDeclarationsOnce(false);
    }

    return processSupers(this, processor, state, lastParent, place);
  }

  /**
   * Walks the hierarchy of startClass only for a ResolveProcessor that asks for it; any other
   * processor, or a null lastParent, returns true with nothing done.
   */
  public static boolean processSupers(@NotNull final TypeScriptInterfaceClass startClass,
                                      @NotNull final PsiScopeProcessor processor,
                                      @NotNull final ResolveState state,
                                      @Nullable final PsiElement lastParent,
                                      @NotNull final PsiElement place) {
    if (lastParent == null) return true;

    final ResolveProcessor resolveProcessor = getResolveProcessor(processor);

    if (resolveProcessor != null && resolveProcessor.isToProcessHierarchy()) {
      int savedNestingLevel = 0;
      // Inherited results are recorded one nesting level deeper than the caller's, so they rank
      // after the class's own members.
      if (processor instanceof SinkResolveProcessor) {
        final ResultSink sink = ((SinkResolveProcessor<?>)processor).getResultSink();
        savedNestingLevel = sink.getNestingLevel();
        sink.setNestingLevel(savedNestingLevel + 1);
      }
      // Saved so every per-class change below, and the final base-type lookup, can be undone.
      boolean savedProcessStatics = resolveProcessor.getAccessibilityProcessingHandler().isProcessStatics();
      processor.handleEvent(ResolveProcessor.INHERITED_CLASSES_STARTED, startClass);
      try {
        // Generic bindings already in the state seed the walk; with none, the empty substitutor is
        // used.
        JSTypeSubstitutor substitutor = ObjectUtils.coalesce(state.get(JSResolveResult.GENERICS), JSTypeSubstitutor.EMPTY);

        boolean result = JSClassUtils.processClassesInHierarchy(startClass, true,
          (clazz, typeSubstitutor, fromImplements, fromStaticContext, nestedLevel) -> {
            // The start class was already handled by the caller; classes reached through
            // implements and, unless statics are wanted, classes reached in a static context are
            // skipped but the walk goes on.
            if (clazz == startClass || fromImplements || (fromStaticContext && !savedProcessStatics)) return true;

            final ResolveState newState = typeSubstitutor.isEmpty() ? state : state.put(JSResolveResult.GENERICS, typeSubstitutor);
            // Statics stay enabled only for a class not reached in static context, e.g. saved true
            // and fromStaticContext true gives false.
            resolveProcessor.getAccessibilityProcessingHandler().setProcessStatics(!fromStaticContext && savedProcessStatics);

            try {
              return TypeScriptQualifiedItemProcessor
                .processNamespaceChildren(resolveProcessor, newState, lastParent, place, clazz);
            } finally {
              resolveProcessor.getAccessibilityProcessingHandler().setProcessStatics(savedProcessStatics);
            }
          }, Conditions.alwaysTrue(), substitutor, 1);
        if (!result) return false;

        // Base-type members get nesting level 10, ranking them below any member found in the
        // declared hierarchy.
        if (processor instanceof SinkResolveProcessor) {
          ((SinkResolveProcessor<?>)processor).getResultSink().setNestingLevel(10);
        }
        // Base-type members are looked up as instance members.
        resolveProcessor.getAccessibilityProcessingHandler().setProcessStatics(false);
        String baseClassName = getBaseClassName(savedProcessStatics, startClass);
        return processClassByQName(baseClassName, place, resolveProcessor, state, lastParent, place);
      }
      finally {
        // Runs also on an early false return, so the processor leaves with its original statics
        // flag, nesting level and a matching finished event.
        resolveProcessor.getAccessibilityProcessingHandler().setProcessStatics(savedProcessStatics);

        if (processor instanceof SinkResolveProcessor) {
          ((SinkResolveProcessor<?>)processor).getResultSink().setNestingLevel(savedNestingLevel);
        }

        processor.handleEvent(ResolveProcessor.INHERITED_CLASSES_FINISHED, startClass);
      }
    }
    return true;
  }

  @NotNull
  protected static String getBaseClassName(final boolean savedProcessStatics, TypeScriptInterfaceClass startClass) {
    return  !savedProcessStatics && !startClass.hasCallSignature() ?
      "Object" : JSTypeUtils.getFunctionTypeName(startClass.getContainingFile(), true);
  }

  @Nullable
  public static ResolveProcessor getResolveProcessor(final @NotNull PsiScopeProcessor processor) {
    return processor instanceof ResolveProcessor ? (ResolveProcessor)processor : null;
  }

  public static boolean processTypeAndTypeParameters(final PsiScopeProcessor processor,
                                                     @Nullable final PsiElement lastParent,
                                                     @NotNull TypeScriptTypeParameterListOwner self,
                                                     @NotNull ResolveState state,
                                                     @NotNull PsiElement place) {
    final ResolveProcessor resolveProcessor = getResolveProcessor(processor);
    boolean typeContext = resolveProcessor != null && resolveProcessor.isTypeContext();
    // The owner itself is offered in a type context or when lookup comes from outside (null
    // lastParent); its type parameters only when a type-context lookup starts inside it.
    if (typeContext || lastParent == null) {
      if (typeContext && lastParent != null) {
        final TypeScriptTypeParameterList typeParameterList = self.getTypeParameterList();
        if (typeParameterList != null && !typeParameterList.processDeclarations(processor, state, lastParent, place)) return false;
      }

      if (!processor.execute(self, state)) return false;
    }
    return true;
  }

  @Override
  public boolean hasCallSignature() {
    return false;
  }

  public static boolean processClassByQName(@NotNull String qName,
                                            @NotNull PsiElement resolvePlace,
                                            ResolveProcessor processor,
                                            ResolveState state, PsiElement lastParent, PsiElement place) {
    // Matches are limited by the project configuration for resolvePlace.
    final Collection<JSQualifiedNamedElement> elements = TypeScriptClassResolver.getInstance().findElementsByQNameFilteredByConfig(qName, resolvePlace);

    boolean result = true;
    for (JSQualifiedNamedElement element : elements) {
      // The non-short-circuit &= calls processNamespaceChildren for every match even after one
      // returns false; the result is false if any returned false.
      result &= TypeScriptQualifiedItemProcessor.processNamespaceChildren(processor, state, lastParent, place, element);
    }

    return result;
  }

  @Override
  protected boolean processMembers(PsiScopeProcessor processor, ResolveState substitutor, PsiElement lastParent, PsiElement place) {
    boolean result = super.processMembers(processor, substitutor, lastParent, place);
    if (!result) return false;

    // Own members go first through the superclass; only if that finishes are computed-name members
    // and index signatures offered.
    return processIndexSignatureAndComputedNameMembers(processor, substitutor, getMembers(), getIndexSignatures());
  }

  static boolean processIndexSignatureAndComputedNameMembers(@Nullable final PsiScopeProcessor processor,
                                                             @NotNull final ResolveState substitutor,
                                                             @NotNull final Iterable<? extends JSElement> members,
                                                             @NotNull final TypeScriptIndexSignature[] indexSignatures) {
    // Only a JSResolveProcessor carries a name to match; any other processor, or a null name,
    // makes this a no-op returning true.
    if (processor instanceof JSResolveProcessor) {
      boolean processStatics = processor instanceof QualifiedItemProcessor && ((QualifiedItemProcessor)processor).getAccessibilityProcessingHandler().isProcessStatics();
      JSResolveProcessor jsResolveProcessor = (JSResolveProcessor)processor;
      String name = jsResolveProcessor.getName();

      if (name != null) {
        // The looked-up name is wrapped as a string literal type so it can be compared with
        // computed property keys.
        JSStringLiteralTypeImpl stringLiteral = new JSStringLiteralTypeImpl(name, false, JSTypeSource.EMPTY);

        for (JSElement member : members) {
          // In a static lookup, members marked as instance context are left out.
          if (processStatics && member instanceof JSElementBase && ((JSElementBase)member).getJSContext() == JSContext.INSTANCE) {
            continue;
          }

          // Null means the member's computed key does not match the name, so nothing is offered
          // for it.
          JSType type = TypeScriptLiteralKeyUtil.getTypeForComputedNameMember(stringLiteral, member, null);

          if (type != null) {
            if (!processor.execute(
              new TypeScriptImplicitMemberForComputedPropertyImpl(name, type, member, false),
              substitutor)) return false;
          }
        }

        // Every index signature is offered, since it can match any name.
        for (TypeScriptIndexSignature signature : indexSignatures) {
          if (!processor.execute(signature, substitutor)) return false;
        }
      }
    }

    return true;
  }

  protected TypeScriptIndexSignature[] getIndexSignatures() {
    return getStubOrPsiChildren(TypeScriptElementTypes.INDEX_SIGNATURE, TypeScriptIndexSignature.ARRAY_FACTORY);
  }

  @Override
  public boolean isNamespaceExplicitlyDeclared() {
    // The green stub answers without parsing; without it the PSI tree decides whether the class is
    // a top-level container member.
    final JSQualifiedStub stub = (JSQualifiedStub)getGreenStub();
    if (stub != null) {
      return stub.isNamespaceExplicitlyDeclared();
    }
    return TypeScriptPsiUtil.isTopLevelContainerMember(this);
  }

  @Override
  @NotNull
  public TypeScriptFunction[] findFunctionsByNameAndKind(@Nullable final String name, @Nullable final JSFunction.FunctionKind functionKind) {
    Map<String, Object> functionsMap = getFunctionsMap();
    // A map value is either one function or an array of functions sharing the name; a missing name
    // yields null and so the empty result.
    final Object o = functionsMap.get(name);
    if (o instanceof TypeScriptFunction) {
      final TypeScriptFunction func = (TypeScriptFunction) o;
      // A null kind matches any kind; a single function of another kind gives an empty array.
      return functionKind != null && func.getKind() != functionKind ? TypeScriptFunction.EMPTY : new TypeScriptFunction[]{func};
    } else if (o instanceof JSFunction[]) {
      final List<TypeScriptFunction> result = ContainerUtil.newSmartList();
      for (JSFunction fun : (JSFunction[])o) {
        // Entries that are not TypeScript functions or have a different kind are dropped.
        if (fun instanceof TypeScriptFunction && (functionKind == null || fun.getKind() == functionKind)) result.add((TypeScriptFunction)fun);
      }
      return result.toArray(TypeScriptFunction.EMPTY);
    }
    return TypeScriptFunction.EMPTY;
  }

  @Override
  @NotNull
  public SearchScope getUseScope() {
    return JSUseScopeProvider.findUseScope(this);
  }

  @Override
  public boolean useTypesFromJSDoc() {
    return false;
  }
}
