// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.xml.util;

import com.intellij.patterns.PatternCondition;
import com.intellij.patterns.PlatformPatterns;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.psi.PsiReferenceRegistrar;
import com.intellij.psi.filters.ElementFilter;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlFile;
import com.intellij.util.ProcessingContext;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class XmlUtil {
  public static final String[] JSF_HTML_URIS = {"http://java.sun.com/jsf/html", "http://xmlns.jcp.org/jsf/html"};

  private XmlUtil() {
  }

  @NotNull
  public static String escape(@NotNull String text) {
    return XmlTagUtilBase.escapeString(text, false);
  }

  /**
   * The file that defines the namespace; there are no schemas in the stand-in.
   */
  @Nullable
  public static XmlFile findNamespace(@NotNull PsiFile base, @NotNull String namespace) {
    return null;
  }

  @Nullable
  public static XmlFile findXmlFile(@NotNull PsiFile base, @NotNull String uri) {
    // Always null in this stub, while the IDE resolves the URI to the XML file it names, such as a
    // schema or a DTD.
    return null;
  }

  /**
   * Registers the provider for the values of the named attributes (compared ignoring case) that the filter accepts.
   */
  public static void registerXmlAttributeValueReferenceProvider(@NotNull PsiReferenceRegistrar registrar,
                                                                String @Nullable [] attributeNames,
                                                                @Nullable ElementFilter elementFilter,
                                                                @NotNull PsiReferenceProvider provider) {
    registrar.registerReferenceProvider(PlatformPatterns.psiElement(XmlAttributeValue.class).with(
      new PatternCondition<XmlAttributeValue>("attributeValue") {
        @Override
        public boolean accepts(@NotNull XmlAttributeValue value, ProcessingContext context) {
          if (attributeNames != null) {
            if (!(value.getParent() instanceof XmlAttribute)) return false;
            String name = ((XmlAttribute)value.getParent()).getName();
            boolean found = false;
            for (String attributeName : attributeNames) {
              if (attributeName.equalsIgnoreCase(name)) {
                found = true;
                break;
              }
            }
            if (!found) return false;
          }
          return elementFilter == null || elementFilter.isAcceptable(value, value.getParent());
        }
      }), provider);
  }
}
