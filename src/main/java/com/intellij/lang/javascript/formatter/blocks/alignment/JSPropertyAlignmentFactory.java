package com.intellij.lang.javascript.formatter.blocks.alignment;

import com.intellij.formatting.Alignment;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Property alignment of one object or array literal (or destructuring pattern), as the code style
 * asks. The opening bracket takes the alignment the literal block itself was given.
 */
public class JSPropertyAlignmentFactory extends JSAbstractPropertyAlignmentFactory {
  private final JSCodeStyleSettings mySettings;
  @Nullable private final Alignment myParentLiteralAlignment;

  public JSPropertyAlignmentFactory(@NotNull JSCodeStyleSettings settings, @Nullable Alignment parentLiteralAlignment) {
    mySettings = settings;
    myParentLiteralAlignment = parentLiteralAlignment;
    // Both fields are set before this call, so the getters below already return their final values
    // if it reads them.
    createPropertyAlignment();
  }

  @Override
  protected Alignment getParentLiteralAlignment() {
    return myParentLiteralAlignment;
  }

  @Override
  @JSCodeStyleSettings.ObjectLiteralAlignment
  protected int getAlignObjectProperties() {
    return mySettings.ALIGN_OBJECT_PROPERTIES;
  }
}
