/*
 * Collects the exported symbols that match a name and imports one of them into the file that holds
 * a context element. execute and executeForAllVariants first gather candidates from the
 * exported-names and default-export stub indexes and pass them through an ImportElementFilter.
 * With one candidate, or with no editor, the first one is imported directly. Otherwise
 * getFinalElements narrows the list through a chain of filters and sorts it, off the dispatch
 * thread when library elements need module names, and then a popup asks the user to choose.
 * Whichever way the element is picked, the import goes through executeFor and runAction. A shared
 * map of precomputed module names links the filtering to the popup renderer, and NO_HINT_KEY marks
 * the context while a choice is pending.
 */
package com.intellij.lang.javascript.modules;

import com.intellij.codeInsight.hint.QuestionAction;
import com.intellij.codeInsight.navigation.NavigationUtil;
import com.intellij.ide.util.PsiElementListCellRenderer;
import com.intellij.lang.ecmascript6.psi.ES6ExportSpecifier;
import com.intellij.lang.ecmascript6.psi.JSExportAssignment;
import com.intellij.lang.ecmascript6.psi.impl.ES6CreateImportUtil;
import com.intellij.lang.ecmascript6.psi.impl.ES6ImportPsiUtil;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.ecmascript6.ES6QualifiedNamedElementRenderer;
import com.intellij.lang.javascript.flex.JSQualifiedNamedElementRenderer;
import com.intellij.lang.javascript.frameworks.react.ReactXmlExtension;
import com.intellij.lang.javascript.frameworks.react.references.JSXResolveUtil;
import com.intellij.lang.javascript.inspections.FileHeaderKeeper;
import com.intellij.lang.javascript.library.JSLibraryUtil;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpressionCodeFragment;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSXmlLiteralExpression;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.stubs.ES6DefaultAssignmentModuleIndex;
import com.intellij.lang.javascript.psi.stubs.ES6ExportedNamesIndex;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.application.TransactionGuard;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.command.CommandProcessor;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiPolyVariantReference;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.PsiElementProcessor;
import com.intellij.psi.stubs.StubIndex;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.Consumer;
import com.intellij.util.ObjectUtils;
import com.intellij.util.Processor;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Editor, name, context and filter are fixed at construction; every public entry point returns
 * early or asserts when the context or name is null, so one instance serves one name at one place.
 */
public class ES6ImportAction implements QuestionAction {
  /**
   * Set to true on the context (and on its parent when the context is an identifier) while module
   * names are computed or a popup is pending, and reset to false on the dispatch thread before the
   * deferred result is applied.
   */
  public static final Key<Boolean> NO_HINT_KEY = Key.create("ES6.auto.import.no.hint");
  public static final ImportElementFilter DEFAULT_FILTER = new DefaultElementFilter();

  /**
   * Read from the editor's user data only in unit test mode, to pick among several candidates by
   * the name getDebugNameForElement gives them instead of showing a popup.
   */
  public static final Key<String> NAME_TO_IMPORT = Key.create("name.for.import");

  @Nullable protected final Editor myEditor;
  @Nullable protected final String myName;
  @Nullable protected final PsiElement myContext;
  protected final ImportElementFilter myFilter;

  /**
   * A context counts as JSX when it is an XML tag name token or a JSX literal expression; the
   * default filter then applies its React-specific rules.
   */
  private static boolean isJSXContext(@NotNull PsiElement context) {
    return context.getNode().getElementType() == JSTokenTypes.XML_TAG_NAME || context instanceof JSXmlLiteralExpression;
  }

  /**
   * With no editor, executeForAllVariants never shows a popup and always imports the first
   * candidate found.
   */
  public ES6ImportAction(@Nullable PsiElement context, @NonNls @Nullable String name, @NotNull ImportElementFilter filter) {
    this(null, context, name, filter);
  }

  public ES6ImportAction(@Nullable Editor editor,
                         @Nullable PsiElement context,
                         @NonNls @Nullable String name,
                         @NotNull ImportElementFilter filter) {
    myContext = context;
    myEditor = editor;
    myName = name;
    myFilter = filter;
  }

