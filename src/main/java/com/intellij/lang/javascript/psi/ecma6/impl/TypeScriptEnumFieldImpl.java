/*
 * Computes the constant value of each TypeScript enum member, either from the member's stub or by
 * evaluating every member of the owning enum in turn. All results for one enum are built in a
 * single pass into a map keyed by field, which is cached on the enum and rebuilt when the enum
 * changes. A member's value may come from literal text, a reference to an earlier member, a
 * constant expression over earlier values, or an increment of the previous value. Members that
 * cannot be resolved get the invalid marker instead of null.
 */
package com.intellij.lang.javascript.psi.ecma6.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSNumberParser;
import com.intellij.lang.javascript.JSStringUtil;
import com.intellij.lang.javascript.ecmascript6.EnumTypeConstValue;
import com.intellij.lang.javascript.ecmascript6.InvalidEnumConstantValue;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.EnumConstantValue;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnum;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnumField;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.stubs.JSVariableStub;
import com.intellij.lang.javascript.psi.stubs.TypeScriptEnumFieldStub;
import com.intellij.lang.javascript.psi.types.JSBigIntLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSNumberLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSStringLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeofTypeImpl;
import com.intellij.lang.javascript.psi.types.primitives.JSBigIntType;
import com.intellij.lang.javascript.psi.types.primitives.JSNumberType;
import com.intellij.lang.javascript.psi.types.primitives.JSStringType;
import com.intellij.lang.javascript.psi.util.ExpressionUtil;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.ParameterizedCachedValue;
import com.intellij.psi.util.ParameterizedCachedValueProvider;
import com.intellij.util.ObjectUtils;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.intellij.lang.javascript.psi.types.JSTypeSourceFactory.createTypeSource;

public final class TypeScriptEnumFieldImpl extends TypeScriptFieldImpl implements TypeScriptEnumField {
  /**
   * The enum passed as parameter is both the input and the dependency of the result, so the cached
   * map is discarded whenever that enum is modified.
   */
  private static final ParameterizedCachedValueProvider<Map<TypeScriptEnumField, EnumConstantValue>, TypeScriptEnum> VALUES_PROVIDER =
    (enumClass) -> CachedValueProvider.Result.create(calculateConstantValuesImpl(enumClass), enumClass);
  private static final Key<ParameterizedCachedValue<Map<TypeScriptEnumField, EnumConstantValue>, TypeScriptEnum>> CACHED_VALUE_KEY =
    Key.create("enum.fields.values");

  public TypeScriptEnumFieldImpl(final ASTNode node) {
    super(node);
  }

  public TypeScriptEnumFieldImpl(final JSVariableStub<JSVariable> stub,
                                 final JSStubElementType<JSVariableStub<JSVariable>, JSVariable> signature) {
    super(stub, signature);
  }

  public @Nullable String getConstantValueDescription() {
    return getConstantValue().getDescription();
  }

  @Override
  public @NotNull EnumConstantValue getConstantValue() {
    // A green stub already carries the value stored at indexing time, so neither the AST nor the
    // sibling members have to be evaluated.
    TypeScriptEnumFieldStub stub = (TypeScriptEnumFieldStub)getGreenStub();
    if (stub != null) {
      return stub.getConstantValue();
    }
    return computeConstantValue();
  }

  private @NotNull EnumConstantValue computeConstantValue() {
    TypeScriptEnum owner = getOwner();
    if (owner == null) {
      return InvalidEnumConstantValue.INSTANCE;
    }
    // Every member of one enum reads the same cached map, so asking for all members costs one
    // evaluation pass; a field missing from the map falls back to the invalid marker.
    Map<TypeScriptEnumField, EnumConstantValue> valueMap = calculateConstantValues(owner);
    EnumConstantValue value = valueMap.get(this);
    return value == null ? InvalidEnumConstantValue.INSTANCE : value;
  }

  public static @NotNull Map<TypeScriptEnumField, EnumConstantValue> calculateConstantValues(@NotNull TypeScriptEnum enumClass) {
    return CachedValuesManager.getManager(enumClass.getProject())
      .getParameterizedCachedValue(enumClass, CACHED_VALUE_KEY, VALUES_PROVIDER, false, enumClass);
  }

