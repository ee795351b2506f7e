/*
 * Declares one stub element type constant for each TypeScript node kind that is stored in stubs,
 * grouped as variables and parameters, module-level imports and exports, type parameter and
 * argument lists, type members and type expressions. Each constant is typed JSStubElementType<S,
 * P>, which pairs the stub class S with the PSI class P it stands for, so code that reaches a node
 * through a constant gets the matching stub and PSI types without casts. Interface fields are
 * implicitly public, static and final, so every constant is one shared instance, created in
 * declaration order when the interface is first initialized.
 */
package com.intellij.lang.typescript;

import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSParameterList;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptArrayType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptBooleanLiteralType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptConditionalType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptConstType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptExportAssignment;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunctionType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptGlobalModuleExportDeclaration;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptImplicitModule;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptImportStatement;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptIndexSignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptIndexedAccessType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInferType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptMappedType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptMappedTypeParameter;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptNamedGenericArgumentType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptNumberLiteralType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptObjectType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptParenthesizedType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptPropertySignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptSingleType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptSpreadType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptStringLiteralType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptThisType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTupleType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeArgumentList;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeOperator;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameter;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterConstraint;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterDefault;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterList;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypePredicate;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeofType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptUnionOrIntersectionType;
import com.intellij.lang.javascript.psi.stubs.JSParameterListStub;
import com.intellij.lang.javascript.psi.stubs.JSParameterStub;
import com.intellij.lang.javascript.psi.stubs.JSVariableStub;
import com.intellij.lang.javascript.psi.stubs.TypeScriptArrayTypeStub;
import com.intellij.lang.javascript.psi.stubs.TypeScriptConditionalTypeStub;
import com.intellij.lang.javascript.psi.stubs.TypeScriptConstTypeStub;
import com.intellij.lang.javascript.psi.stubs.TypeScriptEntityNameStub;
import com.intellij.lang.javascript.psi.stubs.TypeScriptExportAssignmentStub;
import com.intellij.lang.javascript.psi.stubs.TypeScriptExternalModuleReferenceStub;
import com.intellij.lang.javascript.psi.stubs.TypeScriptFunctionTypeStub;
import com.intellij.lang.javascript.psi.stubs.TypeScriptGlobalModuleExportDeclarationStub;
import com.intellij.lang.javascript.psi.stubs.TypeScriptImplicitModuleStub;
import com.intellij.lang.javascript.psi.stubs.TypeScriptImportStatementStub;
import com.intellij.lang.javascript.psi.stubs.TypeScriptIndexSignatureStub;
import com.intellij.lang.javascript.psi.stubs.TypeScriptIndexedAccessTypeStub;
import com.intellij.lang.javascript.psi.stubs.TypeScriptInferTypeStub;
import com.intellij.lang.javascript.psi.stubs.TypeScriptLiteralTypeStub;
import com.intellij.lang.javascript.psi.stubs.TypeScriptMappedTypeParameterStub;
import com.intellij.lang.javascript.psi.stubs.TypeScriptMappedTypeStub;
import com.intellij.lang.javascript.psi.stubs.TypeScriptNamedGenericArgumentTypeStub;
import com.intellij.lang.javascript.psi.stubs.TypeScriptObjectTypeStub;
import com.intellij.lang.javascript.psi.stubs.TypeScriptParenthesizedTypeStub;
import com.intellij.lang.javascript.psi.stubs.TypeScriptPropertySignatureStub;
import com.intellij.lang.javascript.psi.stubs.TypeScriptSingleTypeStub;
import com.intellij.lang.javascript.psi.stubs.TypeScriptSpreadTypeStub;
import com.intellij.lang.javascript.psi.stubs.TypeScriptThisTypeStub;
import com.intellij.lang.javascript.psi.stubs.TypeScriptTupleTypeStub;
import com.intellij.lang.javascript.psi.stubs.TypeScriptTypeArgumentListStub;
import com.intellij.lang.javascript.psi.stubs.TypeScriptTypeOperatorStub;
import com.intellij.lang.javascript.psi.stubs.TypeScriptTypeParameterConstraintStub;
import com.intellij.lang.javascript.psi.stubs.TypeScriptTypeParameterDefaultStub;
import com.intellij.lang.javascript.psi.stubs.TypeScriptTypeParameterListStub;
import com.intellij.lang.javascript.psi.stubs.TypeScriptTypeParameterStub;
import com.intellij.lang.javascript.psi.stubs.TypeScriptTypePredicateStub;
import com.intellij.lang.javascript.psi.stubs.TypeScriptTypeofTypeStub;
import com.intellij.lang.javascript.psi.stubs.TypeScriptUnionOrIntersectionTypeStub;
import com.intellij.lang.javascript.types.TsxTagTypeArgumentListElementType;
import com.intellij.lang.javascript.types.TypeScriptArrayTypeElementType;
import com.intellij.lang.javascript.types.TypeScriptBooleanLiteralTypeElementType;
import com.intellij.lang.javascript.types.TypeScriptConditionalTypeElementType;
import com.intellij.lang.javascript.types.TypeScriptConstTypeElementType;
import com.intellij.lang.javascript.types.TypeScriptEntityNameElementType;
import com.intellij.lang.javascript.types.TypeScriptEnumFieldElementType;
import com.intellij.lang.javascript.types.TypeScriptExportAssignmentElementType;
import com.intellij.lang.javascript.types.TypeScriptExternalModuleReferenceElementType;
import com.intellij.lang.javascript.types.TypeScriptFieldElementType;
import com.intellij.lang.javascript.types.TypeScriptFunctionTypeElementType;
import com.intellij.lang.javascript.types.TypeScriptGlobalModuleExportDeclarationElementType;
import com.intellij.lang.javascript.types.TypeScriptImplicitModuleElementType;
import com.intellij.lang.javascript.types.TypeScriptImportStatementElementType;
import com.intellij.lang.javascript.types.TypeScriptIndexSignatureElementType;
import com.intellij.lang.javascript.types.TypeScriptIndexedAccessTypeElementType;
import com.intellij.lang.javascript.types.TypeScriptInferTypeElementType;
import com.intellij.lang.javascript.types.TypeScriptMappedTypeElementType;
import com.intellij.lang.javascript.types.TypeScriptMappedTypeParameterElementType;
import com.intellij.lang.javascript.types.TypeScriptNamedGenericArgumentTypeElementType;
import com.intellij.lang.javascript.types.TypeScriptNumberLiteralTypeElementType;
import com.intellij.lang.javascript.types.TypeScriptObjectTypeElementType;
import com.intellij.lang.javascript.types.TypeScriptParameterElementType;
import com.intellij.lang.javascript.types.TypeScriptParameterListElementType;
import com.intellij.lang.javascript.types.TypeScriptPropertySignatureElementType;
import com.intellij.lang.javascript.types.TypeScriptSingleTypeElementType;
import com.intellij.lang.javascript.types.TypeScriptSpreadTypeElementType;
import com.intellij.lang.javascript.types.TypeScriptStringLiteralTypeElementType;
import com.intellij.lang.javascript.types.TypeScriptThisTypeElementType;
import com.intellij.lang.javascript.types.TypeScriptTupleTypeElementType;
import com.intellij.lang.javascript.types.TypeScriptTypeArgumentListElementType;
import com.intellij.lang.javascript.types.TypeScriptTypeOperatorElementType;
import com.intellij.lang.javascript.types.TypeScriptTypeParameterConstraintElementType;
import com.intellij.lang.javascript.types.TypeScriptTypeParameterDefaultElementType;
import com.intellij.lang.javascript.types.TypeScriptTypeParameterElementType;
import com.intellij.lang.javascript.types.TypeScriptTypeParameterListElementType;
import com.intellij.lang.javascript.types.TypeScriptTypePredicateElementType;
import com.intellij.lang.javascript.types.TypeScriptTypeofTypeElementType;
import com.intellij.lang.javascript.types.TypeScriptUnionOrIntersectionTypeElementType;
import com.intellij.lang.javascript.types.TypeScriptVariableElementType;
import com.intellij.lang.javascript.types.TypescriptParenthesizedTypeElementType;
import com.intellij.lang.typescript.psi.TypeScriptEntityName;
import com.intellij.lang.typescript.psi.TypeScriptExternalModuleReference;

