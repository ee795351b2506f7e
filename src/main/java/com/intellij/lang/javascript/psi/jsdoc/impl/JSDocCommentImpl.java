/*
 * Serves a JSDoc comment to the rest of the program as a PSI element: its tags, the references in
 * its text, the data parsed from its tags, and the entries it adds to the index. Tag data is
 * parsed lazily from the AST into a JSDocCommentCachedData kept in a field. That data is then
 * post-processed so each typedef has a name and a serialized type, and clearCaches drops it.
 * Several getters answer from the green stub when one is loaded and fall back to the parsed data
 * otherwise. calculateIndexingData combines the parsed data with the code element the comment is
 * attached to, then passes the result through every framework indexing handler.
 */
package com.intellij.lang.javascript.psi.jsdoc.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSDocTokenTypes;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.documentation.JSDocumentationUtils;
import com.intellij.lang.javascript.index.FrameworkIndexingHandler;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.psi.JSCommonTypeNames;
import com.intellij.lang.javascript.psi.JSDestructuringArrayRestElement;
import com.intellij.lang.javascript.psi.JSDestructuringContainer;
import com.intellij.lang.javascript.psi.JSDestructuringElement;
import com.intellij.lang.javascript.psi.JSDestructuringProperty;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSParameterList;
import com.intellij.lang.javascript.psi.JSParameterTypeDecorator;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.psi.impl.JSImplicitElementProviderImpl;
import com.intellij.lang.javascript.psi.impl.JSUseScopeProvider;
import com.intellij.lang.javascript.psi.jsdoc.JSDocComment;
import com.intellij.lang.javascript.psi.jsdoc.JSDocTag;
import com.intellij.lang.javascript.psi.stubs.JSBaseTypesIndex;
import com.intellij.lang.javascript.psi.stubs.JSDocCommentStub;
import com.intellij.lang.javascript.psi.stubs.JSElementIndexingData;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElement;
import com.intellij.lang.javascript.psi.stubs.impl.JSElementIndexingDataImpl;
import com.intellij.lang.javascript.psi.stubs.impl.JSImplicitElementImpl;
import com.intellij.lang.javascript.psi.stubs.impl.JSImplicitParameterStructure;
import com.intellij.lang.javascript.psi.stubs.impl.JSStubIndexingUtils;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSExtendingTypeImpl;
import com.intellij.lang.javascript.psi.types.JSFunctionTypeImpl;
import com.intellij.lang.javascript.psi.types.JSParameterTypeDecoratorImpl;
import com.intellij.lang.javascript.psi.types.JSSpecialNamedTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeParser;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeVisitor;
import com.intellij.lang.javascript.psi.types.primitives.JSObjectType;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.LiteralTextEscaper;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiLanguageInjectionHost;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.StubBasedPsiElement;
import com.intellij.psi.impl.source.resolve.reference.ReferenceProvidersRegistry;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.ParameterizedCachedValue;
import com.intellij.psi.util.ParameterizedCachedValueProvider;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;

import gnu.trove.THashSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The element is stub-based, so some answers can come from the index without the AST. Getters that
 * read only getCachedData always go through the AST text.
 */