  private static @NotNull Map<TypeScriptEnumField, EnumConstantValue> calculateConstantValuesImpl(@NotNull TypeScriptEnum enumClass) {
    // Members are processed in the order getFields returns them, and that order decides which
    // earlier names a reference or expression can see and what the auto-increment continues from.
    List<TypeScriptEnumField> fields = Arrays.stream(enumClass.getFields())
      .filter(el -> el instanceof TypeScriptEnumField)
      .map(el -> (TypeScriptEnumField)el)
      .collect(Collectors.toList());
    Map<TypeScriptEnumField, EnumConstantValue> result = new HashMap<>();
    // processedValues resolves plain member references by name, while processedValueObjects holds
    // the raw number, BigInteger or string that constant-expression evaluation works on.
    Map<String, EnumConstantValue> processedValues = new HashMap<>();
    Map<String, Object> processedValueObjects = new HashMap<>();
    EnumConstantValue prevValue = null;
    for (TypeScriptEnumField field : fields) {
      String fieldName = field.getName();
      // A nameless member is marked invalid but is recorded neither by name nor as prevValue, so a
      // following member without an initializer increments from the member before it.
      if (StringUtil.isEmpty(fieldName)) {
        result.put(field, InvalidEnumConstantValue.INSTANCE);
        continue;
      }
      String text = field.getLiteralOrReferenceInitializerText();
      EnumConstantValue value = InvalidEnumConstantValue.INSTANCE;
      // Initializers that are not a plain literal or reference, such as A + 1, are evaluated
      // against the values of earlier members.
      if (text == null && field.hasInitializer()) {
        Object initializerValue = calculateValue(field, processedValueObjects);
        if (initializerValue instanceof String) {
          JSStringType type = new JSStringLiteralTypeImpl((String)initializerValue, false, createTypeSource(field, true));
          value = new EnumTypeConstValue(type);
        }
        else if (initializerValue instanceof BigInteger) {
          JSBigIntType type = new JSBigIntLiteralTypeImpl((BigInteger)initializerValue, false, createTypeSource(field, true), null);
          value = new EnumTypeConstValue(type);
        }
        else if (initializerValue instanceof Number) {
          JSNumberType type = new JSNumberLiteralTypeImpl(toDouble(initializerValue), false, createTypeSource(field, true), null);
          value = new EnumTypeConstValue(type);
        } else {
          JSExpression initializer = field.getInitializer();
          if (initializer != null) {
            JSTypeofTypeImpl type = new JSTypeofTypeImpl(initializer, createTypeSource(field, true));
            value = new EnumTypeConstValue(type);
          }
        }
      }
      else {
        // Reached when the initializer is a literal or reference, or when there is no initializer
        // at all.
        value = getValueForField(enumClass, field, text, processedValues, prevValue);
      }
      result.put(field, value);
      processedValues.put(fieldName, value);
      // coalesce keeps the first non-null of numeric, BigInteger and string, so later expressions
      // see this member in whichever kind it holds, or as null when it has none.
      processedValueObjects.put(fieldName, ObjectUtils.coalesce(value.getNumericValue(), value.getBigIntValue(), value.getStringValue()));
      prevValue = value;
    }

    return result;
  }

  /**
   * Integer and Long are widened explicitly; any other value is cast to Double.
   */
  private static double toDouble(Object value) {
    if (value instanceof Integer) { return Double.valueOf((Integer)value); }
    if (value instanceof Long) { return Double.valueOf((Long)value); }
    return (Double) value;
  }

  private static Object calculateValue(@NotNull TypeScriptEnumField field, Map<String, Object> processedValueObjects) {
    return ExpressionUtil.computeConstantExpression(field.getInitializer(), processedValueObjects);
  }

  private static @NotNull EnumConstantValue getValueForField(@NotNull TypeScriptEnum enumClass,
                                                             @NotNull TypeScriptEnumField field,
                                                             @Nullable String valueText,
                                                             @NotNull Map<String, EnumConstantValue> allPrevValues,
                                                             @Nullable EnumConstantValue prevValue) {

    if (valueText != null) {
      boolean isString = StringUtil.isQuotedString(valueText);
      // Text counts as numeric only when it is not quoted, so "1" stays a string.
      boolean isNumber = !isString && JSStringUtil.isNumericValueStart(valueText, true);
      if (isString || isNumber) {
        JSTypeSource source = createTypeSource(field, true);
        if (isNumber) {
          // BigInt parsing is tried first so that a value it accepts keeps full BigInteger
          // precision rather than becoming a double.
          BigInteger bigInt = JSNumberParser.tryParseBigInt(valueText);
          if (bigInt != null) {
            return EnumTypeConstValue.createForBigInt(bigInt, valueText, field);
          }
          Double value = JSNumberParser.tryParseNumericValue(valueText, false);
          if (value != null) {
            return EnumTypeConstValue.createForNumber(value, valueText, field);
          }
        }
        // Reached for quoted text, and also when numeric-looking text is accepted by neither
        // parser, in which case it becomes a string literal type.
        return new EnumTypeConstValue(new JSStringLiteralTypeImpl(StringUtil.unquoteString(valueText), false, source));
      }
      // reference to another member, either plain or qualified with the enum name
      EnumConstantValue otherValue = allPrevValues.get(valueText);
      // For enum Color with valueText Color.Red, the first lookup misses and trimming the Color.
      // prefix finds Red; only earlier members are in the map, so a forward reference resolves to
      // invalid.
      if (otherValue == null) {
        String enumName = enumClass.getName();
        if (enumName != null) {
          String withoutEnumName = StringUtil.trimStart(valueText, enumName + ".");
          otherValue = allPrevValues.get(withoutEnumName);
        }
      }
      // An invalid referenced value is replaced by the shared invalid marker rather than copied.
      return otherValue != null && otherValue.isValid() ? otherValue : InvalidEnumConstantValue.INSTANCE;
    }
    // With no initializer the first member gets 0 and each later one adds 1 to its predecessor, so
    // A, B = 5, C yields 0, 5, 6.
    if (!field.hasInitializer()) {
      if (prevValue == null) {
        return EnumTypeConstValue.createForNumber(0.0, "0", field);
      }
      return prevValue.increaseNumericDelta(1);
    }
    return InvalidEnumConstantValue.INSTANCE;
  }

  @Override
  public boolean isConst() {
    // Every enum member reports itself as constant.
    return true;
  }

  @Override
  public @Nullable TypeScriptEnum getOwner() {
    // Returns null when the containing class is not an enum, which makes computeConstantValue
    // return the invalid marker.
    final JSClass aClass = JSUtils.getMemberContainingClass(this);
    return aClass instanceof TypeScriptEnum ? (TypeScriptEnum)aClass : null;
  }

  @Override
  public boolean isOptional() {
    // Enum members are never optional.
    return false;
  }
}
