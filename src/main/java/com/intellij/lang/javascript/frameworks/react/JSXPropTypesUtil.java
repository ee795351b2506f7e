/*
 * Finds the props that React-style components declare, and the types of those props, for use with
 * JSX tags. One path turns a component's qualified name into its propTypes name and resolves it.
 * It unwraps initializers, references and single-return getters until it reaches object literals,
 * then turns their properties and spread members into implicit elements. A second path converts
 * PropTypes validator expressions into JS types, and converts types back into validator source
 * text. A third path starts at getGenericPropType: it reads a props type from each class,
 * function, Flow cast or TypeScript-typed element of a component, and unions the results. Every
 * method is static and keeps no state between calls.
 */
package com.intellij.lang.javascript.frameworks.react;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.flow.psi.impl.FlowJSTypeCastImpl;
import com.intellij.lang.javascript.frameworks.react.tsx.TypeScriptReactComponentUtil;
import com.intellij.lang.javascript.psi.JSArrayLiteralExpression;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSField;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionType;
import com.intellij.lang.javascript.psi.JSInitializerOwner;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSParameterListElement;
import com.intellij.lang.javascript.psi.JSParameterTypeDecorator;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSSpreadExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecma6.JSTypeDeclaration;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunction;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInterface;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeAlias;
import com.intellij.lang.javascript.psi.ecma6.impl.JSLocalImplicitElementImpl;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceList;
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceListMember;
import com.intellij.lang.javascript.psi.resolve.ES6QualifiedNameResolver;
import com.intellij.lang.javascript.psi.resolve.JSClassResolver;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.resolve.JSTypeEvaluator;
import com.intellij.lang.javascript.psi.stubs.JSElementIndexingData;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElement;
import com.intellij.lang.javascript.psi.stubs.impl.JSImplicitElementImpl;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSArrayType;
import com.intellij.lang.javascript.psi.types.JSArrayTypeImpl;
import com.intellij.lang.javascript.psi.types.JSCompositeTypeImpl;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSContextualUnionTypeImpl;
import com.intellij.lang.javascript.psi.types.JSGenericTypeImpl;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.lang.javascript.psi.types.JSRecordTypeImpl;
import com.intellij.lang.javascript.psi.types.JSResolvableType;
import com.intellij.lang.javascript.psi.types.JSResolvedTypeInfo;
import com.intellij.lang.javascript.psi.types.JSTypeContext;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.JSUnionOrIntersectionType;
import com.intellij.lang.javascript.psi.types.TypeScriptTypeParser;
import com.intellij.lang.javascript.psi.types.evaluable.JSTypeWithDeclarations;
import com.intellij.lang.javascript.psi.types.primitives.JSBooleanType;
import com.intellij.lang.javascript.psi.types.primitives.JSNumberType;
import com.intellij.lang.javascript.psi.types.primitives.JSStringType;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.RecursionManager;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.ArrayUtil;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Stream;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * All logic here should reflect React.PropTypes namespace docs
 */
public class JSXPropTypesUtil {
  /**
   * Validator member that marks a prop as required. processPropTypesExpression strips it and
   * reports the prop as required.
   */
  public static final String PROPS_IS_REQUIRED_NAME = "isRequired";

  /**
   * Looks up every element declared under the component's propTypes name, including implicit ones,
   * and expands each one into prop elements. The name is derived by text replacement: for example,
   * "App.props" becomes "App.propTypes".
   */
  @NotNull
  public static Stream<JSPsiElementBase> resolveNamespacePropTypes(@NotNull ReactComponent reactComponent, @NotNull GlobalSearchScope scope) {
    final String namespace = reactComponent.getNamespace().replace(".props", ".propTypes");
    final Collection<JSPsiElementBase> elements = JSClassResolver.getInstance().findElementsByQNameIncludingImplicit(namespace, scope);

    if (elements.size() == 0) return Stream.empty();

    // distinct() drops a prop element reached through more than one declaration of the same name,
    // so it is returned once.
    return elements.stream()
      .flatMap(element -> getPropTypesForNamespaceElement(element))
      .distinct();
  }

