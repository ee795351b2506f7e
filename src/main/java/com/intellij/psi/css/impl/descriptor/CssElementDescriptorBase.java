/*
 * Implements the common descriptor getters by reading one CssCommonDescriptorData. On that data it
 * builds context checks, HTML documentation and equality. Subclasses add their kind name and any
 * extra data, and equals also requires the same concrete class.
 */
package com.intellij.psi.css.impl.descriptor;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.css.descriptor.BrowserVersion;
import com.intellij.psi.css.descriptor.CssContextType;
import com.intellij.psi.css.descriptor.CssElementDescriptor;
import com.intellij.util.ArrayUtil;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A scheme element built from its common data. Equality is that of the data.
 */
public abstract class CssElementDescriptorBase implements CssElementDescriptor {
  /**
   * Shared with subclasses and read through the getters below, never replaced after construction.
   */
  @NotNull protected final CssCommonDescriptorData myCommonDescriptorData;

  protected CssElementDescriptorBase(@NotNull CssCommonDescriptorData commonDescriptorData) {
    myCommonDescriptorData = commonDescriptorData;
  }

  @NotNull
  @Override
  public String getId() {
    return myCommonDescriptorData.id;
  }

  @NotNull
  @Override
  public String getPresentableName() {
    return myCommonDescriptorData.presentableName;
  }

  @NotNull
  @Override
  public String getDescription() {
    return myCommonDescriptorData.description;
  }

  @Nullable
  @Override
  public String getSpecificationUrl() {
    return myCommonDescriptorData.specificationUrl;
  }

  @NotNull
  @Override
  public CssVersion getCssVersion() {
    return myCommonDescriptorData.cssVersion;
  }

  @NotNull
  @Override
  public BrowserVersion[] getBrowsers() {
    return myCommonDescriptorData.browsers;
  }

  @NotNull
  @Override
  public CssContextType[] getAllowedContextTypes() {
    return myCommonDescriptorData.allowedContextTypes;
  }

  /**
   * An element without listed contexts is allowed wherever declarations go.
   */
  @Override
  public boolean isAllowedInContextType(@NotNull CssContextType contextType) {
    CssContextType[] allowed = getAllowedContextTypes();
    // With an empty list, every context except NONE passes.
    if (allowed.length == 0) return contextType != CssContextType.NONE;
    // Otherwise the check passes when asked about ANY, when the list holds ANY, or when the list
    // holds the context itself. For a list holding only a type T, asking about T or ANY gives
    // true, and asking about any other type gives false.
    return contextType == CssContextType.ANY || ArrayUtil.contains(CssContextType.ANY, allowed) || ArrayUtil.contains(contextType, allowed);
  }

  @Nullable
  @Override
  public Icon getIcon() {
    return null;
  }

  /**
   * The description, the CSS level and a link to the specification, as HTML.
   */
  @Nullable
  @Override
  public String getDocumentationString(@Nullable PsiElement context) {
    StringBuilder builder = new StringBuilder();
    // The name is escaped for XML; the description below is appended as given, so it may carry its
    // own markup.
    builder.append("<b>").append(StringUtil.escapeXmlEntities(getPresentableName())).append("</b>");
    // The level suffix is left out for UNKNOWN, so an entry made by simple() shows only its bold
    // name.
    if (getCssVersion() != CssVersion.UNKNOWN) {
      builder.append(" (").append(getCssVersion().getPresentableName()).append(')');
    }
    if (!getDescription().isEmpty()) {
      builder.append("<p>").append(getDescription()).append("</p>");
    }
    String url = getSpecificationUrl();
    if (url != null) {
      // The link serves both as the target and as the visible text.
      builder.append("<p><a href=\"").append(url).append("\">").append(url).append("</a></p>");
    }
    return builder.toString();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // The class comparison keeps a pseudo-class and a pseudo-element with the same data unequal.
    if (o == null || getClass() != o.getClass()) return false;
    return myCommonDescriptorData.equals(((CssElementDescriptorBase)o).myCommonDescriptorData);
  }

  @Override
  public int hashCode() {
    // Delegates to the data, matching equals, which also compares only the data once the classes
    // agree.
    return myCommonDescriptorData.hashCode();
  }

  @Override
  public String toString() {
    return getId();
  }
}
