/*
 * Finds global symbols declared in the current JavaScript or TypeScript file for which no
 * reference is found in their search scope, and marks them as unused with a quick fix that removes
 * them. doCollectInformation checks the highlighting level and the inspection profile, collects
 * candidates with a visitor, then runs searchForUnusedSymbols. That search first settles what it
 * can cheaply from a cache and the word index, then resolves references file by file in the files
 * that contain a candidate's name. Results go into a queue that doApplyInformationToEditor reads
 * afterwards to build highlight infos for the file's dirty range.
 */
package com.intellij.lang.javascript.inspections.unusedsymbols;

import com.intellij.codeHighlighting.HighlightDisplayLevel;
import com.intellij.codeHighlighting.TextEditorHighlightingPass;
import com.intellij.codeInsight.daemon.HighlightDisplayKey;
import com.intellij.codeInsight.daemon.impl.AnnotationHolderImpl;
import com.intellij.codeInsight.daemon.impl.DaemonCodeAnalyzerEx;
import com.intellij.codeInsight.daemon.impl.HighlightInfo;
import com.intellij.codeInsight.daemon.impl.UpdateHighlightersUtil;
import com.intellij.codeInsight.daemon.impl.analysis.HighlightingLevelManager;
import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ex.InspectionProfileImpl;
import com.intellij.javascript.JSFileReference;
import com.intellij.lang.ASTNode;
import com.intellij.lang.annotation.Annotation;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.annotation.AnnotationSession;
import com.intellij.lang.ecmascript6.psi.ES6ExportDefaultAssignment;
import com.intellij.lang.ecmascript6.psi.ES6ExportSpecifier;
import com.intellij.lang.ecmascript6.psi.ES6ImportCall;
import com.intellij.lang.ecmascript6.psi.ES6ImportSpecifier;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.highlighting.JSFixFactory;
import com.intellij.lang.javascript.inspections.JSUnusedGlobalSymbolsInspection;
import com.intellij.lang.javascript.inspections.JSUnusedLocalSymbolsInspection;
import com.intellij.lang.javascript.library.JSLibraryUtil;
import com.intellij.lang.javascript.presentable.JSNamedElementPresenter;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSCallLikeExpression;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInterface;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.lang.javascript.validation.JSAnnotatorProblemReporter;
import com.intellij.lang.javascript.validation.fixes.FixAndIntentionAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.profile.codeInspection.InspectionProjectProfileManager;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.SyntaxTraverser;
import com.intellij.psi.impl.search.PsiSearchHelperImpl;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.PsiSearchHelper;
import com.intellij.psi.search.SearchScope;
import com.intellij.util.NullableFunction;
import com.intellij.util.ObjectUtils;
import com.intellij.util.ThreeState;
import com.intellij.util.containers.BidirectionalMultiMap;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;

