// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.codeStyle;

import com.intellij.openapi.util.InvalidDataException;
import com.intellij.openapi.util.WriteExternalException;
import org.jdom.Element;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * The code style options of one language (or feature), kept in a {@link CodeStyleSettings} container.
 */
public abstract class CustomCodeStyleSettings implements Cloneable {
  private CodeStyleSettings myContainer;
  private final String myTagName;

  protected CustomCodeStyleSettings(@NonNls @NotNull String tagName, CodeStyleSettings container) {
    myTagName = tagName;
    myContainer = container;
  }

  public CodeStyleSettings getContainer() {
    return myContainer;
  }

  @NonNls
  @NotNull
  public final String getTagName() {
    return myTagName;
  }

  /**
   * A no-op here; IntelliJ reads the fields from the tagged child.
   */
  public void readExternal(Element parentElement) throws InvalidDataException {
  }

  public void writeExternal(Element parentElement, @NotNull CustomCodeStyleSettings parentSettings) throws WriteExternalException {
  }

  @Override
  public Object clone() {
    try {
      return super.clone();
    }
    catch (CloneNotSupportedException e) {
      throw new RuntimeException(e);
    }
  }
}
