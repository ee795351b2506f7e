/*
 * Resolves dotted qualified names such as a.b.c to PSI elements. The first component is looked up
 * as a top-level name: the import("...") and module: forms have their own lookups, and any other
 * name goes to the subclass's walk-up lookup. Each later component is then looked up inside the
 * elements found for the previous one. The candidates from every step pass through expandElements,
 * which follows TypeScript and ES6 imports, export assignments, global module exports and proxies
 * to their targets. Cycles are cut by RecursionManager and a per-chain visited set. Subclasses
 * supply the top-level lookups and nested resolvers, and can restrict results to types or
 * post-process them.
 */
package com.intellij.lang.javascript.psi.resolve;

import com.intellij.codeInsight.completion.CompletionUtilCoreImpl;
import com.intellij.lang.ecmascript6.psi.ES6ExportDefaultAssignment;
import com.intellij.lang.ecmascript6.psi.ES6ExportSpecifier;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportSpecifier;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportSpecifierAlias;
import com.intellij.lang.ecmascript6.psi.ES6ImportedBinding;
import com.intellij.lang.ecmascript6.psi.JSExportAssignment;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.ecmascript6.resolve.JSFileReferencesUtil;
import com.intellij.lang.ecmascript6.resolve.JSModuleElementsProcessor;
import com.intellij.lang.javascript.JSStringUtil;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.ecmascript6.TypeScriptModuleDeclarationsProcessor;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSField;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnum;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptExportAssignment;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptGlobalModuleExportDeclaration;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptImportStatement;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptObjectType;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.resolve.processors.JSModuleElementsResolveProcessor;
import com.intellij.lang.javascript.psi.stubs.TypeScriptProxyImplicitElementWithBackingItem;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.lang.typescript.psi.TypeScriptEntityName;
import com.intellij.lang.typescript.psi.TypeScriptExternalModuleReference;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.util.RecursionManager;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.ResolveState;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.util.AstLoadingFilter;
import com.intellij.util.containers.ContainerUtil;

import gnu.trove.THashSet;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Resolver for element with qualified name.
 * e.g. a.b.c
 */
public abstract class JSQualifiedNameResolver {

  /**
   * Element where resolution starts; its containing file anchors import("...") lookups and module
   * resolution for import types.
   */
  @NotNull
  protected final PsiElement myContext;

  /**
   * When true, variables expand to their meaningful element and non-export scopes are searched via
   * processDeclarationsForScope; when false, local lookup finds names only in enums and export
   * scopes.
   */
  protected final boolean myAcceptableObjectScope;

  public JSQualifiedNameResolver(@NotNull PsiElement context, boolean acceptObjectScopes) {
    myContext = context;
    myAcceptableObjectScope = acceptObjectScopes;
  }

  /**
   * Used when an export assignment names its initializer by reference, so that name is resolved
   * starting from the export assignment rather than from myContext.
   */
  @NotNull
  protected abstract JSQualifiedNameResolver createNestedResolver(@NotNull PsiElement context);

