/*
 * Implements a property of a JavaScript object literal as a stub-based PSI element, answering
 * questions about its name, namespace, access type, initializer and type. Most getters read the
 * green stub when one exists, so the AST is not loaded, and otherwise fall back to the syntax tree
 * or to JSPropertyCachedData. That cached data is computed once per property modification from its
 * doc comment, from framework handlers, or from the enclosing object literal. Indexing data is
 * built in two stages: handlers registered for the property's name run first, then every framework
 * handler runs in turn. Type calculation prefers JSDoc, then the dialect's type helper, and then
 * decides whether the type stays strict based on how the property is exported.
 */
package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.psi.JSExportAssignment;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSExtendedLanguagesTokenSetProvider;
import com.intellij.lang.javascript.JSKeywordSets;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.documentation.JSDocumentationUtils;
import com.intellij.lang.javascript.frameworks.commonjs.CommonJSUtil;
import com.intellij.lang.javascript.index.FrameworkIndexingHandler;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSIndexingDataHolder;
import com.intellij.lang.javascript.psi.JSInitializerOwner;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSThisExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.jsdoc.JSDocComment;
import com.intellij.lang.javascript.psi.resolve.JSTypeHelper;
import com.intellij.lang.javascript.psi.stubs.JSElementIndexingData;
import com.intellij.lang.javascript.psi.stubs.JSPropertyStub;
import com.intellij.lang.javascript.psi.stubs.impl.JSElementIndexingDataImpl;
import com.intellij.lang.javascript.psi.stubs.impl.StubTreeUtil;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSCompositeTypeImpl;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.evaluable.JSRequireCallExpressionType;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiPolyVariantReference;
import com.intellij.psi.PsiReference;
import com.intellij.psi.ResolveState;
import com.intellij.psi.StubBasedPsiElement;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.ObjectUtils;
import com.intellij.util.PlatformIcons;
import com.intellij.util.SmartList;

import gnu.trove.THashMap;

import java.util.Collection;
import java.util.Map;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Both the stub-backed and AST-backed constructors exist because the same element is created by
 * the parser and when loaded from the stub index.
 */
