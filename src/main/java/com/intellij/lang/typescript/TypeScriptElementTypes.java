/*
 * Gives several inherited TypeScript stub element types alternate names and groups element types
 * into token sets that classify AST nodes: type nodes, type members, imports, fields and
 * class-like declarations. Because the interface extends TypeScriptStubElementTypes, the
 * unqualified names refer to constants declared there.
 */
package com.intellij.lang.typescript;

import com.intellij.lang.ecmascript6.ES6StubElementTypes;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.flow.FlowJSElementTypes;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptImportStatement;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptNamedGenericArgumentType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptParenthesizedType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeArgumentList;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeOperator;
import com.intellij.lang.javascript.psi.stubs.TypeScriptImportStatementStub;
import com.intellij.lang.javascript.psi.stubs.TypeScriptNamedGenericArgumentTypeStub;
import com.intellij.lang.javascript.psi.stubs.TypeScriptParenthesizedTypeStub;
import com.intellij.lang.javascript.psi.stubs.TypeScriptTypeArgumentListStub;
import com.intellij.lang.javascript.psi.stubs.TypeScriptTypeOperatorStub;
import com.intellij.psi.tree.TokenSet;

public interface TypeScriptElementTypes extends TypeScriptStubElementTypes {
  /**
   * Each alias refers to the same inherited element type object, so an identity comparison matches
   * under either name.
   */
  JSStubElementType<TypeScriptImportStatementStub, TypeScriptImportStatement> IMPORT_STATEMENT = TYPESCRIPT_IMPORT_STATEMENT;
  JSStubElementType<TypeScriptTypeArgumentListStub, TypeScriptTypeArgumentList> TSX_TAG_TYPE_ARGUMENTS_LIST = TSX_TAG_TYPE_ARGUMENT_LIST;
  JSStubElementType<TypeScriptTypeOperatorStub, TypeScriptTypeOperator> TYPE_OPERATOR_TYPE = TYPE_OPERATOR;
  JSStubElementType<TypeScriptNamedGenericArgumentTypeStub, TypeScriptNamedGenericArgumentType> NAMED_GENERIC_ARGUMENT_TYPE = NAMED_GENERIC_ARG;
  JSStubElementType<TypeScriptParenthesizedTypeStub, TypeScriptParenthesizedType> PARENTHESIZED_TYPE = PARENTHESIZED;

  /**
   * A raw array is used because Java cannot create an array of a parameterized type; hence the
   * suppressed warnings. The aliases it uses are declared above it, and interface fields are
   * initialized in textual order, so moving them below the array would leave null entries.
   */
  @SuppressWarnings({"unchecked", "rawtypes"}) JSStubElementType[] TYPES_ARRAY = new JSStubElementType[]{FUNCTION_TYPE, OBJECT_TYPE,
    SINGLE_TYPE, ARRAY_TYPE, STRING_LITERAL_TYPE, NUMBER_LITERAL_TYPE, BOOLEAN_LITERAL_TYPE,
    TYPEOF_TYPE, TUPLE_TYPE, SPREAD_TYPE, THIS_TYPE, TYPE_OPERATOR_TYPE, MAPPED_TYPE, INDEXED_ACCESS_TYPE,
    UNION_OR_INTERSECTION_TYPE, CONDITIONAL_TYPE, INFER_TYPE, TYPE_PREDICATE, NAMED_GENERIC_ARGUMENT_TYPE,
    CONST_TYPE, PARENTHESIZED_TYPE
  };

  /**
   * Flow's function signature is included alongside the JavaScript call and function signatures,
   * so Flow nodes count as callable members too.
   */
  TokenSet CALLABLE_TYPE_MEMBERS = TokenSet.create(JSStubElementTypes.CALL_SIGNATURE, JSStubElementTypes.FUNCTION_SIGNATURE, FlowJSElementTypes.FUNCTION_SIGNATURE);
  /**
   * Index and property signatures plus every callable member; this depends on
   * CALLABLE_TYPE_MEMBERS being initialized on the line above.
   */
  TokenSet TYPE_MEMBERS = TokenSet.orSet(TokenSet.create(INDEX_SIGNATURE, PROPERTY_SIGNATURE), CALLABLE_TYPE_MEMBERS);

  TokenSet TYPESCRIPT_IMPORTS = TokenSet.create(ES6StubElementTypes.IMPORT_DECLARATION, IMPORT_STATEMENT);
  /**
   * Built from TYPES_ARRAY, so any type added to that array is also added to this set.
   */
  TokenSet TYPESCRIPT_TYPES = TokenSet.create(TYPES_ARRAY);
  TokenSet TYPESCRIPT_FIELDS = TokenSet.create(TYPESCRIPT_FIELD, TYPESCRIPT_ENUM_FIELD);
  /**
   * Enums, class expressions, classes, type aliases and interfaces all count as class-like here.
   */
  TokenSet CLASS_LIKE_TYPES = TokenSet.create(JSStubElementTypes.TYPESCRIPT_ENUM, JSStubElementTypes.TYPESCRIPT_CLASS_EXPRESSION, JSStubElementTypes.TYPESCRIPT_CLASS, JSStubElementTypes.TYPESCRIPT_TYPE_ALIAS, JSStubElementTypes.TYPESCRIPT_INTERFACE);
}