  /**
   * Qualified name is splitted by components by dots (like a.b.c),
   * first component is treated as top level component (goes directly through file or module elements).
   * Second and further elements are treated as possible child elements for elements obtained by previous components.
   *
   * @param name composed qualified name
   * @return elements with provided qualified name
   */
  @NotNull
  public final Collection<PsiElement> resolveQualifiedName(@NotNull String name) {
    JSQualifiedNameImpl parsedName = JSQualifiedNameImpl.fromQualifiedName(name);
    List<String> components = parsedName.toComponents();
    if (components.isEmpty()) return ContainerUtil.emptyList();

    String topComp = ContainerUtil.getFirstItem(components);
    if (topComp == null) return ContainerUtil.emptyList();

    // hasQualifier for the top-level lookup is true only when more components follow; for "a.b"
    // the components are [a, b], so "a" is looked up with hasQualifier true.
    final boolean topIsUnqualifiedReference = components.size() == 1;
    Collection<PsiElement> currentElements = getExpandedTopLevelElements(topComp, !topIsUnqualifiedReference);

    if (topIsUnqualifiedReference) {
      // An unqualified name skips the component loop and returns the expanded top-level matches.
      return postProcessResults(currentElements);
    }

    List<String> locals = components.subList(1, components.size());
    for (int i = 0; i < locals.size(); i++) {
      // Lets long chains of lookups be interrupted by a cancelled operation.
      ProgressManager.checkCanceled();

      String pathComp = locals.get(i);

      // Every component except the last is a qualifier; for "a.b.c" the locals are [b, c], so b
      // gets true and c gets false.
      boolean isQualifier = locals.size() - 1 != i;
      currentElements = getExpandedLocalElements(pathComp, currentElements, isQualifier);

      // Once a component matches nothing, later components cannot match either, so the loop stops
      // with an empty result.
      if (currentElements.isEmpty()) {
        return ContainerUtil.emptyList();
      }
    }

    return postProcessResults(currentElements);
  }

  /**
   * Post-process resolved elements before return from {@linkplain #resolveQualifiedName(String)}.
   * Do nothing by default.
   *
   *
   * @param elements results from {@linkplain #resolveQualifiedName(String)}
   * @return post-processed results
   */
  @NotNull
  public Collection<PsiElement> postProcessResults(@NotNull Collection<PsiElement> elements) {
    // Hook for subclasses; it runs on both the unqualified and the qualified return paths.
    return elements;
  }

  /**
   * Returns top level elements by provided name
   *
   * @param name component name
   * @return candidate elements
   */
  @NotNull
  public final Collection<PsiElement> getTopLevelElements(@NotNull String name, boolean hasQualifier) {
    // The import( check runs before the module: check, and both run before the general walk-up
    // lookup.
    if (name.startsWith("import(")) {
      return getTopLevelForImportType(name);
    }
    if (name.startsWith("module:")) {
      return getTopLevelForModulePrefix(name);
    }
    return getTopLevelElementsWalkUp(name, hasQualifier);
  }

  @NotNull
  protected abstract Collection<PsiElement> getTopLevelForModulePrefix(@NotNull String name);

  @NotNull
  protected abstract Collection<PsiElement> getTopLevelElementsWalkUp(@NotNull String name, boolean hasQualifier);

  @NotNull
  private Collection<PsiElement> getExpandedTopLevelElements(String name, boolean hasQualifier) {
    return expandElements(getTopLevelElements(name, hasQualifier));
  }

  /**
   * When true, expandElements keeps only named type definitions or type containers, and
   * export-scope lookups pass the flag to TypeScriptModuleDeclarationsProcessor.
   */
  protected boolean isStrictTypeContext() {
    return false;
  }

  /**
   * Get elements from provided scope by name
   *
   * @param name refenrence name
   * @param scopeElements search scopes
   * @param hasQualifier marker of non-last reference element
   * @return candidate elements
   */
  @NotNull
  public final Collection<PsiElement> getExpandedLocalElements(
    @NotNull String name, @NotNull Collection<? extends PsiElement> scopeElements, boolean hasQualifier) {
    return expandElements(getLocalElements(name, scopeElements, hasQualifier));
  }

  @NotNull
  public final Collection<PsiElement> getLocalElements(
    @NotNull String name, @NotNull Collection<? extends PsiElement> scopeElements, boolean hasQualifier) {
    // Matches from all scopes are concatenated and may contain duplicates here; the expanding
    // caller removes them afterwards.
    List<PsiElement> results = ContainerUtil.newSmartList();
    for (PsiElement elem : scopeElements) {
      Collection<? extends PsiElement> found = getLocalElements(name, elem, hasQualifier);
      results.addAll(found);
    }

    return results;
  }