  /**
   * Sends each meaningful element through a fixed chain of unwrapping steps: an owner's
   * initializer, then a definition's reference or initializer, then a getter with one return. Each
   * step works on the result of the previous one, so a reference that resolves to a getter is
   * still unwrapped. Only an element that ends as an object literal yields props; anything else
   * yields an empty stream.
   */
  @NotNull
  private static Stream<JSPsiElementBase> getPropTypesForNamespaceElement(@NotNull JSPsiElementBase element) {
    final Collection<PsiElement> meaningfulElements = JSStubBasedPsiTreeUtil.calculateMeaningfulElements(element);

    return meaningfulElements.stream().flatMap(meaningfulElement -> {
      if (meaningfulElement instanceof JSInitializerOwner) {
        final JSExpression initializer = ((JSInitializerOwner)meaningfulElement).getInitializerOrStub();
        if (initializer != null) {
          meaningfulElement = initializer;
        }
      }

      if (meaningfulElement instanceof JSDefinitionExpression) {
        // A definition whose initializer is a textual reference to another name is resolved by
        // that qualified name, and only the first resolved element is kept. If nothing resolves,
        // the element becomes null, every later instanceof check fails and the stream is empty.
        final String reference = ((JSDefinitionExpression)meaningfulElement).getInitializerReference();
        if (!StringUtil.isEmptyOrSpaces(reference)) {
          final Collection<PsiElement> resolvedElements =
            new ES6QualifiedNameResolver(meaningfulElement, true).resolveQualifiedName(reference);

          meaningfulElement = ContainerUtil.getFirstItem(resolvedElements);
        }
        else {
          final JSExpression initializerOrStub = ((JSDefinitionExpression)meaningfulElement).getInitializerOrStub();
          if (initializerOrStub != null) {
            meaningfulElement = initializerOrStub;
          }
        }
      }

      // Handles a getter such as `static get propTypes() { return {...}; }`. Only a getter with
      // exactly one returned expression is unwrapped; with zero or several returns the getter
      // stays as it is and produces nothing.
      if (meaningfulElement instanceof JSFunction && ((JSFunction)meaningfulElement).isGetProperty()) {
        final List<JSExpression> expressions = JSStubBasedPsiTreeUtil.findReturnedExpressions((JSFunction)meaningfulElement);

        if (expressions.size() == 1) {
          meaningfulElement = ContainerUtil.getFirstItem(expressions);
        }
      }

      if (meaningfulElement instanceof JSObjectLiteralExpression) {
        return convertObjectLiteralToPropsType((JSObjectLiteralExpression)meaningfulElement);
      }

      return Stream.empty();
    });
  }

  /**
   * Collects props in source order. Each plain property adds one element and each spread may add
   * many; any other kind of literal member is ignored.
   */
  @NotNull
  private static Stream<JSPsiElementBase> convertObjectLiteralToPropsType(@NotNull JSObjectLiteralExpression expression) {
    final JSElement[] properties = expression.getPropertiesIncludingSpreads();
    if (properties.length == 0) return Stream.empty();

    final List<JSPsiElementBase> result = ContainerUtil.newSmartList();
    for (JSElement element : properties) {
      if (element instanceof JSProperty) {
        addSimpleProperty(result, (JSProperty)element);
      }
      else if (element instanceof JSSpreadExpression) {
        addSpreadProperties(result, (JSSpreadExpression)element);
      }
    }

    return result.stream();
  }

  /**
   * Takes the props from the evaluated type of the spread operand. A member whose single source is
   * a JSProperty is handled like a literal property, and any other JSPsiElementBase source is
   * added as it is; other members are dropped.
   */
  private static void addSpreadProperties(@NotNull List<JSPsiElementBase> result, @NotNull JSSpreadExpression element) {
    final PsiFile file = element.getContainingFile();
    if (file == null) return;

    final JSType type = element.getInnerExpressionType();
    if (type == null) return;

    final JSRecordType recordType = type.asRecordType();
    final Collection<JSRecordType.PropertySignature> properties = recordType.getProperties();

    for (JSRecordType.PropertySignature member : properties) {
      final PsiElement sourceElement = member.getMemberSource().getSingleElement();
      if (sourceElement instanceof JSProperty) {
        addSimpleProperty(result, (JSProperty)sourceElement);
      }
      else if (sourceElement instanceof JSPsiElementBase) {
        result.add((JSPsiElementBase)sourceElement);
      }
    }

    // When the record type has no properties but the type knows its declarations, the namespace
    // expansion is run again on those declarations. RecursionManager guards this spread element,
    // so a spread that leads back to itself returns null, which is skipped, instead of recursing
    // forever.
    if (properties.isEmpty() && type instanceof JSTypeWithDeclarations) {
      final List<JSPsiElementBase> resultsFromSpread = RecursionManager.doPreventingRecursion(element, false,
                                                                                              () -> StreamEx
                                                                                                .of(((JSTypeWithDeclarations)type)
                                                                                                      .getDeclarations())
                                                                                                .select(JSPsiElementBase.class)
                                                                                                .flatMap(
                                                                                                  JSXPropTypesUtil::getPropTypesForNamespaceElement)
                                                                                                .toList());

      if (resultsFromSpread != null) {
        result.addAll(resultsFromSpread);
      }
    }
  }