  @Override
  public boolean execute() {
    executeForAllVariants();
    return true;
  }

  public void executeForAllVariants() {
    executeForAllVariants(null);
  }

  /**
   * Must run on the dispatch thread. For example, a single candidate is imported at once; three
   * candidates with an editor and none from a library go through getFinalElements synchronously,
   * and if only one survives it is imported without a popup.
   */
  public void executeForAllVariants(@Nullable Consumer<? super JSElement> postProcess) {
    ApplicationManager.getApplication().assertIsDispatchThread();

    if (myContext == null || myName == null || !myContext.isValid()) {
      return;
    }

    if (!myFilter.isValidContext(myContext)) {
      return;
    }

    List<JSElement> candidates = getCandidates();

    if (candidates.isEmpty()) {
      return;
    }

    // When there is no editor, the first candidate in index order is imported even if several
    // exist, and the final filtering and sorting are skipped.
    if (!shouldShowPopup(candidates) || myEditor == null) {
      addImport(candidates, postProcess);
      return;
    }


    // Written by getFinalElements, possibly on a pooled thread, and read later by the popup
    // renderer and debug names on the dispatch thread after submitTransaction.
    Map<PsiElement, JSModuleNameInfo> preRenderedQNames = new HashMap<>(); // filled by getFinalElements
    Project project = myContext.getProject();
    // Library elements live in CommonJS-module files under a library directory; because their
    // module names must be computed, this branch moves the work off the dispatch thread.
    Collection<JSElement> elementsFromLibraries = getElementsFromLibraries(project, candidates);
    PsiFile file = myContext.getContainingFile();

    if (!elementsFromLibraries.isEmpty()) {
      // Computes the final list under a read action, then returns to the dispatch thread through a
      // transaction; the context and editor are checked again there because they may have changed
      // or been disposed in the meantime.
      Runnable calcModuleNamesAndShowPopupIfNecessary = () -> {
        List<JSElement> newCandidates =
          ReadAction.compute(() -> getFinalElements(project, file, candidates, elementsFromLibraries, preRenderedQNames));

        TransactionGuard.submitTransaction(project, () -> {
          // Clears the flag set before the background work started, whatever the outcome of the
          // checks below.
          setNoHintFlag(false);

          if (!newCandidates.isEmpty() && myContext.isValid() && !myEditor.isDisposed()) {
            if (!shouldShowPopup(newCandidates)) {
              JSElement item = ContainerUtil.getFirstItem(newCandidates);

              // Cannot fail, because newCandidates was checked to be non-empty just above.
              assert item != null;
              if (!item.isValid()) return;

              Runnable runnable = () -> executeFor(item, postProcess);

              // Runs as a command named by getName so the import is undone as one step.
              CommandProcessor.getInstance().executeCommand(item.getProject(), runnable, getName(), this);
            }
            else {
              chooseElement(newCandidates, preRenderedQNames, postProcess);
            }
          }
        });
      };

      // Set before the work is scheduled, so the context is marked for the whole time the
      // computation runs.
      setNoHintFlag(true);

      // In tests the computation runs synchronously, so the import or selection has finished when
      // executeForAllVariants returns.
      if (ApplicationManager.getApplication().isUnitTestMode()) {
        calcModuleNamesAndShowPopupIfNecessary.run();
      }
      else {
        ApplicationManager.getApplication().executeOnPooledThread(calcModuleNamesAndShowPopupIfNecessary);
      }
    }
    else {
      List<JSElement> finalElements = getFinalElements(project, file, candidates, elementsFromLibraries, preRenderedQNames);
      if (!shouldShowPopup(finalElements)) {
        // The single filtered element is imported; if filtering removed every candidate, nothing
        // is imported.
        if (!finalElements.isEmpty()) {
          addImport(finalElements, postProcess);
        }
        return;
      }
      setNoHintFlag(true);
      chooseElement(finalElements, preRenderedQNames, postProcess);
    }
  }

