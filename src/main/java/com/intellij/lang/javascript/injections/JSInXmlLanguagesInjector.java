/*
 * Injects JavaScript into XML and HTML. For attribute values, only href on an a tag or action on a
 * form tag qualifies, and only when the value begins with the javascript: prefix, ignoring case.
 * The injected text then skips the quotes and the prefix and is split around any template-language
 * elements. For text, the whole content of a JSP attribute tag whose name attribute starts with
 * "on" becomes JavaScript.
 */
package com.intellij.lang.javascript.injections;

import com.intellij.lang.Language;
import com.intellij.lang.injection.MultiHostInjector;
import com.intellij.lang.injection.MultiHostRegistrar;
import com.intellij.lang.javascript.JavascriptLanguage;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiLanguageInjectionHost;
import com.intellij.psi.html.HtmlTag;
import com.intellij.psi.templateLanguages.OuterLanguageElement;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlTag;
import com.intellij.psi.xml.XmlText;
import com.intellij.psi.xml.XmlToken;
import com.intellij.psi.xml.XmlTokenType;
import com.intellij.util.SmartList;

import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public class JSInXmlLanguagesInjector implements MultiHostInjector {

  @NonNls private static final String JAVASCRIPT_PREFIX = "javascript:";
  @NonNls public static final String JSP_URI = "http://java.sun.com/JSP/Page";

  @NotNull
  @Override public List<Class<? extends PsiElement>> elementsToInjectIn() {
    return Arrays.asList(XmlText.class, XmlAttributeValue.class);
  }

  @Override
  public void getLanguagesToInject(@NotNull final MultiHostRegistrar registrar, @NotNull final PsiElement host) {
    if (host instanceof XmlAttributeValue) {
      final PsiElement attribute = host.getParent();
      final PsiElement tag = attribute.getParent();

      // This check guards the casts below: a value that is not inside an attribute within a tag is
      // ignored.
      if (!(attribute instanceof XmlAttribute && tag instanceof XmlTag)) {
        return;
      }

      if (host.getTextLength() == 0) {
        return;
      }

      String attrName = ((XmlAttribute)attribute).getName();
      String tagName = ((XmlTag)tag).getName();

      // HTML names are compared in lower case, so HREF on A also matches; XML names must match
      // exactly.
      if (tag instanceof HtmlTag) {
        attrName = StringUtil.toLowerCase(attrName);
        tagName = StringUtil.toLowerCase(tagName);
      }

      if ("href".equals(attrName) && "a".equals(tagName)
          || "action".equals(attrName) && "form".equals(tagName)) {

        final String value = ((XmlAttributeValue)host).getValue();
        // The true argument tells the helper to leave the matched prefix out of the injected
        // range.
        if (StringUtil.startsWithIgnoreCase(value, JAVASCRIPT_PREFIX)) {
          injectJSIntoAttributeValue(registrar, (XmlAttributeValue)host, true);
        }
      }
    }
    else if (host instanceof XmlText) {
      final PsiElement parentElement = host.getParent();
      if (parentElement instanceof XmlTag) {
        final XmlTag tag = (XmlTag)parentElement;
        final String localName = tag.getLocalName();
        // Only a tag with local name "attribute" in the JSP namespace qualifies, and its name
        // attribute must be non-null and begin with "on".
        if ("attribute".equals(localName) && JSP_URI.equals(tag.getNamespace())) {
          final String name = tag.getAttributeValue("name");
          if (name != null && name.startsWith("on")) {
            final Language language = JavascriptLanguage.INSTANCE;
            injectToXmlText(registrar, host, language, null, null);
          }
        }
      }
    }
  }

  public static void injectToXmlText(final MultiHostRegistrar registrar,
                                     final PsiElement host,
                                     final Language language,
                                     final String prefix,
                                     final String suffix) {
    // Covers the host's whole text. The prefix and suffix, either of which may be null, are passed
    // straight to addPlace.
    final TextRange range = new TextRange(0, host.getTextLength());
    registrar.startInjecting(language)
      .addPlace(prefix, suffix, (PsiLanguageInjectionHost)host, range)
      .doneInjecting();
  }

  public static void injectJSIntoAttributeValue(MultiHostRegistrar registrar, XmlAttributeValue host, final boolean startsWithPrefix) {
    final PsiElement[] myChildren = host.getChildren();
    // Treats the second-to-last child as the value token and the first child as the opening quote,
    // whose width of 1 is trimmed from both ends of the range.
    int valueIndex = myChildren.length - 2;
    int valueTokenNumber = 1;

    // With fewer than two children, child 0 is used as the value, and no quote width is trimmed.
    if (valueIndex < 0) {
      valueIndex = 0;
      valueTokenNumber = 0;
    }
    PsiElement valueChild = myChildren[valueIndex];
    if (valueChild instanceof XmlToken && ((XmlToken)valueChild).getTokenType() == XmlTokenType.XML_ATTRIBUTE_VALUE_TOKEN) {
      List<TextRange> ownTextRanges = new SmartList<>();
      // Example: for "javascript:go()" with quotes, the host length is 17, the range runs from 1 +
      // 11 = 12 to 16, and the injected text is go().
      TextRange range = new TextRange(valueTokenNumber + (startsWithPrefix ? JAVASCRIPT_PREFIX.length() : 0),
                                      host.getTextLength() - valueTokenNumber);
      // A negative length means the text is shorter than the quotes plus the prefix, so nothing is
      // injected.
      if (range.getLength() < 0) {
        return;
      }
      ownTextRanges.add(range);

      // When the value token does not directly follow the quote, the children between them are
      // scanned. Each OuterLanguageElement splits the last range into the parts before and after
      // it, and empty parts are dropped.
      if (valueIndex != valueTokenNumber) {
        int hostOffset = host.getTextRange().getStartOffset();
        for (int i = valueTokenNumber; i < valueIndex; i++) {
          PsiElement currentElement = myChildren[i];

          if (currentElement instanceof OuterLanguageElement) {
            // Shifted into host-relative offsets so that it lines up with the ranges already in
            // the list.
            TextRange currentElementRange = currentElement.getTextRange().shiftRight(-hostOffset);
            // now we cut string on two parts
            TextRange lastRange = ownTextRanges.remove(ownTextRanges.size() - 1);
            TextRange leftRange = new TextRange(lastRange.getStartOffset(), currentElementRange.getStartOffset());
            if (leftRange.getLength() > 0) {
              ownTextRanges.add(leftRange);
            }

            TextRange rightRange = new TextRange(currentElementRange.getEndOffset(), lastRange.getEndOffset());
            if (rightRange.getLength() > 0) {
              ownTextRanges.add(rightRange);
            }
          }
        }
      }

      final Language language = JavascriptLanguage.INSTANCE;
      // All ranges are registered in one injection, so the separate pieces form a single
      // JavaScript fragment.
      registrar.startInjecting(language);
      for (TextRange textRange : ownTextRanges) {
        registrar.addPlace(null, null, (PsiLanguageInjectionHost)host, textRange);
      }
      registrar.doneInjecting();
    }
  }
}
