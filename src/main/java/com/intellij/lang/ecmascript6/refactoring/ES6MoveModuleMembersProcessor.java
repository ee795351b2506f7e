/*
 * Moves top-level ES6 module members from a source module into a destination module and rewrites
 * the code that refers to them. The constructor records each member's moved sibling range and what
 * its own references need. findUsages collects outside references and the import/export
 * declarations that point at either module; it fills two fields that the move step reads, so it
 * must run before performRefactoring. preprocessUsages reports conflicts such as name clashes,
 * non-ES6 usages, unexported local usages and dialect problems. performRefactoring copies the
 * ranges into the destination, rewrites usages, imports and exports, deletes the originals,
 * optimizes imports in both modules, formats, and hands the new members to the callback.
 */
package com.intellij.lang.ecmascript6.refactoring;

import com.intellij.lang.ecmascript6.psi.ES6ExportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6ExportDefaultAssignment;
import com.intellij.lang.ecmascript6.psi.ES6ExportSpecifier;
import com.intellij.lang.ecmascript6.psi.ES6ExportedDefaultBinding;
import com.intellij.lang.ecmascript6.psi.ES6FromClause;
import com.intellij.lang.ecmascript6.psi.ES6ImportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportDeclarationPart;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportSpecifier;
import com.intellij.lang.ecmascript6.psi.ES6ImportSpecifier;
import com.intellij.lang.ecmascript6.psi.ES6ImportedBinding;
import com.intellij.lang.ecmascript6.psi.impl.ES6CreateImportUtil;
import com.intellij.lang.ecmascript6.psi.impl.ES6ImportPsiUtil;
import com.intellij.lang.ecmascript6.psi.impl.ES6ImportPsiUtil.ImportExportType;
import com.intellij.lang.ecmascript6.refactoring.ES6ModuleMemberInfo.MovedElementRange;
import com.intellij.lang.ecmascript6.resolve.ES6ImportHandler;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.frameworks.react.ReactXmlExtension;
import com.intellij.lang.javascript.inspections.FileHeaderKeeper;
import com.intellij.lang.javascript.names.JSNameSuggestionsUtil;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSEmbeddedContent;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSRecursiveWalkingElementVisitor;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptCastExpression;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeAssertion;
import com.intellij.lang.javascript.psi.ecma6.impl.JSXXmlLiteralExpressionImpl;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.psi.impl.JSPsiElementFactory;
import com.intellij.lang.javascript.psi.resolve.JSResolveResult;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.lang.javascript.refactoring.FormatFixer;
import com.intellij.lang.javascript.refactoring.util.JSRefactoringUtil;
import com.intellij.lang.javascript.validation.fixes.JSAttributeListWrapper;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiErrorElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiPolyVariantReference;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.psi.impl.source.PostprocessReformattingAspect;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.xml.XmlTag;
import com.intellij.refactoring.BaseRefactoringProcessor;
import com.intellij.refactoring.listeners.RefactoringElementListener;
import com.intellij.refactoring.ui.UsageViewDescriptorAdapter;
import com.intellij.refactoring.util.MoveRenameUsageInfo;
import com.intellij.refactoring.util.RefactoringUIUtil;
import com.intellij.usageView.UsageInfo;
import com.intellij.usageView.UsageViewDescriptor;
import com.intellij.util.Consumer;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.ObjectUtils;
import com.intellij.util.Processor;
import com.intellij.util.containers.MultiMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.intellij.lang.ecmascript6.refactoring.ES6ModuleMemberInfo.findMovedRange;
import static com.intellij.lang.ecmascript6.refactoring.ES6ModuleMemberInfo.getMember;
import static com.intellij.lang.ecmascript6.refactoring.ES6ModuleMemberInfo.getTopLevelDeclaration;
import static com.intellij.lang.ecmascript6.refactoring.ES6ReferenceExpressionsInfo.addValidations;
import static com.intellij.lang.ecmascript6.refactoring.ES6ReferenceExpressionsInfo.getInfoForRange;
import static com.intellij.lang.ecmascript6.resolve.ES6PsiUtil.findDefaultExport;
import static com.intellij.lang.ecmascript6.resolve.ES6PsiUtil.findExternalModule;
import static com.intellij.lang.ecmascript6.resolve.ES6PsiUtil.isExternalModule;
import static com.intellij.lang.javascript.DialectDetector.dialectOfElement;
import static com.intellij.lang.javascript.DialectDetector.isJSX;
import static com.intellij.lang.javascript.DialectDetector.languageDialectOfElement;
import static com.intellij.lang.javascript.JSBundle.message;
import static com.intellij.lang.javascript.psi.impl.JSPsiImplUtils.findLeadingCommentOrSelf;
import static com.intellij.lang.javascript.psi.impl.JSPsiImplUtils.getSiblingsForward;
import static com.intellij.lang.javascript.psi.impl.JSPsiImplUtils.isArrowFunction;
import static com.intellij.lang.javascript.refactoring.util.JSFunctionsRefactoringUtil.convertGenericArrowParameterForTSX;
import static com.intellij.openapi.application.ApplicationManager.getApplication;
import static com.intellij.openapi.util.text.StringUtil.isEmpty;
import static com.intellij.psi.SyntaxTraverser.psiTraverser;
import static com.intellij.psi.search.GlobalSearchScope.fileScope;
import static com.intellij.psi.util.PsiTreeUtil.isAncestor;
import static com.intellij.refactoring.util.CommonRefactoringUtil.checkReadOnlyStatus;
import static com.intellij.util.containers.ContainerUtil.createMaybeSingletonList;
import static com.intellij.util.containers.ContainerUtil.map;
import static com.intellij.util.containers.ContainerUtil.map2Array;
import static com.intellij.util.containers.ContainerUtil.map2Map;
import static com.intellij.util.containers.ContainerUtil.newArrayList;
import static com.intellij.util.containers.ContainerUtil.reverse;
import static java.util.Comparator.comparingInt;