public class JSPropertyImpl extends JSQualifiedNamedElementBaseImpl<JSPropertyStub> implements JSProperty, JSInitializerOwner,
                                                                                               JSCachingTypeOwner,
                                                                                               StubBasedPsiElement<JSPropertyStub>,
                                                                                               JSIndexingDataHolder {
  /**
   * Initializer element types that have their own stubs, so getInitializerOrStub can find them
   * among stub children without parsing: function expressions, object literals and literals.
   */
  private static final TokenSet STUB_SAFE_PROPERTY_INITIALIZERS = TokenSet.orSet(JSElementTypes.FUNCTION_EXPRESSIONS, TokenSet.create(
    JSStubElementTypes.OBJECT_LITERAL_EXPRESSION, JSStubElementTypes.LITERAL_EXPRESSION));

  public JSPropertyImpl(final ASTNode node) {
    super(node);
  }

  /**
   * Stub-based creation with the plain property element type; subclasses pass their own type
   * through the protected constructor below.
   */
  public JSPropertyImpl(JSPropertyStub stub) {
    this(stub, JSStubElementTypes.PROPERTY);
  }

  protected JSPropertyImpl(JSPropertyStub stub, IStubElementType nodeType) {
    super(stub, nodeType);
  }

  @Override
  public PsiReference getReference() {
    // The only reference a property exposes is the one on its name, so a property without a name
    // has no reference.
    return getPropertyNameReference();
  }

  @Override
  @NotNull
  public PsiReference[] getReferences() {
    final PsiReference reference = getReference();
    // At most one reference is ever returned, wrapped in an array or replaced by the shared empty
    // array.
    return reference != null? new PsiReference[]{reference}:PsiReference.EMPTY_ARRAY;
  }

  @Override
  @Nullable
  public PsiPolyVariantReference getPropertyNameReference() {
    // Cached on this property and invalidated when it changes; when the name is null the cache
    // holds null and no reference object is created.
    return CachedValuesManager.getCachedValue(this, () -> {
      final String name = getName();
      return CachedValueProvider.Result.create(name != null? new JSPropertyNameReference(this, name) : null, this);
    });
  }

  @Override
  public String getName() {
    // The green stub is read first so that asking for a name does not force the file to be parsed.
    final JSPropertyStub stub = getGreenStub();

    if (stub != null) {
      return stub.getName();
    }

    // Without a stub the name comes from the name token found by findNameIdentifier, which also
    // covers get/set accessor shorthand.
    final ASTNode nameIdentifier = findNameIdentifier();
    if (nameIdentifier != null) {
      return JSPsiImplUtils.getNameFromIdentifier(nameIdentifier);
    }
    return null;
  }

  @Override
  public String getQualifiedName() {
    return JSPsiImplUtils.buildQualifiedNameFromNamespaceAndName(this);
  }

  @Override
  @NotNull
  public JSNamespace getJSNamespace() {
    final JSPropertyStub stub = getGreenStub();

    if (stub != null) {
      return stub.getJSNamespace();
    }

    // Same stub-first pattern as getName; on the AST path the namespace comes from the cached data
    // computed by calculateCachedData.
    return getCachedData().mySymbolNamespace;
  }

  @Override
  @Nullable
  public JSQualifiedName getNamespace() {
    final JSPropertyStub stub = getGreenStub();

    if (stub != null) {
      return stub.getNamespace();
    }

    final JSNamespace value = getCachedData().mySymbolNamespace;
    // A local namespace has no qualified name for callers, so it is reported as null.
    return value.isLocal() ? null : value.getQualifiedName();
  }

  @Override
  public boolean isNamespaceExplicitlyDeclared() {
    final JSPropertyStub stub = getGreenStub();

    if (stub != null) {
      return stub.isNamespaceExplicitlyDeclared();
    }

    return getCachedData().mySymbolNamespace.isExplicitlyDeclared();
  }

  private JSPropertyCachedData getCachedData() {
    return getCachedData(this);
  }

  /**
   * Public and static so that code holding any JSProperty can share this cache; the value is keyed
   * on and depends on the property itself.
   */
  public static JSPropertyCachedData getCachedData(@NotNull final JSProperty property) {
    return CachedValuesManager.getCachedValue(property, () -> {
      JSPropertyCachedData cachedData = calculateCachedData(property);
      return CachedValueProvider.Result.create(cachedData, property);
    });
  }

  @NotNull
  private static JSPropertyCachedData calculateCachedData(@NotNull JSProperty property) {
    // Default used when there is no doc comment or it names no access level.
    JSAttributeList.AccessType accessType = JSAttributeList.AccessType.PACKAGE_LOCAL;
    final JSDocComment docComment = JSDocumentationUtils.findOwnDocComment(property);
    JSNamespace namespace = null;

    if (docComment != null) {
      final JSQualifiedName docNamespace = docComment.getNamespace();
      final boolean fromDoc = docComment.isNamespaceExplicitlyDeclared();
      final JSContext context = docComment.getJSContext();

      // A doc-derived namespace is created only when the doc comment declares one explicitly or
      // yields a qualified name; otherwise the literal-based lookup below may still supply one.
      if (fromDoc || docNamespace != null) {
        namespace = JSNamedTypeFactory.createNamespace(docNamespace, context, property, fromDoc);
      }

      final JSAttributeList.AccessType specifiedAccessType = docComment.getAccessType();

      if (specifiedAccessType != null) {
        accessType = specifiedAccessType;
      }
    }

    final PsiElement parent = property.getParent();

    // Only a property sitting directly inside an object literal can take its namespace from the
    // literal, and only when the doc comment gave none.
    if (namespace == null && parent instanceof JSObjectLiteralExpression) {
      final JSObjectLiteralExpression objectLiteralExpression = (JSObjectLiteralExpression)parent;
      final JSQualifiedName fileNamespace = findNamespaceFromSpecialProperties(objectLiteralExpression);

      // A framework-supplied namespace is marked as explicitly declared, with an unknown context;
      // otherwise the namespace is inferred from where the literal itself is stored.
      if (fileNamespace != null) {
        namespace = JSNamedTypeFactory.createNamespace(fileNamespace, JSContext.UNKNOWN, property, true);
      } else {
        namespace = JSSymbolUtil.findNamespace(objectLiteralExpression);
      }
    }

    // Final fallback so the cached namespace is never null, which getJSNamespace's @NotNull
    // contract depends on.
    if (namespace == null) {
      namespace = JSAnyType.get(property, false);
    }

    return new JSPropertyCachedData(
      namespace,
      accessType
    );
  }

  @Nullable
  public static JSQualifiedName findNamespaceFromSpecialProperties(JSObjectLiteralExpression objectLiteralExpression) {
    // Handlers are asked in extension order and the first non-null answer wins, so later handlers
    // are never consulted once one resolves.
    for (final FrameworkIndexingHandler handler : FrameworkIndexingHandler.getExtensions(objectLiteralExpression)) {
      final String fileNamespace = handler.resolveContextFromProperty(objectLiteralExpression, true);

      if (fileNamespace != null) {
        return JSQualifiedNameImpl.fromQualifiedName(fileNamespace);
      }
    }
    return null;
  }

  @Override
  public ASTNode findNameIdentifier() {
    return findNameIdentifier(getNode());
  }

  /**
   * COLON is in the search set so the child scan stops at the colon: if a colon is met before any
   * name token, the final check returns null instead of a token further along.
   */
  private static final TokenSet PROPERTY_NAME_SEARCH_SET = TokenSet.orSet(JSKeywordSets.PROPERTY_NAMES, TokenSet.create(JSTokenTypes.COLON));

  public static ASTNode findNameIdentifier(ASTNode myNode) {
    // Scans direct children for the first name token or colon, e.g. `foo: 1` yields the `foo`
    // token.
    ASTNode treeElement = myNode.findChildByType(PROPERTY_NAME_SEARCH_SET);

    // With no name token or colon the property is a method or accessor shorthand, whose name lives
    // inside the function expression child.
    if (treeElement == null) {
      final ASTNode functionExpression = myNode.findChildByType(JSElementTypes.FUNCTION_EXPRESSIONS);
      if (functionExpression != null) {
        // may have id child in case of get/set properties
        ASTNode id = functionExpression.findChildByType(JSKeywordSets.IDENTIFIER_NAMES);
            // For `get foo() {}` the first identifier-like child is the `get` keyword, so the
            // search resumes after it and finds `foo`; when the keyword has no following sibling
            // it is itself the name, as in a method named `get`.
            return isGetIdentifier(id) || isSetIdentifier(id) ?
                   (id.getTreeNext()!=null
                     ? functionExpression.findChildByType(JSKeywordSets.IDENTIFIER_NAMES, id.getTreeNext())
                     : id
                   ) : id ;
          }
    }
    // Rejects the colon case: a colon match means no name token preceded it.
    return treeElement != null && JSKeywordSets.PROPERTY_NAMES.contains(treeElement.getElementType()) ? treeElement:null;
  }

  @Override
  public boolean isGetProperty() {
    // Getter status is delegated to the function initializer; a non-function initializer is never
    // a getter.
    final JSFunctionExpression functionExpression = tryGetFunctionInitializer();
    return functionExpression != null && functionExpression.isGetProperty();
  }

  @Nullable
  static ASTNode findAccessNodeAsIdentifier(final IElementType accessorKeywordElementType, final ASTNode child) {
    final ASTNode identifier = child.findChildByType(JSTokenTypes.IDENTIFIER);
    if(identifier != null) {
      return accessorKeywordElementType == JSTokenTypes.GET_KEYWORD && isGetIdentifier(identifier) ||
             accessorKeywordElementType == JSTokenTypes.SET_KEYWORD && isSetIdentifier(identifier)
             ? identifier : null ;
    }
    return null;
  }

  private static boolean isGetIdentifier(ASTNode identifier) {
    // Null-tolerant so results of findChildByType can be passed in directly.
    return identifier != null && identifier.getElementType() == JSTokenTypes.GET_KEYWORD;
  }

  private static boolean isSetIdentifier(ASTNode identifier) {
    return identifier != null && identifier.getElementType() == JSTokenTypes.SET_KEYWORD;
  }

  @Override
  public boolean isSetProperty() {
    final JSFunctionExpression functionExpression = tryGetFunctionInitializer();
    return functionExpression != null && functionExpression.isSetProperty();
  }

  @Override
  public PsiElement setName(@NotNull final String name) throws IncorrectOperationException {
    final ASTNode oldNameIdentifier = findNameIdentifier();
    // Renaming assumes a name token exists; the new token is placed into the name's own parent,
    // which for accessors is the function expression rather than this node.
    assert oldNameIdentifier != null;
    // The replacement is built with the old token as context so it is shaped like the original
    // name token.
    final ASTNode newNameElement = JSChangeUtil.createPropertyNameWithContext(name, oldNameIdentifier);
    oldNameIdentifier.getTreeParent().replaceChild(oldNameIdentifier, newNameElement);
    return this;
  }

  @Override
  public JSExpression getValue() {
    // The value is the first direct child whose type is an expression; tryGetFunctionInitializer
    // relies on this returning a function expression child when there is one.
    ASTNode child = getNode().findChildByType(JSExtendedLanguagesTokenSetProvider.EXPRESSIONS);
    return child != null ? (JSExpression)child.getPsi() : null;
  }

  @Override
  @Nullable
  public JSExpression getInitializer() {
    // Initializer and value are the same child here.
    return getValue();
  }

  @Override
  public boolean hasInitializer() {
    return getInitializer() != null;
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    // JavaScript-aware visitors get the typed callback; any other visitor sees a generic element.
    if(visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitJSProperty(this);
    } else {
      visitor.visitElement(this);
    }
  }

  @Override
  public boolean processDeclarations(@NotNull PsiScopeProcessor processor, @NotNull ResolveState state, PsiElement lastParent,
                                     @NotNull PsiElement place) {

    // A property is offered to the processor only in the cases shouldProcessProperty allows;
    // otherwise resolution continues past it by returning true.
    if (shouldProcessProperty(lastParent, place)) {
      return processor.execute(this, state);
    }
    return true;
  }

  static boolean shouldProcessProperty(PsiElement lastParent, @NotNull PsiElement place) {
    // True when resolving starts at a property itself with no child on the path, or when the place
    // is a `this`-qualified reference.
    return lastParent == null && place instanceof JSProperty ||
                        placeToProcessProperties(place);
  }

  static boolean placeToProcessProperties(final PsiElement place) {
    // `this.foo` qualifies; `foo` or `obj.foo` does not, because the qualifier must be a `this`
    // expression.
    return place instanceof JSReferenceExpression && ((JSReferenceExpression)place).getQualifier() instanceof JSThisExpression;
  }

  @Override
  public int getTextOffset() {
    ASTNode name = findNameIdentifier();
    // Points the offset at the name so navigation lands on `foo` rather than on a leading `get`
    // keyword or the start of the node.
    return name != null ? name.getStartOffset() : super.getTextOffset();
  }

  @Override
  public void clearCaches() {
    super.clearCaches();

    // The function initializer's caches are cleared too, so results cached on the function do not
    // outlive a change to this property.
    final JSFunctionExpression value = tryGetFunctionInitializer();
    if (value != null) {
      ((JSFunctionBaseImpl)value).clearCaches();
    }
  }

  @Override
  public Icon getIcon(final int flags) {
    // A property whose initializer is a function is shown with the method icon, any other with the
    // property icon.
    return getIcon(this, tryGetFunctionInitializer() != null?PlatformIcons.METHOD_ICON:PlatformIcons.PROPERTY_ICON, flags);
  }

  @Override
  public void delete() throws IncorrectOperationException {
    final PsiElement parent = getParent();

    if (parent instanceof JSObjectLiteralExpression) {
      // Removal runs against the literal's full list including spreads, so the comma between this
      // property and a neighbouring spread is removed along with it.
      JSChangeUtil.removeRangeWithRemovalOfCommas(
        this,
        ((JSObjectLiteralExpression)parent).getPropertiesIncludingSpreads()
      );
    }
  }

  @Override
  public PsiElement getNameIdentifier() {
    final ASTNode name = findNameIdentifier();
    return name != null? name.getPsi() : null;
  }

  /**
   * Shared static index from property name to the framework handlers interested in that name;
   * built on first use and reused by every property.
   */
  private static Map<String, SmartList<FrameworkIndexingHandler>> ourFrameworkHandlers = null;

  @Nullable
  private Collection<FrameworkIndexingHandler> getFrameworkHandlersForPropertyName(final String name) {
    // Built once from the extension list; each handler is added under every name it lists, so a
    // handler interested in "a" and "b" appears in both lists, keeping extension order.
    if (ourFrameworkHandlers == null) {
      final Map<String, SmartList<FrameworkIndexingHandler>> map = new THashMap<>();

      for(FrameworkIndexingHandler handler: FrameworkIndexingHandler.getExtensions(this)) {
        for(String interestedProperty: handler.interestedProperties()) {
          SmartList<FrameworkIndexingHandler> list = map.get(interestedProperty);
          if (list == null) {
            map.put(interestedProperty, list = new SmartList<>());
          }
          list.add(handler);
        }
      }
      ourFrameworkHandlers = map;
    }
    // Null when no handler registered interest in this name.
    return  ourFrameworkHandlers.get(name);
  }

  @Override
  @Nullable
  public JSElementIndexingData calculateIndexingData() {
    JSElementIndexingData result = null;
    final String name = getName();
    boolean continueProcessing = true;
    // Looks up handlers registered for this exact property name before the generic pass.
    Collection<FrameworkIndexingHandler> handlers = getFrameworkHandlersForPropertyName(name);

    // A null name skips the name-specific stage entirely and goes straight to the generic handlers
    // with a null result.
    if (name != null && handlers != null) {
      result = new JSElementIndexingDataImpl();

      // Every name-specific handler runs and writes into the same result; a single false does not
      // stop the loop but does skip the generic stage afterwards.
      for(FrameworkIndexingHandler f: handlers) {
        if (!f.processProperty(name, this, result)) continueProcessing = false;
      }
      if (!continueProcessing) return result;
      // Every name-specific handler asked to continue, so the generic pass goes on from the data
      // they added, or from null when they added none.
      if (result.isEmpty()) result = null;
    }

    // Generic pass: each handler receives the result from the previous one and returns the value
    // passed on, so handlers can add to, replace or drop the data.
    for(FrameworkIndexingHandler indexingHandler: FrameworkIndexingHandler.getExtensions(this)) {
      result = indexingHandler.processAnyProperty(this, result);
    }

    return result;
  }

  @Override
  @Nullable
  public JSElementIndexingData getIndexingData() {
    return JSImplicitElementProviderImpl.getIndexingData(this);
  }

  @Override
  @NotNull
  public JSAttributeList.AccessType getAccessType() {
    // Stub first; otherwise the access type computed from the doc comment, or PACKAGE_LOCAL by
    // default.
    final JSPropertyStub stub = getGreenStub();
    if (stub != null) {
      return stub.getAccessType();
    }

    return getCachedData().myAccessType;
  }

  @Override
  @Nullable
  public String getInitializerReference() {
    final JSPropertyStub stub = getGreenStub();

    if (stub != null) {
      return stub.getInitializerReference();
    }
    final JSExpression value = getValue();

    // Only an unqualified reference counts: `a: foo` gives "foo", while `a: x.foo` or `a: 1` gives
    // null.
    if (value instanceof JSReferenceExpression && ((JSReferenceExpression)value).getQualifier() == null) {
      return ((JSReferenceExpression)value).getReferencedName();
    }
    return null;
  }

  @Override
  @Nullable
  public JSFunctionExpression tryGetFunctionInitializer() {
    final JSPropertyStub stub = getGreenStub();

    if (stub != null) {
      // With a stub the function initializer is found among stub children, so the AST is not
      // loaded.
      final StubElement functionExpressionStub = StubTreeUtil.findChildStubByType(stub, JSElementTypes.FUNCTION_EXPRESSIONS);
      return functionExpressionStub != null? (JSFunctionExpression)functionExpressionStub.getPsi() : null;
    }
    final JSExpression value = getValue();
    return (value instanceof JSFunctionExpression) ? (JSFunctionExpression)value : null;
  }

  @Override
  @Nullable
  public JSObjectLiteralExpression getObjectLiteralExpressionInitializer() {
    // getStubOrPsiChild works in both stub and AST mode, so these lookups never need a separate
    // stub branch.
    return getStubOrPsiChild(JSStubElementTypes.OBJECT_LITERAL_EXPRESSION);
  }

  @Override
  @Nullable
  public JSLiteralExpression getLiteralExpressionInitializer() {
    return getStubOrPsiChild(JSStubElementTypes.LITERAL_EXPRESSION);
  }

  @Override
  @NotNull
  public JSContext getJSContext() {
    final JSPropertyStub stub = getGreenStub();
    if (stub != null) {
      return stub.getJSContext();
    }
    // Without a stub the context comes from the cached namespace.
    return getCachedData().mySymbolNamespace.getJSContext();
  }

  @Nullable
  private JSType findTypeFromJSDoc() {
    final PsiElement parent = getParent();
    // Checks whether the enclosing literal is documented as an enum; only then does the enum
    // branch apply.
    final String enumType = JSDocumentationUtils.findEnumType(parent);

    if (enumType != null && parent instanceof JSObjectLiteralExpression) {
      // The enum's name is the qualified name of whatever the literal initializes, such as a
      // variable or assigned reference.
      final JSQualifiedNamedElement name = JSPsiImplUtils.getInitializedElement((JSExpression)parent);

      if (name != null) {
        final String typeNameStr = name.getQualifiedName();

        if (typeNameStr != null) {
          final JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(this, true);
          final JSType typeName = JSNamedTypeFactory.createType(typeNameStr, typeSource, JSContext.STATIC);
          final JSType elementType = JSTypeUtils.createType(enumType, typeSource);

          // For an enum literal whose doc gives an element type, the property's type combines the
          // enum's static named type with that element type; if the element type cannot be built,
          // only the named type is used.
          return elementType != null ? new JSCompositeTypeImpl(typeSource, typeName, elementType) : typeName;
        }
      }
    }

    // Fallback for non-enum cases or when the enum's name could not be found: the type written in
    // the property's own doc comment.
    final String type = JSDocumentationUtils.findType(this);

    if (type != null) {
      return JSTypeUtils.createType(type, JSTypeSourceFactory.createTypeSource(this, true));
    }

    return null;
  }

  @Nullable
  @Override
  public JSType calculateType() {
    JSTypeHelper helper = JSDialectSpecificHandlersFactory.forElement(this).getTypeHelper();
    // Only plain JavaScript uses JSDoc and the strictness rules below; other dialects take the
    // helper's indexing type directly.
    return DialectDetector.isJavaScript(this) ? calculateTypeForJavaScript(helper) : helper.getTypeForIndexing(getValue(), this);
  }

  @Nullable
  private JSType calculateTypeForJavaScript(@NotNull JSTypeHelper helper) {
    JSType typeFromDoc = findTypeFromJSDoc();
    if (typeFromDoc != null) {
      return typeFromDoc;
    }
    // No doc type: the type is inferred from the initializer by the dialect helper.
    JSType type = helper.getTypeForIndexing(getValue(), this);
    if (type == null) {
      return null;
    }
    // Getter types and require-call types are kept strict without looking at how the property is
    // exported.
    boolean hasConstType = isGetProperty() || type instanceof JSRequireCallExpressionType;
    if (!hasConstType) {
      PsiElement parent = this;
      // Climbs past nested object literals and properties to the first other ancestor, e.g. from
      // `b` in `module.exports = {a: {b: 1}}` up to the assignment.
      do {
        parent = parent.getParent();
      }
      while (parent instanceof JSObjectLiteralExpression || parent instanceof JSProperty);
      hasConstType = isDirectlyExported(parent);
    }
    // Types of properties not in a directly exported literal are made non-strict.
    return !hasConstType ? type.copyWithStrict(false) : type;
  }

  private static boolean isDirectlyExported(@NotNull PsiElement expressionParent) {
    // Counts as directly exported for an export assignment, a declaration carrying the export
    // modifier, or an assignment whose target name or that name's parent is a CommonJS export
    // namespace as judged by CommonJSUtil.
    if (expressionParent instanceof JSExportAssignment) {
      return true;
    }
    if (expressionParent instanceof JSAttributeListOwner) {
      JSAttributeList attributeList = ((JSAttributeListOwner)expressionParent).getAttributeList();
      if (attributeList != null && attributeList.hasModifier(JSAttributeList.ModifierType.EXPORT)) {
        return true;
      }
    }
    if (expressionParent instanceof JSAssignmentExpression) {
      JSExpression lOperand = ((JSAssignmentExpression)expressionParent).getLOperand();
      if (lOperand instanceof JSDefinitionExpression) {
        JSExpression expression = ((JSDefinitionExpression)lOperand).getExpression();
        if (expression instanceof JSReferenceExpression) {
          JSQualifiedName name = JSSymbolUtil.getAccurateReferenceName(((JSReferenceExpression)expression));
          if (CommonJSUtil.isExportNamespace(name) || (name != null && CommonJSUtil.isExportNamespace(name.getParent()))) {
            return true;
          }
        }
      }
    }
    return false;
  }

  @Override
  public boolean canBeLocallyEvaluated() {
    // Accessor values come from running their functions, so only plain properties can be locally
    // evaluated.
    return !isGetProperty() && !isSetProperty();
  }

  @Override
  public boolean isExported() {
    // Both export queries report false for a property; export status affects only type strictness,
    // via isDirectlyExported.
    return false;
  }

  @Override
  public boolean isExportedWithDefault() {
    return false;
  }

  @Override
  @Nullable
  public JSExpression getInitializerOrStub() {
    // In stub mode only initializers of the stub-safe types are found, so a reference initializer
    // gives null here although getInitializer would return it once the AST is loaded.
    final JSPropertyStub stub = getStub();
    if (stub != null) {
      final StubElement functionExpressionStub = StubTreeUtil.findChildStubByType(stub, STUB_SAFE_PROPERTY_INITIALIZERS);
      // tryCast yields null rather than failing if the stub's element is not an expression.
      return functionExpressionStub != null ? ObjectUtils.tryCast(functionExpressionStub.getPsi(), JSExpression.class) : null;
    }
    return getInitializer();
  }

  /**
   * Immutable result of calculateCachedData holding the namespace and access type; both fields are
   * never null.
   */
  public static class JSPropertyCachedData {
    @NotNull
    public final JSNamespace mySymbolNamespace;
    @NotNull
    public final JSAttributeList.AccessType myAccessType;

    private JSPropertyCachedData(@NotNull JSNamespace namespace, @NotNull JSAttributeList.AccessType accessType) {
      mySymbolNamespace = namespace;
      myAccessType = accessType;
    }
  }
}