public class JSDocCommentImpl extends JSImplicitElementProviderImpl<JSDocCommentStub> implements JSDocComment, StubBasedPsiElement<JSDocCommentStub> {
  /**
   * Holds the parsed tag data once getCachedData has built and post-processed it. Null means it
   * has not been computed yet or was dropped by clearCaches.
   */
  @Nullable private JSDocCommentCachedData myCachedData;
  /**
   * Key for the per-element cached reference array that getReferences reads and
   * REFERENCES_PROVIDER fills.
   */
  private static final Key<ParameterizedCachedValue<PsiReference[], JSDocCommentImpl>> REFERENCES_KEY = Key.create("js.doc.references");
  /**
   * Builds the comment's reference array in two parts: type-name references from a parameter-type
   * comment, then references from registered providers. The result's dependency is the comment
   * itself, so the array is rebuilt when that element changes.
   */
  private static final ParameterizedCachedValueProvider<PsiReference[], JSDocCommentImpl> REFERENCES_PROVIDER =
    comment -> {
      List<PsiReference> result = new ArrayList<>();

      // Only the DOC_COMMENT_DATA child is parsed as a type. Without one, only provider references
      // are returned.
      final PsiElement data = comment.findChildByType(JSDocTokenTypes.DOC_COMMENT_DATA);
      final PsiElement parent = comment.getParent();

      // Type references are made only when the comment is placed where it can describe a
      // parameter: inside a function directly after its parameter list, before an arrow function's
      // first parameter, inside a parameter list, or inside a destructuring construct.
      if (data != null &&
          ((parent instanceof JSFunction && PsiTreeUtil.skipWhitespacesAndCommentsBackward(comment) instanceof JSParameterList) ||
           mayRelateToArrowFunctionParam(comment) ||
           parent instanceof JSParameterList ||
           parent instanceof JSDestructuringContainer ||
           parent instanceof JSDestructuringElement ||
           parent instanceof JSDestructuringArrayRestElement ||
           parent instanceof JSDestructuringProperty
          )
        ) {
        String text = data.getText();
        // Multi-line data is never parsed as a type, so such comments get only provider
        // references.
        if (text.indexOf('\n') == -1) {
          // The parser reports each type name with its offset inside the data text. Adding the
          // data's offset inside the comment makes the range relative to the comment. For example,
          // with data starting at 4 and a name at offset 2, the reference set starts at 6.
          JSParameterTypeDecorator type = new JSTypeParser(text, new JSTypeVisitor() {
            @Override
            public void visitSingleType(int startOffset, String name) {
              // Names listed in NON_REFERENCE_TYPES produce no reference to resolve.
              if (!JSCommonTypeNames.NON_REFERENCE_TYPES.contains(name)) {
                JSDocReferenceSet set =
                  new JSDocReferenceSet(comment, name, data.getStartOffsetInParent() + startOffset, false);
                Collections.addAll(result, set.getReferences());
              }
            }

            // Property names of record types are parsed but get no references.
            @Override
            public void visitRecordProperty(int startOffset, String name, @Nullable String recordPropertyType) {

            }
          }).parseParameterType();
          // If the whole text does not parse as a parameter type, any references gathered while
          // parsing part of it are discarded.
          if (type == null) {
            result.clear();
          }
        }
      }

      // Provider references are added in every case, including when the type parse failed.
      Collections.addAll(result, ReferenceProvidersRegistry.getReferencesFromProviders(comment));

      // The same cached array is handed to every caller until the comment changes.
      return CachedValueProvider.Result.create(result.toArray(PsiReference.EMPTY_ARRAY), comment);
    };
  /**
   * Builds the element over a parsed AST node.
   */
  public JSDocCommentImpl(ASTNode node) {
    super(node);
  }

  /**
   * Builds the element over an index stub, with no AST loaded yet.
   */
  public JSDocCommentImpl(JSDocCommentStub stub, final IStubElementType nodeType) {
    super(stub, nodeType);
  }

  public IElementType getTokenType() {
    return getNode().getElementType();
  }

