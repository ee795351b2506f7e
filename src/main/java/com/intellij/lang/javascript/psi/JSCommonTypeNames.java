package com.intellij.lang.javascript.psi;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Names of the built-in types that the analysis treats specially.
 */
public interface JSCommonTypeNames {
  /**
   * The values of the typeof operator.
   */
  String[] TYPEOF_VALUES = {"string", "number", "bigint", "boolean", "symbol", "undefined", "object", "function"};

  /**
   * The types a keyof type may give.
   */
  List<String> KEYOF_TYPES = Arrays.asList("string", "number", "symbol");

  /**
   * Unmodifiable, like the other sets here, so add names to the literal list: add at run time
   * throws UnsupportedOperationException. Both the class name and the lowercase spelling count.
   */
  Set<String> FUNCTION_CLASS_NAMES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList("Function", "function")));

  Set<String> OBJECT_FUNCTION_CLASS_NAMES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList("Object", "Function")));

  /**
   * Typed arrays are listed separately in TYPED_ARRAY_NAMES, so code that needs both must check
   * both sets.
   */
  Set<String> ARRAY_LIKE_CLASSES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList("Array", "ReadonlyArray", "ArrayLike", "ConcatArray")));

  Set<String> TYPED_ARRAY_NAMES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
    "Int8Array", "Uint8Array", "Uint8ClampedArray", "Int16Array", "Uint16Array", "Int32Array", "Uint32Array",
    "Float32Array", "Float64Array", "BigInt64Array", "BigUint64Array")));

  /**
   * Names in doc comments that are not references to declarations.
   */
  Set<String> NON_REFERENCE_TYPES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
    "*", "?", "any", "unknown", "never", "void", "null", "undefined", "this",
    "string", "number", "bigint", "boolean", "symbol", "object", "function")));

  /**
   * The names of the built-in types.
   */
  String[] ALL = {"*", "any", "void", "null", "undefined", "Object", "Function", "Array", "String", "Number", "Boolean",
    "RegExp", "Date", "Error", "string", "number", "boolean", "int", "uint"};
}
