/*
 * PSI for a list of media queries, whose getTypes collects each query's media type, falling back
 * to screen when none resolves.
 */
package com.intellij.psi.css.impl;

import com.intellij.psi.css.CssMediaQuery;
import com.intellij.psi.css.CssMediumList;
import com.intellij.psi.css.descriptor.CssMediaType;

import java.util.LinkedHashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

final class CssMediumListImpl extends CssElementImpl implements CssMediumList {
  CssMediumListImpl() {
    super(CssElementTypes.CSS_MEDIUM_LIST);
  }

  @NotNull
  public CssMediaQuery[] getMediaQueries() {
    return getChildrenAsPsiElements(CssElementTypes.CSS_MEDIA_QUERY, CssMediaQuery.ARRAY_FACTORY);
  }

  @Override
  @NotNull
  public Set<CssMediaType> getTypes() {
    final Set<CssMediaType> result = new LinkedHashSet<>();
    // Queries without a recognized type are skipped, and the LinkedHashSet keeps first-seen order
    // while dropping repeats, so queries resolving to the same type appear once.
    for (CssMediaQuery mediaQuery : getMediaQueries()) {
      final CssMediaType mediaType = mediaQuery.getMediaType();
      if (mediaType != null) {
        result.add(mediaType);
      }
    }

    // No media types given: default to screen
    if (result.isEmpty()) {
      result.add(CssMediaType.SCREEN);
    }

    return result;
  }
}
