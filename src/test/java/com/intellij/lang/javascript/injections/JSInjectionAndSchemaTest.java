/*
 * Checks language injection into JavaScript literals and doc comments, the flags of regular
 * expressions, and the JSON schemas offered for webpack configs. Injections are observed through a
 * dynamic proxy of MultiHostRegistrar that records the calls it gets instead of injecting
 * anything. The extensions under test are looked up through their extension point names.
 */
package com.intellij.lang.javascript.injections;

import com.intellij.lang.Language;
import com.intellij.lang.LanguageExtensionPoint;
import com.intellij.lang.injection.MultiHostInjector;
import com.intellij.lang.injection.MultiHostRegistrar;
import com.intellij.lang.javascript.json.JsonInJavaScriptSchemaFactory;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.jsdoc.JSDocComment;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiLanguageInjectionHost;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.jsonSchema.extension.JsonSchemaFileProvider;
import com.jetbrains.jsonSchema.extension.JsonSchemaProviderFactory;
import example.HostExample;
import org.intellij.lang.regexp.RegExpModifierProvider;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JSInjectionAndSchemaTest {
  @Test
  void aRegExpLiteralGetsItsPatternInjectedAsRegExp() throws Exception {
    PsiFile file = HostExample.loaded().parse("a.js", "var r = /a+b/g; var s = 'a+b';");
    List<String> injected = new ArrayList<>();
    // records the language of each injection and the text of its places
    Class<?>[] registrarClass = {MultiHostRegistrar.class};
    // For startInjecting the first argument is the language; for addPlace the arguments are
    // prefix, suffix, host and range, and the range is cut from the host's text. Returning the
    // proxy lets chained registrar calls reach the same recorder.
    MultiHostRegistrar registrar = (MultiHostRegistrar)Proxy.newProxyInstance(getClass().getClassLoader(), registrarClass, (proxy, method, args) -> {
      if (method.getName().equals("startInjecting")) injected.add(((Language)args[0]).getID());
      if (method.getName().equals("addPlace")) injected.add(((TextRange)args[3]).substring(((PsiElement)args[2]).getText()));
      return proxy;
    });
    // Every literal is offered to every injector that lists a class the literal is an instance of.
    for (JSLiteralExpression literal : PsiTreeUtil.findChildrenOfType(file, JSLiteralExpression.class)) {
      for (Object extension : ExtensionPointName.create("com.intellij.multiHostInjector").getExtensionList()) {
        MultiHostInjector injector = (MultiHostInjector)extension;
        if (injector.elementsToInjectIn().stream().anyMatch(c -> c.isInstance(literal))) {
          injector.getLanguagesToInject(registrar, literal);
        }
      }
    }
    // Only the regular expression literal gets an injection: its language ID, then its pattern
    // without slashes or flags. The string 'a+b' gets none.
    assertEquals(List.of("JSRegexp", "a+b"), injected);
  }

  @Test
  @SuppressWarnings("unchecked")
  void theMFlagOfARegExpLiteralMakesTheAnchorsMatchAtEachLine() throws Exception {
    PsiFile file = HostExample.loaded().parse("a.js", "var r = /^b$/m;");
    JSLiteralExpression literal = PsiTreeUtil.findChildOfType(file, JSLiteralExpression.class);
    int flags = 0;
    for (Object extension : ExtensionPointName.create("com.intellij.regExpModifierProvider").getExtensionList()) {
      // The flags of every registered provider are combined with OR; each provider is asked with a
      // null second argument.
      flags |= ((LanguageExtensionPoint<RegExpModifierProvider>)extension).getInstance().getFlags(literal, null);
    }
    // "b" is on the middle line, so the match needs the MULTILINE flag that m gives; without it, ^
    // and $ match only at the ends of the whole input.
    assertTrue(Pattern.compile("^b$", flags).matcher("a\nb\nc").find());
  }

  @Test
  void aTemplateStartingWithAnArgumentPutsEachArgumentsPlaceholderAtItsOwnPlace() throws Exception {
    PsiFile file = HostExample.loaded().parse("a.ts", "var h = `${a}<b>${b}</b>`;");
    JSLiteralExpression template = PsiTreeUtil.findChildOfType(file, JSLiteralExpression.class);
    List<String> places = new ArrayList<>();
    // records each place as prefix|text|suffix
    MultiHostRegistrar registrar = (MultiHostRegistrar)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{MultiHostRegistrar.class}, (proxy, method, args) -> {
      // A null prefix or suffix prints as "null".
      if (method.getName().equals("addPlace")) places.add(args[0] + "|" + ((TextRange)args[3]).substring(((PsiElement)args[2]).getText()) + "|" + args[1]);
      return proxy;
    });
    JSInjectionUtil.injectInQuotedLiteral(registrar, Language.findLanguageByID("HTML"), template, null, null);
    // The first text "<b>" takes the leading argument a as prefix and b as suffix; the closing
    // "</b>" has no argument around it, so both of its ends are null.
    assertEquals(List.of("a|<b>|b", "null|</b>|null"), places);
  }

  @Test
  void editingTheTextInjectedInADocCommentPutsTheNewCommentIntoTheFile() throws Exception {
    PsiFile file = HostExample.loaded().parse("a.js", "/** @param {number} a */\nfunction f(a) {}");
    JSDocComment comment = PsiTreeUtil.findChildOfType(file, JSDocComment.class);
    // updateText writes the new comment text into the file.
    PsiLanguageInjectionHost updated = comment.updateText("/** @param {string} a */");
    assertEquals("/** @param {string} a */\nfunction f(a) {}", file.getText());
    // The returned host belongs to the same file object, so the edit happened in place.
    assertSame(file, updated.getContainingFile());
  }

  @Test
  void theJsonSchemaFactoryHandsOnTheWebpackSchemasOfBothVersions() throws Exception {
    HostExample host = HostExample.loaded();
    List<String> names = new ArrayList<>();
    for (Object extension : ExtensionPointName.create("JavaScript.JsonSchema.ProviderFactory").getExtensionList()) {
      // Of the registered factories, only the JavaScript JSON schema factory is checked.
      if (!(extension instanceof JsonInJavaScriptSchemaFactory)) continue;
      for (JsonSchemaFileProvider provider : ((JsonSchemaProviderFactory)extension).getProviders(host.getProject())) {
        names.add(provider.getSchemaFile().getName());
        // Each schema file must mention the "entry" property; the provider name serves as the
        // failure message.
        assertTrue(VfsUtilCore.loadText(provider.getSchemaFile()).contains("\"entry\""), provider.getName());
      }
    }
    // Exactly these two schemas, in this order.
    assertEquals(List.of("webpack-schema.json", "webpack-schema4.json"), names);
  }
}
