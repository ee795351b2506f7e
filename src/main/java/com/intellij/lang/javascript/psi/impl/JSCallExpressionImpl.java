/*
 * Implements the syntax-tree element for a JavaScript call, built either from a parsed node or
 * from a stored stub. The callee and the argument list are found as the first child whose type
 * falls in a fixed token set. When a stub is present, the stub-aware accessors read from the stub
 * and skip the parsed tree. calculateIndexingData inspects the callee to record base types and
 * namespace links for the index, then lets every framework handler add its own data.
 * shouldCreateStub is a cheap, name-only filter on the raw node that decides which calls get
 * stubs, so that this indexing step can run on them later.
 */
package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSExtendedLanguagesTokenSetProvider;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.frameworks.amd.JSAmdPsiUtil;
import com.intellij.lang.javascript.frameworks.commonjs.CommonJSUtil;
import com.intellij.lang.javascript.index.FrameworkIndexingHandler;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSCallLikeExpressionCommon;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSThisExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.stubs.JSCallExpressionStub;
import com.intellij.lang.javascript.psi.stubs.JSElementIndexingData;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElementProviderStub;
import com.intellij.lang.javascript.psi.stubs.impl.JSElementIndexingDataImpl;
import com.intellij.lang.javascript.psi.stubs.impl.JSStubIndexingUtils;
import com.intellij.lang.javascript.psi.stubs.impl.StubTreeUtil;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.lang.javascript.psi.types.JSPsiBasedTypeOfType;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.StubBasedPsiElement;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSCallExpressionImpl extends JSImplicitElementProviderImpl<JSCallExpressionStub> implements JSCallExpression,
        StubBasedPsiElement<JSCallExpressionStub>, JSCallLikeExpressionCommon {
    public JSCallExpressionImpl(ASTNode node) {
        super(node);
    }

    /**
     * The stub is cast to the provider stub type that the superclass constructor expects, and is
     * tagged with the call element type.
     */
    public JSCallExpressionImpl(JSCallExpressionStub stub) {
        super((JSImplicitElementProviderStub) stub, JSStubElementTypes.CALL_EXPRESSION);
    }

    @Override
    public JSExpression getMethodExpression() {
        ASTNode node = getMethodExpression(getNode());
        return node != null ? (JSExpression) node.getPsi() : null;
    }

    @Nullable
    public static ASTNode getMethodExpression(@NotNull ASTNode callExpression) {
        // Returns the first child whose type is in the expression set, or null if there is none.
        return callExpression.findChildByType(JSExtendedLanguagesTokenSetProvider.EXPRESSIONS);
    }

    @Override
    public JSExpression getStubSafeMethodExpression() {
        JSCallExpressionStub stub = getStub();
        if (stub != null) {
            // A stub that does not keep the callee yields null, without loading the parsed tree,
            // so callers must handle null even when the source has a callee.
            if (!stub.keepsMethodExpression()) return null;

            StubElement initializerStub = StubTreeUtil.findChildStubByType(stub, JSExtendedLanguagesTokenSetProvider.EXPRESSIONS);
            return initializerStub != null ? (JSExpression) initializerStub.getPsi() : null;
        }
        // Without a stub, the callee is read from the parsed tree.
        return getMethodExpression();
    }

    @Override
    @Nullable
    public JSArgumentList getArgumentList() {
        ASTNode node = getArgumentList(getNode());
        return node != null ? (JSArgumentList) node.getPsi() : null;
    }

    @Nullable
    public static ASTNode getArgumentList(@NotNull ASTNode callExpressionNode) {
        return callExpressionNode.findChildByType(JSExtendedLanguagesTokenSetProvider.ARGUMENT_LISTS);
    }

    @Override
    public void accept(@NotNull PsiElementVisitor visitor) {
        // Visitors for this language get the call-specific callback, and any other visitor gets
        // the generic element callback.
        if (visitor instanceof JSElementVisitor) {
            ((JSElementVisitor)visitor).visitJSCallExpression(this);
        }
        else {
            visitor.visitElement(this);
        }
    }

    @Override
    public JSExpression replace(JSExpression expression) {
        return JSChangeUtil.replaceExpression(this, expression);
    }

    @Override
    @NotNull
    public JSElementIndexingData calculateIndexingData() {
        // Starts empty and is returned even when no case below matches, so the result is never
        // null.
        JSElementIndexingDataImpl indexingData = new JSElementIndexingDataImpl();
        JSExpression methodExpression = getMethodExpression();

        if (methodExpression instanceof JSReferenceExpression) {
            JSReferenceExpression referenceExpression = (JSReferenceExpression)methodExpression;
            JSExpression qualifier = referenceExpression.getQualifier();
            String calledMethodName = referenceExpression.getReferenceName();
            // The nearest enclosing function, or null when the call is at top level.
            JSFunction scopeFunction = PsiTreeUtil.getParentOfType(this, JSFunction.class);
            // Starts as UNKNOWN and may be filled in by isExtendCall or
            // isExtendCallOutsideFunction, and then feeds every namespace built below.
            Ref<JSContext> extensionContext = Ref.create(JSContext.UNKNOWN);
            // Base types are recorded only inside a named function declaration, because a function
            // expression is excluded: for example, B.prototype.init = function() { A.call(this); }
            // records nothing.
            if ("call".equals(calledMethodName) && qualifier instanceof JSReferenceExpression &&
                scopeFunction != null && !(scopeFunction instanceof JSFunctionExpression)) {
                JSExpression[] arguments = getArguments();
                String scopeFunctionName = scopeFunction.getName();
                JSQualifiedName qualifiedName = JSSymbolUtil.getAccurateReferenceName((JSReferenceExpression)qualifier);

                // The first argument must be "this": "function B() { A.call(this); }" or
                // "A.call(this, x)" records A as a base type of B.
                if (arguments.length >= 1 &&
                    arguments[0] instanceof JSThisExpression &&
                    scopeFunctionName != null &&
                    qualifiedName != null) {
                    indexingData.addBaseType(scopeFunctionName, qualifiedName.getQualifiedName());
                }
            }
            else if (JSSymbolUtil.symbolSeemsToBeExtensionFunction(calledMethodName) &&
                     (JSSymbolUtil.isExtendCall(qualifier, calledMethodName, extensionContext) || qualifier == null && scopeFunction == null ||
                      JSSymbolUtil
                        .isExtendCallOutsideFunction(qualifier, calledMethodName, extensionContext) && scopeFunction == null)) {
                // The branch is reached when the name looks like an extension function and one of
                // three conditions holds: it is an extend call; it is unqualified at top level
                // (the && binds before the ||); or it is an extend call outside a function at top
                // level.
                JSExpression[] arguments = getArguments();
                // With at least two arguments, extend(A, B) gives nsRef A and baseNsRef B; with
                // fewer arguments both stay null.
                JSReferenceExpression nsRef = arguments.length >= 2 && arguments[0] instanceof JSReferenceExpression ? (JSReferenceExpression)arguments[0] : null;
                JSReferenceExpression baseNsRef =
                        arguments.length >= 2 && arguments[1] instanceof JSReferenceExpression ? (JSReferenceExpression)arguments[1]
                                : null;

                JSNamespace ns = null;
                // This case covers a second argument that is not a reference, such as extend(A,
                // {...}), where the name of the target has to come from the surrounding code.
                if (arguments.length >= 2 &&
                    arguments[0] instanceof JSReferenceExpression &&
                    !(arguments[1] instanceof JSReferenceExpression)
                ) {
                    PsiElement nodeParent = getParent();
                    if (nodeParent instanceof JSAssignmentExpression) {
                        // For X = extend(A, {...}), A becomes the base and X becomes the namespace
                        // that is extended.
                        JSDefinitionExpression leftExpr =
                                (JSDefinitionExpression)((JSAssignmentExpression)nodeParent).getLOperand();
                        JSExpression assignedTo = leftExpr.getExpression();
                        if (assignedTo instanceof JSReferenceExpression) {
                            // arguments[0] is assigned to same variable as extendCall returns
                            baseNsRef = nsRef;
                            nsRef = (JSReferenceExpression)assignedTo;
                        }
                    } else if (nodeParent instanceof JSVariable) {
                        // For var X = extend(A, {...}), A becomes the base and the namespace is
                        // built directly from the variable name X, so the lookup at the next step
                        // is skipped.
                        JSVariable parentVar = (JSVariable) nodeParent;
                        baseNsRef = nsRef;

                        String name = parentVar.getName();
                        // If the variable has no name, ns stays null.
                        if (name != null) {
                            ns = JSNamedTypeFactory.createNamespace(
                                    JSQualifiedNameImpl.create(name, null),
                                    extensionContext.get(), nodeParent, false
                            );
                        }
                    }
                }

                // The namespace is resolved from the reference only when the variable case has not
                // already built it.
                if (ns == null && nsRef != null) {
                    ns = JSStubIndexingUtils.getNamespaceFromReferenceExpression(nsRef, extensionContext.get());
                }
                // Data is recorded only when both sides are known, so extend(A) with a single
                // argument adds nothing.
                if (ns != null && baseNsRef != null) {
                    JSNamespace baseNs = JSStubIndexingUtils
                            .getNamespaceFromReferenceExpression(baseNsRef, extensionContext.get());
                    JSStubIndexingUtils.processExtendCall(ns, baseNs, indexingData);
                }
            }
        }

        // Every framework handler runs for every call, whichever branch above matched, and all of
        // them add to the same indexing data.
        for (FrameworkIndexingHandler handler : FrameworkIndexingHandler.getExtensions(this)) {
            handler.processCallExpression(this, indexingData);
        }
        return indexingData;
    }

    public static boolean shouldCreateStub(ASTNode node) {
        // Works on the raw node before any typed element exists. Parentheses around the callee are
        // unwrapped, so ((a.b))(x) is checked as a.b.
        ASTNode methodExpression = node.getFirstChildNode();

        while(methodExpression != null &&
              methodExpression.getElementType() == JSElementTypes.PARENTHESIZED_EXPRESSION) {
            methodExpression = JSParenthesizedExpressionImpl.getInnerExpression(
                methodExpression
            );
        }

        if (methodExpression != null && methodExpression.getElementType() == JSElementTypes.REFERENCE_EXPRESSION) {
            // The last child of a reference node holds the name, so A.call gives "call".
            ASTNode lastChildNode = methodExpression.getLastChildNode();
            if (lastChildNode != null) {
                String calledMethodName = lastChildNode.getText();
                if ("call".equals(calledMethodName) ||
                     JSSymbolUtil.symbolSeemsToBeExtensionFunction(calledMethodName)) {
                    // decided by name only; the precise checks happen during indexing
                    return true;
                }
            }
        } else if (methodExpression != null && JSElementTypes.FUNCTION_EXPRESSIONS.contains(methodExpression.getElementType())) {
            // A called function expression, such as (function(){})(), always gets a stub.
            return true;
        }

        // Otherwise a framework may still ask for a stub.
        for(FrameworkIndexingHandler handler : FrameworkIndexingHandler.getExtensions(node)) {
            if (handler.shouldCreateStubForCallExpression(node)) return true;
        }
        return false;
    }

    @Override
    public boolean isRequireCall() {
        // getGreenStub returns a stub only when one is already available. Without one, the value
        // is computed from the parsed tree.
        JSCallExpressionStub stub = getGreenStub();
        if (stub != null) return stub.isRequireCall();
        return CommonJSUtil.calculateIsRequireCall(this);
    }

    @Override
    public boolean isDefineCall() {
        JSCallExpressionStub stub = getGreenStub();
        if (stub != null) return stub.isDefineCall();
        return JSAmdPsiUtil.isDefineCall(this);
    }

    @Override
    @NotNull
    public List<JSType> getArgumentTypes(boolean analyzeArgumentTypes) {
        // Maps each argument expression to a type; the flag is passed through to decide whether
        // the argument types are analysed.
        return JSPsiBasedTypeOfType.mapAsArguments(getArguments(), analyzeArgumentTypes);
    }
}
