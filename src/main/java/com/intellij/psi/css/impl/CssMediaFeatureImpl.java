/*
 * The "feature: value" part of a media query. It exposes the feature name, its value term list and
 * value ranges, and looks up media-feature descriptors by that name.
 */
package com.intellij.psi.css.impl;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.css.CssDescriptorOwner;
import com.intellij.psi.css.CssMediaFeatureDescriptor;
import com.intellij.psi.css.CssTermList;
import com.intellij.psi.css.CssValueOwner;
import com.intellij.psi.css.impl.util.table.CssDescriptorsUtil;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * "feature: value" inside the parentheses of a media query.
 */
public class CssMediaFeatureImpl extends CssElementImpl implements CssValueOwner, CssDescriptorOwner {
  CssMediaFeatureImpl() {
    super(CssElementTypes.CSS_MEDIA_FEATURE);
  }

  @NotNull
  public String getName() {
    ASTNode name = findChildByType(CssElementTypes.CSS_IDENT);
    // An empty string when there is no identifier.
    return name != null ? name.getText() : "";
  }

  @Nullable
  @Override
  public CssTermList getValue() {
    return getChildOfType(CssTermList.class);
  }

  @NotNull
  @Override
  public TextRange getValueTextRange() {
    CssTermList value = getValue();
    // Without a value, returns an empty range at the end of the feature.
    if (value != null) return value.getTextRange();
    TextRange range = getTextRange();
    return TextRange.create(range.getEndOffset(), range.getEndOffset());
  }

  @NotNull
  @Override
  public TextRange getTrimmedValueTextRange() {
    // Unlike a declaration, no whitespace is trimmed; this is the same range as getValueTextRange.
    return getValueTextRange();
  }

  @NotNull
  @Override
  public Collection<? extends CssMediaFeatureDescriptor> getDescriptors() {
    // A missing identifier makes the lookup key the empty string.
    return CssDescriptorsUtil.getMediaFeatureDescriptors(getName(), this);
  }
}
