/*
 * Checks the find-usages provider registered for JavaScript, together with the usage view's
 * dynamic-usage check, on small parsed sources. The tests cover the kind and descriptive names
 * given to declarations, which elements can be searched for usages, the words scanner and how it
 * classes words, and when a name used inside its own declaration counts as a dynamic usage. The
 * first three tests share TEXT, and named picks a declaration out of a file by kind and name.
 */
package com.intellij.lang.javascript.findUsages;

import com.intellij.lang.LanguageExtension;
import com.intellij.lang.cacheBuilder.WordsScanner;
import com.intellij.lang.findUsages.FindUsagesProvider;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.usageView.UsageInfo;
import example.HostExample;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JavaScriptFindUsagesProviderTest {
  /**
   * A class with one method, then a function with a parameter and a local variable whose string
   * value repeats the variable's name.
   */
  private static final String TEXT = """
    class Dog { bark() {} }
    function walk(dog) { var steps = 'ten steps'; return steps; }
    """;

  private static FindUsagesProvider provider(PsiFile file) {
    return new LanguageExtension<FindUsagesProvider>("com.intellij.lang.findUsagesProvider").forLanguage(file.getLanguage());
  }

  private static <T extends PsiNamedElement> T named(PsiFile file, Class<T> kind, String name) {
    // Takes the first match in tree order; if no element matches, orElseThrow throws
    // NoSuchElementException before any assertion runs.
    return PsiTreeUtil.findChildrenOfType(file, kind).stream().filter(e -> name.equals(e.getName())).findFirst().orElseThrow();
  }

  @Test
  void theLanguagesProviderNamesTheKindsOfDeclarations() throws Exception {
    PsiFile file = HostExample.loaded().parse("a.js", TEXT);
    FindUsagesProvider provider = provider(file);

    JSClass dog = PsiTreeUtil.findChildOfType(file, JSClass.class);
    // bark is the class's only function, so it is at index 0.
    JSFunction bark = dog.getFunctions()[0];
    JSFunction walk = named(file, JSFunction.class, "walk");
    JSVariable steps = named(file, JSVariable.class, "steps");
    // dog, the parameter of walk, is named "parameter", and steps, declared inside walk, is a
    // "local variable".
    assertEquals(List.of("class", "method", "function", "local variable", "parameter"),
                 List.of(provider.getType(dog), provider.getType(bark), provider.getType(walk), provider.getType(steps),
                         provider.getType(walk.getParameters()[0])));
    // The method is qualified by its class, as "Dog.bark", while the function and the local
    // variable are not.
    assertEquals(List.of("Dog", "Dog.bark", "walk", "steps"),
                 List.of(provider.getDescriptiveName(dog), provider.getDescriptiveName(bark), provider.getDescriptiveName(walk),
                         provider.getDescriptiveName(steps)));
  }

  @Test
  void usagesAreFoundForNamedDeclarationsAndFilesOnly() throws Exception {
    PsiFile file = HostExample.loaded().parse("a.js", TEXT);
    FindUsagesProvider provider = provider(file);

    assertTrue(provider.canFindUsagesFor(file));
    assertTrue(provider.canFindUsagesFor(PsiTreeUtil.findChildOfType(file, JSClass.class)));
    // The string literal is the only JSLiteralExpression in TEXT, and it cannot be searched for
    // usages.
    assertFalse(provider.canFindUsagesFor(PsiTreeUtil.findChildOfType(file, JSLiteralExpression.class)));
  }

  @Test
  void theWordsScannerIsTheOneOfJavaScript() throws Exception {
    WordsScanner scanner = provider(HostExample.loaded().parse("a.js", TEXT)).getWordsScanner();
    List<String> words = new ArrayList<>();
    scanner.processWords("var steps = 'ten steps';", occurrence -> {
      // Each word is recorded as its text followed by its kind; returning true keeps the scan
      // going.
      words.add(occurrence.getBaseText().subSequence(occurrence.getStart(), occurrence.getEnd()) + " " + occurrence.getKind());
      return true;
    });

    assertInstanceOf(JSWordsScanner.class, scanner);
    // containsAll is used so the scanner may report other words as well; "steps" is code from the
    // identifier, and "ten" is a literal from the string.
    assertTrue(words.containsAll(List.of("steps CODE", "ten LITERALS")), words.toString());
  }

  @Test
  void aUseOfAFunctionOrClassInItsOwnBodyIsNotDynamicButAVariableInItsOwnInitializerIs() throws Exception {
    // Three uses of a name inside its own declaration: a recursive call, a "new Node()" inside a
    // method, and cache inside its own initializer.
    PsiFile file = HostExample.loaded().parse("a.js", """
      function count(n) { return n && count(n - 1); }
      class Node { copy() { return new Node(); } }
      var cache = cache || {};
      """);

    assertFalse(dynamic(named(file, JSFunction.class, "count")));
    assertFalse(dynamic(PsiTreeUtil.findChildOfType(file, JSClass.class)));
    assertTrue(dynamic(named(file, JSVariable.class, "cache")));
  }

  /** Whether the use of the declaration's name inside it is shown as a dynamic usage of it. */
  private static boolean dynamic(PsiNamedElement declaration) {
    // The first reference in tree order inside the declaration whose name matches it, for example
    // count in "count(n - 1)"; if there is none, orElseThrow throws.
    JSReferenceExpression use = PsiTreeUtil.findChildrenOfType(declaration, JSReferenceExpression.class).stream()
      .filter(e -> declaration.getName().equals(e.getReferenceName())).findFirst().orElseThrow();
    // The reference is wrapped as a usage, and the declaration is the only target it is checked
    // against.
    return JSUsageViewElementsListener.isJavaScriptDynamicUsage(new UsageInfo(use), List.of(declaration));
  }
}
