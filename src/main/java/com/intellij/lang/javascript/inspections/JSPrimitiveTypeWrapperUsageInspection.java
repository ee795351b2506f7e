/*
 * Flags JavaScript `new` calls on the Boolean, Number and String wrappers, `new Array`/`new
 * Object` calls that a literal can replace, and assignments to properties of literals or of
 * primitive-typed values. The visitor built in createVisitor reports each case to the holder.
 * Wrapper and literal problems carry a quick fix that edits the document text directly. Both fixes
 * read the `new` expression back from the problem descriptor, so these problems must stay
 * registered on the JSNewExpression node itself.
 */
package com.intellij.lang.javascript.inspections;

import com.intellij.codeInspection.CleanupLocalInspectionTool;
import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptNewExpression;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.types.primitives.JSPrimitiveType;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;

import gnu.trove.THashSet;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class JSPrimitiveTypeWrapperUsageInspection extends JSInspection implements CleanupLocalInspectionTool {

  /**
   * Bare constructor names whose `new` call counts as a wrapper use; filled once by the static
   * block below and only read afterwards.
   */
  private static final Set<String> PRIMITIVE_TYPE_WRAPPERS = new THashSet<>(3);

  static {
    PRIMITIVE_TYPE_WRAPPERS.add("Boolean");
    PRIMITIVE_TYPE_WRAPPERS.add("Number");
    PRIMITIVE_TYPE_WRAPPERS.add("String");
  }

  @Override
  @NotNull
  protected PsiElementVisitor createVisitor(@NotNull final ProblemsHolder holder,
                                            @NotNull LocalInspectionToolSession session) {
    final JSElementVisitor visitor = new JSElementVisitor() {

      @Override
      public void visitJSNewExpression(JSNewExpression node) {
        JSExpression expression = node.getMethodExpression();
        if (expression instanceof JSReferenceExpression) {
          // A null name is ignored, and so is a qualified name such as `new ns.String()`, so only
          // bare names reach the checks below.
          JSQualifiedName qName = JSSymbolUtil.getAccurateReferenceName((JSReferenceExpression)expression);
          if (qName == null || qName.getParent() != null) return;
          String text = qName.getName();
          // The fix gets the lowercased name, so `new Number(5)` yields "number" for its display
          // text.
          if (PRIMITIVE_TYPE_WRAPPERS.contains(text)) {
            holder.registerProblem(
              node,
              JSBundle.message("js.primitive.type.wrapper.usage.inspection"),
              new ReplaceWithPrimitiveCounterpartQuickFix(StringUtil.toLowerCase(text))
            );
          }
          else if (canBeReplacedWithArrayOrObjectLiteral(node, text)) {
            holder.registerProblem(
              node,
              JSBundle.message("js.primitive.type.improper.instantiation.inspection", text),
              new ReplaceWithSimpleInstantiation(StringUtil.toLowerCase(text))
            );
          }
        }
      }

      // Array matches for any argument count except one, because `new Array(3)` makes an empty
      // array of length 3 while `[3]` holds the value 3. Object matches only with no arguments and
      // when the parent is not a function expression. A TypeScript `new` with type arguments, such
      // as `new Array<string>()`, never matches.
      private boolean canBeReplacedWithArrayOrObjectLiteral(@NotNull JSNewExpression node, @NotNull String referenceName) {
        if (node instanceof TypeScriptNewExpression && ((TypeScriptNewExpression)node).getTypeArgumentList() != null) return false;

        return "Array".equals(referenceName) && node.getArguments().length != 1 ||
               "Object".equals(referenceName) && node.getArguments().length == 0 && !(node.getParent() instanceof JSFunctionExpression);
      }

      @Override
      public void visitJSAssignmentExpression(JSAssignmentExpression node) {
        JSExpression lExpr = node.getLOperand();
        if (lExpr == null) {
          return;
        }

        // The assigned target may be wrapped in a definition expression, so it is unwrapped to
        // reach the reference being written.
        if (lExpr instanceof JSDefinitionExpression) {
          lExpr = ((JSDefinitionExpression)lExpr).getExpression();
        }

        if (lExpr == null) {
          return;
        }

        boolean forbidNewProperties = false;
        if (lExpr instanceof JSReferenceExpression) {
          final JSExpression qualifier = ((JSReferenceExpression)lExpr).getQualifier();

          // A literal qualifier, as in `"abc".foo = 1`, is reported without any type resolution.
          if (qualifier instanceof JSLiteralExpression) {
            forbidNewProperties = true;
          }
          else if (qualifier instanceof JSReferenceExpression) {
            // Writes through a `prototype` reference, such as `String.prototype.foo = f`, are
            // never reported, even when the inferred type would be primitive.
            if ("prototype".equals(((JSReferenceExpression)qualifier).getReferenceName())) {
              return;
            }
            // Any other reference qualifier is reported only when its inferred type is a
            // JSPrimitiveType; unresolved or object types pass silently.
            JSType type = JSResolveUtil.getExpressionJSType(qualifier);
            if (type instanceof JSPrimitiveType) {
              forbidNewProperties = true;
            }
          }

          if (forbidNewProperties) {
            holder.registerProblem(lExpr, JSBundle.message("js.assigning.to.primitive.type.property"));
          }
        }
      }
    };

    return visitor;
  }

  /**
   * Turns `new String(x)` into the conversion call `String(x)`; the stored lowercase name only
   * feeds the display text.
   */
  static class ReplaceWithPrimitiveCounterpartQuickFix implements LocalQuickFix {
    private final String myPrimitiveName;

    ReplaceWithPrimitiveCounterpartQuickFix(String primitiveName) {
      myPrimitiveName = primitiveName;
    }

    @Override
    @NotNull
    public String getName() {
      return JSBundle.message("js.replace.with.type.cast.to.primitive", myPrimitiveName);
    }

    @Override
    @NotNull
    public String getFamilyName() {
      // An empty name gives one family text shared by all three wrappers, so their fixes group
      // together.
      return JSBundle.message("js.replace.with.type.cast.to.primitive", "");
    }

    @Override
    public void applyFix(@NotNull final Project project, @NotNull ProblemDescriptor descriptor) {
      JSNewExpression newExpression = (JSNewExpression) descriptor.getPsiElement();
      PsiFile file = newExpression.getContainingFile();
      Document document = PsiDocumentManager.getInstance(project).getDocument(file);
      if (document == null) return;

      // Removes the text from the start of the `new` expression up to the constructor reference,
      // i.e. the `new` keyword and the whitespace after it, leaving the call and its arguments
      // untouched.
      document.deleteString(newExpression.getTextOffset(), newExpression.getMethodExpression().getTextOffset());
    }
  }

  /**
   * Replaces an entire `new Array(...)` or `new Object()` expression with the matching literal
   * text.
   */
  static class ReplaceWithSimpleInstantiation implements LocalQuickFix {
    private final String myLiteralName;

    ReplaceWithSimpleInstantiation(String literalName) {
      myLiteralName = literalName;
    }

    @Override
    @NotNull
    public String getFamilyName() {
      return JSBundle.message("js.replace.with.literal", myLiteralName);
    }

    @Override
    public void applyFix(@NotNull final Project project, @NotNull ProblemDescriptor descriptor) {
      JSNewExpression newExpression = (JSNewExpression) descriptor.getPsiElement();
      PsiFile file = newExpression.getContainingFile();
      Document document = PsiDocumentManager.getInstance(project).getDocument(file);
      if (document == null) return;

      JSExpression expression = newExpression.getMethodExpression();
      if (expression == null) return;
      String replacementString;
      String text = expression.getText();
      // Any constructor text other than Array is treated as Object and becomes `{}`. For `new
      // Array(1, 2, 3)` the range runs from the start of `1` to the end of `3`, giving `[1, 2,
      // 3]`. `new Array()` gives `[]`. A single argument leaves the text unchanged, in line with
      // the check that never reports it.
      if ("Array".equals(text)) {
        JSExpression[] arguments = newExpression.getArguments();
        if (arguments.length > 1) {
          TextRange range = new TextRange(arguments[0].getTextRange().getStartOffset(),
                                          arguments[arguments.length - 1].getTextRange().getEndOffset());
          replacementString = "[" + document.getText(range) + "]";
        }
        else if (arguments.length == 0) {
          replacementString = "[]";
        }
        else {
          return;
        }
      }
      else {
        replacementString = "{}";
      }

      // The whole `new` expression, arguments included, is overwritten.
      document.replaceString(newExpression.getTextRange().getStartOffset(), newExpression.getTextRange().getEndOffset(), replacementString);
    }
  }
}
