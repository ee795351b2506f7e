/*
 * Finds private, non-readonly class members in TypeScript that are read but never written outside
 * the constructor, and offers MakeTypeScriptFieldReadonlyFix for them. visitJSClass collects
 * candidate field statements and private constructor parameters into a name-to-State map.
 * NestedVisitor then walks the class's children and updates that map for each this-qualified
 * reference whose name is a key. Finally, qualifying entries are reported on their attribute list.
 * Candidates are keyed only by name, so a later candidate with the same name replaces an earlier
 * one.
 */
package com.intellij.lang.typescript.inspection;

import com.intellij.codeInsight.highlighting.ReadWriteAccessDetector;
import com.intellij.codeInsight.highlighting.ReadWriteUtil;
import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.ecmascript6.psi.impl.ES6FieldStatementImpl;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.inspections.JSInspection;
import com.intellij.lang.javascript.inspections.JSRecursiveWalkingElementSkippingNestedFunctionsVisitor;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSThisExpression;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunction;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class TypeScriptFieldCanBeMadeReadonlyInspection extends JSInspection {
  /**
   * Usage flags for one candidate. Every setter also sets isInitialized, so that flag means at
   * least one read or write through this was seen.
   */
  private static class State {
    State(JSAttributeListOwner field) {this.field = field;}

    public void setHasReadUsages() {
      isInitialized = true;
      hasReadUsages = true;
    }

    public void setHasWriteUsagesInConstructor() {
      isInitialized = true;
      hasWriteUsagesInConstructor = true;

    }

    public void setHasWriteUsagesOutOfConstructor() {
      isInitialized = true;
      hasWriteUsagesOutOfConstructor = true;
    }

    boolean isInitialized = false;
    boolean hasReadUsages = false;
    boolean hasWriteUsagesInConstructor = false;
    boolean hasWriteUsagesOutOfConstructor = false;

    /**
     * Either a field statement or a constructor parameter; this is the element that gets reported
     * and fixed.
     */
    JSAttributeListOwner field;
  }

  @NotNull
  @Override
  protected PsiElementVisitor createVisitor(final ProblemsHolder holder, LocalInspectionToolSession session) {
    @NotNull JSElementVisitor visitor = new JSElementVisitor() {
      @Override
      public void visitJSClass(final JSClass aClass) {
        // Classes in other dialects are skipped.
        if (!DialectDetector.isTypeScript(aClass)) return;
        Map<String, State> itemsToProcess = new HashMap<>();
        List<PsiElement> toProcess = new ArrayList<>();
        for (PsiElement element : aClass.getChildren()) {
          toProcess.add(element);
          if (element instanceof JSFunction && ((JSFunction)element).isConstructor()) {
            // Private, non-readonly constructor parameters declare fields, so each one becomes a
            // candidate that holds the parameter itself.
            for (JSParameter param : ((JSFunction)element).getParameterVariables()) {
              if (!JSPsiImplUtils.hasModifier(param, JSAttributeList.ModifierType.READONLY) &&
                  JSPsiImplUtils.getExplicitAccessType(param) == JSAttributeList.AccessType.PRIVATE) {
                String name = param.getName();
                if (name != null) {
                  itemsToProcess.put(name, new State(param));
                }
              }
            }
          }
          // Field statements qualify under the same private, non-readonly rule. The State holds
          // the statement, which owns the attribute list, and each statement is expected to
          // declare exactly one variable.
          if (element instanceof ES6FieldStatementImpl &&
              !JSPsiImplUtils.hasModifier((JSAttributeListOwner)element, JSAttributeList.ModifierType.READONLY) &&
              JSPsiImplUtils.getExplicitAccessType((JSAttributeListOwner)element) == JSAttributeList.AccessType.PRIVATE) {
            JSVariable[] variables = ((ES6FieldStatementImpl)element).getVariables();
            assert variables.length == 1;
            String name = variables[0].getName();
            if (name != null) {
              itemsToProcess.put(name, new State((JSAttributeListOwner)element));
            }
          }
        }

        NestedVisitor nestedVisitor = new NestedVisitor(itemsToProcess);

        for (PsiElement item : toProcess) {
          // For functions only the body is walked. Other children, such as field initializers like
          // b = this.a, are walked whole.
          if (item instanceof TypeScriptFunction) {
            JSElement body = JSPsiImplUtils.getFunctionBody((JSFunction)item);
            if (body != null) {
              body.accept(nestedVisitor);
            }
          }
          else {
            item.accept(nestedVisitor);
          }
        }

        for (Map.Entry<String, State> entry : itemsToProcess.entrySet()) {
          State value = entry.getValue();
          if (!value.isInitialized) continue;
          // Writes inside the constructor do not prevent the report, but a field that is never
          // read is not reported. For example, private x = 1 assigned in the constructor and
          // returned by a method is reported.
          if (value.hasReadUsages && !value.hasWriteUsagesOutOfConstructor) {
            JSAttributeListOwner field = value.field;
            JSAttributeList attributeList = field.getAttributeList();
            if (attributeList == null) continue;
            // The attribute list range is made relative to the field; for example, a field at 200
            // with modifiers at 200..207 gives 0..7.
            TextRange range = attributeList.getTextRange().shiftLeft(field.getTextRange().getStartOffset());

            holder.registerProblem(field,
                                   JSBundle.message("typescript.field.can.be.made.readonly"),
                                   ProblemHighlightType.WEAK_WARNING,
                                   range,
                                   new MakeTypeScriptFieldReadonlyFix());
          }
        }
      }
    };
    return visitor;
  }

  private static class NestedVisitor extends JSRecursiveWalkingElementSkippingNestedFunctionsVisitor {
    @NotNull private final Map<String, State> myNamesToProcess;

    private NestedVisitor(@NotNull Map<String, State> namesToProcess) {
      myNamesToProcess = namesToProcess;
    }

    @Override
    public void visitJSReferenceExpression(JSReferenceExpression node) {
      // The super call runs first so that the reference's children are still walked.
      super.visitJSReferenceExpression(node);
      JSExpression qualifier = node.getQualifier();
      // Only references written as this.name count; bare names and other qualifiers are ignored.
      if (!(qualifier instanceof JSThisExpression)) {
        return;
      }

      String name = node.getReferenceName();
      if (!myNamesToProcess.containsKey(name)) {
        return;
      }

      State state = myNamesToProcess.get(name);

      // For field statements, access is measured against the declared variable; for parameters,
      // against the parameter itself.
      JSVariable variable =
        state.field instanceof ES6FieldStatementImpl ? ((ES6FieldStatementImpl)state.field).getVariables()[0] : ((JSVariable)state.field);

      ReadWriteAccessDetector.Access readWriteAccess = ReadWriteUtil.getReadWriteAccess(new PsiElement[]{variable}, node);

      // A ReadWrite access such as this.x += 1 counts as both a read and a write.
      if (readWriteAccess == ReadWriteAccessDetector.Access.Read || readWriteAccess == ReadWriteAccessDetector.Access.ReadWrite) {
        state.setHasReadUsages();
      }
      if (readWriteAccess == ReadWriteAccessDetector.Access.Write || readWriteAccess == ReadWriteAccessDetector.Access.ReadWrite) {
        // The enclosing function is found through lambdas. A write inside an arrow function in the
        // constructor, such as () => this.x = 1, has a different nearest function, so it also
        // counts as a write outside the constructor.
        JSFunction parentFunc = JSPsiImplUtils.getParentFunctionThroughLambdas(node);
        if (parentFunc != null && parentFunc.isConstructor()) {
          state.setHasWriteUsagesInConstructor();
          JSFunction parent = PsiTreeUtil.getParentOfType(node, JSFunction.class);
          if (parent != parentFunc) {
            state.setHasWriteUsagesOutOfConstructor();
          }
        }
        else {
          // Writes in methods or anywhere without an enclosing function, such as another field's
          // initializer, count as outside the constructor.
          state.setHasWriteUsagesOutOfConstructor();
        }
      }
    }
  }
}