  /**
   * Adds exactly one element per named property, and skips unnamed properties. An implicit element
   * already indexed for the property is reused when it sits under props; otherwise a new local
   * element is made.
   */
  private static void addSimpleProperty(@NotNull List<JSPsiElementBase> result, @NotNull JSProperty property) {
    final String name = property.getName();
    if (name == null) return;

    final JSElementIndexingData data = property.getIndexingData();
    if (data != null) {
      final Collection<JSImplicitElement> elements = data.getImplicitElements();

      if (elements != null) {
        for (JSImplicitElement element : elements) {
          // The suffix is built from the implicit element's own name. An element named "title"
          // with the qualified name "App.props.title" matches, and the first match ends the
          // method.
          if (element.getQualifiedName().endsWith("props." + element.getName())) {
            result.add(element);
            return;
          }
        }
      }
    }

    result.add(createSimpleImplicitElement(property, name));
  }

  /**
   * Builds an indexed implicit property element under the given qualified name. When the property
   * has a value, its validator is converted to a type and serialized into the type string. For
   * example, `title: PropTypes.string.isRequired` gives a String type plus the required marker. A
   * property without a value gets neither.
   */
  @NotNull
  public static JSImplicitElementImpl createImplicitReactPropsElement(@NotNull JSProperty property, @NotNull JSQualifiedNameImpl prop) {
    JSImplicitElementImpl.Builder propBuilder = new JSImplicitElementImpl.Builder(prop, property)
      .setContext(JSContext.UNKNOWN)
      .setType(JSImplicitElement.Type.Property)
      .setNamespaceExplicitlyDeclared(true);
    JSExpression value = property.getValue();
    if (value != null) {
      final Pair<JSType, Boolean> pair = processPropTypesExpression(value);
      propBuilder = propBuilder
        .setTypeString(JSTypeUtils.serializeType(pair.first));

      // "r" marks the prop as required
      if (pair.second) {
        propBuilder.setUserString("r");
      }
    }

    return propBuilder.toImplicitElement();
  }

  /**
   * A local element with no type string, so props found this way carry no type information.
   */
  private static JSImplicitElement createSimpleImplicitElement(@NotNull JSProperty property, @NotNull String name) {
    return new JSLocalImplicitElementImpl(name, null, property, JSImplicitElement.Type.Property);
  }


  /**
   * Returns the type of the selected type argument, or null when the extends clause supplies none.
   */
  @Nullable
  public static JSType getClassComponentGenericType(@NotNull JSClass contextClass, boolean isState) {
    final JSTypeDeclaration declaration = getClassComponentGenericDeclaration(contextClass, isState);
    return declaration != null ? declaration.getJSType() : null;
  }

  /**
   * Scans the extends list for the first React component class name that has enough type
   * arguments. Props sit at index 0 and state at index 1, except with exactly three arguments,
   * where both shift up by one. For example, `Component<P, S>` with isState gives S, and `<A, P,
   * S>` without isState gives P. A matching name with too few arguments is passed over, and later
   * members are still checked.
   */
  @Nullable
  public static JSTypeDeclaration getClassComponentGenericDeclaration(@NotNull JSClass contextClass,
                                                                      boolean isState) {
    final JSReferenceList list = contextClass.getExtendsList();
    if (list == null) return null;

    for (JSReferenceListMember refMember : list.getMembers()) {
      final String text = refMember.getReferenceText();
      if (text != null && isPossibleReactClassName(text)) {
        JSTypeDeclaration[] arguments = refMember.getTypeArguments();

        final int argsLength = arguments.length;
        final int startIndex = isState ? 1 : 0;

        if (argsLength > startIndex) {
          return argsLength == 3 ? arguments[startIndex + 1] : arguments[startIndex];
        }
      }
    }

    return null;
  }