  /**
   * Subclasses may override this; the default asks the user only when more than one candidate
   * remains.
   */
  protected boolean shouldShowPopup(@NotNull List<JSElement> candidates) {
    return candidates.size() > 1;
  }

  /**
   * For an identifier context, both the identifier and its parent are marked; when there is no
   * parent, the identifier itself is set twice.
   */
  private void setNoHintFlag(boolean value) {
    if (myContext == null || !myContext.isValid())  {
      return;
    }
    PsiElement toSet = myContext;
    if (myContext.getNode().getElementType() == JSTokenTypes.IDENTIFIER) {
      myContext.putUserData(NO_HINT_KEY, value);
      PsiElement parent = myContext.getParent();
      toSet = parent == null ? toSet : parent;
    }
    toSet.putUserData(NO_HINT_KEY, value);
  }

  /**
   * Imports the first element; callers only reach this with a non-empty list.
   */
  private void addImport(List<? extends JSElement> candidates, @Nullable final Consumer<? super JSElement> postProcess) {
    JSElement candidate = candidates.iterator().next();

    executeFor(candidate, postProcess);
  }

  /**
   * Skips the validity checks and the header handling done by executeFor and inserts the import
   * directly through runAction.
   */
  public void executeWithoutPrepare(@NotNull JSElement candidate) {
    assert myContext != null && myName != null;
    runAction(myEditor, myName, candidate, myContext);
  }

  /**
   * The FileHeaderKeeper is built over the context's external module scope before the import is
   * inserted. Afterwards, postProcess and the header move run together in one undo-transparent
   * write action, so undo treats them as part of the import. Nothing happens if either the
   * candidate or the context has become invalid.
   */
  public void executeFor(@NotNull final JSElement candidate, @Nullable final Consumer<? super JSElement> postProcess) {
    assert myContext != null && myName != null;

    if (candidate.isValid() && myContext.isValid()) {
      final FileHeaderKeeper keeper = new FileHeaderKeeper(ES6CreateImportUtil.getExternalModuleScope(myContext));
      executeWithoutPrepare(candidate);

      if (postProcess != null || keeper.canMove()) {
        CommandProcessor.getInstance().runUndoTransparentAction(() -> WriteAction.run(() -> {
          if (postProcess != null) {
            postProcess.consume(candidate);
          }

          if (keeper.canMove()) {
            if (myEditor != null && !myEditor.isDisposed()) {
              Document document = myEditor.getDocument();

              // Commits the editor document first, so the PSI reflects the inserted import before
              // the header is moved.
              PsiDocumentManager.getInstance(candidate.getProject()).commitDocument(document);
            }

            keeper.moveHeader();
          }
        }));
      }
    }
  }

  /**
   * A synchronous variant for callers that need the filtered list itself. Zero or one raw
   * candidates are returned unfiltered, and everything, library module names included, is computed
   * on the calling thread. The rendered names go into a throwaway map, and myFilter.isValidContext
   * is not consulted here.
   */
  @NotNull
  public List<JSElement> getDistinctCandidatesSync() {
    if (myContext == null || myName == null || !myContext.isValid()) {
      return ContainerUtil.emptyList();
    }

    List<JSElement> raw = getCandidates();

    if (raw.size() <= 1) {
      return raw;
    }

    Project project = myContext.getProject();
    PsiFile file = myContext.getContainingFile();

    Collection<JSElement> elementsFromLibraries = getElementsFromLibraries(project, raw);
    return getFinalElements(project, file, raw, elementsFromLibraries, new HashMap<>());
  }

