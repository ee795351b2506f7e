package com.intellij.psi.css.descriptor;

import com.intellij.psi.PsiElement;

import javax.swing.Icon;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What the CSS scheme knows about a property, function, pseudo selector or media feature.
 */
public interface CssElementDescriptor {
  /**
   * CSS levels, and the vendor tables of the old property scheme.
   */
  enum CssVersion {
    /**
     * The declaration order ranks the levels in CssVersionDescriptorComparator: the vendor tables
     * rank above CSS 3 and below CSS 4, and moving a constant changes which descriptor speaks for
     * a name.
     */
    UNKNOWN(""),
    CSS_1_0("CSS 1"),
    CSS_2_0("CSS 2"),
    CSS_2_1("CSS 2.1"),
    CSS_3_0("CSS 3"),
    CSS_3_0_MOZILLA("Mozilla"),
    CSS_3_0_SAFARI("Safari"),
    CSS_3_0_OPERA("Opera"),
    CSS_4_0("CSS 4");

    private final String myPresentableName;

    CssVersion(@NotNull String presentableName) {
      myPresentableName = presentableName;
    }

    @NotNull
    public String getPresentableName() {
      return myPresentableName;
    }

    /**
     * "1", "2", "2.1", "3", "4" as the scheme writes them; UNKNOWN otherwise.
     */
    @NotNull
    public static CssVersion fromString(@Nullable String text) {
      if (text == null) return UNKNOWN;
      // Whitespace around the number is ignored; "2.1" has no short form, and the vendor tables
      // are never produced here.
      switch (text.trim()) {
        case "1":
        case "1.0":
          return CSS_1_0;
        case "2":
        case "2.0":
          return CSS_2_0;
        case "2.1":
          return CSS_2_1;
        case "3":
        case "3.0":
          return CSS_3_0;
        case "4":
        case "4.0":
          return CSS_4_0;
        default:
          return UNKNOWN;
      }
    }
  }

  /**
   * The name the element is written with (a property name, a function name...).
   */
  @NonNls
  @NotNull
  String getId();

  @NotNull
  String getPresentableName();

  /**
   * What kind of element this is, for messages ("property", "function"...).
   */
  @NotNull
  String getElementTypeName();

  @NotNull
  CssVersion getCssVersion();

  @NotNull
  BrowserVersion[] getBrowsers();

  @Nullable
  Icon getIcon();

  /**
   * The contexts the element may be used in; empty means anywhere.
   */
  @NotNull
  CssContextType[] getAllowedContextTypes();

  /**
   * Composites answer true when any of their parts does.
   */
  boolean isAllowedInContextType(@NotNull CssContextType contextType);

  @NotNull
  String getDescription();

  @Nullable
  String getDocumentationString(@Nullable PsiElement context);

  @Nullable
  String getSpecificationUrl();
}
