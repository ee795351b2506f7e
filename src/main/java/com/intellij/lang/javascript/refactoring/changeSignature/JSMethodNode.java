/*
 * Builds one node of the change-signature caller tree for a JavaScript function and works out
 * which functions call it, so the caller can be updated along with the signature change. The
 * constructor fills an ignore set from the method's members down the hierarchy. computeCallers
 * finds references to the function, or to the variable or assignment target holding a function
 * expression. Each reference that is the callee of a call is passed to addCallExpression, which
 * keeps the enclosing function only if it passes several filters. createNode builds child nodes
 * the same way, and the renderer shows the signature plus an ActionScript package hint.
 */
package com.intellij.lang.javascript.refactoring.changeSignature;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.presentable.JSFormatUtil;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.resolve.JSInheritanceUtil;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.util.JSProjectUtil;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.refactoring.changeSignature.MemberNodeBase;
import com.intellij.ui.ColoredTreeCellRenderer;
import com.intellij.ui.JBColor;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.util.CommonProcessors;
import com.intellij.util.Processor;
import com.intellij.util.Processors;
import com.intellij.util.ui.UIUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class JSMethodNode extends MemberNodeBase<JSFunction> {
    /**
     * Members found by iterateMembersDown from the method; a call made inside any of them is never
     * reported as a caller.
     */
    private final Collection<JSPsiElementBase> myIgnored = Collections.synchronizedCollection(new HashSet<JSPsiElementBase>());

    public JSMethodNode(JSFunction method, Set<JSFunction> called, final Project project, Runnable cancelCallback) {
        super(method, called, project, cancelCallback);
        if (method != null) {
            // With a null method the set stays empty and no call is ignored for this reason.
            JSInheritanceUtil.iterateMembersDown(method, new CommonProcessors.CollectProcessor<JSPsiElementBase>(myIgnored));
        }
    }

    @Override
    protected MemberNodeBase<JSFunction> createNode(final JSFunction caller, final HashSet<JSFunction> called) {
        // Children share this node's project and cancel callback; the called set handed down lets
        // addCallExpression skip functions already on the path, which stops cycles.
        return new JSMethodNode(caller, called, myProject, myCancelCallback);
    }

    protected List<JSFunction> computeCallers() {
        PsiReference[] refs = PsiReference.EMPTY_ARRAY;
        // A function expression has no name of its own, so references are searched on the variable
        // or the assignment target that holds it; any other parent leaves refs empty and gives no
        // callers.
        if (myMethod instanceof JSFunctionExpression) {
            if (((JSFunctionExpression)myMethod).getParent() instanceof JSVariable) {
                refs = ReferencesSearch.search(((JSFunction)myMethod).getParent(), ((JSFunction)myMethod).getParent().getUseScope(), true)
                        .toArray(PsiReference.EMPTY_ARRAY);
            } else if (((JSFunctionExpression)myMethod).getParent() instanceof JSAssignmentExpression) {
                JSExpression lOperand = ((JSAssignmentExpression)((JSFunctionExpression)myMethod).getParent()).getLOperand();
                if (lOperand instanceof JSDefinitionExpression) {
                    refs = ReferencesSearch.search(lOperand, lOperand.getUseScope(), true).toArray(PsiReference.EMPTY_ARRAY);
                }
            }
        } else {
            List<JSPsiElementBase> result = Collections.synchronizedList(new ArrayList<JSPsiElementBase>());

            final Processor<JSPsiElementBase> allMethods =
                    Processors.cancelableCollectProcessor(result);
            // Named functions gather every member of the hierarchy, so a call through a base or
            // overriding declaration counts as a call too.
            JSInheritanceUtil.iterateAllMembersInHierarchy((JSQualifiedNamedElement)myMethod, allMethods);

            Collection<PsiReference> refsList = new ArrayList<PsiReference>();
            for (JSPsiElementBase member : result) {
                refsList.addAll(ReferencesSearch.search(member, member.getUseScope(), true).findAll());
            }
            refs = refsList.toArray(PsiReference.EMPTY_ARRAY);
        }

        if (refs.length == 0) {
            return Collections.emptyList();
        }

        Set<JSFunction> result = new HashSet<JSFunction>();
        for (PsiReference reference : refs) {
            // A reference counts only if it is a JSReferenceExpression that is the callee of a
            // call; passing the function as a value is skipped here.
            if (!(reference instanceof JSReferenceExpression)) {
                continue;
            }
            PsiElement element = reference.getElement();
            if (element.getParent() instanceof JSCallExpression) {
                addCallExpression((JSCallExpression)element.getParent(), result);
            }
        }
        // For constructors, the super constructor calls found by findSuperConstructorCalls are
        // added as callers as well.
        if (((JSFunction)myMethod).isConstructor()) {
            for (JSCallExpression superCall : JSInheritanceUtil.findSuperConstructorCalls(getMember())) {
                addCallExpression(superCall, result);
            }
        }
        // The set collapses several calls from the same function into one entry, so the list order
        // follows the HashSet.
        return new ArrayList<JSFunction>(result);
    }

    protected void addCallExpression(final JSCallExpression callExpression, final Collection<JSFunction> result) {
        JSFunction enclosingFunction = PsiTreeUtil.getParentOfType(callExpression, JSFunction.class);
        // Skips calls outside any function, recursive calls, calls in getters or setters, calls in
        // ignored members, and calls in functions already on the path.
        if (enclosingFunction == null || myMethod.equals(enclosingFunction) ||
                enclosingFunction.isGetProperty() || enclosingFunction.isSetProperty() ||
                myIgnored.contains(enclosingFunction) || myCalled.contains(enclosingFunction)) {
            return;
        }

        // An enclosing function expression is kept only when a variable or assignment holds it and
        // canRefactorFunctionExpression accepts it.
        if (enclosingFunction instanceof JSFunctionExpression &&
                (!(enclosingFunction.getParent() instanceof JSVariable) &&
                                !(enclosingFunction.getParent() instanceof JSAssignmentExpression)
                        || !JSChangeSignatureHandler.canRefactorFunctionExpression((JSFunctionExpression)enclosingFunction, false))) {
            return;
        }

        // Every member of the caller's hierarchy must be outside libraries and in a writable file;
        // a single read-only member drops the caller.
        boolean canModify = JSInheritanceUtil.processMemberHierarchy(enclosingFunction, member -> {
            return !JSProjectUtil.isInLibrary(member) && member.getContainingFile().isWritable();
        });
        if (!canModify) {
            return;
        }

        for (JSFunction function : JSInheritanceUtil.findTopMethods(enclosingFunction)) {
            // forEach returns false as soon as some reference to the top method is an argument of
            // an event-listener call; the caller is then dropped, since its signature cannot
            // follow the new one.
            final boolean notPassedToEventListener = ReferencesSearch.search(function, function.getUseScope()).forEach(object -> {
                final PsiReference reference = object;
                if (!(reference instanceof JSReferenceExpression)) {
                    return true;
                }

                PsiElement element = reference.getElement();
                if (!(element.getParent() instanceof JSArgumentList)) {
                    return true;
                }
                // The grandparent of the reference is the call expression that owns the argument
                // list.
                return !JSResolveUtil.isEventListenerCall((JSCallExpression)element.getParent().getParent());
            });
            if (!notPassedToEventListener) {
                return;
            }
        }
        result.add(enclosingFunction);
    }

    protected void customizeRendererText(ColoredTreeCellRenderer renderer) {
        // Disabled nodes use the excluded style; enabled ones use plain text in the tree's
        // foreground colour.
        SimpleTextAttributes attributes = isEnabled()
                                      ? new SimpleTextAttributes(SimpleTextAttributes.STYLE_PLAIN, UIUtil.getTreeForeground())
                                      : SimpleTextAttributes.EXCLUDED_ATTRIBUTES;
        renderer.append(
                JSFormatUtil.formatMethod((JSFunction)myMethod, 4353, JSFormatUtil.SHOW_TYPE), attributes);

        final JSClass containingClass = JSUtils.getMemberContainingClass(myMethod);
        if (containingClass == null) {
            return;
        }
        final String qualifiedName = containingClass.getQualifiedName();
        // Only ActionScript classes with a qualified name get the package suffix; for a name like
        // a.b.C the package text is built from a.b.
        if (qualifiedName != null && DialectDetector.isActionScript(containingClass)) {
            final String packageName = StringUtil.getPackageName(qualifiedName);
            final String packageText = JSFormatUtil.formatPackage(packageName);
            renderer.append("  (" + packageText + ")", new SimpleTextAttributes(SimpleTextAttributes.STYLE_ITALIC, JBColor.GRAY));
        }
    }

    /**
     * Returns the variable for a function expression held in a variable, since that is where
     * references point, matching computeCallers; in every other case it returns the function
     * itself.
     */
    public PsiElement getElementToSearch() {
        final JSFunction function = getMember();
        if (function instanceof JSFunctionExpression) {
            final PsiElement p = function.getParent();
            if (p instanceof JSVariable) {
                return p;
            }
        }
        return function;
    }
}