  /**
   * Requires read access, because isContextValid asserts it; returns an empty list in dumb mode or
   * for an invalid or null context or name.
   */
  @NotNull
  public List<JSElement> getCandidates() {
    if (isContextValid(myContext) && myName != null) {
      Project project = myContext.getProject();
      GlobalSearchScope scope = ES6CreateImportUtil.createSymbolToImportSearchScope(project, myContext);
      JSImportPlaceInfo info = new JSImportPlaceInfo(myContext);
      final List<JSElement> candidates = new ArrayList<>();
      final List<ES6ExportSpecifier> exportSpecifiers = new ArrayList<>();
      final Set<PsiElement> scopesWithSpecifierExports = new HashSet<>();
      // Export specifiers are set aside for a later pass. Other importable elements become
      // candidates, and when they are exported from an external module, that module is recorded so
      // specifiers from the same module can be skipped later.
      Processor<JSElement> processor = toProcess -> {
        if (toProcess instanceof ES6ExportSpecifier) {
          exportSpecifiers.add((ES6ExportSpecifier)toProcess);
        }
        else if (ES6CreateImportUtil.isAvailableForImport(toProcess, info)) {
          candidates.add(toProcess);

          if (toProcess instanceof JSPsiElementBase) {
            JSPsiElementBase element = (JSPsiElementBase)toProcess;
            if (element.isExported()) {
              JSElement exportScope = ES6PsiUtil.getExportScope(element);

              if (ES6PsiUtil.isExternalModule(exportScope)) {
                scopesWithSpecifierExports.add(exportScope);
              }
            }
          }
        }
        return true;
      };
      StubIndex.getInstance().processElements(ES6ExportedNamesIndex.KEY, myName, project, scope, JSElement.class, processor);

      // A specifier is added only when its module contributed no direct exported declaration, is
      // not the container of the import place and is acceptable. For example, if a module declares
      // an exported Foo and also lists Foo in an export clause, it yields a single candidate.
      for (ES6ExportSpecifier specifier : exportSpecifiers) {
        JSElement exportScope = ES6PsiUtil.getExportScope(specifier);

        if (exportScope != null && !scopesWithSpecifierExports.contains(exportScope) && exportScope != info.getContainer() &&
            ES6CreateImportUtil.isAcceptableExportSpecifier(specifier)) {
          candidates.add(specifier);
        }
      }

      // For a default export whose expression is a qualified named element, only an unnamed one
      // (such as an anonymous class) is added, as the element itself; any other expression adds
      // the export assignment.
      Processor<JSExportAssignment> assignmentProcessor = toProcess -> {

        JSElement expression = toProcess.getStubSafeElement();
        if (expression instanceof JSQualifiedNamedElement) {
          if (((JSQualifiedNamedElement)expression).getName() == null) {
            candidates.add(expression);
          }
        }
        else {
          candidates.add(toProcess);
        }

        return true;
      };

      StubIndex.getInstance().processElements(ES6DefaultAssignmentModuleIndex.KEY, myName, project, scope, JSExportAssignment.class,
                                              assignmentProcessor);

      // Subclasses can adjust the list through the hook before the filter removes candidates that
      // do not suit the context.
      List<JSElement> result = additionalProcessCandidates(info, candidates);

      return myFilter.filterByContext(myContext, result);
    }
    return ContainerUtil.emptyList();
  }

  /**
   * Rejects null or invalid contexts, dumb mode and disposed projects, so the stub index lookups
   * in getCandidates only run when indexes are available.
   */
  @Contract("null -> false")
  protected boolean isContextValid(@Nullable PsiElement context) {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    if (context == null || !context.isValid()) return false;
    Project project = context.getProject();
    if (DumbService.isDumb(project) || project.isDisposed()) return false;
    return true;
  }

  @NotNull
  protected List<JSElement> additionalProcessCandidates(@NotNull JSImportPlaceInfo info, @NotNull List<JSElement> candidates) {
    return candidates;
  }

  /**
   * Expression code fragments import through the fragment itself; real files get the import
   * statement inserted at the context inside a write action.
   */
  protected void runAction(@Nullable Editor editor, @NotNull String name, @NotNull JSElement elementToImport, @NotNull PsiElement place) {
    assert myContext != null;
    final PsiFile containingFile = myContext.getContainingFile();

    if (containingFile instanceof JSExpressionCodeFragment) {
      ((JSExpressionCodeFragment)containingFile).importElement(elementToImport);
    }
    else {
      WriteAction.run(()-> ES6ImportPsiUtil.insertJSImport(myContext, name, elementToImport, editor));
    }
  }