  /**
   * Visitors that know JavaScript elements get the JSDoc-specific callback; any other visitor
   * treats this as a plain comment.
   */
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitJSDocComment(this);
    } else {
      visitor.visitComment(this);
    }
  }

  @Override
  @NotNull
  public JSDocTag[] getTags() {
    // When the first child is itself a JSDoc comment, its tags are returned instead of this node's
    // own DOC_TAG children.
    final PsiElement firstChild = getFirstChild();
    if (firstChild instanceof JSDocComment) {
      return ((JSDocComment)firstChild).getTags();
    }

    return findChildrenByType(JSDocTokenTypes.DOC_TAG, JSDocTag.class);
  }

  /**
   * The owner is simply the PSI parent. No search for the attached declaration happens here;
   * calculateIndexingData uses findAttachedElementFromComment for that.
   */
  public PsiElement getOwner() {
    return getParent();
  }

  @Override
  public PsiReference getReference() {
    // Returns the first of the cached references, or null when there are none.
    return ArrayUtil.getFirstElement(getReferences());
  }

  @Override
  @NotNull
  public PsiReference[] getReferences() {
    // Reads or computes the array through REFERENCES_PROVIDER. The array is shared between calls,
    // so callers must not write into it.
    PsiReference[] parameterizedCachedValue = CachedValuesManager.getManager(getProject()).getParameterizedCachedValue(this, REFERENCES_KEY,
                                                                                                      REFERENCES_PROVIDER, false, this);
    return parameterizedCachedValue;
  }

  /**
   * True when the comment is a child of an arrow function and the next sibling is a parameter list
   * that starts with a parameter. The sibling search skips whitespace and zero-length elements.
   * This is the comment-side twin of findPossiblyRelatedCommentForArrowFunctionParam.
   */
  private static boolean mayRelateToArrowFunctionParam(@NotNull JSDocComment docComment) {
    PsiElement parent = docComment.getParent();
    if (parent instanceof JSFunction &&
        ((JSFunction)parent).isArrowFunction()) {
      PsiElement nextSibling = docComment.getNextSibling();
      while (nextSibling != null &&
             (nextSibling instanceof PsiWhiteSpace || nextSibling.getTextRange().isEmpty())) {
        nextSibling = nextSibling.getNextSibling();
      }
      return nextSibling instanceof JSParameterList && nextSibling.getFirstChild() instanceof JSParameter;
    }

    return false;
  }

  @Nullable
  public static PsiComment findPossiblyRelatedCommentForArrowFunctionParam(@NotNull JSParameter parameter) {
    PsiElement parent = parameter.getParent();
    if (parent instanceof JSParameterList && parent.getFirstChild() == parameter) {
      PsiElement prevSibling = parent.getPrevSibling();
      while (prevSibling != null &&
             (prevSibling instanceof PsiWhiteSpace || prevSibling.getTextRange().isEmpty())) {
        prevSibling = prevSibling.getPrevSibling();
      }
      if (prevSibling instanceof PsiComment) {
        return (PsiComment) prevSibling;
      }
    }

    return null;
  }

  @Override
  @NotNull
  public List<String> getGenericParameters() {
    // When a stub is loaded, the generic parameter names come from it and the AST is not parsed.
    final JSDocCommentStub stub = getGreenStub();
    if (stub != null) {
      return stub.getGenericParameters();
    }
    return getCachedData().getGenericParameters();
  }

  @Override
  @Nullable
  public JSAttributeList.AccessType getAccessType() {
    // Access type, deprecation, default values, this-type, typedefs and similar values are not
    // stored in the stub, so reading them always parses the comment text.
    return getCachedData().getAccessType();
  }

  @Override
  @Nullable
  public String getExplicitName() {
    // A class-tag name wins over the explicit name. Only its last component is returned: a class
    // name a.b.Foo gives Foo.
    final JSDocCommentCachedData cachedData = getCachedData();
    final JSQualifiedName className = cachedData.getClassName();
    return className != null ? className.getName() : cachedData.getExplicitName();
  }

  @Override
  @Nullable
  public JSQualifiedName getNamespace() {
    return getCachedData().getNamespace();
  }

  @Override
  public boolean isNamespaceExplicitlyDeclared() {
    return getCachedData().isNamespaceExplicitlyDeclared();
  }

  @Override
  @Nullable
  public String getType() {
    return getCachedData().getType();
  }

  @Override
  @Nullable
  public Map<JSQualifiedName, String> getProperties() {
    return getCachedData().getProperties();
  }

  @Override
  @NotNull
  public JSContext getJSContext() {
    // The context is taken from the stub when present, otherwise from the parsed data.
    final JSDocCommentStub stub = getGreenStub();
    if (stub != null) {
      JSContext jsContext = stub.getJSContext();

      return jsContext;
    }

    JSContext context = getCachedData().getContext();

    return context;
  }

  @Override
  public boolean isClassExplicitly() {
    // This is the same stub-then-parsed-data pattern as the other tag flags. The stub and the
    // parsed data are expected to agree for the same text.
    final JSDocCommentStub stub = getGreenStub();
    if (stub != null) return stub.isClassExplicitly();

    return getCachedData().isClassExplicitly();
  }

  @Override
  public boolean hasInterfaceTag() {
    final JSDocCommentStub stub = getGreenStub();
    if (stub != null) return stub.hasInterfaceTag();

    return getCachedData().isInterface();
  }

  @Override
  public boolean hasDeprecatedTag() {
    // Deprecation has no stub field, so this always loads the AST.
    return getCachedData().hasDeprecatedTag();
  }

  @Override
  public boolean hasConstructsTag() {
    final JSDocCommentStub stub = getGreenStub();
    if (stub != null) return stub.hasConstructsTag();

    return getCachedData().hasConstructsTag();
  }

  @Override
  @NotNull
  public BrowserFamily getBrowserFamily() {
    // The stub answer is preferred; otherwise the parsed tags decide the browser family.
    final JSDocCommentStub stub = getGreenStub();
    if (stub != null) {
      BrowserFamily browserFamily = stub.getBrowserFamily();

      return browserFamily;
    }

    BrowserFamily browserFamily = getCachedData().getBrowserFamily();

    return browserFamily;
  }

  @Override
  public boolean hasNamespaceTag() {
    final JSDocCommentStub stub = getGreenStub();
    if (stub != null) return stub.hasNamespaceTag();

    return getCachedData().hasNamespaceTag();
  }

  @Override
  public boolean hasAbstractTag() {
    final JSDocCommentStub stub = getGreenStub();
    if (stub != null) return stub.hasAbstractTag();

    return getCachedData().hasAbstractTag();
  }

  @Override
  @Nullable
  public String getDefaultValue(@NotNull final JSQualifiedName parameterName) {
    // Looks up the default value recorded for that qualified parameter name in the parsed data. It
    // is null when none was recorded.
    return getCachedData().getDefaultValue(parameterName);
  }

  /**
   * Builds this comment's index entries step by step into one lazily created
   * JSElementIndexingDataImpl. The steps cover typedefs, the class tag, the explicit or inferred
   * name, base types, enum type, properties, record members of the type, named typedefs and option
   * parameters. The result stays null until some step has something to add, and handlers may still
   * change it.
   */
  @Nullable
  public JSElementIndexingData calculateIndexingData() {
    // In TypeScript files no JSDoc-derived entries are built; only the framework handlers run,
    // starting from null.
    if (DialectDetector.isTypeScript(this)) {
      return processHandlers(null);
    }

    JSElementIndexingDataImpl indexingData = null;
    JSDocCommentCachedData cachedData = getCachedData();

    // qualifiedName starts as the attached code element's own name, when it has one. Later steps
    // may replace it with a name from the tags.
    PsiElement element = JSDocumentationUtils.findAttachedElementFromComment(this);
    JSQualifiedName qualifiedName = element instanceof JSQualifiedNamedElement ? JSQualifiedNameImpl.fromQualifiedNamedElement((JSQualifiedNamedElement)element) : null;
    // getCachedData has already replaced null typedef types with "*". It also tried to fill null
    // names, so a pair is skipped only when no name could be found.
    for (Pair<String, String> typedef : cachedData.getTypedefs()) {
      if (typedef.first == null || typedef.second == null) continue;

      if (indexingData == null) indexingData = new JSElementIndexingDataImpl();
      indexingData.addTypedef(typedef.first, typedef.second);
    }

    final JSQualifiedName className = cachedData.getClassName();
    if (className != null) {
      final String classNameTag = className.getQualifiedName();
      // The tag name is kept only when the code name does not already end with it. For example,
      // code a.b.Foo with tag b.Foo keeps a.b.Foo, while tag x.Foo replaces it. The test is plain
      // string endsWith, so tag Foo also matches code MyFoo.
      final boolean classNameIsMorePrecise = qualifiedName == null || !qualifiedName.getQualifiedName().endsWith(classNameTag);
      final boolean addClassFromComment = element == null || classNameIsMorePrecise;
      if (classNameIsMorePrecise) {
        qualifiedName = className;
      }
      // qualifiedName is non-null here: either the tag name replaced it, or a non-null code name
      // made classNameIsMorePrecise false. Namespaces are added even when no class element is.
      if (addClassFromComment || qualifiedName.getParent() != null) {
        if (indexingData == null) {
          indexingData = new JSElementIndexingDataImpl();
        }
        Collection<JSImplicitElement> elements = indexingData.getImplicitElements();
        if (elements == null) {
          elements = new SmartList<>();
          indexingData.setImplicitElements(elements);
        }

        if (addClassFromComment) {
          // add class name from the class tag with lower priority
          final JSImplicitElementImpl.Builder builder =
            new JSImplicitElementImpl.Builder(qualifiedName.getName(), this).setNamespace(qualifiedName.getParent())
            .setType(JSImplicitElement.Type.Class)
            .setProperties(JSImplicitElement.Property.MinorImportance);

          indexingData.addImplicitElement(new JSImplicitElementImpl(builder));
        }

        // Adds implicit elements for the enclosing namespaces of qualifiedName into the same
        // collection.
        JSStubIndexingUtils.addImplicitNamespaces(qualifiedName, elements, this);
      }
    }

    String name = cachedData.getExplicitName();
    JSQualifiedName namespace = cachedData.getNamespace();
    // A name is indexed when the tags give one explicitly, or when the comment sits on a reference
    // expression whose full name can be worked out exactly.
    if (name != null || (element instanceof JSReferenceExpression && JSSymbolUtil.isAccurateReferenceExpression((JSReferenceExpression)element))) {
      if (name == null) {
        // If the accurate name comes back null, the empty qualified name is used, so name is taken
        // from that empty name.
        qualifiedName = ObjectUtils.coalesce(JSSymbolUtil.getAccurateReferenceName((JSReferenceExpression)element), JSQualifiedNameImpl.EMPTY);
        name = qualifiedName.getName();
        namespace = qualifiedName.getParent();
      }
      else {
        // With no namespace tag on a non-reference expression, the namespace is worked out from
        // the expression itself.
        if (namespace == null && element instanceof JSExpression && !(element instanceof JSReferenceExpression)) {
          // likely some namespace declaration
          JSNamespace jsNamespace = JSSymbolUtil.evaluateNamespaceLocally((JSExpression)element);

          namespace = jsNamespace == null ? null : jsNamespace.getQualifiedName();
        }

        qualifiedName = JSQualifiedNameImpl.create(name, namespace);
      }
      if (indexingData == null) indexingData = new JSElementIndexingDataImpl();
      JSImplicitElement.Type elementType = getImplicitElementType(cachedData);

      // For a reference expression, the element that may already declare the name is its parent.
      PsiElement attachedElement = element;
      if (element instanceof JSReferenceExpression) {
        attachedElement = attachedElement.getParent();
      }

      // No implicit element is added when the attached element already declares the same name,
      // which avoids indexing it twice.
      if (!(attachedElement instanceof JSNamedElement) || !name.equals(((JSNamedElement)attachedElement).getName())) {
        final JSImplicitElement implicitElement = buildImplicitElement(name, namespace, elementType);
        indexingData.addImplicitElement(implicitElement);
      }

      // Only non-function elements of Namespace type also get their enclosing namespaces indexed.
      if (!cachedData.seemsToBeFunction()) {
        if (elementType == JSImplicitElement.Type.Namespace) {
          Collection<JSImplicitElement> elements = indexingData.getImplicitElements();
          if (elements == null) {
            elements = new SmartList<>();
            indexingData.setImplicitElements(elements);
          }

          JSStubIndexingUtils.addImplicitNamespaces(qualifiedName, elements, this);
        }
      }
    }

    Collection<String> baseTypes = cachedData.getBaseTypes();
    Collection<String> staticBaseTypes = cachedData.getStaticBaseTypes();
    if (!baseTypes.isEmpty() || !staticBaseTypes.isEmpty()){
      JSQualifiedName currentName = null;
      // With a constructs tag, the owning type is named by the doc comment of the enclosing object
      // literal: its explicit name plus its namespace. Without such a name, no base types are
      // indexed.
      if (cachedData.hasConstructsTag()){
        final JSObjectLiteralExpression parent = PsiTreeUtil.getParentOfType(this, JSObjectLiteralExpression.class);
        if (parent != null){
          PsiComment parentComment = JSDocumentationUtils.findDocComment(parent);
          if (parentComment instanceof JSDocComment){
            String explicitName = ((JSDocComment)parentComment).getExplicitName();
            if (explicitName != null){
              currentName = JSQualifiedNameImpl.create(explicitName, ((JSDocComment)parentComment).getNamespace());
            }
          }
        }
      }
      else if (qualifiedName != null){
        currentName = qualifiedName;
      }

      if (currentName != null){
        if (indexingData == null) indexingData = new JSElementIndexingDataImpl();

        for (String baseType : baseTypes) {
          // Instance base types and static base types are keyed by the same name in different
          // contexts, INSTANCE and STATIC.
          indexingData.addBaseType(JSBaseTypesIndex.getTextForProcessingHierarchy(currentName, JSContext.INSTANCE), baseType);
        }

        for (String staticBaseType : staticBaseTypes) {
          final String currentType = JSBaseTypesIndex.getTextForProcessingHierarchy(currentName, JSContext.STATIC);
          indexingData.addBaseType(currentType, staticBaseType);
        }
      }
    }

    String enumType = cachedData.getEnumType();
    // Only enum types that parse to a plain named type or a special named type become a base type
    // of qualifiedName. Anything else is ignored.
    if (enumType != null && qualifiedName != null) {
      JSType parse = new JSTypeParser(enumType, JSTypeSource.EMPTY).parse();
      if (parse instanceof JSTypeImpl || parse instanceof JSSpecialNamedTypeImpl) {
        if (indexingData == null) indexingData = new JSElementIndexingDataImpl();
        indexingData.addBaseType(qualifiedName.getQualifiedName(), parse.getTypeText(JSType.TypeTextFormat.SIMPLE));
      }
    }

    Map<JSQualifiedName, String> properties = cachedData.getProperties();
    // Properties are skipped when there is exactly one and its name matches qualifiedName's last
    // component. getCachedData has already cleared properties that it folded into a typedef.
    if (properties != null && !(properties.size() == 1 && qualifiedName != null && qualifiedName.getName().equals(ContainerUtil.getFirstItem(properties.keySet()).getName()))) {
      if (indexingData == null) indexingData = new JSElementIndexingDataImpl();
      JSRecordType propertiesType = JSTypeUtils.buildRecordTypeFromProperties(properties, cachedData.getOptionals(), JSTypeSource.EMPTY);
      if (propertiesType != null) {
        Collection<JSImplicitElement> elements = JSTypeUtils.getImplicitMembersFromRecordType(propertiesType, qualifiedName, this);
        indexingData.addImplicitElements(elements);
      }
    }

    // A record type given in the type tag adds its members under qualifiedName.
    if (qualifiedName != null) {
      indexingData = processRecordType(indexingData, cachedData.getType(), qualifiedName);
    }

    for (Pair<String, String> typedef : cachedData.getTypedefs()) {
      String typedefName = typedef.first;
      // A typedef carrying the same name as the explicit name is skipped here, since the name
      // block above already indexed that name.
      if (typedefName != null && !typedefName.equals(name)) {
        if (indexingData == null) {
          indexingData = new JSElementIndexingDataImpl();
        }
        // The typedef name is read as a namepath and indexed as an interface, with any record
        // members of its type added beneath it.
        JSQualifiedNameImpl typedefQName = JSQualifiedNameImpl.fromNamepath(typedefName);

        JSImplicitElementImpl.Builder builder = new JSImplicitElementImpl.Builder(typedefQName, this)
          .setType(JSImplicitElement.Type.Interface);

        indexingData.addImplicitElement(builder.toImplicitElement());
        indexingData = processRecordType(indexingData, typedef.second, typedefQName);
      }
    }

    List<Pair<JSQualifiedName, String>> parameters = cachedData.getParametersWithOptions();
    if (parameters != null) {
      // Option-parameter members are nested under an options name placed below qualifiedName,
      // which may be null. For example, with qualifiedName a.f and a record parameter opts with
      // member x, x is indexed under a.f.options.opts.
      JSQualifiedName baseName = JSQualifiedNameImpl.create("options", qualifiedName);
      JSRecordType mergedParametersType = JSTypeUtils.buildRecordTypeFromQualifiedNames(parameters, Collections.emptySet(), JSTypeSource.EMPTY);

      if (mergedParametersType != null) {
        for (JSRecordType.TypeMember member : mergedParametersType.getTypeMembers()) {
          // Only property members whose type is a record contribute, and only when they yield at
          // least one implicit member.
          if (member instanceof JSRecordType.PropertySignature) {
            JSType type = ((JSRecordType.PropertySignature)member).getJSType();
            if (type instanceof JSRecordType) {
              JSQualifiedNameImpl baseParameterNs = JSQualifiedNameImpl.create(((JSRecordType.PropertySignature)member).getMemberName(), baseName);
              Collection<JSImplicitElement> members = JSTypeUtils.getImplicitMembersFromRecordType((JSRecordType)type, baseParameterNs, this);
              if (!members.isEmpty()) {
                if (indexingData == null) {
                  indexingData = new JSElementIndexingDataImpl();
                }
                indexingData.addImplicitElements(members);
              }
            }
          }
        }
      }
    }

    return processHandlers(indexingData);
  }

  /**
   * Each handler receives the result of the previous one and may replace it. The cast requires
   * every handler to return a JSElementIndexingDataImpl or null.
   */
  private JSElementIndexingData processHandlers(@Nullable JSElementIndexingDataImpl indexingData) {
    for (FrameworkIndexingHandler handler : FrameworkIndexingHandler.getExtensions(this)) {
      indexingData = (JSElementIndexingDataImpl)handler.processJSDocComment(this, indexingData);
    }
    return indexingData;
  }


  @Nullable
  public JSImplicitElement buildImplicitElement(@NotNull final String name) {
    final JSDocCommentCachedData cachedData = getCachedData();
    JSImplicitElement.Type elementType = getImplicitElementType(cachedData);
    return buildImplicitElement(name, cachedData.getNamespace(), elementType);
  }

  @NotNull
  private static JSImplicitElement.Type getImplicitElementType(@NotNull JSDocCommentCachedData cachedData) {
    return cachedData.isInterface() ? JSImplicitElement.Type.Interface :
           cachedData.isClassExplicitly() ? JSImplicitElement.Type.Class :
           cachedData.hasNamespaceTag() ? JSImplicitElement.Type.Namespace :
           cachedData.seemsToBeFunction() ? JSImplicitElement.Type.Function
                                          : JSImplicitElement.Type.Variable;
  }

  @NotNull
  private JSImplicitElement buildImplicitElement(@NotNull String name,
                                                 @Nullable JSQualifiedName namespace,
                                                 @NotNull JSImplicitElement.Type elementType) {
    // The element takes its context and, if set, its access type from the parsed tags.
    final JSDocCommentCachedData cachedData = getCachedData();
    JSImplicitElementImpl.Builder builder = new JSImplicitElementImpl.Builder(name, this).setNamespace(namespace)
      .setContext(cachedData.getContext());

    // A member with no namespace inside a lexical scope is marked as not having an explicit
    // namespace.
    if (namespace == null && cachedData.isMember() && JSUseScopeProvider.getLexicalScope(this) != null) {
      builder.setNamespaceExplicitlyDeclared(false);
    }

    if (cachedData.getAccessType() != null) {
      builder.setAccessType(cachedData.getAccessType());
    }

    // Function-like comments are always typed Function, whatever elementType says, and carry the
    // return type plus one parameter entry per documented parameter.
    if (cachedData.seemsToBeFunction()) {
      builder.setType(JSImplicitElement.Type.Function)
        .setTypeString(cachedData.getReturnType());

      List<Pair<String, String>> preparedParameters = cachedData.getParameters();
      if (preparedParameters != null) {
        List<JSImplicitParameterStructure> parameters = new ArrayList<>();

        for(Pair<String, String> pair:preparedParameters) {
          // A parameter type that cannot be parsed falls back to the EMPTY decorator, so its type
          // text is null.
          JSParameterTypeDecorator decorator = JSTypeUtils.createParameterType(pair.second, JSTypeSource.EXPLICITLY_DECLARED);
          if (decorator == null) decorator = JSParameterTypeDecoratorImpl.EMPTY;
          JSType type = decorator.getSimpleType();
          String typeText = type != null ? type.getTypeText(JSType.TypeTextFormat.SIMPLE) : null;
          JSImplicitParameterStructure structure = new JSImplicitParameterStructure(pair.first,
                                                                                    typeText,
                                                                                    decorator.isOptional(),
                                                                                    decorator.isRest(),
                                                                                    true);
          parameters.add(structure);
        }
        builder.setParameters(parameters);
      }
    } else {
      builder.setType(elementType).setTypeString(cachedData.getType());

      // Non-function elements that come from a lends tag are marked as minor importance.
      if (cachedData.hasLendsTag()) {
        builder.setProperties(JSImplicitElement.Property.MinorImportance);
      }
    }

    return builder.toImplicitElement();
  }

  @Nullable
  private JSElementIndexingDataImpl processRecordType(@Nullable JSElementIndexingDataImpl data, @Nullable String typeName, @NotNull JSQualifiedName namespace) {
    JSType type = JSTypeUtils.createType(typeName, JSTypeSource.EMPTY);

    if (type instanceof JSRecordType) {
      Collection<JSImplicitElement> members = JSTypeUtils.getImplicitMembersFromRecordType((JSRecordType)type, namespace, this);

      if (data == null && !members.isEmpty()) {
        data = new JSElementIndexingDataImpl();
      }

      if (!members.isEmpty()) {
        assert data != null;
        data.addImplicitElements(members);
      }
    }
    return data;
  }

  public static boolean shouldCreateStub(final ASTNode node) {
    // Every JSDoc comment node gets a stub, whatever its content.
    return true;
  }

  private static JSDocCommentCachedData calculateCachedData(final ASTNode node) {
    // The builder walks the documentation text of the node and fills cachedData tag by tag.
    JSDocCommentCachedData cachedData = new JSDocCommentCachedData();
    JSDocumentationUtils.processDocumentationTextFromComment(node, new JSDocCommentCachedDataBuilder(cachedData, node));
    return cachedData;
  }

  @NotNull
  JSDocCommentCachedData getCachedData() {
    JSDocCommentCachedData cachedData = myCachedData;
    if (cachedData != null) {
      return cachedData;
    }

    cachedData = calculateCachedData(getNode());
    List<Pair<String, String>> typedefs = cachedData.getTypedefs();
    for (int i = 0; i < typedefs.size(); i++) {
      Pair<String, String> typedef = typedefs.get(i);

      String typedefName = typedef.first;
      // An unnamed typedef takes the name of the class the comment applies to. That name may also
      // be null.
      if (typedefName == null) typedefName = findNameOfClassAppliedTo(cachedData);

      String typedefType = typedef.second;
      Map<JSQualifiedName, String> properties = cachedData.getProperties();
      Set<String> genericParameters = new THashSet<>(cachedData.getGenericParameters());
      // Properties are folded into a record type. It is extended by the typedef's own type unless
      // that is the plain object type, then given the generic parameters and serialized. The
      // properties are then cleared, so only the first typedef in the loop absorbs them and later
      // getProperties calls no longer see them.
      if (properties != null && !properties.isEmpty()) {
        JSType newType = JSTypeUtils.buildRecordTypeFromProperties(properties, cachedData.getOptionals(), JSTypeSource.EMPTY);
        assert newType != null;
        JSType typedefJSType = JSTypeUtils.createTypeFromJSDoc(typedefType, JSTypeSource.EMPTY);

        if (!(typedefJSType instanceof JSObjectType) && typedefJSType != null) {
          newType = new JSExtendingTypeImpl(newType, typedefJSType, JSTypeSource.EMPTY);
        }

        newType = JSTypeUtils.addJSGenericParameters(newType, genericParameters);
        typedefType = JSTypeUtils.serializeType(newType);

        cachedData.clearProperties();
      } else if (cachedData.seemsToBeFunction() && typedefs.size() == 1) {
        List<JSParameterTypeDecorator> decorators = new SmartList<>();
        List<Pair<String, String>> preparedParameters = ObjectUtils.coalesce(cachedData.getParameters(), Collections.emptyList());
        for (Pair<String, String> pair : preparedParameters) {
          JSParameterTypeDecorator decorator = JSTypeUtils.createParameterType(pair.second, JSTypeSource.EXPLICITLY_DECLARED);
          if (decorator != null && !genericParameters.isEmpty()) {
            decorator = new JSParameterTypeDecoratorImpl(JSTypeUtils.addJSGenericParameters(decorator.getSimpleType(), genericParameters),
                                                              decorator.isOptional(), decorator.isRest(), decorator.isExplicitlyDeclared());
          }
          // Unparsable parameter types still take a slot as EMPTY, which keeps parameter positions
          // aligned.
          if (decorator == null) decorator = JSParameterTypeDecoratorImpl.EMPTY;
          decorators.add(decorator);
        }

        JSType returnType = JSTypeUtils.createType(cachedData.getReturnType(), JSTypeSource.EMPTY);
        returnType = JSTypeUtils.addJSGenericParameters(returnType, genericParameters);
        // If there are no parameters and no return type, the typedef keeps its original type text.
        if (!decorators.isEmpty() || returnType != null) {
          JSFunctionTypeImpl functionType = new JSFunctionTypeImpl(JSTypeSource.EMPTY, decorators, returnType);
          typedefType = JSTypeUtils.serializeType(functionType);
        }
      }

      // A null type is stored as "*", so every stored typedef has a non-null type.
      typedefs.set(i, Pair.create(typedefName, typedefType != null ? typedefType : "*"));
    }

    myCachedData = cachedData;

    return cachedData;
  }

  @Override
  public void clearCaches() {
    super.clearCaches();
    myCachedData = null;
  }

  @Override
  public boolean isValidHost() {
    return true;
  }

  @Override
  public PsiLanguageInjectionHost updateText(@NotNull String newText) {
    // The new text is parsed as a standalone JavaScript tree before any replacement happens.
    ASTNode newTree = JSChangeUtil.createJSTreeFromText(getProject(), newText);
    // Puts the freshly parsed comment in this one's place only when the new text parses as a doc
    // comment. Otherwise this element is returned unchanged.
    return newTree.getElementType() == JSStubElementTypes.DOC_COMMENT ? (JSDocComment)replace(newTree.getPsi()) : this;
  }

  @NotNull
  @Override
  public LiteralTextEscaper<? extends PsiLanguageInjectionHost> createLiteralTextEscaper() {
    // The simple escaper maps injected text one to one onto the comment text.
    LiteralTextEscaper escaper = LiteralTextEscaper.createSimple(this);

    return escaper;
  }

  @Override
  @Nullable
  public String getThisType() {
    // Returns the this-type recorded in the parsed tags, or null when none was given.
    return getCachedData().getThisType();
  }

  @Override
  public boolean hasConstTag() {
    final JSDocCommentStub stub = getGreenStub();
    // The const flag is read from the stub when one is loaded.
    if (stub != null) return stub.hasConstTag();

    return getCachedData().hasConstTag();
  }

  @Override
  @NotNull
  public List<Pair<String, String>> getTypedefs() {
    // Returns the post-processed list, in which every type is non-null and names have been filled
    // where possible.
    return getCachedData().getTypedefs();
  }

  @Override
  @Nullable
  public String getEnumType() {
    return getCachedData().getEnumType();
  }

  @Override
  @Nullable
  public String findNameOfClassAppliedTo() {
    return findNameOfClassAppliedTo(getCachedData());
  }

  /**
   * Chooses between a name from the tags (class tag first, else explicit name plus namespace) and
   * the name of the attached code. A constructor inside a class uses the class as the attached
   * element.
   */
  @Nullable
  private String findNameOfClassAppliedTo(@NotNull final JSDocCommentCachedData cachedData) {
    JSQualifiedName qName = cachedData.getClassName();
    if (qName == null) {
      String explicitName = cachedData.getExplicitName();
      qName = explicitName != null ? JSQualifiedNameImpl.create(explicitName, cachedData.getNamespace()) : null;
    }

    PsiElement namedElement = JSDocumentationUtils.findAttachedElementFromComment(this);
    if (namedElement instanceof JSFunction && ((JSFunction)namedElement).isConstructor() && namedElement.getContext() instanceof JSClass) {
      namedElement = namedElement.getContext();
    }
    String codeName = JSDocumentationUtils.getQualifiedNameFromPsi(namedElement);

    // The tag name wins only when the code name is null or does not end with it. For example, tag
    // Foo and code a.Foo gives a.Foo, while tag b.Foo and code a.Foo gives b.Foo.
    return qName != null && (codeName == null || !codeName.endsWith(qName.getQualifiedName())) ? JSQualifiedNameImpl.toString(qName) : codeName;
  }

  @Override
  @Nullable
  public String getReturnType() {
    // Returns the return type recorded in the parsed tags, or null when none was given.
    return getCachedData().getReturnType();
  }

  @Override
  public boolean hasInstanceTag(){
    // Answered from parsed data only, since the stub has no such flag.
    return getCachedData().hasInstanceTag();
  }

  @Override
  @Nullable
  public String getAlias() {
    // The alias is taken from the stub when present, otherwise from the parsed tags.
    final JSDocCommentStub stub = getGreenStub();
    if (stub != null) return stub.getAlias();

    return getCachedData().getAlias();
  }
}
