/*
 * Holds one shared instance of each ES6 stub element type, created once when the interface is
 * first initialized and reached by every user through these constants. As interface fields they
 * are implicitly public, static and final, so code elsewhere refers to the same objects rather
 * than building new ones. Most constants are typed by their concrete class; FIELD_STATEMENT is
 * typed by the generic JSStubElementType, so callers see only its var-statement stub and PSI
 * types.
 */
package com.intellij.lang.ecmascript6;

import com.intellij.lang.ecmascript6.types.ES6AssignmentPropertyElementType;
import com.intellij.lang.ecmascript6.types.ES6ClassElementType;
import com.intellij.lang.ecmascript6.types.ES6ClassExpressionElementType;
import com.intellij.lang.ecmascript6.types.ES6ComputedNameElementType;
import com.intellij.lang.ecmascript6.types.ES6ExportDeclarationElementType;
import com.intellij.lang.ecmascript6.types.ES6ExportDefaultAssignmentElementType;
import com.intellij.lang.ecmascript6.types.ES6ExportSpecifierAliasElementType;
import com.intellij.lang.ecmascript6.types.ES6ExportSpecifierElementType;
import com.intellij.lang.ecmascript6.types.ES6ExportedDefaultBindingElementType;
import com.intellij.lang.ecmascript6.types.ES6FieldElementType;
import com.intellij.lang.ecmascript6.types.ES6FromClauseElementType;
import com.intellij.lang.ecmascript6.types.ES6FunctionPropertyElementType;
import com.intellij.lang.ecmascript6.types.ES6ImportDeclarationElementType;
import com.intellij.lang.ecmascript6.types.ES6ImportSpecifierAliasElementType;
import com.intellij.lang.ecmascript6.types.ES6ImportSpecifierElementType;
import com.intellij.lang.ecmascript6.types.ES6ImportedBindingElementType;
import com.intellij.lang.ecmascript6.types.ES6NamedImportsElementType;
import com.intellij.lang.ecmascript6.types.ES6PropertyElementType;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.stubs.JSVarStatementStub;
import com.intellij.lang.javascript.types.ES6DecoratorDeclarationElementType;
import com.intellij.lang.javascript.types.ES6FieldStatementElementType;

public interface ES6StubElementTypes {
  /**
   * Constants are initialized in textual order when the interface is first initialized, so a
   * constructor here that read another constant of this interface would see only those declared
   * above it.
   */
  ES6PropertyElementType PROPERTY = new ES6PropertyElementType();
  ES6ComputedNameElementType COMPUTED_NAME = new ES6ComputedNameElementType();

  ES6FunctionPropertyElementType FUNCTION_PROPERTY = new ES6FunctionPropertyElementType();
  ES6ExportDefaultAssignmentElementType EXPORT_DEFAULT_ASSIGNMENT = new ES6ExportDefaultAssignmentElementType();
  /**
   * CLASS and CLASS_EXPRESSION are the only types here given a name string through their
   * constructor; every other constructor takes no arguments.
   */
  ES6ClassElementType CLASS = new ES6ClassElementType("ES6_CLASS");
  ES6FieldElementType FIELD = new ES6FieldElementType();
  ES6ClassExpressionElementType CLASS_EXPRESSION = new ES6ClassExpressionElementType("ES6_CLASS_EXPRESSION");
  ES6ExportDeclarationElementType EXPORT_DECLARATION = new ES6ExportDeclarationElementType();
  ES6ImportDeclarationElementType IMPORT_DECLARATION = new ES6ImportDeclarationElementType();
  ES6ExportSpecifierAliasElementType EXPORT_SPECIFIER_ALIAS = new ES6ExportSpecifierAliasElementType();
  ES6ImportSpecifierAliasElementType IMPORT_SPECIFIER_ALIAS = new ES6ImportSpecifierAliasElementType();
  ES6ExportSpecifierElementType EXPORT_SPECIFIER = new ES6ExportSpecifierElementType();
  ES6ImportSpecifierElementType IMPORT_SPECIFIER = new ES6ImportSpecifierElementType();

  ES6FromClauseElementType FROM_CLAUSE = new ES6FromClauseElementType();
  ES6ImportedBindingElementType IMPORTED_BINDING = new ES6ImportedBindingElementType();
  ES6ExportedDefaultBindingElementType EXPORTED_DEFAULT_BINDING = new ES6ExportedDefaultBindingElementType();
  ES6NamedImportsElementType NAMED_IMPORTS = new ES6NamedImportsElementType();

  /**
   * Declared with the generic supertype, so using it as an ES6FieldStatementElementType needs a
   * cast.
   */
  JSStubElementType<JSVarStatementStub, JSVarStatement> FIELD_STATEMENT = new ES6FieldStatementElementType();
  ES6AssignmentPropertyElementType ASSIGNMENT_PROPERTY = new ES6AssignmentPropertyElementType();

  /**
   * This constant's type and FIELD_STATEMENT's class come from the javascript.types package,
   * unlike the rest, which come from ecmascript6.types.
   */
  ES6DecoratorDeclarationElementType ES6_DECORATOR_DECLARATION = new ES6DecoratorDeclarationElementType();
}
