/*
 * Rewrites a JavaScript `for (k in coll)` loop into `for (const item of coll)`, but only when the
 * key `k` is used solely to read `coll[k]` or as the argument of `coll.hasOwnProperty(...)`.
 * MyReferences walks every reference to the loop variable inside the statement and refuses on any
 * other use, and that same check decides both availability and whether the edit runs. Applying the
 * fix first gathers those uses. It then replaces each `coll[k]` with the new variable, turns each
 * hasOwnProperty call into `true` and simplifies ifs whose condition was that call, puts a `const`
 * declaration where the loop variable was, and finally changes `in` to `of`. For example, `for
 * (var key in users) if (users.hasOwnProperty(key)) f(users[key]);` ends up as a `for (const user
 * of users)` loop whose body calls `f(user)`.
 */
package com.intellij.lang.javascript.inspections;

import com.intellij.codeInsight.intention.HighPriorityAction;
import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.intentions.JSConvertToForEachIntention;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSForInStatement;
import com.intellij.lang.javascript.psi.JSIfStatement;
import com.intellij.lang.javascript.psi.JSIndexedPropertyAccessExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.psi.impl.JSPsiElementFactory;
import com.intellij.lang.javascript.psi.util.ControlFlowUtils;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.psi.search.LocalSearchScope;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.util.IncorrectOperationException;
import com.ixretro.inspectjs.control.JSSimplifyIfStatementFix;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class ES6ConvertForInToForOfQuickFix implements LocalQuickFix, IntentionAction, HighPriorityAction {
  /**
   * A smart pointer lets the loop be found again after PSI changes between creating and applying
   * the fix; it yields null once the loop is gone, and both isAvailable and applyImpl handle that.
   */
  private final SmartPsiElementPointer<JSForInStatement> myPointer;

  public ES6ConvertForInToForOfQuickFix(@NotNull JSForInStatement node) {
    myPointer = SmartPointerManager.getInstance(node.getProject()).createSmartPsiElementPointer(node);
  }

  @Override
  public boolean startInWriteAction() {
    // The fix edits PSI directly, so the platform has to run it inside a write action.
    return true;
  }

  @Nls
  @NotNull
  @Override
  public String getName() {
    return getText();
  }

  @Nls
  @NotNull
  @Override
  public String getText() {
    return JSBundle.message("js.convert.for.in.to.for.of.text");
  }

  @Nls
  @NotNull
  @Override
  public String getFamilyName() {
    return JSBundle.message("js.convert.for.in.to.for.of.family.name");
  }

  @Override
  public boolean isAvailable(@NotNull final Project project, Editor editor, PsiFile file) {
    final JSForInStatement node = myPointer.getElement();
    if (node == null || !node.isValid()) return false;
    // keepReferences is not called here, so the collections stay null and the check only answers
    // whether every use of the loop variable can be converted.
    return new MyReferences(node).findReferences();
  }

  @Override
  public void invoke(@NotNull Project project, Editor editor, PsiFile file) throws IncorrectOperationException {
    applyImpl();
  }

  @Override
  public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    applyImpl();
  }

  private void applyImpl() {
    final JSForInStatement forInStatement = myPointer.getElement();
    if (forInStatement == null || !forInStatement.isValid()) return;
    // The rewrite below assumes a plain for-in loop, not a `for each` loop.
    assert !forInStatement.isForEach();

    // keepReferences makes findReferences record the accesses and calls it accepts; the check runs
    // again because the PSI may have changed since isAvailable.
    MyReferences references = new MyReferences(forInStatement).keepReferences();
    if (!references.findReferences()) return;
    final ASTNode inNode = forInStatement.getNode().findChildByType(JSTokenTypes.IN_KEYWORD);
    // Checked before any edit, so a loop without an `in` token is left untouched rather than half
    // converted.
    if (inNode == null) return;

    String newVarName = getNewVarName(forInStatement, references);

    // The sets filled by findReferences hold elements in the loop body, and these are replaced
    // directly; the loop header is rewritten only after that.
    replaceReferences(references, newVarName);
    replaceHasOwnProperty(references);
    replaceVariable(forInStatement, references, newVarName);
    replaceInToOf(forInStatement);
  }

  /**
   * Each accepted call becomes the literal `true`. The parent if is read before replace, which
   * detaches the call from the tree. Only ifs whose whole condition was the call are simplified; a
   * call nested deeper, for example under `!`, just becomes `true` in place.
   */
  private static void replaceHasOwnProperty(MyReferences references) {
    final Collection<JSCallExpression> ownPropertyColl = references.getHasOwnPropertyCollection();

    if (!ownPropertyColl.isEmpty()) {
      // One `true` literal, created in the loop's context, serves as the template for every
      // replacement.
      final JSLiteralExpression trueLiteral = JSPsiElementFactory.createJSExpression("true", references.myElement, JSLiteralExpression.class);

      List<JSIfStatement> ifs = new ArrayList<JSIfStatement>();
      for (JSCallExpression expression : ownPropertyColl) {
        if (expression.getParent() instanceof JSIfStatement) {
          ifs.add((JSIfStatement)expression.getParent());
        }
        expression.replace(trueLiteral);
      }
      
      if (!ifs.isEmpty()) {
        for (JSIfStatement anIf : ifs) {
          // The condition is now the literal `true`, so isFalse gives false and the if is
          // simplified as always taken.
          JSSimplifyIfStatementFix.simplifyConstantStatement(anIf, ControlFlowUtils.isFalse(anIf.getCondition()));
        }
      }
    }

  }

  private static void replaceInToOf(JSForInStatement forInStatement) {
    // Finds the `in` token again in the current tree, because the earlier edits in applyImpl ran
    // after the first lookup; if no token is found, the statement is left as it is.
    final ASTNode inNode = forInStatement.getNode().findChildByType(JSTokenTypes.IN_KEYWORD);
    if (inNode == null) return;

    // Builds a standalone `of` keyword in the loop's context; replacing only that token keeps the
    // rest of the header text.
    final PsiElement of = JSChangeUtil.createTokenElement(forInStatement, JSTokenTypes.OF_KEYWORD, "of");
    inNode.getPsi().replace(of);
  }

  /**
   * When the loop declared its variable (`for (var k in ...)`), the holder is a JSVariable and its
   * parent declaration is replaced. Otherwise the header held a bare reference (`for (k in ...)`)
   * and that expression is replaced. Either way the header reads `for (const name in ...)` until
   * replaceInToOf runs.
   */
  private static void replaceVariable(JSForInStatement forInStatement, MyReferences references, String newVarName) {

    final JSVarStatement varStatement = JSPsiElementFactory.createJSStatement("const " + newVarName, forInStatement, JSVarStatement.class);
    final PsiElement holder = references.getVariableHolder();
    if (holder instanceof JSVariable) {
      holder.getParent().replace(varStatement);
    } else {
      forInStatement.getVariableExpression().replace(varStatement);
    }
  }

  /**
   * The new variable reference is created once, in the context of the first access, and reused as
   * the template for every `coll[k]`; nothing happens when the body has no such access.
   */
  private static void replaceReferences(MyReferences references, String newVarName) {
    final Collection<JSIndexedPropertyAccessExpression> accessExpressions = references.getReferences();
    if (!accessExpressions.isEmpty()) {
      final JSReferenceExpression newVarRef =
        JSPsiElementFactory.createJSExpression(newVarName, accessExpressions.iterator().next(), JSReferenceExpression.class);

      for (JSIndexedPropertyAccessExpression expression : accessExpressions) {
        expression.replace(newVarRef);
      }
    }
  }

  @NotNull
  private static String getNewVarName(JSForInStatement forInStatement, MyReferences references) {
    final String collectionName = references.getCollectionExpressionName();
    String newVarName = collectionName == null ? null : StringUtil.unpluralize(collectionName);
    newVarName = newVarName == null ?
                 JSChangeUtil.generateNewVarName(collectionName + "Item", JSChangeUtil.getScopeElementInFile(forInStatement)) :
                 newVarName;
    return newVarName;
  }


  /**
   * Checks the uses of a for-in loop variable and can also gather them. Without keepReferences the
   * two collections stay null and findReferences only answers yes or no; with it, they are filled
   * with the accepted accesses and hasOwnProperty calls. The remaining fields are set by
   * findReferences and mean something only after it has run.
   */
  private static class MyReferences {
    private final JSForInStatement myElement;
    private Collection<JSIndexedPropertyAccessExpression> myReferences;
    private Collection<JSCallExpression> myHasOwnPropertyCollection;
    private boolean myIsValid = false;
    private String myCollectionExpressionName;
    private PsiElement myVariableHolder;
    /**
     * Holds the loop's collection, resolved to its declaration when written as a reference, so it
     * can be compared with what each qualifier resolves to.
     */
    private JSElement myIterableExpression;

    MyReferences(JSForInStatement element) {
      myElement = element;
    }

    public MyReferences keepReferences() {
      myReferences = new HashSet<JSIndexedPropertyAccessExpression>();
      myHasOwnPropertyCollection = new HashSet<JSCallExpression>();
      return this;
    }

    public boolean findReferences() {
      myIterableExpression = myElement.getCollectionExpression();
      // For `for (k in users)` this becomes the declaration of `users` rather than the `users`
      // reference in the header; any other collection expression is kept as it is.
      myIterableExpression = myIterableExpression instanceof JSReferenceExpression
                         ? (JSElement)((JSReferenceExpression)myIterableExpression).resolve()
                         : myIterableExpression;

      if (myIterableExpression == null || !myIterableExpression.isValid()) return false;

      myCollectionExpressionName = myIterableExpression instanceof JSNamedElement
                                   ? myIterableExpression.getName()
                                   : null;

      // The holder is either the declared loop variable or the reference that names it in the
      // header; for a reference, the search targets its declaration.
      myVariableHolder = JSConvertToForEachIntention.getForInVarName(myElement).getSecond();
      PsiElement searchTarget = myVariableHolder;

      if (searchTarget instanceof JSReferenceExpression) searchTarget = ((JSReferenceExpression)searchTarget).resolve();
      if (searchTarget == null || !searchTarget.isValid()) return false;
      // Only references inside the loop statement itself are examined.
      Collection<PsiReference> all = ReferencesSearch.search(searchTarget, new LocalSearchScope(myElement)).findAll();

      for (PsiReference reference : all) {
        // Any reference that is not a PSI element makes the loop unconvertible.
        if (!(reference instanceof PsiElement)) return false;
        // Skips the loop variable's own occurrence in the header, which is the holder itself when
        // the header uses a bare reference.
        if (myVariableHolder.equals(reference)) continue;
        PsiElement parent = ((PsiElement)reference).getParent();

        // Accepts `coll[k]` when `coll` resolves to the loop's collection; `other[k]` or `k[0]`
        // falls through to the rejection below.
        if (parent instanceof JSIndexedPropertyAccessExpression) {
          JSExpression qualifier = ((JSIndexedPropertyAccessExpression)parent).getQualifier();
          if (qualifier instanceof JSReferenceExpression) {
            PsiElement resolve = ((JSReferenceExpression)qualifier).resolve();

            if (myIterableExpression.equals(resolve)) {
              if (myReferences != null) {
                myReferences.add(((JSIndexedPropertyAccessExpression)parent));
              }
              continue;
            }
          }
        } else if (parent instanceof JSArgumentList) {
          final PsiElement grand = parent.getParent();
          if (grand instanceof JSCallExpression && ((JSCallExpression)grand).getMethodExpression() instanceof JSReferenceExpression) {
            JSReferenceExpression method = (JSReferenceExpression)((JSCallExpression)grand).getMethodExpression();
            if (method.getQualifier() instanceof JSReferenceExpression && myIterableExpression.equals(((JSReferenceExpression)method.getQualifier()).resolve())
                && "hasOwnProperty".equals(method.getReferenceName())) {
              if (myHasOwnPropertyCollection != null) {
                myHasOwnPropertyCollection.add(((JSCallExpression)grand));
              }
              continue;
            }
          }
        }
        // Any other use of the key, such as printing or comparing it, rules out the conversion,
        // because a for-of loop no longer provides the key.
        return false;
      }
      myIsValid = true;
      return true;
    }

    public PsiElement getVariableHolder() {
      return myVariableHolder;
    }

    public Collection<JSIndexedPropertyAccessExpression> getReferences() {
      return myReferences;
    }

    public Collection<JSCallExpression> getHasOwnPropertyCollection() {
      return myHasOwnPropertyCollection;
    }

    public String getCollectionExpressionName() {
      return myCollectionExpressionName;
    }
  }
}
