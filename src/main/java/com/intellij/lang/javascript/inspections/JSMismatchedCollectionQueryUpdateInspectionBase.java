/*
 * Reports JavaScript collection variables whose contents are only updated or only queried within
 * their scope. Each var statement inside a block, or declared directly in a class, has its
 * variables filtered by checkVariable: the type must be indexable, and the variable must not be
 * assigned from or appear in a return, call argument, object literal or array literal. Two
 * recursive visitors then scan the same scope, one for updates and one for queries. A problem is
 * registered on the variable's name when exactly one of the two is found. The method-name lists
 * are kept both as comma-separated strings for settings and as parsed lists for lookup.
 */
package com.intellij.lang.javascript.inspections;

import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSArrayLiteralExpression;
import com.intellij.lang.javascript.psi.JSBinaryExpression;
import com.intellij.lang.javascript.psi.JSBlockStatement;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSConditionalExpression;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSEmbeddedContent;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
import com.intellij.lang.javascript.psi.JSForInStatement;
import com.intellij.lang.javascript.psi.JSIndexedPropertyAccessExpression;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSParenthesizedExpression;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSRecursiveElementVisitor;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSReturnStatement;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.types.JSGenericTypeImpl;
import com.intellij.lang.javascript.psi.util.JSDestructuringUtil;
import com.intellij.lang.javascript.psi.util.VariableAccessUtil;
import com.intellij.openapi.util.Conditions;
import com.intellij.openapi.util.InvalidDataException;
import com.intellij.openapi.util.WriteExternalException;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.SyntaxTraverser;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.containers.JBIterable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kotlin.NotImplementedError;