public class ES6MoveModuleMembersProcessor extends BaseRefactoringProcessor {
  /**
   * Orders elements by start offset. In its reversed form, nested nodes come before the nodes that
   * contain them, because an inner node starts later than its outer one.
   */
  public static final Comparator<PsiElement> ELEMENT_START_OFFSET_COMPARATOR = comparingInt(el -> el.getTextRange().getStartOffset());

  /**
   * Holds one range per element, in the order the elements were given. Each range has the member
   * (main) and the first..last siblings that are copied to the destination and later deleted from
   * the source.
   */
  @NotNull
  private final List<MovedElementRange> mySourceElements;
  /**
   * Keyed by each range's main member. It is computed in the constructor, before any PSI change,
   * so it describes the references the moved code makes in the source module. It is used both for
   * conflict checks and for adding the imports the destination needs.
   */
  private final Map<JSQualifiedNamedElement, ES6ReferenceExpressionsInfo> myReferenceExpressionsInfos;
  @NotNull
  private final PsiElement myToModule;
  @NotNull
  private final PsiElement mySourceModule;
  @Nullable
  private final Consumer<? super Collection<JSQualifiedNamedElement>> myCallback;
  private final boolean myEscalateVisibility;

  /**
   * Holds the import/export declarations whose from clause resolves to the source module. It stays
   * null until findUsages runs.
   */
  private Collection<ES6ImportExportDeclaration> mySourceModuleImportOrExportReferences;
  /**
   * Holds the `export * from` declarations that re-export the destination module. It is filled by
   * findUsages.
   */
  private List<ES6ExportDeclaration> myToModuleNamespaceExportReferences;

  public ES6MoveModuleMembersProcessor(@NotNull List<JSQualifiedNamedElement> elements,
                                       @NotNull PsiElement toModule,
                                       @NotNull PsiElement sourceModuleOrFile,
                                       boolean escalateVisibility,
                                       @Nullable Consumer<? super Collection<JSQualifiedNamedElement>> callbackForResults) {
    super(sourceModuleOrFile.getProject());
    // Each element is widened to the sibling range that moves with it; the range's main member is
    // the element itself.
    mySourceElements = map(elements, element -> findMovedRange(element));
    // The info covers the whole range first..last, so references made from attached siblings are
    // included too.
    myReferenceExpressionsInfos = map2Map(mySourceElements, range -> Pair.create(range.main, getInfoForRange(range.first, range.last)));
    mySourceModule = sourceModuleOrFile;
    myEscalateVisibility = escalateVisibility;
    myToModule = toModule;
    myCallback = callbackForResults;
  }

  @NotNull
  @Override
  protected UsageViewDescriptor createUsageViewDescriptor(@NotNull UsageInfo[] usages) {
    // The usage view lists the main member of each moved range as the processed elements.
    return new UsageViewDescriptorAdapter() {
      @Override
      public PsiElement @NotNull [] getElements() {
        return map2Array(mySourceElements, PsiElement.class, range -> range.main);
      }

      @Override
      public String getProcessedElementsHeader() {
        return getCommandName();
      }
    };
  }

  @NotNull
  @Override
  protected String getCommandName() {
    return JSBundle.message("es6.move.module.members.refactoring.name");
  }

  @Override
  @NotNull
  protected UsageInfo[] findUsages() {
    // Only MoveRenameUsageInfo entries are produced here. splitUsagesByElements later groups them
    // by their referenced member, and it drops entries of any other kind.
    List<UsageInfo> result = new ArrayList<>();
    for (MovedElementRange element : mySourceElements) {
      ReferencesSearch.search(element.main).forEach(reference -> {
        // Usages inside moved elements should be processed separately
        if (!isInMovedElement(reference.getElement())) {
          result.add(new MoveRenameUsageInfo(reference, element.main));
        }
      });
    }
    // These two searches run here so that performRefactoring and its helpers can read the results.
    // No usage infos are made for these declarations; moveElement walks them directly.
    mySourceModuleImportOrExportReferences = getSourceModuleImportOrExportReferences();
    myToModuleNamespaceExportReferences = getToModuleNamespaceExportReferences();
    return result.toArray(UsageInfo.EMPTY_ARRAY);
  }

  @NotNull
  private List<ES6ExportDeclaration> getToModuleNamespaceExportReferences() {
    ArrayList<ES6ExportDeclaration> result = new ArrayList<>();
    ReferencesSearch.search(myToModule, myToModule.getUseScope()).forEach(reference -> {
      PsiElement element = reference.getElement();
      if (element instanceof ES6FromClause) {
        PsiElement parent = element.getParent();
        if (parent instanceof ES6ExportDeclaration && ((ES6ExportDeclaration)parent).isExportAll()) {
          result.add((ES6ExportDeclaration)parent);
        }
      }
    });
    return result;
  }

  @Override
  protected boolean preprocessUsages(@NotNull Ref<UsageInfo[]> refUsages) {
    // Returns false when the user rejects the shown conflicts, which stops the refactoring before
    // performRefactoring.
    return showConflicts(getConflicts(refUsages.get()), refUsages.get());
  }