import gnu.trove.THashSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSUnusedGlobalSymbolsPass extends TextEditorHighlightingPass {
  @NotNull private final PsiFile myFile;
  /**
   * Filled during doCollectInformation and drained in doApplyInformationToEditor, so collection
   * must run first; a concurrent queue lets the two phases share it.
   */
  private final Queue<PsiElement> myUnusedSymbols = new ConcurrentLinkedQueue<>();

  protected JSUnusedGlobalSymbolsPass(@NotNull PsiFile file, @NotNull Document document) {
    super(file.getProject(), document);
    myFile = file;
  }

  @Override
  public void doCollectInformation(@NotNull ProgressIndicator progress) {
    // Files not inspected at the current highlighting level get no results, so the apply phase
    // finds an empty queue.
    if (!HighlightingLevelManager.getInstance(myProject).shouldInspect(myFile)) {
      return;
    }

    InspectionProfileImpl profile = InspectionProjectProfileManager.getInstance(myProject).getCurrentProfile();
    final HighlightDisplayKey
      displayKey = HighlightDisplayKey.find(JSUnusedGlobalSymbolsInspection.SHORT_NAME);
    // A disabled inspection, or one set to DO_NOT_SHOW for this file, ends collection before any
    // costly search.
    if (!profile.isToolEnabled(displayKey, myFile) || profile.getErrorLevel(displayKey, myFile) == HighlightDisplayLevel.DO_NOT_SHOW) {
      return;
    }

    // The unwrapped tool carries this profile's inspection settings, which the candidate collector
    // consults.
    JSUnusedGlobalSymbolsInspection tool = (JSUnusedGlobalSymbolsInspection)profile.getUnwrappedTool(
      JSUnusedGlobalSymbolsInspection.SHORT_NAME, myFile);
    if (tool == null) {
      return;
    }

    Set<PsiElement> candidates = new THashSet<>();
    JSUnusedGlobalCandidatesCollector collector = new JSUnusedGlobalCandidatesCollector(candidates, tool);
    // Every PSI element in the file is offered to the collector, which decides which of them go
    // into the candidate set.
    for (PsiElement element : SyntaxTraverser.psiTraverser(myFile)) {
      element.accept(collector);
    }

    searchForUnusedSymbols(myFile, candidates, myUnusedSymbols);
  }

  /**
   * The steps must run in this order: the visitor registers pairs, the cheap pass discards settled
   * cases and gathers files, the per-file pass resolves references, and only then are results
   * copied out.
   */
  public static void searchForUnusedSymbols(@NotNull PsiFile file,
                                            @NotNull Set<PsiElement> candidates,
                                            @NotNull Queue<PsiElement> outUnusedSymbols) {
    UnusedElementsData unusedElementsData = new UnusedElementsData(file);

    // The visitor reports pairs of an element to search and an element to report; one reported
    // element may have several search elements, and it counts as used as soon as any one of them
    // is.
    JSUnusedSymbolsVisitor inspectionVisitor = new JSUnusedSymbolsVisitor(unusedElementsData::addProcessedCandidate);

    for (PsiElement candidate : candidates) {
      candidate.accept(inspectionVisitor);
    }

    unusedElementsData.searchForCandidateReferencingFiles();

    unusedElementsData.searchInCandidateFiles();

    unusedElementsData.fillElementsToReport(outUnusedSymbols);
  }

  /**
   * Returns the words to look up in the word index. For an export default, the file name without
   * an implicit extension is used: "util.js" gives {"util"}, and "index.ts" inside directory
   * "button" gives {"index", "button"}, since an import can name either the file or its directory.
   */
  @NotNull
  private static Set<String> getNamesToSearch(@NotNull PsiElement elementToSearch) {
    String candidateName = null;
    final PsiElement exportDefault = ES6PsiUtil.getExportDefaultElement(elementToSearch);
    if (exportDefault != null) {
      final PsiFile file = elementToSearch.getContainingFile();
      final String nameWithoutExtension =
        JSFileReference.getFileNameWithoutExtension(file.getName(), JSFileReference.IMPLICIT_EXTENSIONS);
      if ("index".equals(nameWithoutExtension)) {
        @Nullable PsiDirectory parentDir = file.getContainingDirectory();
        if (parentDir != null) {
          return ContainerUtil.set(nameWithoutExtension, parentDir.getName());
        }
      }
      return Collections.singleton(nameWithoutExtension);
    }

    if (elementToSearch instanceof JSNamedElement) {
      // A constructor is called by the name of its class.
      final JSClass constructorClass = ES6PsiUtil.getES6ConstructorClass(elementToSearch);
      // Example: for `constructor()` inside `class Foo`, the searched word is "Foo", not
      // "constructor".
      candidateName = (constructorClass != null ? constructorClass : (JSNamedElement)elementToSearch).getName();
    }
    else
    if (elementToSearch instanceof ES6ImportSpecifier) {
      candidateName = ((ES6ImportSpecifier)elementToSearch).getReferenceName();
    }
    else {
      // An unsupported element type is logged and produces an empty set, which the caller treats
      // as "used", so nothing is reported for it.
      Logger.getInstance(JSUnusedSymbolsVisitor.class).error("Unknown element passed: " + elementToSearch.getClass().getSimpleName());
    }
    return candidateName != null ? Collections.singleton(candidateName) : Collections.emptySet();
  }

  /**
   * A null result means "do not search", and callers then treat the element as used. It is null
   * for elements without a virtual file, in library or probable library files, with a use scope
   * that is not global, or outside the project's full scope; otherwise it is the use scope with
   * library files removed.
   */
  @Nullable
  public static GlobalSearchScope getScopeForSearch(@NotNull PsiElement elementToSearch) {
    Project project = elementToSearch.getProject();
    ProjectFileIndex projectFileIndex = ProjectRootManager.getInstance(project).getFileIndex();
    VirtualFile virtualFile = elementToSearch.getContainingFile().getVirtualFile();
    if (virtualFile == null
        || projectFileIndex.isInLibrary(virtualFile) ||
        JSLibraryUtil.isProbableLibraryFile(virtualFile, project)) {
      return null;
    }

    SearchScope useScope = elementToSearch.getUseScope();
    if (!(useScope instanceof GlobalSearchScope)) {
      return null;
    }

    if (!GlobalSearchScope.allScope(project).contains(virtualFile)) {
      return null;
    }
    return JSUnusedGlobalSymbolsInspection.skipLibraryFiles(project, (GlobalSearchScope)useScope);
  }

  @Override
  public void doApplyInformationToEditor() {
    if (myDocument == null) {
      return;
    }
    // A null dirty range means this pass has nothing to refresh in the document, so the queued
    // results are not applied.
    TextRange range = DaemonCodeAnalyzerEx.getInstanceEx(myProject).getFileStatusMap().getFileDirtyScope(myDocument, getId());
    if (range == null) {
      return;
    }
    AnnotationHolder annotationHolder = new AnnotationHolderImpl(new AnnotationSession(myFile));
    List<HighlightInfo> infos = new ArrayList<>(myUnusedSymbols.size());
    JSAnnotatorProblemReporter reporter = new JSAnnotatorProblemReporter(annotationHolder);
    // Each queued symbol is turned into a descriptor; elements that are skipped or have no name
    // identifier return null and get no highlight.
    for (PsiElement unusedSymbol : myUnusedSymbols) {
      final JSUnusedSymbolProblemDescriptor problemDescriptor = registerProblem(unusedSymbol);
      if (problemDescriptor == null) {
        continue;
      }
      Annotation annotation = reporter.registerProblem(problemDescriptor.myIdentifier,
                                                       problemDescriptor.myRange,
                                                       problemDescriptor.myMessage,
                                                       null,
                                                       JSUnusedGlobalSymbolsInspection.SHORT_NAME,
                                                       problemDescriptor.myFixes,
                                                       IntentionAction.EMPTY_ARRAY);
      if (annotation != null) {
        // The unused-symbol highlight type overrides the severity styling the annotation would
        // otherwise get.
        annotation.setHighlightType(ProblemHighlightType.LIKE_UNUSED_SYMBOL);
        infos.add(HighlightInfo.fromAnnotation(annotation));
      }
    }
    // Highlighters carrying this pass's id are replaced only inside the dirty range, so symbols
    // that are no longer unused lose their earlier highlight there.
    UpdateHighlightersUtil.setHighlightersToEditor(myProject, myDocument, range.getStartOffset(), range.getEndOffset(), infos, getColorsScheme(),
                                                   getId());
  }

  private static boolean isToSkipFromUnused(PsiElement element) {
    // A TypeScript interface named "ImportMeta" is never reported.
    return element instanceof TypeScriptInterface && "ImportMeta".equals(((TypeScriptInterface)element).getName());
  }

  /**
   * Builds the text, the fix and the anchor for one unused element. Named elements are anchored on
   * their name identifier; other elements are anchored on themselves, and an export default
   * assignment gets its range narrowed to the keywords.
   */
  @Nullable
  public static JSUnusedSymbolProblemDescriptor registerProblem(@NotNull PsiElement element) {
    if (isToSkipFromUnused(element)) {
      return null;
    }
    TextRange range = null;
    PsiElement identifier;
    if (element instanceof JSNamedElement) {
      identifier = ((JSNamedElement)element).getNameIdentifier();
    }
    else {
      identifier = element;
      if (identifier instanceof ES6ExportDefaultAssignment) {
        range = exportDefaultHighlightRangeCorrection(element);
      }
    }

    // Named elements with no name identifier, such as anonymous ones, cannot be anchored and are
    // not reported.
    if (identifier == null) {
      return null;
    }
    FixAndIntentionAction fix = JSFixFactory.getInstance().removeElementLocalQuickFix(
      new JSNamedElementPresenter(element).describeWithShortName());
    // Binding the fix to the identifier ties the removal to the highlighted element.
    fix.registerElementRefForFix(identifier, null);
    LocalQuickFix[] fixes = { fix };

    String message = JSUnusedLocalSymbolsInspection.unusedMessage(element);
    if (element.getParent() instanceof ES6ExportDefaultAssignment ||
        element instanceof ES6ExportDefaultAssignment ||
        element instanceof ES6ExportSpecifier)
    {
      // For default exports and export specifiers, the "#ref" placeholder is removed from the
      // message and the leftover whitespace trimmed.
      message = message.replace("#ref", "").trim();
    }

    return new JSUnusedSymbolProblemDescriptor(identifier, range, message, fixes);
  }

  /**
   * Returns the range from the start of "export" to the end of "default", e.g. "export default" in
   * `export default function () {}`. It is used only when both keywords are present and "export"
   * comes first; otherwise null is returned and no explicit range is passed.
   */
  private static TextRange exportDefaultHighlightRangeCorrection(@NotNull PsiElement element) {
    final ASTNode node = element.getNode();
    ASTNode exportNode = node.findChildByType(JSTokenTypes.EXPORT_KEYWORD);
    ASTNode defaultNode = node.findChildByType(JSTokenTypes.DEFAULT_KEYWORD);
    if (exportNode != null && defaultNode != null && exportNode.getStartOffset() < defaultNode.getStartOffset()) {
      return TextRange.create(exportNode.getTextRange().getStartOffset(), defaultNode.getTextRange().getEndOffset());
    }
    return null;
  }

  public static class JSUnusedSymbolProblemDescriptor {
    @NotNull public final PsiElement myIdentifier;
    /**
     * Null when the whole identifier is highlighted; set only for the narrowed export default
     * range.
     */
    @Nullable public final TextRange myRange;
    @NotNull public final String myMessage;
    @NotNull public final LocalQuickFix[] myFixes;

    public JSUnusedSymbolProblemDescriptor(@NotNull PsiElement nameIdentifier,
                                           @Nullable TextRange range,
                                           @NotNull String message,
                                           @NotNull LocalQuickFix[] fixes) {
      myIdentifier = nameIdentifier;
      myRange = range;
      myMessage = message;
      myFixes = fixes;
    }
  }

  /**
   * Holds the state of one search run. Elements are removed from processedCandidates as soon as
   * they are known to be used or unused, so whatever keys remain are still undecided.
   */
  private static class UnusedElementsData {
    /**
     * Keys are elements to report and values are the elements whose references count as a use of
     * them.
     */
    private final BidirectionalMultiMap<PsiElement, PsiElement> processedCandidates = new BidirectionalMultiMap<>();
    /**
     * Maps each file containing a searched word to the search elements whose word it contains.
     */
    private final MultiMap<VirtualFile, PsiElement> candidateReferencingFiles = MultiMap.create();
    /**
     * Reported elements with no search element left to look up; they are reported without any
     * per-file search.
     */
    private final Set<PsiElement> definitelyUnusedElementsToReport = new HashSet<>();
    @NotNull private final PsiFile myFile;

    UnusedElementsData(@NotNull PsiFile baseFile) {
      myFile = baseFile;
    }

    void addProcessedCandidate(@NotNull PsiElement elementToSearch, @NotNull PsiElement elementToReport) {
      // Stored with the reported element as key so that removing a key drops all of its search
      // elements at once.
      processedCandidates.put(elementToReport, elementToSearch);
    }

    /**
     * Sorts each reported element into used, unused or pending. A cache YES means used. A cache NO
     * means the element itself is not searched again, and only a public static TypeScript member
     * is searched through its class instead. A null scope, no names, or too many occurrences also
     * count as used, so those are never reported. When none of its search elements produced files,
     * the element is unused.
     */
    void searchForCandidateReferencingFiles() {
      Set<PsiElement> definitelyUsedElementsToReport = new HashSet<>();
      NextElementToReport:
      for (PsiElement elementToReport : processedCandidates.getKeys()) {
        boolean hasFilesToCheck = false;
        for (PsiElement elementToSearch : processedCandidates.getValues(elementToReport)) {

          final ThreeState isUsed = JSUnusedGlobalSymbolCache.isUsedImplicitlyOrFromCache(elementToSearch);
          if (isUsed == ThreeState.YES) {
            definitelyUsedElementsToReport.add(elementToReport);
            continue NextElementToReport;
          }
          if (isUsed == ThreeState.NO) {
            elementToSearch = substituteForStaticTsMember(elementToSearch);
            if (elementToSearch == null) {
              // The cache already says unused and there is no class to search instead, so this
              // search element adds no files.
              continue;
            }
          }

          PsiSearchHelperImpl searchHelper = (PsiSearchHelperImpl)PsiSearchHelper.getInstance(elementToSearch.getProject());

          GlobalSearchScope globalSearchScope = getScopeForSearch(elementToSearch);

          if (globalSearchScope == null) {
            definitelyUsedElementsToReport.add(elementToReport);
            continue NextElementToReport;
          }
          Set<String> namesToSearch = getNamesToSearch(elementToSearch);
          if (namesToSearch.isEmpty()) {
            definitelyUsedElementsToReport.add(elementToReport);
            continue NextElementToReport;
          }

          for (String name : namesToSearch) {
            // Names that occur too often are treated as used instead of searched, which bounds the
            // cost of the pass.
            if (searchHelper.isCheapEnoughToSearch(name, globalSearchScope, myFile, null) == PsiSearchHelper.SearchCostResult.TOO_MANY_OCCURRENCES) {
              definitelyUsedElementsToReport.add(elementToReport);
              continue NextElementToReport;
            }
          }

          hasFilesToCheck = true;
          for (String name : namesToSearch) {
            // A copy of the loop variable that can be captured by the lambda.
            PsiElement finalElementToSearch = elementToSearch;
            searchHelper.processFilesWithText(globalSearchScope, (short)0xff, true, name,
                                              (virtualFile) -> {
                                                candidateReferencingFiles.putValue(virtualFile, finalElementToSearch);
                                                return true;
                                              });
          }
        }
        if (!hasFilesToCheck) {
          definitelyUnusedElementsToReport.add(elementToReport);
        }
      }
      // Both sets leave the map; unused elements stay recorded in
      // definitelyUnusedElementsToReport, so the remaining keys are exactly the pending ones.
      removeCandidateElementsToReport(definitelyUnusedElementsToReport);
      removeCandidateElementsToReport(definitelyUsedElementsToReport);
    }

    private void removeCandidateElementsToReport(@NotNull Collection<PsiElement> elementsToReport) {
      for (PsiElement elementToReport : elementsToReport) {
        processedCandidates.removeKey(elementToReport);
      }
    }

    /**
     * Resolves references one file at a time. The first reference found for any search element
     * marks all reported elements tied to it as used, and the result is stored in the cache.
     */
    void searchInCandidateFiles() {
      for (Map.Entry<VirtualFile, Collection<PsiElement>> entry : candidateReferencingFiles.entrySet()) {
        final VirtualFile candidateReferencingFile = entry.getKey();
        final Collection<PsiElement> elementsToSearch = entry.getValue();

        // check out last iteration elements
        elementsToSearch.retainAll(processedCandidates.getValues());
        if (elementsToSearch.isEmpty()) continue;
        final PsiFile psiFile = myFile.getManager().findFile(candidateReferencingFile);
        if (psiFile == null) continue;
        final GlobalSearchScope fileScope = GlobalSearchScope.fileScope(psiFile);
        for (PsiElement elementToSearch : elementsToSearch) {
          final PsiReference reference = JSUnusedGlobalSymbolCache.findAnyReference(elementToSearch, fileScope);
          if (reference == null) {
            // A static member that has no direct reference is checked through its class. If it has
            // a class, the export default fallback is skipped even when nothing acceptable is
            // found.
            if (handleSubstitutedElement(elementToSearch, fileScope,
                                         UnusedElementsData::substituteForStaticTsMember,
                                         UnusedElementsData::isOwnStaticAccess)) {
              continue;
            }
            handleSubstitutedElement(elementToSearch, fileScope,
                                     UnusedElementsData::substituteForExportDefault,
                                     UnusedElementsData::isDynamicWholeModuleImport);
          }
          else {
            // Copied first, because removing keys changes the map this collection is read from.
            removeCandidateElementsToReport(new ArrayList<>(processedCandidates.getKeys(elementToSearch)));
            JSUnusedGlobalSymbolCache.saveFoundReference(reference, elementToSearch);
          }
        }
      }

      // Search elements still pending after every file were never found, so the cache records them
      // with no reference.
      for (PsiElement elementToSearch : processedCandidates.getValues()) {
        JSUnusedGlobalSymbolCache.saveFoundReference(null, elementToSearch);
      }
    }

    /**
     * Returns false only when the substitute function gives null. Otherwise it returns true, and
     * it marks the element used only if the substitute has a reference that the condition accepts.
     */
    private boolean handleSubstitutedElement(PsiElement elementToSearch,
                                             GlobalSearchScope fileScope,
                                             NullableFunction<PsiElement, PsiElement> substitute,
                                             Condition<PsiReference> isAcceptableReference) {
      PsiElement element = substitute.fun(elementToSearch);
      if (element == null) {
        return false;
      }
      final PsiReference reference = JSUnusedGlobalSymbolCache.findAnyReference(element, fileScope);
      if (reference == null || !isAcceptableReference.value(reference)) {
        return true;
      }
      removeCandidateElementsToReport(new ArrayList<>(processedCandidates.getKeys(elementToSearch)));
      JSUnusedGlobalSymbolCache.saveFoundReference(reference, elementToSearch);
      return true;
    }

    /**
     * Returns the class of a public static member, so that uses of the class can stand in for uses
     * of the member; returns null for anything else.
     */
    @Nullable
    private static PsiElement substituteForStaticTsMember(@Nullable PsiElement elementToSearch) {
      if (elementToSearch instanceof JSAttributeListOwner) {
        JSAttributeList list = ((JSAttributeListOwner)elementToSearch).getAttributeList();
          if (list != null &&
              list.getAccessType() == JSAttributeList.AccessType.PUBLIC &&
              list.hasModifier(JSAttributeList.ModifierType.STATIC)) {
            return JSResolveUtil.getClassOfContext(elementToSearch);
          }
      }
      return null;
    }

    /**
     * Accepts a reference expression unless it is called or constructed, or is the qualifier of
     * another reference. A bare `Foo` passed as a value is accepted, while `Foo()`, `new Foo` and
     * the `Foo` in `Foo.bar` are not.
     */
    private static boolean isOwnStaticAccess(@NotNull PsiReference reference) {
      if (reference instanceof JSReferenceExpression) {
        PsiElement parent = ((JSReferenceExpression)reference).getContext();
        if (parent instanceof JSCallLikeExpression) {
          return false;
        }
        else if (parent instanceof JSReferenceExpression) {
          return ((JSReferenceExpression)parent).getQualifier() != reference;
        }
        return true;
      }
      return false;
    }

    @Nullable
    private static PsiElement substituteForExportDefault(@Nullable PsiElement elementToSearch) {
      // For an export default the containing file is searched, so a reference to the module itself
      // can count as a use.
      return elementToSearch instanceof ES6ExportDefaultAssignment ? elementToSearch.getContainingFile() : null;
    }

    /**
     * Accepts only a string literal passed to require(...) or import(...) whose result is used.
     * `const m = require("./a")` is accepted, but `require("./a");` and `await import("./a");` as
     * bare statements are not.
     */
    private static boolean isDynamicWholeModuleImport(@NotNull PsiReference reference) {
      final PsiElement element = reference.getElement();

      if (element instanceof JSLiteralExpression) {
        final PsiElement parent = ObjectUtils.coalesce(JSUtils.findCallExprByArg(element), element.getParent());
        if ((parent instanceof JSCallExpression && ((JSCallExpression)parent).isRequireCall()) ||
            parent instanceof ES6ImportCall)
        {
          PsiElement importTarget = JSUtils.getParentSkipParentheses(parent);
          // For `await import(...)`, the await expression is stepped over so the statement check
          // looks at its parent.
          if (parent instanceof ES6ImportCall && ES6PsiUtil.isAwaitExpression(importTarget)) {
            importTarget = importTarget.getParent();
          }
          return !(importTarget instanceof JSExpressionStatement);
        }
      }
      return false;
    }

    /**
     * The output holds elements found unused without any per-file search, plus those still pending
     * after every candidate file was checked.
     */
    void fillElementsToReport(@NotNull Collection<PsiElement> outElementsToReport) {
      outElementsToReport.addAll(definitelyUnusedElementsToReport);
      outElementsToReport.addAll(processedCandidates.getKeys());
    }
  }
}
