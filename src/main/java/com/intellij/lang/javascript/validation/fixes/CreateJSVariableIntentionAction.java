/*
 * Creates a missing variable from its usage by building a live template and starting it at the
 * chosen place. findTarget picks the place. In a class, object literal or module, the declaration
 * goes right after the opening brace, written by writeMember or writeProperty. At a file, it goes
 * at the end as an exported variable. At a statement, a local declaration goes before it. The
 * constructor flags decide field versus variable, constant versus mutable, and how names read.
 * Each variant ends with editable value and end variables, so the user lands on the guessed value.
 */
package com.intellij.lang.javascript.validation.fixes;

import com.intellij.codeInsight.template.Expression;
import com.intellij.codeInsight.template.Template;
import com.intellij.codeInsight.template.TemplateManager;
import com.intellij.codeInsight.template.impl.ConstantNode;
import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportDeclarationPart;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Creates a missing variable from its usage: a field of the class (or the class the qualifier
 * stands for), a property of an object literal, a member of a module, or a local variable or
 * constant declared before the statement of the usage.
 */
public class CreateJSVariableIntentionAction extends BaseCreateFix {
  /**
   * Name of the new variable, written as typed.
   */
  @NotNull private final String myReferencedName;
  /**
   * Selects the field wording in getName and lets findTarget fall back to the enclosing class for
   * an unqualified usage.
   */
  private final boolean myIsField;
  /**
   * Chooses const or readonly over var, let or the dialect prefix, and forces an initializer on
   * members.
   */
  private final boolean myIsConstant;
  /**
   * Stored by the constructor; the code shown does not read it.
   */
  private final boolean myIsModuleScope;

  public CreateJSVariableIntentionAction(@NotNull String referencedName, boolean isField, boolean isConstant, boolean isModuleScope) {
    myReferencedName = referencedName;
    myIsField = isField;
    myIsConstant = isConstant;
    myIsModuleScope = isModuleScope;
  }

  @NotNull
  @Override
  public String getName() {
    // A field uses a bundle message; otherwise the text is built literally, as in "Create constant
    // 'MAX'".
    if (myIsField) return JSBundle.message("javascript.create.field.intention.name", myReferencedName);
    return (myIsConstant ? "Create constant '" : "Create variable '") + myReferencedName + "'";
  }

  @NotNull
  @Override
  public String getFamilyName() {
    return JSBundle.message("javascript.create.variable.intention.family");
  }

  @Override
  public boolean startInWriteAction() {
    // Returns false so the platform does not wrap the fix in a write action; the template is
    // started directly, and the template machinery makes the edit.
    return false;
  }

  @Override
  protected void applyFix(Project project, PsiElement psiElement, PsiFile file, @Nullable Editor editor) {
    // The usage itself or its closest enclosing reference; it may stay null, as with an import or
    // export part.
    final JSReferenceExpression expression = psiElement instanceof JSReferenceExpression
                                             ? (JSReferenceExpression)psiElement
                                             : PsiTreeUtil.getParentOfType(psiElement, JSReferenceExpression.class, false);
    // A null target, such as a non-import element with no reference, means nothing happens.
    PsiElement target = findTarget(psiElement, expression);
    if (target == null) return;

    // && binds before ||. A usage is static when its qualifier resolves to a class, as in Foo.bar,
    // or when it is unqualified inside a static context. A usage with no reference is never
    // static.
    final boolean isStatic = expression != null && expression.getQualifier() instanceof JSReferenceExpression &&
                             ((JSReferenceExpression)expression.getQualifier()).resolve() instanceof JSClass ||
                             expression != null && expression.getQualifier() == null && JSResolveUtil.calculateStaticFromContext(expression);
    final Template template = TemplateManager.getInstance(project).createTemplate("", "");
    template.setToReformat(true);

    final int offset;
    final PsiElement anchorParent;
    // A member goes directly after the opening brace, so it becomes the first member.
    if (target instanceof JSClass || target instanceof JSObjectLiteralExpression || target instanceof TypeScriptModule) {
      anchorParent = target;
      final ASTNode lBrace = target.getNode().findChildByType(JSTokenTypes.LBRACE);
      // A container without an opening brace token gets nothing.
      if (lBrace == null) return;
      offset = lBrace.getTextRange().getEndOffset();
      template.addTextSegment("\n");
      if (target instanceof JSObjectLiteralExpression) {
        // The new property goes before any existing ones, so it needs a trailing comma exactly
        // when others exist: {a: 1} becomes {x: value, a: 1}.
        writeProperty(template, expression, target, ((JSObjectLiteralExpression)target).getProperties().length > 0);
      }
      else {
        writeMember(template, expression, target, isStatic);
      }
    }
    else if (target instanceof PsiFile) {
      // At file level, the variable is appended after the last character on a new line and may be
      // exported.
      anchorParent = target;
      offset = target.getTextLength();
      template.addTextSegment("\n");
      writeVariable(template, expression, target, true);
    }
    else {
      // Before a statement, the declaration belongs to the statement's parent, and a newline
      // separates it from the statement.
      anchorParent = target.getParent();
      offset = target.getTextRange().getStartOffset();
      writeVariable(template, expression, anchorParent, false);
      template.addTextSegment("\n");
    }

    // The offset refers to the file of anchorParent, which may differ from the current one; if
    // navigation yields no editor, no template is started.
    final Editor targetEditor = navigate(project, editor, offset, anchorParent.getContainingFile().getVirtualFile());
    if (targetEditor != null) TemplateManager.getInstance(project).startTemplate(targetEditor, template);
  }

