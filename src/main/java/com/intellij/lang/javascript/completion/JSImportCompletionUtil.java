/*
 * Offers completion items for symbols exported from other modules, so that choosing one also adds
 * the matching import. The public addExportedVariants entry points first collect names already
 * visible at the caret, then scan the ES6 export stub indexes, then (only in plain JavaScript)
 * CommonJS `exports` members. All passes share one running counter against the completion limit
 * and one mutable set of names that must not be offered again. When an item is chosen, the insert
 * handlers route through insertLookupItem, which builds an ES6ImportAction for either one pinned
 * element or every variant of the name.
 */
package com.intellij.lang.javascript.completion;

import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.CompletionUtilCoreImpl;
import com.intellij.codeInsight.completion.InsertHandler;
import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.completion.PrefixMatcher;
import com.intellij.codeInsight.completion.PrioritizedLookupElement;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.lang.ecmascript6.psi.ES6ExportDefaultAssignment;
import com.intellij.lang.ecmascript6.psi.ES6ExportSpecifier;
import com.intellij.lang.ecmascript6.psi.ES6ExportSpecifierAlias;
import com.intellij.lang.ecmascript6.psi.ES6ImportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportDeclarationPart;
import com.intellij.lang.ecmascript6.psi.ES6ImportSpecifier;
import com.intellij.lang.ecmascript6.psi.ES6ImportedBinding;
import com.intellij.lang.ecmascript6.psi.JSExportAssignment;
import com.intellij.lang.ecmascript6.psi.impl.ES6CreateImportUtil;
import com.intellij.lang.ecmascript6.psi.impl.ES6ImportPsiUtil;
import com.intellij.lang.ecmascript6.psi.impl.JSImportScope;
import com.intellij.lang.ecmascript6.resolve.ES6ImportHandler;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.modules.ES6ImportAction;
import com.intellij.lang.javascript.modules.JSImportPlaceInfo;
import com.intellij.lang.javascript.modules.NodeModuleUtil;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSElementBase;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSExpressionCodeFragment;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.resolve.BaseJSSymbolProcessor;
import com.intellij.lang.javascript.psi.resolve.JSClassResolver;
import com.intellij.lang.javascript.psi.resolve.JSCompletionPlaceFilter;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.stubs.ES6DefaultAssignmentModuleIndex;
import com.intellij.lang.javascript.psi.stubs.ES6ExportedNamesIndex;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.lang.javascript.refactoring.JSNamesValidation;
import com.intellij.lang.javascript.settings.JSApplicationSettings;
import com.intellij.lang.typescript.library.TypeScriptLibraryProvider;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigService;
import com.intellij.openapi.editor.CaretModel;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.psi.impl.source.PostprocessReformattingAspect;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.stubs.StubIndex;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.Consumer;
import com.intellij.util.containers.ContainerUtil;

