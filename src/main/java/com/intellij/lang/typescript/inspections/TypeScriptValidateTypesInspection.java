/*
 * Reports TypeScript class heritage errors through a visitor built on
 * TypeScriptTypeInspectionVisitor. createVisitor gets a checker provider for the file. For batch
 * runs where that provider asks to skip errors, it returns an empty visitor that reports nothing.
 * Otherwise the anonymous visitor filters elements through isAcceptable. For each member of a
 * non-interface class's extends list, it then resolves what the expression constructs and
 * registers at most one error describing why it cannot be extended.
 */
package com.intellij.lang.typescript.inspections;

import com.intellij.codeHighlighting.HighlightDisplayLevel;
import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.ecmascript6.TypeScriptAnnotatorCheckerProvider;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.inspections.JSInspection;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSFunctionType;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecma6.ES6ReferenceList;
import com.intellij.lang.javascript.psi.ecma6.impl.ES6ReferenceListImpl;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceList;
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceListMember;
import com.intellij.lang.javascript.psi.types.JSGenericParameterImpl;
import com.intellij.lang.javascript.psi.types.primitives.JSNullType;
import com.intellij.lang.javascript.validation.TypeScriptTypeInspectionVisitor;
import com.intellij.psi.PsiElement;

import java.util.List;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;

public class TypeScriptValidateTypesInspection extends JSInspection {

  @Override
  @NotNull
  public String getDisplayName() {
    return JSBundle.message("typescript.validate.types.inspection.name");
  }

  @Override
  @NotNull
  public HighlightDisplayLevel getDefaultLevel() {
    return HighlightDisplayLevel.ERROR;
  }

  @Override
  @NotNull
  protected JSElementVisitor createVisitor(@NotNull ProblemsHolder holder, @NotNull LocalInspectionToolSession session) {
    TypeScriptAnnotatorCheckerProvider typeCheckerProvider = TypeScriptAnnotatorCheckerProvider.getCheckerProvider(holder.getFile());
    // Only batch runs are silenced here; in the editor (on the fly) the checking visitor is built
    // even when skipErrors is true.
    if (!holder.isOnTheFly() && typeCheckerProvider.skipErrors()) {
      return new JSElementVisitor();
    }
    TypeScriptTypeInspectionVisitor visitor = new TypeScriptTypeInspectionVisitor(holder, typeCheckerProvider) {
      // Rejects elements outside a TypeScript dialect and judges a call by its callee. A reference
      // is accepted only when it resolves strictly; any other element is accepted as is.
      protected boolean isAcceptable(@NotNull PsiElement element) {
        if (!dialectOfElement(element).isTypeScript) return false;

        if (element instanceof JSCallExpression) {
          element = ((JSCallExpression)element).getMethodExpression();
        }
        return !(element instanceof JSReferenceExpression) ||
               TypeScriptUtil.resolveIsStrict((JSReferenceExpression)element);
      }

      @Override
      public void visitJSReferenceList(JSReferenceList referenceList) {
        if (!isAcceptable(referenceList)) return;

        // The parent is cast to JSClass, so this assumes every reference list sits directly under
        // a class. Comparing identity with the extends list tells an extends clause from an
        // implements list.
        JSClass jsClass = (JSClass)referenceList.getParent();
        boolean isExtends = jsClass.getExtendsList() == referenceList;
        for (JSReferenceListMember pair : referenceList.getMembers()) {
          // Only extends clauses of non-interface classes are checked. hasClasses is true when the
          // member already resolves to at least one class.
          if (!jsClass.isInterface() && isExtends) {
            checkNotResolvedReferenceListExpression(pair, !pair.getClasses().isEmpty());
          }
        }
      }

      private void checkNotResolvedReferenceListExpression(@NotNull JSReferenceListMember member, boolean hasClasses) {
        ES6ReferenceListImpl.ClassExpressionResolve resolveInfo = ES6ReferenceListImpl.resolveReferenceListMember(member);

        // A member with no resolve error and at least one class gets no report. An error or an
        // empty class list falls through to the checks below.
        if (resolveInfo.hasError() || !hasClasses) {
          // A circular heritage is reported first and ends the check before the constructor type
          // is examined.
          if (resolveInfo.constructorError == ES6ReferenceList.Errors.CIRCLE) {
            getTypeChecker(member).registerProblem(member, JSBundle.message(ES6ReferenceList.Errors.CIRCLE.getString()),
                                                   ProblemHighlightType.GENERIC_ERROR);
            return;
          }
          JSType type = resolveInfo.constructorType;
          // No constructor type, a null type or a generic parameter type leaves the member
          // unreported.
          if (type == null || type instanceof JSNullType || type instanceof JSGenericParameterImpl) return;
          ES6ReferenceList.Errors errorType = resolveInfo.constructorError;
          // A missing error code is treated like NO_CONSTRUCTOR, and the message includes the
          // constructor type's presentable text.
          if (errorType == null || errorType == ES6ReferenceList.Errors.NO_CONSTRUCTOR) {
            getTypeChecker(member).registerProblem(member, JSBundle.message(ES6ReferenceList.Errors.NO_CONSTRUCTOR.getString(),
                                                                            type.getTypeText(JSType.TypeTextFormat.PRESENTABLE)),
                                                   ProblemHighlightType.GENERIC_ERROR);
          }
          else if (errorType == ES6ReferenceList.Errors.NO_COUNT_TYPE_ARGUMENTS || errorType == ES6ReferenceList.Errors.MANY_CONSTRUCTORS_WITH_DIFF_TYPES) {
            getTypeChecker(member).registerProblem(member, JSBundle.message(errorType.getString()), ProblemHighlightType.GENERIC_ERROR);
          }
          else if (errorType == ES6ReferenceList.Errors.NO_ERROR) {
            // For NO_ERROR, mixin constructors are dropped. Constructors are also dropped when all
            // their expanded return types are record types. A constructor is kept if any expanded
            // return type is not a record type, and the first one kept is named in the IS_NO_CLASS
            // message.
            List<JSFunctionType> constructors = StreamEx.of(resolveInfo.constructorFunctions)
              .filter(el -> !ES6ReferenceListImpl.isMixinConstructor(el))
              .filter(el -> ES6ReferenceListImpl.getExpandedReturnTypes(el).stream().anyMatch(ret -> !(ret instanceof JSRecordType)))
              .toList();
            // If every constructor was filtered out, nothing is reported.
            if (constructors.isEmpty()) return;
            type = constructors.get(0);
            getTypeChecker(member).registerProblem(member,
                                                   JSBundle
                                                     .message(ES6ReferenceList.Errors.IS_NO_CLASS.getString(),
                                                              type.getTypeText(JSType.TypeTextFormat.PRESENTABLE)),
                                                   ProblemHighlightType.GENERIC_ERROR);
          }
        }
      }
    };

    return visitor;
  }
}