  @NotNull
  private MultiMap<PsiElement, String> getConflicts(@NotNull UsageInfo[] usages) {
    MultiMap<PsiElement, String> conflicts = new MultiMap<>();
    if (myToModule instanceof JSFile) {
      JSFile.ModuleStatus moduleStatus = ((JSFile)myToModule).getModuleStatus();
      // A destination file passes only when its status is ES6 or NONE; any other status is
      // recorded against the destination file.
      if (moduleStatus != JSFile.ModuleStatus.ES6 && moduleStatus != JSFile.ModuleStatus.NONE) {
        conflicts.putValue(myToModule, message("es6.move.module.members.destination.not.es6", ((JSFile)myToModule).getName()));
      }
    }
    if (mySourceModule.getLanguage() != myToModule.getLanguage()) {
      validateChangedLanguage(conflicts);
    }
    validateDestinationModuleDeclarations(conflicts);
    for (Map.Entry<JSQualifiedNamedElement, ES6ReferenceExpressionsInfo> entry : myReferenceExpressionsInfos.entrySet()) {
      addValidations(entry.getValue(), entry.getKey(), moved -> isInMovedElement(moved), conflicts);
    }
    for (UsageInfo usage : usages) {
      PsiElement element = usage instanceof MoveRenameUsageInfo ? ((MoveRenameUsageInfo)usage).getReferencedElement() : null;
      if (element == null) continue;
      PsiElement referenceElement = usage.getReference() != null ? usage.getReference().getElement() : null;
      if (referenceElement == null) continue;
      PsiElement referenceModule = ES6PsiUtil.findExternalModule(referenceElement);
      // The source is an external module but the usage sits outside any such module, so its
      // reference cannot be rewritten into an ES6 import.
      if (isExternalModule(mySourceModule) && referenceModule == null) {
        PsiFile file = referenceElement.getContainingFile();
        String elementDescription = StringUtil.capitalize(RefactoringUIUtil.getDescription(element, false));
        String message = JSBundle.message("es6.move.module.members.non.es6.module.usage", elementDescription, file.getName());
        conflicts.putValue(referenceElement, message);
      }
      else if (!myEscalateVisibility && referenceModule != null && !ES6ImportHandler.isExportedWithNameOrDefault(element)) {
        PsiFile file = referenceElement.getContainingFile();
        String elementDescription = RefactoringUIUtil.getDescription(element, false);
        conflicts.putValue(referenceElement, JSBundle.message("es6.move.module.members.has.local.usage.message", elementDescription, file
          .getName()));
      }
    }
    return conflicts;
  }

  /**
   * Runs only when the source and destination languages differ. Each sibling in a range is checked
   * for JSX literals when the destination is not JSX. Otherwise it is checked by reparsing the
   * whole range in the destination dialect.
   */
  private void validateChangedLanguage(@NotNull MultiMap<PsiElement, String> conflicts) {
    for (MovedElementRange elementRange : mySourceElements) {
      boolean destinationIsJSX = isJSX(myToModule);
      String elementDescription = StringUtil.capitalize(RefactoringUIUtil.getDescription(elementRange.main, false));
      for (PsiElement element : elementRange.getElements()) {
        if (!destinationIsJSX && hasJSXTags(element)) {
          conflicts.putValue(element, message("es6.move.module.members.destination.does.not.support.jsx",  elementDescription));
        }
        else {
          if (mySourceModule.getLanguage() != myToModule.getLanguage() && errorCountChanged(elementRange)) {
            conflicts.putValue(element, message("es6.move.module.members.syntax.errors",  elementDescription));
          }
        }
      }
    }
  }

  private boolean errorCountChanged(@NotNull MovedElementRange range) {
    // For example, if the range has 0 error elements in the source and 2 after reparsing in the
    // destination dialect, the method returns true.
    int errorsBefore = getErrorsCount(range.first, range.last);
    // Builds a scratch file in the source dialect and copies the range into it. The TSX conversion
    // below therefore changes the copy and never the real source.
    PsiFile sourceDialectFile = JSChangeUtil.createJSFileFromText(mySourceModule.getProject(), "", languageDialectOfElement(mySourceModule));
    sourceDialectFile.addRange(range.first, range.last);
    convertToTSXIfNeeded(sourceDialectFile.getFirstChild(), sourceDialectFile.getLastChild());
    // The converted text is parsed again as a new file in the destination's dialect.
    PsiFile toDialectFile = JSChangeUtil.createJSFileFromText(myToModule.getProject(), sourceDialectFile.getText(),
                                                              languageDialectOfElement(myToModule));
    // A reparse that yields no children at all is also treated as a change.
    return toDialectFile.getChildren().length == 0 ||
           getErrorsCount(toDialectFile.getFirstChild(), toDialectFile.getLastChild()) > errorsBefore;
  }

  private static int getErrorsCount(@NotNull PsiElement first, @NotNull PsiElement last) {
    // Sums PsiErrorElement nodes under every sibling from first to last, both included.
    return getSiblingsForward(first, last).stream()
      .map(element -> psiTraverser(element).filter(PsiErrorElement.class).size())
      .mapToInt(value -> value)
      .sum();
  }

  private static boolean hasJSXTags(PsiElement element) {
    // This is true when any JSX literal expression appears anywhere under the element, the element
    // itself included.
    return !psiTraverser(element).filter(JSXXmlLiteralExpressionImpl.class).isEmpty();
  }

  private boolean isInMovedElement(@NotNull PsiElement element) {
    for (MovedElementRange member : mySourceElements) {
      for (PsiElement moved : member.getElements()) {
        // The ancestor test is not strict, so an element that is itself a moved sibling also
        // counts as moved.
        if (isAncestor(moved, element, false)) {
          return true;
        }
      }
    }
    return false;
  }

