package com.intellij.lang.javascript.inspections;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.lang.ecmascript6.psi.ES6ImportDeclaration;
import com.intellij.lang.ecmascript6.psi.impl.ES6ImportPsiUtil;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSDestructuringContainer;
import com.intellij.lang.javascript.psi.JSDestructuringElement;
import com.intellij.lang.javascript.psi.JSDestructuringObject;
import com.intellij.lang.javascript.psi.JSDestructuringProperty;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
import com.intellij.lang.javascript.psi.JSInitializerOwner;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.impl.JSPsiElementFactory;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Turns a CommonJS require call into an ES6 import:
 * <pre>
 *   require("m");                     import "m";
 *   const x = require("m");           import x from "m";
 *   const {a, b: c} = require("m");   import {a, b as c} from "m";
 *   const y = require("m").x;         import {x as y} from "m";
 * </pre>
 * A require used anywhere else is replaced by a name imported at the top of the file with
 * "import * as name from".
 */
class ES6ConvertRequireIntoImportQuickFix implements LocalQuickFix {
  private final SmartPsiElementPointer<JSCallExpression> myCallPointer;

  ES6ConvertRequireIntoImportQuickFix(@NotNull JSCallExpression callExpression) {
    myCallPointer = SmartPointerManager.getInstance(callExpression.getProject()).createSmartPsiElementPointer(callExpression);
  }

  @Override
  @NotNull
  public String getFamilyName() {
    return JSBundle.message("js.convert.require.into.es6.import.inspection.text");
  }

  @Override
  public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    final JSCallExpression call = myCallPointer.getElement();
    if (call == null || !call.isValid()) return;
    final JSExpression[] arguments = call.getArguments();
    // Only require calls with exactly one argument are converted. "require()" or extra arguments
    // leave the code as it is.
    if (arguments.length != 1) return;
    // The argument text keeps its quotes as written and is reused unchanged in the import.
    final String module = arguments[0].getText();
    final String semicolon = JSCodeStyleSettings.getSemicolon(call.getContainingFile());

