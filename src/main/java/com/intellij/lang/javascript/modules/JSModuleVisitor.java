package com.intellij.lang.javascript.modules;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.psi.ES6FromClause;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptImportStatement;
import com.intellij.lang.typescript.psi.TypeScriptExternalModuleReference;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiPolyVariantReference;
import com.intellij.psi.PsiReference;
import com.intellij.psi.ResolveResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Visits the places that name a module: {@code require("m")} calls, the from clauses of ES6 imports
 * and exports, and TypeScript {@code import x = require("m")} statements. Each is passed on with a
 * way to resolve the module and a pointer to the module name that survives edits, for quick fixes.
 */
public abstract class JSModuleVisitor extends JSElementVisitor {
  /**
   * Resolves the module a visited place names, lazily: only when a check needs it.
   */
  public interface ImportResolver {
    @NotNull
    Collection<PsiElement> resolveImportModules();
  }

  /**
   * Makes the module element a quick fix keeps to read the module name later.
   */
  public interface ModulePointerBuilder {
    @NotNull
    InstallNodeModuleQuickFix.ModuleElement createPointer();
  }

  /**
   * Checked for each visited place before anything else is computed for it; false skips the place.
   */
  protected abstract boolean isAvailable(@NotNull PsiElement element);

  protected abstract void processRequire(@NotNull JSCallExpression call,
                                         @NotNull JSLiteralExpression argument,
                                         @NotNull ImportResolver importResolver,
                                         @NotNull ModulePointerBuilder pointerBuilder);

  /**
   * @param literalElement     the element holding the module name, where problems are reported
   * @param quotedLiteralValue the module name as written, quotes included
   */
  protected abstract void processImport(@NotNull PsiElement literalElement,
                                        @NotNull String quotedLiteralValue,
                                        @NotNull PsiReference[] references,
                                        @NotNull ImportResolver importResolver,
                                        @NotNull ModulePointerBuilder pointerBuilder);

  @Override
  public void visitJSCallExpression(@NotNull JSCallExpression node) {
    super.visitJSCallExpression(node);
    // Only calls recognized as require are considered, and isAvailable is asked only for those.
    if (!node.isRequireCall() || !isAvailable(node)) return;
    JSExpression[] arguments = node.getArguments();
    // A require with no argument, several arguments or a computed argument such as require(dir +
    // "/x") names no module that can be acted on.
    if (arguments.length != 1 || !(arguments[0] instanceof JSLiteralExpression)) return;
    JSLiteralExpression argument = (JSLiteralExpression)arguments[0];
    // Excludes non-string literals such as require(1).
    if (!argument.isQuotedLiteral()) return;
    // The lambdas defer resolving and pointer creation until processRequire asks for them.
    processRequire(node, argument,
                   () -> resolveReferences(argument.getReferences()),
                   () -> new InstallNodeModuleQuickFix.StringLiteralModuleElement(argument));
  }

  @Override
  public void visitES6FromClause(@NotNull ES6FromClause node) {
    super.visitES6FromClause(node);
    if (!isAvailable(node)) return;
    String text = node.getReferenceText();
    // When the clause holds no module text, there is nothing to check.
    if (text == null) return;
    processImport(node, text, node.getReferences(),
                  () -> node.resolveReferencedElements(),
                  () -> new InstallNodeModuleQuickFix.ES6FromClauseModuleElement(node));
  }

  @Override
  public void visitTypeScriptImportStatement(@NotNull TypeScriptImportStatement node) {
    super.visitTypeScriptImportStatement(node);
    if (!isAvailable(node)) return;
    TypeScriptExternalModuleReference moduleReference = node.getExternalModuleReference();
    if (moduleReference == null) return;
    ASTNode referenceNode = moduleReference.findReferenceNode();
    if (referenceNode == null) return;
    // The literal's text keeps its quotes, as processImport expects.
    PsiElement literal = referenceNode.getPsi();
    processImport(literal, literal.getText(), moduleReference.getReferences(),
                  () -> moduleReference.multiResolve(),
                  () -> new InstallNodeModuleQuickFix.StringLiteralModuleElement(literal));
  }

  @NotNull
  private static Collection<PsiElement> resolveReferences(@NotNull PsiReference[] references) {
    List<PsiElement> result = new ArrayList<>();
    for (PsiReference reference : references) {
      if (reference instanceof PsiPolyVariantReference) {
        for (ResolveResult resolveResult : ((PsiPolyVariantReference)reference).multiResolve(false)) {
          PsiElement element = resolveResult.getElement();
          if (element != null && resolveResult.isValidResult()) result.add(element);
        }
      }
      else {
        PsiElement element = reference.resolve();
        if (element != null) result.add(element);
      }
    }
    return result;
  }
}
