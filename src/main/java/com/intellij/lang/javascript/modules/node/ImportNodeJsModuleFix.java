/*
 * Quick fix that inserts a Node.js require statement for a module reference.
 * getStatementRequireCallText builds the statement from the fix descriptor (tail, first words,
 * missing-element flag), from whether the start element is ES6-compatible and from the code style
 * settings. The same text serves two purposes: the lazily computed label returned by getText, and
 * createRequire, which parses it in a dummy file. The superclass's insertion hook then places the
 * parsed element through ES6ImportPsiUtil, while modifyExistingImports returns false for every
 * input.
 */
package com.intellij.lang.javascript.modules.node;

import com.intellij.lang.ecmascript6.psi.impl.ES6ImportPsiUtil;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.intentions.ES6CoolRefactoring;
import com.intellij.lang.javascript.modules.ImportCommonJSModuleFix;
import com.intellij.lang.javascript.modules.JSModuleFixDescriptor;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.util.NotNullLazyValue;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ImportNodeJsModuleFix extends ImportCommonJSModuleFix {
  /**
   * Computed on the first getText call and then kept. It returns an empty label once the start
   * element is null or no longer valid.
   */
  @NotNull private final NotNullLazyValue<@Nls String> myText = NotNullLazyValue.createValue(() -> {
    final PsiElement startElement = getStartElement();
    if (startElement != null && startElement.isValid()) {
      final StringBuilder text = new StringBuilder();
      // Uses the quote that the statement itself does not use, so the label reads cleanly, for
      // example Insert "const x = require('mod');" when myQuotes is a single quote.
      final String wholeImportWrapQuote = "'".equals(myQuotes) ? "\"" : "'";

      text.append("Insert ").append(wholeImportWrapQuote).append(
        getStatementRequireCallText()
      ).append(wholeImportWrapQuote);

      return text.toString();
    }
    return "";
  });

  public ImportNodeJsModuleFix(@NotNull final PsiElement node, @NotNull final JSModuleFixDescriptor descriptor, @NotNull final String quoteString) {
    super(node, descriptor, quoteString);
  }

  @Override
  protected void insertCreatedElement(@NotNull PsiElement scope, @Nullable final Editor editor, @NotNull PsiElement created) {
    ES6ImportPsiUtil.findPlaceAndInsertRequire(scope, created, editor);
  }

  @Override
  protected boolean modifyExistingImports(@NotNull PsiElement scope, Editor editor, @NotNull PsiElement reference) {
    return false;
  }

  @Nls
  @NotNull
  public String getText() {
    return myText.getValue();
  }

  @Override
  @Nls
  @NotNull
  public String getFamilyName() {
    return JSBundle.message("node.js.modules.dependencies.missing.family.name");
  }

  /**
   * Builds the member chain placed after the require call. Exports first word "a" with tail
   * ["b","c"] gives ".a.b.c". A null first word or null tail is skipped, and when both are null
   * the result is "".
   */
  @NotNull
  private String getPostfix() {
    String postfix = "";
    if (myFixDescriptor.getFirstWordInExportsName() != null) {
      postfix = "." + myFixDescriptor.getFirstWordInExportsName();
    }
    if (myFixDescriptor.getTail() != null) {
      postfix += "." + StringUtil.join(myFixDescriptor.getTail(), ".");
    }
    return postfix;
  }

  /**
   * True when there is no tail, the module element is not missing, and the exports first word is
   * absent or equals the file's first word. In that case the whole module is bound with no member
   * chain.
   */
  private boolean isFileImport() {
    return myFixDescriptor.getTail() == null
           && !myFixDescriptor.isModuleElementIsMissing()
           && (
             myFixDescriptor.getFirstWordInExportsName() == null ||
             myFixDescriptor.getFirstWordInExportsName().equals(myFixDescriptor.getFirstWordInFile())
           );
  }

  @Override
  protected PsiElement createRequire(@NotNull PsiElement context) {
    final String requireCallText = getStatementRequireCallText();
    final PsiFile dummyFile = createDummyFile(context.getProject(), requireCallText);
    return dummyFile.getFirstChild();
  }

  @NotNull
  private String getStatementRequireCallText() {
    final String name;

    // The variable is named after the last tail entry when a tail exists, so tail ["b","c"] gives
    // "c"; otherwise it takes the file's first word.
    final String[] tail = myFixDescriptor.getTail();
    if (tail != null) {
      name = tail[tail.length - 1];
    } else {
      name = myFixDescriptor.getFirstWordInFile();
    }

    final PsiElement element = getStartElement();
    final boolean isES6 = element != null && ES6CoolRefactoring.isEs6Compatible(element);
    final boolean isFileImport = isFileImport();

    final String firstWord = myFixDescriptor.getFirstWordInExportsName();
    // Destructuring needs ES6, a non-file import, no tail and an exports first word. It only ever
    // names one binding.
    final boolean isDestructuring = isES6 && !isFileImport && myFixDescriptor.getTail() == null && firstWord != null;

    String prefix = isES6 ? "const " : "var ";
    final String call = "require("+myQuotes + getPath() + myQuotes+")";
    // Follows the code style's semicolon choice for the start element, and falls back to ";" when
    // there is no element.
    final String semicolon = element != null ? JSCodeStyleSettings.getSemicolon(element) : ";";
    if (isDestructuring) {
      final JSCodeStyleSettings settings = JSCodeStyleSettings.getSettings(element);
      final String spaceIfEnabled = settings.SPACES_WITHIN_OBJECT_LITERAL_BRACES ? " " : "";
      // Example: const { foo } = require('mod'), or const { foo: x } = require('mod') when the
      // variable is named apart from the exported property; the spaces inside the braces follow
      // the object-literal setting.
      final String binding = firstWord.equals(name) ? name : firstWord + ": " + name;
      return prefix + "{" + spaceIfEnabled + binding + spaceIfEnabled + "} = " + call + semicolon;
    }

    // Trace for a non-ES6 file with tail ["b","c"], exports first word "a", path mod and single
    // quotes: name is "c" and isFileImport is false because a tail exists, so the result is var c
    // = require('mod').a.b.c;
    final String postfix = isFileImport ? "" : getPostfix();
    return prefix +
           name +
           " = " +
           call +
           postfix +
           semicolon;
  }
}
