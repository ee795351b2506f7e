/*
 * Runs the convert-to-class processor on the first function of a snippet. It checks how functions
 * assigned to properties of the constructor are converted. A plain one becomes a static method,
 * while one that has a prototype member or is called with new becomes a class expression assigned
 * to that property. convertFirstFunction parses the text, runs the processor with its search scope
 * narrowed to the file, and returns the edited file.
 */
package com.intellij.lang.javascript.refactoring.convertToClass;

import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.openapi.util.EmptyRunnable;
import com.intellij.psi.PsiFile;
import com.intellij.psi.search.LocalSearchScope;
import com.intellij.psi.util.PsiTreeUtil;
import example.HostExample;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class JSConvertToClassTest {
  @Test
  void aFunctionStoredOnTheConstructorBecomesAStaticMethod() throws Exception {
    PsiFile file = convertFirstFunction("""
      function Animal(name) { this.name = name; }
      Animal.create = function (n) { return new Animal(n); };
      var a = Animal.create('cat');
      """);
    // The constructor body moves into constructor, Animal.create becomes static create, and the
    // call site after the class stays as written.
    assertEquals(List.of("class Animal {", "constructor(name) {", "this.name = name;", "}",
                         "static create(n) { return new Animal(n); }", "}", "", "var a = Animal.create('cat');"), strippedLines(file));
  }

  @Test
  void aFunctionStoredOnTheConstructorStaysANestedClassWhenItHasAPrototypeOrIsCalledWithNew() throws Exception {
    PsiFile file = convertFirstFunction("""
      function Animal(name) { this.name = name; }
      Animal.Leg = function (n) { this.n = n; };
      Animal.Leg.prototype.count = function () { return this.n; };
      Animal.Tail = function () {};
      var t = new Animal.Tail();
      """);
    String text = file.getText();
    // text is the failure message, so a mismatch prints the whole converted file.
    assertEquals(List.of("Animal.Leg = class Leg {", "Animal.Tail = class Tail {"),
                 strippedLines(file).stream().filter(line -> line.startsWith("Animal.")).toList(), text);
  }

  /** Converts the file's first function as the "convert to class" intention does, its usages searched in the file. */
  private static PsiFile convertFirstFunction(String text) throws Exception {
    HostExample host = HostExample.loaded();
    PsiFile file = host.parse("a.js", text);
    JSFunction function = PsiTreeUtil.findChildOfType(file, JSFunction.class);
    // The instance initializer of this anonymous subclass sets the scope field before run, so
    // usages are searched only within the parsed file.
    new JSConvertToClassProcessor(host.getProject(), EmptyRunnable.getInstance(), function) {{
      // the stand-in has no indexes to search the project with
      myRefactoringScope = new LocalSearchScope(file);
    }}.run();
    return file;
  }

  private static List<String> strippedLines(PsiFile file) {
    return file.getText().lines().map(String::strip).toList();
  }
}
