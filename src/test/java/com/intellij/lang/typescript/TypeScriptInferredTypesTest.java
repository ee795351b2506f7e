/*
 * Checks what the TypeScript support infers for expressions. Each test parses a small source
 * through HostExample and finds an expression by its exact text. It then resolves that expression
 * as a reference, asks for its presentable type text, or filters the inspection report lines for
 * unresolved members. typeOf and resolve both go through expression, so a text that matches no
 * expression throws from orElseThrow, and resolve also needs the match to be a reference
 * expression or the cast fails. The last test instead writes sources and tsconfig.json files into
 * a temporary directory, opens it as a project and looks each file up through find.
 */
package com.intellij.lang.typescript;

import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptPropertySignature;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.util.PsiTreeUtil;
import example.HostExample;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

class TypeScriptInferredTypesTest {
  private static JSExpression expression(PsiFile file, String text) {
    // Matches the whole text of an expression, not a substring, and takes the first match in tree
    // order; in "d.bark();" the text "d.bark" picks the reference, while "d.bark()" would pick the
    // call.
    return PsiTreeUtil.findChildrenOfType(file, JSExpression.class).stream()
      .filter(e -> e.getText().equals(text)).findFirst().orElseThrow();
  }

  private static PsiElement resolve(PsiFile file, String text) {
    return ((JSReferenceExpression)expression(file, text)).resolve();
  }

  private static String typeOf(PsiFile file, String text) {
    // PRESENTABLE is the format the assertions compare against, with spaces around a union bar as
    // in "string | number".
    return JSResolveUtil.getExpressionJSType(expression(file, text)).getTypeText(JSType.TypeTextFormat.PRESENTABLE);
  }

  private static List<String> unresolvedMembers(HostExample host, PsiFile file) {
    // Keeps only report lines about an unresolved variable or function, so other inspection
    // findings in a sample cannot break the list comparisons.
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

    // Neither variable has an annotation, so the method of the class instance and the property of
    // the object literal can only be found through the type inferred from each initializer.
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

    // The explicit type argument binds T to string; without one, the argument 5 binds T to its
    // literal type, so that call's type text is "5" and not "number".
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

  @Test
  void aPropertyOfAUnionHasTheTypesOfAllMembersAlsoWhereAMemberHasItOnlyThroughAnIndexSignature() throws Exception {
    HostExample host = HostExample.loaded();
    PsiFile file = host.parse("a.ts", """
      declare let u: {a: string} | {[k: string]: number};
      u.a;
      """);

    // The first union member declares a and the second has it only through its string index
    // signature, so the member type joins string and number.
    assertEquals("string | number", typeOf(file, "u.a"));
  }

  @Test
  void twoTypeofTypesOfOneNameInDifferentScopesAreDifferentTypes() throws Exception {
    HostExample host = HostExample.loaded();
    PsiFile file = host.parse("a.ts", """
      namespace A { export let x = 1; export let v: typeof x; }
      namespace B { let x = "s"; let w: typeof x = A.v; }
      """);

    assertEquals(List.of("line 2: Initializer type typeof x is not assignable to variable type typeof x [TypeScriptValidateTypesInspection]"),
                 host.inspect(file).stream().filter(p -> p.contains("TypeScriptValidateTypesInspection")).toList());
  }

  @Test
  void aUserDefinedTypeGuardNarrowsAnAnyValueToTheGuardedTypeInTheTrueBranchOnly() throws Exception {
    PsiFile file = HostExample.loaded().parse("a.ts", """
      class Foo { bar(): number { return 1; } }
      function isFoo(x: any): x is Foo { return true; }
      let a: any = 1;
      if (isFoo(a)) {
        a.bar();
      } else {
        a.baz();
      }
      """);

    // In the true branch the guard "x is Foo" lets a.bar resolve to Foo's method returning number;
    // in the else branch a stays any, so a.baz has type any.
    assertEquals("bar", assertInstanceOf(JSFunction.class, resolve(file, "a.bar")).getName());
    assertEquals("number", typeOf(file, "a.bar()"));
    assertEquals("any", typeOf(file, "a.baz"));
  }

  @Test
  void anOptionalMemberIsPossiblyUndefinedOnlyUnderStrictNullChecks(@TempDir Path dir) throws Exception {
    String text = "class K { p?: number; m() { return this.p; } }\n";
    // The root tsconfig.json leaves strictNullChecks off, and the nested strict folder has its own
    // tsconfig.json turning it on, so the two identical a.ts files are analysed under different
    // settings.
    Files.writeString(dir.resolve("tsconfig.json"), "{\"compilerOptions\": {\"target\": \"es6\"}}");
    Path loose = Files.writeString(dir.resolve("a.ts"), text);
    Files.writeString(Files.createDirectories(dir.resolve("strict")).resolve("tsconfig.json"), "{\"compilerOptions\": {\"strictNullChecks\": true}}");
    Path strict = Files.writeString(dir.resolve("strict").resolve("a.ts"), text);
    Project project = HostExample.loaded().open(dir);

    assertEquals("number", typeOf(find(project, loose), "this.p"));
    // Under strictNullChecks the optional p read through this gains undefined; without it the type
    // is plain number.
    assertEquals("number | undefined", typeOf(find(project, strict), "this.p"));
  }

  private static PsiFile find(Project project, Path path) {
    // Maps the java.nio path to a virtual file through the local file system, then asks the
    // project's PsiManager for the PSI file of it.
    return PsiManager.getInstance(project).findFile(LocalFileSystem.getInstance().findFileByIoFile(path.toFile()));
  }
}