/**
 * Registry of the element types of the TypeScript nodes that keep a stub: type expressions, type
 * members, parameters and the module-level constructs. Like {@link com.intellij.lang.javascript.JSStubElementTypes},
 * each constant is made once, when the interface is loaded, and code compares against these exact
 * instances. The debug names are the constant names and must stay unique, since the external ids of
 * the stubs are made of them.
 */
public interface TypeScriptStubElementTypes {

  /**
   * Variable, field and enum field all declare the stub class JSVariableStub<JSVariable> and the
   * PSI class JSVariable, so their declared types cannot tell the three kinds apart; only the
   * element type instance, made by a different class for each, does.
   */
  JSStubElementType<JSVariableStub<JSVariable>, JSVariable> TYPESCRIPT_VARIABLE = new TypeScriptVariableElementType();
  /**
   * Enum fields are fields of their own type, so code that asks for fields has to check both.
   */
  JSStubElementType<JSVariableStub<JSVariable>, JSVariable> TYPESCRIPT_FIELD = new TypeScriptFieldElementType();
  /**
   * Shares its generic signature with TYPESCRIPT_FIELD, so code that must treat enum fields
   * differently has to compare against this exact constant.
   */
  JSStubElementType<JSVariableStub<JSVariable>, JSVariable> TYPESCRIPT_ENUM_FIELD = new TypeScriptEnumFieldElementType();
  /**
   * The stub and PSI classes here are the JavaScript ones, JSParameterStub and JSParameter; only
   * the element type class is TypeScript-specific.
   */
  JSStubElementType<JSParameterStub, JSParameter> TYPESCRIPT_PARAMETER = new TypeScriptParameterElementType();
  /**
   * The parameter list has its own element type and stub class, separate from
   * TYPESCRIPT_PARAMETER, so the list and each parameter in it carry their own stub.
   */
  JSStubElementType<JSParameterListStub, JSParameterList> TYPESCRIPT_PARAMETER_LIST = new TypeScriptParameterListElementType();