  /**
   * Returns an empty list when the file is invalid or the project is closed or disposed. Otherwise
   * it fills renderedTexts and applies the filters in order, then sorts by module name length,
   * with elements that have no module name last. For example, module names lodash (6) and
   * lodash/fp (9) sort in that order.
   */
  @NotNull
  protected List<JSElement> getFinalElements(@NotNull Project project,
                                             @NotNull PsiFile file,
                                             @NotNull List<JSElement> candidates,
                                             @NotNull Collection<JSElement> elementsFromLibraries,
                                             @NotNull Map<PsiElement, JSModuleNameInfo> renderedTexts) {
    if (!file.isValid() || project.isDisposed() || !project.isOpen()) {
      return ContainerUtil.emptyList();
    }

    candidates = removeMergedElements(candidates, elementsFromLibraries);
    // Must run before the steps below, because they read the module names this call stores in
    // renderedTexts.
    candidates = fillExternalModuleNamesAndFilterByBlacklist(renderedTexts, candidates, file);

    // The nested-module and src filters see only library elements' module infos, so project
    // elements have no entry there and are always kept by those filters.
    Map<PsiElement, JSModuleNameInfo> libraryOnlyModulesInfos = createLibraryOnlyModulesInfos(elementsFromLibraries, renderedTexts);
    List<JSElement> withoutSimilar = removeSimilarModules(candidates, renderedTexts);
    List<JSElement> withoutNested = removeNestedLibraryModules(withoutSimilar, libraryOnlyModulesInfos);
    ArrayList<JSElement> sortedResult =
      ContainerUtil.newArrayList(removeSrcLibraryFiles(withoutNested, libraryOnlyModulesInfos));
    ContainerUtil.sort(sortedResult, Comparator.comparing(el -> {
      JSModuleNameInfo info = renderedTexts.get(el);
      return info == null ? Integer.MAX_VALUE : info.getModuleName().length();
    }));

    return sortedResult;
  }

  /**
   * Keeps the module infos of library elements that received a module name; library elements
   * without one are left out.
   */
  @NotNull
  protected static Map<PsiElement, JSModuleNameInfo> createLibraryOnlyModulesInfos(@NotNull Collection<JSElement> elementsFromLibraries,
                                                                                   @NotNull Map<PsiElement, JSModuleNameInfo> renderedTexts) {
    Map<PsiElement, JSModuleNameInfo> result = new HashMap<>();

    elementsFromLibraries.forEach(el -> {
      JSModuleNameInfo info = renderedTexts.get(el);

      if (info != null) {
        result.put(el, info);
      }
    });

    return result;
  }

  /**
   * In unit test mode the candidate whose debug name equals NAME_TO_IMPORT is chosen. A missing
   * name and a name that matches no candidate both throw, because Optional.map turns a null find
   * into an empty Optional. In test mode without an editor, nothing is chosen.
   */
  private void chooseElement(@NotNull List<? extends JSElement> candidates,
                             @NotNull Map<PsiElement, JSModuleNameInfo> preRenderedQNames,
                             @Nullable final Consumer<? super JSElement> postProcess) {
    ApplicationManager.getApplication().assertIsDispatchThread();
    PsiElementProcessor<JSElement> processor = createModuleProcessor(postProcess);

    if (ApplicationManager.getApplication().isUnitTestMode()) {
      if (myEditor != null) {
        processor.execute(Optional.ofNullable(myEditor.getUserData(NAME_TO_IMPORT))
          .map(name -> ContainerUtil.find(candidates, element -> getDebugNameForElement(element, preRenderedQNames).equals(name)))
          .orElseThrow(() -> new AssertionError("Import name must be specified for multiple candidates. Available names: " +
                                                StreamEx.of(candidates).map(element -> getDebugNameForElement(element, preRenderedQNames))
                                                  .joining(","))));
      }

      return;
    }

    assert myEditor != null;
    if (myEditor.isDisposed()) {
      return;
    }

    PsiElementListCellRenderer renderer = createRenderer(preRenderedQNames);
    NavigationUtil
      .getPsiElementPopup(candidates.toArray(JSElement.EMPTY_ARRAY), renderer, getModuleSelectionPopupTitle(), processor).showInBestPositionFor(myEditor);
  }