  @NotNull
  public final Collection<PsiElement> expandElements(@NotNull Collection<? extends PsiElement> rawTopLevelElements) {
    // The first distinct avoids expanding one element twice; the second removes duplicates when
    // two imports lead to the same target. The type filter runs after expansion, so an import is
    // judged by what it points to.
    return rawTopLevelElements.stream().distinct()
      .map(this::expandElement)
      .flatMap(Collection::stream)
      .filter(el -> !isStrictTypeContext() || isStrictTypeContextElement(el))
      .distinct()
      .collect(Collectors.toList());
  }

  private static boolean isStrictTypeContextElement(@NotNull PsiElement el) {
    return TypeScriptPsiUtil.isNamedTypeContainerDefinition(el) || TypeScriptPsiUtil.isNamedTypeDefinition(el);
  }

  @NotNull
  public final Collection<PsiElement> expandElement(@NotNull PsiElement element) {
    ProgressManager.checkCanceled();
    // The element is the recursion key; a nested request for the same element makes
    // doPreventingRecursion return null, which becomes an empty list, so a cyclic re-export yields
    // nothing instead of recursing forever.
    Collection<PsiElement> results = RecursionManager.doPreventingRecursion(element, false, () -> {
      if (element instanceof TypeScriptImportStatement) {
        final TypeScriptExternalModuleReference reference = ((TypeScriptImportStatement)element).getExternalModuleReference();
        final TypeScriptEntityName entityName = ((TypeScriptImportStatement)element).getInternalModuleReference();
        // An external module reference (the require form) takes precedence over an internal entity
        // name.
        if (reference != null) {
          Collection<PsiElement> elements = reference.multiResolve();
          // Modules that use an export assignment are replaced by what they export.
          return processExternalModules(elements);
        }
        else if (entityName != null) {
          Collection<PsiElement> entityResults = JSResolveResult.toElements(entityName.multiResolve(false));
          Collection<PsiElement> elements = processWithResolveImportReferences(entityResults, new HashSet<>());
          // If the entity name resolves to nothing, the import statement itself is returned below.
          if (!elements.isEmpty()) {
            return elements;
          }
        }
      }
      else if (isImport(element)) {
        Collection<PsiElement> elements = resolveImport(element, new HashSet<>());
        // An import that resolves to nothing falls back to the import element itself.
        if (!elements.isEmpty()) {
          return elements;
        }
      }
      else if (element instanceof TypeScriptGlobalModuleExportDeclaration) {
        return processExternalModules(((TypeScriptGlobalModuleExportDeclaration)element).getModules());
      }
      else {
        // Only in object-scope mode is a variable replaced by its meaningful element, so the next
        // component is searched inside what the variable holds.
        if (myAcceptableObjectScope && element instanceof JSVariable) {
          return Collections.singletonList(JSStubBasedPsiTreeUtil.calculateMeaningfulElement(element));
        }
        else if (element instanceof TypeScriptProxyImplicitElementWithBackingItem) {
          return Collections.singletonList(((TypeScriptProxyImplicitElementWithBackingItem)element).getBackingElement());
        }
      }
      // Any other element, or any import that resolved to nothing, expands to itself.
      return Collections.singletonList(element);
    });
    return results == null ? ContainerUtil.emptyList() : results;
  }

  @NotNull
  private Collection<PsiElement> processWithResolveImportReferences(
    @NotNull Collection<? extends PsiElement> results, @Nullable Set<PsiElement> resolved) {
    if (results.isEmpty()) {
      return ContainerUtil.emptyList();
    }
    else {
      List<PsiElement> importResults = ContainerUtil.newSmartList();
      // Non-import elements pass through unchanged, and imports are resolved recursively with the
      // same visited set, so a chain of re-exports is followed to its end.
      for (PsiElement el : results) {
        if (isImport(el)) {
          Collection<PsiElement> imports = resolveImport(el, resolved);
          importResults.addAll(imports);
        }
        else {
          importResults.add(el);
        }
      }
      return importResults;
    }
  }