  /**
   * Compares only the text after the last dot, so "React.Component" is checked as "Component".
   * Text that ends with a dot is checked whole, because the index then equals the length.
   */
  public static boolean isPossibleReactClassName(@NotNull String text) {
    int index = text.lastIndexOf('.') + 1;
    String className = text.contains(".") && index < text.length() ? text.substring(index) : text;
    return TypeScriptReactComponentUtil.REACT_COMPONENT_NAMES.contains(className);
  }

  /**
   * Maps a validator expression to a type plus a required flag. A trailing `.isRequired` is
   * removed first, so later checks see only the bare validator. Plain references map by their last
   * name: string, object, number, array and symbol become capitalized named types (for example,
   * "number" becomes "Number"), bool becomes Boolean and func becomes a function type. Calls to
   * instanceOf, shape, oneOf and arrayOf are handled. Every other form becomes the any type and
   * still keeps the required flag.
   */
  @NotNull
  private static Pair<JSType, Boolean> processPropTypesExpression(@NotNull JSExpression expression) {
    boolean isRequired = false;

    if (expression instanceof JSReferenceExpression && PROPS_IS_REQUIRED_NAME.equals(((JSReferenceExpression)expression).getReferenceName())) {
      isRequired = true;
      // If the reference has no qualifier, expression becomes null, none of the later checks match
      // and the any type is returned as required.
      expression = ((JSReferenceExpression)expression).getQualifier();
    }

    JSTypeSource emptySource = JSTypeSource.EMPTY;
    if (expression instanceof JSReferenceExpression) {
      final String name = ((JSReferenceExpression)expression).getReferenceName();
      if ("string".equals(name)
          || "object".equals(name)
          || "number".equals(name)
          || "array".equals(name)
          || "symbol".equals(name)) {
        return Pair.create(JSNamedTypeFactory.createType(StringUtil.capitalize(name), emptySource, JSContext.INSTANCE), isRequired);
      }

      if ("bool".equals(name)) return Pair.create(JSNamedTypeFactory.createType("Boolean", emptySource, JSContext.INSTANCE), isRequired);
      if ("func".equals(name)) return Pair.create(JSNamedTypeFactory.createFunctionType(emptySource, JSTypeContext.INSTANCE, false), isRequired);
    }

    if (expression instanceof JSCallExpression) {
      final JSExpression methodExpression = ((JSCallExpression)expression).getMethodExpression();
      // A call whose callee is not a plain reference cannot be named, so it maps to any.
      if (!(methodExpression instanceof JSReferenceExpression)) return Pair.create(JSAnyType.get(emptySource), isRequired);

      final String name = ((JSReferenceExpression)methodExpression).getReferenceName();
      final JSExpression firstArgument = ArrayUtil.getFirstElement(((JSCallExpression)expression).getArguments());

      // The argument's source text becomes the type name, so `instanceOf(Date)` gives the named
      // type "Date". A non-reference argument falls through to any.
      if (StringUtil.equals(name, "instanceOf") && firstArgument instanceof JSReferenceExpression) {
        final String text = firstArgument.getText();
        return Pair.create(JSNamedTypeFactory.createType(text, emptySource, JSContext.INSTANCE), isRequired);
      }

      if (StringUtil.equals(name, "shape") && firstArgument instanceof JSObjectLiteralExpression) {
        JSObjectLiteralExpression shapeLiteral = ((JSObjectLiteralExpression)firstArgument);
        ArrayList<JSRecordType.TypeMember> properties = new ArrayList<>();
        // Each shape entry is converted recursively. Entries that lack a name or a value are
        // skipped, not typed as any.
        for (JSProperty property : shapeLiteral.getProperties()) {
          final String propertyName = property.getName();
          final JSExpression value = property.getValue();
          if (propertyName == null || value == null) continue;
          Pair<JSType, Boolean> pair = processPropTypesExpression(value);
          // Nested shape members are optional unless their own validator is marked required.
          properties.add(new JSRecordTypeImpl.PropertySignatureImpl(propertyName, pair.first, !pair.second, false));
        }
        return Pair.create(new JSRecordTypeImpl(emptySource, properties), isRequired);
      }

      if (StringUtil.equals(name, "oneOf") && firstArgument instanceof JSArrayLiteralExpression) {
        JSExpression[] expressions = ((JSArrayLiteralExpression)firstArgument).getExpressions();

        // Only literal items contribute, through their constant types. For example, `oneOf(['a',
        // 1, x])` yields a composite of the types of 'a' and 1, and x is dropped.
        List<JSType> types = ContainerUtil.mapNotNull(expressions, item -> item instanceof JSLiteralExpression ? JSTypeEvaluator.getTypeFromConstant(item) : null);

        return Pair.create(new JSCompositeTypeImpl(emptySource, types), isRequired);
      }

      // The element validator is converted recursively, but its own required flag is discarded;
      // only the flag on the outer arrayOf is returned.
      if (StringUtil.equals(name, "arrayOf") && firstArgument != null) {
        Pair<JSType, Boolean> pair = processPropTypesExpression(firstArgument);

        return Pair.create(new JSArrayTypeImpl(pair.first, emptySource), isRequired);
      }
    }

    return Pair.create(JSAnyType.get(emptySource), isRequired);
  }