  /**
   * Uses the precomputed module path when one exists, and otherwise the element's container text.
   */
  @NotNull
  protected String getDebugNameForElement(@NotNull JSElement element, @NotNull Map<PsiElement, JSModuleNameInfo> preRenderedQNames) {
    JSModuleNameInfo info = preRenderedQNames.get(element);
    return ObjectUtils.coalesce(info == null ? null : info.getPath(), JSQualifiedNamedElementRenderer.getContainerText(element));
  }

  protected String getModuleSelectionPopupTitle() {
    return JSBundle.message("choose.class.to.import.title");
  }

  @NotNull
  public String getName() {
    // Used as the undo command name for imports started from this action.
    return "Import " + myName;
  }

  /**
   * The processor validates again when the user picks an element, since the popup can stay open
   * while the PSI changes; returning false ends processing after that single choice.
   */
  @NotNull
  private PsiElementProcessor<JSElement> createModuleProcessor(@Nullable final Consumer<? super JSElement> postProcess) {
    return new PsiElementProcessor<JSElement>() {
      @Override
      public boolean execute(@NotNull final JSElement element) {
        final Runnable action = () -> {
          if (myContext != null && myContext.isValid() && element.isValid()) {
            assert myName != null;
            executeFor(element, postProcess);
          }
        };
        CommandProcessor.getInstance().executeCommand(element.getProject(), action, getName(), this);
        return false;
      }
    };
  }

  @NotNull
  protected PsiElementListCellRenderer<JSElement> createRenderer(@NotNull Map<PsiElement, JSModuleNameInfo> preRenderedQNames) {
    // Shows the precomputed module path in parentheses when it is non-empty, and otherwise falls
    // back to the default container text.
    return new ES6QualifiedNamedElementRenderer<JSElement>() {
      @Override
      protected String getContainerText(JSElement element, String name) {
        JSModuleNameInfo info = preRenderedQNames.get(element);

        if (info != null) {
          String preRenderedQName = info.getPath();
          if (!StringUtil.isEmpty(preRenderedQName)) {
            return "(" + preRenderedQName + ")";
          }
        }

        return super.getContainerText(element, name);
      }
    };
  }

  /**
   * Requires read access. Only CommonJS-module candidates get an entry in renderedText, so the
   * map's keys are a subset of the returned list.
   */
  protected static List<JSElement> fillExternalModuleNamesAndFilterByBlacklist(@NotNull Map<PsiElement, JSModuleNameInfo> renderedText,
                                                                               @NotNull Collection<? extends JSElement> candidates,
                                                                               @NotNull PsiFile file) {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    List<JSElement> filtered = new ArrayList<>();

    for (JSElement element : candidates) {
      PsiFile containingFile = element.getContainingFile();

      // Modules with no resolvable module name from this file are dropped; others pass
      // without a map entry.
      if (containingFile instanceof JSFile && ((JSFile)containingFile).isCommonJSModule()) {
        JSModuleNameInfo nameToModule = ES6CreateImportUtil.getExternalFileModuleName(element, file, true);

        if (nameToModule != null) {
          filtered.add(element);
          renderedText.put(element, nameToModule);
        }
      }
      else {
        filtered.add(element);
      }
    }

    return filtered;
  }

  /**
   * Accepts only unqualified references that do not resolve to a local declaration; for example, a
   * bare Foo with no local binding passes, while a.Foo is rejected.
   */
  private static boolean checkReferenceExpressionAcceptable(@NotNull JSReferenceExpression referenceExpression) {
    if (!referenceExpression.isValid() || referenceExpression.getQualifier() != null) {
      return false;
    }

    String name = referenceExpression.getReferenceName();
    return JSStubBasedPsiTreeUtil.resolveReferenceLocally(referenceExpression, name) == null;
  }