  private static boolean isImport(@Nullable PsiElement el) {
    return el instanceof ES6ImportExportSpecifier ||
           el instanceof ES6ImportedBinding ||
           el instanceof TypeScriptImportStatement ||
           el instanceof ES6ImportExportSpecifierAlias ||
           el instanceof JSExportAssignment; // It is for import = syntax
  }

  @NotNull
  private Collection<PsiElement> processExternalModules(@NotNull Collection<PsiElement> elements) {
    // An empty input returns an empty list without looping.
    if (elements.isEmpty()) {
      return ContainerUtil.emptyList();
    }
    List<PsiElement> importElements = ContainerUtil.newSmartList();
    for (PsiElement el : elements) {
      // A top-level container with an export assignment is replaced by what the assignment
      // exports; any other module element is kept as is.
      if (TypeScriptPsiUtil.isTopLevelContainer(el)) {
        TypeScriptExportAssignment exportAssignment = TypeScriptPsiUtil.findExportAssignment(el);
        if (exportAssignment != null) {
          // Each module starts with a fresh visited set.
          importElements.addAll(processAssignExpression(exportAssignment, new THashSet<>()));
          continue;
        }
      }
      importElements.add(el);
    }
    return importElements;
  }

  @NotNull
  private Collection<PsiElement> processAssignExpression(@NotNull JSExportAssignment exportAssignment, @Nullable Set<PsiElement> resolved) {
    String internalReference = exportAssignment.getInitializerReference();
    // When the assignment exposes its initializer as a reference string, it is resolved as a
    // qualified name by a nested resolver anchored at the assignment, and any imports found are
    // followed.
    if (internalReference != null) {
      final JSQualifiedNameResolver resolver = createNestedResolver(exportAssignment);
      return processWithResolveImportReferences(resolver.resolveQualifiedName(internalReference), resolved);
    }
    JSElement currentExportElement = exportAssignment.getStubSafeElement();
    // The stub-based element is tried first; only when it is null is the AST of the containing
    // file loaded to read the expression.
    currentExportElement = currentExportElement == null
                           ? AstLoadingFilter.forceAllowTreeLoading(
                             exportAssignment.getContainingFile(), () -> exportAssignment.getExpression()) : currentExportElement;
    // Classes, function expressions and object types are exported values in their own right and
    // are returned directly.
    if (currentExportElement instanceof JSClass
        || currentExportElement instanceof JSFunctionExpression
        || currentExportElement instanceof TypeScriptObjectType) {
      return Collections.singletonList(currentExportElement);
    }
    else if (currentExportElement instanceof JSReferenceExpression) {
      // A reference expression is resolved and imports among its targets are followed; null is
      // passed as the visited set, so resolveImport skips its duplicate check along this chain.
      return processWithResolveImportReferences(JSResolveResult.toElements(((JSReferenceExpression)currentExportElement).multiResolve(false)), null);
    }
    return ContainerUtil.emptyList();
  }