  /**
   * Import statements are stored as stubs of their own, so module structure can be read from stubs
   * alone.
   */
  JSStubElementType<TypeScriptImportStatementStub, TypeScriptImportStatement> TYPESCRIPT_IMPORT_STATEMENT =
    new TypeScriptImportStatementElementType();
  /**
   * Unlike most PSI classes in this interface, TypeScriptExternalModuleReference and
   * TypeScriptEntityName come from the typescript.psi package rather than javascript.psi.ecma6.
   */
  JSStubElementType<TypeScriptExternalModuleReferenceStub, TypeScriptExternalModuleReference> EXTERNAL_MODULE_REFERENCE =
    new TypeScriptExternalModuleReferenceElementType();
  /**
   * Entity names get their own stub node rather than being kept only as text in the stub of their
   * parent.
   */
  JSStubElementType<TypeScriptEntityNameStub, TypeScriptEntityName> ENTITY_NAME = new TypeScriptEntityNameElementType();
  JSStubElementType<TypeScriptExportAssignmentStub, TypeScriptExportAssignment> EXPORT_ASSIGNMENT =
    new TypeScriptExportAssignmentElementType();
  /**
   * The implicit module has its own element type and stub class, distinct from the import and
   * export constructs around it.
   */
  JSStubElementType<TypeScriptImplicitModuleStub, TypeScriptImplicitModule> IMPLICIT_MODULE = new TypeScriptImplicitModuleElementType();
  JSStubElementType<TypeScriptGlobalModuleExportDeclarationStub, TypeScriptGlobalModuleExportDeclaration> TYPESCRIPT_GLOBAL_MODULE_EXPORT =
    new TypeScriptGlobalModuleExportDeclarationElementType();