  /**
   * The class, literal, module or file to put the variable into, or the statement to declare it
   * before.
   */
  @Nullable
  private PsiElement findTarget(@NotNull PsiElement element, @Nullable JSReferenceExpression expression) {
    // For an import or export part, the module file is used, or for an export without "from", the
    // place in the current file.
    if (element instanceof ES6ImportExportDeclarationPart) {
      if (isExportWithoutFrom()) return new InsertPlaceInfo(element, element.getContainingFile(), false, true).anchor;
      return ES6PsiUtil.computeFromFileForImportExport(element);
    }
    if (expression == null) return null;
    final JSExpression qualifier = expression.getQualifier();
    // A qualifier whose scope cannot be found skips the class fallback below, because that
    // fallback needs no qualifier, so the variable becomes a local before the statement.
    if (qualifier != null) {
      final PsiElement scope = getScope(qualifier, expression.getContainingFile());
      if (scope != null) return scope;
    }
    // An unqualified field goes into the class around the usage when there is one.
    if (myIsField && qualifier == null) {
      final JSClass jsClass = JSResolveUtil.getClassOfContext(expression);
      if (jsClass != null) return jsClass;
    }
    // Otherwise, the variable is declared before the statement containing the usage.
    return new InsertPlaceInfo(expression, expression.getContainingFile(), false, true).anchor;
  }

  private void writeMember(@NotNull Template template, @Nullable JSReferenceExpression expression, @NotNull PsiElement target,
                           boolean isStatic) {
    final DialectOptionHolder dialect = DialectDetector.dialectOfElement(target);
    // Module members are always exported: "export const X" or "export let x".
    if (target instanceof TypeScriptModule) {
      template.addTextSegment("export " + (myIsConstant ? "const " : "let ") + myReferencedName);
    }
    else {
      // ECMA4 produces "public [static] const|var name". A TypeScript constant produces "[static]
      // readonly name". Other dialects get only the optional "static " before the name.
      if (dialect != null && dialect.isECMA4) template.addTextSegment("public ");
      if (isStatic) template.addTextSegment("static ");
      if (dialect != null && dialect.isECMA4) template.addTextSegment(myIsConstant ? "const " : "var ");
      else if (myIsConstant && dialect != null && dialect.isTypeScript) template.addTextSegment("readonly ");
      template.addTextSegment(myReferencedName);
    }
    guessTypeAndAddTemplateVariable(template, expression, target, false);
    // Plain class fields get no initializer; constants and module members always get one.
    if (myIsConstant || target instanceof TypeScriptModule) addInitializer(template, expression, target);
    addSemicolonSegment(template, target);
    template.addEndVariable();
  }

  private void writeProperty(@NotNull Template template, @Nullable JSReferenceExpression expression, @NotNull PsiElement literal,
                             boolean hasProperties) {
    // The shape is "name: value", with the comma handled by the caller's hasProperties test.
    template.addTextSegment(myReferencedName + ": ");
    addValue(template, expression, literal);
    if (hasProperties) template.addTextSegment(",");
    template.addEndVariable();
  }

  private void writeVariable(@NotNull Template template, @Nullable JSReferenceExpression expression, @NotNull PsiElement anchorParent,
                             boolean exported) {
    // Export without "from" declares a plain local; otherwise "export default " or "export " comes
    // first.
    if (exported && !isExportWithoutFrom()) template.addTextSegment(isExportDefault() ? "export default " : "export ");
    // Mutable variables take the prefix JSChangeUtil.getVariablePrefix gives for the parent,
    // followed by a space.
    template.addTextSegment(myIsConstant ? "const " : JSChangeUtil.getVariablePrefix(anchorParent) + " ");
    template.addTextSegment(myReferencedName);
    guessTypeAndAddTemplateVariable(template, expression, anchorParent, false);
    // Local and file variables always get an initializer, even when they are not constant.
    addInitializer(template, expression, anchorParent);
    addSemicolonSegment(template, anchorParent);
    template.addEndVariable();
  }

  private static void addInitializer(@NotNull Template template, @Nullable JSReferenceExpression expression, @NotNull PsiElement context) {
    template.addTextSegment(" = ");
    addValue(template, expression, context);
  }

  /**
   * An editable value: the default value of the type the usage expects.
   */
  private static void addValue(@NotNull Template template, @Nullable JSReferenceExpression expression, @NotNull PsiElement context) {
    // The default comes from the expected type through JSTypeUtils.defaultValueOfType; with no
    // reference or no expected type, it is "undefined".
    final JSType expected = expression != null ? JSDialectSpecificHandlersFactory.findExpectedType(expression) : null;
    final String value = expected != null ? JSTypeUtils.defaultValueOfType(expected) : "undefined";
    final Expression valueExpression = new ConstantNode(value);
    // The value is one editable variable named "__value", prefilled with that default.
    template.addVariable("__value", valueExpression, valueExpression, true);
  }
}
