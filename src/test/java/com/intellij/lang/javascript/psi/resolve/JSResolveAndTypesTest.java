/*
 * Checks name resolution and type inference for JavaScript, ES6 and TypeScript snippets. Each test
 * parses a snippet through the loaded host and finds references by text and occurrence. It then
 * checks what they resolve to, through the declaration's source line, and what they are typed as,
 * through the type hint provider registered for the element's language. The last test builds
 * TypeScript this types directly and compares their equivalence, hash and type id.
 */
package com.intellij.lang.javascript.psi.resolve;

import com.intellij.lang.ExpressionTypeProvider;
import com.intellij.lang.LanguageExtension;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.TypeScriptGenericThisTypeImpl;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import example.HostExample;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JSResolveAndTypesTest {
  private static PsiFile parse(String name, String text) throws Exception {
    return HostExample.loaded().parse(name, text);
  }

  /** The reference with the text, the n-th such (from 0) in the file. */
  private static JSReferenceExpression ref(PsiFile file, String text, int n) {
    // Walks the reference expressions of the file in tree order.
    for (JSReferenceExpression ref : PsiTreeUtil.findChildrenOfType(file, JSReferenceExpression.class)) {
      // The post-decrement compares before counting down. With n = 1 the first match only lowers n
      // to 0, and the second match is returned.
      if (text.equals(ref.getText()) && n-- == 0) return ref;
    }
    throw new AssertionError("no reference " + text + " in " + file.getText());
  }

  /** The text of a declaration a reference resolves to, up to the end of its line. */
  private static String declaration(PsiElement element) {
    assertNotNull(element);
    String text = element.getContainingFile().getText();
    int start = element.getTextRange().getStartOffset();
    // Cuts at the next newline after the declaration's start. This needs a newline after it, which
    // every text-block snippet here has because it ends in one. A declaration on an unterminated
    // last line would make indexOf return -1 and substring throw.
    return text.substring(start, text.indexOf('\n', start));
  }

  /** What the type hint registered for the file's language shows for the element. */
  @SuppressWarnings("unchecked")
  private static String typeHint(PsiElement element) {
    // Looks up the provider registered under the type info extension point for the element's own
    // language. The cast to a PsiElement provider is unchecked, hence the suppression.
    ExpressionTypeProvider<PsiElement> provider = (ExpressionTypeProvider<PsiElement>)
      new LanguageExtension<ExpressionTypeProvider<?>>("com.intellij.codeInsight.typeInfo").forLanguage(element.getLanguage());
    // forLanguage gives null when no provider is registered, so the test fails with the language
    // named instead of a NullPointerException.
    assertNotNull(provider, "no type info provider for " + element.getLanguage());
    return provider.getInformationHint(element);
  }

  @Test
  void localVariableAndParameterResolveToTheirDeclarationsAnUnknownNameToNothing() throws Exception {
    PsiFile file = parse("a.js", """
      var x = 'top';
      function f(p) {
        var x = 1;
        return x + p + unknownName;
      }
      """);
    // The first reference named x is the one in the return statement. It must reach the function's
    // local var, not the top-level one.
    PsiElement x = ref(file, "x", 0).resolve();
    assertInstanceOf(JSVariable.class, x);
    // The declaration text starts at the variable name, so the rest of its line is "x = 1;".
    assertEquals("x = 1;", declaration(x));
    assertInstanceOf(JSParameter.class, ref(file, "p", 0).resolve());
    assertEquals("p) {", declaration(ref(file, "p", 0).resolve()));
    // An undeclared name yields no resolve results at all, and resolve gives null.
    assertEquals(0, ref(file, "unknownName", 0).multiResolve(false).length);
    assertNull(ref(file, "unknownName", 0).resolve());
  }

  @Test
  void aLetInABlockShadowsTheFunctionsVarOnlyInsideTheBlock() throws Exception {
    PsiFile file = parse("a.es6", """
      function h() {
        var x = 's';
        { let x = true; x; }
        return x;
      }
      """);
    // Reference 0 is the x inside the block, which reaches the let. Its declaration line runs on
    // to the block's end, giving "x = true; x; }".
    assertEquals("x = true; x; }", declaration(ref(file, "x", 0).resolve()));
    assertEquals("boolean", typeHint(ref(file, "x", 0)));
    // Reference 1 is the x after the block, which reaches the function's var and is typed string.
    assertEquals("x = 's';", declaration(ref(file, "x", 1).resolve()));
    assertEquals("string", typeHint(ref(file, "x", 1)));
  }

  @Test
  void literalsCallsAndReturnsAreTyped() throws Exception {
    PsiFile file = parse("a.js", """
      var n = 1, s = "a", b = true;
      function one() { return 1; }
      function text() { var t = 'x'; return t; }
      var c = one();
      """);
    assertEquals("number", typeHint(findVariable(file, "n").getInitializer()));
    assertEquals("string", typeHint(findVariable(file, "s").getInitializer()));
    assertEquals("boolean", typeHint(findVariable(file, "b").getInitializer()));
    // c takes the type number from the return type of the call to one.
    assertEquals("number", typeHint(findVariable(file, "c").getInitializer()));
    // The reference to the function itself is typed as a function type with its return type.
    assertEquals("function(): number", typeHint(ref(file, "one", 0)));

    JSType returned = findFunction(file, "one").getReturnType();
    assertNotNull(returned);
    // substitute() is applied to the return type before its text is read.
    assertEquals("number", returned.substitute().getTypeText());
    // The return type of text is inferred through the local t, which holds a string literal.
    assertEquals("string", findFunction(file, "text").getReturnType().substitute().getTypeText());
  }

  @Test
  void aTypeScriptCallResolvesToItsFunctionAndHasItsDeclaredReturnType() throws Exception {
    PsiFile file = parse("a.ts", """
      function r(p: boolean): number { return null; }
      let v = r(true);
      """);
    PsiElement r = ref(file, "r", 0).resolve();
    assertInstanceOf(JSFunction.class, r);
    // The declared return type number is used for v even though the body returns null.
    assertEquals("number", typeHint(findVariable(file, "v").getInitializer()));
  }

  @Test
  void aPropertyOfAnObjectLiteralResolvesThroughItsQualifiersType() throws Exception {
    PsiFile file = parse("a.js", """
      var o = {a: 1, b: 's'};
      o.b; o.zz;
      """);
    // The reference text includes its qualifier, so "o.b" is the qualified expression. It resolves
    // to the property b of the literal held by o.
    PsiElement b = ref(file, "o.b", 0).resolve();
    assertInstanceOf(JSProperty.class, b);
    assertEquals("string", typeHint(ref(file, "o.b", 0)));
    // zz is not a property of the literal, so it resolves to nothing.
    assertNull(ref(file, "o.zz", 0).resolve());
  }

  @Test
  void aDestructuredParameterResolvesAndIsTyped() throws Exception {
    PsiFile file = parse("a.es6", """
      function d({a, b}) { return a; }
      """);
    assertInstanceOf(JSParameter.class, ref(file, "a", 0).resolve());
    // A destructured name without a type source shows the "*" hint.
    assertEquals("*", typeHint(ref(file, "a", 0)));
  }

  @Test
  void theParametersOfAFunctionCalledInPlaceThroughCallOrApplyTakeTheTypesOfTheArgumentsAfterThis() throws Exception {
    PsiFile file = parse("a.js", """
      (function (a, b) { a; b; }).call(this, 's', 1);
      (function (c, d) { c; d; }).apply(this, [true, 's']);
      """);
    // For call, the first argument binds this, so 's' types a and 1 types b.
    assertEquals("string", typeHint(ref(file, "a", 0)));
    assertEquals("number", typeHint(ref(file, "b", 0)));
    // For apply, the elements of the array after this type the parameters in order: true gives c
    // and 's' gives d.
    assertEquals("boolean", typeHint(ref(file, "c", 0)));
    assertEquals("string", typeHint(ref(file, "d", 0)));
  }

  @Test
  void aJSDocTypeMayNameAModulePathOrEndATupleInARestElement() throws Exception {
    PsiFile file = parse("a.js", """
      /**
       * @param {module:foo/bar} m
       * @param {[string, ...number[]]} t
       */
      function f(m, t) { return [m, t]; }
      """);
    assertEquals("module:foo/bar", typeHint(ref(file, "m", 0)));
    // The tuple type with a rest element is kept as written in the JSDoc.
    assertEquals("[string, ...number[]]", typeHint(ref(file, "t", 0)));
  }

  @Test
  void twoThisTypesWithoutAnOwnerFromDifferentSourcesAreEquivalentAndHashAlike() throws Exception {
    PsiFile file = parse("a.ts", """
      class A { m(): this { return this; } }
      class B { m(): this { return this; } }
      """);
    // Classes are collected in tree order, so index 0 is A and index 1 is B.
    JSClass[] classes = PsiTreeUtil.findChildrenOfType(file, JSClass.class).toArray(new JSClass[0]);
    // Both this types are built with a null second argument. They differ only in the class their
    // type source comes from.
    JSType thisOfA = new TypeScriptGenericThisTypeImpl(JSTypeSourceFactory.createTypeSource(classes[0], true), null);
    JSType thisOfB = new TypeScriptGenericThisTypeImpl(JSTypeSourceFactory.createTypeSource(classes[1], true), null);
    // Equivalence, the resolved hash and the resolved type id must all agree.
    assertTrue(thisOfA.isEquivalentTo(thisOfB, null));
    assertEquals(thisOfA.resolvedHashCode(), thisOfB.resolvedHashCode());
    assertEquals(thisOfA.getResolvedTypeId(), thisOfB.getResolvedTypeId());
  }

  private static JSVariable findVariable(PsiFile file, String name) {
    // Returns the first variable with the name in tree order and fails the test if there is none.
    for (JSVariable variable : PsiTreeUtil.findChildrenOfType(file, JSVariable.class)) {
      if (name.equals(variable.getName())) return variable;
    }
    throw new AssertionError("no variable " + name);
  }

  private static JSFunction findFunction(PsiFile file, String name) {
    // Returns the first function with the name in tree order and fails the test if there is none.
    for (JSFunction function : PsiTreeUtil.findChildrenOfType(file, JSFunction.class)) {
      if (name.equals(function.getName())) return function;
    }
    throw new AssertionError("no function " + name);
  }
}