  @Override
  protected void performRefactoring(@NotNull UsageInfo[] usages) {
    // If either module is read-only, the method returns before making any change.
    if (!checkReadOnlyStatus(mySourceModule)) return;
    if (!checkReadOnlyStatus(myToModule)) return;
    getApplication().assertWriteAccessAllowed();
    // Usages are grouped by the member they refer to. The keys are the source members, not the
    // copies.
    MultiMap<PsiElement, UsageInfo> elementToUsages = splitUsagesByElements(usages);
    // The export modifier goes on the source member before it is copied, so the copy in the
    // destination is exported. Only members that are used somewhere outside the moved ranges and
    // are not yet exported get it.
    if (myEscalateVisibility) {
      for (Map.Entry<PsiElement, Collection<UsageInfo>> entry : elementToUsages.entrySet()) {
        PsiElement element = entry.getKey();
        if (element instanceof JSAttributeListOwner && !ES6ImportHandler.isExportedWithNameOrDefault((JSAttributeListOwner)element) &&
            !entry.getValue().isEmpty()) {
          addExportModifier(((JSAttributeListOwner)element));
        }
      }
    }

    for (MovedElementRange range : mySourceElements) {
      // The source ranges are converted in place before copying, so the copies already use the
      // TSX-compatible syntax.
      convertToTSXIfNeeded(range.first, range.last);
    }

    List<FormatFixer> postponedFormatters = new ArrayList<>();
    // The destination's file header is cut while members and imports are inserted and put back
    // once imports are optimized.
    FileHeaderKeeper keeper = new FileHeaderKeeper(myToModule);
    keeper.saveStateAndCutHeader();
    // Smart pointers are kept because later import optimization and formatting change the PSI.
    // Pointers that no longer resolve are dropped before the callback.
    List<SmartPsiElementPointer<JSQualifiedNamedElement>> newElements = map(
      moveElementsAndUpdateUsages(elementToUsages, postponedFormatters), el -> createPointer(el));
    // Adds imports in the destination for what the moved code referenced in the source. References
    // that resolve into the moved elements are excluded.
    ES6CreateImportUtil.addRequiredImports(myReferenceExpressionsInfos.values(), moved -> isInMovedElement(moved), myToModule);
    ES6CreateImportUtil.optimizeImports(myToModule);
    keeper.restoreHeaderForSavedState();
    // The originals are deleted only after copying and usage rewriting, because the usages and
    // reference infos point at them. Source imports are optimized afterwards, so imports that only
    // the moved code used can be removed.
    deleteTargetElements();
    ES6CreateImportUtil.optimizeImports(mySourceModule);
    // Reformatting of every inserted range is deferred until all structural edits are done.
    JSRefactoringUtil.format(postponedFormatters);
    if (myCallback != null) {
      List<JSQualifiedNamedElement> result =
        newElements.stream().map(pointer -> pointer.getElement()).filter(el -> el != null).collect(Collectors.toList());
      myCallback.consume(result);
    }
  }

  /**
   * Acts only when the source dialect is known and not TSX while the destination dialect is TSX.
   * Angle-bracket type assertions such as `<string>x` clash with JSX tags in TSX, so they are
   * rewritten to `x as string`. Generic arrow functions are passed to
   * convertGenericArrowParameterForTSX.
   */
  private void convertToTSXIfNeeded(@NotNull PsiElement first, @NotNull PsiElement last) {
    DialectOptionHolder dialect = dialectOfElement(mySourceModule);
    DialectOptionHolder toDialect = dialectOfElement(myToModule);

    if (dialect != null && !dialect.isTSX && toDialect != null && toDialect.isTSX) {
      List<TypeScriptTypeAssertion> typeAssertions = new ArrayList<>();
      List<JSFunctionExpression> arrowFunctions = new ArrayList<>();
      JSRecursiveWalkingElementVisitor visitor = new JSRecursiveWalkingElementVisitor() {
        @Override
        public void visitJSFunctionExpression(JSFunctionExpression node) {
          // super runs first so nested nodes are visited too; collection happens after the whole
          // walk and before any replacement.
          super.visitJSFunctionExpression(node);
          if (isArrowFunction(node)) {
            arrowFunctions.add(node);
          }
        }

        @Override
        public void visitTypeScriptCastExpression(TypeScriptCastExpression node) {
          super.visitTypeScriptCastExpression(node);
          if (node instanceof TypeScriptTypeAssertion) {
            typeAssertions.add(((TypeScriptTypeAssertion)node));
          }
        }
      };

      for (PsiElement element : getSiblingsForward(first, last)) {
        element.accept(visitor);
      }

      // Descending start offset makes an inner assertion in `<A><B>x` be replaced before the outer
      // one. The outer assertion's expression text then already holds the converted inner part.
      typeAssertions.sort(ELEMENT_START_OFFSET_COMPARATOR.reversed());
      arrowFunctions.sort(ELEMENT_START_OFFSET_COMPARATOR.reversed());

      for (TypeScriptTypeAssertion assertion : typeAssertions) {
        JSExpression expression = assertion.getExpression();
        TypeScriptType type = assertion.getType();
        // A missing expression or type contributes an empty string to the new text.
        String asCast = (expression != null ? expression.getText() : "") + " as " + (type != null ? type.getText() : "");
        assertion.replace(JSPsiElementFactory.createJSExpression(asCast, myToModule));
      }

      for (JSFunctionExpression function : arrowFunctions) {
        convertGenericArrowParameterForTSX(function);
      }
    }
  }

  @NotNull
  private SmartPsiElementPointer<JSQualifiedNamedElement> createPointer(@NotNull JSQualifiedNamedElement el) {
    return SmartPointerManager.getInstance(myProject).createSmartPsiElementPointer(el);
  }

  /**
   * Checks each moved member against the destination. A default-exported member clashes with an
   * existing default export there. A named member clashes with any other local symbol of the same
   * name that the destination resolves. Members with an empty name skip the name check.
   */
  private void validateDestinationModuleDeclarations(MultiMap<PsiElement, String> conflicts) {
    for (MovedElementRange movedRange : mySourceElements) {
      JSQualifiedNamedElement element = movedRange.main;
      JSElement destinationModuleDefaultExport = findDefaultExport(myToModule);
      if (element.isExportedWithDefault() && destinationModuleDefaultExport != null) {
        conflicts.putValue(destinationModuleDefaultExport, JSBundle.message("es6.move.module.members.destination.contains.default.export"));
      }
      String name = element.getName();
      if (isEmpty(name)) continue;
      PsiElement resolved = JSStubBasedPsiTreeUtil.resolveLocally(name, myToModule, false);
      if (resolved != null && !element.equals(resolved)) {
        // A local import or export specifier that resolves to the moved member itself is not a
        // clash, since that specifier is rewritten by the move.
        if (resolved instanceof ES6ImportExportSpecifier) {
          Collection<PsiElement> elements = JSResolveResult.toElements(((ES6ImportExportSpecifier)resolved).multiResolve(false));
          if (elements.contains(element)) continue;
        }
        else if (resolved instanceof ES6ImportExportDeclarationPart && isFromPartEqualsSource((ES6ImportExportDeclarationPart)resolved)) {
          continue;
        }
        // This message is built inline rather than taken from the bundle.
        conflicts.putValue(resolved, "Destination module contains a symbol with name \"" + name + "\"");
      }
    }
  }