  /**
   * The type parameter list and each of its parts (the parameter, its constraint and its default)
   * have their own element type, so every part of a declaration such as <T extends A = B> is a
   * separate stub node.
   */
  JSStubElementType<TypeScriptTypeParameterListStub, TypeScriptTypeParameterList> TYPE_PARAMETER_LIST =
    new TypeScriptTypeParameterListElementType();
  JSStubElementType<TypeScriptTypeParameterStub, TypeScriptTypeParameter> TYPE_PARAMETER = new TypeScriptTypeParameterElementType();
  JSStubElementType<TypeScriptTypeParameterConstraintStub, TypeScriptTypeParameterConstraint> TYPE_PARAMETER_CONSTRAINT =
    new TypeScriptTypeParameterConstraintElementType();
  JSStubElementType<TypeScriptTypeParameterDefaultStub, TypeScriptTypeParameterDefault> TYPE_PARAMETER_DEFAULT =
    new TypeScriptTypeParameterDefaultElementType();
  /**
   * The type arguments of a type or call, and those written on a TSX tag, share one class and
   * are told apart only by name.
   */
  JSStubElementType<TypeScriptTypeArgumentListStub, TypeScriptTypeArgumentList> TYPE_ARGUMENT_LIST =
    new TypeScriptTypeArgumentListElementType("TYPE_ARGUMENT_LIST");
  /**
   * Declares the same stub class and PSI class as TYPE_ARGUMENT_LIST but is built by
   * TsxTagTypeArgumentListElementType, which takes no name argument; since the declared types
   * match, only a comparison against this constant shows that a list belongs to a TSX tag.
   */
  JSStubElementType<TypeScriptTypeArgumentListStub, TypeScriptTypeArgumentList> TSX_TAG_TYPE_ARGUMENT_LIST =
    new TsxTagTypeArgumentListElementType();

  /**
   * Index signatures and property signatures are the members of object types that are kept as
   * stubs, each with its own stub class.
   */
  JSStubElementType<TypeScriptIndexSignatureStub, TypeScriptIndexSignature> INDEX_SIGNATURE = new TypeScriptIndexSignatureElementType();
  JSStubElementType<TypeScriptPropertySignatureStub, TypeScriptPropertySignature> PROPERTY_SIGNATURE =
    new TypeScriptPropertySignatureElementType();

