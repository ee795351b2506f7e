// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.xml;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiFile;
import com.intellij.psi.impl.source.xml.TagNameReference;
import com.intellij.psi.xml.XmlTag;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class XmlExtension {
  public abstract boolean isAvailable(PsiFile file);

  /**
   * Always null here; the host by default asks the tag for the namespace's descriptor.
   */
  @Nullable
  public XmlNSDescriptor getNSDescriptor(XmlTag element, String namespace, boolean strict) {
    return null;
  }

  @Nullable
  public TagNameReference createTagNameReference(ASTNode nameElement, boolean startTagFlag) {
    return new TagNameReference(nameElement, startTagFlag);
  }

  public boolean shouldBeInserted(XmlAttributeDescriptor descriptor) {
    return descriptor.isRequired();
  }

  @NotNull
  public AttributeValuePresentation getAttributeValuePresentation(@Nullable XmlTag tag, @NotNull String attributeName,
                                                                  @NotNull String defaultAttributeQuote) {
    return new AttributeValuePresentation() {
      @NotNull
      @Override
      public String getPrefix() {
        return defaultAttributeQuote;
      }

      @NotNull
      @Override
      public String getPostfix() {
        return defaultAttributeQuote;
      }
    };
  }

  public boolean isCollapsibleTag(XmlTag tag) {
    return false;
  }

  public boolean isRequiredAttributeImplicitlyPresent(XmlTag tag, String attrName) {
    return false;
  }

  public interface AttributeValuePresentation {
    @NotNull
    String getPrefix();

    @NotNull
    String getPostfix();

    default boolean showAutoPopup() {
      return true;
    }
  }
}
