/*
 * Reports a variable declared without an initializer when its first use can become the
 * declaration's initializer, and offers a quick fix that joins the two. For each variable of a
 * visited var statement, unqualified references with the same name that resolve back to it are
 * grouped by their enclosing scope. The fix is offered only when every group's range overlaps the
 * earliest-starting scope. The earliest reference in that scope must also be an assignment target,
 * or a for-in variable outside ActionScript. When the statement declares one variable, the whole
 * statement is reported; otherwise only that variable is.
 */
package com.intellij.lang.javascript.inspections;

import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.highlighting.JSFixFactory;
import com.intellij.lang.javascript.psi.JSBlockStatement;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExecutionScope;
import com.intellij.lang.javascript.psi.JSForInStatement;
import com.intellij.lang.javascript.psi.JSLoopStatement;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSSwitchStatement;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.util.JSDestructuringUtil;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.SyntaxTraverser;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.containers.MultiMap;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSJoinVariableDeclarationAndAssignmentInspection extends JSInspection {
  /**
   * When true, problems are raised with ERROR highlighting instead of the severity configured for
   * the inspection.
   */
  private final boolean myForceShow;


  public JSJoinVariableDeclarationAndAssignmentInspection() {
    this(false);
  }

  public JSJoinVariableDeclarationAndAssignmentInspection(boolean forceShow) {
    myForceShow = forceShow;
  }

  @NotNull
  @Override
  protected PsiElementVisitor createVisitor(@NotNull ProblemsHolder holder, @NotNull LocalInspectionToolSession session) {
    final JSElementVisitor visitor = new JSElementVisitor() {
      @Override
      public void visitJSVarStatement(JSVarStatement node) {
        // Each variable of a multi-variable statement is judged on its own, so `var a, b;` can
        // report `a` and `b` separately.
        for (JSVariable variable : node.getVariables()) {
          processJSVariable(variable, node);
        }
        super.visitJSVarStatement(node);
      }

      private void processJSVariable(@NotNull JSVariable node, @NotNull JSVarStatement statement) {
        final PsiElement identifier = node.getNameIdentifier();
        // Variables that already have an initializer, have no name identifier, or sit inside a
        // destructuring pattern have nothing to join.
        if (identifier == null || node.getInitializer() != null || JSDestructuringUtil.isDestructuring(node.getParent())) {
          return;
        }
        // A single-variable statement is reported and ranged as a whole; otherwise only the
        // variable node is.
        final boolean single = statement.getVariables().length == 1;
        MultiMap<PsiElement, JSReferenceExpression> scopesToRefs = MultiMap.create();
        final String name = node.getName();
        final PsiElement scope = node.getDeclarationScope();
        if (name == null || scope == null) return;
        // The whole declaration scope is walked, and name text is compared before the costlier
        // resolve. Requiring the resolve result to be this exact variable drops same-named
        // variables that shadow it in nested scopes.
        SyntaxTraverser.psiTraverser(scope).filter(JSReferenceExpression.class).filter(element -> element.getQualifier() == null)
          .filter(element -> name.equals(element.getReferenceName()))
          .forEach(e -> {
            final JSElement blockScope = getScope(e, node);
            if (blockScope != null) {
              final PsiElement resolveResult = e.resolve();
              if (resolveResult == node) {
                scopesToRefs.putValue(blockScope, e);
              }
            }
          });

        // No reference resolves to the variable, so there is no assignment to join with.
        if (scopesToRefs.isEmpty()) {
          return;
        }
        List<PsiElement> allScopes = new ArrayList<>(scopesToRefs.keySet());
        // Sorting by text offset puts the scope that starts first at index 0, and that scope is
        // the move target.
        allScopes.sort(Comparator.comparing((PsiElement s) -> s.getTextOffset()));

        // Disjoint scopes are rejected. For example, uses in two sibling blocks `{a = 1} {a = 2}`
        // have non-overlapping ranges, and one declaration cannot be joined into both.
        if (!areSatisfiableScopes(allScopes)) {
          return;
        }

        final PsiElement scopeToMoveTo = allScopes.get(0);
        // These are the references in the target scope, copied and sorted so that index 0 is the
        // earliest textual use.
        final List<JSReferenceExpression> allRefs = new ArrayList<>(scopesToRefs.get(scopeToMoveTo));
        if (allRefs.isEmpty()) {
          return;
        }
        allRefs.sort(Comparator.comparing(s -> s.getTextOffset()));

        JSReferenceExpression reference = findReference(allRefs, DialectDetector.isActionScript(node));
        if (reference != null) {
          final ASTNode varModifier = statement.getNode().findChildByType(JSTokenTypes.VAR_MODIFIERS);
          final TextRange range;
          // The range runs from the modifier node through the identifier and is made relative to
          // the statement. For example, if the statement and modifier start at 100 and the
          // identifier ends at 105, the range is 0..5.
          if (single && varModifier != null) {
            range = new TextRange(varModifier.getStartOffset(), identifier.getTextRange().getEndOffset()).shiftLeft(statement.getTextOffset());
          } else {
            // The range is shifted by the offset of the element being reported, because
            // registerProblem expects a range inside that element.
            range = identifier.getTextRange().shiftLeft((single ? statement : node).getTextOffset());
          }
          holder.registerProblem(
            single ? statement : node,
            JSBundle.message("js.join.declaration.assignment.inspection.name"),
            myForceShow ? ProblemHighlightType.ERROR : ProblemHighlightType.GENERIC_ERROR_OR_WARNING,
            range,
            new LocalQuickFix[]{JSFixFactory.getInstance().createJoinDeclarationAndAssignmentFix(node, reference)}
          );
        }
      }

      @Nullable
      private JSReferenceExpression findReference(List<JSReferenceExpression> allRefs, boolean isActionScript) {
        // Outside ActionScript only the earliest reference counts. It must be the target of an
        // assignment or the variable of a for-in loop; any earlier read yields null.
        if (!isActionScript) {
          final JSReferenceExpression reference = allRefs.get(0);
          final PsiElement parent = reference.getParent();
          return (parent instanceof JSDefinitionExpression || parent instanceof JSForInStatement) ? reference : null;
        } else {
          // In ActionScript, references whose direct parent is a variable are passed over. The
          // first other reference must be an assignment target, and any other kind of use ends the
          // search with null.
          for (JSReferenceExpression ref : allRefs) {
            if (ref.getParent() instanceof JSVariable) {
              continue;
            }
            if (ref.getParent() instanceof JSDefinitionExpression) {
              return ref;
            }
            return null;
          }
        }
        return null;
      }

      private boolean areSatisfiableScopes(List<PsiElement> scopes) {
        return allRangesIntersect(scopes.get(0), scopes);
      }

      private boolean allRangesIntersect(PsiElement scope, List<PsiElement> scopes) {
        final TextRange scopeTextRange = scope.getTextRange();
        // The first scope is compared only with the others. Because it starts earliest, an overlap
        // here usually means the others are nested inside it.
        return scopes.stream().allMatch(s -> (s == scope) || s.getTextRange().intersects(scopeTextRange));
      }

      @Nullable
      private JSElement getScope(JSReferenceExpression e, JSVariable node) {
        // Block-scoped variables group references by the nearest enclosing block, execution scope,
        // switch or loop.
        if (node.hasBlockScope()) {
          return (JSElement)PsiTreeUtil.getParentOfType(e,
                                             new Class[]{JSBlockStatement.class, JSExecutionScope.class, JSSwitchStatement.class,
                                               JSLoopStatement.class});
        } 
        // Other variables use the context chain rather than plain parents and stop at an execution
        // scope or class.
        return (JSElement)PsiTreeUtil.getContextOfType(e, new Class[]{JSExecutionScope.class, JSClass.class});
      }
    };
    return visitor;
  }
}