import org.jdom.Element;
import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSMismatchedCollectionQueryUpdateInspectionBase extends JSInspection {

  /**
   * Parsed name lists consulted by checkUsageName; a name matches when it equals an entry or
   * starts with one.
   */
  protected final List<String> myQueryNames = new ArrayList<>();
  protected final List<String> myUpdateNames = new ArrayList<>();
  /**
   * Comma-separated forms read and written through the settings; the lists are rebuilt from them
   * whenever settings are read.
   */
  @NonNls public String queries = "trace,write,forEach,length";
  @NonNls public String updates = "pop,push,shift,splice,unshift,add,insert,remove";


  public JSMismatchedCollectionQueryUpdateInspectionBase() {

    // Parse the defaults here so the lists are filled even if settings are never read.
    parseString(queries, myQueryNames);
    parseString(updates, myUpdateNames);
  }


  /**
   * Clears first so a repeated parse replaces rather than appends; e.g. "pop,push" fills out with
   * pop and push.
   */
  protected static void parseString(String string, Collection<? super String> out) {

    out.clear();
    out.addAll(StringUtil.split(string, ","));
  }

  /**
   * Joins with commas and drops the trailing one: [pop, push] builds "pop,push," and returns
   * "pop,push"; an empty collection returns "".
   */
  private static String formatString(Collection<String> strings) {

    final int size = strings.size();
    if (size > 0) {
      StringBuilder out = new StringBuilder();
      for (String s : strings) {
        out.append(s).append(',');
      }
      return out.substring(0, out.length() - 1);
    }
    return "";
  }

  @Override
  public void readSettings(@NotNull Element node) throws InvalidDataException {

    super.readSettings(node);
    // Re-parse after super.readSettings so the lists match whatever the string fields now hold.
    parseString(queries, myQueryNames);
    parseString(updates, myUpdateNames);
  }

  @Override
  public void writeSettings(@NotNull Element node) throws WriteExternalException {

    // Rebuild the strings from the lists before super writes, so the stored values reflect the
    // current lists rather than stale strings.
    queries = formatString(myQueryNames);
    updates = formatString(myUpdateNames);
    super.writeSettings(node);
  }

  @Override
  @Nls
  @NotNull
  public String getDisplayName() {

    return JSBundle.message("js.mismatched.update.collection.inspection.name");
  }

  @Override
  @NotNull
  protected PsiElementVisitor createVisitor(@NotNull ProblemsHolder holder, @NotNull LocalInspectionToolSession session) {

    return new MismatchedCollectionQueryUpdateVisitor(holder);
  }

  /**
   * Shared base for the two scanning visitors; it is recursive so a single accept walks every
   * descendant of the scope, and it tracks one variable.
   */
  private abstract static class Visitor extends JSRecursiveElementVisitor {

    protected final JSVariable myVariable;

    Visitor(JSVariable variable) {

      myVariable = variable;
    }

    /**
     * Null names never match; otherwise exact or prefix match, so with "push" configured "pushAll"
     * matches, and with "add" configured "address" matches too.
     */
    protected static boolean checkUsageName(@NotNull JSReferenceExpression usage, @NotNull Collection<String> names) {

      final String functionName = usage.getReferenceName();
      if (functionName == null) {
        return false;
      }
      if (!names.contains(functionName)) {
        boolean found = false;
        for (String name : names) {
          if (functionName.startsWith(name)) {
            found = true;
            break;
          }
        }
        if (!found) {
          return false;
        }
      }
      return true;
    }

    /**
     * True when the element resolves to the tracked variable, looking through parentheses and both
     * branches of a conditional, e.g. (c ? list : other).push(x) counts for list; null and any
     * other element kind give false.
     */
    protected boolean checkReference(@Nullable PsiElement element) {

      if (element instanceof JSReferenceExpression) {
        element = ((JSReferenceExpression)element).resolve();
        if (myVariable.equals(element)) {
          return true;
        }
      }
      else if (element instanceof JSParenthesizedExpression) {
        return checkReference(((JSParenthesizedExpression)element).getInnerExpression());
      } else if (element instanceof JSConditionalExpression) {
        final JSExpression thenExpression = ((JSConditionalExpression)element).getThen();
        final JSExpression elseExpression = ((JSConditionalExpression)element).getElse();
        return checkReference(thenExpression) || checkReference(elseExpression);
      }
      return false;
    }
  }

  /**
   * Per-file visitor; myType is the type of the variable currently being checked, set by
   * checkVariable and read by isEmptyInitializer, so checkVariable must run before the update
   * scan.
   */
  private class MismatchedCollectionQueryUpdateVisitor extends JSElementVisitor {

    private final ProblemsHolder myHolder;

    private JSType myType;

    MismatchedCollectionQueryUpdateVisitor(ProblemsHolder holder) {

      myHolder = holder;
    }

    private void registerError(JSVariable variable, boolean updated) {

      // Anchor on the name identifier when there is one, otherwise on the whole variable; the
      // message depends on which side was found.
      PsiElement element = variable.getNameIdentifier();
      if (element == null) {
        element = variable;
      }
      myHolder.registerProblem(element, JSBundle.message(updated ? "collection.updated.but.not.queried"
                                                                 : "collection.queried.but.not.update"));
    }

    @Override
    public void visitJSVarStatement(JSVarStatement varStatement) {

      super.visitJSVarStatement(varStatement);
      final PsiElement nearestParent = varStatement.getParent();
      // The declaration of a for-in loop variable is skipped.
      if (nearestParent instanceof JSForInStatement &&
          ((JSForInStatement)nearestParent).getDeclarationStatement() == varStatement) {
        return;
      }
      // The scope is the nearest enclosing block, the direct parent included; with no block, only
      // declarations placed directly in a class are processed, using the class as scope, and all
      // others are ignored.
      PsiElement parent = PsiTreeUtil.getParentOfType(nearestParent, JSBlockStatement.class, false);
      if (parent == null) {
        parent = varStatement.getParent();
        if (!(parent instanceof JSClass)) {
          return;
        }
      }
      for (JSVariable variable : varStatement.getVariables()) {
        process(variable, (JSElement)parent);
      }
    }

    private void process(@NotNull JSVariable variable, @NotNull JSElement parent) {

      // Class fields are checked only when they have an attribute list with private access; any
      // other field is skipped.
      if (parent instanceof JSClass) {
        final JSAttributeList attributeList = variable.getAttributeList();
        if (attributeList == null || attributeList.getAccessType() != JSAttributeList.AccessType.PRIVATE) {
          return;
        }
      }
      if (!checkVariable(variable, parent)) {
        return;
      }
      // Both scans always run; read != written means exactly one is true, e.g. push calls only
      // give written=true, read=false and the "updated but not queried" message, while neither
      // found reports nothing.
      final boolean written = collectionContentsAreUpdated(variable, parent);
      final boolean read = collectionContentsAreQueried(variable, parent);
      if (read != written) {
        registerError(variable, written);
      }
    }

    private boolean collectionContentsAreQueried(JSVariable variable, JSElement context) {

      return collectionQueryCalled(variable, context);
    }

    private boolean collectionContentsAreUpdated(JSVariable variable,  JSElement context) {

      // Contents count as updated through an update call or indexed write, a non-empty
      // initializer, a non-empty destructuring initializer, or any assignment in scope; e.g. var a
      // = [1] counts, var a = [] does not.
      if (collectionUpdateCalled(variable, context)) {
        return true;
      }
      final JSExpression initializer = variable.getInitializer();
      if (initializer != null && !isEmptyInitializer(initializer)) {
        return true;
      }
      final JSExpression destructuringInitializer = JSDestructuringUtil.getNearestDestructuringInitializer(variable);
      if (destructuringInitializer != null && !isEmptyInitializer(destructuringInitializer)) {
        return true;
      }
      return VariableAccessUtil.variableIsAssigned(variable, context);
    }

    /**
     * Returns true only for an empty array literal or a new expression with no content; any other
     * initializer kind, such as a call result, returns false and is treated as filled.
     */
    private boolean isEmptyInitializer(@NotNull JSExpression initializer) {

      if (initializer instanceof JSArrayLiteralExpression) {
        if (!((JSArrayLiteralExpression)initializer).isEmpty()) {
          return false;
        }
      }
      else if (initializer instanceof JSNewExpression) {
        final JSArgumentList argumentList = ((JSNewExpression)initializer).getArgumentList();
        // without an argument list or for an AS Vector type, look for an array literal child instead
        if (argumentList == null || JSGenericTypeImpl.isGenericActionScriptVectorType(myType)) {
          final ASTNode node = initializer.getNode();
          if (node != null) {
            final ASTNode arrayLiteral = node.findChildByType(JSElementTypes.ARRAY_LITERAL_EXPRESSION);
            if (arrayLiteral != null) {
              final JSArrayLiteralExpression psi = arrayLiteral.getPsi(JSArrayLiteralExpression.class);
              // A non-empty array literal child means content; an empty one or none at all falls
              // through to true.
              if (psi != null && !psi.isEmpty()) {
                return false;
              }
            }
          }
        }
        else {
          final JSExpression[] arguments = argumentList.getArguments();
          // Any argument counts as content, e.g. new Array() is empty while new Array(3) is not.
          if (arguments.length != 0) {
          return false;
          }
        }
      } else {
        return false;
      }
      return true;
    }

    private boolean checkVariable(JSVariable variable, JSElement context) {

      // Side effect: stores the type for isEmptyInitializer. A null or non-indexable type excludes
      // the variable.
      myType = variable.getJSType();
      if (myType == null || !JSTypeUtils.isIndexableType(myType)) {
        return false;
      }
      if (VariableAccessUtil.variableIsAssignedFrom(variable, context)) {
        return false;
      }
      // Gathers return values, call arguments, object-literal property values and array-literal
      // elements in the scope; the variable passes only if none may evaluate to it, e.g. foo(list)
      // or return list excludes list.
      return SyntaxTraverser.<PsiElement>psiTraverser(context)
        .filter(Conditions.instanceOf(JSReturnStatement.class, JSArgumentList.class, JSObjectLiteralExpression.class, JSArrayLiteralExpression.class))
        .traverse()
        .flatMap(this::expandForCheck)
        .filter(item -> VariableAccessUtil.mayEvaluateToVariable(item, variable))
        .isEmpty();
    }

    /**
     * Maps each element kept by the filter in checkVariable to the expressions to test; an object
     * literal contributes its property values.
     */
    private JBIterable<JSExpression> expandForCheck(PsiElement e) {
      if (e instanceof JSReturnStatement) {
        return JBIterable.of(((JSReturnStatement)e).getExpression());
      }
      else if (e instanceof JSArgumentList) {
        return JBIterable.of(((JSArgumentList)e).getArguments());
      }
      else if (e instanceof JSObjectLiteralExpression) {
        return JBIterable.of(((JSObjectLiteralExpression)e).getProperties()).map(JSProperty::getValue);
      }
      else if (e instanceof JSArrayLiteralExpression) {
        return JBIterable.of(((JSArrayLiteralExpression)e).getExpressions());
      }
      else {
        throw new NotImplementedError("Please implement me for: " + e.getClass().getCanonicalName());
      }
    }


    private boolean collectionQueryCalled(JSVariable variable, JSElement context) {

      // A fresh visitor per variable, walked over the whole scope.
      final CollectionQueryCalledVisitor visitor = new CollectionQueryCalledVisitor(variable);
      context.accept(visitor);
      return visitor.isQueryCalled();
    }

    private boolean collectionUpdateCalled(@NotNull JSVariable variable, @NotNull JSElement context) {

      final CollectionUpdateCalledVisitor visitor = new CollectionUpdateCalledVisitor(variable);
      context.accept(visitor);
      return visitor.isUpdateCalled();
    }
  }

  /**
   * Sets updated on the first call to an update-named method on the variable, or on an indexed
   * write such as a[i] = v.
   */
  private class CollectionUpdateCalledVisitor extends Visitor {

    private boolean updated;

    CollectionUpdateCalledVisitor(JSVariable variable) {

      super(variable);
    }

    @Override
    public void visitElement(PsiElement element) {

      // Once an update is found, descent stops for the rest of the walk.
      if (!updated) {
        super.visitElement(element);
      }
    }

    @Override
    public void visitJSCallExpression(JSCallExpression node) {

      // Children are visited first, so nested calls such as list.push(other.pop()) are checked
      // too.
      super.visitJSCallExpression(node);
      if (!updated) {
        final JSExpression methodExpression = node.getMethodExpression();
        if (!(methodExpression instanceof JSReferenceExpression)) {
          return;
        }
        if (!checkUsageName((JSReferenceExpression)methodExpression, myUpdateNames)) {
          return;
        }
        PsiElement qualifier = ((JSReferenceExpression)methodExpression).getQualifier();
        // The qualifier must be the tracked variable, so a bare push(x) or other.push(x) is
        // ignored.
        if (checkReference(qualifier)) {
          updated = true;
        }
      }
    }

    @Override
    public void visitJSIndexedPropertyAccessExpression(JSIndexedPropertyAccessExpression node) {

      super.visitJSIndexedPropertyAccessExpression(node);
      if (!updated) {
        final PsiElement parent = node.getParent();
        // In a[i] = v the index access sits under a definition expression, which marks it as a
        // write.
        if (parent instanceof JSDefinitionExpression) {
          JSExpression qualifier = node.getQualifier();
          updated = checkReference(qualifier);
        }
      }
    }

    public boolean isUpdateCalled() {

      return updated;
    }
  }

  /**
   * Sets queried on calls, property reads, for-in loops, in tests or indexed reads involving the
   * variable; unlike the update visitor it keeps descending after a hit.
   */
  private class CollectionQueryCalledVisitor extends Visitor {

    private boolean queried;

    CollectionQueryCalledVisitor(JSVariable variable) {

      super(variable);
    }

    @Override
    public void visitJSCallExpression(JSCallExpression node) {

      super.visitJSCallExpression(node);
      if (!queried) {
        final PsiElement parent = node.getParent();
        final JSExpression methodExpression = node.getMethodExpression();
        if (!(methodExpression instanceof JSReferenceExpression)) {
          return;
        }
        // A call used as a whole statement counts only when its name is in the query list; a call
        // whose result is used counts regardless of name, e.g. list.push(x); alone is no query but
        // var n = list.push(x) is.
        if (parent instanceof JSExpressionStatement &&
            !checkUsageName((JSReferenceExpression)methodExpression, myQueryNames)) {
          return;
        }
        PsiElement qualifier = ((JSReferenceExpression)methodExpression).getQualifier();
        if (checkReference(qualifier)) {
          queried = true;
        }
      }
    }

    @Override
    public void visitJSReferenceExpression(JSReferenceExpression node) {
      super.visitJSReferenceExpression(node);
      if (!queried) {
        // In JSX, any reference to the variable inside embedded content counts as a read.
        if (DialectDetector.isJSX(node)) {
          final JSEmbeddedContent content = PsiTreeUtil.<JSEmbeddedContent>getParentOfType(node, JSEmbeddedContent.class);
          if (content != null) {
            if (checkReference(node)) {
              queried = true;
              return;
            }
          }
        }
        final JSExpression qualifier = node.getQualifier();
        // A qualified reference with a query name counts as a read, e.g. list.length.
        if (qualifier != null && checkUsageName(node, myQueryNames) && checkReference(qualifier)) {
          queried = true;
          return;
        }
      }
    }

    @Override
    public void visitJSForInStatement(JSForInStatement node) {
      super.visitJSForInStatement(node);
      if (!queried) {
        JSExpression collectionExpression = node.getCollectionExpression();
        // Iterating over the variable with for-in counts as a read.
        queried = checkReference(collectionExpression);
      }
    }

    @Override
    public void visitJSBinaryExpression(JSBinaryExpression node) {
      super.visitJSBinaryExpression(node);
      if (!queried) {
        // A membership test such as k in list counts as a read of its right operand.
        if (node.getOperationSign() == JSTokenTypes.IN_KEYWORD) {
          queried = checkReference(node.getROperand());
        }
      }
    }

    @Override
    public void visitJSIndexedPropertyAccessExpression(JSIndexedPropertyAccessExpression node) {
      super.visitJSIndexedPropertyAccessExpression(node);
      if (!queried) {
        final PsiElement parent = node.getParent();
        // An indexed access that is not an assignment target, e.g. x = list[0], counts as a read.
        if (!(parent instanceof JSDefinitionExpression)) {
          JSExpression qualifier = node.getQualifier();
          queried = checkReference(qualifier);
        }
      }
    }

    public boolean isQueryCalled() {

      return queried;
    }
  }
}
