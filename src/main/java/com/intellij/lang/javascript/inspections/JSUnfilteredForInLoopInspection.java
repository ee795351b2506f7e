/*
 * Reports each use of a for-in loop's variable inside the loop body that is not guarded by a
 * hasOwnProperty check on the iterated object. For every plain for-in statement it first exempts
 * whole loops: those over Object.keys(...), over a flash.utils.Dictionary, or, while
 * mySkipPrimitives is set, over an array, record or object type. For the remaining loops it walks
 * the body with a recursive visitor. That visitor keeps a stack of enclosing if statements and
 * flags raised by guards it has already seen, and it asks hasNecessaryCheck of each enclosing if
 * whenever a bare use of the variable turns up. Unguarded uses are registered as problems, and
 * EnableSkipPrimitivesFix is offered only for primitive collections while skipping is off.
 */
package com.intellij.lang.javascript.inspections;

import com.intellij.codeInsight.PsiEquivalenceUtil;
import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSBinaryExpression;
import com.intellij.lang.javascript.psi.JSBlockStatement;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSContinueStatement;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSForInStatement;
import com.intellij.lang.javascript.psi.JSIfStatement;
import com.intellij.lang.javascript.psi.JSIndexedPropertyAccessExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSPrefixExpression;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSRecursiveElementVisitor;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.JSThisExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.types.JSArrayType;
import com.intellij.lang.javascript.psi.types.primitives.JSObjectType;
import com.intellij.lang.javascript.psi.util.ControlFlowUtils;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.SmartList;

import java.util.List;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

public class JSUnfilteredForInLoopInspection extends JSInspection {
    /**
     * Bound by name to the checkbox built in createOptionsPanel and switched on by
     * EnableSkipPrimitivesFix; while true, loops over an array, record or object typed collection
     * are not checked at all.
     */
    public boolean mySkipPrimitives = true;

    @Override
    @NotNull
    public String getDisplayName() {
        return JSBundle.message("js.unfiltered.for.in.loop.inspection.name");
    }

    @Override
    public JComponent createOptionsPanel() {
        // The last argument names the field the checkbox reads and writes, so it has to match
        // mySkipPrimitives exactly if the field is renamed.
        return createSingleCheckboxOptionsPanelWithHint(JSBundle.message("js.unfiltered.for.in.loop.skip.primitives"),
                JSBundle.message("js.unfiltered.for.in.loop.skip.primitives.tooltip"),
                "mySkipPrimitives");
    }

