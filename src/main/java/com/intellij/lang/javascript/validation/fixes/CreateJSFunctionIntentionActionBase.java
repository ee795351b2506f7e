package com.intellij.lang.javascript.validation.fixes;

import com.intellij.codeInsight.template.Template;
import com.intellij.codeInsight.template.TemplateManager;
import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportDeclarationPart;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.PropertyKey;

/**
 * Base of the fixes that create a missing function or method from a call of it. The function is
 * written where the call says: into the class, object literal or module its qualifier stands for,
 * into the class of the call for a method, or before the statement of the call; for an unresolved
 * import, into the imported module. The subclass writes the parts of the function into the
 * template.
 */
public abstract class CreateJSFunctionIntentionActionBase extends BaseCreateFix {
  @NotNull protected final String myReferencedName;
  @NotNull private final String myMessageKey;
  /**
   * Whether the function becomes a property of an object literal.
   */
  protected boolean myIsProperty;

  protected CreateJSFunctionIntentionActionBase(@NotNull String referencedName,
                                                @NotNull @PropertyKey(resourceBundle = JSBundle.BUNDLE) String messageKey) {
    myReferencedName = referencedName;
    myMessageKey = messageKey;
  }

  @NotNull
  @Override
  public String getName() {
    return JSBundle.message(myMessageKey, myReferencedName);
  }

  @NotNull
  @Override
  public String getFamilyName() {
    return JSBundle.message("javascript.create.function.intention.name", myReferencedName);
  }

  @Override
  public boolean startInWriteAction() {
    // The fix opens an editor and starts a live template rather than running as one write action.
    return false;
  }

  @Override
  protected boolean isAvailable(Project project, PsiElement element, Editor editor, PsiFile file) {
    // Called for its side effect: it records whether the function will go into an object literal.
    // The fix itself is always offered.
    final Pair<PsiElement, PsiElement> anchors = calculateAnchors(element);
    myIsProperty = anchors.second instanceof JSObjectLiteralExpression;
    return true;
  }

  /**
   * The reference the function is created for (null for an import or export) and the element the
   * function goes into: a class, an object literal, a module or file, or, when it goes before a
   * statement, the statement.
   */
  @NotNull
  protected Pair<PsiElement, PsiElement> calculateAnchors(@NotNull PsiElement element) {
    if (element instanceof ES6ImportExportDeclarationPart) {
      // An export without "from" gets the function in its own file, at the place found for the
      // export.
      if (isExportWithoutFrom()) return Pair.create(null, new InsertPlaceInfo(element, element.getContainingFile(), false, true).anchor);
      // Otherwise the function goes into the module named after "from".
      return Pair.create(null, ES6PsiUtil.computeFromFileForImportExport(element));
    }
    final JSReferenceExpression expression = element instanceof JSReferenceExpression
                                             ? (JSReferenceExpression)element
                                             : PsiTreeUtil.getParentOfType(element, JSReferenceExpression.class, false);
    // Without a reference both anchors are null, and doApplyFix then does nothing.
    if (expression == null) return Pair.create(null, null);
    final JSExpression qualifier = expression.getQualifier();
    if (qualifier != null) {
      final PsiElement scope = getScope(qualifier, expression.getContainingFile());
      // When the scope of the qualifier is not found, the function goes before the statement, as
      // if the reference were unqualified.
      if (scope != null) return Pair.create(expression, scope);
    }
    return Pair.create(expression, new InsertPlaceInfo(expression, expression.getContainingFile(), false, true).anchor);
  }

  protected void doApplyFix(Project project, PsiElement element, PsiFile file, Editor editor) {
    doApplyFix(project, element, file, editor, null, null);
  }

