/*
 * Finishes inserting a completion item that has a PSI element by layering optional edits around
 * the base JSInsertHandler. It adds a '#' after a preceding dot for private sharp members, a
 * package prefix when forced qualification is on, and rewrites dot access into bracket access.
 * Documents are committed between edits so PSI lookups near the caret see the current text, and an
 * optional action runs last.
 */
package com.intellij.lang.javascript.completion;

import com.intellij.codeInsight.completion.CompletionUtilCoreImpl;
import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSIndexedPropertyAccessExpression;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSLookupElementInsertHandler extends JSInsertHandler {
  private final boolean myInsertAsIndexer;
  private final @Nullable Runnable myInsertHandlerAction;
  /**
   * Mutable and off by default; it must be set before insertion, because handleInsert reads it to
   * decide on the package prefix.
   */
  private boolean myForceQualify = false;

  public JSLookupElementInsertHandler(boolean _insertAsIndexer, @Nullable Runnable insertHandlerAction) {
    myInsertAsIndexer = _insertAsIndexer;
    myInsertHandlerAction = insertHandlerAction;
  }

  @Override
  public void handleInsert(final @NotNull InsertionContext context, final @NotNull LookupElement item) {
    final PsiElement object = item.getPsiElement();
    // Items without a PSI element get only the base behaviour, and neither the extra edits nor the
    // action run.
    if (object == null) {
      super.handleInsert(context, item);
      return;
    }
    final PsiFile file = context.getFile();

    boolean doQualify = false;
    String packageName = null;

    // private '#' members: insert the '#' right after the preceding dot
    if (JSUtils.isPrivateSharpItem(object)) {
      Editor editor = context.getEditor();
      // Looks at the token just before the caret; its previous sibling must be the dot token, and
      // the '#' goes right after that dot.
      int offset = editor.getCaretModel().getOffset() - 1;
      PsiElement element = file.findElementAt(offset);
      if (element != null) {
        element = element.getPrevSibling();
        if (element != null) {
          IElementType elementType = element.getNode().getElementType();
          if (elementType == JSTokenTypes.DOT) {
            editor.getDocument().insertString(element.getTextOffset() + 1, "#");
            PsiDocumentManager.getInstance(context.getProject()).commitAllDocuments();
          }
        }
      }
    }

    if (myForceQualify) {
      PsiElement element = object;
      PsiElement originalElement = CompletionUtilCoreImpl.getOriginalElement(element, file);
      if(originalElement!=null) element = originalElement;

      String qName = element instanceof JSPsiElementBase ? ((JSPsiElementBase)element).getQualifiedName():null;
      if (qName != null) {
        // The package is everything before the last dot of the qualified name, so a.b.Foo gives
        // a.b; a top-level name gives an empty package and no prefix.
        packageName = StringUtil.getPackageName(qName);
        doQualify = !packageName.isEmpty();
      }
    }

    // Commit first so the base handler works on PSI that matches the document, including any '#'
    // just inserted.
    PsiDocumentManager.getInstance(context.getProject()).commitAllDocuments();
    super.handleInsert(context, item);

    if (doQualify) {
      Editor editor = context.getEditor();
      PsiDocumentManager.getInstance(context.getProject()).commitDocument(editor.getDocument());
      final PsiReference ref = file.findReferenceAt(editor.getCaretModel().getOffset() - 1);

      if (ref != null) {
        final TextRange refRange = ref.getRangeInElement();
        final TextRange elementRange = ref.getElement().getTextRange();
        // Element start plus the reference's start inside it is where the reference text begins in
        // the document, so Foo becomes a.b.Foo.
        editor.getDocument().insertString(elementRange.getStartOffset() + refRange.getStartOffset(), packageName + ".");
      }
    }
    // rewrite "obj.name" into "obj[name]"
    if (myInsertAsIndexer) {
      Editor editor = context.getEditor();
      PsiDocumentManager.getInstance(context.getProject()).commitDocument(editor.getDocument());
      PsiElement el = file.findElementAt(editor.getCaretModel().getOffset() - 1);
      if (el != null) {
        final ASTNode node = el.getNode();
        if (node.getElementType() == JSTokenTypes.RBRACKET) {
          el = el.getParent();

          if (el instanceof JSIndexedPropertyAccessExpression) {
            final JSExpression indexExpression = ((JSIndexedPropertyAccessExpression)el).getIndexExpression();
            if (indexExpression != null) {
              // Removes the single character two before the index expression: in o.[n] the index
              // is at 3, so offsets 1 to 2 drop the dot, leaving o[n].
              editor.getDocument().deleteString(indexExpression.getTextOffset() - 2, indexExpression.getTextOffset() - 1);
            }
          }
        }
        else {
          final TextRange range = el.getTextRange();
          int startDotOffset = range.getStartOffset() - 1;
          int endDotOffset = range.getStartOffset();

          String text = endDotOffset > startDotOffset ? editor.getDocument().getText(new TextRange(startDotOffset, endDotOffset)) : "";

          // A numeric literal such as .5 carries its own leading dot, so when no dot precedes the
          // token, the token's first character is replaced instead.
          if (!".".equals(text) && node.getElementType() == JSTokenTypes.NUMERIC_LITERAL && node.getText().startsWith(".")) {
            startDotOffset = range.getStartOffset();
            endDotOffset = range.getStartOffset() + 1;
          }
          // The replacement and the removed text are both one character, so the old end offset
          // still marks the token's end. For example, obj.name with name at 4 to 8 becomes
          // obj[name], and the caret moves to 9.
          editor.getDocument().replaceString(startDotOffset, endDotOffset, "[");
          int offset = range.getEndOffset();
          editor.getDocument().insertString(offset, "]");
          editor.getCaretModel().moveToOffset(offset + 1);
        }
      }
      PsiDocumentManager.getInstance(context.getProject()).commitDocument(editor.getDocument());
      super.handleInsert(context, item);
    }

    if (myInsertHandlerAction != null) myInsertHandlerAction.run();
  }

  public void setForceQualify(final boolean forceQualify) {
    myForceQualify = forceQualify;
  }
}
