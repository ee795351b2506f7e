/*
 * Flags bitwise & and | in a place that expects a boolean, unless both operand types are numbers
 * or enum types, and offers to swap in && or ||. The visitor filters by operator, checks the
 * expected type, then resolves and checks both operand types. The problem is anchored on the
 * operator token when the AST is available. The quick fix works out the logical operator once when
 * it is built. When applied, it swaps the token leaf in the tree for a new one.
 */
package com.intellij.lang.javascript.inspections;

import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.ASTFactory;
import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.psi.JSBinaryExpression;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.types.JSResolvableType;
import com.intellij.lang.javascript.psi.types.JSResolvedTypeInfo;
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeRelations;
import com.intellij.lang.javascript.psi.types.primitives.JSBooleanType;
import com.intellij.lang.javascript.psi.types.primitives.JSNumberType;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.impl.source.codeStyle.CodeEditUtil;
import com.intellij.psi.impl.source.tree.LeafElement;
import com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reports bitwise {@code &} and {@code |} used where a boolean is expected.
 */
public class JSBitwiseOperatorUsageInspection extends JSInspection {
  @Override
  protected @NotNull PsiElementVisitor createVisitor(ProblemsHolder holder, LocalInspectionToolSession session) {
    return new JSElementVisitor() {
      @Override
      public void visitJSBinaryExpression(final JSBinaryExpression node) {
        IElementType sign = node.getOperationSign();
        // Only these two tokens are checked, so other binary operators return here.
        if (!JSTokenTypes.AND.equals(sign) && !JSTokenTypes.OR.equals(sign)) return;

        JSType contextType = JSDialectSpecificHandlersFactory.findExpectedType(node);
        // The check runs only when the context expects a boolean, as in `if (a & b)`; elsewhere
        // the expression is not reported.
        if (contextType instanceof JSBooleanType) {
          JSExpression rOperand = node.getROperand();
          JSExpression lOperand = node.getLOperand();
          JSType typeR = TypeScriptTypeRelations.expandAndOptimizeTypeRecursive(JSResolveUtil.getElementJSType(rOperand, false));
          JSType typeL = TypeScriptTypeRelations.expandAndOptimizeTypeRecursive(JSResolveUtil.getElementJSType(lOperand, false));
          // Both operands must pass. So `n & m` with two numbers is left alone, while `n & flag`
          // with a boolean flag, or any operand whose type is unknown, is reported.
          if (isAcceptableTypeForBitwiseOperation(typeR) && isAcceptableTypeForBitwiseOperation(typeL)) {
            return;
          }

          ASTNode astNode = node.getNode();
          // This anchors the problem on the operator leaf itself, which is what applyFix needs.
          // Without an AST node it falls back to the whole expression, and applyFix acts only on a
          // LeafElement.
          PsiElement operationSignElem = astNode != null ? astNode.findChildByType(sign).getPsi() : node;
          holder.registerProblem(operationSignElem,
                                 JSBundle.message("js.bitwise.operator.usage.popup"),
                                 new ReplaceBitwiseOperatorQuickFix(sign)
          );
        }

      }
    };
  }

  /**
   * Returns false for a null type, so an operand whose type cannot be found blocks the early
   * return and the usage is reported.
   */
  private static boolean isAcceptableTypeForBitwiseOperation(@Nullable JSType type) {
    if (type == null) {
      return false;
    }

    if (type instanceof JSNumberType) {
      return true;
    }

    // Resolvable types pass only if they resolve to an enum or an enum literal; any other
    // resolvable type is rejected.
    if (type instanceof JSResolvableType) {
      final JSResolvedTypeInfo info = ((JSResolvableType)type).resolveType();
      return info.isEnum() || info.isEnumLiteral();
    }

    return false;
  }

  @Override
  public @NotNull String getDisplayName() {
    return JSBundle.message("js.bitwise.operator.usage.name");
  }

  static class ReplaceBitwiseOperatorQuickFix implements LocalQuickFix {
    private final @NotNull IElementType myNewOperator;
    private final String myNewOperatorText;

    ReplaceBitwiseOperatorQuickFix(IElementType originalOperator) {
      // Maps & to && and | to ||. Any other token yields null and makes the constructor throw; the
      // visitor only ever passes these two.
      myNewOperator = JSTokenTypes.AND.equals(originalOperator)
                      ? JSTokenTypes.ANDAND
                      : JSTokenTypes.OR.equals(originalOperator)
                        ? JSTokenTypes.OROR
                        : null;
      if (myNewOperator == null) {
        throw new IllegalArgumentException("Replace bitwise operator must be & or |");
      }

      // The text follows the mapped token. For example, & maps to ANDAND, giving "&&", which is
      // also used in the family name.
      myNewOperatorText = JSTokenTypes.ANDAND.equals(myNewOperator) ? "&&" : "||";
    }

    @Override
    public @NotNull String getFamilyName() {
      return JSBundle.message("js.bitwise.operator.usage.quickfix", myNewOperatorText);
    }

    @Override
    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
      PsiElement element = descriptor.getPsiElement();
      if (!(element instanceof LeafElement)) {
        return;
      }

      LeafElement oldLeaf = (LeafElement)element;
      LeafElement newLeaf = ASTFactory.leaf(myNewOperator, myNewOperatorText);
      // Marks the new leaf as generated for the code-style machinery before it goes into the tree.
      CodeEditUtil.setNodeGenerated(newLeaf, true);

      // Only the operator leaf is replaced under its parent; both operand subtrees stay as they
      // were.
      oldLeaf.getTreeParent().replaceChild(oldLeaf, newLeaf);
    }
  }
}
