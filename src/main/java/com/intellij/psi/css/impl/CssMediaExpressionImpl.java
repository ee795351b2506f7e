/*
 * Reads the feature name of a media expression two levels down: the media feature child, then its
 * identifier.
 */
package com.intellij.psi.css.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.css.CssMediaExpression;

import org.jetbrains.annotations.Nullable;

/**
 * "(feature: value)" of a media query.
 */
public class CssMediaExpressionImpl extends CssElementImpl implements CssMediaExpression {
  CssMediaExpressionImpl() {
    super(CssElementTypes.CSS_MEDIA_EXPRESSION);
  }

  @Nullable
  @Override
  public String getFeatureName() {
    ASTNode feature = findChildByType(CssElementTypes.CSS_MEDIA_FEATURE);
    ASTNode name = feature != null ? feature.findChildByType(CssElementTypes.CSS_IDENT) : null;
    // "(min-width: 500px)" gives "min-width"; null when either level is missing.
    return name != null ? name.getText() : null;
  }
}