  /**
   * Returns true when the part's declaration has a from clause and that clause resolves to the
   * source module, among possibly other targets.
   */
  private boolean isFromPartEqualsSource(@NotNull ES6ImportExportDeclarationPart importPart) {
    ES6ImportExportDeclaration declaration = importPart.getDeclaration();
    ES6FromClause clause = declaration == null ? null : declaration.getFromClause();
    if (clause != null) {
      Collection<PsiElement> elements = clause.resolveReferencedElements();
      if (elements.contains(mySourceModule)) return true;
    }
    return false;
  }

  private List<JSQualifiedNamedElement> moveElementsAndUpdateUsages(@NotNull MultiMap<PsiElement, UsageInfo> elementToUsages,
                                                                    @NotNull List<FormatFixer> postponedFormatters) {
    ArrayList<JSQualifiedNamedElement> newElements = new ArrayList<>();
    // The anchor is the destination statement holding the earliest usage, and it is the same for
    // every member. When there is none, the anchor is null and is passed on as is.
    PsiElement anchor = getInsertionAnchor(elementToUsages.values());
    // Ranges are handled in reverse, and each new member becomes the anchor for the next one, so
    // the original order is kept. For ranges A, B, C and anchor X, C goes before X, then B before
    // C, then A before B, giving A, B, C, X.
    for (MovedElementRange member : reverse(mySourceElements)) {
      RefactoringElementListener elementListener = getTransaction().getElementListener(member.main);
      Collection<UsageInfo> elementUsages = elementToUsages.get(member.main);
      JSQualifiedNamedElement newMember = moveElement(member, elementUsages, postponedFormatters, anchor);
      if (newMember != null) {
        newElements.add(newMember);
        // The next range is inserted above this member's top-level declaration, including any
        // leading comment, so the comment stays attached.
        anchor = findLeadingCommentOrSelf(getTopLevelDeclaration(newMember));
      }
      // The listener gets the copy when one was found, otherwise the original member.
      elementListener.elementMoved(newMember == null ? member.main : newMember);
    }
    return newElements;
  }

  @Nullable
  private PsiElement getInsertionAnchor(@NotNull Collection<? extends UsageInfo> elementUsages) {
    PsiFile myToFile = myToModule.getContainingFile();
    List<PsiElement> usagesStatements = elementUsages.stream()
      .map(el -> {
        PsiFile file = el.getFile();
        if (!myToFile.isEquivalentTo(file)) {
          return null;
        }
        PsiReference reference = el.getReference();
        if (reference == null) {
          return null;
        }
        PsiElement element = reference.getElement();
        if (element instanceof ES6ImportExportSpecifier || element instanceof ES6ImportedBinding) {
          return null;
        }
        return PsiTreeUtil.findFirstParent(element, candidate -> myToModule.isEquivalentTo(candidate.getParent()));
      })
      .filter(el -> el != null)
      .sorted(ELEMENT_START_OFFSET_COMPARATOR)
      .collect(Collectors.toList());
    if (usagesStatements.isEmpty()) {
      return null;
    }
    return findLeadingCommentOrSelf(usagesStatements.get(0));
  }

  private void deleteTargetElements() {
    // Deletes each range's siblings from first to last out of their parent, with postprocess
    // formatting turned off during the deletion.
    for (MovedElementRange member : mySourceElements) {
      PostprocessReformattingAspect.getInstance(member.main.getProject()).disablePostprocessFormattingInside(
        () -> member.first.getParent().deleteChildRange(member.first, member.last)
      );
    }
  }

  @Nullable
  private JSQualifiedNamedElement moveElement(@NotNull MovedElementRange movedRange,
                                              @NotNull Collection<UsageInfo> elementUsages,
                                              @NotNull List<FormatFixer> postponedFormatters,
                                              @Nullable PsiElement anchor) {
    List<PsiElement> toRemoveElements = new ArrayList<>();
    // The pair holds the first and last of the inserted siblings.
    Pair<PsiElement, PsiElement> newElementRange = JSChangeUtil.doAddRangeBefore(myToModule, movedRange.first, movedRange.last, anchor);
    // In embedded content, a newline is added after a range that ends the content and before one
    // that starts it. This keeps the moved code on its own lines.
    if (myToModule instanceof JSEmbeddedContent) {
      if (newElementRange.second.getNextSibling() == null) {
        JSChangeUtil.addWs(myToModule.getNode(), null, "\n");
      }
      if (newElementRange.first.getPrevSibling() == null) {
        JSChangeUtil.addWs(myToModule.getNode(), newElementRange.first.getNode(), "\n");
      }
    }
    postponedFormatters.add(FormatFixer.create(newElementRange.first, newElementRange.second, FormatFixer.Mode.Reformat));
    PsiElement firstCreatedElement = newElementRange.first;
    // The copy can begin with comments or whitespace, so these are skipped to reach the member's
    // declaration.
    while (firstCreatedElement instanceof PsiComment || firstCreatedElement instanceof PsiWhiteSpace) {
      firstCreatedElement = firstCreatedElement.getNextSibling();
    }
    JSQualifiedNamedElement newMember = getMember(firstCreatedElement);
    if (newMember == null) return null;

    // Maps each module that got a new import to the local name chosen there, so later qualified
    // usages in the same module reuse it.
    Map<PsiElement, String> updatedModules = new HashMap<>();
    for (UsageInfo usage : elementUsages) {
      updateUsage(usage, newMember, toRemoveElements, updatedModules);
    }

    // A default-exported member has its default imports and re-exports rewritten. Otherwise named
    // members keep any export-all re-exports of the source working.
    if (newMember.isExportedWithDefault()) {
      updateForDefaultExportedMember(newMember, movedRange.main.getName());
    }
    else {
      updateExportAllDeclarations(newMember);
    }

    // Removals are collected during the usage loop and done only after every usage has been
    // processed.
    for (PsiElement element : toRemoveElements) {
      deletePsiElement(element);
    }
    // Optimizes imports only in the modules where updateQualifiedUsage inserted an import.
    for (PsiElement module : updatedModules.keySet()) {
      ES6CreateImportUtil.optimizeImports(module);
    }
    return newMember;
  }

