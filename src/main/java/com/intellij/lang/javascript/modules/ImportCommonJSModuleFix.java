/*
 * Base quick fix that adds a module import for a reference and can also offer itself as an
 * auto-import hint. Both entry points, the editor invoke and the PSI-based invoke, end in
 * invokeAction. invokeAction picks the scope (embedded script block or whole file), lets a
 * subclass extend an existing import or else create and insert a new one, rewrites the reference
 * to the descriptor's tail name, and restarts highlighting. Subclasses supply the import element,
 * how it is inserted and how existing imports are reused. All edits expect write access, and the
 * editor path also protects the file header around them.
 */
package com.intellij.lang.javascript.modules;

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer;
import com.intellij.codeInsight.daemon.impl.ShowAutoImportPass;
import com.intellij.codeInsight.hint.HintManager;
import com.intellij.codeInsight.intention.HighPriorityAction;
import com.intellij.codeInspection.HintAction;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.LocalQuickFixOnPsiElement;
import com.intellij.lang.ecmascript6.psi.impl.ES6CreateImportUtil;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JavaScriptFileType;
import com.intellij.lang.javascript.inspections.FileHeaderKeeper;
import com.intellij.lang.javascript.psi.JSEmbeddedContent;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSXmlLiteralExpression;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.TransactionGuard;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.command.CommandProcessor;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;
import com.intellij.psi.PsiReference;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.IncorrectOperationException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ImportCommonJSModuleFix extends LocalQuickFixOnPsiElement implements ImportJSModuleBaseFix, LocalQuickFix, HintAction,
                                                                                           HighPriorityAction {
 @NotNull protected final JSModuleFixDescriptor myFixDescriptor;
 @NotNull protected final String myQuotes;
 /**
  * Set by the constructor and cleared once the hint's import has run; it is volatile because the
  * clearing happens inside a submitted transaction while showHint reads it.
  */
 private volatile boolean myNeedHint;

  protected ImportCommonJSModuleFix(@NotNull final PsiElement node, @NotNull final JSModuleFixDescriptor descriptor,
                                 @NotNull final String quoteString) {

    // Fixes built with this constructor never show an auto-import hint.
    this(node, descriptor, quoteString, false);
  }

  protected ImportCommonJSModuleFix(@NotNull final PsiElement node, @NotNull final JSModuleFixDescriptor descriptor,
                                 @NotNull final String quoteString, final boolean hint) {
    super(node);
    myQuotes = quoteString;
    myFixDescriptor = descriptor;
    myNeedHint = hint;
  }

  /**
   * Only plain references and XML literal expressions can be fixed; for any other element,
   * invokeAction does nothing.
   */
  protected boolean isAcceptableReference(@Nullable final PsiElement element) {
    return element instanceof JSReferenceExpression || element instanceof JSXmlLiteralExpression;
  }

  @Override
  public boolean isAvailable(@NotNull Project project, final Editor editor, final PsiFile file) {
    return isAvailable();
  }

  @Override
  public void invoke(@NotNull Project project, final Editor editor, final PsiFile file) throws IncorrectOperationException {
    ApplicationManager.getApplication().assertWriteAccessAllowed();
    PsiElement element = getStartElement();
    if (element == null) return;

    // The header of the enclosing module scope is cut before editing and restored in finally, so
    // it is put back even if the import insertion throws.
    final FileHeaderKeeper headerKeeper =
      new FileHeaderKeeper(ES6CreateImportUtil.getExternalModuleScope(element));
    headerKeeper.saveStateAndCutHeader();
    try {
      invokeAction(element, editor);
    }
    finally {
      headerKeeper.restoreHeaderForSavedState();
    }
  }

  public void invokeAction(@NotNull final PsiElement element, @Nullable final Editor editor) {
    ApplicationManager.getApplication().assertWriteAccessAllowed();
    PsiFile file = element.getContainingFile();
    final JSEmbeddedContent parent = PsiTreeUtil.getParentOfType(element, JSEmbeddedContent.class, false);
    // The embedded content is used as the scope unless both it and its file are JSX, in which case
    // the import goes at file level.
    boolean useParent = parent != null && (!DialectDetector.isJSX(parent) || !DialectDetector.isJSX(file));
    PsiElement scope = useParent ? parent : file;

    if (isAcceptableReference(element)) {
      // A subclass may merge the name into an existing import; a new import is created only when
      // it returns false.
      if (!modifyExistingImports(scope, editor, element)) {
        createNewImport(element, scope, editor);
      }

      // Restarting the analyzer for the file re-runs highlighting so it reflects the added import.
      DaemonCodeAnalyzer.getInstance(scope.getProject()).restart(file);
    }
  }

  private void createNewImport(@NotNull final PsiElement element, @NotNull final PsiElement scope, @Nullable final Editor editor) {
    final PsiElement info = createRequire(scope);

    // If the subclass cannot build an import element, nothing is inserted and the reference is
    // left as it is.
    if (info == null) return;

    insertCreatedElement(scope, editor, info);

    // After insertion, the reference is rewritten to the descriptor's tail name, if there is one.
    replaceReferences(element, editor);
  }

  protected abstract void insertCreatedElement(@NotNull final PsiElement scope, @Nullable final Editor editor,
                                               @NotNull final PsiElement info);

  protected abstract boolean modifyExistingImports(@NotNull final PsiElement scope, final Editor editor, @NotNull final PsiElement element);

  protected void replaceReferences(PsiElement element, @Nullable final Editor editor) {
    final String[] tail = myFixDescriptor.getTail();

    // Without a tail the reference keeps its text; otherwise the last tail entry becomes the new
    // name, e.g. tail [Foo, bar] gives bar.
    if (tail == null || tail.length == 0 ) return;

    final String newReferenceName = tail[ tail.length - 1 ];
    replaceWithNewReference(element, editor, newReferenceName);
  }

  protected void replaceWithNewReference(@NotNull final PsiElement elementTarget,
                                         @Nullable final Editor editor, @NotNull final String newReferenceName) {

    if (elementTarget instanceof JSReferenceExpression) {
      final JSReferenceExpression replaceTarget = (JSReferenceExpression)elementTarget;

      // An unqualified reference already named newReferenceName is left untouched, while a
      // qualified one such as ns.bar is replaced by a bare bar.
      if (replaceTarget.getQualifier() == null && newReferenceName.equals(replaceTarget.getReferenceName())) return;

      // The replacement reference is parsed from a throwaway JavaScript file whose text is just
      // the new name, and its reference expression is then swapped in.
      PsiFile dummy = createDummyFile(replaceTarget.getProject(), newReferenceName);
      final PsiElement replace =
        replaceTarget.replace((JSExpression)PsiTreeUtil.findChildOfType(dummy, JSReferenceExpression.class));
      // With an editor, the caret moves to the end of the new reference; the PSI-only path passes
      // null and skips this.
      if (editor != null) {
        editor.getCaretModel().moveToOffset(replace.getTextRange().getEndOffset());
      }
    }
  }

  @Nullable
  protected abstract PsiElement createRequire(@NotNull final PsiElement scope);

  protected static PsiFile createDummyFile(Project project, String text) {
    PsiFileFactory psiFileFactory = PsiFileFactory.getInstance(project);
    return psiFileFactory.createFileFromText("dummy.js",JavaScriptFileType.INSTANCE, text);
  }

  @Override
  public boolean showHint(@NotNull final Editor editor) {
    // Only fixes created with hint set to true show the popup, and only until the import has run
    // once.
    if (!myNeedHint) return false;
    final PsiElement element = getStartElement();
    if (element != null && element.isValid()) {
      Project project = editor.getProject();
      if (project == null) return false;
      final PsiReference reference = element.getReference();
      if (reference == null) return false;
      PsiElement referenceElement = reference.getElement();
      if (referenceElement == null) return false;
      TextRange rangeInElement = reference.getRangeInElement();
      int elOffset = referenceElement.getTextOffset();
      // Builds the document range of the reference text: an element text offset of 100 and a
      // range-in-element of 2..7 give 102..107.
      final TextRange range = new TextRange(elOffset + rangeInElement.getStartOffset(), elOffset + rangeInElement.getEndOffset());
      String message = ShowAutoImportPass.getMessage(false, getVarName());
      HintManager.getInstance().showQuestionHint(editor, message,
                                                 range.getStartOffset(), range.getEndOffset(),
                                                 () -> {
                                                   // When the popup is accepted, nothing happens if the
                                                   // project is disposed or the element is stale;
                                                   // otherwise the import runs later as a command in a
                                                   // write action, through invoke so that the header
                                                   // handling applies.
                                                   if (project.isDisposed() || !element.isValid()) return false;

                                                   TransactionGuard.submitTransaction(project, () -> {
                                                     CommandProcessor.getInstance().executeCommand(
                                                       project,
                                                       () -> WriteAction.run(() -> invoke(project, editor, element.getContainingFile())),
                                                       getClass().getName(),
                                                       ImportCommonJSModuleFix.this
                                                     );
                                                     myNeedHint = false;
                                                   });

                                                   return true;
                                                 });

      return true;
    }
    return false;
  }

  @Override
  @NotNull
  public String getPath() {
    return myFixDescriptor.getFromPath();
  }

  /**
   * Name shown in the hint: the last tail entry when a tail exists, else the descriptor's first
   * word in the file.
   */
  private String getVarName() {
    if (myFixDescriptor.getTail() != null) {

      final String[] tail = myFixDescriptor.getTail();
      return tail[tail.length - 1];
    }
    return myFixDescriptor.getFirstWordInFile();
  }

  @Override
  public boolean startInWriteAction() {
    return true;
  }

  @Override
  public void invoke(@NotNull Project project,
					 @NotNull final PsiFile file,
					 @NotNull final PsiElement startElement,
					 @NotNull final PsiElement endElement)
  {
	// This PSI-based entry runs without an editor and without the header keeper that the editor
	// path uses.
	if( isAcceptableReference(startElement) )
	{
	  invokeAction(startElement, null );
	}
  }
}