  /**
   * Renders a type as validator source text under the given qualifier, in the opposite direction
   * to processPropTypesExpression. The function check runs first but skips any, union and
   * intersection types, so those never become func here. Records become shape, with each property
   * rendered recursively. For example, a record with a string property a and qualifier "PropTypes"
   * gives "PropTypes.shape({a:PropTypes.string})". Arrays become arrayOf of their element type.
   * Null and every unmatched type become any.
   */
  @NotNull
  public static String toPropType(String qualifier, @Nullable JSType type, @NotNull PsiElement context) {
    if (type != null && !(type instanceof JSAnyType) && !(type instanceof JSUnionOrIntersectionType) && JSTypeUtils.hasFunctionType(type, false, context)) {
      return qualifier + ".func";
    }

    if (type instanceof JSRecordType) {
      return qualifier + String.format(".shape({%s})", StringUtil.join(((JSRecordType)type).getTypeMembers(),
                                                                      member ->
                                                                        member instanceof JSRecordType.PropertySignature
                                                                        ? ((JSRecordType.PropertySignature)member).getMemberName() + ":" + toPropType(qualifier, ((JSRecordType.PropertySignature)member).getJSType(), context)
                                                                        : "",
                                                                      ","));
    }

    if (type instanceof JSBooleanType) return qualifier + ".bool";
    if (type instanceof JSStringType) return qualifier + ".string";
    if (type instanceof JSNumberType) return qualifier + ".number";
    if (type instanceof JSArrayType) {
      return qualifier + String.format(".arrayOf(%s)", toPropType(qualifier, ((JSArrayType)type).getType(), context));
    }

    return qualifier + ".any";
  }

  /**
   * Works only for tags in a JSX dialect. Collects a props type from each element the component
   * resolves to, skips elements that yield none, and unions what remains. No elements, or no
   * types, gives null.
   */
  @Nullable
  public static JSType getGenericPropType(@NotNull XmlTag tag, @NotNull ReactComponent reactComponent) {
    if (!DialectDetector.isJSX(tag)) return null;
    Collection<? extends PsiElement> elements = reactComponent.getElements();
    if (elements.isEmpty()) {
      return null;
    }
    List<JSType> results = ContainerUtil.newSmartList();
    for (PsiElement component: elements) {
      JSType currentResult = getPropsTypeFromPsiElement(component, tag);

      ContainerUtil.addIfNotNull(results, currentResult);
    }

    return unionPropTypes(tag, results);
  }

  @Nullable
  private static JSType unionPropTypes(@NotNull XmlTag tag, @NotNull List<JSType> results) {
    // A union is built only for two or more types. One type is returned as it is, and an empty
    // list gives null through getFirstItem.
    return results.size() <= 1 ? ContainerUtil.getFirstItem(results)
                               : JSContextualUnionTypeImpl.getContextualUnionType(results, JSTypeSourceFactory.createTypeSource(tag, false));
  }

  /**
   * Returns the props type read from the function's own parameter list, or null.
   */
  @Nullable
  private static JSType getTypeFromFunctionParameter(@NotNull JSFunction resolve) {
    JSParameterListElement[] parameters = resolve.getParameters();
    JSType typeFromParam = getPropsTypeFromParameters(parameters);
    if (typeFromParam != null) return typeFromParam;
    return null;
  }

