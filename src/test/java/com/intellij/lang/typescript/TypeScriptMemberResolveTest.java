/*
 * Checks that a member reached through a typed qualifier resolves to the property signature in
 * that type, whether the type is inline, an interface or a variable annotation. It also checks
 * that a name the type lacks resolves to nothing and still appears in the unresolved-variable
 * report.
 */
package com.intellij.lang.typescript;

import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptPropertySignature;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import example.HostExample;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TypeScriptMemberResolveTest {

  private static PsiElement resolveAt(PsiFile file, String text) {
    // The offset is the last character of the first occurrence of text, so for "p.name" the leaf
    // lies in name and the enclosing reference is the whole p.name rather than p.
    PsiElement leaf = file.findElementAt(file.getText().indexOf(text) + text.length() - 1);
    return PsiTreeUtil.getParentOfType(leaf, JSReferenceExpression.class).resolve();
  }

  private static List<String> unresolvedVariables(HostExample host, PsiFile file) {
    return host.inspect(file).stream().filter(p -> p.contains("Unresolved variable")).toList();
  }

  @Test
  void aMemberReachedThroughATypedQualifierResolvesToItsPropertySignature() throws Exception {
    HostExample host = HostExample.loaded();
    PsiFile file = host.parse("a.ts", """
      function f(p: {name: string}) { return p.name; }
      interface I { a: number }
      function g(i: I) { return i.a; }
      let o: {x: number} = {x: 1};
      o.x;
      """);

    // Each pair holds a use and the exact text of the signature it must resolve to; the use is
    // also passed as the failure message.
    for (String[] use : new String[][]{{"p.name", "name: string"}, {"i.a", "a: number"}, {"o.x", "x: number"}}) {
      TypeScriptPropertySignature member = assertInstanceOf(TypeScriptPropertySignature.class, resolveAt(file, use[0]), use[0]);
      assertEquals(use[1], member.getText());
    }
    assertEquals(List.of(), unresolvedVariables(host, file));
  }

  @Test
  void aNameTheTypeDoesNotDeclareIsStillReported() throws Exception {
    HostExample host = HostExample.loaded();
    PsiFile file = host.parse("a.ts", """
      function f(p: {name: string}) { return p.nope; }
      """);

    assertNull(resolveAt(file, "p.nope"));
    assertTrue(unresolvedVariables(host, file).contains("line 1: Unresolved variable: nope [TypeScriptUnresolvedVariableInspection]"),
               unresolvedVariables(host, file).toString());
  }
}
