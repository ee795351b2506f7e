/*
 * Holds the fields shared by the scheme descriptors as public final values, set once in the
 * constructor. It adds a factory for minimal entries and value-based equality. Array fields are
 * stored as passed and compared element by element.
 */
package com.intellij.psi.css.impl.descriptor;

import com.intellij.psi.css.descriptor.BrowserVersion;
import com.intellij.psi.css.descriptor.CssContextType;
import com.intellij.psi.css.descriptor.CssElementDescriptor;

import java.util.Arrays;
import java.util.Objects;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What every scheme element has: id, presentable name, description, specification link, CSS level,
 * browsers and allowed contexts.
 */
public final class CssCommonDescriptorData {
  @NotNull public final String id;
  @NotNull public final String presentableName;
  @NotNull public final String description;
  /**
   * The only nullable field; it is null when there is no specification link.
   */
  @Nullable public final String specificationUrl;
  @NotNull public final CssElementDescriptor.CssVersion cssVersion;
  @NotNull public final BrowserVersion[] browsers;
  @NotNull public final CssContextType[] allowedContextTypes;

  public CssCommonDescriptorData(@NonNls @NotNull String id,
                                 @NotNull String presentableName,
                                 @NotNull String description,
                                 @Nullable String specificationUrl,
                                 @NotNull CssElementDescriptor.CssVersion cssVersion,
                                 @NotNull BrowserVersion[] browsers,
                                 @NotNull CssContextType[] allowedContextTypes) {
    this.id = id;
    this.presentableName = presentableName;
    this.description = description;
    this.specificationUrl = specificationUrl;
    this.cssVersion = cssVersion;
    this.browsers = browsers;
    this.allowedContextTypes = allowedContextTypes;
  }

  /**
   * Data with only an id and a presentable name.
   */
  @NotNull
  public static CssCommonDescriptorData simple(@NonNls @NotNull String id, @NotNull String presentableName) {
    // The rest is filled with an empty description, no link, the UNKNOWN level and empty browser
    // and context arrays. CssElementDescriptorBase treats an empty context array as allowed in
    // every context except NONE.
    return new CssCommonDescriptorData(id, presentableName, "", null, CssElementDescriptor.CssVersion.UNKNOWN,
                                       BrowserVersion.EMPTY_ARRAY, CssContextType.EMPTY_ARRAY);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof CssCommonDescriptorData)) return false;
    CssCommonDescriptorData data = (CssCommonDescriptorData)o;
    // All seven fields take part. The link is compared null-safely and the arrays by content, so
    // two instances built from equal but distinct arrays are equal.
    return id.equals(data.id) &&
           presentableName.equals(data.presentableName) &&
           description.equals(data.description) &&
           Objects.equals(specificationUrl, data.specificationUrl) &&
           cssVersion == data.cssVersion &&
           Arrays.equals(browsers, data.browsers) &&
           Arrays.equals(allowedContextTypes, data.allowedContextTypes);
  }

  @Override
  public int hashCode() {
    // Uses only the id, the presentable name and the level, all of which equals also compares, so
    // equal objects get equal hashes. Entries that differ only in description, link or arrays
    // share a hash.
    int result = id.hashCode();
    result = 31 * result + presentableName.hashCode();
    result = 31 * result + cssVersion.hashCode();
    return result;
  }
}
