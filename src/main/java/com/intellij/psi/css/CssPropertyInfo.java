/*
 * Holds the attributes of one property element of a CSS level's property table, together with the
 * CSS version they came from. They are read once from an XML element when the object is built and
 * are not changed afterwards. Each is kept as the raw string the element gives, and the getters
 * return it unchanged.
 */
package com.intellij.psi.css;

import com.intellij.psi.css.descriptor.CssElementDescriptor;

import org.jdom.Element;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What one CSS level's property table says about a property besides its value: initial value,
 * inheritance, applicability, media.
 */
public class CssPropertyInfo {
  public static final CssPropertyInfo[] EMPTY_ARRAY = new CssPropertyInfo[0];

  @NonNls private static final String INITIAL = "initial";
  @NonNls private static final String APPLIES_TO = "appliesTo";
  @NonNls private static final String INHERITED = "inherited";
  @NonNls private static final String PERCENTAGES = "percentages";
  @NonNls private static final String MEDIA = "media";

  @Nullable private final String myInitial;
  @Nullable private final String myAppliesTo;
  @Nullable private final String myInherited;
  @Nullable private final String myPercentages;
  @Nullable private final String myMedia;
  @NotNull private final CssElementDescriptor.CssVersion myVersion;

  /**
   * Reads the initial, appliesTo, inherited, percentages and media attributes. An attribute
   * missing from the element leaves its field null, since JDOM's getAttributeValue returns null
   * then.
   */
  public CssPropertyInfo(@NotNull Element element, @NotNull CssElementDescriptor.CssVersion version) {
    myInitial = element.getAttributeValue(INITIAL);
    myAppliesTo = element.getAttributeValue(APPLIES_TO);
    myInherited = element.getAttributeValue(INHERITED);
    myPercentages = element.getAttributeValue(PERCENTAGES);
    myMedia = element.getAttributeValue(MEDIA);
    myVersion = version;
  }

  @Nullable
  public String getInitial() {
    return myInitial;
  }

  @Nullable
  public String getAppliesTo() {
    return myAppliesTo;
  }

  /**
   * The inherited flag as text, not parsed into a boolean.
   */
  @Nullable
  public String getInherited() {
    return myInherited;
  }

  @Nullable
  public String getPercentages() {
    return myPercentages;
  }

  @Nullable
  public String getMedia() {
    return myMedia;
  }

  @NotNull
  public CssElementDescriptor.CssVersion getVersion() {
    return myVersion;
  }
}
