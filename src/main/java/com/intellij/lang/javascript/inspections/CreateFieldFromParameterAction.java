/*
 * Declares a field named by the caller in the class around a parameter's function, using a
 * template at the place computed by BaseCreateFix.InsertPlaceInfo. It does nothing unless the
 * dialect supports classes. The declaration gets "private" in TypeScript or ECMAScript 4, "static"
 * in a static context, "var " outside ES6 classes, and the parameter's type when the dialect has
 * types. AssignParameterToFieldAction runs it after its assignment template ends.
 */
package com.intellij.lang.javascript.inspections;

import com.intellij.codeInsight.template.Template;
import com.intellij.codeInsight.template.TemplateManager;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.dialects.JSLanguageFeature;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.util.JSClassUtils;
import com.intellij.lang.javascript.validation.fixes.BaseCreateFix;
import com.intellij.lang.javascript.validation.fixes.FixAndIntentionAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.NotNull;

public class CreateFieldFromParameterAction extends FixAndIntentionAction {
  /**
   * The field name to declare, taken as given without validation here.
   */
  private final String myReferencedName;

  public CreateFieldFromParameterAction(String referencedName) {
    myReferencedName = referencedName;
  }

  @Override
  @NotNull
  public String getName() {
    final String name =
      JSBundle.message("javascript.create.field.intention.name", myReferencedName);
    assert name != null;
    return name;
  }


  @Override
  @NotNull
  public String getFamilyName() {
    final String name = JSBundle.message("javascript.create.variable.intention.family");
    assert name != null;
    return name;
  }

  @Override
  public boolean startInWriteAction() {
    return false;
  }

  protected void applyFix(final Project project, final PsiElement psiElement, final PsiFile file, final Editor editor) {
    final JSParameter parameter = PsiTreeUtil.getParentOfType(psiElement, JSParameter.class);
    final JSFunction containingFunction = PsiTreeUtil.getParentOfType(parameter, JSFunction.class);
    final DialectOptionHolder dialectOptionHolder = DialectDetector.dialectOfElement(containingFunction);

    // The fix stops unless a parameter, its function and a dialect are all found and the dialect
    // has classes.
    if (parameter == null  || containingFunction == null ||  dialectOptionHolder == null || !dialectOptionHolder.hasFeature(JSLanguageFeature.CLASSES)) {
      return;
    }

    BaseCreateFix.InsertPlaceInfo info = new BaseCreateFix.InsertPlaceInfo(containingFunction, containingFunction.getContainingFile(), true, true);
    // The anchor is the element the declaration is inserted before; with no anchor nothing is
    // inserted.
    if (info.anchor == null) return;

    final TemplateManager templateManager = TemplateManager.getInstance(project);
    final Template template = templateManager.createTemplate("", "");
    template.setToReformat(true);
    if (info.addNewLineBefore) {
      template.addTextSegment("\n");
    }
    addAccessModifiers(template, dialectOptionHolder, JSResolveUtil.calculateStaticFromContext(psiElement));
    // Fields in ES6 class bodies need no keyword. For an ECMAScript 4 parameter "size" of type int
    // outside a static context, the result is "private var size:int;".
    template.addTextSegment(JSClassUtils.isES6ClassImplementation(containingFunction) ? "" : "var "   );
    template.addTextSegment(myReferencedName);

    final JSType type = parameter.getJSType();
    // The type text is used only when the dialect supports types; a null or empty text leaves out
    // the ":" annotation.
    String typeName = type != null && dialectOptionHolder.hasFeature(JSLanguageFeature.TYPES)? type.getTypeText(JSType.TypeTextFormat.CODE) : null;
    if (!StringUtil.isEmpty(typeName)) {
      template.addTextSegment(":");
      template.addTextSegment(typeName);
    }
    template.addTextSegment(JSCodeStyleSettings.getSemicolon(file));
    if (info.toInsertNewLineAfter) {
      template.addTextSegment("\n");
    }
    int offset = info.anchor.getTextRange().getStartOffset();
    // Moves the caret to the anchor's offset in the file, because the template is inserted at the
    // caret.
    BaseCreateFix.navigate(project, editor, offset, file.getVirtualFile());
    templateManager.startTemplate(editor, template);
  }

  private static void addAccessModifiers(Template template, DialectOptionHolder dialectOptionHolder, boolean staticContext) {
    // "private " is written before "static ", so both together read "private static".
    if (dialectOptionHolder.isTypeScript || dialectOptionHolder.isECMA4) {
      template.addTextSegment("private ");
    }
    if (staticContext) {
      template.addTextSegment("static ");
    }
  }

}