  @NotNull
  protected final Collection<PsiElement> resolveImport(@NotNull PsiElement element, @Nullable Set<PsiElement> resolved) {
    // With a visited set, an element already seen returns empty, which breaks import cycles; with
    // null the check is skipped.
    if (resolved != null && !resolved.add(element)) return ContainerUtil.emptyList();

    if (element instanceof TypeScriptImportStatement) {
      return processWithResolveImportReferences(((TypeScriptImportStatement)element).findReferencedElements(), resolved);
    }
    else if (element instanceof ES6ImportExportSpecifier) {
      // Specifiers are resolved through any alias chain before imports among the targets are
      // followed.
      Collection<PsiElement> directResolve = JSResolveResult.toElements(((ES6ImportExportSpecifier)element).resolveOverAliases());
      return processWithResolveImportReferences(directResolve, resolved);
    }
    else if (element instanceof ES6ImportedBinding) {
      return processWithResolveImportReferences(((ES6ImportedBinding)element).findReferencedElements(), resolved);
    }
    else if (element instanceof ES6ImportExportSpecifierAlias) {
      // An alias is resolved through its specifier; when there is none, execution falls to the end
      // and the alias itself is returned.
      final ES6ImportExportSpecifier resolver = ((ES6ImportExportSpecifierAlias)element).findSpecifierElement();
      if (resolver != null) {
        Collection<PsiElement> directResolve = JSResolveResult.toElements(resolver.resolveOverAliases());
        return processWithResolveImportReferences(directResolve, resolved);
      }
    }
    else if (element instanceof JSExportAssignment) {
      return processAssignExpression((JSExportAssignment)element, resolved);
    }
    // Elements not handled above, including an alias without a specifier, resolve to themselves.
    return Collections.singletonList(element);
  }

  /**
   * Get local elements with provided name in provided scope
   *
   * @param name local element name
   * @param scopeElement local element scope
   * @param hasQualifier marker of non-last reference element
   * @return local elements with provided name in provided scope
   */
  @NotNull
  protected final Collection<? extends PsiElement> getLocalElements(
    @NotNull String name, @NotNull PsiElement scopeElement, boolean hasQualifier) {
    // Enums are searched only by field name, and the first matching field is returned;
    // hasQualifier is ignored here.
    if (scopeElement instanceof TypeScriptEnum) {
      for (final JSField field : ((TypeScriptEnum)scopeElement).getFields()) {
        if (name.equals(field.getName())) {
          return Collections.singleton(field);
        }
      }
      return ContainerUtil.emptyList();
    }

    if (ES6PsiUtil.isExportScope(scopeElement)) {
      final TypeScriptModuleDeclarationsProcessor processor = new TypeScriptModuleDeclarationsProcessor(name, isStrictTypeContext(), true);
      // Imports are processed only for the last component (hasQualifier false); intermediate
      // components see declarations without following export-all statements.
      processES6DeclarationsInScope((JSElement)scopeElement, processor, !hasQualifier);
      return processor.getResults();
    }
    else if (myAcceptableObjectScope) {
      // Static members are requested, since a qualified access such as A.b reads b from A itself.
      ResolveResult[] resolveResults = processDeclarationsForScope(name, scopeElement, true);
      return JSResolveResult.toElements(resolveResults);
    }

    return ContainerUtil.emptyList();
  }

  /**
   * Process all declaration in provided body that visible from provided context
   *
   * @param name name to process
   * @param parentBody body parent element to process declarations for
   * @param processStatics flag of necessity of static members obtaining
   * @return JS resolve results
   */
  @NotNull
  public static ResolveResult[] processDeclarationsForScope(
    @NotNull final String name,
    @NotNull final PsiElement parentBody,
    final boolean processStatics) {
    final ResolveResultSink resultSink = new ResolveResultSink(parentBody, name, true);
    final JSDialectSpecificHandlersFactory handlersFactory = JSDialectSpecificHandlersFactory.forElement(parentBody);
    final QualifiedItemProcessor<ResolveResultSink> qualifiedItemProcessor = handlersFactory.createQualifiedItemProcessor(resultSink, parentBody);
    // The statics flag is set on the accessibility handler before processing begins.
    qualifiedItemProcessor.getAccessibilityProcessingHandler().setProcessStatics(processStatics);

    // Static lookups on an interface return no results, and declarations are not processed at all.
    if (processStatics && parentBody instanceof JSClass && ((JSClass)parentBody).isInterface()) return ResolveResult.EMPTY_ARRAY;

    qualifiedItemProcessor.setLocalResolve(true);
    // parentBody is passed both as the last parent and as the place, so declarations are judged as
    // seen from inside the body.
    parentBody.processDeclarations(qualifiedItemProcessor, ResolveState.initial(), parentBody, parentBody);
    return resultSink.getResultsAsResolveResults();
  }

