package com.intellij.psi.css.impl.util.completion;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.psi.css.impl.util.completion.handler.CssPropertyValueInsertHandler;
import com.intellij.util.ui.ColorIcon;
import com.intellij.xml.util.ColorSampleLookupValue;

import java.awt.Color;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Turns the values of the property tables into completion items.
 */
public final class CssCompletionUtil {
  private CssCompletionUtil() {
  }

  /**
   * The completion item of a table value: items stay as they are, named colors show their color,
   * text is completed as a value.
   */
  @Nullable
  public static LookupElement valueLookupElement(@Nullable Object value) {
    // Null means no item, and callers must skip it.
    if (value == null) return null;
    if (value instanceof LookupElement) return (LookupElement)value;
    if (value instanceof ColorSampleLookupValue) {
      ColorSampleLookupValue color = (ColorSampleLookupValue)value;
      // A named color is inserted by its name and shows its value as type text, while a color with
      // no name is inserted as its value.
      String text = color.getName() != null ? color.getName() : color.getValue();
      // A color with neither a name nor a value gives no item.
      if (text == null) return null;
      LookupElementBuilder builder = LookupElementBuilder.create(color, text).withInsertHandler(CssPropertyValueInsertHandler.INSTANCE);
      Color awtColor = color.getColor();
      if (awtColor != null) {
        // A 12-pixel swatch of the color is shown beside the item.
        builder = builder.withIcon(new ColorIcon(12, awtColor));
      }
      return color.getName() != null && color.getValue() != null ? builder.withTypeText(color.getValue()) : builder;
    }
    String text = value.toString();
    // A value whose text is empty gives no item.
    return text.isEmpty() ? null : LookupElementBuilder.create(text).withInsertHandler(CssPropertyValueInsertHandler.INSTANCE);
  }

  /**
   * An item to type a hex color.
   */
  @NotNull
  public static Object lookupForUserColorLookup() {
    // Choosing this gives "#000000" with the six digits selected for editing.
    return new CssUserLookupBase("color") {
      @NotNull
      @Override
      protected String getPrefix() {
        return "#";
      }

      @NotNull
      @Override
      protected String getDefaultValue() {
        return "000000";
      }
    };
  }
}
