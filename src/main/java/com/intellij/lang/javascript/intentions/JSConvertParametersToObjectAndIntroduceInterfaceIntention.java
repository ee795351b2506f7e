/*
 * Converts a TypeScript function's parameters into one object parameter, then extracts that
 * parameter's type into a named interface. invoke first runs a wrapped conversion intention. It
 * then finds the single parameter at the caret, moves the caret onto its type, and hands the file
 * to an interface-extraction handler whose suggested name comes from the function. Availability is
 * the wrapped intention's own check, limited to typed dialects other than ActionScript.
 */
package com.intellij.lang.javascript.intentions;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.dialects.JSLanguageFeature;
import com.intellij.lang.javascript.names.JSNameSuggestionsUtil;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSParameterList;
import com.intellij.lang.javascript.psi.JSParameterListElement;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.typescript.refactoring.TypeScriptExtractInterfaceFromTypeHandler;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.refactoring.util.CommonRefactoringUtil;
import com.intellij.util.IncorrectOperationException;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class JSConvertParametersToObjectAndIntroduceInterfaceIntention extends JavaScriptIntention {
  /**
   * Does the parameter-to-object conversion; both isAvailable and the first half of invoke
   * delegate to it.
   */
  private final JSConvertParametersToObjectIntention myIntention;

  public JSConvertParametersToObjectAndIntroduceInterfaceIntention() {
    setText(getFamilyName());
    // Anonymous subclass, so that the conversion uses isValidSimpleParameter to decide which
    // parameters count as simple.
    myIntention = new JSConvertParametersToObjectIntention() {
      @Override
      protected boolean isSimpleParameter(JSParameterListElement parameter) {
        return isValidSimpleParameter(parameter);
      }
    };
  }

  @Override
  public boolean startInWriteAction() {
    // Returning false keeps the platform from wrapping invoke in a write action, because invoke
    // chains the conversion and the extraction handler rather than doing a single edit.
    return false;
  }

  @Override
  public void invoke(@NotNull final Project project, final Editor editor, @NotNull final PsiElement element) throws IncorrectOperationException {
    final PsiFile file = element.getContainingFile();
    myIntention.invoke(project, editor, element);

    // Relies on the caret still being inside the parameter list after the conversion. If the list
    // does not hold exactly one parameter, or that parameter has no type annotation, no type is
    // found and extraction is abandoned with an error hint.
    final PsiElement typeElement = findTypeElement(editor, file);
    if (typeElement == null) {
      CommonRefactoringUtil
        .showErrorHint(project, editor, "Cannot infer type of the new parameter", "Cannot introduce a new interface", null);
      return;
    }

    // The handler is given only the editor and file, so the caret is placed on the type and any
    // leftover selection is cleared before it runs.
    editor.getSelectionModel().removeSelection();
    editor.getCaretModel().moveToOffset(typeElement.getTextOffset());

    final JSFunction function = PsiTreeUtil.getParentOfType(typeElement, JSFunction.class);
    final String name = function == null ? null : function.getName();

    new TypeScriptExtractInterfaceFromTypeHandler() {
      @NotNull
      @Override
      protected List<String> getNameCandidates(@NotNull JSElement scope, JSType jsType) {
        // For a function named draw the only candidate is DrawParams, made unique within the
        // scope; functions without a name fall back to the handler's default suggestions.
        if (name != null) {
          return Collections
            .singletonList(JSNameSuggestionsUtil.ensureUniqueVariableName(StringUtil.capitalize(name + "Params"), scope, new HashSet<>(),
                                                                          false));
        }
        return super.getNameCandidates(scope, jsType);
      }
    }.invoke(editor, file);
  }

  /**
   * Returns the type annotation of the only parameter in the list enclosing the caret. Returns
   * null when there is no enclosing list, when the list does not hold exactly one parameter, or
   * when that parameter has no type element.
   */
  private static PsiElement findTypeElement(Editor editor, PsiFile file) {
    PsiElement element = file.findElementAt(editor.getCaretModel().getOffset());
    JSParameterList parameterList = PsiTreeUtil.getParentOfType(element, JSParameterList.class);
    if (parameterList == null) return null;
    final JSParameterListElement[] parameters = parameterList.getParameters();

    if (parameters.length != 1) return null;
    return parameters[0].getTypeElement();
  }

  @Override
  @Nls(capitalization = Nls.Capitalization.Sentence)
  @NotNull
  public String getFamilyName() {
    return JSBundle.message("js.convert.parameters.to.object.with.interface.intention.name");
  }

  @Override
  public boolean isAvailable(@NotNull Project project, final Editor editor, @NotNull PsiElement element) {
    // Offered only in dialects with type annotations, excluding ActionScript, and only where the
    // plain conversion itself is available.
    return !DialectDetector.isActionScript(element) &&
           DialectDetector.hasFeature(element, JSLanguageFeature.TYPES) &&
           myIntention.isAvailable(project, editor, element);
  }
}
