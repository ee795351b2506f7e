/*
 * Edits a class's header text so it inherits from the type a value of it was expected to be.
 * Depending on whether the expected type is an interface and whether the class is itself an
 * interface, the short name of the type goes into the extends list or the implements list. When
 * that list already has entries, the name is appended to it. Otherwise a new clause is inserted,
 * before an existing implements list or before the opening brace. The change is made in the
 * document and then committed.
 */
package com.intellij.lang.javascript.validation.fixes;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceList;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Makes a class extend the class, or implement the interface, a value of it is expected to be of.
 */
public class CreateInheritanceFix implements LocalQuickFix {
  @NotNull private final SmartPsiElementPointer<PsiElement> myClass;
  @NotNull private final String myQualifiedName;
  private final boolean myIsInterface;

  public CreateInheritanceFix(@NotNull PsiElement actualClass, @Nullable String expectedQualifiedName, boolean isInterface) {
    myClass = SmartPointerManager.getInstance(actualClass.getProject()).createSmartPsiElementPointer(actualClass);
    // A null name becomes empty, and applyFix then does nothing.
    myQualifiedName = StringUtil.notNullize(expectedQualifiedName);
    myIsInterface = isInterface;
  }

  @NotNull
  @Override
  public String getName() {
    final PsiElement element = myClass.getElement();
    final String name = element instanceof JSClass ? ((JSClass)element).getName() : null;
    // "implement" is offered only for an expected interface when the class itself is not an
    // interface, matching the list that applyFix chooses.
    return "Make '" + name + "' " + (myIsInterface && !isInterface(element) ? "implement" : "extend") + " '" + myQualifiedName + "'";
  }

  @NotNull
  @Override
  public String getFamilyName() {
    return "Add inheritance";
  }

  @Override
  public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    final PsiElement element = myClass.getElement();
    if (!(element instanceof JSClass) || myQualifiedName.isEmpty()) return;
    final JSClass jsClass = (JSClass)element;
    // An interface extends interfaces; a class extends a class and implements interfaces.
    final boolean implementsList = myIsInterface && !jsClass.isInterface();
    final JSReferenceList list = implementsList ? jsClass.getImplementsList() : jsClass.getExtendsList();
    // Only the short name is written, so "a.b.Base" is inserted as "Base".
    final String name = StringUtil.getShortName(myQualifiedName);

    final Document document = PsiDocumentManager.getInstance(project).getDocument(jsClass.getContainingFile());
    if (document == null) return;
    PsiDocumentManager.getInstance(project).doPostponedOperationsAndUnblockDocument(document);
    if (list != null && list.getExpressions().length > 0) {
      // An existing list gains the name at its end: "extends A" becomes "extends A, B".
      document.insertString(list.getTextRange().getEndOffset(), ", " + name);
    }
    else {
      final ASTNode lBrace = jsClass.getNode().findChildByType(JSTokenTypes.LBRACE);
      if (lBrace == null) return;
      final JSReferenceList otherList = implementsList ? null : jsClass.getImplementsList();
      // A new extends clause must come before the implements clause: "class C implements I {"
      // becomes "class C extends B implements I {".
      final int offset = otherList != null && otherList.getExpressions().length > 0
                         ? otherList.getTextRange().getStartOffset()
                         : lBrace.getStartOffset();
      // If whitespace already precedes the offset, no extra space is added; the offset > 0 check
      // keeps charAt within the text.
      final boolean spaceBefore = offset > 0 && Character.isWhitespace(document.getText().charAt(offset - 1));
      // The trailing space separates the name from the "{" or "implements" that follows.
      document.insertString(offset, (spaceBefore ? "" : " ") + (implementsList ? "implements " : "extends ") + name + " ");
    }
    // Committing updates the PSI so the class sees its new reference list.
    PsiDocumentManager.getInstance(project).commitDocument(document);
  }

  private static boolean isInterface(@Nullable PsiElement element) {
    return element instanceof JSClass && ((JSClass)element).isInterface();
  }
}