  /**
   * Writes the function for the usage at the element; with insertBefore and scope given, the
   * function goes before insertBefore among the children of scope.
   */
  protected void doApplyFix(Project project, PsiElement element, PsiFile file, Editor editor,
                            @Nullable PsiElement insertBefore, @Nullable PsiElement scope) {
    final Pair<PsiElement, PsiElement> anchors = calculateAnchors(element);
    // calculateAnchors here puts a reference or null first.
    JSReferenceExpression expression = (JSReferenceExpression)anchors.first;
    // A scope given by the caller replaces the computed place.
    PsiElement target = scope != null ? scope : anchors.second;
    if (target == null) return;

    final boolean isStatic = expression != null && isStaticContext(expression);
    // The hook runs only with an editor, and only when the function goes into the file being
    // edited.
    if (expression != null && editor != null && target.getContainingFile() == file) {
      final PsiElement statementAnchor = insertBefore != null ? insertBefore : target;
      expression = beforeStartTemplateAction(expression, editor, statementAnchor, isStatic);
      if (expression == null) return;
      // Flushes PSI changes made by the hook into the document, so the offsets taken below match
      // its text.
      PsiDocumentManager.getInstance(project).doPostponedOperationsAndUnblockDocument(editor.getDocument());
      // The reference may have been rewritten: the place is found anew.
      if (scope == null) target = calculateAnchors(expression).second;
      if (target == null) return;
    }

    final PsiElement anchorParent;
    final int offset;
    final String prefix;
    final String suffix;
    // With both insertBefore and scope given, the function goes right before insertBefore and is
    // followed by a line break.
    if (insertBefore != null && scope != null) {
      anchorParent = scope;
      offset = insertBefore.getTextRange().getStartOffset();
      prefix = "";
      suffix = "\n";
    }
    else if (target instanceof JSClass || target instanceof JSObjectLiteralExpression || target instanceof TypeScriptModule ||
             scope != null && target.getNode().findChildByType(JSTokenTypes.RBRACE) != null) {
      anchorParent = target;
      // Inserted before the closing brace, so the function becomes the last member. With a given
      // scope, any element with a brace qualifies.
      final ASTNode rBrace = target.getNode().findChildByType(JSTokenTypes.RBRACE);
      // Without a closing brace, for example in unfinished code, nothing is inserted.
      if (rBrace == null) return;
      offset = rBrace.getStartOffset();
      // In an object literal a comma must separate the function from a preceding property, e.g.
      // "{a: 1}" gets ",\n" before it.
      prefix = target instanceof JSObjectLiteralExpression && needsComma(rBrace.getPsi()) ? ",\n" : "\n";
      suffix = "\n";
    }
    else if (target instanceof PsiFile) {
      anchorParent = target;
      // In a file the function is appended at the end, after a blank line.
      offset = target.getTextLength();
      prefix = "\n\n";
      suffix = "\n";
    }
    else {
      // Before a statement the function goes into the parent of that statement, followed by a
      // blank line.
      anchorParent = target.getParent();
      offset = target.getTextRange().getStartOffset();
      prefix = "";
      suffix = "\n\n";
    }
    // Recomputed from the actual parent, replacing the value set in isAvailable, before the parts
    // are written.
    myIsProperty = anchorParent instanceof JSObjectLiteralExpression;

    final Template template = TemplateManager.getInstance(project).createTemplate("", "");
    // The result is reformatted, so prefix and suffix only need line breaks.
    template.setToReformat(true);
    template.addTextSegment(prefix);
    buildTemplate(template, expression, isStatic, anchorParent);
    template.addTextSegment(suffix);

    // The target may be in another file. Without an editor for it, nothing is written.
    final Editor targetEditor = navigate(project, editor, offset, anchorParent.getContainingFile().getVirtualFile());
    if (targetEditor == null) return;
    TemplateManager.getInstance(project).startTemplate(targetEditor, template);
  }

  private static boolean needsComma(@NotNull PsiElement rBrace) {
    PsiElement prev = rBrace.getPrevSibling();
    while (prev instanceof PsiWhiteSpace) prev = prev.getPrevSibling();
    // No comma is needed after an existing comma or right after "{". Whitespace before the brace
    // is skipped.
    return prev != null && !",".equals(prev.getText()) && !"{".equals(prev.getText());
  }

  /**
   * A call through a class, or from a static member, needs a static function.
   */
  protected boolean isStaticContext(@NotNull JSReferenceExpression expression) {
    final JSExpression qualifier = expression.getQualifier();
    if (qualifier instanceof JSReferenceExpression) {
      // A qualifier that resolves to a class means a static call. Any other qualifier means an
      // instance call.
      return ((JSReferenceExpression)qualifier).resolve() instanceof JSClass;
    }
    return qualifier == null && JSResolveUtil.calculateStaticFromContext(expression);
  }

  /**
   * Called before the function is written; may change the reference (and returns the one to use),
   * or return null to stop.
   */
  @Nullable
  protected JSReferenceExpression beforeStartTemplateAction(JSReferenceExpression expression,
                                                            Editor editor,
                                                            @NotNull PsiElement anchor,
                                                            boolean isStaticContext) {
    // By default the reference is kept only while it is still valid.
    return expression != null && expression.isValid() ? expression : null;
  }

  /**
   * Writes the whole function: modifiers, name, parameters, return type and body.
   */
  protected void buildTemplate(Template template, JSReferenceExpression expression, boolean static_, @NotNull PsiElement anchorParent) {
    final PsiElement clazz = anchorParent instanceof JSClass ? anchorParent : null;
    // "static" is written only inside a class.
    if (static_ && clazz != null) template.addTextSegment("static ");
    // Outside a class, literal or module, a qualified reference keeps its full text as the name,
    // e.g. "ns.f" rather than "f".
    final String name = expression != null && expression.getQualifier() != null && !(anchorParent instanceof JSClass) &&
                        !(anchorParent instanceof JSObjectLiteralExpression) && !(anchorParent instanceof TypeScriptModule)
                        ? expression.getText() : myReferencedName;
    writeFunctionAndName(template, name, anchorParent, clazz, expression);
    template.addTextSegment("(");
    // Without a reference (an import or export) the parameter list is empty.
    if (expression != null) addParameters(template, expression, anchorParent);
    template.addTextSegment(")");
    addReturnType(template, expression, anchorParent);
    template.addTextSegment(" {");
    if (expression != null) {
      addBody(template, expression, anchorParent);
    }
    else {
      // Without a reference the body is empty, and the caret ends between the braces.
      template.addTextSegment("\n");
      template.addEndVariable();
      template.addTextSegment("\n");
    }
    template.addTextSegment("}");
  }

  /**
   * Writes what comes before the parameters: the keyword and name, or "name: function" and the like.
   */
  protected abstract void writeFunctionAndName(Template template, String name, @NotNull PsiElement anchorParent,
                                               @Nullable PsiElement clazz, JSReferenceExpression expression);

  /**
   * Writes the parameters for the arguments of the call.
   */
  protected abstract void addParameters(Template template, JSReferenceExpression expression, @NotNull PsiElement anchorParent);

  /**
   * Writes the return type, in dialects with types.
   */
  protected abstract void addReturnType(Template template, JSReferenceExpression expression, @NotNull PsiElement anchorParent);

  /**
   * Writes the body, between the braces.
   */
  protected abstract void addBody(Template template, JSReferenceExpression expression, @NotNull PsiElement anchorParent);
}