import gnu.trove.THashSet;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSImportCompletionUtil {
  /**
   * Lowest lookup priority, applied to every item built here so that import suggestions rank below
   * anything already reachable without an import.
   */
  public static final JSLookupPriority IMPORT_PRIORITY = JSLookupPriority.LOWEST_PRIORITY;

  /**
   * Kind of position being completed, chosen from the place's PSI type: SPECIFIER for an import
   * specifier, DEFAULT for an imported binding, and SIMPLE for any other place such as a bare
   * reference.
   */
  enum ImportContext {
    SIMPLE,
    SPECIFIER,
    DEFAULT
  }

  public static void addExportedVariants(@NotNull JSReferenceExpression expression,
                                         @NotNull Collection<LookupElement> sinkResults,
                                         @NotNull CompletionResultSet completionResultSet) {
    // Only unqualified references get import suggestions; a qualified `a.b` resolves through its
    // qualifier instead.
    assert expression.getQualifier() == null;
    addExportedVariants((PsiElement)expression, sinkResults, completionResultSet);
  }

  public static void addExportedVariants(@NotNull ES6ImportExportDeclarationPart specifier,
                                         @NotNull Collection<LookupElement> sinkResults,
                                         @NotNull CompletionResultSet completionResultSet) {
    addExportedVariants((PsiElement)specifier, sinkResults, completionResultSet);
  }

  private static void addExportedVariants(@NotNull PsiElement place,
                                          @NotNull Collection<LookupElement> localAndGlobalElements,
                                          @NotNull CompletionResultSet completionResultSet) {
    // TypeScript indexer types and places inside an export assignment get no import suggestions at
    // all.
    if (skipPlace(place)) return;

    // The results gathered so far count toward the limit; for example, with a limit of 100 and 101
    // existing items, checkLimit reports overflow and nothing is added.
    int count = localAndGlobalElements.size();
    if (!checkLimit(completionResultSet, JSCompletionUtil.getCompletionLimit(), count)) return;

    // Completion runs on a copy of the file, so the place is mapped back to the original element
    // whenever one exists, so that the import is resolved against the real file.
    PsiElement originalPlace = CompletionUtilCoreImpl.getOriginalElement(place);
    if (originalPlace != null) {
      place = originalPlace;
    }

    PrefixMatcher matcher = completionResultSet.getPrefixMatcher();

    // This set is later mutated by the ES6 pass, which adds each name it offers, so the CommonJS
    // pass will not offer the same name a second time.
    Set<String> localAndProcessedElements = getLocalElementNames(localAndGlobalElements, place, matcher);

    JSImportPlaceInfo info = new JSImportPlaceInfo(place);
    ImportContext importContext = place instanceof ES6ImportSpecifier
                                  ? ImportContext.SPECIFIER
                                  : place instanceof ES6ImportedBinding
                                    ? ImportContext.DEFAULT
                                    : ImportContext.SIMPLE;

    AtomicInteger counter = new AtomicInteger(count);
    // A false return means the limit was hit; the CommonJS pass is then skipped because overflow
    // has already been reported.
    if (!processExportedES6Elements(place, completionResultSet, counter, localAndProcessedElements, info, importContext)) {
      return;
    }
    processExportedCommonJSElements(place, completionResultSet, counter, localAndProcessedElements, info, importContext);
  }

  private static void processExportedCommonJSElements(@NotNull PsiElement place,
                                                      @NotNull CompletionResultSet completionResultSet,
                                                      @NotNull AtomicInteger counter,
                                                      @NotNull Set<String> localElements,
                                                      @NotNull JSImportPlaceInfo info,
                                                      @NotNull ImportContext importContext) {
    // CommonJS members are only offered as bare references in non-TypeScript files; specifier or
    // default-binding positions and TypeScript files get only ES6 exports.
    if (importContext != ImportContext.SIMPLE || DialectDetector.isTypeScript(place)) return;

    PrefixMatcher matcher = completionResultSet.getPrefixMatcher();

    JSImportScope scope = new JSImportScope(place.getProject(), info.getFile(), JSResolveUtil.getResolveScope(place), JSFile.ModuleStatus.COMMONJS);

    // Collects members assigned to the `exports` namespace across the CommonJS-scoped search.
    Collection<JSPsiElementBase> elements = JSClassResolver.getInstance().findNamespaceMembers("exports", scope, true);
    int limit = JSCompletionUtil.getCompletionLimit();
    Set<String> visited = new HashSet<>();
    // The acceptance predicate lets every element through, because the filtering is done in the
    // loop below.
    JSLookupElementMerger merger = new JSLookupElementMerger(place, (el, priority) -> true, limit, true);

    for (JSPsiElementBase element : elements) {
      ProgressManager.checkCanceled();
      String name = element.getName();
      // A name is skipped if it is already visible, is null, does not match the prefix, or was
      // already handled for an earlier element with the same name.
      if (localElements.contains(name) || name == null || !matcher.prefixMatches(name) || !visited.add(name)) continue;
      if (!JSNamesValidation.isIdentifier(name, place)) continue;

      // The limit is checked before the type test, so the counter only rises when an item is
      // actually added.
      if (!checkLimit(completionResultSet, limit, counter.get())) return;
      if (!(element instanceof JSDefinitionExpression)) continue;

      PsiElement resolved = null;

      // An export counts only when its initializer resolves locally by reference or is itself an
      // object literal or a qualified named element; other definitions are dropped.
      String reference = ((JSDefinitionExpression)element).getInitializerReference();
      if (reference != null) {
        resolved = JSStubBasedPsiTreeUtil.resolveLocally(reference, element);
      }
      else {
        JSExpression expression = ((JSDefinitionExpression)element).getInitializerOrStub();
        if (expression instanceof JSObjectLiteralExpression || expression instanceof JSQualifiedNamedElement) {
          resolved = expression;
        }
      }

      if (resolved != null) {
        counter.incrementAndGet();
        // The default insert handler is used here, so choosing a CommonJS member inserts the name
        // without creating an import.
        fillLookupItemForElements(completionResultSet, JSInsertHandler.DEFAULT, name, Collections.singleton(element), merger);
      }
    }
  }

  private static boolean processExportedES6Elements(@NotNull PsiElement place,
                                                    @NotNull CompletionResultSet completionResultSet,
                                                    @NotNull AtomicInteger counter,
                                                    @NotNull Set<String> localElements,
                                                    @NotNull JSImportPlaceInfo info,
                                                    @NotNull ImportContext importContext) {
    int limit = JSCompletionUtil.getCompletionLimit();
    // The original file is needed because the place may sit in the completion copy, and both the
    // search scope and the insert handlers work on the real file.
    PsiFile containingFile = place.getContainingFile().getOriginalFile();
    Project project = place.getProject();
    PrefixMatcher prefixMatcher = completionResultSet.getPrefixMatcher();

    // names whose elements are only offered after the tsconfig accessibility check
    Map<String, Collection<JSElement>> needToCheckConfigAccess = new HashMap<>();

    GlobalSearchScope scope = ES6CreateImportUtil.createSymbolToImportSearchScope(project, containingFile);

    boolean isTypeScript = DialectDetector.isTypeScript(place);
    // For non-TypeScript files that are not ES6 modules, items declared under node_modules get the
    // plain insert handler instead of an auto-import (see getImportInsertHandler).
    boolean skipNodeModulesImports = !DialectDetector.isTypeScript(place) &&
                                     (!(containingFile instanceof JSFile) || ((JSFile)containingFile).getModuleStatus() != JSFile.ModuleStatus.ES6);
    boolean excludeNonLatin = isExcludeWithNonLatinFirstSymbol(completionResultSet);
    JSCompletionPlaceFilter placeFilter = JSCompletionPlaceFilter.forPlace(place);
    // Key filter shared by both indexes, e.g. with prefix "use" and non-Latin exclusion on,
    // "useState" passes, while "" and any name starting with "_", "$" or a non-ASCII letter are
    // rejected.
    Predicate<String> filter = el -> !el.isEmpty() &&
                                     !localElements.contains(el) &&
                                     prefixMatcher.prefixMatches(el) &&
                                     (!excludeNonLatin || isLatin(el.charAt(0)));
    Set<String> namedKeys = StreamEx.of(StubIndex.getInstance().getAllKeys(ES6ExportedNamesIndex.KEY, project))
      .filter(filter)
      .collect(Collectors.toSet());
    ProgressManager.checkCanceled();
    // A specifier position never receives default exports, so the default-assignment index is not
    // even queried there.
    Set<String> defaultAssignmentKeys = importContext != ImportContext.SPECIFIER
                                        ? StreamEx.of(StubIndex.getInstance().getAllKeys(ES6DefaultAssignmentModuleIndex.KEY, project)).filter(filter).collect(Collectors.toSet())
                                        : Collections.emptySet();
    JSLookupElementMerger merger = new JSLookupElementMerger(place,
                                                             (el, priority) -> el instanceof JSPsiElementBase && placeFilter.isAcceptable((JSPsiElementBase)el),
                                                             limit, true);

    // Sorting the merged key list gives a stable alphabetical order, so when the limit cuts the
    // list short the same leading names survive each time; a name present in both indexes appears
    // once.
    List<String> names = Stream.concat(namedKeys.stream(), defaultAssignmentKeys.stream())
      .distinct()
      .sorted()
      .collect(Collectors.toList());

    for (String name : names) {
      ProgressManager.checkCanceled();

      // The counter already holds the pre-existing result count, so this cuts the loop as soon as
      // total items pass the limit.
      if (!checkLimit(completionResultSet, limit, counter.get())) return false;

      Collection<JSElement> elements = new HashSet<>();

      // An element must be importable into this context and, when it is a JSPsiElementBase,
      // allowed by the place filter.
      Predicate<JSElement> elementFilter = element -> isAcceptableForImport(info, importContext, element)
                                                      && (!(element instanceof JSPsiElementBase) || placeFilter.isAcceptable((JSPsiElementBase)element));
      if (namedKeys.contains(name)) {
        StubIndex.getElements(ES6ExportedNamesIndex.KEY, name, project, scope, JSElement.class)
          .stream()
          .filter(elementFilter)
          .forEach(elements::add);
      }
      ProgressManager.checkCanceled();

      if (defaultAssignmentKeys.contains(name)) {
        StubIndex.getElements(ES6DefaultAssignmentModuleIndex.KEY, name, project, scope, JSExportAssignment.class)
          .stream()
          .filter(elementFilter)
          .forEach(elements::add);
      }

      // Names whose index hits are all filtered out, for example exports from the current module,
      // produce no item.
      if (elements.isEmpty()) continue;

      // If even one element lives in a TypeScript file that is not a CommonJS module, the whole
      // name is deferred to the tsconfig pass below rather than offered now.
      if (elements.stream().anyMatch(el -> needToCheckConfigAccess(el.getContainingFile(), isTypeScript))) {
        needToCheckConfigAccess.putIfAbsent(name, elements);
      }
      else {
        // Recording the name keeps the later CommonJS pass from offering it again.
        localElements.add(name);

        InsertHandler<LookupElement> insertHandler = getImportInsertHandler(containingFile, elements, skipNodeModulesImports);
        fillLookupItemForElements(completionResultSet, insertHandler, name, elements, merger);
        counter.incrementAndGet();
      }
    }

    // Deferred names are handled only after every non-deferred name, so they are the first to be
    // dropped when the limit is reached; HashMap iteration gives them no fixed order.
    for (Map.Entry<String, Collection<JSElement>> entry : needToCheckConfigAccess.entrySet()) {
      ProgressManager.checkCanceled();

      if (!checkLimit(completionResultSet, limit, counter.get())) return false;

      String name = entry.getKey();
      Collection<JSElement> elements = entry.getValue();

      // Only elements whose files are accessible from the current file under the TypeScript config
      // are kept; a name with none left is silently skipped.
      Set<JSElement> collect = StreamEx.of(elements)
        .filter(el -> TypeScriptConfigService.Provider.isAccessible(project, info.getFile(), el.getContainingFile().getVirtualFile()))
        .collect(Collectors.toSet());

      if (!collect.isEmpty()) {
        localElements.add(name);

        // The insert handler is built from the accessible elements only, matching the lookup item.
        InsertHandler<LookupElement> insertHandler = getImportInsertHandler(containingFile, collect, skipNodeModulesImports);
        fillLookupItemForElements(completionResultSet, insertHandler, name, collect, merger);
        counter.incrementAndGet();
      }
    }
    return true;
  }

  @NotNull
  private static InsertHandler<LookupElement> getImportInsertHandler(@NotNull PsiFile containingFile,
                                                                     @NotNull Collection<JSElement> elements,
                                                                     boolean skipNodeModules) {
    // In an expression code fragment there is no module to add an import to, so the name is just
    // inserted.
    if (containingFile instanceof JSExpressionCodeFragment) {
      return JSInsertHandler.DEFAULT;
    }

    JSElement item = ContainerUtil.getFirstItem(elements);
    if (item == null) return JSInsertHandler.DEFAULT;

    VirtualFile file = PsiUtilCore.getVirtualFile(item);
    // Only the first element's file is inspected for a node_modules directory in its path.
    if (skipNodeModules && file != null && NodeModuleUtil.hasNodeModulesDirInPath(file, null)) {
      return JSInsertHandler.DEFAULT;
    }

    // When the elements merge down to a single one, the handler is pinned to it; otherwise the
    // popup handler lets the import action choose among all variants.
    JSElement toImport = JSLookupElementMerger.mergeOverloads(elements, item);
    return toImport == null ? IMPORTS_POPUP_INSERT_HANDLER : new ImportInsertHandler(toImport);
  }

  /**
   * Decides whether names starting with a non-Latin character are hidden: with an empty prefix
   * they are hidden and completion restarts on any prefix change so that the filter is recomputed;
   * otherwise they are hidden only when the prefix itself starts with a Latin letter, so a prefix
   * such as "ф" lets them through.
   */
  private static boolean isExcludeWithNonLatinFirstSymbol(@NotNull CompletionResultSet completionResultSet) {
    PrefixMatcher matcher = completionResultSet.getPrefixMatcher();
    String prefix = matcher.getPrefix();
    if (prefix.isEmpty()) {
      completionResultSet.restartCompletionOnAnyPrefixChange();
      return true;
    }
    return isLatin(prefix.charAt(0));
  }

  /**
   * Returns true while count is at most limit; on the first excess it reports overflow to the
   * result set and returns false so the caller stops adding items.
   */
  private static boolean checkLimit(@NotNull CompletionResultSet completionResultSet, int limit, int count) {
    if (count <= limit) return true;

    JSCompletionUtil.handleOverflow(completionResultSet);
    return false;
  }

  /**
   * Modules skip the tsconfig check; outside TypeScript nothing needs it.
   */
  private static boolean needToCheckConfigAccess(@NotNull PsiFile file, boolean isTypeScript) {
    // True only for TypeScript places whose target file is not a CommonJS JSFile, including files
    // that are not JSFile at all.
    return isTypeScript && (!(file instanceof JSFile) || !((JSFile)file).isCommonJSModule());
  }

  /**
   * Decides whether an indexed export may be offered at this place for the given import context.
   */
  private static boolean isAcceptableForImport(@NotNull JSImportPlaceInfo info,
                                               @NotNull ImportContext importContext,
                                               @NotNull JSElement element) {
    JSElement container = ES6PsiUtil.getExportScope(element);

    // Exports from the module being edited are never offered, since they need no import.
    if (container == info.getContainer()) return false;

    // A default-binding position accepts only elements exported with default or export-default
    // assignments.
    if (importContext == ImportContext.DEFAULT) {
      if (element instanceof JSElementBase && ((JSElementBase)element).isExportedWithDefault()) {
        return true;
      }
      return element instanceof ES6ExportDefaultAssignment;
    }

    if (element instanceof ES6ExportSpecifier && !ES6CreateImportUtil.isAcceptableExportSpecifier((ES6ExportSpecifier)element)) {
      return false;
    }

    // Export assignments pass outright; otherwise a specifier position needs an external module
    // export, while a bare reference asks ES6CreateImportUtil whether the element can be imported
    // here.
    return element instanceof JSExportAssignment || (importContext == ImportContext.SPECIFIER
                                                     ? ES6ImportHandler.isExternalModuleExport(element)
                                                     : ES6CreateImportUtil.isAvailableForImport(element, info));
  }


  private static boolean skipPlace(@NotNull PsiElement place) {
    return TypeScriptPsiUtil.isTsIndexerType(place) ||
           place.getContext() instanceof JSExportAssignment;
  }

  /**
   * Builds the set of names treated as already visible: names bound by imports in enclosing scopes
   * plus matching lookup strings from existing results.
   */
  @NotNull
  public static Set<String> getLocalElementNames(@NotNull Collection<LookupElement> sinkResults,
                                                 @NotNull PsiElement place,
                                                 @NotNull PrefixMatcher matcher) {
    Set<String> localElements = new THashSet<>();
    fillImportedElements(place, localElements);

    PsiFile containingFile = place.getContainingFile();
    Set<VirtualFile> libraries = TypeScriptLibraryProvider.getAllLibraries(containingFile.getProject());
    // Results from another file are ignored if they come from a TypeScript library or rank below
    // smart-matched parameter names, so such names can still be offered with an import.
    for (LookupElement lookupElement : sinkResults) {
      PsiElement currentElement = lookupElement.getPsiElement();
      if (currentElement != null) {
        PsiFile currentFile = currentElement.getContainingFile();
        if (currentFile != null && currentFile.getOriginalFile() != containingFile) {
          double priority = JSCompletionUtil.getLookupElementPriority(lookupElement);
          if (libraries.contains(currentFile.getVirtualFile()) || JSLookupPriority.SMART_MATCHED_PARAMETER_NAME.getPriorityValue() > priority) {
            continue;
          }
        }
      }
      if (matcher.prefixMatches(lookupElement)) {
        localElements.add(lookupElement.getLookupString());
      }
    }
    return localElements;
  }

  /**
   * Walks export scopes outward from the place, adding every name declared by default bindings and
   * import specifiers, and stops once the file level is processed.
   */
  private static void fillImportedElements(@NotNull PsiElement place, @NotNull Set<String> localElements) {
    JSElement scope = ES6PsiUtil.getExportScope(place);
    while (scope != null) {
      List<ES6ImportDeclaration> declarations = ES6ImportPsiUtil.getImportDeclarations(scope);
      for (ES6ImportDeclaration declaration : declarations) {
        ES6ImportSpecifier[] specifiers = declaration.getImportSpecifiers();
        ES6ImportedBinding[] bindings = declaration.getImportedBindings();
        for (ES6ImportedBinding binding : bindings) {
          String name = binding.getDeclaredName();
          localElements.add(name);
        }
        for (ES6ImportSpecifier specifier : specifiers) {
          String name = specifier.getDeclaredName();
          localElements.add(name);
        }
      }
      // The file is the outermost scope; stopping here ends the walk even if getExportScope would
      // return something further out.
      if (scope instanceof PsiFile) {
        break;
      }
      scope = ES6PsiUtil.getExportScope(scope);
    }
  }

  /**
   * Turns one name and its elements into at most one lookup item: the merger combines the infos
   * and only its first result is kept.
   */
  private static void fillLookupItemForElements(@NotNull CompletionResultSet completionResultSet,
                                                @NotNull InsertHandler<LookupElement> insertImportHandler,
                                                @NotNull String name,
                                                @NotNull Collection<JSElement> elements,
                                                @NotNull JSLookupElementMerger merger) {
    Collection<JSLookupElementInfo> infos = createInfos(name, elements);

    Collection<LookupElement> merged = merger.merge(name, infos, true);
    LookupElement item = ContainerUtil.getFirstItem(merged);
    if (item != null) {
      // The prioritized wrapper is removed so that the builder beneath can take the insert
      // handler; the item is then wrapped again with the import priority.
      if (item instanceof PrioritizedLookupElement) {
        item = ((PrioritizedLookupElement<?>)item).getDelegate();
      }
      // Items that are not LookupElementBuilder instances keep their own insert handler.
      if (item instanceof LookupElementBuilder) {
        item = ((LookupElementBuilder)item).withInsertHandler(insertImportHandler);
      }
      item = JSCompletionUtil.withJSLookupPriority(item, IMPORT_PRIORITY);
      completionResultSet.addElement(item);
    }
  }

  /**
   * Replaces re-export specifiers, aliases and default assignments that have a stub-safe element
   * or an initializer reference with what ES6PsiUtil.expandElements yields for them; all other
   * elements pass through, and the set drops duplicates.
   */
  @NotNull
  private static Set<PsiElement> expandElements(Collection<JSElement> elements) {
    return elements.stream().flatMap(el -> {
      if (el instanceof ES6ExportSpecifier || el instanceof ES6ExportSpecifierAlias ||
          el instanceof ES6ExportDefaultAssignment && (((ES6ExportDefaultAssignment)el).getStubSafeElement() != null || ((ES6ExportDefaultAssignment)el).getInitializerReference() != null)) {
        return ES6PsiUtil.expandElements(el, Collections.singleton(el)).stream();
      }
      return Stream.of(el);
    }).collect(Collectors.toSet());
  }

  /**
   * Accepts only ASCII letters; digits, "_", "$" and letters outside A–Z/a–z return false.
   */
  private static boolean isLatin(char c) {
    return c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z';
  }

  private static void importForElement(@NotNull final InsertionContext context,
                                       @NotNull LookupElement item,
                                       @Nullable PsiElement psiElement) {
    // After the import is added, the token at the completion start is examined; an identifier
    // token is replaced by its parent so that a reference expression can be detected.
    insertLookupItem(context, item, psiElement, importedElement -> {
      if (importedElement != null) {
        PsiElement originalElement = context.getFile().findElementAt(context.getStartOffset());

        if (originalElement != null) {
          PsiElement toProcessPlace = originalElement.getNode().getElementType() == JSTokenTypes.IDENTIFIER ? originalElement.getParent() : originalElement;

          if (toProcessPlace instanceof JSReferenceExpression && toProcessPlace.isValid()) {
            // The document is committed and postponed formatting flushed so that brace insertion
            // works on up-to-date PSI after the import edit.
            context.commitDocument();
            PostprocessReformattingAspect.getInstance(context.getProject()).doPostponedFormatting();
            JSInsertHandler.insertBracesIfNeeded(context, importedElement, toProcessPlace);
          }
        }
      }
    });
  }

  @NotNull
  private static Collection<JSLookupElementInfo> createInfos(@NotNull String name,
                                                             Collection<JSElement> elements) {
    // Each expanded element becomes one info under the same name, so the merger sees the re-export
    // targets rather than the re-export statements.
    Set<PsiElement> expandedElements = expandElements(elements);

    return ContainerUtil.map(expandedElements, el -> createInfo(name, el));
  }

  private static JSLookupElementInfo createInfo(@NotNull final String name, @NotNull PsiElement element) {
    // Built with complete match type and the import priority; the lookup element it produces
    // renders the element under the completed name.
    return new JSLookupElementInfoImpl(element, name, IMPORT_PRIORITY, BaseJSSymbolProcessor.MatchType.COMPLETE, null) {
      @Override
      public LookupElement toLookupElement() {
        return LookupElementBuilder.create(element, name)
          .withRenderer(new JSLookupElementRenderer(name, element, IMPORT_PRIORITY, false, null));
      }
    };
  }

  public static void insertLookupItem(@NotNull InsertionContext context,
                                      @NotNull LookupElement item,
                                      @Nullable PsiElement psiElement,
                                      @Nullable Consumer<? super JSElement> afterInsert) {
    // Committing first makes findElementAt see the text that was just inserted.
    context.commitDocument();

    CaretModel model = context.getEditor().getCaretModel();
    // With several carets, only the primary caret adds the import, so that one import is created
    // instead of one per caret.
    if (model.getCaretCount() > 1 && model.getPrimaryCaret() != model.getCurrentCaret()) return;
    PsiElement originalElement = context.getFile().findElementAt(context.getStartOffset());

    // Nothing is imported when the place is missing or auto-import is off for this dialect.
    if (originalElement != null && shouldAddImportFromCompletion(originalElement)) {
      String name = item.getLookupString();
      ES6ImportAction action = ES6CreateImportUtil.createImportAction(context.getEditor(), originalElement, name, null, ES6ImportAction.DEFAULT_FILTER);

      // A pinned element imports exactly that symbol; otherwise, including when a smart pointer no
      // longer resolves, the action runs for all variants of the name.
      if (psiElement instanceof JSElement) {
        action.executeFor((JSElement)psiElement, afterInsert);
      }
      else {
        action.executeForAllVariants(afterInsert);
      }
    }
  }

  private static boolean shouldAddImportFromCompletion(@NotNull PsiElement element) {
    JSApplicationSettings settings = JSApplicationSettings.getInstance();
    // TypeScript places use the effective TypeScript import-completion setting for the project,
    // other places use the JavaScript auto-import setting.
    return DialectDetector.isTypeScript(element)
           ? settings.hasTSImportCompletionEffective(element.getProject())
           : settings.isUseJavaScriptAutoImport();
  }

  /**
   * Used when several candidate elements remain for a name; passing null makes insertLookupItem
   * run the import action for all variants.
   */
  public static final InsertHandler<LookupElement> IMPORTS_POPUP_INSERT_HANDLER = new InsertHandler<LookupElement>() {
    @Override
    public void handleInsert(@NotNull InsertionContext context, @NotNull LookupElement item) {
      importForElement(context, item, null);
    }
  };

  /**
   * Handler pinned to one exported element, kept through a smart pointer so that it survives PSI
   * changes between building the lookup and choosing it.
   */
  private static class ImportInsertHandler implements InsertHandler<LookupElement> {
    private final SmartPsiElementPointer<PsiElement> myElement;

    private ImportInsertHandler(@NotNull PsiElement element) {
      myElement = SmartPointerManager.createPointer(element);
    }

    @Override
    public void handleInsert(@NotNull InsertionContext context, @NotNull LookupElement item) {
      // getElement may return null if the element is gone, which falls back to the all-variants
      // import path.
      importForElement(context, item, myElement.getElement());
    }
  }
}