    final PsiElement parent = call.getParent();
    if (parent instanceof JSExpressionStatement) {
      replaceByImport((JSExpressionStatement)parent, "import " + module + semicolon);
      return;
    }
    // const y = require("m").x
    if (parent instanceof JSReferenceExpression && ((JSReferenceExpression)parent).getQualifier() == call) {
      final String member = ((JSReferenceExpression)parent).getReferenceName();
      final JSVarStatement statement = getSingleDeclarationStatement(parent);
      // getSingleDeclarationStatement ensures exactly one declaration, so index 0 is the variable.
      final String name = statement != null ? statement.getDeclarations()[0].getName() : null;
      // If a name is missing, control falls through to the remaining cases.
      if (member != null && name != null) {
        replaceByImport(statement, "import {" + specifier(member, name) + "} from " + module + semicolon);
        return;
      }
    }
    final JSVarStatement statement = getSingleDeclarationStatement(call);
    if (statement != null) {
      final String clause = getImportClause(statement.getDeclarations()[0]);
      if (clause != null) {
        replaceByImport(statement, "import " + clause + " from " + module + semicolon);
        return;
      }
    }
    // Any other use, such as an argument, a nested expression or a declaration not at top level,
    // becomes a namespace import.
    importAtTop(call, module, semicolon);
  }

  /**
   * The statement declaring only the variable the element initializes, when the statement is at
   * the top level of its file.
   */
  @Nullable
  private static JSVarStatement getSingleDeclarationStatement(@NotNull PsiElement initializer) {
    final PsiElement declaration = initializer.getParent();
    // The element must be the initializer itself, not some other part of the declaration.
    if (!(declaration instanceof JSInitializerOwner) || ((JSInitializerOwner)declaration).getInitializer() != initializer) return null;
    final PsiElement statement = declaration.getParent();
    if (!(statement instanceof JSVarStatement) || ((JSVarStatement)statement).getDeclarations().length != 1) return null;
    // Only top-level declarations qualify, because an import cannot stand inside a function or
    // block.
    return ES6ConvertRequireIntoImportInspection.checkElementIsOnTopLevel((JSInitializerOwner)declaration) ? (JSVarStatement)statement : null;
  }

  /**
   * "x" for a plain variable, "{a, b as c}" for an object pattern of plain names, otherwise null.
   */
  @Nullable
  private static String getImportClause(@NotNull JSInitializerOwner declaration) {
    if (declaration instanceof JSDestructuringElement) {
      final JSDestructuringContainer target = ((JSDestructuringElement)declaration).getTarget();
      if (!(target instanceof JSDestructuringObject)) return null;
      final List<String> specifiers = new ArrayList<>();
      for (JSDestructuringProperty property : ((JSDestructuringObject)target).getProperties()) {
        final JSInitializerOwner bound = property.getDestructuringElement();
        final String key = property.getName();
        // Rest elements, defaults and nested patterns have no import form.
        if (property.isRest() || !(bound instanceof JSVariable) || bound.getInitializer() != null || key == null || bound.getName() == null) {
          return null;
        }
        specifiers.add(specifier(key, bound.getName()));
      }
      return "{" + StringUtil.join(specifiers, ", ") + "}";
    }
    // An array pattern is already rejected above. A plain variable without a name also gives null.
    return declaration instanceof JSVariable && declaration.getName() != null ? declaration.getName() : null;
  }

  @NotNull
  private static String specifier(@NotNull String exported, @NotNull String local) {
    // Gives "a" when both names match and "b as c" when they differ.
    return exported.equals(local) ? exported : exported + " as " + local;
  }

  private static void replaceByImport(@NotNull PsiElement statement, @NotNull String importText) {
    statement.replace(JSPsiElementFactory.createJSSourceElement(importText, statement, ES6ImportDeclaration.class));
  }

  /**
   * Imports the whole module under a name made from its path and puts the name in place of the
   * call.
   */
  private static void importAtTop(@NotNull JSCallExpression call, @NotNull String module, @NotNull String semicolon) {
    // The module text is quoted, so the quotes are removed before a name is made from the path.
    final String name = suggestName(StringUtil.unquoteString(module));
    PsiElement scope = call.getContainingFile();
    final ES6ImportDeclaration declaration =
      JSPsiElementFactory.createJSSourceElement("import * as " + name + " from " + module + semicolon, call, ES6ImportDeclaration.class);
    final Pair<Boolean, PsiElement> place = ES6ImportPsiUtil.findPlaceForImport(scope);
    final PsiElement anchor = place.second;
    // With no place for an import, nothing is changed. The call is replaced only after this check,
    // so the file is never left half converted.
    if (anchor == null) return;
    call.replace(JSPsiElementFactory.createJSExpression(name, call));
    // When the flag is true, the import goes after the anchor; otherwise it goes before it.
    if (place.first) {
      anchor.getParent().addAfter(declaration, anchor);
    }
    else {
      anchor.getParent().addBefore(declaration, anchor);
    }
  }

  /**
   * A name from the last part of the module path: "./lib/string-utils.js" gives "stringUtils".
   */
  @NotNull
  private static String suggestName(@NotNull String modulePath) {
    // With no slash, lastIndexOf gives -1 and the whole path is used.
    String last = modulePath.substring(modulePath.lastIndexOf('/') + 1);
    final int dot = last.indexOf('.');
    // A dot at index 0 is not treated as an extension. It is later skipped as a non-identifier
    // character.
    if (dot > 0) last = last.substring(0, dot);
    final StringBuilder builder = new StringBuilder();
    boolean upper = false;
    for (char c : last.toCharArray()) {
      if (!Character.isJavaIdentifierPart(c)) {
        // A skipped character capitalizes the next kept one, but never at the start. "-a-b" gives
        // "aB".
        upper = builder.length() > 0;
        continue;
      }
      builder.append(upper ? Character.toUpperCase(c) : c);
      upper = false;
    }
    // An empty result or one starting with a digit gets a leading underscore. "2d" gives "_2d" and
    // "" gives "_".
    if (builder.length() == 0 || !Character.isJavaIdentifierStart(builder.charAt(0))) builder.insert(0, '_');
    return builder.toString();
  }
}
