/*
 * Checks four kinds of quick fix: the change-type fix offered by the TypeScript type inspection,
 * the JSDoc type fix on a bracketed optional parameter, the fix that adds an extends clause, and
 * the fixes that insert await or correct a property-name typo. Each test parses a file, builds or
 * finds the fix, applies it, and compares the resulting text or the fix names.
 */
package com.intellij.lang.javascript.validation.fixes;

import com.intellij.codeInspection.InspectionManager;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.QuickFix;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.typescript.inspections.TypeScriptValidateTypesInspection;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiRecursiveElementWalkingVisitor;
import com.intellij.psi.util.PsiTreeUtil;
import example.HostExample;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class JSChangeTypeFixTest {
  @Test
  void theFixOfAnInitializerOfAnotherTypeNamesTheVariableAndTheTypeAndItsFamilyReadsPlain() throws Exception {
    HostExample host = HostExample.loaded();
    PsiFile file = host.parse("a.ts", "let n: number = 'x';\n");
    // The holder collects the problems of this file, with the inspection run not on the fly.
    ProblemsHolder holder = new ProblemsHolder(new InspectionManager(host.getProject()), file, false);
    PsiElementVisitor visitor = new TypeScriptValidateTypesInspection().buildVisitor(holder, false);
    // A recursive walker passes every element of the tree to the inspection's visitor, parent
    // before children, so a problem anywhere in the file is found.
    file.accept(new PsiRecursiveElementWalkingVisitor() {
      @Override
      public void visitElement(PsiElement element) {
        element.accept(visitor);
        super.visitElement(element);
      }
    });
    List<String> changeTypeFixes = new ArrayList<>();
    for (ProblemDescriptor problem : holder.getResults()) {
      for (QuickFix<?> fix : problem.getFixes()) {
        // Only change-type fixes are kept, each written as its text and family name joined by " /
        // ".
        if (fix instanceof JSChangeTypeFix) changeTypeFixes.add(((JSChangeTypeFix)fix).getText() + " / " + fix.getFamilyName());
      }
    }
    // The initializer 'x' is a string while n is declared as number, so the fix proposes string.
    assertEquals(List.of("Change the type of 'n' to 'string' / Change type"), changeTypeFixes);
  }

  @Test
  void theJSDocFixChangesTheTypeOfAnOptionalParameterWrittenInBrackets() throws Exception {
    HostExample host = HostExample.loaded();
    PsiFile file = host.parse("a.js", "/**\n * @param {number} [x=1]\n */\nfunction f(x) {}\n");
    JSParameter x = PsiTreeUtil.findChildOfType(file, JSParameter.class);
    // The new type is string, built with a type source for x; the bracketed name with its default
    // "[x=1]" must stay as written, and the fix is applied without a problem descriptor.
    new ChangeJSDocTypeFix(x, JSNamedTypeFactory.createType("string", JSTypeSourceFactory.createTypeSource(x, true), JSContext.INSTANCE))
      .applyFix(host.getProject(), null);
    assertEquals("/**\n * @param {string} [x=1]\n */\nfunction f(x) {}\n", file.getText());
  }

  @Test
  void anExtendsClauseGoesBeforeTheImplementsClause() throws Exception {
    HostExample host = HostExample.loaded();
    PsiFile file = host.parse("a.ts", "class B {}\ninterface I {}\nclass A implements I {}\n");
    JSClass a = PsiTreeUtil.findChildrenOfType(file, JSClass.class).stream().filter(c -> "A".equals(c.getName())).findFirst().orElseThrow();
    new CreateInheritanceFix(a, "B", false).applyFix(host.getProject(), null);
    // "extends B" is inserted before the existing "implements I", not after it.
    assertEquals("class B {}\ninterface I {}\nclass A extends B implements I {}\n", file.getText());
  }

  @Test
  void theFixesThatRewriteAnExpressionKeepItsMeaning() throws Exception {
    HostExample host = HostExample.loaded();
    PsiFile file = host.parse("a.ts", "async function f(a, p, q) { return a ? p : q; }\nasync function g(p, q) { return p || q; }\nvar n = o?.nmae;\n");
    // Each expression is wrapped as await (...); without the parentheses, await would bind only to
    // the condition a or to the left operand p.
    for (String text : new String[]{"a ? p : q", "p || q"}) {
      JSExpression expression = PsiTreeUtil.findChildrenOfType(file, JSExpression.class).stream().filter(e -> e.getText().equals(text)).findFirst().orElseThrow();
      new ES6InsertAwaitFix(expression, false).invoke(host.getProject(), file, null, expression, expression);
    }
    JSReferenceExpression typo = PsiTreeUtil.findChildrenOfType(file, JSReferenceExpression.class).stream().filter(e -> e.getText().equals("o?.nmae")).findFirst().orElseThrow();
    // The typo fix replaces only the property name and keeps the optional chaining "?.".
    new FixPropertyNameTypoQuickFix(typo, "name").invoke(host.getProject(), file, null, typo, typo);
    assertEquals("async function f(a, p, q) { return await (a ? p : q); }\nasync function g(p, q) { return await (p || q); }\nvar n = o?.name;\n",
                 file.getText());
  }
}
