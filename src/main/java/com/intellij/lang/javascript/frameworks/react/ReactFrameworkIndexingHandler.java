/*
 * Feeds React-specific data into the JavaScript indexer and type evaluator. During indexing it
 * adds implicit elements: a composite-component class for the variable or assignment that receives
 * a React component call, "props" and "state" members for ES6 classes extending a possible React
 * class with type arguments, and "props.<name>" entries for propTypes members or PropTypes-valued
 * properties. It also records the component name wrapped by a call inside an export assignment.
 * During type evaluation, in JSX files that are not TypeScript, it gives types to component props
 * parameters, props fields and the implicit props and state members. Other hooks choose which call
 * expressions get stubs and map the "react" and "reactDom" export aliases to static namespaces.
 */
package com.intellij.lang.javascript.frameworks.react;

import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.lang.ecmascript6.ES6StubElementTypes;
import com.intellij.lang.ecmascript6.psi.ES6Class;
import com.intellij.lang.ecmascript6.psi.JSExportAssignment;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.dialects.JSXHarmonyLanguageDialect;
import com.intellij.lang.javascript.documentation.JSDocumentationUtils;
import com.intellij.lang.javascript.index.FrameworkIndexingHandler;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSElementBase;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSField;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.JSTypeDeclaration;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceList;
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceListMember;
import com.intellij.lang.javascript.psi.resolve.JSClassResolver;
import com.intellij.lang.javascript.psi.resolve.JSEvaluateContext;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.resolve.JSTypeEvaluator;
import com.intellij.lang.javascript.psi.stubs.JSElementIndexingData;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElement;
import com.intellij.lang.javascript.psi.stubs.impl.JSElementIndexingDataImpl;
import com.intellij.lang.javascript.psi.stubs.impl.JSImplicitElementImpl;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.lang.javascript.psi.types.JSTypeCastUtil;
import com.intellij.lang.javascript.psi.types.JSTypeContext;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.types.JSFileElementType;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.ThreeState;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ReactFrameworkIndexingHandler extends FrameworkIndexingHandler {
  public static final String REACT_COMPOSITE_COMPONENT = "ReactCompositeComponent";
  public static final String REACT_COMPONENT = "ReactComponent";

  static {
    JSImplicitElement.ourUserStringsRegistry.registerUserString("r");
  }

  /**
   * Key under which processExportAssignmentCall stores the wrapped component's name; the static
   * block below registers it with the indexing data's user-string keys.
   */
  public static final String WRAPPED_COMPONENT_NAME = "wrapped.component.name";

  static {
    JSElementIndexingData.ourUserStringKeysRegisty.registerUserString(WRAPPED_COMPONENT_NAME);
  }

  @Override
  public void processCallExpression(@NotNull JSCallExpression node, @NotNull JSElementIndexingData outData) {
    // Runs before and regardless of the component check, so for export default connect(Foo) the
    // name "Foo" is recorded even though the outer call is not itself a component.
    if (node.getContext() instanceof JSExportAssignment) processExportAssignmentCall(node, outData);
    if (!JSXHarmonyLanguageDialect.isReactComponent(node)) return;
    addClassFromVariable(node, outData);
  }

  /**
   * Each argument is unwrapped at most one level: a nested call is replaced by its first argument,
   * so in export default a(b(Comp)) the argument b(Comp) yields Comp. Deeper calls stay call
   * expressions and are ignored.
   */
  private static void processExportAssignmentCall(@NotNull JSCallExpression node, @NotNull JSElementIndexingData indexingData) {
    for (JSExpression expression : node.getArguments()) {
      if (expression instanceof JSCallExpression && ((JSCallExpression)expression).getArguments().length > 0) {
        expression = ((JSCallExpression)expression).getArguments()[0];
      }
      if (expression instanceof JSReferenceExpression) {
        final JSReferenceExpression referenceExpression = (JSReferenceExpression)expression;
        // Qualified references such as ns.Comp are skipped; only a bare identifier that passes
        // isComponentName is stored.
        if (referenceExpression.getQualifier() == null) {
          String referencedName = referenceExpression.getReferenceName();
          if (ReactXmlExtension.isComponentName(referencedName)) {
            indexingData.putUserString(WRAPPED_COMPONENT_NAME, referencedName);
          }
        }
      }
    }
  }

  @Override
  @Nullable
  public JSElementIndexingDataImpl processClass(@NotNull JSClass declaredClass, @Nullable JSElementIndexingDataImpl baseResult) {
    if (declaredClass instanceof ES6Class) {
      String qname = declaredClass.getQualifiedName();
      if (qname != null) {
        JSReferenceList list = declaredClass.getExtendsList();
        if (list != null) {
          for (JSReferenceListMember member : list.getMembers()) {
            String referenceText = member.getReferenceText();
            JSTypeDeclaration[] typeArguments = member.getTypeArguments();
            if (referenceText != null && JSXPropTypesUtil.isPossibleReactClassName(referenceText) && typeArguments.length > 0) {
              JSImplicitElementImpl.Builder builder = buildClassProperty(declaredClass, qname, "props");

              // baseResult may come in null; it is created only once there is an element to add.
              if (baseResult == null) baseResult = new JSElementIndexingDataImpl();
              baseResult.addImplicitElement(builder.toImplicitElement());

              if (typeArguments.length > 1) {
                builder = buildClassProperty(declaredClass, qname, "state");
                baseResult.addImplicitElement(builder.toImplicitElement());
              }
              return baseResult;
            }
          }
        }
      }
    }
    return super.processClass(declaredClass, baseResult);
  }

  /**
   * Builds a public implicit property with the given name, anchored at the class and namespaced
   * under the class's qualified name, so "props" on class a.B sits in namespace a.B.
   */
  @NotNull
  private static JSImplicitElementImpl.Builder buildClassProperty(@NotNull JSClass declaredClass,
                                                                  @NotNull String classQName,
                                                                  @NotNull String name) {
    JSImplicitElementImpl.Builder builder = new JSImplicitElementImpl.Builder(name, declaredClass)
      .setNamespace(JSQualifiedNameImpl.fromQualifiedName(classQName))
      .setAccessType(JSAttributeList.AccessType.PUBLIC)
      .setType(JSImplicitElement.Type.Property);
    return builder;
  }

  /**
   * The component's name comes from the nearest enclosing variable, or failing that from the
   * definition of the nearest enclosing assignment. The class element is anchored at the call,
   * typed REACT_COMPOSITE_COMPONENT, and added only when isClassOrInterface reports NONE for the
   * named element.
   */
  private static void addClassFromVariable(JSCallExpression node, @NotNull JSElementIndexingData indexingData) {
    JSQualifiedNamedElement element = (JSQualifiedNamedElement) PsiTreeUtil.getParentOfType(node, JSVariable.class);
    if (element == null) {
      JSAssignmentExpression assignmentExpression = PsiTreeUtil.getParentOfType(node, JSAssignmentExpression.class);
      element = assignmentExpression != null? assignmentExpression.getDefinitionExpression():null;
    }

    if (element != null) {
      String name = element.getName();
      // Nothing is indexed for a target without a name.
      if (name == null) return;
      final JSElementBase.ClassOrInterface classOrInterface = JSDocumentationUtils.isClassOrInterface(element);

      if (classOrInterface == JSElementBase.ClassOrInterface.NONE) {
        JSQualifiedNamedElement parent = element;
        JSImplicitElementImpl.Builder builder = new JSImplicitElementImpl.Builder(name, node)
          .setNamespace(parent.getNamespace())
          .setType(JSImplicitElement.Type.Class)
          .setTypeString(REACT_COMPOSITE_COMPONENT);

        indexingData.addImplicitElement(builder.toImplicitElement());
      }
    }
  }

  /**
   * REACT_COMPONENT is added once for being inside a React component call and again when the
   * enclosing class has propTypes, so it can appear twice in names.
   */
  @Override
  public void addContextNames(PsiElement element, List<String> names) {
    if (element == null) return;
    JSCallExpression parent = PsiTreeUtil.getParentOfType(element, JSCallExpression.class);
    if (parent != null && JSXHarmonyLanguageDialect.isReactComponent(parent)) {
      names.add(REACT_COMPONENT);
    }
    if (hasPropTypes(element)) {
      names.add(REACT_COMPONENT);
    }
  }

  @Override
  @Nullable
  public JSElementIndexingData processAnyProperty(@NotNull JSProperty property, @Nullable JSElementIndexingData outData) {
    String name = property.getName();
    if (name == null) return outData;
    JSQualifiedName ns = property.getNamespace();
    // Two kinds of property qualify: members of a propTypes namespace, as in Foo.propTypes =
    // {size: ...}, and any property whose value is a PropTypes-qualified reference.
    boolean propTypesNamespace = ns != null && "propTypes".equals(ns.getName());
    if (propTypesNamespace || shouldCreateImplicitElement(property)) {
      // In the propTypes case the entry goes under the namespace's parent, giving Foo.props.size;
      // otherwise it has no parent and becomes props.size.
      JSQualifiedName parentNs = propTypesNamespace? ns.getParent() : null;
      if (outData == null) outData = new JSElementIndexingDataImpl();
      JSQualifiedNameImpl propsReference = JSQualifiedNameImpl.create("props", parentNs);
      JSQualifiedNameImpl reactPropsReference = JSQualifiedNameImpl.create(name, propsReference);
      JSImplicitElementImpl propsImplicitElement = JSXPropTypesUtil.createImplicitReactPropsElement(property, reactPropsReference);
      outData.addImplicitElement(propsImplicitElement);
      PsiElement element = property.getParent();
      // Only the first property of a propTypes object literal also creates the single "props"
      // property, typed by its qualified name (Foo.props), so the literal yields one props
      // declaration instead of one per member.
      if (propTypesNamespace && element instanceof JSObjectLiteralExpression && ((JSObjectLiteralExpression)element).getFirstProperty() == property) {
        JSImplicitElementImpl.Builder builder = new JSImplicitElementImpl.Builder(propsReference, property)
          .setNamespace(parentNs)
          .setTypeString(propsReference.getQualifiedName())
          .setType(JSImplicitElement.Type.Property);
        outData.addImplicitElement(builder.toImplicitElement());
      }
      // Also asks for the property itself to be put into the symbol index.
      outData.setAddUnderlyingElementToSymbolIndex(true);
    }
    return outData;
  }

  /**
   * Walks the qualifier chain of the value and answers true if any qualifier is named PropTypes,
   * so React.PropTypes.string and PropTypes.string.isRequired both match. The last name is not
   * checked, so a bare PropTypes value yields false, as does any non-reference value.
   */
  private static boolean shouldCreateImplicitElement(@NotNull JSProperty property) {
    JSExpression value = property.getValue();
    if (value instanceof JSReferenceExpression) {
      JSExpression qualifier = ((JSReferenceExpression)value).getQualifier();
      while (qualifier instanceof JSReferenceExpression) {
        if ("PropTypes".equals(((JSReferenceExpression)qualifier).getReferenceName())) {
          return true;
        }
        qualifier = ((JSReferenceExpression)qualifier).getQualifier();
      }
    }
    return false;
  }

  @Override
  public boolean addTypeFromResolveResult(@NotNull JSTypeEvaluator evaluator, @NotNull JSEvaluateContext context, @NotNull PsiElement result) {
    // Nothing is added for non-JSX elements or for files whose dialect is TypeScript.
    if (!(result instanceof JSElement) || !jsJSXWithoutTypeScript(context, result)) return false;
    if (result instanceof JSParameter) {
      JSFunction function = ((JSParameter)result).getDeclaringFunction();
      if (function != null && ReactXmlExtension.isComponentName(function.getName())) {
        // Only the first parameter of a function with a component name gets the props type, as in
        // function Button(props); later parameters fall through.
        if (result == ArrayUtil.getFirstElement(function.getParameters())) {
          return addPropsTypeFromQualifiedName(evaluator, result, function);
        }
      }
    }
    if (result instanceof JSField && "props".equals(((JSField)result).getName())) {
      // The class comes from the expression being evaluated, not from the field, and must be
      // accepted as a class component with YES; NO or UNSURE falls through to false.
      JSClass jsClass = JSResolveUtil.getClassOfContext(context.getProcessedExpression());
      if (jsClass != null && ReactXmlExtension.isAcceptableClassComponent(jsClass) == ThreeState.YES) {
        return addPropsTypeFromQualifiedName(evaluator, result, jsClass);
      }
    }
    else if (result instanceof JSImplicitElement) {
      String name = ((JSImplicitElement)result).getName();
      PsiElement parent = result.getParent();
      boolean isState = "state".equals(name);
      // Implicit "props" and "state" members added by processClass take the class's generic type
      // argument, the first for props and the second for state.
      if (parent instanceof JSClass && (isState || "props".equals(name))) {
        JSType resultType = JSXPropTypesUtil.getClassComponentGenericType((JSClass)parent, isState);
        if (resultType != null) {
          JSRecordType recordType = resultType.asRecordType();
          // asRecordType returns NO_RECORD_TYPE when the type has no record form, in which case
          // the type is added as it is.
          evaluator.addType(recordType != JSTypeCastUtil.NO_RECORD_TYPE? recordType : resultType, result);
          return true;
        }
      }
    }
    return false;
  }

  private static boolean jsJSXWithoutTypeScript(@NotNull JSEvaluateContext context, @NotNull PsiElement result) {
    // The target file is preferred for the dialect check; the resolved element is used only when
    // targetFile is null.
    PsiElement element = ObjectUtils.coalesce(context.targetFile, result);
    return DialectDetector.isJSX(element) && !DialectDetector.isTypeScript(element);
  }

  /**
   * Adds the named type "<qualified name>.props", such as Button.props, which is the name
   * processAnyProperty uses for the props member built from propTypes. It returns false even
   * though a type was added.
   */
  private static boolean addPropsTypeFromQualifiedName(@NotNull JSTypeEvaluator evaluator,
                                                       @NotNull PsiElement result,
                                                       @NotNull JSQualifiedNamedElement element) {
    String qName = element.getQualifiedName();
    JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(result, false);
    JSType type = JSNamedTypeFactory.createType(qName + "." + "props", typeSource, JSContext.INSTANCE);
    evaluator.addType(type, result);
    return false;
  }

  @Override
  public boolean shouldCreateStubForCallExpression(ASTNode node) {
    ASTNode parent = node.getTreeParent();
    if (parent.getElementType() == ES6StubElementTypes.EXPORT_DEFAULT_ASSIGNMENT) {
      ASTNode treeParent = parent.getTreeParent();
      if (treeParent != null) {
        IElementType elementType = treeParent.getElementType();
        if (elementType instanceof JSFileElementType) {
          Language language = elementType.getLanguage();
          return language == JavaScriptSupportLoader.TYPESCRIPT_JSX || language.isKindOf(JavaScriptSupportLoader.JSX_HARMONY);
        }
      }
    }

    // Any other call is stubbed only when its callee is a reference whose name is forwardRef, for
    // example React.forwardRef(...) or forwardRef(...).
    ASTNode methodExpression = node.getFirstChildNode();
    if (methodExpression.getElementType() != JSElementTypes.REFERENCE_EXPRESSION) return false;

    // The last child node of the reference expression is its name, compared here by its
    // characters.
    ASTNode referencedNameElement = methodExpression.getLastChildNode();
    return referencedNameElement != null && StringUtil.equals(referencedNameElement.getChars(), "forwardRef");
  }

  /**
   * Outside ES6 files, or outside any class, the lookup list is empty and the answer is false.
   * Otherwise it searches the element's resolve scope for "<class qualified name>.propTypes",
   * implicit elements included, so entries from processAnyProperty count.
   */
  protected boolean hasPropTypes(PsiElement element) {
    JSClass jsClass = DialectDetector.isES6(element) ? PsiTreeUtil.getParentOfType(element, JSClass.class) : null;
    final GlobalSearchScope searchScope = JSResolveUtil.getResolveScope(element);
    String qname = jsClass != null ? jsClass.getQualifiedName() + "." + "propTypes" : null;
    final Collection<?> propTypes = qname != null ?
                                    JSClassResolver.getInstance().findElementsByQNameIncludingImplicit(qname, searchScope) :
                                    Collections.emptyList();

    return !propTypes.isEmpty();
  }

  @Nullable
  @Override
  public JSType getExportsInnerAliasType(@NotNull JSQualifiedName referencedName, @NotNull JSTypeSource typeSource) {
    JSQualifiedNameImpl referencedNameImpl = (JSQualifiedNameImpl)referencedName;
    boolean isReact = referencedNameImpl.matches("react");
    if (isReact) {
      return JSNamedTypeFactory.createNamespace(JSQualifiedNameImpl.create("React", null), typeSource, JSTypeContext.STATIC, true, false);
    }
    else if (referencedNameImpl.matches("reactDom")) {
      return JSNamedTypeFactory.createNamespace(JSQualifiedNameImpl.create("ReactDOM", null), typeSource,  JSTypeContext.STATIC, true, false);
    }
    return null;
  }
}
