/*
 * Models a JavaScript expression that defines a name, typically the target of an assignment such
 * as `a.b = value`, and answers every query either from its stub or, when no stub is loaded, from
 * the syntax tree. Name, type, initializer and icon queries read the target expression and the
 * enclosing assignment. Namespace, context, declaration and export-related queries first consult
 * the green stub and otherwise fall back to one namespace object. That object is built by
 * calculateSymbolNamespace and cached per element until the containing file changes. The name is
 * memoized separately in a field that clearCaches resets.
 */
package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSExtendedLanguagesTokenSetProvider;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.dialects.JSLanguageFeature;
import com.intellij.lang.javascript.documentation.JSDocumentationUtils;
import com.intellij.lang.javascript.index.FrameworkIndexingHandler;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSBinaryExpression;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionItem;
import com.intellij.lang.javascript.psi.JSIndexedPropertyAccessExpression;
import com.intellij.lang.javascript.psi.JSIndexingDataHolder;
import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.impl.JSClassBase;
import com.intellij.lang.javascript.psi.ecmal4.impl.JSIconProvider;
import com.intellij.lang.javascript.psi.jsdoc.JSDocComment;
import com.intellij.lang.javascript.psi.resolve.JavaScriptTypeHelper;
import com.intellij.lang.javascript.psi.stubs.JSBaseTypesIndex;
import com.intellij.lang.javascript.psi.stubs.JSDefinitionExpressionStub;
import com.intellij.lang.javascript.psi.stubs.JSElementIndexingData;
import com.intellij.lang.javascript.psi.stubs.impl.JSElementIndexingDataImpl;
import com.intellij.lang.javascript.psi.stubs.impl.StubTreeUtil;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.util.JSTreeUtil;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.StubBasedPsiElement;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.ParameterizedCachedValue;
import com.intellij.psi.util.ParameterizedCachedValueProvider;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.PlatformIcons;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSDefinitionExpressionImpl extends JSQualifiedNamedElementBaseImpl<JSDefinitionExpressionStub> implements JSDefinitionExpression, JSCachingTypeOwner, StubBasedPsiElement<JSDefinitionExpressionStub>, JSIndexingDataHolder {

    /**
     * Sentinel stored in myName to mean "computed, but there is no name", distinct from null
     * meaning "not computed yet"; it is compared by reference, so only this exact constant counts
     * as the sentinel.
     */
    private static final String NULL_NAME = "^null";
    /**
     * Lazily filled name cache used only on the tree path; holds either a real name or NULL_NAME,
     * and clearCaches resets it to null.
     */
    private String myName;

    public JSDefinitionExpressionImpl(ASTNode node) {
        super(node);
    }

    public JSDefinitionExpressionImpl(@NotNull final JSDefinitionExpressionStub stub) {
        super(stub, JSStubElementTypes.DEFINITION_EXPRESSION);
    }

    @Override
    @Nullable
    public JSExpression getExpression() {
        // Takes the first child whose element type is in the EXPRESSIONS set, i.e. the assignment
        // target such as `a.b` or `a["b"]`; returns null if the node has no such child.
        final ASTNode node = getExpressionNode(getNode());
        return node != null ? (JSExpression)node.getPsi() : null;
    }

    @Nullable
    public static ASTNode getExpressionNode(@NotNull final ASTNode node) {
        return node.findChildByType(JSExtendedLanguagesTokenSetProvider.EXPRESSIONS);
    }

    @Override
    @Nullable
    public JSExpression getInitializer() {
        return JSPsiImplUtils.getRightmostOperand(this);
    }

    @Override
    public boolean hasInitializer() {
        return getInitializer() != null;
    }

    @Override
    public JSExpression getInitializerOrStub() {
        final JSDefinitionExpressionStub defExpressionStub = getStub();

        // Without a stub the tree is available, so the normal tree-based lookup is used.
        if (defExpressionStub == null) return getInitializer();

        // Stubs built without the initializer cannot answer, and null here means "unknown from
        // stubs", not "no initializer".
        if (!defExpressionStub.keepsInitializerStub()) return null;

        // Walks sibling expression stubs to skip chained assignments: for `a = b = f()` the
        // sibling of a's stub is the stub of `b = f()`, whose first child is b's definition, whose
        // next expression sibling is `f()`, which is returned.
        StubElement siblingStub = StubTreeUtil.getNextSibling(defExpressionStub,
                                                              JSExtendedLanguagesTokenSetProvider.EXPRESSIONS);

        while (siblingStub != null) {
            final IStubElementType elementType = siblingStub.getStubType();

            // The first non-assignment sibling is the real value; any assignment in between is a
            // further link in a chain.
            if (elementType != JSStubElementTypes.ASSIGNMENT_EXPRESSION) {
                return (JSExpression)siblingStub.getPsi();
            }

            // Assumes an assignment stub's first child stub is the nested definition; an
            // assignment stub with no children would throw here.
            siblingStub = StubTreeUtil.getNextSibling((StubElement)siblingStub.getChildrenStubs().get(0),
                                                      JSExtendedLanguagesTokenSetProvider.EXPRESSIONS);
        }

        return null;
    }

    @Override
    @Nullable
    public String getInitializerReference() {
        // Uses the green stub so the AST is not loaded. On the tree path only a bare right-hand
        // reference qualifies: `x = y` yields "y", while `x = a.y` or `x = f()` yield null.
        JSDefinitionExpressionStub defExpressionStub = getGreenStub();
        if (defExpressionStub != null) return defExpressionStub.getInitializerReference();
        PsiElement parent = getParent();
        if (parent instanceof JSAssignmentExpression) {
            JSExpression rOperand = ((JSAssignmentExpression)parent).getROperand();
            if (rOperand instanceof JSReferenceExpression && ((JSReferenceExpression)rOperand).getQualifier() == null) {
                return ((JSReferenceExpression)rOperand).getReferencedName();
            }
        }
        return null;
    }

    @Override
    @Nullable
    public JSType calculateType() {
      JSExpression expression = getExpression();
      // Flags assignments whose target is an explicit export reference; these are typed even
      // outside plain JavaScript and keep their strict flag below.
      final boolean isExportsAssignment = expression instanceof JSReferenceExpression && JSSymbolUtil.isExplicitExportReference((JSReferenceExpression)expression);

      // Dialects other than plain JavaScript get no type here unless this is an exports
      // assignment.
      if (!DialectDetector.isJavaScript(this) && !isExportsAssignment) {
        return null;
      }

      final JSExpression initializer = getInitializerOrStub();
      // Definitions whose value is a function or function-like item get no type from this method.
      if (initializer instanceof JSFunctionItem) return null;

      // A JSDoc type takes precedence; inference from the right operand happens only when the
      // comment gives none.
      JSType indexedType = doGetTypeFromComment();
      PsiElement parent = getParent();
      if (indexedType == null && parent instanceof JSAssignmentExpression) {
          JSExpression value = ((JSAssignmentExpression)parent).getROperand();
          if (value != null) {
            // For an exports assignment aliasing a reference, registered framework handlers are
            // asked in order, and the first non-null type wins.
            if (isExportsAssignment) {
              final JSExpression aliasedReference = getInitializer();
              if (aliasedReference instanceof  JSReferenceExpression) {
                final JSQualifiedName exportsAliasName = JSSymbolUtil.getAccurateReferenceName((JSReferenceExpression)aliasedReference);
                if (exportsAliasName != null) {
                  JSTypeSource source = JSTypeSourceFactory.createTypeSource(this, true);
                  for (FrameworkIndexingHandler indexer : FrameworkIndexingHandler.getIndexingHandlers()) {
                    JSType providedType = indexer.getExportsInnerAliasType(exportsAliasName, source);
                    if (providedType != null) {
                      indexedType = providedType;
                      break;
                    }
                  }
                }
              }
            }

            if (indexedType == null) {
              // Falls back to the general indexing type of the assigned value, which also covers
              // exports assignments that no handler recognized.
              indexedType = JavaScriptTypeHelper.getInstance().getTypeForIndexing(value, this);
            }
            //ignore strict mode inside file
            indexedType = indexedType != null && !isExportsAssignment ? JSTypeUtils.copyWithStrict(indexedType, false) : indexedType;
          }
      }

      return indexedType;
    }

    @Override
    public JSType getTypeFromComment() {
      final JSExpression initializer = getInitializerOrStub();
      if (initializer instanceof JSFunctionItem) return null;
      return doGetTypeFromComment();
    }

    private JSType doGetTypeFromComment() {
      final PsiComment comment = JSDocumentationUtils.findDocComment(this);
      if (comment instanceof JSDocComment) {
          String typeString = ((JSDocComment)comment).getType();
          if (typeString != null) {
              return JSTypeUtils.createType(typeString, JSTypeSourceFactory.createTypeSource(comment, true));
          }
      }
      else {
          final PsiComment scopeComment = JSDocumentationUtils.findScopeComment(this);
          if (scopeComment instanceof JSDocComment) {
              final Map<JSQualifiedName, String> properties = ((JSDocComment)scopeComment).getProperties();
              final String name = getName();
              if (properties != null && name != null) {
                  // Properties are keyed by qualified name, so the simple name is wrapped as a
                  // single-segment qualified name with no parent.
                  final String typeString = properties.get(JSQualifiedNameImpl.create(name, null));
                  if (typeString != null) {
                      return JSTypeUtils.createType(typeString, JSTypeSourceFactory.createTypeSource(scopeComment, true));
                  }
              }
          }
      }
      return null;
    }

    @Override
    public void clearCaches() {
        myName = null;
    }

    @Override
    public String getName() {
        // The stub already holds the final name, so no caching or private-field check is applied
        // on that path.
        final JSDefinitionExpressionStub stub = getGreenStub();
        if (stub != null) return stub.getName();

        String name = myName;

        // The name is derived once: from the reference name, or from a computable property key for
        // indexed access like `a["b"]`.
        if (name == null) {
            final JSExpression expression = getExpression();

            if (expression instanceof JSReferenceExpression) {
                name = ((JSReferenceExpression) expression).getReferenceName();
            }
            else if (expression instanceof JSIndexedPropertyAccessExpression) {
                name = JSSymbolUtil.getIndexedPropertyName((JSIndexedPropertyAccessExpression) expression);
            }

            // Caching the sentinel prevents recomputing an expression that has no name on every
            // call.
            if (name == null) name = NULL_NAME;
            myName  = name;
        }

        // Applied on every call and not cached: where private `#field` syntax is supported and the
        // target is a private-field access, the definition reports no name.
        if (name != NULL_NAME && DialectDetector.hasFeature(this, JSLanguageFeature.PRIVATE_SHARP_SYNTAX) && JSUtils.isPrivateFieldSharpAccessContext(getExpression())) {
          name = NULL_NAME;
        }

        return name!=NULL_NAME ? name : null;
    }

    @Override
    public PsiElement setName(@NotNull final String name) throws IncorrectOperationException {
        // Renaming works only through a reference-expression target; indexed targets and other
        // expressions return null and are left unchanged.
        final JSExpression expression = getExpression();
        if (expression instanceof JSReferenceExpressionImpl) {
            return ((JSReferenceExpressionImpl) expression).handleElementRenameInternal(name);
        }
        return null;
    }

    @Override
    public void accept(@NotNull final PsiElementVisitor visitor) {
        if (visitor instanceof JSElementVisitor) {
            ((JSElementVisitor)visitor).visitJSDefinitionExpression(this);
        }
        else visitor.visitElement(this);
    }

    @Override
    public Icon getIcon(final int flags) {
        // The icon depends on the value. A call whose indexing data carries base types is shown as
        // a class. Functions and classes supply their own base icon, and anything else is shown as
        // a field before flags are applied.
        final JSExpression initializer = getInitializerOrStub();

        if (initializer instanceof JSCallExpression) {
            JSElementIndexingData indexingData = ((JSCallExpression)initializer).getIndexingData();
            final Collection<Pair<String, String>> baseTypes = indexingData != null ? indexingData.getBaseTypes() : null;
            if (baseTypes != null) {
                return JSIconProvider.getForLanguage(this).getClassIcon();
            }
        }
        Icon baseIcon = initializer instanceof JSFunction ? JSFunctionImpl.getFunctionBaseIcon((JSFunction)initializer) :
                        initializer instanceof JSClassBase ? initializer.getIcon(flags) :
                        PlatformIcons.FIELD_ICON;

        return getIcon(this,baseIcon,flags);
    }

    @Override
    public void delete() throws IncorrectOperationException {
        // Deletes as little as keeps the code valid. A standalone statement `a = 1;` is removed
        // whole, and an assignment under another statement kind is removed alone. Inside a binary
        // expression, the binary's right operand is replaced by the assigned value. Inside a
        // variable, `var v = a = 1` becomes `var v = 1`.
        PsiElement parent = getParent();
        if (parent instanceof JSAssignmentExpression) {
            PsiElement exprParent = parent.getParent();
            if (exprParent instanceof JSStatement) {
                if (exprParent instanceof JSExpressionStatement) {
                    exprParent.delete();
                } else {
                    parent.delete();
                }
            } else if (exprParent instanceof JSBinaryExpression) {
                ((JSBinaryExpression)exprParent).getROperand().replace(((JSAssignmentExpression)parent).getROperand());
            } else if (exprParent instanceof JSVariable) {
                // Assumes the variable has an initializer; a null initializer here would throw.
                final JSExpression initializerExpression = ((JSVariable)exprParent).getInitializer();
                initializerExpression.replace(((JSAssignmentExpression)parent).getROperand());
            } else {
                super.delete();
            }
        } else {
            super.delete();
        }
    }

    @Override
    @Nullable
    public ASTNode findNameIdentifier() {
        // Derives the AST node from getNameIdentifier, so it is null whenever that is null.
        final PsiElement id = getNameIdentifier();
        return id != null ? id.getNode() : null;
    }

    @Override
    public PsiElement getNameIdentifier() {
        // Only reference targets have a name element; indexed accesses like `a["b"]` report none.
        final JSExpression expression = getExpression();

        return expression instanceof JSReferenceExpression
                ? ((JSReferenceExpression)expression).getReferenceNameElement()
                : null;
    }

    @Override
    public JSExpression replace(JSExpression expression) {
        return JSChangeUtil.replaceExpression(this, expression);
    }

    @Override
    @Nullable
    public JSQualifiedName getNamespace() {
        // A local namespace is reported as null, so callers see no namespace for definitions that
        // resolve to local scope.
        final JSDefinitionExpressionStub stub = getGreenStub();
        if (stub != null) return stub.getNamespace();

        final JSNamespace namespace = getSymbolNamespace();

        return namespace.isLocal() ? null : namespace.getQualifiedName();
    }

    @NotNull
    private JSNamespace getSymbolNamespace() {

        // Shares one cached namespace per element; the provider below ties it to the containing
        // file, so any edit to that file forces recalculation.
        return CachedValuesManager.getManager(getProject()).getParameterizedCachedValue(this, SYMBOL_NAMESPACE_PROVIDER_KEY, SYMBOL_NAMESPACE_PROVIDER, false, this);
    }

    @NotNull
    public JSNamespace calculateSymbolNamespace(@Nullable Set<PsiElement> parentResolveProcess) {

        boolean declaration = true;
        JSQualifiedName namespaceName = null;
        boolean namespaceExplicitlyDeclared = false;
        JSContext context = JSContext.UNKNOWN;
        boolean local = false;

        final JSDefinitionExpressionStub stub = getGreenStub();

        if (stub != null) {
            namespaceName = stub.getNamespace();
            namespaceExplicitlyDeclared = stub.isNamespaceExplicitlyDeclared();
            context = stub.getJSContext();
            declaration = stub.isDeclaration();
        }
        else {
            final JSExpression reference = getExpression();
            // The qualifier is `a` in `a.b` or in `a["b"]`; an unqualified `b` leaves it null.
            final JSExpression qualifier = reference instanceof JSReferenceExpression
                    ? ((JSReferenceExpression)reference).getQualifier()
                    : reference instanceof JSIndexedPropertyAccessExpression
                    ? ((JSIndexedPropertyAccessExpression)reference).getQualifier() : null;
            final PsiComment comment = JSDocumentationUtils.findDocComment(this);

            if (comment instanceof JSDocComment) {
                namespaceExplicitlyDeclared = ((JSDocComment)comment).isNamespaceExplicitlyDeclared();
                // A doc-comment namespace is used when it is declared explicitly, or when the
                // target is unqualified and the comment is the only source.
                if (namespaceExplicitlyDeclared || qualifier == null) {
                    namespaceName = ((JSDocComment)comment).getNamespace();
                }
            }

            if (!namespaceExplicitlyDeclared && qualifier != null) {

                // An explicitly declared doc namespace wins. Otherwise the qualifier is evaluated,
                // and its namespace supplies the name, strictness, context, declaration flag and
                // locality.
                final JSNamespace qualifierNamespace = JSSymbolUtil.evaluateNamespaceLocally(qualifier, parentResolveProcess);
                if (qualifierNamespace != null) {
                    namespaceName = qualifierNamespace.getQualifiedName();
                    namespaceExplicitlyDeclared = qualifierNamespace.isSourceStrict();
                    context = qualifierNamespace.getJSContext();
                    declaration = qualifierNamespace.isDeclaration();
                    local = qualifierNamespace.isLocal();
                }
                else {
                    // If the qualifier cannot be evaluated, its referenced name is used as is. A
                    // single-segment name with no parent counts as local, so a qualifier `foo`
                    // gives local while `a.b` does not.
                    namespaceName = JSSymbolUtil.getReferencedNamespace(qualifier);
                    namespaceExplicitlyDeclared = false;
                    local = namespaceName != null && namespaceName.getParent() == null;
                }

                // Explicit export targets are always treated as local, regardless of the branch
                // above.
                if (reference instanceof JSReferenceExpression && JSSymbolUtil.isExplicitExportReference((JSReferenceExpression)reference)) {
                  local = true;
                }
            } else if (!namespaceExplicitlyDeclared) {
                // An unqualified definition counts as explicit unless it sits inside a `with`
                // statement. It is local when its name is already defined in an enclosing scope.
                namespaceExplicitlyDeclared = !JSTreeUtil.withinWithStatement(getNode());

                final String name = getName();
                if (name != null) {
                    local = JSTreeUtil.definedInScopeAndUp(name, getNode());
                }
            }

            if (context == JSContext.UNKNOWN) {
                // The context is filled from the surrounding code only when neither the stub nor
                // the qualifier supplied one.
                context = JSSymbolUtil.getContext(this, true);
            }
        }

        return JSNamedTypeFactory.createNamespace(namespaceName, context, this, namespaceExplicitlyDeclared, declaration, local);
    }

    @Override
    public boolean isNamespaceExplicitlyDeclared() {
        // Stub first, then the cached namespace; the same pattern follows for namespace, context
        // and declaration.
        final JSDefinitionExpressionStub stub = getGreenStub();
        if (stub != null) {
            return stub.isNamespaceExplicitlyDeclared();
        }
        else {
            return getSymbolNamespace().isExplicitlyDeclared();
        }
    }

    @Override
    @NotNull
    public JSNamespace getJSNamespace() {

        final JSDefinitionExpressionStub stub = getGreenStub();
        if (stub != null) {
            return stub.getJSNamespace();
        }
        else {
            return getSymbolNamespace();
        }
    }

    @Override
    @NotNull
    public JSContext getJSContext() {

        final JSDefinitionExpressionStub stub = getGreenStub();
        if (stub != null) {
            return stub.getJSContext();
        }
        else {

            return getSymbolNamespace().getJSContext();
        }
    }

    @Override
    public boolean isExported() {
        // Definition expressions never report themselves as exported, with or without a default
        // export.
        return false;
    }

    @Override
    public boolean isExportedWithDefault() {
        return false;
    }

    @Override
    public boolean isDeclaration() {
        final JSDefinitionExpressionStub stub = getGreenStub();
        if (stub != null) {
            return stub.isDeclaration();
        }
        else {
            return getSymbolNamespace().isDeclaration();
        }
    }

    @Override
    public String getQualifiedName() {
        return JSPsiImplUtils.buildQualifiedNameFromNamespaceAndName(this);
    }

    @Override
    @NotNull
    public JSAttributeList.AccessType getAccessType() {
        final JSDefinitionExpressionStub stub = getGreenStub();
        if (stub != null) {
            return stub.getAccessType();
        }
        else {
            return JSPsiImplUtils.getAccessType(this);
        }
    }

    @Override
    @Nullable
    public JSElementIndexingData calculateIndexingData() {
        JSElementIndexingData indexingData = null;
        final String name = getName();
        // For `X.prototype = Y`, the namespace of `Y` is evaluated, and if it resolves, a
        // base-type record is built for this definition.
        if ("prototype".equals(name)) {
            PsiElement parent = getParent();
            if (parent instanceof JSAssignmentExpression) {
                JSExpression rOperand = ((JSAssignmentExpression)parent).getROperand();
                JSNamespace rOpNamespace = JSSymbolUtil.evaluateNamespaceLocally(rOperand);
                if (rOpNamespace != null) {
                    indexingData = createBaseTypeIndexingData(rOpNamespace);
                }
            }
        }

        final PsiComment docComment = JSDocumentationUtils.findDocComment(this);
        // JSDoc class or interface tags are recorded as flags, creating the indexing data object
        // when the prototype step produced none.
        if (docComment instanceof JSDocComment && (((JSDocComment)docComment).isClassExplicitly() || ((JSDocComment)docComment).hasInterfaceTag())) {
            if (indexingData == null) indexingData = new JSElementIndexingDataImpl();
            if (((JSDocComment)docComment).isClassExplicitly()) indexingData.setIsClassExplicitly();
            if (((JSDocComment)docComment).hasInterfaceTag()) indexingData.setIsInterfaceExplicitly();
        }
        return indexingData;
    }

    @Override
    public JSElementIndexingData getIndexingData() {
        // Delegates retrieval to the shared helper; calculateIndexingData above supplies the
        // computed content.
        return JSImplicitElementProviderImpl.getIndexingData(this);
    }

    @Nullable
    private JSElementIndexingData createBaseTypeIndexingData(@Nullable final JSNamespace rOpNamespace) {
        final JSQualifiedName namespace = getNamespace();
        // A base type is recorded only outside instance context and when both this definition's
        // namespace and the right operand's namespace are known. The namespace's qualified name is
        // paired with the hierarchy text of the right operand's namespace.
        if (getJSContext() != JSContext.INSTANCE &&
                  namespace != null &&
                  rOpNamespace != null
                ) {
            JSElementIndexingData indexingData = new JSElementIndexingDataImpl();
            String objectName = JSBaseTypesIndex.getTextForProcessingHierarchy(rOpNamespace);
            indexingData.addBaseType(namespace.getQualifiedName(), objectName);
            return indexingData;
        }
        return null;
    }

    /**
     * Key under which the per-element parameterized cached namespace is stored.
     */
    private static final Key<ParameterizedCachedValue<JSNamespace, JSDefinitionExpressionImpl>>  SYMBOL_NAMESPACE_PROVIDER_KEY
            = new Key<ParameterizedCachedValue<JSNamespace, JSDefinitionExpressionImpl>>("js.definition.expression.symbol.namespace");

    private static final ParameterizedCachedValueProvider<JSNamespace, JSDefinitionExpressionImpl>  SYMBOL_NAMESPACE_PROVIDER
            = new ParameterizedCachedValueProvider<JSNamespace, JSDefinitionExpressionImpl>() {

        @Override
        public CachedValueProvider.Result<JSNamespace> compute(JSDefinitionExpressionImpl param) {
            return createSymbolNamespaceValue(param);
        }
    };

    private static CachedValueProvider.Result createSymbolNamespaceValue(JSDefinitionExpressionImpl param) {

        // Passes null so the calculation starts with no set of elements already in progress.
        final JSNamespace namespace = param.calculateSymbolNamespace(null);

        // Declares the containing file as the only dependency, so the cached namespace is dropped
        // whenever that file is modified.
        return CachedValueProvider.Result.create(namespace, param.getContainingFile());
    }
}
