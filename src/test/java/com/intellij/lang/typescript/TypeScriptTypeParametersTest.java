/*
 * Checks which declaration each use of a type parameter in GENERICS resolves to, and that uses
 * outside the declaring scope are reported unresolved. resolveAt and parameterAt both end on the
 * last character of a search text. One resolves the enclosing reference, the other takes the
 * enclosing type parameter declaration, and the tests compare the two by identity.
 */
package com.intellij.lang.typescript;

import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptGenericOrMappedTypeParameter;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import example.HostExample;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

class TypeScriptTypeParametersTest {
  private static final String GENERICS = """
    export abstract class Box<T> {
      constructor(public value: T) {}
      map<T>(f: (v: T) => T, v: T): T { return f(v); }
      get(w: T): T { return w; }
    }
    function id<U>(x: U): U { return x; }
    interface Pair<A, B> { first: A; second: B }
    type Opt<P> = { [K in keyof P]?: P[K] };
    """;

  /** The reference whose name ends the first occurrence of {@code use}. */
  private static PsiElement resolveAt(PsiFile file, String use) {
    // Only the first occurrence counts, so "x: U" lands in the parameter type, and the longer "x:
    // U): U" is needed to reach the return type.
    PsiElement leaf = file.findElementAt(file.getText().indexOf(use) + use.length() - 1);
    return PsiTreeUtil.getParentOfType(leaf, JSReferenceExpression.class).resolve();
  }

  /** The type parameter declared by the last character of the first occurrence of {@code declaration}. */
  private static PsiElement parameterAt(PsiFile file, String declaration) {
    PsiElement leaf = file.findElementAt(file.getText().indexOf(declaration) + declaration.length() - 1);
    // For "Pair<A, B" the last character is B, so the second parameter is returned; "[K" reaches
    // the mapped type's key K.
    return PsiTreeUtil.getParentOfType(leaf, TypeScriptGenericOrMappedTypeParameter.class);
  }

  private static List<String> unresolved(HostExample host, PsiFile file) {
    return host.inspect(file).stream().filter(p -> p.contains("Unresolved")).toList();
  }

  @Test
  void eachUseOfATypeParameterResolvesToTheNearestDeclarationOfItsName() throws Exception {
    HostExample host = HostExample.loaded();
    PsiFile file = host.parse("a.ts", GENERICS);

    // "Box<T" ends on the class's own T.
    PsiElement classT = parameterAt(file, "Box<T");
    assertSame(classT, resolveAt(file, "value: T"));
    assertSame(classT, resolveAt(file, "get(w: T"));
    // the method's own T shadows the class's
    PsiElement methodT = parameterAt(file, "map<T");
    // Each text first occurs in map's signature: the callback's parameter and return, the second
    // parameter, and the return type.
    for (String use : List.of("(v: T", "=> T", ", v: T", "v: T): T")) {
      assertSame(methodT, resolveAt(file, use), use);
    }
    PsiElement u = parameterAt(file, "id<U");
    assertSame(u, resolveAt(file, "x: U"));
    assertSame(u, resolveAt(file, "x: U): U"));
    assertSame(parameterAt(file, "Pair<A"), resolveAt(file, "first: A"));
    assertSame(parameterAt(file, "Pair<A, B"), resolveAt(file, "second: B"));
    PsiElement p = parameterAt(file, "Opt<P");
    assertSame(p, resolveAt(file, "keyof P"));
    assertSame(p, resolveAt(file, "?: P"));
    // In P[K] the K resolves to the mapped type's own key parameter, not to anything in Opt's
    // parameter list.
    assertSame(parameterAt(file, "[K"), resolveAt(file, "P[K"));

    assertEquals(List.of(), unresolved(host, file));
  }

  @Test
  void aTypeParameterIsNotVisibleOutsideItsDeclaration() throws Exception {
    HostExample host = HostExample.loaded();
    PsiFile file = host.parse("a.ts", GENERICS + """
      let z: T;
      let y: U;
      type Q<P> = { [K in keyof P]: P[K] } | K;
      """);

    // The class's T and the function's U do not reach top-level code, and the mapped type's K is
    // out of scope in the union member that follows it.
    assertEquals(List.of(
      "line 9: Unresolved type: T [TypeScriptUnresolvedVariableInspection]",
      "line 10: Unresolved type: U [TypeScriptUnresolvedVariableInspection]",
      "line 11: Unresolved type: K [TypeScriptUnresolvedVariableInspection]"), unresolved(host, file));
  }
}