  /**
   * Treats the first parameter as props only when there are one or two parameters, as in `(props,
   * context)`; none, or three or more, gives null. A parameter with a type annotation keeps its
   * type unchanged, and an inferred type is copied with strict set to false. When no type is
   * known, TypeScript code falls back to the element's resolved type and other dialects give null.
   */
  @Nullable
  private static JSType getPropsTypeFromParameters(@NotNull JSParameterListElement[] parameters) {
    if (parameters.length == 0 || parameters.length > 2) return null;

    JSParameterListElement propParameter = parameters[0];
    boolean hasTypeElement = propParameter.getTypeElement() != null;
    JSType type = propParameter.getJSType();
    if (type == null) {
      JSType elementType = DialectDetector.isTypeScript(propParameter) ? JSResolveUtil.getElementJSType(propParameter) : null;
      return elementType;
    }

    return hasTypeElement ? type : type.copyWithStrict(false);
  }

  /**
   * Picks a handler for the element. A definition expression is first replaced by its initializer,
   * so an assigned class or function reaches its own branch below. Flow casts use the cast's
   * result type, and classes and functions have dedicated handlers. Any other element is examined
   * only in TypeScript, through its resolved type.
   */
  @Nullable
  private static JSType getPropsTypeFromPsiElementImpl(@NotNull XmlTag tag, @Nullable PsiElement elementOrExpression) {
    if (elementOrExpression == null) return null;

    if (elementOrExpression instanceof JSDefinitionExpression) {
      JSExpression initializerOrStub = ((JSDefinitionExpression)elementOrExpression).getInitializerOrStub();
      if (initializerOrStub != null) {
        elementOrExpression = initializerOrStub;
      }
    }

    if (elementOrExpression instanceof FlowJSTypeCastImpl) {
      JSTypeDeclaration type = ((FlowJSTypeCastImpl)elementOrExpression).getResultType();
      // A Flow cast without a result type falls through to the later checks.
      if (type != null) {
        JSType jsType = type.getJSType();
        return getPropsTypeFromJsType(tag, jsType);
      }
    }

    if (elementOrExpression instanceof JSClass) {
      return getPropsTypeFromClass(tag, (JSClass)elementOrExpression);
    }

    if (elementOrExpression instanceof JSFunction) {
      return getPropsTypeFromFunction(tag, (JSFunction)elementOrExpression);
    }

    if (!DialectDetector.isTypeScript(elementOrExpression)) return null;
    JSType jsType = JSResolveUtil.getElementJSType(elementOrExpression);

    if (jsType != null) {
      if (jsType instanceof JSGenericTypeImpl) {
        // For a generic type whose base passes isReactSingleVariantComponent, the single generic
        // argument is taken directly as the props type. Otherwise the type's signatures are
        // examined.
        JSType genericStatelessArg = JSTypeUtils.getSingleGenericArgTypeFromGenericType((JSGenericTypeImpl)jsType, JSXPropTypesUtil::isReactSingleVariantComponent, true);
        if (genericStatelessArg != null) return genericStatelessArg;
      }
      return getPropsTypeFromJsType(tag, jsType);
    }
    return null;
  }

  /**
   * Combines the props member type and the typed static propTypes field. Either one may be
   * missing: both present gives a union, one gives that type and none gives null.
   */
  @Nullable
  private static JSType getPropsTypeFromClass(@NotNull XmlTag tag, @NotNull JSClass componentClass) {
    JSType props = getPropsFieldType(componentClass);
    JSType propTypes = getPropTypesStaticFieldType(componentClass);
    return unionPropTypes(tag, StreamEx.of(props, propTypes)
                                 .nonNull()
                                 .toList());
  }

  @Nullable
  private static JSType getPropTypesStaticFieldType(@NotNull JSClass componentClass) {
    // Only a propTypes field with an explicit type annotation counts, and its valuable type is
    // returned.
    JSField propTypes = componentClass.findFieldByName("propTypes");
    if (propTypes != null && propTypes.getTypeElement() != null) {
      JSType aType = JSTypeUtils.getValuableType(propTypes.getJSType());
      if (aType == null) return null;
      return aType;
    }
    return null;
  }