    @NotNull
    @Override
    protected JSElementVisitor createVisitor(@NotNull final ProblemsHolder holder, @NotNull LocalInspectionToolSession session) {
        final JSElementVisitor visitor = new JSElementVisitor() {
            public void visitJSForInStatement(final JSForInStatement forInStatement) {
                // For-each loops yield values rather than keys, so only plain for-in loops are
                // examined; either way the statement is still handed to the base visitor at the
                // end.
                if (!forInStatement.isForEach()) {
                    final JSExpression collectionExpression = forInStatement.getCollectionExpression();
                    // Object.keys returns only an object's own enumerable keys, so a loop over its
                    // result needs no filtering and is skipped.
                    if (collectionExpression instanceof JSCallExpression
                            && JSSymbolUtil.isAccurateReferenceExpressionName(((JSCallExpression)collectionExpression).getMethodExpression(), "Object", "keys")) {
                        return;
                    }

                    PsiElement varName = null;

                    // With a declaration such as var k, the name comes from the first declared
                    // variable only; otherwise the loop target expression is used, and in both
                    // cases its text is what later references are matched against.
                    final JSVarStatement varStatement = forInStatement.getDeclarationStatement();
                    if (varStatement != null) {
                        final JSVariable[] vars = varStatement.getVariables();

                        if (vars.length > 0) {
                            varName = vars[0].getNameIdentifier();
                        }
                    } else {
                        varName = forInStatement.getVariableExpression();
                    }

                    // Without a loop variable or a collection there is nothing to compare against,
                    // so the loop is not reported.
                    if (varName != null && collectionExpression != null) {
                        boolean forInHasNoProblemDueToCollectionType = false;
                        final JSType type = JSResolveUtil.getExpressionJSType(collectionExpression);
                        // A collection counts as primitive if either the inferred type or its
                        // resolved form is an array, record or object type; the same result later
                        // decides whether the quick fix is offered.
                        boolean collectionIsPrimitive = isPrimitiveCollection(type) ||
                                isPrimitiveCollection(JSTypeUtils.resolveType(type));
                        // A Dictionary is exempt whatever the option says, while a primitive
                        // collection is exempt only with skipping on.
                        if (
                            (type != null && "flash.utils.Dictionary".equals(type.getResolvedTypeText()))
                            || (collectionIsPrimitive && mySkipPrimitives)
                        ) {
                            forInHasNoProblemDueToCollectionType = true;
                        }

                        JSStatement body = forInStatement.getBody();
                        if (!forInHasNoProblemDueToCollectionType && body != null) {
                            final PsiElement finalVarName = varName;

                            // Each loop body gets a fresh visitor, so the guard state below starts
                            // empty for every loop.
                            body.accept(new JSRecursiveElementVisitor() {
                                // Stack of if statements enclosing the node being visited, pushed
                                // and popped in visitJSIfStatement.
                                final List<JSIfStatement> conditionals = new SmartList<JSIfStatement>();
                                // Set by a negated guard whose then-branch cannot fall through, as
                                // in if (!o.hasOwnProperty(k)) continue; it is never cleared, so
                                // it covers every reference visited after it in this body.
                                boolean definitivelyFiltered;
                                // Set by a positive guard whose then-branch can complete normally;
                                // visitJSStatement scopes it to that branch, which is recorded in
                                // the field below.
                                boolean definitivelyFilteredInIf;
                                JSStatement definitivelyFilteredInIfBlock;
                                // Text of the loop variable, e.g. k, compared with the name of
                                // each unqualified reference.
                                private final String propertyNameText = finalVarName.getText();

                                public void visitJSReferenceExpression(JSReferenceExpression node) {
                                    // Only a bare reference with the loop variable's name counts,
                                    // so o.k or this.k is never matched.
                                    if (node.getQualifier() == null && propertyNameText.equals(node.getReferenceName())) {
                                        PsiElement parent = node.getParent();
                                        if ((parent instanceof JSBinaryExpression || parent instanceof JSPrefixExpression)) {
                                            // when used with typeof, delete, instanceof etc. conditions, the resulting code
                                            // handles its own filtering - so we don't report in these cases
                                        } else {
                                            // A reference is accepted if an earlier guard still
                                            // applies or, failing that, if any enclosing if passes
                                            // hasNecessaryCheck; that call may itself raise the
                                            // flags for references visited later.
                                            boolean hasProperCheck = definitivelyFiltered || definitivelyFilteredInIf;

                                            if (!hasProperCheck) {
                                                for (JSIfStatement ifStatement : conditionals) {
                                                    if (hasNecessaryCheck(ifStatement, node, propertyNameText)) {
                                                        hasProperCheck = true;
                                                        break;
                                                    }
                                                }
                                            }

                                            if (!hasProperCheck) {
                                                // The fix is offered only when turning the skip
                                                // option on would have exempted this loop, that is,
                                                // the collection is primitive and skipping is off.
                                                LocalQuickFix[] fixes = (collectionIsPrimitive && !mySkipPrimitives) ?
                                                        new LocalQuickFix[]{new EnableSkipPrimitivesFix()} : LocalQuickFix.EMPTY_ARRAY;

                                                holder.registerProblem(node,
                                                        JSBundle.message("javascript.unfiltered.for.in.loop"),
                                                        fixes
                                                        );
                                            }
                                        }
                                    }

                                    // Descending into children is what reaches nested references,
                                    // including the key argument inside a guard's own condition.
                                    super.visitJSReferenceExpression(node);
                                }

                                // Decides whether the if's condition is an own-property test on
                                // the loop variable, first peeling off logical operators, a
                                // leading ! and comparisons with boolean literals while tracking
                                // whether the test ends up negated; a recognised test then raises
                                // a flag depending on its then-branch. For if
                                // (!o.hasOwnProperty(k)) continue; in for (k in o), the ! is
                                // stripped, negatedCondition becomes true, the call matches, and
                                // the continue targets this loop, so definitivelyFiltered is set
                                // and true is returned.
                                private boolean hasNecessaryCheck(JSIfStatement ifStatement, PsiElement context, final String propertyNameText) {
                                    boolean hasNecessaryCheck = false;
                                    boolean negatedCondition = false;
                                    JSExpression condition = ifStatement.getCondition();
                                    boolean expectNegation = true;
                                    // Descends through chains of || and &&: for || the left
                                    // operand is kept; for && the left operand is kept only if it
                                    // is a call or another ||/&& expression, otherwise the right
                                    // one is taken, so in a && o.hasOwnProperty(k) the call on the
                                    // right is what gets checked.
                                    while(condition instanceof JSBinaryExpression) {
                                        JSBinaryExpression binaryExpression = (JSBinaryExpression)condition;
                                        IElementType t = binaryExpression.getOperationSign();
                                        if (t == JSTokenTypes.OROR || t == JSTokenTypes.ANDAND) {
                                            condition = binaryExpression.getLOperand();

                                            if ( t == JSTokenTypes.ANDAND ) {
                                                // Once any && has been passed through, a leading !
                                                // is no longer stripped below, so in a &&
                                                // !o.hasOwnProperty(k) the remaining condition stays
                                                // a prefix expression and is not recognised.
                                                expectNegation = false;
                                                IElementType complexOperationSign = condition instanceof JSBinaryExpression ?
                                                        ((JSBinaryExpression)condition).getOperationSign() : null;

                                                if (!(condition instanceof JSCallExpression) &&
                                                    !(complexOperationSign == JSTokenTypes.OROR ||
                                                      complexOperationSign == JSTokenTypes.ANDAND)
                                                   )
                                                    condition = binaryExpression.getROperand();
                                            }
                                            continue;
                                        }
                                        break;
                                    }

                                    // A leading ! is stripped only when the reference being
                                    // checked lies inside it, which is the case while the visitor
                                    // is on the key argument of the guard itself; the flag raised
                                    // then carries the guard over to later references.
                                    if ( expectNegation &&
                                         condition instanceof JSPrefixExpression &&
                                         ((JSPrefixExpression)condition).getOperationSign() == JSTokenTypes.EXCL &&
                                         PsiTreeUtil.findCommonParent(context, condition) == condition
                                       ) {
                                        condition = ((JSPrefixExpression)condition).getExpression();
                                        negatedCondition = true;
                                    }

                                    final IElementType sign;
                                    // For an equality comparison with a boolean literal on one
                                    // side, the other operand becomes the condition; != or !== and
                                    // a false literal each flip the negation, so
                                    // o.hasOwnProperty(k) === false and o.hasOwnProperty(k) !=
                                    // true both end negated, while != false ends positive.
                                    if (condition instanceof JSBinaryExpression &&
                                        JSTokenTypes.EQUALITY_OPERATIONS.contains((sign = ((JSBinaryExpression)condition).getOperationSign()))) {

                                        if ( sign == JSTokenTypes.NE ||
                                             sign == JSTokenTypes.NEQEQ) {
                                            negatedCondition = !negatedCondition;
                                        }

                                        final JSExpression lOperand = ((JSBinaryExpression)condition).getLOperand();
                                        final JSExpression rOperand = ((JSBinaryExpression)condition).getROperand();

                                        if (lOperand instanceof JSLiteralExpression && ((JSLiteralExpression)lOperand).isBooleanLiteral()) {
                                            condition = rOperand;

                                            if (lOperand.getNode().findChildByType(JSTokenTypes.FALSE_KEYWORD) != null) {
                                                negatedCondition = !negatedCondition;
                                            }
                                        } else if (rOperand instanceof JSLiteralExpression && ((JSLiteralExpression)rOperand).isBooleanLiteral()) {
                                            condition = lOperand;

                                            if (rOperand.getNode().findChildByType(JSTokenTypes.FALSE_KEYWORD) != null) {
                                                negatedCondition = !negatedCondition;
                                            }
                                        }
                                    }

                                    // Parentheses left around the call, as in
                                    // (o.hasOwnProperty(k)) === true, are removed before the call
                                    // is inspected.
                                    condition = JSUtils.unparenthesize(condition);
                                    if (condition instanceof JSCallExpression) {
                                        JSExpression methodExpression = ((JSCallExpression)condition).getMethodExpression();
                                        if (methodExpression instanceof JSReferenceExpression) {
                                            JSReferenceExpression calledMethod = (JSReferenceExpression)methodExpression;
                                            final String referencedName = calledMethod.getReferenceName();
                                            final JSArgumentList argumentList = ((JSCallExpression)condition).getArgumentList();
                                            final JSExpression[] arguments =
                                                    (argumentList != null) ? argumentList.getArguments() : JSExpression.EMPTY_ARRAY;

                                            // Form Object.prototype.hasOwnProperty.call(o, k):
                                            // exactly two arguments, the second being the loop
                                            // variable and the first matching the collection when
                                            // the collection is a reference.
                                            if ("call".equals(referencedName)) {
                                                if (arguments.length == 2 &&
                                                    JSSymbolUtil.isAccurateReferenceExpressionName(arguments[1], propertyNameText) &&
                                                    isProperCollectionIteration(arguments[0])){
                                                    JSExpression qualifier = calledMethod.getQualifier();

                                                    // A reference qualifier is replaced by the source
                                                    // expression JSSymbolUtil evaluates it to locally,
                                                    // when that is an expression, so the name tests
                                                    // below see that expression instead of the
                                                    // reference.
                                                    if (qualifier instanceof JSReferenceExpression) {
                                                        final JSNamespace type = JSSymbolUtil.evaluateNamespaceLocally((JSReferenceExpression)qualifier);
                                                        if (type != null) {
                                                            PsiElement referenceExpression = type.getSource().getSourceElement();
                                                            if (referenceExpression instanceof JSExpression) {
                                                                qualifier = (JSExpression)referenceExpression;
                                                            }
                                                        }
                                                    }
                                                    // Either the qualifier reads as
                                                    // Object.prototype.hasOwnProperty, or one of its
                                                    // valid resolve targets has the qualified name
                                                    // Object.hasOwnProperty; the first such target ends
                                                    // the search.
                                                    if (JSSymbolUtil.isAccurateReferenceExpressionName(qualifier, "Object", "prototype", "hasOwnProperty")) {
                                                        hasNecessaryCheck = true;
                                                    } else if (qualifier instanceof JSReferenceExpression){
                                                        for(ResolveResult result:((JSReferenceExpression)qualifier).multiResolve(false)) {
                                                            if (result.isValidResult() && (result.getElement() instanceof JSQualifiedNamedElement)) {
                                                                final JSQualifiedNameImpl qualifiedName =
                                                                        JSQualifiedNameImpl.fromQualifiedNamedElement((JSQualifiedNamedElement)result.getElement());
                                                                if (qualifiedName != null && qualifiedName.matches("Object", "hasOwnProperty")) {
                                                                    hasNecessaryCheck = true;
                                                                    break;
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            } else if ("hasOwnProperty".equals(referencedName) &&
                                                       arguments.length == 1 &&
                                                       propertyNameText.equals(arguments[0].getText())
                                                    ) {
                                                // Form x.hasOwnProperty(k): one argument whose text
                                                // equals the loop variable, called on a reference,
                                                // an indexed access or this, which must match the
                                                // collection when the collection is itself a
                                                // reference.
                                                JSExpression qualifier = calledMethod.getQualifier();

                                                if ((isReference(qualifier) || qualifier instanceof JSThisExpression) &&
                                                    isProperCollectionIteration(qualifier)) {
                                                    hasNecessaryCheck = true;
                                                }
                                            }
                                        }
                                    }

                                    if (hasNecessaryCheck) {
                                        final JSStatement then = ifStatement.getThen();

                                        if(negatedCondition) {
                                            // A negated guard filters the rest of the body only if
                                            // its then-branch leaves the iteration: a block that
                                            // cannot complete normally, or a bare continue that
                                            // targets this loop and not an inner one.
                                            if ( (then instanceof JSBlockStatement && !ControlFlowUtils.blockMayCompleteNormally((JSBlockStatement)then)) ||
                                                  (then instanceof JSContinueStatement &&
                                                  ((JSContinueStatement)then).getStatementToContinue() == forInStatement
                                                  )
                                               ) {
                                                definitivelyFiltered = true;
                                            }
                                        } else if (then instanceof JSBlockStatement ?
                                                ControlFlowUtils.blockMayCompleteNormally((JSBlockStatement)then) :
                                                ControlFlowUtils.statementMayCompleteNormally(then)) {
                                            // A positive guard covers references inside its
                                            // then-branch only when that branch can complete
                                            // normally; for a branch that always exits, no flag is
                                            // raised.
                                            definitivelyFilteredInIf = true;
                                            definitivelyFilteredInIfBlock = then;
                                        }
                                    }
                                    // The result counts for the current reference even when no
                                    // flag was raised, so the reference that triggered the check
                                    // is accepted on its own.
                                    return hasNecessaryCheck;
                                }

                                private boolean isProperCollectionIteration(JSExpression qualifier) {
                                    // When the collection is not a reference or indexed access,
                                    // e.g. a call result, any receiver is accepted; otherwise the
                                    // receiver must be PSI-equivalent to it, so a check on a
                                    // different object does not count.
                                    return !isReference(collectionExpression) || PsiEquivalenceUtil.areElementsEquivalent(collectionExpression, qualifier);
                                }

                                private boolean isReference(JSExpression collectionExpression) {
                                    return collectionExpression instanceof JSReferenceExpression ||
                                        collectionExpression instanceof JSIndexedPropertyAccessExpression;
                                }

                                @Override
                                public void visitJSIfStatement(JSIfStatement node) {
                                    // Pushing before visiting the if's parts and popping
                                    // afterwards keeps conditionals equal to the chain of ifs that
                                    // enclose the current node.
                                    conditionals.add(node);
                                    super.visitJSIfStatement(node);
                                    conditionals.remove( conditionals.size() - 1);
                                }

                                @Override
                                public void visitJSStatement(JSStatement node) {
                                    // The in-if flag and its block are saved before descending and
                                    // put back afterwards, so a flag raised within a statement
                                    // does not outlive it; when the statement ending is the
                                    // recorded then-branch itself, the flag is cleared instead.
                                    final boolean definitivelyFilteredInIf = this.definitivelyFilteredInIf;
                                    final JSStatement definitivelyFilteredInIfBlock = this.definitivelyFilteredInIfBlock;

                                    super.visitJSStatement(node);
                                    if (definitivelyFilteredInIf && node == definitivelyFilteredInIfBlock) {
                                        this.definitivelyFilteredInIf = false;
                                        this.definitivelyFilteredInIfBlock = null;
                                    } else {
                                        this.definitivelyFilteredInIf = definitivelyFilteredInIf;
                                        this.definitivelyFilteredInIfBlock = definitivelyFilteredInIfBlock;

                                    }
                                }
                            });
                        }
                    }
                }
                super.visitJSForInStatement(forInStatement);
            }
        };
        return visitor;
    }

    private static boolean isPrimitiveCollection(final JSType type) {
        // These are the types that mySkipPrimitives exempts; through instanceof, a null type
        // counts as not primitive.
        return type instanceof JSArrayType || type instanceof JSRecordType || type instanceof JSObjectType;
    }

    /**
     * Quick fix that turns mySkipPrimitives on for this inspection instance, so loops over
     * primitive collections are exempt from then on.
     */
    private class EnableSkipPrimitivesFix implements LocalQuickFix {
        @Override
        @NotNull
        public String getFamilyName() {
            return JSBundle.message("js.unfiltered.for.in.loop.skip.primitives");
        }

        @Override
        public boolean startInWriteAction() {
            // Only an inspection option changes and no file is edited, so no write action is
            // started.
            return false;
        }

        @Override
        public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
            mySkipPrimitives = true;
        }
    }
}
