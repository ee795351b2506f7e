/*
 * Checks the parser on TypeScript syntax and on modifier keywords used as plain names. The first
 * test parses one file holding many constructs and requires no error elements. It then inspects
 * the resulting PSI for modifiers, async contexts, class members, a decorator, an ambient module
 * and type nodes. The second parses the same statements as .js, .es6 and .ts files and requires
 * that declare, async, abstract and readonly, when called or assigned, stay identifiers. errors
 * and function are the lookups both tests share.
 */
package com.intellij.lang.typescript;

import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.ecma6.ES6Decorator;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptClass;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptField;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptMappedType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptNotNullExpression;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTupleType;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList.ModifierType;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.psi.PsiErrorElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import example.HostExample;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TypeScriptParsingTest {
  private static List<String> errors(PsiFile file) {
    List<String> result = new ArrayList<>();
    for (PsiErrorElement error : PsiTreeUtil.findChildrenOfType(file, PsiErrorElement.class)) {
      // Each error is recorded with its description and start offset, so a failing comparison
      // shows where parsing went wrong; an empty list means the whole text parsed.
      result.add(error.getErrorDescription() + " at " + error.getTextRange().getStartOffset());
    }
    return result;
  }

  private static JSFunction function(PsiFile file, String name) {
    for (JSFunction function : PsiTreeUtil.findChildrenOfType(file, JSFunction.class)) {
      // Returns the first function with that name in tree order and fails the test when none has
      // it; the constructor is found under the name constructor.
      if (name.equals(function.getName())) return function;
    }
    throw new AssertionError("no function " + name);
  }

  @Test
  void modifiersDecoratorsModulesAndTypesOfAFileParseIntoTheirElements() throws Exception {
    PsiFile file = HostExample.loaded().parse("a.ts", """
      import {Component} from "./b";
      export declare function f(x: number): string;
      export async function g(): Promise<number> { return await h(); }
      async function h() { return 1; }
      export abstract class A<T> implements I { private readonly x: number = 1; abstract m(): void; static s?: string; d!: string; constructor(public y: T) { super(); } }
      @Component({selector: "x"}) class B {}
      declare module "m" { export const c: number; }
      namespace N { export let v = 1; }
      export default class D {}
      const arrow = async (a: number) => a * 2;
      for (const k of [1, 2]) { console.log(k!); }
      type M<T> = { [K in keyof T]?: T[K] };
      function isText(v: unknown): v is string { return true; }
      let t: [number, string] = [1, "a"];
      """);
    assertEquals(List.of(), errors(file));

    JSFunction f = function(file, "f");
    // f is written with export and declare, so it must be both ambient and carry the export
    // modifier.
    assertTrue(TypeScriptPsiUtil.isAmbientDeclaration(f));
    assertTrue(f.getAttributeList().hasModifier(ModifierType.EXPORT));
    // g, h and the arrow are declared async and isText is not, so isText alone must not be an
    // async context.
    assertTrue(ES6PsiUtil.isAsyncContext(function(file, "g")));
    assertTrue(ES6PsiUtil.isAsyncContext(function(file, "h")));
    assertFalse(ES6PsiUtil.isAsyncContext(function(file, "isText")));
    // The file holds a single arrow function, so the first one found is the async one.
    JSFunction arrow = PsiTreeUtil.findChildrenOfType(file, JSFunction.class).stream()
      .filter(JSFunction::isArrowFunction).findFirst().orElseThrow();
    assertTrue(ES6PsiUtil.isAsyncContext(arrow));

    // Classes come in tree order: A first, the decorated B second; D comes later and is not
    // checked.
    List<TypeScriptClass> classes = new ArrayList<>(PsiTreeUtil.findChildrenOfType(file, TypeScriptClass.class));
    TypeScriptClass a = classes.get(0);
    assertEquals("A", a.getName());
    assertTrue(a.getAttributeList().hasModifier(ModifierType.ABSTRACT));
    assertTrue(function(file, "m").getAttributeList().hasModifier(ModifierType.ABSTRACT));
    // The first field found in A is x, declared private readonly with an initializer.
    TypeScriptField x = PsiTreeUtil.findChildOfType(a, TypeScriptField.class);
    assertEquals("x", x.getName());
    assertTrue(x.getAttributeList().hasModifier(ModifierType.READONLY));
    assertEquals(JSAttributeList.AccessType.PRIVATE, x.getAttributeList().getAccessType());
    // The constructor's public y is a parameter property, so it must count as a field parameter
    // with public access.
    JSParameter y = function(file, "constructor").getParameterVariables()[0];
    assertTrue(TypeScriptPsiUtil.isFieldParameter(y));
    assertEquals(JSAttributeList.AccessType.PUBLIC, y.getAttributeList().getAccessType());

    ES6Decorator[] decorators = classes.get(1).getAttributeList().getDecorators();
    assertEquals(1, decorators.length);
    // The decorator's text includes the at sign and its argument list exactly as written.
    assertEquals("@Component({selector: \"x\"})", decorators[0].getText());

    TypeScriptModule module = PsiTreeUtil.findChildOfType(file, TypeScriptModule.class);
    // The external module name keeps its quotes, and declare makes the module ambient.
    assertEquals("\"m\"", module.getExternalModuleText());
    assertTrue(TypeScriptPsiUtil.isAmbientDeclaration(module));

    // These nodes come from the mapped type alias M, the k! in the loop and the two-element tuple
    // annotation on t.
    assertNotNull(PsiTreeUtil.findChildOfType(file, TypeScriptMappedType.class));
    assertNotNull(PsiTreeUtil.findChildOfType(file, TypeScriptNotNullExpression.class));
    assertEquals(2, PsiTreeUtil.findChildOfType(file, TypeScriptTupleType.class).getElements().length);
  }

  @Test
  void modifierWordsNotFollowedByADeclarationAreIdentifiers() throws Exception {
    String text = """
      declare(x);
      async(x);
      abstract(x);
      readonly(x);
      var async = 1;
      declare.z = 3;
      """;
    // The same text is parsed under each of the three extensions, and each assertion carries the
    // file name so a failure shows which one broke.
    for (String name : List.of("a.js", "a.es6", "a.ts")) {
      PsiFile file = HostExample.loaded().parse(name, text);
      assertEquals(List.of(), errors(file), name);
      JSStatement[] statements = PsiTreeUtil.getChildrenOfType(file, JSStatement.class);
      // Six statements are expected: four calls, a var and an assignment; if a modifier word had
      // been taken as the start of a declaration, the count or the casts below would fail.
      assertEquals(6, statements.length, name);
      List<String> callees = new ArrayList<>();
      // Only the first four statements are calls, and each callee name is read from its method
      // expression.
      for (int i = 0; i < 4; i++) {
        JSCallExpression call = (JSCallExpression)((JSExpressionStatement)statements[i]).getExpression();
        callees.add(((JSReferenceExpression)call.getMethodExpression()).getReferenceName());
      }
      assertEquals(List.of("declare", "async", "abstract", "readonly"), callees, name);
    }
    // a modifier still begins a declaration where one follows
    assertEquals(List.of(), errors(HostExample.loaded().parse("a.es6", "async function f() { await f(); }")));
  }
}