  /**
   * For Flow classes, the props type argument from the extends clause wins unless it is any.
   * Otherwise the class's record type is built and its "props" property is read. A class with no
   * members, a missing property, or a null or any-typed property gives null.
   */
  @Nullable
  private static JSType getPropsFieldType(@NotNull JSClass componentClass) {
    if (DialectDetector.isFlow(componentClass)) {
      JSType genericsType = getClassComponentGenericType(componentClass, false);
      if (genericsType != null && !(genericsType instanceof JSAnyType)) {
        return genericsType;
      }
    }

    JSRecordType type = TypeScriptTypeParser.buildTypeFromClass(componentClass, false);
    if (!type.hasMembers()) {
      return null;
    }

    JSRecordType.PropertySignature signature = type.findPropertySignature("props");
    if (signature != null) {
      JSType result = signature.getJSType();
      if (result != null && !(result instanceof JSAnyType)) return result;
    }
    return null;
  }

  /**
   * Inspects the call signatures of the type's valuable record form. Construct signatures take
   * props from the instance they return, and plain call signatures take the type of their first
   * parameter. All results are unioned into one contextual union; if there are none, the result is
   * null.
   */
  @Nullable
  @Contract("_,null -> null")
  private static JSType getPropsTypeFromJsType(XmlTag tag, @Nullable JSType type) {
    if (type == null) return null;

    List<JSRecordType.CallSignature> signatures = JSTypeUtils.getValuableType(type).asRecordType().getCallSignatures();
    ArrayList<JSType> calls = new ArrayList<>();
    for (JSRecordType.CallSignature signature : signatures) {
      if (signature.hasNew()) {
        JSType result = getPropsTypeFromNewSignatureType(tag, signature.getReturnType());
        if (result != null) calls.add(result);
      }
      else {
        JSFunctionType functionType = signature.getFunctionType();
        JSType result = getPropsTypeFromCallSignatureType(tag, functionType.getParameters());
        if (result != null) calls.add(result);
      }
    }

    return calls.isEmpty() ?
           null :
           JSContextualUnionTypeImpl.getContextualUnionType(calls, JSTypeSourceFactory.createTypeSource(tag, true));
  }

  /**
   * Uses the simple type of the first parameter. A signature with no parameters gives null.
   */
  private static JSType getPropsTypeFromCallSignatureType(@NotNull XmlTag tag, @NotNull List<JSParameterTypeDecorator> parameters) {
    if (parameters.isEmpty()) return null;
    JSParameterTypeDecorator props = parameters.get(0);
    return props.getSimpleType();
  }

  /**
   * First resolves the constructed instance type to a class and reuses the class handler. Failing
   * that, only a generic type whose base is a known React component class qualifies. The base name
   * comes from the resolved declaration, or from the named type's text when there is none. The
   * result is the "props" property of that generic, or else its first type argument, so
   * `Component<P, S>` gives P.
   */
  @Nullable
  private static JSType getPropsTypeFromNewSignatureType(@NotNull XmlTag tag, @Nullable JSType returnType) {
    if (returnType == null) return null;
    if (returnType instanceof JSResolvableType) {
      JSResolvedTypeInfo info = ((JSResolvableType)returnType).resolveType();
      JSClass resolved = info.getDeclarationOfType(JSClass.class);
      if (resolved != null) {
        JSType classPropTypes = getPropsTypeFromClass(tag, resolved);
        if (classPropTypes != null) {
          return classPropTypes;
        }
      }
    }
    if (!(returnType instanceof JSGenericTypeImpl)) return null;
    JSGenericTypeImpl genericType = (JSGenericTypeImpl)returnType;
    JSType innerType = genericType.getType();
    if (!(innerType instanceof JSResolvableType)) return null;
    JSResolvedTypeInfo info = ((JSResolvableType)innerType).resolveType();
    JSClass aClass = info.getDeclarationOfType(JSClass.class);
    String className = aClass == null ? null : aClass.getName();
    if (className == null) {
      className = innerType instanceof JSNamedType ? innerType.getTypeText() : null;
    }
    if (TypeScriptReactComponentUtil.REACT_COMPONENT_NAMES.contains(className)) {
      JSRecordType.PropertySignature signature = returnType.asRecordType().findPropertySignature("props");
      if (signature != null) {
        return signature.getJSType();
      }
      return ContainerUtil.getFirstItem(genericType.getArguments());
    }
    return null;
  }

