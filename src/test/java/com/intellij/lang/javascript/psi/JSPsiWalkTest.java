/*
 * Parses one JavaScript text that holds a function, a class with a field and two methods, and a
 * function expression assigned to a const, then checks names, parameters and parents in the PSI. A
 * second test walks the same tree with JSRecursiveWalkingElementVisitor subclasses and records the
 * order of visits. A third deletes a destructuring pattern to see what goes with it.
 */
package com.intellij.lang.javascript.psi;

import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import example.HostExample;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

class JSPsiWalkTest {
  private static final String TEXT = """
    function greet(name, greeting) {
      var message = greeting + ", " + name;
      return message;
    }

    class Counter {
      count = 0;
      increment(step) { this.count += step; return this.count; }
      static create() { return new Counter(); }
    }

    const twice = function (x) { return x * 2; };
    """;

  @Test
  void namesAndChildrenOfFunctionsClassesAndVariables() throws Exception {
    PsiFile file = HostExample.loaded().parse("a.js", TEXT);
    // The later assertions assume a clean parse; on failure the message prints the text.
    assertFalse(PsiTreeUtil.hasErrorElements(file), file.getText());

    JSFunction greet = PsiTreeUtil.findChildOfType(file, JSFunction.class);
    assertEquals("greet", greet.getName());
    assertEquals(List.of("name", "greeting"), names(greet.getParameterVariables()));
    // Parameters are children of the parameter list, not of the function itself.
    assertSame(greet.getParameterList(), greet.getParameterVariables()[0].getParent());
    JSVarStatement local = PsiTreeUtil.findChildOfType(greet.getBlock(), JSVarStatement.class);
    assertEquals(List.of("message"), names(local.getVariables()));
    assertEquals("greeting + \", \" + name", local.getVariables()[0].getInitializer().getText());

    JSClass counter = PsiTreeUtil.findChildOfType(file, JSClass.class);
    assertEquals("Counter", counter.getName());
    // getFunctions lists the methods in source order, the static one included, while the field is
    // reported only by getFields.
    assertEquals(List.of("increment", "create"), names(counter.getFunctions()));
    assertEquals(List.of("count"), names(counter.getFields()));
    assertEquals(List.of("step"), names(counter.findFunctionByName("increment").getParameterVariables()));
    // create, at index 1, has the class itself as its parent.
    assertSame(counter, counter.getFunctions()[1].getParent());

    // findElementAt gives the identifier token, and its nearest JSVariable ancestor is the
    // declared variable.
    JSVariable twice = PsiTreeUtil.getParentOfType(file.findElementAt(TEXT.indexOf("twice")), JSVariable.class);
    assertEquals("twice", twice.getName());
    JSFunction expression = (JSFunction)twice.getInitializer();
    assertEquals("twice", expression.getName(), "an anonymous function is named by the variable it is assigned to");
    assertEquals(List.of("x"), names(expression.getParameterVariables()));
  }

  @Test
  void aRecursiveVisitorReachesEveryFunctionAndClass() throws Exception {
    PsiFile file = HostExample.loaded().parse("a.js", TEXT);
    List<String> visited = new ArrayList<>();
    file.accept(new JSRecursiveWalkingElementVisitor() {
      @Override
      public void visitJSFunctionDeclaration(JSFunction node) {
        visited.add("function " + node.getName());
        super.visitJSFunctionDeclaration(node);
      }

      @Override
      public void visitJSFunctionExpression(JSFunctionExpression node) {
        visited.add("function expression");
        super.visitJSFunctionExpression(node);
      }

      @Override
      public void visitJSClass(JSClass node) {
        visited.add("class " + node.getName());
        super.visitJSClass(node);
      }

      @Override
      public void visitJSParameter(JSParameter node) {
        visited.add("parameter " + node.getName());
        super.visitJSParameter(node);
      }
    });
    // The walk is depth-first in source order, so each function comes before its parameters.
    // Methods arrive through visitJSFunctionDeclaration, and the function assigned to twice
    // through visitJSFunctionExpression.
    assertEquals(List.of("function greet", "parameter name", "parameter greeting", "class Counter", "function increment",
                         "parameter step", "function create", "function expression", "parameter x"), visited);

    // visitAsFunction returning true keeps the walk out of each function: no parameter is reached
    List<String> skipping = new ArrayList<>();
    file.accept(new JSRecursiveWalkingElementVisitor() {
      @Override
      public boolean visitAsFunction(JSFunction function) {
        skipping.add("function " + function.getName());
        // Returning true keeps the walker out of the function, so it never reaches the parameters;
        // the expression is reported here under the variable name twice.
        return true;
      }

      @Override
      public void visitJSParameter(JSParameter node) {
        // super is not called here, and the assertion shows that the method is never reached.
        skipping.add("parameter " + node.getName());
      }
    });
    assertEquals(List.of("function greet", "function increment", "function create", "function twice"), skipping);
  }

  private static List<String> names(PsiElement[] elements) {
    List<String> result = new ArrayList<>();
    for (PsiElement element : elements) {
      // Every element must be a JSNamedElement, or the cast throws.
      result.add(((JSNamedElement)element).getName());
    }
    return result;
  }

  @Test
  void aDeletedDestructuringPatternTakesItsWholeDeclarationAlong() throws Exception {
    PsiFile file = HostExample.loaded().parse("a.es6", "const {a, b} = point;\nlog(a);\n");
    PsiTreeUtil.findChildOfType(file, JSDestructuringElement.class).delete();
    // Deleting the pattern removes the whole const statement, while the newline that followed the
    // statement stays in place before log(a).
    assertEquals("\nlog(a);\n", file.getText());
  }
}
