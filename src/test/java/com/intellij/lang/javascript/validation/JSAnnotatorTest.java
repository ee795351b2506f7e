/*
 * Checks the problems the annotator reports through the host's annotate helper, each written as
 * line, severity, message and source: duplicate declarations, their severity inside and outside
 * strict code, a TypeScript parameter-order error, and an ActionScript interface check on classes
 * whose extends clauses form a cycle.
 */
package com.intellij.lang.javascript.validation;

import com.intellij.lang.LanguageExtension;
import com.intellij.lang.annotation.Annotator;
import com.intellij.psi.PsiFile;
import example.HostExample;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

class JSAnnotatorTest {
  @Test
  void theRegisteredAnnotatorReportsADuplicateDeclaration() throws Exception {
    HostExample host = HostExample.loaded();
    PsiFile file = host.parse("a.js", "var dup = 1;\nvar dup = 2;\nvar other = 3;\n");
    // Both declarations of dup are reported, each on its own line, while other is declared once
    // and gets nothing.
    assertEquals(List.of("line 1: WARNING Duplicate declaration [JSAnnotator]", "line 2: WARNING Duplicate declaration [JSAnnotator]"),
                 host.annotate(file));
  }

  @Test
  void duplicateParametersAndPropertiesAreErrorsInStrictCodeAndWarningsElsewhere() throws Exception {
    HostExample host = HostExample.loaded();
    String text = "function d(x, x) { return x; }\nvar o = {a: 1, a: 2};\nd(o);\n";
    // Without a directive, the two x parameters and the two a properties each get one warning per
    // occurrence, four in all.
    assertEquals(List.of("line 1: WARNING Duplicate declaration [JSAnnotator]", "line 1: WARNING Duplicate declaration [JSAnnotator]",
                         "line 2: WARNING Duplicate declaration [JSAnnotator]", "line 2: WARNING Duplicate declaration [JSAnnotator]"),
                 host.annotate(host.parse("a.js", text)));
    // Prefixing "'use strict';" turns the same four reports into errors and moves each of them
    // down one line.
    assertEquals(List.of("line 2: ERROR Duplicate declaration [JSAnnotator]", "line 2: ERROR Duplicate declaration [JSAnnotator]",
                         "line 3: ERROR Duplicate declaration [JSAnnotator]", "line 3: ERROR Duplicate declaration [JSAnnotator]"),
                 host.annotate(host.parse("b.js", "'use strict';\n" + text)));
  }

  @Test
  void aDialectIsAnnotatedByTheVisitorOfItsOwnAnalysisHandlersFactory() throws Exception {
    HostExample host = HostExample.loaded();
    PsiFile file = host.parse("a.ts", "function f(a?: number, b: number) {}\n");
    // The annotator registered for TypeScript is the JSAnnotator, so the dialect reaches its
    // checks through the same annotator class.
    assertInstanceOf(JSAnnotator.class, new LanguageExtension<Annotator>("com.intellij.annotator").forLanguage(file.getLanguage()));
    assertEquals(List.of("line 1: ERROR A required parameter cannot follow an optional parameter [JSAnnotator]"), host.annotate(file));
  }

  @Test
  void aClassInACycleOfExtendsIsStillCheckedForTheMethodsOfItsInterface() throws Exception {
    HostExample host = HostExample.loaded();
    PsiFile file = host.parse("a.as", "interface I { function f(); }\nclass A extends B implements I {}\nclass B extends A {}\n");
    // A and B extend each other, yet A, the class that names I, is still reported for not
    // implementing f.
    assertEquals(List.of("line 2: ERROR Method 'f' from interface 'I' is not implemented [JSAnnotator]"), host.annotate(file));
  }
}