  /**
   * For a TypeScript overload implementation, the types from the non-implementation overload
   * declarations are unioned instead of its own parameters. If no overload yields a type, the
   * implementation's own parameters are used.
   */
  @Nullable
  private static JSType getPropsTypeFromFunction(@NotNull XmlTag tag, @NotNull JSFunction resolvedElementOrExpression) {
    if (resolvedElementOrExpression instanceof TypeScriptFunction
        && ((TypeScriptFunction)resolvedElementOrExpression).isOverloadImplementation()) {
      List<JSType> allTypes = new ArrayList<>();
      for (TypeScriptFunction overload : ((TypeScriptFunction)resolvedElementOrExpression).getOverloadDeclarations()) {
        if (overload.isOverloadImplementation()) continue;
        JSType typeFromParam = getTypeFromFunctionParameter(overload);
        if (typeFromParam == null) continue;
        allTypes.add(typeFromParam);
      }
      if (allTypes.size() >= 1) return JSContextualUnionTypeImpl.getContextualUnionType(allTypes, JSTypeSourceFactory.createTypeSource(tag, true));
    }
    return getTypeFromFunctionParameter(resolvedElementOrExpression);
  }

  /**
   * Resolves the type to a TypeScript interface or, failing that, a type alias, and checks that
   * declaration's name against REACT_SINGLE_VARIANT_COMPONENT_NAMES. Non-resolvable types and
   * unresolved declarations give false.
   */
  @Contract("null -> false")
  private static boolean isReactSingleVariantComponent(@Nullable JSType type) {
    if (!(type instanceof JSResolvableType)) return false;
    JSResolvedTypeInfo info = ((JSResolvableType)type).resolveType();
    JSClass declaration = info.getDeclarationOfType(TypeScriptInterface.class);
    if (declaration == null) {
      declaration = (JSClass)info.getDeclarationOfType(TypeScriptTypeAlias.class);
    }
    return declaration != null && TypeScriptReactComponentUtil.REACT_SINGLE_VARIANT_COMPONENT_NAMES.contains(declaration.getName());
  }

  /**
   * After the props type is found, applies the substitutor that TypeScriptReactComponentUtil
   * builds for this element and tag. This replaces the component's generic parameters inside the
   * props type.
   */
  @Nullable
  private static JSType getPropsTypeFromPsiElement(@Nullable PsiElement resolve, @NotNull XmlTag tag) {
    JSType result = getPropsTypeFromPsiElementImpl(tag, resolve);
    if (result == null) return null;
    return JSTypeUtils.applyGenericArguments(result, TypeScriptReactComponentUtil.getGenericSubstitutorForTag(resolve, tag));
  }

  /**
   * Maps a member of a propTypes or defaultProps object to the implicit element that declares the
   * same prop. A propTypes member returns the first of its own indexed implicit elements whose
   * namespace is props. A defaultProps or getDefaultProps member is looked up by name: `size` in
   * `App.defaultProps` is searched as "App.props.size", and the first implicit result is returned.
   * Every other case gives null.
   */
  @Nullable
  public static JSImplicitElement substitutePropTypesPropDeclaration(@NotNull JSProperty property) {
    if (isNamespaceMember(property, "propTypes")) {
      JSElementIndexingData indexingData = property.getIndexingData();
      Collection<JSImplicitElement> implicitElements = indexingData != null ? indexingData.getImplicitElements() : null;
      if (implicitElements == null) return null;

      for (JSImplicitElement element : implicitElements) {
        if (isNamespaceMember(element, "props")) {
          return element;
        }
      }

      return null;
    }
    else if (isNamespaceMember(property, "defaultProps", "getDefaultProps")) {
      JSQualifiedName namespace = property.getNamespace();
      // These asserts hold because isNamespaceMember returned true only after checking that the
      // namespace and its parent are both non-null.
      assert namespace != null;

      JSQualifiedName parent = namespace.getParent();
      assert parent != null;

      Collection<JSPsiElementBase> elements =
        JSClassResolver.getInstance().findElementsByQNameIncludingImplicit(parent.getQualifiedName() + "." + "props" + "." + property.getName(), property.getResolveScope());
      
      for (JSPsiElementBase element : elements) {
        if (element instanceof JSImplicitElement) {
          return (JSImplicitElement)element;
        }
      }
    }

    return null;
  }

  /**
   * True when the name of the element's namespace is one of the given names and that namespace has
   * a parent. A member of `App.propTypes` qualifies; a member of a parentless `propTypes` does
   * not.
   */
  public static boolean isNamespaceMember(@NotNull JSPsiElementBase element, @NotNull String ... namespaceNames) {
    final JSQualifiedName namespace = element.getNamespace();

    return namespace != null && ArrayUtil.contains(namespace.getName(), namespaceNames) && namespace.getParent() != null;
  }
}
