/*
 * Collects PSI elements that may be unused global symbols into a set owned by the caller, which
 * reads it after the walk. Function declarations, function expressions, variables and ES6 export
 * declarations and default exports are queued whenever they are visited. Other kinds are filtered.
 * Property and definition candidates depend on two inspection flags copied at construction. Self
 * references need a particular kind of parent.
 */
package com.intellij.lang.javascript.inspections.unusedsymbols;

import com.intellij.lang.ecmascript6.psi.ES6ExportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6ExportDefaultAssignment;
import com.intellij.lang.ecmascript6.psi.JSClassExpression;
import com.intellij.lang.javascript.inspections.JSUnusedGlobalSymbolsInspection;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSThisExpression;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.psi.PsiElement;

import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class JSUnusedGlobalCandidatesCollector extends JSElementVisitor {
  private final Set<PsiElement> myCandidates;
  private final boolean myReportUnusedProperties;
  private final boolean myReportUnusedDefinitions;

  /**
   * The caller's set is stored and filled in place. The two flags are read once here, so later
   * changes on the tool do not affect a collector that already exists.
   */
  public JSUnusedGlobalCandidatesCollector(@NotNull Set<PsiElement> outCandidates, @NotNull JSUnusedGlobalSymbolsInspection tool) {
    myCandidates = outCandidates;
    myReportUnusedProperties = tool.myReportUnusedProperties;
    myReportUnusedDefinitions = tool.myReportUnusedDefinitions;
  }

  private void queueCandidate(@NotNull PsiElement element) {
    myCandidates.add(element);
  }

  @Override
  public void visitJSReferenceExpression(final JSReferenceExpression node) {
    // Only a self reference whose direct parent is a named element qualifies. When that parent is
    // a function or class expression, nothing is queued. Otherwise the reference node itself is
    // queued, not its parent.
    if (JSResolveUtil.isSelfReference(node) && node.getParent() instanceof JSNamedElement) {
      final JSNamedElement parent = (JSNamedElement)node.getParent();
      if (!(parent instanceof JSFunctionExpression) && !(parent instanceof JSClassExpression)) queueCandidate(node);
    }
  }

  @Override
  public void visitES6ExportDefaultAssignment(ES6ExportDefaultAssignment node) {
    queueCandidate(node);
  }

  @Override
  public void visitES6ExportDeclaration(final ES6ExportDeclaration exportDeclaration) {
    queueCandidate(exportDeclaration);
  }

  @Override
  public void visitJSFunctionExpression(final JSFunctionExpression node) {
    queueCandidate(node);
  }

  @Override
  public void visitJSFunctionDeclaration(final JSFunction node) {
    queueCandidate(node);
  }

  @Override
  public void visitJSVariable(final JSVariable node) {
    queueCandidate(node);
  }

  @Override
  public void visitJSDefinitionExpression(final JSDefinitionExpression node) {
    // Definitions whose target is not a reference expression are never queued.
    final JSExpression expression = node.getExpression();
    if (expression instanceof JSReferenceExpression) {
      final PsiElement qualifier = ((JSReferenceExpression)expression).getQualifier();
      boolean doCheck = myReportUnusedDefinitions;
      // Assignments such as this.x = 1 or Foo.prototype.bar = fn are always queued. For
      // Foo.prototype.bar the qualifier is Foo.prototype, whose reference name is prototype. Other
      // targets, such as a.b = 1 or x = 1, are queued only when definitions are reported.
      if (qualifier instanceof JSThisExpression
          ||
          ( qualifier instanceof JSReferenceExpression && "prototype".equals(((JSReferenceExpression)qualifier).getReferenceName()) )) {
        doCheck = true;
      }
      if (doCheck) queueCandidate(node);
    }
  }

  @Override
  public void visitJSProperty(final JSProperty node) {
    // When unused properties are not reported, only properties that hold a function are kept.
    if (myReportUnusedProperties || isFunctionProperty(node)) queueCandidate(node);
  }

  /**
   * True for a property with a function initializer. It is also true for a value such as { foo:
   * foo }, where the value is an unqualified reference with the property's own name that resolves
   * to a function. Objects.equals lets either name be null. The resolve call, the costliest check,
   * runs only after the cheaper ones pass.
   */
  private static boolean isFunctionProperty(@NotNull JSProperty node) {
    if (node.tryGetFunctionInitializer() != null) return true;

    JSExpression value = node.getValue();

    return (value instanceof JSReferenceExpression &&
      ((JSReferenceExpression)value).getQualifier() == null &&
      Objects.equals(((JSReferenceExpression)value).getReferenceName(), node.getName())) &&
      ((JSReferenceExpression)value).resolve() instanceof JSFunction;
  }

}