  private void updateExportAllDeclarations(@NotNull JSQualifiedNamedElement newMember) {
    // For each `export * from` the source module, a named export of the member is added through
    // that declaration. This is skipped when the same module already has `export * from` the
    // destination, which would re-export the member anyway.
    for (ES6ImportExportDeclaration declaration : mySourceModuleImportOrExportReferences) {
      if (declaration instanceof ES6ExportDeclaration && ((ES6ExportDeclaration)declaration).isExportAll()) {
        PsiElement declarationModule = findExternalModule(declaration);
        if (declarationModule != null && !containsToModuleNamespaceExport(declarationModule)) {
          String newName = newMember.getName();
          if (newName == null) {
            continue;
          }
          ES6CreateImportUtil.insertExport(newMember, ImportExportType.SPECIFIER, newName, newName, declaration);
        }
      }
    }
  }

  private boolean containsToModuleNamespaceExport(@NotNull PsiElement containingModule) {
    for (ES6ExportDeclaration declaration : myToModuleNamespaceExportReferences) {
      if (containingModule.isEquivalentTo(findExternalModule(declaration))) {
        return true;
      }
    }
    return false;
  }

  private void updateForDefaultExportedMember(@NotNull JSQualifiedNamedElement newMember, @Nullable String oldMemberName) {
    // Handles every import or re-export of the source module that has a from clause and takes its
    // default. Declarations inside the destination drop that part. Elsewhere, an import or export
    // of the member is inserted under the same local name, and then the default part is deleted.
    for (ES6ImportExportDeclaration declaration : mySourceModuleImportOrExportReferences) {
      ES6FromClause clause = declaration.getFromClause();
      if (clause == null) {
        continue;
      }
      ES6ImportExportDeclarationPart defaultElement = getDefault(declaration);
      if (defaultElement == null) {
        continue;
      }

      PsiElement declarationModule = findExternalModule(declaration);
      boolean fromDestinationModule = myToModule.isEquivalentTo(declarationModule);
      if (fromDestinationModule) {
        // An import of the default from the destination is dropped. If its local name differs from
        // the member's name, references in the destination are first rebound to the member itself.
        // Remaining declarations are still processed.
        if (oldMemberName == null || !oldMemberName.equals(defaultElement.getDeclaredName())) {
          ReferencesSearch.search(defaultElement, fileScope(myToModule.getContainingFile()))
            .forEach((java.util.function.Consumer<PsiReference>)reference -> reference.bindToElement(newMember));
        }
        deletePsiElement(defaultElement);
        continue;
      }
      else {
        // When the default part declares no name, nothing is inserted and the part is left in
        // place.
        String name = defaultElement.getDeclaredName();
        if (name == null) {
          continue;
        }
        if (declaration instanceof ES6ImportDeclaration) {
          ES6CreateImportUtil.insertImport(declaration, newMember, name);
        }
        else if (declaration instanceof ES6ExportDeclaration) {
          // The type is DEFAULT when the part is an imported binding, otherwise SPECIFIER. The
          // member is exported there as "default".
          ImportExportType importExportType = defaultElement instanceof ES6ImportedBinding ? ImportExportType.DEFAULT : ImportExportType.SPECIFIER;
          ES6CreateImportUtil.insertExport(newMember, importExportType, name, "default", declaration);
        }
      }
      deletePsiElement(defaultElement);
    }
  }

  private static ES6ImportExportDeclarationPart getDefault(@NotNull ES6ImportExportDeclaration importExportDeclaration) {
    // For an import, the default is its first binding that is not a namespace import; for `import
    // X, * as ns from 'm'` that is X. Without one, it is a `default` specifier such as `{default
    // as y}`.
    if (importExportDeclaration instanceof ES6ImportDeclaration) {
      ES6ImportDeclaration declaration = (ES6ImportDeclaration)importExportDeclaration;
      ES6ImportedBinding[] bindings = declaration.getImportedBindings();
      for (ES6ImportedBinding binding : bindings) {
        if (!binding.isNamespaceImport()) {
          return binding;
        }
      }
      return getDefaultSpecifier(declaration.getImportSpecifiers());
    }
    else if (importExportDeclaration instanceof ES6ExportDeclaration) {
      ES6ExportDeclaration declaration = (ES6ExportDeclaration)importExportDeclaration;
      // An export-all declaration re-exports no default, so it yields null.
      if (declaration.isExportAll()) {

        return null;
      }
      ES6ExportedDefaultBinding binding = declaration.getExportedDefaultBinding();
      if (binding != null) {
        return binding;
      }
      return getDefaultSpecifier(declaration.getExportSpecifiers());
    }
    return null;
  }

