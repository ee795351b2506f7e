/*
 * Resolves names against the exports of ES6 and TypeScript modules: default exports, named exports
 * reached through import or export specifiers, CommonJS `exports` and `module.exports` members,
 * and `export *` re-exports. It also holds small PSI helpers for await and generator contexts,
 * decorators, destructuring signatures and constructor classes. Named lookups go from
 * resolveSymbolForSpecifier or resolveSymbolInModule into processExportedSymbols. That method
 * wraps a dialect-specific processor in JSDelegatingModuleElementsProcessor and walks each scope
 * through processExportDeclarationInScope, which feeds CommonJS members, exported alias types and
 * ES6 declarations (filtered by ES6ExportedElementsProcessor) to the processor. Alias types
 * recorded during the walk drive an index-wide fallback search in non-TypeScript code when no
 * valid result is found. Recursion into re-exporting modules shares one visited set, so a scope
 * that is already in the set is skipped.
 */
package com.intellij.lang.ecmascript6.resolve;

import com.intellij.json.psi.JsonFile;
import com.intellij.json.psi.JsonObject;
import com.intellij.json.psi.JsonProperty;
import com.intellij.json.psi.JsonValue;
import com.intellij.lang.ecmascript6.ES6StubElementTypes;
import com.intellij.lang.ecmascript6.psi.ES6ComputedName;
import com.intellij.lang.ecmascript6.psi.ES6ExportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6ExportDefaultAssignment;
import com.intellij.lang.ecmascript6.psi.ES6ExportSpecifier;
import com.intellij.lang.ecmascript6.psi.ES6ExportSpecifierAlias;
import com.intellij.lang.ecmascript6.psi.ES6ExportedDefaultBinding;
import com.intellij.lang.ecmascript6.psi.ES6FromClause;
import com.intellij.lang.ecmascript6.psi.ES6ImportCall;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportSpecifier;
import com.intellij.lang.ecmascript6.psi.JSExportAssignment;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSExtendedLanguagesTokenSetProvider;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.ecmascript6.TypeScriptImportHandler;
import com.intellij.lang.javascript.ecmascript6.TypeScriptQualifiedNameResolver;
import com.intellij.lang.javascript.flow.FlowJSElementTypes;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSDestructuringArray;
import com.intellij.lang.javascript.psi.JSDestructuringArrayRestElement;
import com.intellij.lang.javascript.psi.JSDestructuringContainer;
import com.intellij.lang.javascript.psi.JSDestructuringElement;
import com.intellij.lang.javascript.psi.JSDestructuringObject;
import com.intellij.lang.javascript.psi.JSDestructuringProperty;
import com.intellij.lang.javascript.psi.JSDestructuringShorthandedProperty;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSEmbeddedContent;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSField;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSInitializerOwner;
import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSParameterListElement;
import com.intellij.lang.javascript.psi.JSPrefixExpression;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.ES6Decorator;
import com.intellij.lang.javascript.psi.ecma6.JSComputedPropertyNameOwner;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptExportAssignment;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeMember;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.resolve.BaseJSSymbolProcessor;
import com.intellij.lang.javascript.psi.resolve.ES6QualifiedNameResolver;
import com.intellij.lang.javascript.psi.resolve.JSClassResolver;
import com.intellij.lang.javascript.psi.resolve.JSEvaluateContext;
import com.intellij.lang.javascript.psi.resolve.JSEvaluationResultContext;
import com.intellij.lang.javascript.psi.resolve.JSIndexBasedResolveUtil;
import com.intellij.lang.javascript.psi.resolve.JSQualifiedNameResolver;
import com.intellij.lang.javascript.psi.resolve.JSResolveProcessorBase;
import com.intellij.lang.javascript.psi.resolve.JSResolveResult;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.resolve.JSTypeResolveResult;
import com.intellij.lang.javascript.psi.resolve.QualifiedItemProcessor;
import com.intellij.lang.javascript.psi.resolve.ResolveProcessor;
import com.intellij.lang.javascript.psi.resolve.ResolveResultSink;
import com.intellij.lang.javascript.psi.resolve.ResultSink;
import com.intellij.lang.javascript.psi.resolve.WalkUpResolveProcessor;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyCallElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyContextElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyContextUtil;
import com.intellij.lang.javascript.psi.resolve.processors.JSCandidateResultProcessor;
import com.intellij.lang.javascript.psi.resolve.processors.JSQualifiedItemProcessorBase;
import com.intellij.lang.javascript.psi.resolve.processors.JSResolveProcessor;
import com.intellij.lang.javascript.psi.types.evaluable.JSRequireCallExpressionType;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.lang.javascript.refactoring.JSVisibilityUtil;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfig;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigUtil;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.ResolveState;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.psi.tree.TokenSet;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.Processor;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ES6PsiUtil {
  /**
   * Element types that processExportAllDeclarations scans among a module's children when it looks
   * for `export * from` statements.
   */
  public static final TokenSet DECLARATIONS = TokenSet.create(
    ES6StubElementTypes.EXPORT_DECLARATION
  );

  /**
   * Direct children that count as explicit default exports: `export default` assignments and Flow
   * `declare export` declarations. findDefaultExports keeps only those that are JSExportAssignment
   * instances.
   */
  private static final TokenSet EXPORT_DEFAULT_DECLARATIONS = TokenSet.create(
    ES6StubElementTypes.EXPORT_DEFAULT_ASSIGNMENT, FlowJSElementTypes.DECLARE_EXPORT_DECLARATION
  );

  /**
   * Reserved export name; resolveSymbolInModules sends lookups of this name to default-export
   * resolution instead of a named search.
   */
  public static final String DEFAULT_NAME = "default";

  /**
   * Replaces each element with its TypeScript `export =` assignment when it has one and keeps the
   * element otherwise, so the result has one entry per input element.
   */
  @NotNull
  public static Collection<PsiElement> getBindingAllPossibleExports(@NotNull Collection<? extends PsiElement> elements) {
    return ContainerUtil.map(elements, el -> {
      TypeScriptExportAssignment assignment = TypeScriptPsiUtil.findExportAssignment(el);
      if (assignment != null) return assignment;
      return el;
    });
  }

  /**
   * Uses the firstOnly mode, so the stream of export assignments stops at the first match; null
   * when the scope has no default export of any kind.
   */
  @Nullable
  public static JSElement findDefaultExport(@NotNull PsiElement scopeElement) {
    return ContainerUtil.getFirstItem(findDefaultExports(scopeElement, true));
  }

  @NotNull
  public static Collection<JSElement> findDefaultExports(@NotNull PsiElement scopeElement) {
    return findDefaultExports(scopeElement, false);
  }

  @NotNull
  private static Collection<JSElement> findDefaultExports(@NotNull PsiElement scopeElement, boolean firstOnly) {
    Stream<JSExportAssignment> stream = JSStubBasedPsiTreeUtil.getFilteredFileOrModuleChildrenStream(
      scopeElement, EXPORT_DEFAULT_DECLARATIONS, JSExportAssignment.class);
    if (firstOnly) {
      Optional<JSExportAssignment> candidate = stream.findAny();
      if (candidate.isPresent()) {
        return Collections.singleton(candidate.get());
      }
    } else {
      List<JSElement> exportDefaultAssignments = stream.collect(Collectors.toList());
      if (exportDefaultAssignments.size() > 0) {
        return exportDefaultAssignments;
      }
    }

    // Ref holds the match because the anonymous processor cannot assign a captured local.
    final Ref<PsiElement> resultElement = Ref.create();

    JSResolveProcessorBase processor = new JSResolveProcessorBase(DEFAULT_NAME) {
      @Override
      public boolean execute(@NotNull PsiElement element, @NotNull ResolveState state) {
        // Returning false stops the walk, so only the first specifier, alias or default binding
        // named "default" is recorded.
        if (element instanceof ES6ExportSpecifierAlias || element instanceof ES6ExportSpecifier || element instanceof ES6ExportedDefaultBinding) {
          resultElement.set(element);
          return false;
        }
        return true;
      }
    };
    JSStubBasedPsiTreeUtil.processDeclarationsInScope(scopeElement, processor, false);
    // A non-JSElement match or no match gives an empty list. An export specifier is resolved and
    // replaced by its first target, but only when that target is a JSElement. Aliases and default
    // bindings are returned as they are.
    return !(resultElement.get() instanceof JSElement)
           ? Collections.emptyList()
           : resultElement.get() instanceof ES6ExportSpecifier
             ? ContainerUtil
               .createMaybeSingletonList(ContainerUtil.getFirstItem(JSResolveResult.toElements(((ES6ExportSpecifier)resultElement.get()).multiResolve(false))) instanceof JSElement
                                         ? (JSElement)ContainerUtil.getFirstItem(JSResolveResult.toElements(((ES6ExportSpecifier)resultElement.get()).multiResolve(false)))
                                         : null)
             : ContainerUtil.createMaybeSingletonList((JSElement)resultElement.get());
  }

  /**
   * True when the function carries the async modifier, which makes `await` legal in its body.
   */
  public static boolean isAsyncContext(@Nullable final JSFunction parent) {
    return JSPsiImplUtils.hasModifier(parent, JSAttributeList.ModifierType.ASYNC);
  }

  @Contract("null -> false")
  public static boolean isAwaitExpression(@Nullable final PsiElement expression) {
    // The parser models `await x` as a prefix expression whose operator is the await keyword, so
    // no separate node type is checked.
    final JSPrefixExpression prefixExpression = expression instanceof JSPrefixExpression ? (JSPrefixExpression)expression : null;
    return prefixExpression != null && prefixExpression.getOperationSign() == JSTokenTypes.AWAIT_KEYWORD;
  }

  public static boolean isGeneratorContext(@Nullable final JSFunction parent) {
    return parent != null && parent.isGenerator();
  }

  /**
   * Does nothing unless the owner is an external module. For each `export * from 'm'` it resolves
   * the module and streams that module's exports into the processor. A target equivalent to the
   * owner is skipped so that a module re-exporting itself does not recurse. The method ignores the
   * processor's stop signal and always returns true.
   */
  public static boolean processExportAllDeclarations(
    @NotNull final JSElement owner,
    @NotNull final JSModuleElementsProcessor processor,
    Collection<PsiElement> visited) {
    if (!isExternalModule(owner)) return true;
    final PsiElement[] children = JSStubBasedPsiTreeUtil.getChildrenByType(owner, DECLARATIONS);
    if (children == null) return true;
    for (PsiElement child : children) {
      if (child instanceof ES6ExportDeclaration) {
        final ES6ExportDeclaration declaration = (ES6ExportDeclaration)child;
        if (declaration.isExportAll()) {
          final ES6FromClause clause = declaration.getFromClause();
          if (clause != null) {
            final Collection<PsiElement> elements = getFromClauseResolvedReferences(clause);
            for (PsiElement element : elements) {
              if (element instanceof JSElement && !element.isEquivalentTo(owner)) {
                // The set is created lazily on the first re-export and then reused by every later
                // iteration and recursive call, so modules reached twice through `export *` chains
                // are skipped.
                if (visited == null) visited = new HashSet<>();
                processExportDeclarationInScope((JSElement)element, processor, null, visited);
              }
            }
          }
        }
      }
    }
    return true;
  }

  /**
   * Resolves the modules named by a from clause. A module that has a TypeScript `export =`
   * assignment is replaced by whatever the assignment's initializer name resolves to; for example,
   * `export = Foo;` contributes the declarations of Foo. When the initializer is not a plain name,
   * that module contributes nothing.
   */
  private static Collection<PsiElement> getFromClauseResolvedReferences(@NotNull ES6FromClause clause) {
    final Collection<PsiElement> elements = clause.resolveReferencedElements();
    final Collection<PsiElement> result = new ArrayList<>(elements.size());
    for (PsiElement element : elements) {
      final TypeScriptExportAssignment assignment = TypeScriptPsiUtil.findExportAssignment(element);
      if (assignment == null) {
        result.add(element);
      }
      else {
        final String name = assignment.getInitializerReference();
        if (name != null) {
          JSTypeResolveResult typeResolveResult = TypeScriptImportHandler.getInstance().resolveName(name, assignment);
          result.addAll(typeResolveResult.getElements());
        }
      }
    }
    return result;
  }

  @NotNull
  public static Collection<PsiElement> resolveDefaultExport(@Nullable final ES6ImportExportDeclaration declaration) {
    ES6FromClause clause = declaration != null ? declaration.getFromClause() : null;
    final Collection<PsiElement> scopes = clause != null ? clause.resolveReferencedElements() : ContainerUtil.emptyList();

    return resolveDefaultExport(scopes, declaration != null && DialectDetector.isTypeScript(declaration));
  }

  @NotNull
  private static Collection<PsiElement> resolveDefaultExport(@NotNull final Collection<PsiElement> scopes, boolean isTypeScript) {
    List<PsiElement> result = new SmartList<>();

    for (PsiElement scope : scopes) {
      if (scope instanceof JSElement) {
        Collection<JSElement> exports = findDefaultExports(scope);
        if (exports.size() > 0) {
          result.addAll(exports);
          continue;
        }

        TypeScriptExportAssignment assignment = TypeScriptPsiUtil.findExportAssignment(scope);
        if (assignment != null) {
          result.add(assignment);
          continue;
        }

        if (isTypeScript && isExternalModule(scope)) {
          // A module augmentation only adds declarations to another module, so it is never offered
          // as a default export.
          if (scope instanceof TypeScriptModule && ((TypeScriptModule)scope).isAugmentation()) {
            continue;
          }

          TypeScriptConfig config = TypeScriptConfigUtil.getConfigForPsiFile(scope.getContainingFile());
          // With no tsconfig found, synthetic default imports are assumed to be allowed.
          if (config == null || config.allowSyntheticDefaultImports()) {
            result.add(scope);
          }
        }
        else if (!isTypeScript && scope instanceof JSFile) {
          Collection<? extends PsiElement> exportedElements = JSResolveUtil.getExportedElements((JSFile)scope);
          if (!exportedElements.isEmpty()) {
            result.addAll(exportedElements);
          }
          else if (((JSFile)scope).getModuleStatus() == JSFile.ModuleStatus.COMMONJS ||
                   ((JSFile)scope).getModuleStatus() == JSFile.ModuleStatus.MAYBE_COMMONJS) {
            result.add(scope);
          }
        }
      }
      else {
        result.add(scope);
      }
    }

    return result;
  }

  @NotNull
  public static ResolveResult[] resolveSymbolInModule(@NotNull String name, @NotNull PsiElement context, @NotNull JSElement scope) {
    return resolveSymbolInModules(name, context, Collections.singleton(scope));
  }

  @NotNull
  private static ResolveResult[] resolveSymbolInModules(@NotNull String name,
                                                        @NotNull PsiElement context,
                                                        @NotNull Collection<PsiElement> scopes) {
    if (StringUtil.equals(name, DEFAULT_NAME)) {
      return JSResolveResult.toResolveResults(resolveDefaultExport(scopes, DialectDetector.isTypeScript(context)));
    }

    ResolveResultSink sink = new ResolveResultSink(context, name, true);
    List<JSType> aliases = processExportedSymbols(context, scopes, sink);

    ResolveResult[] results = sink.getResultsAsResolveResults();
    // nothing valid found: fall back to the collected inner aliases
    if (Arrays.stream(results).noneMatch(ResolveResult::isValidResult) &&
        !aliases.isEmpty()) {
      results = resolveWithAliases(name, context, aliases);
    }

    return results;
  }

  @NotNull
  public static ResolveResult[] resolveSymbolForSpecifier(@NotNull ES6ImportExportSpecifier specifier) {

    final String name = specifier.getReferenceName();
    final ES6ImportExportDeclaration declaration = specifier.getDeclaration();

    if (name == null || declaration == null) {
      return ResolveResult.EMPTY_ARRAY;
    }

    final ES6FromClause clause = declaration.getFromClause();

    if (clause != null) {
      return resolveSymbolInModules(name, specifier, getFromClauseResolvedReferences(clause));
    }

    ResolveResultSink sink = new ResolveResultSink(specifier, name, true);
    processSpecifier(specifier, sink);
    return sink.getResultsAsResolveResults();
  }

  @NotNull
  public static List<JSType> processSpecifier(@NotNull ES6ImportExportSpecifier specifier, @NotNull ResultSink sink) {
    ES6ImportExportDeclaration declaration = specifier.getDeclaration();
    if (declaration == null) {
      return Collections.emptyList();
    }

    ES6FromClause clause = declaration.getFromClause();
    if (clause != null) {
      return processExportedSymbols(specifier, getFromClauseResolvedReferences(clause), sink);
    }

    if (specifier instanceof ES6ExportSpecifier) {
      JSElement scope = getExportScope(specifier);
      if (scope != null) {
        final QualifiedItemProcessor<?> processor = createSpecifierResolveProcessor(specifier, scope, sink);
        // The wrapper hides export specifiers and aliases from the processor, so `export { a }`
        // resolves to the local declaration of `a` and not to itself or another export clause.
        JSResolveProcessorBase delegatingProcessor = new JSResolveProcessorBase(processor.getName()) {
          @Override
          public boolean execute(@NotNull PsiElement element, @NotNull ResolveState state) {
            if (element instanceof ES6ExportSpecifier || element instanceof ES6ExportSpecifierAlias) {
              return true;
            }
            return processor.execute(element, state);
          }
        };
        JSStubBasedPsiTreeUtil.processDeclarationsInScope(scope, delegatingProcessor, false);
      }
    }

    return ContainerUtil.emptyList();
  }

  @NotNull
  private static List<JSType> processExportedSymbols(
    @NotNull PsiElement context,
    @NotNull Collection<PsiElement> scopes,
    @NotNull ResultSink sink) {
    List<JSType> innerAliases = ContainerUtil.newSmartList();

    for (PsiElement scope : scopes) {
      QualifiedItemProcessor<?> processor = createSpecifierResolveProcessor(context, scope, sink);
      JSDelegatingModuleElementsProcessor delegatingProcessor = new JSDelegatingModuleElementsProcessor(processor);
      processSpecifierForScope(delegatingProcessor, scope);

      ContainerUtil.addAllNotNull(innerAliases, delegatingProcessor.getInnerAliases());
    }
    return innerAliases;
  }

  /**
   * JSON files expose the properties of their top-level object. A variable scope is processed
   * through its type. Other JS elements go through the full export walk. Any other kind of scope
   * contributes nothing.
   */
  private static void processSpecifierForScope(@NotNull JSModuleElementsProcessor processor, PsiElement scope) {
    if (scope instanceof JsonFile) {
      processTopLevelDeclarationInJsonFile((JsonFile)scope, processor);
    }
    else if (scope instanceof JSElement) {
      if (scope instanceof JSVariable) {
        JSType possibleType = ((JSVariable)scope).getJSType();
        if (possibleType != null) {
          // The type is evaluated in the variable's own file, and the variable is passed as the
          // source of the type.
          processor.process(possibleType, new JSEvaluateContext(scope.getContainingFile()), scope);
        }
      }
      else {
        processExportDeclarationInScope(((JSElement)scope), processor);
      }
    }
  }

  /**
   * Only a top-level object exposes names: for `{"a": 1, "b": 2}` the properties a and b are
   * offered. An array or primitive top-level value gives nothing, and the loop stops as soon as
   * the processor returns false.
   */
  private static void processTopLevelDeclarationInJsonFile(@NotNull JsonFile file,
                                                           @NotNull JSModuleElementsProcessor processor) {
    JsonValue value = file.getTopLevelValue();
    if (!(value instanceof JsonObject)) return;

    JsonObject object = (JsonObject)value;
    List<JsonProperty> list = object.getPropertyList();

    for (JsonProperty property : list) {
      if (!processor.execute(property, ResolveState.initial())) return;
    }
  }

  @NotNull
  public static QualifiedItemProcessor<?> createSpecifierResolveProcessor(@NotNull PsiElement context,
                                                                          @NotNull PsiElement scope,
                                                                          @NotNull ResultSink sink) {
    QualifiedItemProcessor<?> processor = JSDialectSpecificHandlersFactory
      .forElement(scope)
      .createCompletionItemProcessor(sink, context.getContainingFile());
    processor.setLocalResolve(true);
    processor.setTypeContext(true);
    processor.setSkipImplicitDeclarations(true);
    return processor;
  }

  /**
   * Only namespace types are registered with the processor's type hierarchy; every other alias
   * type is ignored.
   */
  public static void addInnerAliases(
    @NotNull List<? extends JSType> innerAliases,
    @NotNull BaseJSSymbolProcessor processor) {
    for (JSType type : innerAliases) {
      if (type instanceof JSNamespace) {
        processor.addTypeHierarchy((JSNamespace)type);
      }
    }
  }

  @Nullable
  public static JSElement getExportScope(@NotNull PsiElement element) {
    return element instanceof PsiFile || isEmbeddedBlock(element) ? null : getNonStrictExportScope(element.getContext());
  }

  @Nullable
  public static JSElement getNonStrictExportScope(@Nullable PsiElement element) {
    if (element != null) {
      // Passing false for strict lets the starting element itself qualify as the scope.
      return (JSElement)PsiTreeUtil.findFirstContext(element, false, ES6PsiUtil::isExportScope);
    }
    return null;
  }

  /**
   * A TypeScript module, a JS file or an embedded script block each bound what an export statement
   * inside them belongs to.
   */
  public static boolean isExportScope(@Nullable PsiElement scope) {
    return scope instanceof TypeScriptModule ||
           scope instanceof JSFile ||
           isEmbeddedBlock(scope);
  }

  /**
   * Embedded blocks are JS embedded contents whose element type is in the general embedded-content
   * set.
   */
  public static boolean isEmbeddedBlock(@Nullable PsiElement scope) {
    return scope instanceof JSEmbeddedContent && JSExtendedLanguagesTokenSetProvider.EMBEDDED_CONTENTS.contains(((JSEmbeddedContent)scope).getElementType());
  }

  /**
   * Narrower than isEmbeddedBlock: only element types in the module embedded-content set count,
   * and isExternalModule treats every such block as a module.
   */
  public static boolean isEmbeddedModule(@Nullable PsiElement scope) {
    return scope instanceof JSEmbeddedContent && JSExtendedLanguagesTokenSetProvider.MODULE_EMBEDDED_CONTENTS.contains(((JSEmbeddedContent)scope).getElementType());
  }

  /**
   * Starts without an evaluation context or visited set; the recursive steps create the set when
   * they first need it.
   */
  public static boolean processExportDeclarationInScope(@NotNull JSElement scope, @NotNull JSModuleElementsProcessor processor) {
    return processExportDeclarationInScope(scope, processor, null, null);
  }

  /**
   * Feeds a scope's exports to the processor in a fixed order: CommonJS members, the type assigned
   * to `module.exports` together with modules it requires, ES6 declarations followed by `export *`
   * targets, then default assignments. The return value is true when the scope is a weakly
   * resolved file with an exports alias or without ES6 syntax, meaning the processed set may be
   * incomplete. The processor's stop signal is not returned.
   */
  public static boolean processExportDeclarationInScope(
    @NotNull JSElement scope,
    @NotNull JSModuleElementsProcessor processor,
    @Nullable JSEvaluationResultContext evaluateContext,
    @Nullable Collection<PsiElement> visited) {
    // A scope already in the visited set returns true at once; with a null set no duplicate check
    // is made.
    if ((visited != null) && (!visited.add(scope))) return true;
    ProgressManager.checkCanceled();

    boolean hasIncompleteMatch = false;

    final boolean isTypeScript = DialectDetector.isTypeScript(scope);
    // CommonJS-style resolution is always used for JavaScript. In TypeScript it is used only when
    // the evaluation context reports a guessed type.
    boolean useWeakResolve = !isTypeScript || ((evaluateContext != null) && (evaluateContext.isTypeGuessed()));

    // Skipped while a call application is on top of the context stack, as isAcceptableContext
    // decides.
    if ((scope instanceof JSFile) && useWeakResolve && isAcceptableContext(evaluateContext)) {
      // members assigned to exports / module.exports
      final JSFile fileScope = (JSFile)scope;
      // The underlying ResolveProcessor is unwrapped so that its implicit-declaration flag can be
      // switched for the namespace walk.
      ResolveProcessor resolveProcessor = processor instanceof ResolveProcessor ?
                                          (ResolveProcessor)processor :
                                          processor instanceof JSDelegatingModuleElementsProcessor ?
                                                                     ((JSDelegatingModuleElementsProcessor)processor).myDelegate :
                                          null;
      boolean processingFromIndices = false;
      if (resolveProcessor != null) {
        processingFromIndices = resolveProcessor.isProcessingFromIndices();
        // Implicit declarations are skipped during the walk. Afterwards the flag is set to the
        // processor's processing-from-indices state, which was saved beforehand.
        resolveProcessor.setSkipImplicitDeclarations(true);
      }

      Processor<JSPsiElementBase> namespaceMembersProcessor = (element) -> {
        // When the processor has no name it is collecting every symbol, so private or
        // private-looking members are left out. A named lookup still reaches them.
        if (resolveProcessor != null && resolveProcessor.getName() == null &&
            (element.getAccessType() == JSAttributeList.AccessType.PRIVATE || JSVisibilityUtil.seemsToBePrivateSymbol(element.getName()))) {
          return true;
        }
        return processor.execute(element, ResolveState.initial());
      };
      // Members assigned through both the `exports` and the `module.exports` spellings are
      // collected.
      JSClassResolver.getInstance().processNamespaceMembers("exports", fileScope, true, namespaceMembersProcessor);
      JSClassResolver.getInstance().processNamespaceMembers("module.exports", fileScope, true, namespaceMembersProcessor);

      if (resolveProcessor != null) {
        resolveProcessor.setSkipImplicitDeclarations(processingFromIndices);
      }
    }

    if ((scope instanceof JSFile) && useWeakResolve) {
      // type assigned to module.exports, following modules re-exported through require()
      JSType exportsInnerAlias = ((JSFile)scope).getExportsInnerAlias();
      if (exportsInnerAlias != null) {
        // A new set is assigned back to visited, so the later `export *` processing in this call
        // shares it with the require() recursion.
        final Collection<PsiElement> visitedForTypes = visited == null ? (visited = new HashSet<>()) : visited;

        // Each component of the expanded type is examined, for example each member of a union. A
        // component produced by `require('./b')` makes ./b be processed recursively with the same
        // processor and the applied context.
        JSApplyContextUtil.applyTypeToContext(exportsInnerAlias, evaluateContext, (newType, newContext) -> JSTypeUtils.processExpandedType(
          (typeComponent) -> {
            if (typeComponent instanceof JSRequireCallExpressionType) {
              String referencedModule = ((JSRequireCallExpressionType)typeComponent).getReferencedModule();
              final Collection<PsiElement> reexportedModules =
                JSFileReferencesUtil.resolveModuleReference((JSFile)scope, referencedModule);

              for (PsiElement reexportedModule : reexportedModules) {
                if (!(reexportedModule instanceof JSElement)) continue;

                processExportDeclarationInScope((JSElement)reexportedModule, processor, newContext, visitedForTypes);
              }
            }

            return true;
          },
          newType
        ));

        // The caller's evaluation context is reused when it exists; otherwise a fresh context is
        // rooted at the file.
        JSEvaluateContext context = (evaluateContext != null)
                                    ? JSEvaluateContext.fromEvaluationResultContext(evaluateContext)
                                    : new JSEvaluateContext((PsiFile)scope);
        // The whole alias type goes to the processor; a JSDelegatingModuleElementsProcessor also
        // records it as an inner alias.
        processor.process(exportsInnerAlias, context, scope);
      }

      hasIncompleteMatch = (exportsInnerAlias != null) || !(((JSFile)scope).hasES6Syntax());
    }

    // A processor that already filters exported elements is not wrapped a second time.
    final ES6ExportedElementsProcessor exportedElementsProcessor =
      (processor instanceof ES6ExportedElementsProcessor) ? (ES6ExportedElementsProcessor)processor :
                                          new ES6ExportedElementsProcessor(processor);

    // Every TypeScript scope counts as an ES6 module; in JavaScript only a file that uses ES6
    // syntax does.
    final boolean isES6Module = isTypeScript ||
                     (scope instanceof TypeScriptModule ||
                     (scope instanceof JSFile && ((JSFile)scope).hasES6Syntax()));
    if (isES6Module && isAcceptableContext(evaluateContext)) {
      // Process declarations
      boolean result = JSStubBasedPsiTreeUtil.processDeclarationsInScope(scope, exportedElementsProcessor, false);
      // processDeclarationsInScope returns false when the processor stopped, so `export *` targets
      // are visited only when the walk ran to completion.
      if (result) {
        // Process "export *" declarations
        processExportAllDeclarations(scope, processor, visited);
      }

      // Only actual `export default` assignments are passed on here; specifier-based defaults have
      // already been seen in the declaration walk.
      Collection<JSElement> defaults = findDefaultExports(scope);
      for (JSElement defaultExport : defaults) {
        if (defaultExport instanceof ES6ExportDefaultAssignment) {
          processor.execute(defaultExport, ResolveState.initial());
        }
      }
    }

    return hasIncompleteMatch;
  }

  /**
   * With no context or an empty stack of elements to apply, any processing is allowed. A call
   * application on top of the stack blocks the export walk.
   */
  private static boolean isAcceptableContext(@Nullable final JSEvaluationResultContext evaluateContext) {
    if ((evaluateContext == null) || (evaluateContext.isJSElementsToApplyEmpty())) return true;

    final JSApplyContextElement topElementToApply = evaluateContext.peekJSElementToApply();
    return !(topElementToApply instanceof JSApplyCallElement);
  }

  /**
   * @deprecated use {@link JSFileReferencesUtil#createImportExportFromClauseReferences(PsiElement, int, String, PsiReferenceProvider)} instead.
   */
  @Deprecated
  @SuppressWarnings("DeprecatedIsStillUsed")
  public static PsiReference[] createImportExportFromClauseReferences(@NotNull PsiElement host,
                                                                      int offsetInHost,
                                                                      @NotNull String text,
                                                                      @Nullable PsiReferenceProvider provider) {
    // Pure delegation with unchanged arguments.
    return JSFileReferencesUtil.createImportExportFromClauseReferences(host, offsetInHost, text, provider);
  }


  /**
   * Only attribute-list owners can carry `export`, and class or interface members, parameters,
   * object properties, fields and TypeScript types are excluded even though some of them own
   * attribute lists.
   */
  public static boolean isElementCanBeExported(@NotNull final PsiElement element) {
    return element instanceof JSAttributeListOwner &&
           !(element instanceof TypeScriptTypeMember) &&
           !(element instanceof JSParameter) &&
           !(element instanceof JSProperty) &&
           !(element instanceof JSField) &&
           !(element instanceof TypeScriptType);
  }

  @Contract("null->false")
  public static boolean isExternalModule(@Nullable PsiElement element) {
    if (element instanceof JSFile) {
      return ((JSFile)element).getModuleStatus() == JSFile.ModuleStatus.ES6;
    }
    else if (isEmbeddedModule(element)) {
      return true;
    }
    return (element instanceof TypeScriptModule && !((TypeScriptModule)element).isInternal());
  }

  @Nullable
  public static PsiElement findExternalModule(@NotNull PsiElement context) {
    return findExternalModule(context, true);
  }

  @Nullable
  public static PsiElement findExternalModule(@NotNull PsiElement context, boolean strict) {
    if (!strict && isExternalModule(context)) {
      return context;
    }

    PsiElement container = getExportScope(context);
    while (container != null) {
      if (isExternalModule(container)) {
        return container;
      }
      else {
        if (container instanceof PsiFile) {
          return null;
        }
      }
      // getExportScope of a file is null, so the loop cannot climb past a file.
      container = getExportScope(container);
    }
    return null;
  }

  @NotNull
  private static ResolveResult[] resolveWithAliases(@NotNull String name,
                                                    @NotNull PsiElement context,
                                                    @NotNull List<JSType> innerAliases) {
    // don't use this fallback logic in TypeScript
    if (DialectDetector.isTypeScript(context)) {
      return ResolveResult.EMPTY_ARRAY;
    }

    if (innerAliases.isEmpty()) {
      return ResolveResult.EMPTY_ARRAY;
    }

    final WalkUpResolveProcessor processor = new WalkUpResolveProcessor(name, context.getContainingFile(), context);
    addInnerAliases(innerAliases, processor);
    processor.setAddOnlyCompleteMatches();

    JSIndexBasedResolveUtil.processAllSymbols(processor);
    return processor.getResults();
  }

  @Nullable
  public static ES6ImportCall getImportCallIfContinuationParameter(@NotNull JSParameterListElement parameterItem) {
    JSFunctionExpression functionExpression = ObjectUtils.tryCast(parameterItem.getDeclaringFunction(), JSFunctionExpression.class);
    if (functionExpression == null) {
      return null;
    }
    PsiElement parent = JSUtils.getParentSkipParentheses(functionExpression);
    JSArgumentList argumentList = ObjectUtils.tryCast(parent, JSArgumentList.class);
    if (argumentList == null) {
      return null;
    }
    JSCallExpression callExpression = ObjectUtils.tryCast(argumentList.getParent(), JSCallExpression.class);
    if (callExpression == null) {
      return null;
    }
    JSReferenceExpression methodExpression = ObjectUtils.tryCast(callExpression.getMethodExpression(), JSReferenceExpression.class);
    if (methodExpression == null) {
      return null;
    }
    JSExpression qualifier = JSUtils.unparenthesize(methodExpression.getQualifier());
    return qualifier instanceof ES6ImportCall && StringUtil.equals(methodExpression.getReferenceName(), "then") ? (ES6ImportCall)qualifier : null;
  }

  @Nullable
  public static ES6Decorator findDecoratorByName(@NotNull JSAttributeListOwner owner, String... names) {
    final JSAttributeList attributeList = owner.getAttributeList();
    final ES6Decorator[] decorators = attributeList != null ? attributeList.getDecorators() : ES6Decorator.EMPTY_ARRAY;

    return ContainerUtil.find(decorators, decorator -> {
      JSExpression expr = decorator.getExpression();
      if (expr instanceof JSCallExpression) {
        expr = ((JSCallExpression)expr).getMethodExpression();
      }

      JSReferenceExpression referenceExpression = ObjectUtils.tryCast(expr, JSReferenceExpression.class);
      return referenceExpression != null && JSSymbolUtil.isAccurateReferenceExpressionName(referenceExpression, names);
    });
  }

  @Nullable
  public static PsiElement computeFromFileForImportExport(@Nullable PsiElement element) {
    ES6ImportExportDeclaration importDeclaration =
      PsiTreeUtil.getContextOfType(element, ES6ImportExportDeclaration.class);
    if (importDeclaration == null) return null;
    ES6FromClause fromClause = importDeclaration.getFromClause();
    if (fromClause == null) {
      return element instanceof ES6ExportSpecifier ? element.getContainingFile() : null;
    }

    Collection<PsiElement> elements = fromClause.resolveReferencedElements();
    if (elements.size() != 1) return null;

    return elements.iterator().next();
  }

  @Nullable
  public static PsiElement getExportDefaultElement(PsiElement element) {
    PsiElement exportElement = null;
    if (element instanceof ES6ExportDefaultAssignment || isDefaultExportThroughSpecifier(element)) {
      exportElement = element;
    } else {
      PsiElement parent = element.getContext();
      if (parent instanceof ES6ExportDefaultAssignment) {
        exportElement = parent;
      }
    }
    return exportElement;
  }

  private static boolean isDefaultExportThroughSpecifier(PsiElement element) {
    // The first branch matches a specifier whose declared name is "default"; the second matches
    // the alias in `export { foo as default }`.
    return element instanceof ES6ExportSpecifier && DEFAULT_NAME.equals(((ES6ExportSpecifier)element).getDeclaredName()) ||
           element instanceof ES6ExportSpecifierAlias && DEFAULT_NAME.equals(((ES6ExportSpecifierAlias)element).getName());
  }

  public static boolean isLocalClass(@NotNull final JSClass jsClass) {
    // A class counts as local unless it is the default export or has an explicitly declared
    // namespace.
    return !jsClass.isExportedWithDefault() && !jsClass.isNamespaceExplicitlyDeclared();
  }

  /**
   * Rebuilds a destructuring pattern as text. For example, `{a = 1, b: [c, , ...d], ...e}` becomes
   * "{a = 1, b: [c, , ...d], ...e}" when initializers are included and "{a, b: [c, , ...d], ...e}"
   * when they are not. Any container that is not an object pattern is treated as an array pattern.
   */
  public static void buildSignatureForDestructuringContainer(@NotNull JSDestructuringContainer target,
                                                             @NotNull StringBuilder builder,
                                                             boolean withInitializer) {
    if (target instanceof JSDestructuringObject) {
      builder.append('{');
      JSDestructuringProperty[] properties = ((JSDestructuringObject)target).getProperties();

      boolean isFirst = true;
      for (JSDestructuringProperty property : properties) {
        if (!isFirst) {
          builder.append(", ");
        }
        isFirst = false;
        // Rest properties print "..." and shorthand properties print no key; every other property
        // prints "key: " before its target.
        if (property.isRest()) {
          builder.append("...");
        }
        else if (!(property instanceof JSDestructuringShorthandedProperty)) {
          builder.append(property.getName()).append(": ");
        }

        JSInitializerOwner element = property.getDestructuringElement();
        if (element != null) {
          buildSignatureForInitializerOwner(element, builder, withInitializer);
        }
      }

      builder.append('}');
    }
    else {
      builder.append('[');

      boolean isFirst = true;
      for (JSInitializerOwner element : ((JSDestructuringArray)target).getElements()) {
        if (!isFirst) {
          builder.append(", ");
        }
        isFirst = false;
        // A hole adds only its separator, so `[, b]` is rebuilt as "[, b]".
        if (element != null) {
          buildSignatureForInitializerOwner(element, builder, withInitializer);
        }
      }

      JSDestructuringArrayRestElement restElement = ((JSDestructuringArray)target).getRestElement();
      if (restElement != null) {
        // The comma is needed only when earlier elements were written, so `[...r]` gives "[...r]".
        if (!isFirst) {
          builder.append(", ");
        }
        builder.append("...");
        JSVariable variable = restElement.getVariable();

        if (variable != null) {
          buildSignatureForInitializerOwner(variable, builder, withInitializer);
        }
      }

      builder.append(']');
    }
  }

  /**
   * A variable prints its name, plus " = text" when initializers are wanted and its initializer is
   * a literal or a reference. A nested destructuring element recurses into its container. Other
   * kinds print nothing.
   */
  private static void buildSignatureForInitializerOwner(@NotNull JSInitializerOwner initializerOwner,
                                                        @NotNull StringBuilder builder,
                                                        boolean withInitializer) {
    if (initializerOwner instanceof JSVariable) {
      builder.append(initializerOwner.getName());

      String initializer = ((JSVariable)initializerOwner).getLiteralOrReferenceInitializerText();
      if (withInitializer && initializer != null) {
        builder.append(" = ").append(initializer);
      }
    }
    else if (initializerOwner instanceof JSDestructuringElement) {
      JSDestructuringContainer target = ((JSDestructuringElement)initializerOwner).getTarget();
      if (target != null) {
        buildSignatureForDestructuringContainer(target, builder, withInitializer);
      }
    }
  }

  @Nullable
  public static String getInitializerReference(@NotNull JSExportAssignment exportAssignment) {
    JSExpression initializer = JSUtils.unparenthesize(exportAssignment.getExpression());
    return (initializer instanceof JSReferenceExpression && ((JSReferenceExpression)initializer).getQualifier() == null)
           ? ((JSReferenceExpression)initializer).getReferenceName()
           : null;
  }

  @NotNull
  public static JSQualifiedNameResolver createResolver(@NotNull PsiElement context) {
    return DialectDetector.isTypeScript(context) ?
           new TypeScriptQualifiedNameResolver(context, true) :
           new ES6QualifiedNameResolver(context, true);
  }

  @NotNull
  public static Collection<PsiElement> expandElements(@NotNull PsiElement context, @NotNull Collection<? extends PsiElement> elements) {
    return createResolver(context).expandElements(elements);
  }

  /**
   * Fields and methods can be of kind "[Symbol.iterator]" in ES6
   */
  public static boolean checkNamesEquivalent(@NotNull JSElement first, @NotNull JSElement second) {
    // Computed names are compared only when both plain names are null and both elements own
    // computed names, by their reference-name text such as `Symbol.iterator`. If either computed
    // name is missing the result is false. Otherwise plain names are compared, so two nameless
    // elements without computed names count as equal.
    String nameOne = first.getName();
    String nameTwo = second.getName();

    if (nameOne == null && nameTwo == null && first instanceof JSComputedPropertyNameOwner && second instanceof JSComputedPropertyNameOwner) {
      ES6ComputedName computedOne = ((JSComputedPropertyNameOwner)first).getComputedPropertyName();
      ES6ComputedName computedTwo = ((JSComputedPropertyNameOwner)second).getComputedPropertyName();
      if (computedOne != null && computedTwo != null) {
        return Objects.equals(computedOne.getExpressionAsReferenceName(), computedTwo.getExpressionAsReferenceName());
      }
      else {
        return false;
      }
    }

    return Objects.equals(nameOne, nameTwo);
  }

  @Contract("null -> null")
  public static JSClass getES6ConstructorClass(@Nullable PsiElement element) {
    if (!(element instanceof JSFunction)) {
      return null;
    }

    if (JSResolveUtil.isConstructorFunction(element)) {
      if ("constructor".equals(((JSFunction)element).getName())) {
        return JSUtils.getMemberContainingClass(element);
      }
    }
    return null;
  }

  /**
   * Filters the declarations of a module scope down to what the module exports. Re-exporting
   * specifiers are resolved and their targets forwarded. Local specifiers are skipped. Exported
   * declarations are forwarded, and non-exported ones are reported as candidates with a reason
   * when the delegate accepts candidates.
   */
  public static class ES6ExportedElementsProcessor extends JSResolveProcessorBase {
    @NotNull
    private final PsiScopeProcessor myDelegate;

    public ES6ExportedElementsProcessor(@NotNull PsiScopeProcessor delegateProcessor) {
      // The name filter comes from the delegate when it is a JS resolve processor; otherwise it is
      // null and no name filter is applied.
      super(delegateProcessor instanceof JSResolveProcessor ? ((JSResolveProcessor)delegateProcessor).getName() : null);
      myDelegate = delegateProcessor;
    }

    @Override
    public boolean execute(@NotNull PsiElement element, @NotNull ResolveState state) {
      if (element instanceof ES6ExportSpecifier) {
        ES6ImportExportDeclaration declaration = ((ES6ExportSpecifier)element).getDeclaration();
        if (declaration != null && declaration.getFromClause() == null) { // local export without a from clause is skipped
          return true;
        }
        // Each valid target is forwarded, and a false from the delegate stops the whole walk.
        ResolveResult[] results = ((ES6ExportSpecifier)element).multiResolve(false);
        for (ResolveResult result : results) {
          if (result.isValidResult()) {
            PsiElement resultElement = result.getElement();
            if (resultElement != null && !myDelegate.execute(resultElement, state)) {
              return false;
            }
          }
        }
      }
      else if (ES6ImportHandler.isExported(element)) {
        return myDelegate.execute(element, state);
      }
      else if (myDelegate instanceof JSCandidateResultProcessor) {
        // The key tells a default-only export apart from a symbol that is not exported at all.
        String key = (element instanceof JSPsiElementBase && ((JSPsiElementBase)element).isExportedWithDefault())
                     ? "javascript.element.default.instead.named"
                     : "javascript.element.need.to.be.exported";
        ((JSCandidateResultProcessor)myDelegate).executeCandidateResult(element, key);
      }
      // Non-exported elements never stop the walk.
      return true;
    }
  }

  /**
   * Forwards every call to the wrapped qualified-item processor and also keeps each type passed to
   * process(), so processExportedSymbols can use those types for the alias fallback in
   * resolveWithAliases.
   */
  public static class JSDelegatingModuleElementsProcessor extends JSQualifiedItemProcessorBase implements JSModuleElementsProcessor {
    @NotNull
    private final List<JSType> myInnerAliases = new SmartList<>();
    @NotNull
    private final QualifiedItemProcessor<?> myDelegate;

    @NotNull
    public List<JSType> getInnerAliases() {
      return myInnerAliases;
    }

    public JSDelegatingModuleElementsProcessor(@NotNull QualifiedItemProcessor<?> delegate) {
      super();
      myDelegate = delegate;
    }

    @Override
    public boolean execute(@NotNull PsiElement element, @NotNull ResolveState state) {
      return myDelegate.execute(element, state);
    }

    @Override
    @Nullable
    public String getName() {
      return myDelegate.getName();
    }

    @Override
    public void process(@NotNull JSType type, @NotNull JSEvaluateContext evaluateContext, PsiElement source) {
      myDelegate.process(type, evaluateContext, source);
      // The type is recorded after the delegate has processed it; the list is never cleared.
      myInnerAliases.add(type);
    }

    @Override
    public void executeCandidateResult(PsiElement symbol, String reason) {
      myDelegate.executeCandidateResult(symbol, reason);
    }
  }
}
