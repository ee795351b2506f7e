/*
 * Reports JSDoc comments whose @param tags disagree with the signature of the function they
 * document, and offers a quick fix that rewrites those tags. The visitor finds the documented
 * function and asks JSDocumentationUtils which tag indices to remove and which parameter names to
 * add. It reports nameless param tags, parameters missing from the comment, and param references
 * that don't resolve. A single fix instance per comment shares the removal index set and the
 * addition list with the visitor, then passes both to createOrUpdateTagsWithInsertionIndexes when
 * applied.
 */
package com.intellij.lang.javascript.inspections;

import com.intellij.codeInsight.daemon.impl.analysis.XmlHighlightVisitor;
import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSDocTokenTypes;
import com.intellij.lang.javascript.documentation.JSDocumentationUtils;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.jsdoc.JSDocComment;
import com.intellij.lang.javascript.psi.jsdoc.JSDocTag;
import com.intellij.lang.javascript.psi.jsdoc.impl.JSDocParamReference;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiReference;
import com.intellij.psi.util.PsiTreeUtil;

import gnu.trove.THashSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class JSCommentMatchesSignatureInspection extends JSInspection {
  @Nls
  @NotNull
  @Override
  public String getDisplayName() {
    return JSBundle.message("js.comment.matches.signature.inspection.name");
  }

  @NotNull
  @Override
  protected PsiElementVisitor createVisitor(final ProblemsHolder holder, final LocalInspectionToolSession session) {
    JSElementVisitor visitor = new JSElementVisitor() {
      @Override
      public void visitJSDocComment(JSDocComment comment) {
        JSFunction function = JSDocumentationUtils.findFunctionAppliedTo(comment);
        // Comments not attached to a function are skipped entirely, including the
        // unresolved-reference check further down.
        if (function == null) return;
        // Stays null when there is no mapping or no @param tag, and the unresolved-reference
        // problems below are then registered with this null value.
        UpdateFunctionCommentQuickFix fix = null;

        JSDocumentationUtils.JSDocParametersMappingToFunctionInfo mappingInfo =
          JSDocumentationUtils.checkDocCommentMatchesFunctionSignature(comment, function);
        // Mismatches are checked only when the comment already has at least one @param tag, so a
        // comment without param tags is never reported for missing parameters.
        if (mappingInfo != null && mappingInfo.hasParamTag()) {
          List<Pair<Integer,String>> paramsToAdd = mappingInfo.getParamsToAdd();
          Map<Integer, String> paramsToRemove = mappingInfo.getParamsToRemove();
          Set<Integer> paramsIndicesToRemove = new THashSet<Integer>(paramsToRemove.size());
          // The set is handed to the fix while still empty and is filled by the loop below;
          // because the fix keeps the same object, it sees every index added later.
          fix = new UpdateFunctionCommentQuickFix(paramsIndicesToRemove, paramsToAdd);

          // Keys of paramsToRemove are used as positions in comment.getTags(), so the tags are
          // fetched only when something is to be removed.
          JSDocTag[] tags = paramsToRemove.isEmpty() ? JSDocTag.EMPTY_ARRAY : comment.getTags();

          for (Map.Entry<Integer, String> entry : paramsToRemove.entrySet()) {
            int index = entry.getKey();
            String paramName = entry.getValue();
            paramsIndicesToRemove.add(index);
            JSDocTag tag = tags[index];
            ASTNode type = tag.getNode().findChildByType(JSDocTokenTypes.DOC_COMMENT_DATA);
            // Highlights the tag's comment-data token when it has one, otherwise the whole tag.
            PsiElement elementToHighlight = type != null ? type.getPsi():tag;
            // Only nameless tags get a problem here, but every removal index was already recorded,
            // so applying the fix from any problem removes all of them.
            if (paramName == null) {
              String message = JSBundle.message("js.comment.matches.signature.inspection.problem2", "without name");
              holder.registerProblem(
                elementToHighlight,
                message,
                fix
              );
            }
          }

          // Parameters are needed only to place problems for additions, so they are fetched only
          // when paramsToAdd is non-empty.
          JSParameter[] parameters = paramsToAdd.isEmpty() ? null : function.getParameterVariables();
          if (parameters != null) {
            // Maps each parameter name to its position; if two parameters share a name, the later
            // index wins.
            Map<String, Integer> parameterIndexes = new HashMap<String, Integer>(parameters.length);

            for (int i = 0; i < parameters.length; ++i) {
              parameterIndexes.put(parameters[i].getName(), i);
            }

            // Each missing name is reported on its parameter; the Integer in the pair is the
            // insertion index that the fix uses, not something read here.
            for (Pair<Integer,String> pair: paramsToAdd) {
              holder.registerProblem(
                parameters[parameterIndexes.get(pair.getSecond())],
                JSBundle.message("js.comment.matches.signature.inspection.problem1", pair.getSecond()),
                fix
              );
            }
          }
        }

        // Runs for every comment attached to a function, whether or not a mapping was found above.
        JSDocTag[] tags = comment.getTags();
        for(JSDocTag tag:tags) {
          PsiReference[] references = tag.getReferences();

          for (PsiReference ref : references) {
            if (ref instanceof JSDocParamReference) {
              if (XmlHighlightVisitor.hasBadResolve(ref, false)) {
                holder.registerProblem(
                  ref.getElement(), ref.getRangeInElement(), ProblemsHolder.unresolvedReferenceMessage(ref),
                  fix
                );
              }
            }
          }
        }
      }
    };

    return visitor;
  }

  /**
   * Holds the visitor's set and list by reference rather than copying them, so later changes to
   * them are visible here.
   */
  private static class UpdateFunctionCommentQuickFix implements LocalQuickFix {
    private final Set<Integer> myParamsToRemove;
    private final List<? extends Pair<Integer, String>> myParamsToAdd;

    UpdateFunctionCommentQuickFix(Set<Integer> paramsToRemove, List<? extends Pair<Integer, String>> paramsToAdd) {
      myParamsToRemove = paramsToRemove;
      myParamsToAdd = paramsToAdd;
    }

    @NotNull
    public String getFamilyName() {
      return JSBundle.message("js.comment.matches.signature.inspection.quickfix");
    }

    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
      final PsiElement element = descriptor.getPsiElement();

      // A problem on a parameter yields its declaring function; a problem on a tag or its data
      // climbs to the enclosing JSDoc comment and resolves the function the same way the visitor
      // does.
      JSFunction function;
      if (element instanceof JSParameter) {
        function = ((JSParameter)element).getDeclaringFunction();
      } else {
        JSDocComment comment = PsiTreeUtil.getParentOfType(element, JSDocComment.class);
        function = (comment != null) ? JSDocumentationUtils.findFunctionAppliedTo(comment) : null;
      }

      if (function == null) return;

      List<Pair<Integer,String>> tagsToAdd = new ArrayList<Pair<Integer,String>>(myParamsToAdd.size());

      for(Pair<Integer,String> p: myParamsToAdd) {
        // Turns each parameter name into tag text, e.g. (2, "x") becomes (2, "param x"), keeping
        // the insertion index.
        tagsToAdd.add(Pair.create(p.first, "param " + p.second));
      }

      JSDocumentationUtils.createOrUpdateTagsWithInsertionIndexes(function, tagsToAdd, null, myParamsToRemove);
    }
  }
}
