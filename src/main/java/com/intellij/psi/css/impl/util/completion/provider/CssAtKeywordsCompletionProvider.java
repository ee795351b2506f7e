/*
 * Offers CSS at-rule keywords for completion, each tied to an insert handler that writes what
 * follows the keyword: a block, parentheses with a block, or quotes. All handlers are created on
 * each completion call from two facts about the caret position: whether the language is
 * indent-based and which declaration terminator applies there. Indent-based syntax gets a newline
 * plus one indent level where brace syntax gets braces. Page margin rule names are offered only
 * when the enclosing rule is a @page at-rule.
 */
package com.intellij.psi.css.impl.util.completion.provider;

import com.intellij.application.options.CodeStyle;
import com.intellij.codeInsight.AutoPopupController;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionProvider;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.InsertHandler;
import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementInteractivity;
import com.intellij.codeInsight.template.Template;
import com.intellij.codeInsight.template.TemplateManager;
import com.intellij.css.util.CssPsiUtil;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorModificationUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.css.CssAtRule;
import com.intellij.psi.css.CssElement;
import com.intellij.psi.css.CssRuleset;
import com.intellij.psi.css.descriptor.CssContextType;
import com.intellij.psi.css.impl.util.completion.CssAddSpaceWithBracesInsertHandler;
import com.intellij.psi.css.util.CssCompletionUtil;
import com.intellij.psi.css.util.CssEditorUtil;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CssAtKeywordsCompletionProvider extends CompletionProvider<CompletionParameters> {

  private static class AddBracesInsertHandler implements InsertHandler<LookupElement> {

    private final boolean myIndentBased;

    AddBracesInsertHandler(final boolean indentBased) {
      myIndentBased = indentBased;
    }

    @Override
    public void handleInsert(@NotNull InsertionContext context, @NotNull LookupElement item) {
      final Editor editor = context.getEditor();
      if (myIndentBased) {
        final String indentString = getIndentString(context);
        EditorModificationUtil.insertStringAtCaret(editor, "\n" + indentString);
      } else {
        int offset = CssEditorUtil.skipWhiteSpaces(editor, editor.getCaretModel().getOffset());
        // No template is started when an opening brace already follows after whitespace, so an
        // existing block is not doubled.
        if (editor.getDocument().getCharsSequence().charAt(offset) != '{') {
          final Project project = editor.getProject();
          Template template = TemplateManager.getInstance(project)
            .createTemplate("css_insert_handler_template", "css", " {\n$END$\n}");
          template.setToReformat(true);
          TemplateManager.getInstance(project).startTemplate(editor, template);
        }
      }
    }

  }

  private static class AddSpaceParensAndBracesInsertHandler implements InsertHandler<LookupElement> {

    private final boolean myIndentBased;

    AddSpaceParensAndBracesInsertHandler(final boolean indentBased) {
      myIndentBased = indentBased;
    }

    @Override
    public void handleInsert(@NotNull InsertionContext context, @NotNull LookupElement item) {
      final Editor editor = context.getEditor();
      final String indentString = getIndentString(context);
      if (myIndentBased) {
        // The caret shift of 2 skips the space and the opening parenthesis, so "@supports" becomes
        // "@supports (|)" with the caret at the bar.
        EditorModificationUtil.insertStringAtCaret(editor, " ()\n" + indentString, false, 2);
      } else {
        int offset = CssEditorUtil.skipWhiteSpaces(editor, editor.getCaretModel().getOffset());
        if (editor.getDocument().getCharsSequence().charAt(offset) != '{') {
          EditorModificationUtil.insertStringAtCaret(editor, " () {\n}", false, 2);
          // Schedules the completion popup again so the condition inside the parentheses can be
          // completed at once.
          AutoPopupController.getInstance(context.getProject()).scheduleAutoPopup(editor);
        }
      }
    }

  }

  public static class AddQuotesInsertHandler implements InsertHandler<LookupElement> {

    @NotNull
    private final String myDeclarationsTerminator;

    public AddQuotesInsertHandler(@NotNull final String declarationsTerminator) {
      myDeclarationsTerminator = declarationsTerminator;
    }

    @Override
    public void handleInsert(@NotNull InsertionContext context, @NotNull LookupElement item) {
      Editor editor = context.getEditor();
      CssEditorUtil.typeOrMove(editor, ' ');

      final CharSequence sequence = editor.getDocument().getCharsSequence();
      int offset = CssEditorUtil.skipWhiteSpaces(editor, editor.getCaretModel().getOffset());
      if (sequence.charAt(offset) != '"') {
        String quotes = "\"\"";
        // The terminator is appended only when it is non-empty and the text at the offset does not
        // already start with it. For example, with ";" already after the caret, only the two
        // quotes are inserted. The length test keeps subSequence within the document.
        if (!myDeclarationsTerminator.isEmpty() &&
            (sequence.length() < offset + myDeclarationsTerminator.length() ||
             !sequence.subSequence(offset, offset + myDeclarationsTerminator.length()).toString().equals(myDeclarationsTerminator))) {
          quotes += myDeclarationsTerminator;
        }
        // The caret is not moved by the insertion, so it stays before the quotes; the move by one
        // then places it between them.
        EditorModificationUtil.insertStringAtCaret(editor, quotes, false, false);
        EditorModificationUtil.moveCaretRelatively(editor, 1);
      } else {
        // Quotes are already present, so the caret jumps to just after the opening quote.
        editor.getCaretModel().moveToOffset(offset + 1);
      }
      AutoPopupController.getInstance(editor.getProject()).autoPopupMemberLookup(editor, null);
    }
  }

  @Override
  protected void addCompletions(@NotNull CompletionParameters parameters,
                                @NotNull ProcessingContext context,
                                @NotNull CompletionResultSet result) {
    // Both values depend on the file at the caret, which is why the handlers are built on each
    // call rather than kept in fields.
    final boolean indentBased = CssPsiUtil.isIndentBasedCssLanguage(parameters.getPosition());
    final String declarationsTerminator = CssPsiUtil.getDeclarationsTerminatorFromContext(parameters.getPosition());
    final InsertHandler<LookupElement> addSpaceWithBracesInsertHandler = new CssAddSpaceWithBracesInsertHandler(indentBased);
    final InsertHandler<LookupElement> addBracesInsertHandler = new AddBracesInsertHandler(indentBased);
    final InsertHandler<LookupElement> addQuotesInsertHandler = new AddQuotesInsertHandler(declarationsTerminator);
    final InsertHandler<LookupElement> addSpaceParensAndBracesInsertHandler = new AddSpaceParensAndBracesInsertHandler(indentBased);
    // Brace keywords get ALWAYS only in brace syntax. Indent-based brace keywords, and the quote
    // and parenthesis keywords in either syntax, use NEVER.
    final LookupElementInteractivity braceInteractivity = indentBased ? LookupElementInteractivity.NEVER : LookupElementInteractivity.ALWAYS;

    addKeywords(result, addSpaceWithBracesInsertHandler, braceInteractivity,
                "@page", "@media", "@region", "@counter-style",
                "@-webkit-region", "@keyframes", "@-o-keyframes", "@-moz-keyframes", "@-ms-keyframes", "@-webkit-keyframes", "@-khtml-keyframes",
                "@scope", "@document", "@-moz-document");
    addKeywords(result, addBracesInsertHandler, braceInteractivity,
                "@viewport", "@-o-viewport", "@-ms-viewport",
                "@font-face");
    addKeywords(result, addQuotesInsertHandler, LookupElementInteractivity.NEVER,
                "@import", "@charset");
    addKeywords(result, addSpaceParensAndBracesInsertHandler, LookupElementInteractivity.NEVER,
                "@supports");

    // The nearest enclosing ruleset or at-rule decides whether page margin names apply.
    CssElement parentRuleset = PsiTreeUtil.getParentOfType(parameters.getPosition(), CssRuleset.class, CssAtRule.class);
    // an unknown at-rule may be the one being typed; look at its enclosing rule instead
    if (parentRuleset instanceof CssAtRule && ((CssAtRule)parentRuleset).getType() == CssContextType.UNKNOWN) {
      parentRuleset = PsiTreeUtil.getParentOfType(parentRuleset, CssRuleset.class, CssAtRule.class);
    }
    if (parentRuleset instanceof CssAtRule && ((CssAtRule)parentRuleset).getType() == CssContextType.PAGE) {
      // Margin rule names reuse the plain brace handler, so each gets a block just as @font-face
      // does.
      addKeywords(result, addBracesInsertHandler, braceInteractivity, CssContextType.PAGE_MARGIN_RULES);
    }
  }

  /**
   * Adds one lookup per string, in the given order, all sharing the same handler and
   * interactivity.
   */
  private static void addKeywords(@NotNull final CompletionResultSet result,
                                  @Nullable final InsertHandler<LookupElement> insertHandler,
                                  final LookupElementInteractivity interactivity,
                                  @NotNull final String... lookupStrings) {
    for (String lookupString : lookupStrings) {
      result.addElement(CssCompletionUtil.lookupForKeyword(lookupString, insertHandler, interactivity));
    }
  }

  /**
   * Builds one indent level from the file's code style using spaces only; for example, an indent
   * size of 4 gives four spaces.
   */
  private static String getIndentString(InsertionContext context) {
    final int indentSize = CodeStyle.getIndentSize(context.getFile());
    return StringUtil.repeat(" ", indentSize);
  }
}
