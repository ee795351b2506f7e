/*
 * Injects JavaScript into the values of XML attributes whose names start with "on", such as
 * onclick, when the enclosing tag is in the Bindows namespace or the file is recognised as a
 * Bindows file by JavaScriptSupportLoader.
 */
package com.intellij.lang.javascript.frameworks.bindows;

import com.intellij.lang.injection.MultiHostInjector;
import com.intellij.lang.injection.MultiHostRegistrar;
import com.intellij.lang.javascript.JSTargetedInjector;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.JavascriptLanguage;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiLanguageInjectionHost;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlTag;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class BindowsLanguageInjector implements MultiHostInjector, JSTargetedInjector {
  /**
   * The platform only offers attribute values to this injector, and the check at 217 re-confirms
   * the type.
   */
  private static final List<Class<XmlAttributeValue>> ELEMENTS_TO_INJECT_IN = Collections.singletonList(XmlAttributeValue.class);

  @Override
  public void getLanguagesToInject(@NotNull MultiHostRegistrar registrar, @NotNull PsiElement host) {
    if (host instanceof XmlAttributeValue) {
      PsiElement parent = host.getParent();
      PsiElement grandParent = parent.getParent();
      if (parent instanceof XmlAttribute && grandParent instanceof XmlTag) {
        String name = ((XmlAttribute)parent).getName();

        // The prefix test is case-sensitive, so onClick and onclick pass, but OnClick does not.
        if (name.startsWith("on")) {
          String namespace = ((XmlTag)grandParent).getNamespace();

          // The two tests are alternatives, so in a Bindows file an on* attribute qualifies even
          // when its tag has another namespace.
          if ("http://www.bindows.net".equals(namespace) || JavaScriptSupportLoader.isBindowsFile(host)) {
            // The range drops the first and last character, the quotes, so onclick="go()" injects
            // just go().
            final TextRange range = new TextRange(1, host.getTextLength() - 1);
            registrar.startInjecting(JavascriptLanguage.INSTANCE)
              .addPlace(null, null, (PsiLanguageInjectionHost)host, range)
              .doneInjecting();
          }
        }
      }

    }
  }

  @NotNull
  @Override
  public List<? extends Class<? extends PsiElement>> elementsToInjectIn() {
    return ELEMENTS_TO_INJECT_IN;
  }
}
