/*
 * Runs the JavaScript inline refactoring for a function or variable: it finds the declaration's
 * usages, checks them for conflicts and read-only files, and replaces each usage inside one write
 * command. It deletes the declaration when every usage was inlined. inlineElement drives the flow:
 * adjustElementToInline picks the real target, prepareInlineElement validates the usages and may
 * ask the user via the options dialog, and getSettingsForElement and createInliner route the
 * element to JSFunctionInliner or JSVarOrFieldInliner. The usage search runs lazily behind a
 * NotNullLazyValue that Settings holds, so every step that asks for usages sees one cached
 * collection. The abstract Inliner keeps the declaration, its ES6 module and its reference info,
 * checks each reference for conflicts, and adds imports when inlined code lands in a different
 * module.
 */
package com.intellij.lang.javascript.refactoring.inline;

import com.intellij.codeInsight.TargetElementUtil;
import com.intellij.codeInsight.highlighting.ReadWriteAccessDetector;
import com.intellij.lang.Language;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportDeclarationPart;
import com.intellij.lang.ecmascript6.psi.ES6Property;
import com.intellij.lang.ecmascript6.psi.impl.ES6CreateImportUtil;
import com.intellij.lang.ecmascript6.refactoring.ES6ReferenceExpressionsInfo;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JavascriptLanguage;
import com.intellij.lang.javascript.findUsages.JSReadWriteAccessDetector;
import com.intellij.lang.javascript.presentable.Capitalization;
import com.intellij.lang.javascript.presentable.JSNamedElementPresenter;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSSourceElement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.JSXmlLiteralExpression;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunction;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.impl.JSTextReference;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.lang.javascript.refactoring.FormatFixer;
import com.intellij.lang.javascript.refactoring.JSRefactoringSettings;
import com.intellij.lang.javascript.refactoring.JSVisibilityUtil;
import com.intellij.lang.javascript.refactoring.util.JSRefactoringConflictsUtil;
import com.intellij.lang.refactoring.InlineActionHandler;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NotNullLazyValue;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.refactoring.BaseRefactoringProcessor;
import com.intellij.refactoring.RefactoringBundle;
import com.intellij.refactoring.inline.GenericInlineHandler;
import com.intellij.refactoring.inline.InlineOptionsDialog;
import com.intellij.refactoring.util.CommonRefactoringUtil;
import com.intellij.usageView.UsageInfo;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSInlineHandler extends InlineActionHandler {
  /**
   * When true, no dialog is shown, so the one-or-all choice stays as Settings initialised it from
   * whether the action was invoked on a reference.
   */
  private final boolean mySuppressDialog;

  /**
   * Default handler: the options dialog is shown outside unit test mode.
   */
  public JSInlineHandler() {
    this(false);
  }

  public JSInlineHandler(boolean suppressDialog) {
    mySuppressDialog = suppressDialog;
  }

  @Override
  public boolean isEnabledForLanguage(final Language l) {
    // isKindOf also accepts languages whose base language chain reaches JavaScript, not only
    // JavaScript itself.
    return l.isKindOf(JavascriptLanguage.INSTANCE);
  }

  @Override
  public boolean canInlineElement(final PsiElement element) {
    return element instanceof JSElement;
  }

  @Override
  public void inlineElement(final Project project, Editor editor, final PsiElement originalElement) {
    // The reference under the caret; it stays null without an editor, which makes
    // invokedOnReference false in getSettingsForElement.
    final PsiReference invocationReference = editor != null ? TargetElementUtil.findReference(editor) : null;
    PsiElement elementToInline = adjustElementToInline(originalElement);

    final Settings settings = prepareInlineElement(elementToInline, editor, invocationReference);
    if (settings == null) {
      return;
    }

    final Inliner inliner = createInliner(settings, elementToInline);
    if (inliner == null) return;

    // In single-reference mode only the caret reference is processed; otherwise the cached usages
    // from the lazy search are used, so no second search runs.
    final Collection<? extends PsiReference> allReferences = settings.isOnlyOneReferenceToInline()
                                                      ?
                                                      Collections.singleton(invocationReference)
                                                      : settings.getUsages();
    // Conflicts are grouped per PSI element; processConflicts presents them and the refactoring
    // stops if it returns false.
    MultiMap<PsiElement, String> conflicts = new MultiMap<>();
    for (PsiReference reference : allReferences) {
      inliner.checkConflicts(reference, conflicts);
    }

    if (!BaseRefactoringProcessor.processConflicts(project, conflicts)) {
      return;
    }
    // mapNotNull drops references without an element before the recursive read-only check, which
    // may prompt to make files writable.
    List<PsiElement> toCheckForReadonly = ContainerUtil.mapNotNull(allReferences, reference -> reference.getElement());
    if (!CommonRefactoringUtil.checkReadOnlyStatusRecursively(project, toCheckForReadonly, true)) {
      return;
    }

    final String elementName = elementToInline instanceof PsiNamedElement ? ((PsiNamedElement)elementToInline).getName() : "element";
    // A smart pointer is taken before editing because replacing usages can reparse the file; the
    // declaration is looked up again through it after inlining.
    final SmartPsiElementPointer<PsiElement> pointer = SmartPointerManager.createPointer(elementToInline);
    WriteCommandAction.runWriteCommandAction(project, RefactoringBundle.message("inline.command", elementName),
                                             null,
                                             () -> {
                                               // References are processed depth-first and right to
                                               // left, so replacing one usage does not move or
                                               // invalidate usages that are still waiting.
                                               final PsiReference[] references = GenericInlineHandler.sortDepthFirstRightLeftOrder(allReferences);
                                               // A set, so a file with several replaced usages has
                                               // its imports optimised once.
                                               Set<PsiFile> filesToOptimizeImports = new HashSet<>();
                                               for (UsageInfo usage : ContainerUtil.map(references, reference -> new UsageInfo(reference))) {
                                                 // A null replacement, for example from a self
                                                 // reference or a non-reference element, contributes
                                                 // no file to optimise.
                                                 final PsiElement replacement = inliner.inlineUsage(usage);
                                                 if (replacement != null) {
                                                   filesToOptimizeImports.add(replacement.getContainingFile());
                                                 }
                                               }
                                               for (PsiFile file : filesToOptimizeImports) {
                                                 ES6CreateImportUtil.optimizeImports(file);
                                               }
                                               // The declaration is removed only in inline-all
                                               // mode; when only one reference was inlined, the
                                               // others still need it.
                                               if (!settings.isOnlyOneReferenceToInline()) {
                                                 if (editor != null) {
                                                   // Commits the editor document so document and PSI
                                                   // agree before the declaration is resolved and
                                                   // deleted.
                                                   PsiDocumentManager.getInstance(project).commitDocument(editor.getDocument());
                                                 }
                                                 //the element may no longer be valid after inlining
                                                 final PsiElement element = pointer.getElement();
                                                 if (element != null) {
                                                   inliner.removeDefinition(element);
                                                 }
                                               }
                                             });
  }

  /**
   * For a shorthand property such as {foo}, returns what foo resolves to when it is a named
   * element, so the underlying declaration is inlined; for a TypeScript function, returns its last
   * overload; anything else, including an unresolved shorthand value, is returned unchanged.
   */
  @NotNull
  private static PsiElement adjustElementToInline(@NotNull final PsiElement element) {
    if (element instanceof ES6Property && ((ES6Property)element).isShorthanded()) {
      final JSExpression value = ((ES6Property)element).getValue();
      if (value instanceof JSReferenceExpression) {
        PsiElement resolved = ((JSReferenceExpression)value).resolve();
        if (resolved instanceof JSNamedElement) {
          return resolved;
        }
      }
    }
    else if (element instanceof TypeScriptFunction) {
      TypeScriptFunction lastOverload = TypeScriptPsiUtil.getLastOverload((TypeScriptFunction)element);
      return lastOverload;
    }
    return element;
  }

  /**
   * Returns null to abort, after showing a hint where a reason applies: no usages, a usage inside
   * a JSX literal, a rejected element, or a cancelled dialog. Reading the usage count forces the
   * lazy search here, so later calls to Settings.getUsages reuse the same collection. Unit test
   * mode and mySuppressDialog skip the dialog; otherwise its choice overwrites the initial
   * one-reference flag.
   */
  @Nullable
  protected final Settings prepareInlineElement(@NotNull PsiElement element, Editor editor, @Nullable final PsiReference invocationReference) {
    final NotNullLazyValue<Collection<PsiReference>> elementUsages = getDeferredUsagesForElement(element);
    Settings settings = getSettingsForElement(element, editor, invocationReference, elementUsages);
    if (settings == null) return null;

    // Besides the zero check, the count fills the dialog text: 3 usages give "3 occurrences", 1
    // gives "1 occurrence".
    final int occurenceCount = elementUsages.getValue().size();
    if (occurenceCount == 0) {
      showErrorHint(element, editor, JSBundle.message(
        "javascript.inline.element.is.not.used", new JSNamedElementPresenter(element, Capitalization.UpperCase).describeWithShortName()));
      return null;
    }

    // One usage whose element is a JSX literal is enough to refuse the whole refactoring, even in
    // single-reference mode.
    PsiReference usageWithinJsx = ContainerUtil.find(elementUsages.getValue(), reference -> reference.getElement() instanceof JSXmlLiteralExpression);
    if (usageWithinJsx != null) {
      showErrorHint(element, editor, JSBundle.message("javascript.refactoring.cannot.inline.jsx.usage"));
      return null;
    }

    if (ApplicationManager.getApplication().isUnitTestMode()) return settings;

    if (mySuppressDialog) {
      return settings;
    }
    final JSNamedElementPresenter presenter = new JSNamedElementPresenter(element, Capitalization.EachWordUpperCase);
    final String inlineTitle = JSBundle.message("javascript.refactoring.inline.dialog.title", presenter.describeElementKind());

    final String kind = new JSNamedElementPresenter(element).describeElementKind();

    final String inlineAllText = JSBundle.message("javascript.refactoring.inline.all.message",
                                                  kind,
                                                  occurenceCount + " " + StringUtil.pluralize("occurrence", occurenceCount));

    final String inlineThisText = JSBundle.message("javascript.refactoring.inline.this.only", kind);

    // The dialog receives invokedOnReference so it can offer the "this occurrence only" choice
    // accordingly.
    JSInlineOptionsDialog dialog = new JSInlineOptionsDialog(element, inlineTitle, inlineAllText, inlineThisText, presenter.describeWithShortName(), settings.isInvokedOnReference());
    if (!dialog.showAndGet()) return null;

    settings.setOneRefToInline(dialog.isInlineThisOnly());

    return settings;
  }

  /**
   * Refuses a class when the caret reference is the callee of a call expression.
   * invokedOnReference is true for a caret reference that is not a self reference of the
   * declaration; a non-JSReferenceExpression reference always counts. Anything getPossibleFunction
   * maps to a function goes to JSFunctionInliner before the variable check; a function-valued
   * variable therefore takes the function path. Other elements return null and the action ends
   * silently. createInliner uses the same order and casts variable settings to
   * JSVarOrFieldInliner.MySettings, so handleVariable has to produce that type.
   */
  @Nullable
  protected Settings getSettingsForElement(@NotNull PsiElement element,
                                           Editor editor,
                                           @Nullable PsiReference invocationReference,
                                           NotNullLazyValue<Collection<PsiReference>> elementUsages) {
    if (element instanceof JSClass && invocationReference != null &&
        invocationReference.getElement() instanceof JSReferenceExpression &&
        invocationReference.getElement().getParent() instanceof JSCallExpression) {
      //cannot inline a constructor call
      JSFunctionInliner.inlineFunctionProblem(JSBundle.message("javascript.refactoring.cannot.inline.constructor"), editor, element.getProject());
      return null;
    }

    boolean invokedOnReference = invocationReference != null && (!(invocationReference instanceof JSReferenceExpression) ||
           !JSResolveUtil.isSelfReference((JSReferenceExpression)invocationReference));
    JSFunction function = JSPsiImplUtils.getPossibleFunction(element);
    if (function != null) {
      return JSFunctionInliner.handleFunction(function, editor, invokedOnReference, elementUsages);
    }

    if (element instanceof JSVariable) {
      return JSVarOrFieldInliner.handleVariable((JSVariable)element, editor, invocationReference, elementUsages, invokedOnReference);
    }

    return null;
  }

  /**
   * The search runs synchronously under a cancellable modal progress. Its runnable reads the use
   * scope inside a ReadAction because it may run off the UI thread. A reference is skipped when
   * its element's parent is the declaration itself or when isInlinableReference rejects it. The
   * forEach callback returns true to go on through every result.
   */
  @NotNull
  private static NotNullLazyValue<Collection<PsiReference>> getDeferredUsagesForElement(@NotNull final PsiElement element) {
    return new NotNullLazyValue<Collection<PsiReference>>() {
      @Override
      @NotNull
      protected Collection<PsiReference> compute() {
        final Collection<PsiReference> referenceCollection = new ArrayList<>();
        boolean completed = ProgressManager.getInstance().runProcessWithProgressSynchronously(
          () -> {
            SearchScope useScope = ReadAction.compute(() -> element.getUseScope());
            ReferencesSearch.search(element, useScope).forEach(reference -> {
              if (reference.getElement().getParent() != element && isInlinableReference(reference)) {
                referenceCollection.add(reference);
              }
              return true;
            });
          }, JSBundle.message("javascript.refactoring.searching.usages"), true, element.getProject()
        );
        // Cancelling the progress aborts the caller through ProcessCanceledException instead of
        // returning a partial usage list.
        if (!completed) throw new ProcessCanceledException();
        return referenceCollection;
      }
    };
  }

  /**
   * Shows the message as an editor hint titled "Inline", or as a dialog when no editor is given.
   */
  static void showErrorHint(@NotNull PsiElement element, @Nullable Editor editor, @NotNull String message) {
    CommonRefactoringUtil.showErrorHint(element.getProject(), editor, message, "Inline", null);
  }

  /**
   * A soft JSTextReference is rejected while a hard one is kept. Any reference whose element is an
   * import/export declaration part is rejected, so import specifiers never count as usages to
   * replace.
   */
  public static boolean isInlinableReference(PsiReference psiReference) {
    return (!(psiReference instanceof JSTextReference) || !psiReference.isSoft()) && !(psiReference.getElement() instanceof ES6ImportExportDeclarationPart);
  }

  /**
   * Mirrors the dispatch in getSettingsForElement; a null result makes inlineElement stop after
   * the settings were prepared.
   */
  @Nullable
  protected Inliner createInliner(@NotNull final Settings settings, @NotNull PsiElement elementToInline) {
    final JSFunction function = JSPsiImplUtils.getPossibleFunction(elementToInline);
    if (function != null) {
      return new JSFunctionInliner(elementToInline, function);
    }
    else if (elementToInline instanceof JSVariable) {
      return new JSVarOrFieldInliner((JSVariable)elementToInline, (JSVarOrFieldInliner.MySettings)settings);
    }
    return null;
  }

  /**
   * Nothing is checked when the usage lies in the member's own external module, including when
   * both are null. Otherwise references collected in info are validated, and the predicate marks
   * candidates lying inside the member itself, which includes the member because isAncestor is
   * non-strict.
   */
  static void checkES6ModuleConflicts(@NotNull ES6ReferenceExpressionsInfo info,
                                      @NotNull JSQualifiedNamedElement member,
                                      @Nullable PsiElement usageModule,
                                      @NotNull MultiMap<PsiElement, String> conflicts) {
    if (usageModule == ES6PsiUtil.findExternalModule(member)) return;

    ES6ReferenceExpressionsInfo.addValidations(info, member, candidate -> PsiTreeUtil.isAncestor(member, candidate, false), conflicts);
  }

  /**
   * Carries the lazy usages and the mode. The one-reference flag starts equal to
   * invokedOnReference: invoking on a usage inlines just it, invoking on the declaration inlines
   * all, unless the dialog changes this.
   */
  protected static class Settings {
    private final NotNullLazyValue<Collection<PsiReference>> myDeferredUsages;
    private boolean myOneRefToInline;
    private final boolean myInvokedOnReference;

    public Settings(NotNullLazyValue<Collection<PsiReference>> deferredUsages, boolean invokedOnReference) {
      myDeferredUsages = deferredUsages;
      myInvokedOnReference = invokedOnReference;
      myOneRefToInline = invokedOnReference;
    }

    public boolean isOnlyOneReferenceToInline() {
      return myOneRefToInline;
    }

    public void setOneRefToInline(boolean oneRefToInline) {
      myOneRefToInline = oneRefToInline;
    }

    @NotNull
    public Collection<PsiReference> getUsages() {
      // The first call runs the search, which may throw ProcessCanceledException; later calls
      // return the cached collection.
      return myDeferredUsages.getValue();
    }

    public boolean isInvokedOnReference() {
      return myInvokedOnReference;
    }
  }

  /**
   * The declaration module and reference info are computed once in the constructor, before any
   * usage is edited. Every usage shares that info unless a subclass overrides
   * getReferenceExpressionsInfo.
   */
  abstract static class Inliner {
    @NotNull private final PsiElement myDeclaration;
    @NotNull private final ES6ReferenceExpressionsInfo myReferenceExpressionsInfo;
    @Nullable private final PsiElement myDeclarationModule;

    protected Inliner(@NotNull PsiElement declaration) {
      this.myDeclaration = declaration;
      myDeclarationModule = ES6PsiUtil.findExternalModule(declaration);
      myReferenceExpressionsInfo = ES6ReferenceExpressionsInfo.getInfo(declaration);
    }

    /**
     * Only non-self JSReferenceExpression usages are checked. Each must be a pure read; a class
     * member is also checked for accessibility at the usage, and a qualified named declaration for
     * ES6 module conflicts.
     */
    protected void checkConflicts(@NotNull PsiReference reference, @NotNull MultiMap<PsiElement, String> conflicts) {
      final PsiElement referenceElement = reference.getElement();
      if (!(referenceElement instanceof JSReferenceExpression) || JSResolveUtil.isSelfReference(referenceElement)) return;
      checkReadAccess(conflicts, referenceElement);
      if (myDeclaration instanceof JSAttributeListOwner && JSUtils.isMember(myDeclaration)) {
        JSRefactoringConflictsUtil.checkClassMemberAccessibilityConflicts(reference.getElement(), (JSAttributeListOwner)myDeclaration, JSVisibilityUtil.DEFAULT_OPTIONS,
                                                                          conflicts);
      }
      if (myDeclaration instanceof JSQualifiedNamedElement) {
        JSInlineHandler.checkES6ModuleConflicts(getReferenceExpressionsInfo(referenceElement), (JSQualifiedNamedElement)myDeclaration,
                                                ES6PsiUtil.findExternalModule(referenceElement), conflicts);
      }
    }

    protected void checkReadAccess(@NotNull final MultiMap<PsiElement, String> conflicts, final PsiElement referenceElement) {
      // Any access other than Read, such as a write in x = 1 or a read-write in x++, is reported
      // as a conflict for that usage.
      if (JSReadWriteAccessDetector.ourInstance.getExpressionAccess(referenceElement) != ReadWriteAccessDetector.Access.Read) {
        conflicts.putValue(referenceElement, JSBundle.message("javascript.refactoring.variable.used.as.lvalue"));
      }
    }

    /**
     * Returns the element that replaced the usage, or null when the usage is skipped. The usage's
     * module is taken before doInlineUsage because replacement can invalidate usageElement.
     */
    @Nullable
    final PsiElement inlineUsage(@NotNull final UsageInfo usage) {
      final PsiElement usageElement = usage.getElement();
      if (!(usageElement instanceof JSReferenceExpression) || JSResolveUtil.isSelfReference(usageElement)) return null;

      final PsiElement usageModule = ES6PsiUtil.findExternalModule(usageElement);
      PsiElement replacement = doInlineUsage((JSReferenceExpression)usageElement);
      // Imports are added only for a successful replacement inside a module that is not equivalent
      // to the declaration's module.
      if (replacement != null && usageModule != null && !usageModule.isEquivalentTo(myDeclarationModule)) {
        //add imports required by the inlined code
        ES6CreateImportUtil.addRequiredImports(getReferenceExpressionsInfo(usageElement), usageModule);
      }
      return replacement;
    }

    /**
     * Replaces one reference with the inlined code and returns the new element, or null if nothing
     * was replaced.
     */
    @Nullable
    abstract PsiElement doInlineUsage(@NotNull JSReferenceExpression referenceExpression);

    @NotNull
    protected ES6ReferenceExpressionsInfo getReferenceExpressionsInfo(@NotNull PsiElement referenceElement) {
      return myReferenceExpressionsInfo;
    }

    void removeDefinition(@NotNull PsiElement element) {
      deleteElementWithReformat(element);
    }
  }

  /**
   * The FormatFixer is created before deletion so it can still record the element's position, then
   * reformats that spot once the element is gone.
   */
  static void deleteElementWithReformat(@NotNull PsiElement element) {
    FormatFixer.Mode mode = FormatFixer.Mode.InSpecifiedRangeMakeFormatterWorkAndLeaveWsBeforeAndAfterIntact;
    FormatFixer fixer = FormatFixer.create(element, mode);
    element.delete();
    fixer.fixFormat();
  }

  /**
   * Deletes every sibling from start to end inclusive; both must be children of start's parent,
   * because that parent performs the deletion.
   */
  static void deleteSourceElementRange(@NotNull JSSourceElement start, @NotNull JSSourceElement end) {
    FormatFixer.Mode mode = FormatFixer.Mode.InSpecifiedRangeMakeFormatterWorkAndLeaveWsBeforeAndAfterIntact;
    FormatFixer fixer = FormatFixer.create(start, end, mode);
    start.getParent().deleteChildRange(start, end);
    fixer.fixFormat();
  }

  /**
   * A fixed-text inline dialog without preview or help; its default radio choice comes from the
   * persisted JSRefactoringSettings.INLINE_THIS.
   */
  private static class JSInlineOptionsDialog extends InlineOptionsDialog {
    private final String myInlineAllText;
    private final String myInlineThisText;
    private final String myNameLabelText;

    protected JSInlineOptionsDialog(final PsiElement psiElement, final String inlineTitle, final String inlineAllText,
                                    final String inlineThisText, final String nameLabelText, final boolean isInvokedOnReference) {
      super(psiElement.getProject(), true, psiElement);
      myInlineAllText = inlineAllText;
      myInlineThisText = inlineThisText;
      myNameLabelText = nameLabelText;
      // All fields, including the inherited myInvokedOnReference, are assigned before init(),
      // which builds the panel from them.
      myInvokedOnReference = isInvokedOnReference;
      setTitle(inlineTitle);
      init();
    }

    @Override
    protected String getNameLabelText() {
      return myNameLabelText;
    }

    @Override
    protected String getBorderTitle() {
      return "Inline";
    }

    @Override
    protected String getInlineAllText() {
      return myInlineAllText;
    }

    @Override
    protected String getInlineThisText() {
      return myInlineThisText;
    }

    @Override
    protected boolean hasPreviewButton() {
      return false;
    }

    @Override
    protected boolean hasHelpAction() {
      return false;
    }

    @Override
    protected boolean isInlineThis() {
      return JSRefactoringSettings.getInstance().INLINE_THIS;
    }

    @Override
    protected void doAction() {
      final JSRefactoringSettings settings = JSRefactoringSettings.getInstance();
      // The choice is remembered only when both options were selectable, so a forced option does
      // not overwrite the stored preference.
      if (myRbInlineThisOnly.isEnabled() && myRbInlineAll.isEnabled()) {
        settings.INLINE_THIS = isInlineThisOnly();
      }
      close(OK_EXIT_CODE);
    }
  }
}