  JSStubElementType<TypeScriptFunctionTypeStub, TypeScriptFunctionType> FUNCTION_TYPE = new TypeScriptFunctionTypeElementType();
  JSStubElementType<TypeScriptObjectTypeStub, TypeScriptObjectType> OBJECT_TYPE = new TypeScriptObjectTypeElementType();
  JSStubElementType<TypeScriptSingleTypeStub, TypeScriptSingleType> SINGLE_TYPE = new TypeScriptSingleTypeElementType();
  JSStubElementType<TypeScriptArrayTypeStub, TypeScriptArrayType> ARRAY_TYPE = new TypeScriptArrayTypeElementType();
  /**
   * The three literal types share the generic stub class TypeScriptLiteralTypeStub, parameterized
   * by their PSI class, so a string literal type has the stub
   * TypeScriptLiteralTypeStub<TypeScriptStringLiteralType>; the type argument keeps the three
   * kinds apart at compile time.
   */
  JSStubElementType<TypeScriptLiteralTypeStub<TypeScriptStringLiteralType>, TypeScriptStringLiteralType> STRING_LITERAL_TYPE =
    new TypeScriptStringLiteralTypeElementType();
  JSStubElementType<TypeScriptLiteralTypeStub<TypeScriptNumberLiteralType>, TypeScriptNumberLiteralType> NUMBER_LITERAL_TYPE =
    new TypeScriptNumberLiteralTypeElementType();
  /**
   * Boolean literal types are a separate kind from string and number literal types, with their own
   * element type class and PSI class.
   */
  JSStubElementType<TypeScriptLiteralTypeStub<TypeScriptBooleanLiteralType>, TypeScriptBooleanLiteralType> BOOLEAN_LITERAL_TYPE =
    new TypeScriptBooleanLiteralTypeElementType();
  JSStubElementType<TypeScriptTypeofTypeStub, TypeScriptTypeofType> TYPEOF_TYPE = new TypeScriptTypeofTypeElementType();
  JSStubElementType<TypeScriptTupleTypeStub, TypeScriptTupleType> TUPLE_TYPE = new TypeScriptTupleTypeElementType();
  JSStubElementType<TypeScriptSpreadTypeStub, TypeScriptSpreadType> SPREAD_TYPE = new TypeScriptSpreadTypeElementType();
  JSStubElementType<TypeScriptThisTypeStub, TypeScriptThisType> THIS_TYPE = new TypeScriptThisTypeElementType();
  /**
   * One element type covers every type operator, so this constant alone does not tell which
   * operator a node uses.
   */
  JSStubElementType<TypeScriptTypeOperatorStub, TypeScriptTypeOperator> TYPE_OPERATOR = new TypeScriptTypeOperatorElementType();
  JSStubElementType<TypeScriptMappedTypeStub, TypeScriptMappedType> MAPPED_TYPE = new TypeScriptMappedTypeElementType();
  /**
   * The parameter of a mapped type has its own element type, separate from both TYPE_PARAMETER and
   * MAPPED_TYPE.
   */
  JSStubElementType<TypeScriptMappedTypeParameterStub, TypeScriptMappedTypeParameter> MAPPED_TYPE_PARAMETER =
    new TypeScriptMappedTypeParameterElementType();
  JSStubElementType<TypeScriptIndexedAccessTypeStub, TypeScriptIndexedAccessType> INDEXED_ACCESS_TYPE =
    new TypeScriptIndexedAccessTypeElementType();
  /**
   * Unions and intersections share one element type and one stub class, so this constant alone
   * does not tell a union from an intersection.
   */
  JSStubElementType<TypeScriptUnionOrIntersectionTypeStub, TypeScriptUnionOrIntersectionType> UNION_OR_INTERSECTION_TYPE =
    new TypeScriptUnionOrIntersectionTypeElementType();
  JSStubElementType<TypeScriptConditionalTypeStub, TypeScriptConditionalType> CONDITIONAL_TYPE = new TypeScriptConditionalTypeElementType();
  JSStubElementType<TypeScriptInferTypeStub, TypeScriptInferType> INFER_TYPE = new TypeScriptInferTypeElementType();
  JSStubElementType<TypeScriptTypePredicateStub, TypeScriptTypePredicate> TYPE_PREDICATE = new TypeScriptTypePredicateElementType();
  JSStubElementType<TypeScriptNamedGenericArgumentTypeStub, TypeScriptNamedGenericArgumentType> NAMED_GENERIC_ARG =
    new TypeScriptNamedGenericArgumentTypeElementType();
  JSStubElementType<TypeScriptConstTypeStub, TypeScriptConstType> CONST_TYPE = new TypeScriptConstTypeElementType();
  /**
   * Parenthesized types have an element type of their own, so the parentheses are kept as a stub
   * node around the inner type.
   */
  JSStubElementType<TypeScriptParenthesizedTypeStub, TypeScriptParenthesizedType> PARENTHESIZED = new TypescriptParenthesizedTypeElementType();
}
