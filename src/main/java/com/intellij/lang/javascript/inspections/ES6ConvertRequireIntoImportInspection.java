/*
 * Reports CommonJS require calls that can become ES6 imports and attaches a quick fix that
 * converts them. The visitor filters each call in turn: ES6-compatible context, a require call,
 * one quoted string argument, and a module path whose extension is absent, "node",
 * JavaScript-based or JSON. checkArgument uses cutRelativePathStartAndForwardSlash to strip
 * leading relative segments before it reads the extension. In batch runs the boolean option
 * decides whether requires below the top level are also reported, as judged by
 * checkElementIsOnTopLevel.
 */
package com.intellij.lang.javascript.inspections;

import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.json.JsonFileType;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JavascriptLanguage;
import com.intellij.lang.javascript.intentions.ES6CoolRefactoring;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSEmbeddedContent;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSSourceElement;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.FileTypeManager;
import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.openapi.util.io.FileUtilRt;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ES6ConvertRequireIntoImportInspection extends JSInspection implements ES6CoolRefactoring {

  public static final String ES6_CONVERT_REQUIRE_INTO_IMPORT = "ES6ConvertRequireIntoImport";
  /**
   * Bound by name to the checkbox in createOptionsPanel; when true, batch runs also report
   * requires that are not top-level statements.
   */
  public boolean myScopeOption;

  @Override
  @NotNull
  protected PsiElementVisitor createVisitor(final ProblemsHolder holder, final LocalInspectionToolSession session) {
    return new JSElementVisitor() {

      @Override
      public void visitJSCallExpression(final JSCallExpression callExpression) {
        if (!ES6CoolRefactoring.isEs6Compatible(callExpression)) return;
        if (!callExpression.isRequireCall()) return;

        JSExpression[] arguments = callExpression.getArguments();
        final boolean batchMode = !holder.isOnTheFly();

        if (arguments.length != 1) return;

        if (!(arguments[0] instanceof JSLiteralExpression)) return;

        if (!((JSLiteralExpression)arguments[0]).isQuotedLiteral()) return;

        final String requireArgument = StringUtil.unquoteString(arguments[0].getText());
        if (!ES6ConvertRequireIntoImportInspection.checkArgument(requireArgument)) return;

        // The top-level restriction applies only outside on-the-fly highlighting, so the editor
        // always reports nested requires.
        if (batchMode && !myScopeOption && !checkElementIsOnTopLevel(callExpression)) return;

        holder.registerProblem(
          callExpression,
          JSBundle.message("js.convert.require.into.es6.import.inspection.text"),
          new ES6ConvertRequireIntoImportQuickFix(callExpression)
        );
      }
    };
  }

  private static boolean checkArgument(@NotNull String requireArgument) {
    // Leading '.' and '..' segments are removed first so their dots are not read as the extension
    // separator; '../data.json' becomes 'data.json' and yields 'json'.
    final String extension = FileUtilRt.getExtension(ES6ConvertRequireIntoImportInspection.cutRelativePathStartAndForwardSlash(
      requireArgument));
    // A path with no extension, like 'lodash', or one ending in '.node' is accepted without
    // consulting file types.
    if (!extension.isEmpty() && !"node".equals(extension)) {
      FileType fileType = FileTypeManager.getInstance().getFileTypeByExtension(extension);
      // Any other extension must map to a file type whose language is JavaScript or a kind of it,
      // or to JSON; an extension mapping to neither rejects the call.
      return (fileType instanceof LanguageFileType && (((LanguageFileType)fileType).getLanguage().isKindOf(JavascriptLanguage.INSTANCE)) ||
              JsonFileType.INSTANCE.equals(fileType));
    }
    return true;
  }

  // Drops leading ".", ".." and empty path segments and normalizes separators to '/'
  @NotNull
  public static String cutRelativePathStartAndForwardSlash(@NotNull String argument) {
    String[] parts = argument.replace('\\', '/').split("/");
    StringBuilder builder = new StringBuilder();
    // floor turns true at the first real segment, and after that every segment, even '.', '..' or
    // empty, is kept, so './a/../b' yields 'a/../b'.
    boolean floor = false;
    for (String part : parts) {
      if (!".".equals(part) && !"..".equals(part) && !part.isEmpty()) floor = true;
      else if (!floor) continue;

      if (builder.length() > 0) builder.append("/");
      builder.append(part);
    }
    return builder.toString();
  }

  /**
   * Accepts the element only if its nearest enclosing source element sits directly in the
   * element's own file or directly in embedded content; with no such ancestor it returns false.
   */
  static boolean checkElementIsOnTopLevel(@NotNull final JSElement element) {
    final JSSourceElement parent = PsiTreeUtil.getParentOfType(element, JSSourceElement.class);
    if (parent == null) return false;
    if ((parent.getParent() instanceof PsiFile) && element.getContainingFile().equals(parent.getParent())) return true;
    if (parent.getParent() instanceof JSEmbeddedContent) return true;
    return false;
  }

  @Nullable
  public JComponent createOptionsPanel() {
    // The last argument names the field the checkbox writes, so renaming myScopeOption breaks the
    // option.
    return createSingleCheckboxOptionsPanelWithHint(JSBundle.message("js.convert.require.into.es6.import.inspection.withConditional.option"),
                                                    JSBundle.message(
                                                      "js.convert.require.into.es6.import.inspection.withConditional.option.description"),
                                                    "myScopeOption");
  }
}