  @NotNull
  private static Collection<JSElement> getElementsFromLibraries(@NotNull final Project project,
                                                                @NotNull final Collection<? extends JSElement> candidates) {
    // An element whose file has no virtual file is not counted as a library element.
    return ContainerUtil.filter(candidates, element -> {
      PsiFile file = element.getContainingFile();

      // Only module files located under a library directory count as library elements.
      if (file instanceof JSFile && ((JSFile)file).isCommonJSModule()) {
        VirtualFile fileToSearch = file.getVirtualFile();
        VirtualFile virtualFile = PsiUtilCore.getVirtualFile(file);

        if (virtualFile == null) {
          return false;
        }

        Pair<VirtualFile, VirtualFile> parentLibraryDirectory =
          ES6CreateImportUtil.findParentLibraryDirectory(project, fileToSearch, JSLibraryUtil.LIBRARY_DIR_NAMES);

        return parentLibraryDirectory != null;
      }

      return false;
    });
  }

  /**
   * Among non-library candidates outside external modules, only the first one with a given
   * non-empty qualified name is kept. For example, two global declarations both named ns.Foo leave
   * just the first. If nothing is removed, the input list is returned unchanged.
   */
  @NotNull
  protected static List<JSElement> removeMergedElements(@NotNull List<JSElement> candidates,
                                                        @NotNull Collection<JSElement> elementsFromLibraries) {
    Set<String> qNames = new HashSet<>();
    Set<JSElement> toRemove = new HashSet<>();

    for (final JSElement candidate : candidates) {
      if (elementsFromLibraries.contains(candidate)) {
        continue;
      }

      String qName = JSQualifiedNamedElementRenderer.getQualifiedName(candidate);

      if (StringUtil.isEmpty(qName)) {
        continue;
      }

      PsiElement module = ES6PsiUtil.findExternalModule(candidate);

      // The short-circuit matters: elements inside an external module never register their name,
      // so they can neither be removed nor cause later globals to be removed.
      if (module != null || qNames.add(qName)) {
        continue;
      }

      toRemove.add(candidate);
    }

    if (toRemove.isEmpty()) {
      return candidates;
    }

    return ContainerUtil.filter(candidates, el -> !toRemove.contains(el));
  }
  
  /**
   * Walks the module-name map rather than the candidates and drops each later element whose module
   * name was already seen. TypeScript modules and other symbols are tracked separately, so a
   * module and a symbol may share a name. Which duplicate survives follows the map's iteration
   * order; for example, two symbols both resolved to lodash leave one.
   */
  @NotNull
  private static List<JSElement> removeSimilarModules(@NotNull List<JSElement> candidates,
                                                      @NotNull Map<PsiElement, JSModuleNameInfo> calculatedModules) {
    // fast path
    if (calculatedModules.isEmpty() || calculatedModules.size() == 1) {
      return candidates;
    }

    Set<PsiElement> toRemove = new HashSet<>();
    Set<Map.Entry<PsiElement, JSModuleNameInfo>> entries = calculatedModules.entrySet();
    Set<String> uniqueModuleNamesForSymbols = new HashSet<>();
    Set<String> uniqueModuleNamesForModules = new HashSet<>();

    entries.forEach(entry -> {
      JSModuleNameInfo moduleInfo = entry.getValue();
      PsiElement elementToImport = entry.getKey();
      String pathText = moduleInfo.getModuleName();

      if (!StringUtil.isEmpty(pathText)) {
        if (elementToImport instanceof TypeScriptModule) {
          if (!uniqueModuleNamesForModules.add(pathText)) {
            toRemove.add(elementToImport);
          }
        }
        else if (!uniqueModuleNamesForSymbols.add(pathText)) {
          toRemove.add(elementToImport);
        }
      }
    });

    return StreamEx.of(candidates).filter(el -> !toRemove.contains(el)).toList();
  }

