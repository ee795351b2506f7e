package com.intellij.lang.javascript.psi.resolve;
import com.intellij.json.psi.JsonArray;
import com.intellij.json.psi.JsonElement;
import com.intellij.json.psi.JsonFile;
import com.intellij.json.psi.JsonObject;
import com.intellij.json.psi.JsonProperty;
import com.intellij.json.psi.JsonValue;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.psi.JSArrayLiteralExpression;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSForInStatement;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSIndexedPropertyAccessExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeEvaluationResult;
import com.intellij.lang.javascript.psi.JSTypeInfoOwner;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecma6.impl.JSLocalImplicitElementImpl;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.impl.JSLiteralExpressionImpl;
import com.intellij.lang.javascript.psi.impl.JSUseScopeProvider;
import com.intellij.lang.javascript.psi.jsdoc.JSDocComment;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyCallElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyContextElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyInstanceContextElement;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElement;
import com.intellij.lang.javascript.psi.stubs.TypeScriptMergedTypeImplicitElement;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSForInStringType;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.lang.javascript.psi.types.JSTupleType;
import com.intellij.lang.javascript.psi.types.JSTypeContext;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.JSUnionType;
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeRelations;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.psi.PsiElement;
import com.intellij.util.AstLoadingFilter;
import com.intellij.util.containers.ContainerUtil;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSTypeEvaluator {

  protected final JSEvaluateContext myContext;
  protected final JSTypeProcessor myTypeProcessor;
  @NotNull
  protected final JSTypeEvaluationHelper myHelper;

  /**
   * Adds the types of one resolved element to the processor. Returns true only when the branch
   * taken is treated as having produced a type, and false for object literals, plain named
   * elements, functions processFunction rejects, and unknown kinds.
   */
  protected boolean addTypeFromElementResolveResult(@Nullable final PsiElement resolveResult) {
    boolean hasSomeType;
    if (resolveResult instanceof TypeScriptMergedTypeImplicitElement) {
      addTypeFromMergedElementResolveResult((TypeScriptMergedTypeImplicitElement)resolveResult);
      hasSomeType = true;
    }
    else if (resolveResult instanceof JSImplicitElement) {
      final JSImplicitElement implicitElement = (JSImplicitElement)resolveResult;
      addTypeFromImplicitElementResolveResult(implicitElement);
      hasSomeType = true;
    }
    else if (resolveResult instanceof JSProperty) {
      hasSomeType = addTypeFromProperty((JSProperty)resolveResult);
    }
    else if (resolveResult instanceof JSClass && myContext.peekJSElementToApply() instanceof JSApplyInstanceContextElement) {
      hasSomeType = processInstanceContextForClass((JSClass)resolveResult);
    }
    else if (resolveResult instanceof JSClass) {
      addTypeFromClassCandidate((JSClass)resolveResult);
      hasSomeType = true;
    }
    else if (resolveResult instanceof JSFunction && ((JSFunction)resolveResult).isConstructor() &&
             resolveResult.getContext() instanceof JSClass) {
      addTypeFromClassCandidate((JSClass)resolveResult.getContext());
      hasSomeType = true;
    }
    else if (resolveResult instanceof JSObjectLiteralExpression) {
      addTypeFromObjectLiteralExpression((JSObjectLiteralExpression)resolveResult, false);
      // The object literal still contributes its types, but the result is reported as having no
      // type.
      hasSomeType = false;
    }
    else if (resolveResult instanceof JSDefinitionExpression) {
      // for loop variable
      JSType parameterType = null;
      PsiElement resolveResultParent;
      if ((resolveResultParent = resolveResult.getContext()) instanceof JSForInStatement &&
          resolveResult == ((JSForInStatement)resolveResultParent).getVariableExpression()) {
        parameterType = addLoopVariable(myContext.getProcessedExpression(), resolveResult, (JSForInStatement)resolveResultParent);
      }

      // A for-each loop over a collection with no component types yields null here, so the
      // variable falls back to its definition expression. A for-in loop always yields a type.
      if (parameterType == null) {
        addTypeFromDefExpr((JSDefinitionExpression)resolveResult);
      }
      hasSomeType = true;
    }
    else if (addTypeFromDialectSpecificElements(resolveResult)) {
      hasSomeType = true;
    }
    else if (resolveResult instanceof JSFunction) {
      if (processFunction((JSFunction)resolveResult)) {
        hasSomeType = true;
      }
      else {
        hasSomeType = false;
      }
    }
    else if (resolveResult instanceof JSNamedElement) {
      final String name = getElementQName((JSNamedElement)resolveResult);
      if (name != null) {
        final JSType jsType = JSNamedTypeFactory.createType(
          name, JSTypeSourceFactory.createTypeSource(resolveResult, false), JSContext.STATIC);
        addType(jsType, resolveResult);
      }
      // A static named type is added when a qualified name exists, yet the result still counts as
      // having no type.
      hasSomeType = false;
    }
    else if (resolveResult instanceof JSLiteralExpression) {
      addTypeFromLiteralExpression((JSExpression)resolveResult);
      hasSomeType = true;
    }
    else if (resolveResult instanceof JsonElement) {
      applyContextAndProcessResolvedElement(resolveResult);
      hasSomeType = true;
    }
    else if (resolveResult instanceof JSFile) {
      addTypeFromExternalModuleReferenceResolveResult(resolveResult);
      hasSomeType = true;
    }
    else {
      hasSomeType = false;
    }
    return hasSomeType;
  }

  private void addTypeFromImplicitElementResolveResult(@NotNull final JSImplicitElement resolveResult) {
    boolean typeAdded = false;

    // A local implicit element's type is attributed to its parent, and the type-string and
    // namespace steps are skipped.
    if (resolveResult instanceof JSLocalImplicitElementImpl) {
      final PsiElement owner = resolveResult.getParent();
      final JSType jsType = ((JSTypeInfoOwner)resolveResult).getJSType();
      addType(jsType, owner);
      return;
    }

    final String typeString = resolveResult.getTypeString();

    if (typeString != null) {
      JSType type = JSTypeUtils.createType(typeString, JSTypeSourceFactory.createTypeSource(resolveResult, true));
      addType(type, resolveResult);

      typeAdded = true;
    }
    // The else branch also runs when a type string was already added, so such an element
    // contributes both its type and a namespace.
    if (!typeAdded && resolveResult.getType().providesNamespace()) {
      // create implicit type
      final JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(resolveResult, resolveResult.isNamespaceExplicitlyDeclared());
      final JSType jsType =
        JSNamedTypeFactory.createType(resolveResult.getQualifiedName(), typeSource, JSContext.STATIC);
      addType(jsType, resolveResult);
    }
    else {
      final JSNamespace jsNamespace = JSNamedTypeFactory.createNamespace(
        JSQualifiedNameImpl.fromQualifiedNamedElement(resolveResult), JSContext.STATIC, resolveResult, resolveResult.isNamespaceExplicitlyDeclared());
      addNamespace(jsNamespace, resolveResult);
    }
  }

  private void addTypeFromMergedElementResolveResult(TypeScriptMergedTypeImplicitElement resolveResult) {
    final PsiElement explicitElement = resolveResult.getExplicitElement();

    JSType jsType = resolveResult.getJSType();

    final JSApplyContextElement elementToApply = this.myContext.peekJSElementToApply();

    // Generics are evaluated only for a call or a new expression. An instance context without a
    // new expression does not count.
    final boolean inCall = elementToApply instanceof JSApplyCallElement ||
                     elementToApply instanceof JSApplyInstanceContextElement &&
                     ((JSApplyInstanceContextElement)elementToApply).getNewExpression() != null;

    if (inCall && explicitElement instanceof JSFunction) {
      JSExpression methodExpression = elementToApply instanceof JSApplyCallElement
                                      ? ((JSApplyCallElement)elementToApply).getMethodExpression()
                                      : ((JSApplyInstanceContextElement)elementToApply).getNewExpression();
      jsType = this.myHelper.getGenericTypeEvaluator().evaluateGenerics(jsType, methodExpression, explicitElement);
    }

    // The type is attributed to the explicit element's parent, or to nothing when no explicit
    // element exists.
    addType(jsType, explicitElement == null ? null : explicitElement.getParent());
  }

  private boolean addTypeFromProperty(@NotNull JSProperty property) {
    boolean typeAdded = false;
    boolean skipEvaluatingProps = false;

    final JSType jsType = property.getJSType();
    if (jsType != null) {
      addType(jsType, property);
      typeAdded = true;
      // A record type may be incomplete, so the initializer is still inspected. Any other declared
      // type is final.
      skipEvaluatingProps = !(jsType instanceof JSRecordType);
    }
    else if (tryAddTypeFromInitializerReference(property)) {
      typeAdded = true;
      skipEvaluatingProps = true;
    }

    if (!skipEvaluatingProps) {
      final JSFunction functionInitializer = property.tryGetFunctionInitializer();
      final JSObjectLiteralExpression objectLiteralExpression = property.getObjectLiteralExpressionInitializer();

      // Getters and setters never provide a namespace, while any other function initializer or
      // object literal does.
      final boolean providesNamespace = functionInitializer != null && !functionInitializer.isGetProperty() && !functionInitializer.isSetProperty() ||
                                        objectLiteralExpression != null;
      final boolean isTypeScript = DialectDetector.isTypeScript(property);

      if (!isTypeScript && providesNamespace) {
        final JSDocComment docComment = JSStubBasedPsiTreeUtil.findDocComment(property);

        final JSNamespace type = JSNamedTypeFactory.buildProvidedNamespace(property,
                                                                           docComment != null && docComment.isClassExplicitly());

        if (type != null) {
          addType(type, property);
          typeAdded = true;
        }
      }

      if (functionInitializer == null && objectLiteralExpression == null) {
        JSExpression value;
        // The value is evaluated only when the property is in the file being processed.
        if (isFromCurrentFile(property) && (value = property.getValue()) != null) {
          evaluateTypes(value);
        }
      }
      else if (functionInitializer != null) {
        // |= keeps true if the namespace step already added a type.
        typeAdded |= processFunction(functionInitializer);
      }
      else {
        addTypeFromObjectLiteralExpression(objectLiteralExpression, false);
      }
    }
    return typeAdded;
  }

  @NotNull
  protected JSNamespace getNamespaceFromQualifiedNamedElement(@NotNull JSQualifiedNamedElement element, final boolean isStrict) {
    // An element inside a lexical scope produces a local namespace.
    final boolean isLocal = JSUseScopeProvider.getLexicalScope(element) != null;
    final JSNamespace jsNamespace = JSNamedTypeFactory.createNamespace(
      JSQualifiedNameImpl.fromQualifiedNamedElement(element),
      JSContext.STATIC, element, isStrict, true, isLocal
    );
    return jsNamespace;
  }

  /**
   * Hook for subclasses. By default a class contributes no type.
   */
  protected void addTypeFromClassCandidate(@NotNull final JSClass resolveResult) {
    // nothing to add by default
  }


  @Nullable
  private JSType addLoopVariable(@Nullable final JSReferenceExpression expression,
                                 @NotNull final PsiElement element,
                                 @Nullable final JSForInStatement forInStatement) {
    if (forInStatement == null) return null;

    JSType parameterType = null;
    if (forInStatement.isForEach()) {
      final List<JSType> types = getComponentTypeFromArrayExpression(expression, forInStatement.getCollectionExpression());
      for (final JSType type : types) {
        addType(type, expression);
        if (parameterType == null) {
          // All component types are added, but only the first is returned as the variable's type.
          parameterType = type;
        }
      }
    }
    else {
      // A for-in variable iterates property keys, so its type is a string type tied to the loop
      // variable.
      parameterType = new JSForInStringType(JSTypeSourceFactory.createTypeSource(element, true), JSTypeContext.INSTANCE);
      addType(parameterType, element);
    }
    return parameterType;
  }

  /**
   * Hook for dialect subclasses. Return true when the element was handled.
   */
  protected boolean addTypeFromDialectSpecificElements(final PsiElement resolveResult) {
    return false;
  }

  @Nullable
  public final JSType addComponentTypeFromArrayExpression(@Nullable final JSExpression rawqualifier,
                                                          @Nullable final JSExpression collectionExpression) {
    final List<JSType> types = getComponentTypeFromArrayExpression(rawqualifier, collectionExpression);

    for (JSType type : types) {
      addType(type, rawqualifier);
    }
    // Every type is added, but one is returned only when there is exactly one. Several or none
    // give null.
    return types.size() == 1 ? ContainerUtil.getFirstItem(types) : null;
  }

  @NotNull
  protected List<JSType> getComponentTypeFromArrayExpression(@Nullable final JSExpression rawqualifier,
                                                             @Nullable final JSExpression collectionExpression) {
    if (collectionExpression == null) return ContainerUtil.emptyList();

    final JSTypeEvaluationResult result = getTypeEvaluationResultInContext(collectionExpression);
    if (result == null) return ContainerUtil.emptyList();

    final List<JSTypeEvaluationResult.JSTypeEvaluationResultElement> results = result.getResults();
    final JSSimpleTypeProcessor processor = new JSSimpleTypeProcessor();
    result.applyToProcessor(processor);

    final JSType type = TypeScriptTypeRelations.expandAndOptimizeTypeRecursive(processor.getType());
    // -1 means there is no usable constant index. For a[3] it becomes 3, while a[-1], a[1.5] and
    // values above Integer.MAX_VALUE leave it at -1.
    int index = -1;
    JSExpression indexExpression = null;
    if (rawqualifier instanceof JSIndexedPropertyAccessExpression) {
      indexExpression = ((JSIndexedPropertyAccessExpression)rawqualifier).getIndexExpression();
      if (indexExpression instanceof JSLiteralExpression && ((JSLiteralExpression)indexExpression).isNumericLiteral()) {
        final Object value = ((JSLiteralExpression)indexExpression).getValue();
        assert value instanceof Double || value instanceof Long || value instanceof BigInteger : indexExpression.getText();
        if (value instanceof Long && (Long)value >= 0 && (Long)value <= Integer.MAX_VALUE) {
          index = Math.toIntExact((Long)value);
        }
        else if (value instanceof BigInteger
                 && ((BigInteger)value).compareTo(BigInteger.ZERO) >= 0
                 && ((BigInteger)value).compareTo(JSLiteralExpressionImpl.INT_MAX_VALUE_AS_BIGINT) <= 0) {
          index = ((BigInteger)value).intValueExact();
        }
      }
    }
    boolean processed = false;
    for (JSTypeEvaluationResult.JSTypeEvaluationResultElement element : results) {
      PsiElement source = element.getSource();
      if (source instanceof JsonFile) {
        final JsonFile jsonFile = (JsonFile)source;
        // A JSON file is replaced by its top-level value, so a file that holds an array or object
        // is treated like that array or object. AST loading is forced because the value is read
        // from the tree.
        source = AstLoadingFilter.forceAllowTreeLoading(jsonFile, () -> jsonFile.getTopLevelValue());
      }
      if (source instanceof JSArrayLiteralExpression) {
        final JSExpression[] expressions = ((JSArrayLiteralExpression)source).getExpressions();
        // An in-range index picks exactly one element. Otherwise only object-literal elements
        // contribute, and other element kinds are skipped.
        if (index >= 0 && index < expressions.length) {
          addTypeFromElementResolveResult(expressions[index]);
          processed = true;
        }
        else {
          for (JSExpression expr : expressions) {
            if (expr instanceof JSObjectLiteralExpression) {
              addTypeFromObjectLiteralExpression(((JSObjectLiteralExpression)expr), false);
              processed = true;
            }
          }
        }
      }
      else if (source instanceof JsonArray) {
        final List<JsonValue> values = ((JsonArray)source).getValueList();
        // An out-of-range or missing index on a JSON array adds nothing.
        if (index >= 0 && index < values.size()) {
          applyContextAndProcessResolvedElement(values.get(index));
          processed = true;
        }
      }
      else if (source instanceof JsonObject && indexExpression instanceof JSLiteralExpression) {
        final String propertyName = ((JSLiteralExpression)indexExpression).getValueAsPropertyName();
        if (propertyName != null) {
          final JsonProperty property = ((JsonObject)source).findProperty(propertyName);
          if (property != null) {
            applyContextAndProcessResolvedElement(property);
            processed = true;
          }
        }
      }
    }
    // The tuple element type is used only when no array literal or JSON source was handled.
    // Otherwise the added source types stand alone.
    if (!processed && type instanceof JSTupleType && ((JSTupleType)type).hasTypeByIndex(index)) {
      return Collections.singletonList(((JSTupleType)type).getTypeByIndex(index));
    }

    return getComponentTypeFromProcessor(rawqualifier, type);
  }

  @Nullable
  public final JSType addComponentTypeFromProcessor(@Nullable final JSExpression rawqualifier, @Nullable final JSType type) {
    final List<JSType> types = getComponentTypeFromProcessor(rawqualifier, type);

    for (JSType jsType : types) {
      // When type is null the list holds only the any type, which is returned but never added.
      if (type != null) {
        addType(jsType, rawqualifier);
      }
    }

    return types.size() == 1 ? ContainerUtil.getFirstItem(types) : null;
  }

  @NotNull
  protected List<JSType> getComponentTypeFromProcessor(@Nullable JSExpression rawqualifier, @Nullable JSType type) {
    List<JSType> result = getComponentTypeWithExpandingComposite(rawqualifier, type);
    if (result.isEmpty()) {
      // An empty result becomes the any type, so callers always get at least one element.
      result = ContainerUtil.newArrayList(JSAnyType.get(rawqualifier, false));
    }
    return result;
  }

  @NotNull
  protected final List<JSType> getComponentTypeWithExpandingComposite(@Nullable JSExpression rawqualifier, @Nullable JSType type) {
    type = TypeScriptTypeRelations.expandAndOptimizeTypeRecursive(type);
    if (type == null) {
      return ContainerUtil.emptyList();
    }
    if (type instanceof JSUnionType) {
      final ArrayList<JSType> result = new ArrayList<>();

      for (JSType typeOption : ((JSUnionType)type).getTypes()) {
        // Each union member goes through the any fallback, so a member with no indexable component
        // adds the any type instead of being dropped.
        result.addAll(getComponentTypeFromProcessor(rawqualifier, typeOption));
      }
      return result;
    }

    final JSTypeSource prevSource = type.getSource();
    
    type = JSTypeUtils.getIndexableComponentType(type);
    if (type == null) {
      return ContainerUtil.emptyList();
    }
    else {
      // The component stays strict only if both the container's source and the component are
      // strict.
      type = JSTypeUtils.copyWithStrict(type, prevSource.isStrict() && type.isSourceStrict());
      return Collections.singletonList(type);
    }
  }

  protected void addTypeFromLiteralExpression(@NotNull JSExpression rawqualifier) {
    final JSType type = getTypeFromConstant(rawqualifier);
    if (type != null) {
      addType(type, rawqualifier);
    }
    else {
      // Without a constant type the literal is recorded as unknown, not silently ignored.
      myTypeProcessor.setUnknownElement(rawqualifier);
    }
  }

}