  @Nullable
  private static ES6ImportExportDeclarationPart getDefaultSpecifier(ES6ImportExportSpecifier @NotNull [] specifiers) {
    // Matches by referenced name, so `{default as foo}` is found by "default" and not by foo.
    for (ES6ImportExportSpecifier specifier : specifiers) {
      String name = specifier.getReferenceName();
      if ("default".equals(name)) {
        return specifier;
      }
    }
    return null;
  }

  private void updateUsage(@NotNull UsageInfo usage,
                           @NotNull JSQualifiedNamedElement newMember,
                           @NotNull List<PsiElement> toRemoveElements,
                           @NotNull Map<PsiElement, String> updatedModules) {
    // Dispatches on the kind of reference. JSX tags with a qualified name are renamed through the
    // qualified path, and other tags go through the unqualified path. Any other kind of reference
    // is left unchanged.
    PsiReference reference = usage.getReference();
    PsiElement refElement = reference != null ? reference.getElement() : null;
    if (reference instanceof JSReferenceExpression) {
      updateReferenceExpressionUsage(((JSReferenceExpression)reference), newMember, toRemoveElements, updatedModules);
    }
    else if (reference instanceof ES6ImportSpecifier) {
      updateImportSpecifier((ES6ImportSpecifier)reference, newMember, toRemoveElements);
    }
    else if (reference instanceof ES6ExportSpecifier) {
      updateExportSpecifier((ES6ExportSpecifier)reference, newMember, toRemoveElements);
    }
    else if (refElement instanceof XmlTag) {
      if (ReactXmlExtension.hasQualifiedName(((XmlTag)refElement))) {
        updateQualifiedUsage(reference, newMember, updatedModules, (newName, element) -> ((XmlTag)element).setName(newName));
      }
      else {
        updateUnqualifiedReferenceUsage(reference, newMember, toRemoveElements);
      }
    }
  }

  private void updateExportSpecifier(@NotNull ES6ExportSpecifier specifier,
                                     JSQualifiedNamedElement newMember,
                                     @NotNull List<PsiElement> toRemoveElements) {
    ES6ExportDeclaration declaration = specifier.getDeclaration();
    // Specifiers in declarations that re-export some other module are left alone.
    if (skipDeclaration(declaration)) {
      return;
    }

    String name = specifier.getDeclaredName();
    if (name == null) {
      return;
    }
    PsiElement declarationModule = findExternalModule(declaration);
    // A local `export {...}` without from clause lives in the source module. The export is
    // recreated in the destination under the specifier's declared name, and the old specifier is
    // removed.
    if (declaration.getFromClause() == null) {
      if (mySourceModule.isEquivalentTo(declarationModule)) {
        ES6CreateImportUtil.insertExportName(ImportExportType.SPECIFIER, name, newMember.getName(), getDestinationPlace());
        toRemoveElements.add(specifier);
      }
      return;
    }
    boolean fromDestinationModule = myToModule.isEquivalentTo(declarationModule);
    // A re-export of the member from inside the destination is simply dropped, since the member is
    // now local there.
    if (fromDestinationModule) {
      toRemoveElements.add(specifier);
      return;
    }
    // Elsewhere the re-export is recreated against the member's new location under the same
    // declared name.
    ES6CreateImportUtil.insertExport(newMember, ImportExportType.SPECIFIER, name, newMember.getName(), declaration);
    toRemoveElements.add(specifier);
  }

  @NotNull
  private PsiElement getDestinationPlace() {
    // Falls back to the module itself when it has no children.
    return ObjectUtils.coalesce(myToModule.getFirstChild(), myToModule);
  }

  private void updateImportSpecifier(@NotNull ES6ImportSpecifier specifier,
                                     @NotNull JSQualifiedNamedElement newMember,
                                     @NotNull List<PsiElement> toRemoveElements) {
    ES6ImportDeclaration declaration = specifier.getDeclaration();
    // Imports from modules other than the source are left untouched.
    if (skipDeclaration(declaration)) {
      return;
    }
    boolean fromDestinationModule = myToModule.isEquivalentTo(findExternalModule(declaration));
    // An import of the member in the destination itself is removed, since the member is now
    // declared there.
    if (fromDestinationModule) {
      toRemoveElements.add(specifier);
      return;
    }
    // With no member name this is an empty string. An alias then never equals it, so a non-null
    // alias takes the alias branch.
    String name = StringUtil.notNullize(newMember.getName());
    String alias = specifier.getDeclaredName();
    if (alias != null && !alias.equals(name)) {
      // An aliased import keeps its alias, as import {member as alias}, so references to the alias still resolve.
      ES6CreateImportUtil.addRequiredImports(declaration, List.of(
        Pair.create(new ES6ImportPsiUtil.CreateImportExportInfo(name, alias, ImportExportType.SPECIFIER), newMember)));
    }
    else {
      ES6CreateImportUtil.insertImport(declaration, newMember, name);
    }
    toRemoveElements.add(specifier);
  }

  /**
   * Returns true for a null declaration, or when the from clause resolves to elements that do not
   * include the source module. Declarations without a from clause, or whose clause resolves to
   * nothing, are still processed.
   */
  private boolean skipDeclaration(@Nullable ES6ImportExportDeclaration declaration) {
    if (declaration == null) {
      return true;
    }
    ES6FromClause clause = declaration.getFromClause();
    if (clause == null) {
      return false;
    }
    Collection<PsiElement> elements = clause.resolveReferencedElements();
    return elements.size() != 0 && !elements.contains(mySourceModule);
  }

  private static void deletePsiElement(@NotNull PsiElement element) {
    // Deletion goes through a helper that does not queue postponed formatting for the removed
    // element.
    JSRefactoringUtil.deleteWithNoPostponedFormatting(element);
  }