  @NotNull
  private static List<JSElement> removeNestedLibraryModules(@NotNull List<JSElement> candidates,
                                                            @NotNull Map<PsiElement, JSModuleNameInfo> calculatedModules) {
    // fast path
    if (candidates.size() <= 1) {
      return candidates;
    }

    // Root packages are the module files or directories of library elements that have a
    // package.json child.
    List<VirtualFile> rootPackages = StreamEx.of(calculatedModules.values())
      .map(el -> el.getModuleFileOrDirectory())
      .filter(el -> el.findChild("package.json") != null).toList();

    // another fast path
    if (rootPackages.isEmpty()) {
      return candidates;
    }

    return StreamEx.of(candidates)
      .filter(el -> {
        JSModuleNameInfo moduleInfo = calculatedModules.get(el);

        if (moduleInfo == null) {
          return true;
        }

        VirtualFile moduleFileOrDirectory = moduleInfo.getModuleFileOrDirectory();

        // file modules are always kept
        if (!moduleFileOrDirectory.isDirectory()) {
          return true;
        }

        // A directory module strictly inside a root package is dropped; isAncestor is strict, so a
        // root itself stays. For example, foo/lib under a root foo that has package.json is
        // removed.
        return rootPackages.stream().noneMatch(root -> VfsUtilCore.isAncestor(root, moduleFileOrDirectory, true));
      }).toList();
  }

  /**
   * Drops library candidates whose module name contains /src/, for example pkg/src/index when
   * pkg/lib/index is also present. If that would remove every candidate, the original list is
   * returned instead.
   */
  @NotNull
  protected static List<JSElement> removeSrcLibraryFiles(@NotNull List<JSElement> candidates,
                                                         @NotNull Map<PsiElement, JSModuleNameInfo> calculatedModules) {
    // fast path
    if (candidates.size() <= 1) {
      return candidates;
    }

    List<JSElement> newCandidates = ContainerUtil.filter(candidates, el -> {
      JSModuleNameInfo info = calculatedModules.get(el);

      if (info == null) {
        return true;
      }

      String path = info.getModuleName();
      return !path.contains("/src/");
    });

    return newCandidates.size() > 0 ? newCandidates : candidates;
  }


  /**
   * isValidContext decides whether the action runs at all; filterByContext trims the collected
   * candidates for the import place.
   */
  public interface ImportElementFilter {
    @NotNull
    List<JSElement> filterByContext(@NotNull PsiElement context, @NotNull List<JSElement> result);

    boolean isValidContext(@NotNull PsiElement context);
  }

  public static class DefaultElementFilter implements ImportElementFilter {
    @NotNull
    @Override
    public List<JSElement> filterByContext(@NotNull PsiElement context,
                                           @NotNull List<JSElement> result) {
      // Outside JSX the candidates pass unchanged; inside JSX only possible React components
      // exported from an external module remain.
      if (result.isEmpty()) return result;

      if (isJSXContext(context)) {
        return ContainerUtil.filter(result, el -> {
          if (!ReactXmlExtension.isPossibleReactComponent(el)) {
            return false;
          }

          JSElement scope = ES6PsiUtil.getExportScope(el);
          if (scope == null) {
            return false;
          }

          return ES6PsiUtil.isExternalModule(scope);
        });
      }

      return result;
    }

    @Override
    public boolean isValidContext(@NotNull PsiElement context) {
      // Inside a JSX literal, the context is valid only when the top-level tag reference exists
      // and does not resolve locally. A JSX tag name without an enclosing literal is valid.
      // Outside JSX, non-reference contexts are valid, and references must pass
      // checkReferenceExpressionAcceptable.
      if (isJSXContext(context)) {
        final JSXmlLiteralExpression expression = PsiTreeUtil.getParentOfType(context, JSXmlLiteralExpression.class, false);

        if (expression != null) {
          PsiPolyVariantReference topLevelReference = JSXResolveUtil.getTopLevelReference(expression);

          if (topLevelReference == null) {
            return false;
          }
          else {
            return JSStubBasedPsiTreeUtil.resolveReferenceLocally(topLevelReference, topLevelReference.getCanonicalText()) == null;
          }
        }
        else {
          return true;
        }
      }
      else {
        return !(context instanceof JSReferenceExpression) ||
               checkReferenceExpressionAcceptable((JSReferenceExpression)context);
      }
    }
  }
}
