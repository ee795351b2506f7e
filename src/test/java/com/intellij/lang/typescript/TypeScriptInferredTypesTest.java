package com.intellij.lang.typescript;

import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptPropertySignature;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import example.HostExample;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

class TypeScriptInferredTypesTest {
  private static JSExpression expression(PsiFile file, String text) {
    return PsiTreeUtil.findChildrenOfType(file, JSExpression.class).stream()
      .filter(e -> e.getText().equals(text)).findFirst().orElseThrow();
  }

  private static PsiElement resolve(PsiFile file, String text) {
    return ((JSReferenceExpression)expression(file, text)).resolve();
  }

  private static String typeOf(PsiFile file, String text) {
    return JSResolveUtil.getExpressionJSType(expression(file, text)).getTypeText(JSType.TypeTextFormat.PRESENTABLE);
  }

  private static List<String> unresolvedMembers(HostExample host, PsiFile file) {
    return host.inspect(file).stream().filter(p -> p.contains("Unresolved variable") || p.contains("Unresolved function")).toList();
  }

  @Test
  void aVariableTypedByItsInitializerHasTheMembersOfTheInitializersType() throws Exception {
    HostExample host = HostExample.loaded();
    PsiFile file = host.parse("a.ts", """
      class Dog { bark() {} }
      let d = new Dog();
      d.bark();
      let lit = {a: 1};
      lit.a;
      """);

    assertEquals("bark", assertInstanceOf(JSFunction.class, resolve(file, "d.bark")).getName());
    assertEquals("a", assertInstanceOf(JSProperty.class, resolve(file, "lit.a")).getName());
    assertEquals(List.of(), unresolvedMembers(host, file));
  }

  @Test
  void aFunctionsTypeParameterIsBoundByTheCall() throws Exception {
    HostExample host = HostExample.loaded();
    PsiFile file = host.parse("a.ts", """
      function id<T>(x: T): T { return x; }
      id<string>('s');
      id(5);
      """);

    assertEquals("string", typeOf(file, "id<string>('s')"));
    assertEquals("5", typeOf(file, "id(5)"));
  }

  @Test
  void aValueOfAConstrainedTypeParameterHasTheMembersOfTheConstraintOnly() throws Exception {
    HostExample host = HostExample.loaded();
    PsiFile file = host.parse("a.ts", """
      interface Shape { kind: string }
      function kindOf<T extends Shape>(shape: T) { return shape.kind; }
      function nope<T extends Shape>(shape: T) { return shape.nope; }
      """);

    assertEquals("kind: string", assertInstanceOf(TypeScriptPropertySignature.class, resolve(file, "shape.kind")).getText());
    assertEquals(List.of("line 3: Unresolved variable: nope [TypeScriptUnresolvedVariableInspection]"), unresolvedMembers(host, file));
  }
}
