/*
 * Supplies JavaScript completion variants for text references, JSDoc parameter references and
 * object-literal property names. Property-name completion builds a VariantsProcessor and, for a
 * shorthand property, first feeds it local declarations. It then runs the processor through
 * processIndexedSymbols. That method collects members of the namespaces in the processor's context
 * levels, then elements of the injected context, then, unless only complete matches are wanted,
 * symbols from indexed files chosen by the completion prefix, and finally implicit elements. Every
 * stage pushes elements into the processor's doAdd, and a stage that reports false ends the later
 * stages and triggers overflow handling on the result set.
 */
package com.intellij.lang.javascript.completion;

import com.intellij.codeInsight.completion.CompletionContributor;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.LegacyCompletionContributor;
import com.intellij.codeInsight.completion.PrefixMatcher;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.psi.ES6Property;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.dialects.JSLanguageFeature;
import com.intellij.lang.javascript.index.JavaScriptIndex;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSImplicitElementProvider;
import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSRecursiveWalkingElementVisitor;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.javascript.psi.impl.JSPropertyNameReference;
import com.intellij.lang.javascript.psi.impl.JSReferenceExpressionImpl;
import com.intellij.lang.javascript.psi.impl.JSTextReference;
import com.intellij.lang.javascript.psi.jsdoc.impl.JSDocParamReference;
import com.intellij.lang.javascript.psi.resolve.CompletionResultSink;
import com.intellij.lang.javascript.psi.resolve.JSClassResolver;
import com.intellij.lang.javascript.psi.resolve.JSCompletionProcessor;
import com.intellij.lang.javascript.psi.resolve.JSContextLevel;
import com.intellij.lang.javascript.psi.resolve.JSIndexBasedResolveUtil;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.resolve.JSTypeInfo;
import com.intellij.lang.javascript.psi.resolve.SinkResolveProcessor;
import com.intellij.lang.javascript.psi.resolve.VariantsProcessor;
import com.intellij.lang.javascript.psi.stubs.JSElementIndexingData;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElement;
import com.intellij.lang.javascript.psi.stubs.JSIndexableImplicitElement;
import com.intellij.lang.javascript.psi.stubs.JSNonGlobalSymbolIndex;
import com.intellij.lang.javascript.psi.stubs.JSSymbolIndex2;
import com.intellij.lang.javascript.psi.stubs.impl.JSElementIndexingDataStructureImpl;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.lang.javascript.psi.types.JSTypeWithOuterGenerics;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiErrorElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiReference;
import com.intellij.psi.impl.source.PsiFileImpl;
import com.intellij.psi.search.FileTypeIndex;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubIndex;
import com.intellij.psi.stubs.StubIndexKey;
import com.intellij.psi.stubs.StubTree;
import com.intellij.psi.stubs.StubTreeBuilder;
import com.intellij.psi.stubs.StubUpdatingIndex;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.IStubFileElementType;
import com.intellij.util.indexing.IdIterator;

