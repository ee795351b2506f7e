/*
 * Models a function type as an unmodifiable list of parameter decorators plus optional this, new
 * and return types. An instance is built from explicit parts or read back from a character stream
 * in the order serialize writes them: parameters, this, new, return. Type text, assignability,
 * equivalence, visiting and hierarchy copying all walk those same four parts. Copies go through
 * createType, which returns this when nothing changed, so subclasses that override it decide what
 * gets built. Dialect checks choose between the TypeScript arrow form and the function(...) form
 * of the text.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.dialects.JSLanguageFeature;
import com.intellij.lang.javascript.ecmascript6.types.JSTypeResolvedHashCodeUtil;
import com.intellij.lang.javascript.psi.JSFunctionType;
import com.intellij.lang.javascript.psi.JSParameterTypeDecorator;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeTextBuilder;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.types.primitives.JSNullType;
import com.intellij.lang.javascript.psi.types.primitives.JSPrimitiveFunctionType;
import com.intellij.lang.javascript.psi.types.primitives.JSVoidType;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.Function;
import com.intellij.util.Functions;
import com.intellij.util.ProcessingContext;

import java.text.CharacterIterator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSFunctionTypeImpl extends JSTypeBaseImpl implements JSType.CompositeStructure, JSFunctionType, JSUtilType {
  /**
   * An unmodifiable view over the list handed to the constructor, not a copy, so later changes to
   * that list show through here.
   */
  @NotNull private final List<JSParameterTypeDecorator> myParameters;
  @Nullable
  private final JSType myThisType;
  @Nullable
  private final JSType myNewType;
  @Nullable
  private final JSType myReturnType;

  /**
   * Builds a function type without this or new types.
   */
  public JSFunctionTypeImpl(@NotNull JSTypeSource source,
                            @NotNull List<? extends JSParameterTypeDecorator> parameters,
                            @Nullable JSType returnType) {
    this(source, parameters, returnType, null, null);
  }

  public JSFunctionTypeImpl(@NotNull final JSTypeSource source,
                            @NotNull final List<? extends JSParameterTypeDecorator> parameters,
                            @Nullable final JSType returnType,
                            @Nullable final JSType thisType,
                            @Nullable final JSType newType) {
    super(source);
    myParameters = Collections.unmodifiableList(parameters);
    myReturnType = returnType;
    myThisType = thisType;
    myNewType = newType;
  }

  /**
   * The read order must match the write order in serialize; swapping any two reads would assign
   * stored types to the wrong parts.
   */
  public JSFunctionTypeImpl(@NotNull final JSTypeSource source, @NotNull final CharacterIterator inputStream) {
    super(source);
    myParameters = JSTypeSerializer.PARAMETER_LIST.read(source, inputStream);
    myThisType = JSTypeSerializer.NULLABLE_TYPE_SERIALIZER.read(source, inputStream);
    myNewType = JSTypeSerializer.NULLABLE_TYPE_SERIALIZER.read(source, inputStream);
    myReturnType = JSTypeSerializer.NULLABLE_TYPE_SERIALIZER.read(source, inputStream);
  }

  @Override
  public void serialize(@NotNull StringBuilder outputStream) {
    super.serialize(outputStream);
    // After the base data, the parts are written in the same order the stream constructor reads
    // them back.
    JSTypeSerializer.PARAMETER_LIST.write(myParameters, outputStream);
    JSTypeSerializer.NULLABLE_TYPE_SERIALIZER.write(myThisType, outputStream);
    JSTypeSerializer.NULLABLE_TYPE_SERIALIZER.write(myNewType, outputStream);
    JSTypeSerializer.NULLABLE_TYPE_SERIALIZER.write(myReturnType, outputStream);
  }

  @Override
  protected final void buildTypeTextImpl(@NotNull TypeTextFormat format, @NotNull JSTypeTextBuilder builder) {
    // Default presentation keeps the leading "function" keyword in non-TypeScript text and the "
    // => " arrow in TypeScript text.
    buildTypeTextImpl(format, builder, true);
  }

  @Override
  protected int resolvedHashCodeImpl() {
    // Combines the class with the resolved hashes of new, this, return and parameters; the first
    // three may be null, so they go through the Safe helper.
    return Objects.hash(this.getClass(), JSTypeResolvedHashCodeUtil.getResolvedHashCodeSafe(getNewType()),
                        JSTypeResolvedHashCodeUtil.getResolvedHashCodeSafe(getThisType()),
                        JSTypeResolvedHashCodeUtil.getResolvedHashCodeSafe(getReturnType()),
                        JSTypeResolvedHashCodeUtil.getResolvedHashCodeForDecorators(getParameters()));
  }

  /**
   * Example: in TypeScript CODE format, parameters x: number and optional y: string with return
   * boolean give "(x: number, y?: string) => boolean"; in other formats the same type gives
   * "function(number, string=)" followed by the type separator and the return type.
   */
  public void buildTypeTextImpl(@NotNull TypeTextFormat format, @NotNull JSTypeTextBuilder builder, boolean defaultPresentation) {
    // In ECMA code only the scope-derived function name is written, with no signature.
    if (format == TypeTextFormat.CODE && isEcma()) {
      builder.append(getFunctionName());
      return;
    }
    // The TypeScript-style signature applies only to CODE or PRESENTABLE formats when the source
    // is TypeScript.
    final boolean typeScriptCodeFormat = (format == TypeTextFormat.CODE || format == TypeTextFormat.PRESENTABLE) && isTypeScript();
    // RESOLVED format always yields just the function name, whatever the dialect.
    if (format == TypeTextFormat.RESOLVED) {
      builder.append(getFunctionName());
      return;
    }
    // Callers passing defaultPresentation false get the bare "(...)" signature without the
    // keyword.
    if (!typeScriptCodeFormat && defaultPresentation) {
      builder.append("function");
    }
    builder.append("(");
    // Becomes ", " once anything has been written, so separators appear only between entries.
    String prefix = "";

    if (myThisType != null) {
      builder.append("this:").appendWithParentheses(myThisType, format, TO_PARENTHESIZE);
      prefix = ", ";
    }

    // The new type is not written in TypeScript-style text.
    if (myNewType != null && !typeScriptCodeFormat) {
      builder.append(prefix);
      builder.append("new:").appendWithParentheses(myNewType, format, TO_PARENTHESIZE);
      prefix = ", ";
    }

    // One-based index for parameter names; it only advances in the TypeScript branch, the only
    // place names are written.
    int pIndex = 1;
    for (final JSParameterTypeDecorator decorator : myParameters) {
      // The base getParameterType never returns null, but subclasses overriding it may, hence the
      // null checks below.
      JSType parameterType = getParameterType(decorator, format);

      builder.append(prefix);
      if (typeScriptCodeFormat) {
        if (decorator.isRest()) builder.append("...");
        builder.append(getParameterName(decorator, pIndex++));
        if (decorator.isOptional()) builder.append("?");
        // A TypeScript parameter without a type is written as its name alone, with no ": ".
        if (parameterType == null) {
          prefix = ", ";
          continue;
        }
        builder.append(": ");
      }

      // In non-TypeScript text a missing type is shown as any so every slot has text.
      if (parameterType == null) {
        parameterType = JSAnyType.getWithLanguage(getSource().getLanguage(), false);
      }

      if (decorator.isRest()) {
        if (typeScriptCodeFormat) {
          // A rest type is unwrapped to its iterable type so "...args" is followed by the array
          // type itself rather than the wrapper.
          if (parameterType instanceof JSRestTypeImpl) {
            ((JSRestTypeImpl)parameterType).getIterableType().buildTypeText(format, builder);
          } else {
            parameterType.buildTypeText(format, builder);
            // Example: a rest parameter of type number becomes "...args: number[]", while a tuple
            // or generic type is already a collection and is written unchanged.
            if (!(parameterType instanceof JSTupleType) && !(parameterType instanceof JSGenericTypeImpl)) {
              builder.append("[]");
            }
          }
        } else {
          // Non-TypeScript rest parameters use the bracketed form, e.g. "...[number]".
          builder.append("...[");
          parameterType.buildTypeText(format, builder);
          builder.append("]");
        }
      } else {
        builder.appendWithParentheses(parameterType, format, TO_PARENTHESIZE);
      }

      // Non-TypeScript text marks optional parameters with a trailing "=", e.g. "string=".
      if (decorator.isOptional() && !typeScriptCodeFormat) {
        builder.append("=");
      }
      prefix = ", ";
    }

    builder.append(")");

    JSType returnType = myReturnType;
    // TypeScript default presentation needs a right-hand side for the arrow, so a missing return
    // type is shown as any.
    if (returnType == null && typeScriptCodeFormat && defaultPresentation) {
      returnType = JSAnyType.getWithLanguage(getSource().getLanguage(), true);
    }

    // With no return type in the other cases, nothing follows ")".
    if (returnType != null) builder.append(typeScriptCodeFormat && defaultPresentation? " => " : getTypeSeparator()).appendWithParentheses(returnType,
                                                                                                                    format, TO_PARENTHESIZE);
  }

  /**
   * Classes handed to appendWithParentheses for wrapping, so a union or intersection in a
   * parameter or return slot is set off from the surrounding signature.
   */
  private final Class[] TO_PARENTHESIZE = {
    JSUnionOrIntersectionType.class
  };

  @NotNull
  private String getFunctionName() {
    return JSTypeUtils.getFunctionTypeName(getSource().getScope(), false);
  }

  /**
   * Pairs each parameter with a name using one-based indexes; the base getParameterName ignores
   * the index, but subclasses may use it.
   */
  @NotNull
  public List<Pair<String, JSParameterTypeDecorator>> getParametersWithName() {
    ArrayList<Pair<String, JSParameterTypeDecorator>> result = new ArrayList<>();
    int index = 1;
    for (final JSParameterTypeDecorator decorator : getParameters()) {
      result.add(Pair.create(getParameterName(decorator, index++), decorator));
    }
    return result;
  }

  /**
   * The format is unused here; a missing simple type falls back to any.
   */
  @Nullable
  protected JSType getParameterType(@NotNull final JSParameterTypeDecorator decorator, @NotNull TypeTextFormat format) {
    JSType parameter = decorator.getSimpleType();
    if (parameter == null) {
      parameter = JSAnyType.getWithLanguage(getSource().getLanguage(), false);
    }
    return parameter;
  }

  @Nullable
  protected String getParameterName(@NotNull final JSParameterTypeDecorator decorator, int index) {
    return decorator.getName();
  }

  /**
   * elementType is the value being assigned into this function type.
   */
  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull JSType elementType, @NotNull ProcessingContext processingContext) {
    if (elementType instanceof JSFunctionTypeImpl) {
      JSFunctionTypeImpl functionType = (JSFunctionTypeImpl)elementType;
      // TypeScript delegates the whole comparison of arguments and return type to the record type
      // helper.
      if (isTypeScript()) return JSRecordTypeImpl.checkFunctionsArgumentsAndReturnType(this, (JSFunctionTypeImpl)elementType, processingContext);
      // In other dialects this, new and return are compared only when both sides declare them; a
      // missing side is not a mismatch.
      if (myThisType != null && functionType.myThisType != null &&
          !myThisType.isDirectlyAssignableType(functionType.myThisType, processingContext)) return false;
      if (myNewType != null && functionType.myNewType != null &&
          !myNewType.isDirectlyAssignableType(functionType.myNewType, processingContext)) return false;
      if (myReturnType != null && functionType.myReturnType != null &&
          !myReturnType.isDirectlyAssignableType(functionType.myReturnType, processingContext)) return false;

      // Note the argument order: the assigned type's parameters come first, then this type's.
      return JSTypeUtils.areArgumentsAssignable(functionType.getParameters(), getParameters(), processingContext, true, true, false);
    } else if (elementType instanceof JSRecordType) {
      JSRecordType recordType = (JSRecordType)elementType;
      // Construct signatures are skipped; any one assignable call signature suffices, and a record
      // with none is rejected.
      for(JSRecordType.CallSignature typeMember:recordType.getCallSignatures()) {
        if (typeMember.hasNew()) continue;
        if (isDirectlyAssignableType(typeMember.getFunctionType(), processingContext)) return true;
      }
      return false;
    }
    else if (elementType instanceof JSTypeImpl || elementType instanceof JSGenericTypeImpl) {
      // A named type that inherits Function is accepted outright.
      if (elementType instanceof JSTypeImpl && ((JSTypeImpl)elementType).inheritsFunction()) return true;
      if (isTypeScript()) {
        // Tries substitution first and the record form second; it recurses only when that produced
        // a different object, so the same type is never rechecked endlessly.
        JSType resolvedElementType = elementType.substitute();
        if (resolvedElementType == elementType) resolvedElementType = elementType.asRecordType();
        if (resolvedElementType != elementType) return isDirectlyAssignableType(resolvedElementType, processingContext);
      }
    } else if (elementType instanceof JSPrimitiveFunctionType || elementType instanceof JSNullType) {
      // The primitive function type and null are always accepted.
      return true;
    }
    return super.isDirectlyAssignableTypeImpl(elementType, processingContext);
  }

  @Override
  public boolean isEquivalentToWithSameClass(@NotNull JSType type, ProcessingContext processingContext, boolean allowResolve) {
    JSFunctionTypeImpl functionType = (JSFunctionTypeImpl)type;
    if (!isEquivalentToSafe(myThisType, functionType.getThisType(), processingContext, allowResolve)) return false;
    if (!isEquivalentToSafe(myNewType, functionType.getNewType(), processingContext, allowResolve)) return false;
    if (!isEquivalentToSafe(myReturnType, functionType.getReturnType(), processingContext, allowResolve)) return false;

    final Iterator<JSParameterTypeDecorator> iterator = functionType.getParameters().iterator();
    for (final JSParameterTypeDecorator p : getParameters()) {
      if (!iterator.hasNext()) return false;
      final JSParameterTypeDecorator next = iterator.next();
      final JSType paramType = p.getSimpleType();
      if (p.isOptional() != next.isOptional() ||
          p.isRest() != next.isRest() ||
          p.isExplicitlyDeclared() != next.isExplicitlyDeclared() ||
          !isEquivalentToSafe(paramType, next.getSimpleType(), processingContext, allowResolve)) {
        return false;
      }
    }

    return !iterator.hasNext();
  }

  /**
   * Two nulls, or the same object, count as equivalent; a null left side with a non-null right
   * side does not.
   */
  private static boolean isEquivalentToSafe(@Nullable JSType lType,
                                            @Nullable JSType rType,
                                            @Nullable ProcessingContext processingContext, boolean allowResolve) {
    return lType == rType || (lType != null && lType.isEquivalentTo(rType, processingContext, allowResolve));
  }

  @NotNull
  @Override
  public List<JSParameterTypeDecorator> getParameters() {
    return myParameters;
  }

  @NotNull
  @Override
  public final JSFunctionType copyWithReturnType(@NotNull JSType newReturnType) {
    // An equivalent return type returns this unchanged and allocates nothing.
    if (newReturnType.isEquivalentTo(myReturnType, null)) return this;
    // createType takes new before return before this, unlike the constructor's return, this, new
    // order.
    return createType(getSource(), Functions.id(), myParameters, myNewType, newReturnType, myThisType, true);
  }

  @Override
  @Nullable
  public JSType getThisType() {
    return myThisType;
  }

  @Override
  public boolean hasGenericArguments() { return false; }

  @Override
  @Nullable
  public JSType getNewType() {
    return myNewType;
  }

  @Override
  @Nullable
  public JSType getReturnType() {
    return myReturnType;
  }

  @Override
  public void accept(@NotNull JSRecursiveTypeVisitor visitor) {
    visitor.visitJSFunctionType(this);
  }

  /**
   * Visits new, return and this types, then each parameter's simple type; parameters without one
   * are skipped.
   */
  @Override
  public void acceptChildren(@NotNull final JSRecursiveTypeVisitor visitor) {
    if (myNewType != null) myNewType.accept(visitor);
    if (myReturnType != null) myReturnType.accept(visitor);
    if (myThisType != null) myThisType.accept(visitor);
    for (JSParameterTypeDecorator parameter : myParameters) {
      JSType type = parameter.getSimpleType();
      if (type != null) type.accept(visitor);
    }
  }

  @Override
  @NotNull
  protected JSType copyTypeHierarchy(@NotNull final Function<JSType, JSType> childTransform) {
    final JSType oldNewType = getNewType();
    final JSType newType = JSTypeUtils.transformTypeHierarchySafe(oldNewType, childTransform);
    final JSType oldReturnType = getReturnType();
    final JSType returnType = JSTypeUtils.transformTypeHierarchySafe(oldReturnType, childTransform);
    final JSType oldThis = getThisType();
    final JSType thisType = JSTypeUtils.transformTypeHierarchySafe(oldThis, childTransform);

    boolean hasChangedParameterDecorator = false;
    final ArrayList<JSParameterTypeDecorator> newParameters = new ArrayList<>();
    for (final JSParameterTypeDecorator typeDecorator : getParameters()) {
      final JSParameterTypeDecorator newDecorator = typeDecorator.copyTypeHierarchy(childTransform);
      if (newDecorator != typeDecorator) hasChangedParameterDecorator = true;
      newParameters.add(newDecorator);
    }

    boolean hasChanges = hasChangedParameterDecorator ||
                         oldNewType != newType ||
                         oldReturnType != returnType ||
                         oldThis != thisType;

    return createType(getSource(), childTransform, newParameters, newType, returnType, thisType, hasChanges);
  }

  @NotNull
  protected JSFunctionTypeImpl createType(@NotNull final JSTypeSource newSource,
                                          @NotNull final Function<JSType, JSType> childTransform,
                                          @NotNull final List<JSParameterTypeDecorator> newParameters,
                                          @Nullable final JSType newType,
                                          @Nullable final JSType returnType,
                                          @Nullable final JSType thisType,
                                          boolean hasChanges) {
    // Unchanged parts return this; otherwise a fresh object literal return type has its freshness
    // removed before the new instance is built.
    if (!hasChanges) return this;
    final JSType correctReturnType = returnType instanceof JSFreshObjectLiteralType ? ((JSFreshObjectLiteralType)returnType).removeFreshness() :
                                returnType;
    // Arguments are reordered here to match the constructor's return, this, new order.
    return new JSFunctionTypeImpl(newSource, newParameters, correctReturnType, thisType, newType);
  }

  @Override
  @NotNull
  protected JSType copyWithNewSource(@NotNull final JSTypeSource source) {
    // Keeps every part and replaces only the source.
    return new JSFunctionTypeImpl(source, getParameters(), getReturnType(), getThisType(), getNewType());
  }

  @NotNull
  @Override
  protected JSRecordType asRecordTypeNoCache() {
    // The record form holds a single call signature flagged false, which the record branch of
    // assignability does not skip as a construct signature.
    final JSRecordType.TypeMember callSignature = new JSRecordTypeImpl.CallSignatureImpl(false, this);
    return new JSRecordTypeImpl(getSource(), Collections.singletonList(callSignature));
  }

  @Nullable
  public JSQualifiedName getQualifiedName() {
    // The qualified name is the same scope-derived name used in resolved and ECMA text.
    return JSQualifiedNameImpl.create(getFunctionName(), null);
  }

  public boolean hasQualifiedName() {
    return true;
  }

  @Override
  @NotNull
  public String getDefaultValue() {
    // Example: parameters of types number and string with the TYPES feature and a boolean return
    // yield "function(p1: number,p2: string){return ...;}" with the boolean default value
    // inserted; zero parameters give "function(){...}".
    StringBuilder function = new StringBuilder("function(");
    int index = 1;
    for (final JSParameterTypeDecorator parameter : getParameters()) {
      function.append("p").append(index);
      JSType type = parameter.getSimpleType();
      if (type != null && DialectDetector.hasFeature(getSource().getSourceElement(), JSLanguageFeature.TYPES)) {
        final String typeText = type.getTypeText(JSType.TypeTextFormat.CODE);
        function.append(": ").append(typeText);
      }
      function.append(",");
      index++;
    }
    final JSType returnT = getReturnType();
    // Missing, void or any return types give an empty body.
    final String returnType = returnT == null || returnT instanceof JSVoidType || returnT instanceof JSAnyType ? "" : "return " + JSTypeUtils.defaultValueOfType(returnT) + ";";
    // Each parameter is followed by a comma, so the last one is trimmed before ")".
    return StringUtil.trimEnd(function.toString(), ",") + "){" + returnType + "}";
  }

  @Override
  @NotNull
  protected Stream<JSType> getFunctionTypesImpl(@NotNull ProcessingContext processingContext, boolean newCallSignatures) {
    // Reports itself as its only function type, whatever newCallSignatures is.
    return Stream.of(this);
  }
}