  /**
   * Process all top level declarations of the file
   * by provided processor. This method extracts all
   * calls of processor with top-level declarations.
   * It has common logic to process declarations from modules.
   *
   * @param target starting point of processing
   * @param processor declarations processor
   * @param processImports flag of enablement of import elements base declarations
   * @return <code>true</code> if all elements should be processed
   */
  public static boolean processES6DeclarationsInScope(
    @NotNull JSElement target, @NotNull PsiScopeProcessor processor, boolean processImports) {
    // Completion works on a copy of the file, so the original element is used; if there is none,
    // nothing is processed and true is returned.
    target = (JSElement)CompletionUtilCoreImpl.getOriginalElement(target);
    if (target == null) return true;

    // Records whether the wrapped processor accepted every declaration; the wrapper itself always
    // returns true, so all declarations are visited even after a rejection.
    Ref<Boolean> accepted = Ref.create(true);
    JSResolveProcessorBase resolveProcessor = new JSResolveProcessorBase(processor) {

      @Override
      public boolean execute(@NotNull PsiElement el, @NotNull ResolveState state) {
        // When imports are processed, named elements directly under a default export assignment
        // are skipped.
        if (processImports
            && el instanceof JSPsiElementBase
            && el.getParent() instanceof ES6ExportDefaultAssignment) {
          // skip default export assignments
          return true;
        }
        // skip plain local exports, export assignments
        // they could be used only in import or export statements
        if (!processImports
            && el instanceof ES6ExportSpecifier) {
          return true;
        }

        // processor.execute runs before accepted.get is read, so the processor is called for every
        // declaration even after an earlier rejection.
        accepted.set(processor.execute(el, state) && accepted.get());
        return true;
      }
    };
    JSStubBasedPsiTreeUtil.processDeclarationsInScope(target, resolveProcessor, false);

    // If any declaration was rejected, export-all declarations are not processed and false is
    // returned.
    if (!accepted.get()) {
      return false;
    }

    // A processor that is already a module resolve processor is reused; any other processor is
    // wrapped.
    final JSModuleElementsProcessor moduleProcessor = processor instanceof JSModuleElementsResolveProcessor
                                                      ? (JSModuleElementsProcessor)processor : new JSModuleElementsResolveProcessor(processor);
    // Export-all declarations are processed only when imports are enabled, and their result
    // becomes the return value; otherwise true is returned.
    return !processImports ||
           ES6PsiUtil.processExportAllDeclarations(target, moduleProcessor, null);
  }

  /**
   * Get top level elements from other file by extracted path and refName.
   * <b>import("some/path").refName</b> -> getFile("some/path").getTopLevelElement("refName")
   *
   * @param name refName in format import("some/path").refName
   * @return top level element
   */
  @NotNull
  protected final Collection<PsiElement> getTopLevelForImportType(@NotNull String name) {
    // The name must end with a closing parenthesis, or no elements are returned.
    if (!name.endsWith(")")) return Collections.emptyList();

    // For import("./a") the substring runs from index 7 to length minus 1, giving the quoted
    // "./a", which is then unquoted to ./a.
    String absoluteLocation = name.substring("import(".length(), name.length() - 1);
    String unescapedLocation = JSStringUtil.unquoteAndUnescapeString(absoluteLocation);
    // An empty location after unquoting returns no elements.
    if (unescapedLocation.isEmpty()) return Collections.emptyList();

    final PsiFile contextFile = myContext.getContainingFile();
    // The location is resolved relative to the context file, and the resulting modules are merged
    // with their augmentations.
    final Collection<PsiElement> refTo = JSFileReferencesUtil.resolveModuleReference(contextFile, unescapedLocation);
    return JSFileReferencesUtil.mergeWithAugmentations(myContext, refTo);
  }
}
