/*
 * Injects CSS into the values of style-like attributes on prefixed tags from a fixed list of
 * tag-library namespaces. It also injects JavaScript into CSS expression values that sit inside a
 * declaration. For attributes, it checks the attribute name, that the tag has a namespace prefix,
 * and the tag's namespace before calling addInlineInjector. addInlineInjector wraps the quoted
 * value so the CSS parser sees it as a rule body.
 */
package com.intellij.psi.css;

import com.intellij.lang.Language;
import com.intellij.lang.injection.MultiHostInjector;
import com.intellij.lang.injection.MultiHostRegistrar;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiLanguageInjectionHost;
import com.intellij.psi.html.HtmlTag;
import com.intellij.psi.templateLanguages.OuterLanguageElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlTag;
import com.intellij.xml.util.XmlUtil;

import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class CssLanguageInjector implements MultiHostInjector {
  private final Language myJSLanguage = Language.findLanguageByID("JavaScript");

  @Override
  public void getLanguagesToInject(@NotNull final MultiHostRegistrar registrar, @NotNull final PsiElement context) {
    // The cast relies on elementsToInjectIn naming only injection-host classes.
    PsiLanguageInjectionHost host = (PsiLanguageInjectionHost)context;
    PsiElement attribute = host.getParent();
    PsiElement tag = attribute.getParent();
    if (attribute instanceof XmlAttribute && tag instanceof XmlTag) {
      String attrName = ((XmlAttribute)attribute).getName();
      if (tag instanceof HtmlTag) {
        // HTML attribute names are compared in lower case. Other XML tags are compared as written.
        attrName = StringUtil.toLowerCase(attrName);
      }
      // Only tags with a namespace prefix qualify, so a plain HTML style attribute is not handled
      // by this injector.
      boolean qualified = !((XmlTag)tag).getNamespacePrefix().isEmpty();
      if (("style".equals(attrName) ||
          "errorStyle".equals(attrName) ||
          "infoStyle".equals(attrName) ||
          "warnStyle".equals(attrName) ||
          "fatalStyle".equals(attrName)) && qualified) {
        String namespace = ((XmlTag)tag).getNamespace();
        if (Arrays.asList(XmlUtil.JSF_HTML_URIS).contains(namespace) || "http://struts.apache.org/tags-html".equals(namespace)) {
          addInlineInjector(host, registrar);
        }
      }
      else if ("cssStyle".equals(attrName) && qualified) {
        String namespace = ((XmlTag)tag).getNamespace();
        if ("http://www.springframework.org/tags/form".equals(namespace)) {
          addInlineInjector(host, registrar);
        }
      }
      else if ("inlineStyle".equals(attrName) && qualified) {
        String namespace = ((XmlTag)tag).getNamespace();
        if ("http://myfaces.apache.org/trinidad".equals(namespace) || "http://myfaces.apache.org/trinidad/html".equals(namespace)) {
          addInlineInjector(host, registrar);
        }
      }
    }
    if (host instanceof CssExpression && myJSLanguage != null && PsiTreeUtil.getParentOfType(host, CssDeclaration.class) != null) {
      final String text = host.getText();
      final String marker = "expression(";
      // For the text "expression(a+b)", the marker length is 11 and the last ')' is at index 14.
      // The range 11..14 therefore covers "a+b", which is parsed as "function expression()
      // {\na+b\n}". With no ')', the range runs to the end of the text.
      final int offset = text.lastIndexOf(')');
      final Language jsLanguage = myJSLanguage;
      registrar.startInjecting(jsLanguage)
        .addPlace("function expression() {\n", "\n}", host, new TextRange(marker.length(), offset != -1 ? offset : text.length()))
        .doneInjecting();
    }
  }

  public static void addInlineInjector(PsiLanguageInjectionHost host, MultiHostRegistrar registrar) {
    int length = host.getTextLength();
    // The range below drops the first and last characters, the quotes, so values shorter than two
    // characters are skipped.
    if (length < 2) return;
    if (host instanceof XmlAttributeValue) {
      PsiElement[] elements = host.getChildren();
      // An attribute value with more than three children, or with three whose middle one is a
      // template-language element, is left without CSS.
      if (elements.length > 3 || elements.length == 3 && elements[1] instanceof OuterLanguageElement) return;
    }
    // For the value "color:red", the range 1..10 yields the text color:red, which is parsed as
    // "inline.style {color:red}".
    registrar.startInjecting(CssFileType.INSTANCE.getLanguage())
      .addPlace("inline.style {", "}", host, new TextRange(1, length - 1))
      .doneInjecting();
  }

  @Override
  @NotNull
  public List<? extends Class<? extends PsiElement>> elementsToInjectIn() {
    return Arrays.asList(XmlAttributeValue.class, CssExpression.class);
  }
}