import gnu.trove.THashSet;
import gnu.trove.TIntHashSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSReferenceCompletionContributor extends CompletionContributor {
  @Override
  public void fillCompletionVariants(@NotNull final CompletionParameters parameters, @NotNull final CompletionResultSet result) {
    // Each reference at the caret is routed by its concrete type, and reference kinds other than
    // the three checked here add nothing.
    LegacyCompletionContributor.processReferences(parameters, result, (reference, set) -> {
      if (reference instanceof JSTextReference) {
        JSTextReferenceCompletion.addVariants((JSTextReference)reference, parameters, set);
      } else if (reference instanceof JSDocParamReference) {
        set.addAllElements(JSDocParamReferenceCompletion.getVariants((JSDocParamReference)reference));
      } else if (reference instanceof JSPropertyNameReference) {
        calcPropertyNameReferenceVariants(((JSPropertyNameReference)reference).getElement(), parameters, set, null);
      }
    });
  }

  /**
   * Results reach the list in up to three batches: local declarations for a shorthand property,
   * complete namespace matches from processIndexedSymbols, and the processor's final results. Only
   * the last batch passes through transformResults.
   */
  public static void calcPropertyNameReferenceVariants(@NotNull JSProperty property,
                                                       @NotNull CompletionParameters parameters,
                                                       @NotNull CompletionResultSet resultSet,
                                                       @Nullable Function<Collection<? extends LookupElement>,
                                                         Collection<? extends LookupElement>> transformResults) {
    final VariantsProcessor processor = new VariantsProcessor(property.getContainingFile(), property, false, parameters, resultSet);

    final PsiElement context = getShorthandedPropertyContext(property);

    // Local declarations are offered only when the property belongs to no explicit namespace, no
    // expected record type already lists properties, and the property is shorthand, such as the
    // bare name in { foo }, or broken shorthand.
    if (!processor.getTypeInfo().hasExplicitNamespace() && 
        !processor.getTypeInfo().getRecordTypes().stream().anyMatch(JSRecordType::hasProperties)
      && context != null) {

      // For TypeScript, when the processor is limited to complete matches, its final results are
      // shown as complete and neither local declarations nor indexed symbols are searched.
      if (DialectDetector.isTypeScript(context) && processor.addOnlyCompleteMatches()) {
        final Collection<? extends LookupElement> results = processor.getFinalResults();
        processor.populateCompletionList(results, true, resultSet);
        return;
      }

      // The sink keeps only names accepted by the list's prefix matcher, and the local-declaration
      // walk starts from the shorthand value or name identifier rather than from the property.
      final CompletionResultSink sink = new CompletionResultSink(context, resultSet.getPrefixMatcher());
      SinkResolveProcessor<CompletionResultSink> localProcessor = new SinkResolveProcessor<>(sink);
      JSReferenceExpressionImpl.doProcessLocalDeclarations(context, null, localProcessor, false, true, null);

      processor.populateCompletionList(sink.getResultsAsObjects(), true, resultSet);
    }

    // A false result means the complete-match stage overflowed. Overflow has then already been
    // reported, so the final results are deliberately not added.
    boolean stop = !processIndexedSymbols(property, processor, resultSet, null);


    if (stop) {
      return;
    }

    Collection<? extends LookupElement> results = processor.getFinalResults();
    processor.populateCompletionList(transformResults != null ? transformResults.apply(results) : results, false, resultSet);
  }

  /**
   * Returns the element whose scope supplies local names, or null when the dialect lacks shorthand
   * property names or the property is neither shorthand nor followed by an error element.
   */
  @Nullable
  private static PsiElement getShorthandedPropertyContext(@NotNull JSProperty property) {
    DialectOptionHolder holder = DialectDetector.dialectOfElement(property);

    if (holder != null && holder.hasFeature(JSLanguageFeature.SHORTHAND_PROPERTY_NAMES)) {
      if (property instanceof ES6Property && ((ES6Property)property).isShorthanded() && property.getValue() instanceof JSReferenceExpression) {
        return property.getValue();
      }
      else if (property.getNextSibling() instanceof PsiErrorElement) { // broken shorthanded
        return property.getNameIdentifier();
      }
    }

    return null;
  }

  /**
   * @return false if processing of complete matches overflowed (the overflow is handled), true otherwise
   */
  public static boolean processIndexedSymbols(@NotNull PsiElement referenceElement,
                                              @NotNull VariantsProcessor processor,
                                              @NotNull CompletionResultSet resultSet, @Nullable List<? super Collection<LookupElement>> populatedResults) {
    // Complete matches are added to the list even on overflow, so the user still sees the
    // namespace members gathered before the limit was hit.
    boolean tooMuch = !processCompeteMatchedElements(processor);

    Collection<LookupElement> completeMatchResults = processor.getCurrentResults();
    processor.populateCompletionList(completeMatchResults, true, resultSet);
    // Callers that pass a list receive the exact collection that was shown, for example to handle
    // the same results again later.
    if (populatedResults != null) populatedResults.add(completeMatchResults);

    if (tooMuch) {
      JSCompletionUtil.handleOverflow(resultSet);
      return false;
    }

    final Project project = referenceElement.getProject();
    final PsiFile file = referenceElement.getContainingFile();

    // From here on, overflow is handled but true is still returned, so the caller still adds the
    // processor's final results.
    if (!processElementsInInjectedContext(processor, file)) {
      JSCompletionUtil.handleOverflow(resultSet);
      return true;
    }

    final GlobalSearchScope scope = JSResolveUtil.getResolveScope(referenceElement);

    // The scan of every indexed file is skipped when the processor was limited to complete
    // matches, for example by processCompeteMatchedElements in an empty global context.
    if (!processor.addOnlyCompleteMatches()) {
      if (!processAllIndexedSymbols(processor, project, scope, referenceElement)) {
        JSCompletionUtil.handleOverflow(resultSet);
        return true;
      }
    }

    // ActionScript stops before implicit elements. Its indexed symbols have already come from
    // JSSymbolIndex2 in filterIds.
    if (DialectDetector.isActionScript(referenceElement)) return true;

    boolean result = processImplicitElements(processor, project, scope);
    if (!result) JSCompletionUtil.handleOverflow(resultSet);
    return true;
  }

  /**
   * Passes each element of the file's injected context to doAdd, and returns false as soon as
   * doAdd rejects one.
   */
  public static boolean processElementsInInjectedContext(final JSCompletionProcessor processor, final PsiFile file) {
    return JSResolveUtil.tryProcessAllElementsInInjectedContext(file, element -> processor.doAdd(element));
  }

  /**
   * The file filter accepts every file, so implicit element proxies from the whole scope reach
   * doAdd until it returns false.
   */
  public static boolean processImplicitElements(final JSCompletionProcessor processor, final Project project, final GlobalSearchScope scope) {
    return JSIndexBasedResolveUtil.processImplicitElementProxies(null, scope, project, new JSIndexBasedResolveUtil.JSSymbolProcessor() {
      @Override
      public boolean acceptsFile(@NotNull PsiFile file) {
        return true;
      }

      @Override
      public boolean process(@NotNull JSPsiElementBase element) {
        return processor.doAdd(element);
      }
    });
  }

  /**
   * Processes only the members of the namespaces in the processor's context levels.
   *
   * @return false if the processor rejected an element and processing was interrupted
   */
  public static boolean processCompeteMatchedElements(@NotNull VariantsProcessor processor) {
    final JSTypeInfo typeInfo = processor.getTypeInfo();

    boolean globalAdded = false;

    // globalAdded becomes true as soon as any level's namespace has no qualified name, which is
    // how a global level appears here.
    for (JSContextLevel level : typeInfo.myContextLevels) {
      globalAdded |= level.myNamespace.getQualifiedName() == null;
    }

    List<JSContextLevel> contextLevels = typeInfo.myContextLevels;

    // The list is copied before a synthetic global level with an empty qualified name is appended,
    // so the type info's own list stays unchanged.
    if (!globalAdded && typeInfo.isGlobalContext()) {
      contextLevels = new ArrayList<>(contextLevels);
      final JSQualifiedName qname = JSQualifiedNameImpl.create("", null);
      final JSNamespace namespace = JSNamedTypeFactory.createNamespace(qname, JSContext.UNKNOWN, null, true);
      contextLevels.add(new JSContextLevel(namespace, 0));
    }

    // A global context with no other type information ends this search at complete matches, and
    // processIndexedSymbols then skips the scan of every file.
    if (typeInfo.isGlobalContext() && typeInfo.isEmpty()) {
      processor.setAddOnlyCompleteMatches();
    }

    final GlobalSearchScope allScope = JSResolveUtil.getResolveScope(processor.getContext());
    Set<String> visitedNamespaces = new THashSet<>();

    for (JSContextLevel level : contextLevels) {
      final JSQualifiedName name = level.myNamespace.getQualifiedName();
      String namespace = name != null ? name.getQualifiedName() : "";

      // Only global levels are de-duplicated. If two global levels both resolve to "", the second
      // is skipped, while non-global levels with the same name are each searched in their own
      // scope.
      if (level.isGlobal()) {
        if (!visitedNamespaces.add(namespace)) continue;
      }

      final PsiFile scopeFile = level.getScopeFile();
      // A level tied to a scope file searches only that file; otherwise the resolve scope of the
      // processor's context is used.
      final GlobalSearchScope scope = scopeFile != null ? GlobalSearchScope.fileScope(scopeFile) : allScope;

      for(JSPsiElementBase element:JSClassResolver.getInstance().findNamespaceMembers(
        namespace, scope, scopeFile != null || level.isFromJSDoc()
      )) {
        if (!processor.acceptsFile(element.getContainingFile())) continue;

        // The level's namespace supplies generic arguments, so members of a generic type are added
        // with its type parameters as given in the namespace.
        if (!processor.doAdd(element, JSTypeWithOuterGenerics.getGenericArguments(level.myNamespace))) return false;
      }
    }

    return true;
  }

  /**
   * Returns null for an empty prefix, meaning every file must be scanned. Otherwise it returns the
   * ids of files holding any index key the prefix matches. For prefix "fo", keys "foo" and
   * "format" would give the union of both keys' file ids.
   */
  @Nullable
  private static TIntHashSet filterIds(@NotNull final Project project, @NotNull final GlobalSearchScope scope, @NotNull final PrefixMatcher matcher, @NotNull PsiElement context) {
    if (matcher.getPrefix().isEmpty()) return null;

    final Set<String> keys = new HashSet<>();
    // ActionScript symbols are looked up in JSSymbolIndex2 and every other dialect uses
    // JSNonGlobalSymbolIndex.
    StubIndexKey<String, JSElement> indexKey = DialectDetector.isActionScript(context) ? JSSymbolIndex2.KEY : JSNonGlobalSymbolIndex.KEY;

    StubIndex.getInstance().processAllKeys(indexKey, (key) -> {
      if (matcher.prefixMatches(key)) keys.add(key);
      return true;
    }, scope, null);

    // Matching keys are collected fully before any id lookup, so the key scan finishes before the
    // container ids are queried.
    final TIntHashSet ids = new TIntHashSet(keys.size());

    for(String key:keys) {
      IdIterator iterator = StubIndex.getInstance().getContainingIds(indexKey, key, project, scope);
      while(iterator.hasNext()) ids.add(iterator.next());
    }

    return ids;
  }

  private static boolean processAllIndexedSymbols(@NotNull final JSCompletionProcessor processor,
                                                  @NotNull final Project project,
                                                  @NotNull final GlobalSearchScope scope, @NotNull PsiElement context) {
    final PsiManager psiManager = PsiManager.getInstance(project);
    final PrefixMatcher matcher = processor.getPrefixMatcher();
    final TIntHashSet ids = filterIds(project, scope, matcher, context);

    // One visitor serves every file that has no stub tree, and each of those files is walked with
    // it.
    final MyJSRecursiveWalkingElementVisitor visitor = new MyJSRecursiveWalkingElementVisitor(processor);
    PsiFile targetFile = processor.getTargetFile();
    // The file being edited is scanned first from its current PSI and its result is not checked.
    // processAllInVirtualFile skips it later, so its symbols are not added twice.
    processSymbolsInPsiFile(processor, visitor, targetFile);

    if (ids == null) {
      // Without a prefix, every acceptable JavaScript-indexed file in scope that can hold a stub
      // is processed.
      for (FileType fileType : JavaScriptIndex.getFileTypesToIndexJS()) {
        for (VirtualFile vFile : FileTypeIndex.getFiles(fileType, scope)) {
          ProgressManager.checkCanceled();

          // An unacceptable or stub-less file is skipped, and the scan goes on with the next file.
          if (!JavaScriptIndex.isAcceptableFile(vFile)) continue;

          if (!StubUpdatingIndex.canHaveStub(vFile)) continue;

          if (!processAllInVirtualFile(processor, psiManager, visitor, targetFile, vFile)) {
            return false;
          }
        }
      }
    } else {
      // A non-empty prefix that matched no key leaves nothing to scan.
      if (ids.isEmpty()) return true;

      final VirtualFileManager virtualFileManager = VirtualFileManager.getInstance();

      // Ids come from an index and may point to files that no longer exist or lie outside the
      // scope, so both cases are skipped. TIntHashSet.forEach returns false once the callback
      // does.
      return ids.forEach(id -> {
        ProgressManager.checkCanceled();
        VirtualFile vFile = virtualFileManager.findFileById(id);

        if (vFile != null && scope.accept(vFile)) {
          if (!processAllInVirtualFile(processor, psiManager, visitor, targetFile, vFile)) {
            return false;
          }
        }
        return true;
      });
    }

    return true;
  }

  private static boolean processAllInVirtualFile(@NotNull JSCompletionProcessor processor,
                                                 @NotNull PsiManager psiManager,
                                                 @NotNull MyJSRecursiveWalkingElementVisitor visitor,
                                                 @NotNull PsiFile targetFile,
                                                 @NotNull VirtualFile vFile) {
    PsiFile psi = psiManager.findFile(vFile);

    if (psi != null && psi != targetFile) {
      // A file the processor rejects counts as processed, not as a stop.
      if (!processor.acceptsFile(psi)) return true;
      return processSymbolsInPsiFile(processor, visitor, psi);
    }
    return true;
  }

  /**
   * Each stubbed root of the file's view provider is handled separately, which covers files that
   * contain several languages.
   */
  protected static boolean processSymbolsInPsiFile(@NotNull final JSCompletionProcessor processor,
                                                   final MyJSRecursiveWalkingElementVisitor visitor,
                                                   final PsiFile psi) {
    List<Pair<IStubFileElementType, PsiFile>> stubbedRoots = StubTreeBuilder.getStubbedRoots(psi.getViewProvider());

    for (Pair<IStubFileElementType, PsiFile> stubbedRoot : stubbedRoots) {
      PsiFile root = stubbedRoot.second;

      // An existing stub tree is read from its flat list, which avoids building a syntax tree.
      // Without one, the file is walked as PSI.
      StubTree t = ((PsiFileImpl)root).getStubTree();

      if (t != null) {
        for (StubElement stubElement : t.getPlainList()) {
          // checkCanceled lets a cancelled completion end the loop promptly on large stub trees.
          ProgressManager.checkCanceled();

          IStubElementType type = stubElement.getStubType();

          if (type instanceof JSStubElementType) {
            PsiElement psiElement = stubElement.getPsi();
            if (!processElement(processor, (JSElement)psiElement, (JSStubElementType)type)) return false;
          }
        }
      }
      else {
        root.accept(visitor);
      }
    }
    return true;
  }

  /**
   * Used when a file has no stub tree. It offers the processor the same elements a stub tree would
   * hold, namely those whose element type would create a stub.
   */
  private static class MyJSRecursiveWalkingElementVisitor extends JSRecursiveWalkingElementVisitor {
    private final JSCompletionProcessor myProcessor;

    MyJSRecursiveWalkingElementVisitor(final JSCompletionProcessor processor) {
      myProcessor = processor;
    }

    @Override
    public void visitElement(final PsiElement element) {
      ASTNode stubOwningNode = element.getNode();
      IElementType oldType = stubOwningNode != null ? stubOwningNode.getElementType() : null;
      if (oldType instanceof JSStubElementType && ((JSStubElementType)oldType).shouldCreateStub(stubOwningNode)) {
        if (!processElement(myProcessor, (JSElement)element, (JSStubElementType)oldType)) {
          stopWalking();
        }
      }

      // Children are always visited next, and stopWalking is the only way to end the walk early.
      super.visitElement(element);
    }
  }

  private static <PsiT extends JSElement> boolean processElement(final JSCompletionProcessor processor,
                                                                 final PsiT element,
                                                                 final JSStubElementType<?, PsiT> type) {
    // Function expressions are never offered as symbols, including their implicit elements.
    if (element instanceof JSFunctionExpression) return true;

    // An unnamed element is not added itself, but its implicit elements are still examined below.
    if (element instanceof JSPsiElementBase && !StringUtil.isEmpty(element.getName())) {
      if (type.shouldIndexSymbol(element) && !processor.doAdd((JSPsiElementBase)element)) return false;
    }

    if (element instanceof JSImplicitElementProvider) {
      final JSElementIndexingData data = ((JSImplicitElementProvider)element).getIndexingData();
      final Collection<JSImplicitElement> elements = data != null ? data.getImplicitElements():null;

      if (elements != null) {
        for(JSImplicitElement implicitElement:elements) {
          if (implicitElement instanceof JSIndexableImplicitElement) {
            // doAdd is called only when indexImplicitElement returns false for the element's
            // structure. Implicit elements that are not indexable are ignored.
            if (!JSElementIndexingDataStructureImpl.indexImplicitElement(((JSIndexableImplicitElement)implicitElement).getStructure(), null) &&
                !processor.doAdd(implicitElement)) {
              return false;
            }
          }
        }
      }
    }
    return true;
  }
}