  private void updateQualifiedUsage(@NotNull PsiReference reference,
                                    @NotNull JSQualifiedNamedElement newMember,
                                    @NotNull Map<PsiElement, String> updatedModules,
                                    @NotNull BiFunction<String, PsiElement, PsiElement> elementReplacementProducer) {
    PsiElement refElement = reference.getElement();
    PsiElement module = findExternalModule(refElement);
    if (module == null) {
      return;
    }

    Collection<PsiElement> elements = reference instanceof PsiPolyVariantReference ?
                                      JSResolveResult.toElements(((PsiPolyVariantReference)reference).multiResolve(false)) :
                                      createMaybeSingletonList(reference.resolve());
    if (elements.isEmpty()) {
      return;
    }
    for (PsiElement element : elements) {
      if (!isInMovedElement(element)) {
        throwErrorUpdateUsage(refElement);
      }
    }
    String name = newMember.getName();
    if (name == null) {
      throwErrorUpdateUsage(refElement);
    }

    // In the destination the bare name is used as is, with no import. In other modules the first
    // usage picks the name and records it in updatedModules, and later usages reuse it.
    boolean isDestinationModule = myToModule.isEquivalentTo(module);
    String updatedName = updatedModules.get(module);
    boolean hasImportFromPrevUsage = updatedName != null;
    if (!isDestinationModule) {
      if (updatedName == null) {
        // If the module already declares a symbol with this name locally, a different unique name
        // is chosen so the new import does not shadow it.
        PsiElement element = JSStubBasedPsiTreeUtil.resolveLocally(name, module, false);
        if (element != null) {
          name = JSNameSuggestionsUtil.ensureUniqueVariableName(name, module, newArrayList(name), false);
        }
      }
      else {
        name = updatedName;
      }
    }

    // The producer replaces the reference and returns the new element, which then serves as the
    // place where the import is inserted.
    PsiElement newElement = elementReplacementProducer.apply(name, refElement);
    // The import is inserted only once per module: on the first usage there, and never in the
    // destination.
    if (!isDestinationModule && !hasImportFromPrevUsage) {
      ES6CreateImportUtil.insertImport(newElement, newMember, name);
      updatedModules.put(module, name);
    }
  }

  private static void addExportModifier(@NotNull JSAttributeListOwner attributeListOwner) {
    // The wrapper reads the owner's attributes, turns on the export modifier, and writes them back
    // onto the same owner.
    JSAttributeListWrapper wrapper = new JSAttributeListWrapper(attributeListOwner);
    wrapper.overrideModifier(JSAttributeList.ModifierType.EXPORT, true);
    wrapper.applyTo(attributeListOwner);
  }

  private static void throwErrorUpdateUsage(@NotNull PsiElement reference) {
    // The message names the reference's text and the path of its file's virtual file.
    throw new IncorrectOperationException("Cannot update usage " + reference.getText() + " from " +
                                          reference.getContainingFile().getVirtualFile().getPath());
  }

  private void updateReferenceExpressionUsage(@NotNull JSReferenceExpression reference,
                                              @NotNull JSQualifiedNamedElement newMember,
                                              @NotNull List<PsiElement> toRemoveElements,
                                              @NotNull Map<PsiElement, String> updatedModules) {
    // A qualified expression is replaced by a new reference expression with the chosen name.
    // Unqualified ones are handled like unqualified JSX tags.
    if (reference.getQualifier() != null) {
      updateQualifiedUsage(reference, newMember, updatedModules, (newName, element) -> {
        return element.replace(JSPsiElementFactory.createJSExpression(newName, element));
      });
    }
    else {
      updateUnqualifiedReferenceUsage(reference, newMember, toRemoveElements);
    }
  }

  private void updateUnqualifiedReferenceUsage(@NotNull PsiReference reference,
                                               @NotNull JSQualifiedNamedElement newMember,
                                               @NotNull List<PsiElement> toRemoveElements) {
    PsiElement refElement = reference.getElement();
    // Outside an external module, the containing file is treated as the module.
    PsiElement module = findExternalModule(refElement);
    if (module == null) {
      module = refElement.getContainingFile();
    }

    // Only references inside the source module are changed here. There, `export default member`
    // becomes a default export in the destination and the old assignment is removed. Any other
    // reference gets an import of the member at the start of the source module.
    if (mySourceModule.isEquivalentTo(module)) {
      String name = newMember.getName();
      if (name == null) {
        return;
      }
      PsiElement parent = refElement.getParent();
      if (parent instanceof ES6ExportDefaultAssignment) {
        ES6CreateImportUtil.insertExportName(ImportExportType.DEFAULT, name, name, getDestinationPlace());
        toRemoveElements.add(parent);
      }
      else {
        ES6CreateImportUtil.insertImport(mySourceModule.getFirstChild(), newMember, name);
      }
    }
  }

  @NotNull
  private Collection<ES6ImportExportDeclaration> getSourceModuleImportOrExportReferences() {
    ArrayList<ES6ImportExportDeclaration> result = new ArrayList<>();
    // The search covers the source module's use scope. Only from clauses that sit directly in
    // import or export declarations are kept, and returning true keeps the search going.
    ReferencesSearch.search(mySourceModule, mySourceModule.getUseScope()).forEach((Processor<PsiReference>)reference -> {
      PsiElement element = reference.getElement();
      if (element instanceof ES6FromClause) {
        PsiElement parent = element.getParent();
        if (parent instanceof ES6ImportExportDeclaration) {
          result.add((ES6ImportExportDeclaration)parent);
        }
      }
      return true;
    });
    return result;
  }

  @NotNull
  private static MultiMap<PsiElement, UsageInfo> splitUsagesByElements(UsageInfo @NotNull [] usages) {
    // Groups usages under the member they refer to. Usage infos of any other kind are dropped.
    MultiMap<PsiElement, UsageInfo> result = MultiMap.create();
    for (UsageInfo usage : usages) {
      if (usage instanceof MoveRenameUsageInfo) {
        result.putValue(((MoveRenameUsageInfo)usage).getReferencedElement(), usage);
      }
    }
    return result;
  }
}
