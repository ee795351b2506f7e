/*
 * Represents one CSS item to be arranged, kept under its parent entry, with the name used for
 * sorting derived once in the constructor. An unnamed nested entry gets a zero-padded offset key,
 * an unnamed top-level entry has no name, and a named entry is rewritten by adjustName only when
 * sorting by name is requested.
 */
package com.intellij.lang.css.rearranger;

import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.codeStyle.arrangement.ArrangementEntry;
import com.intellij.psi.codeStyle.arrangement.DefaultArrangementEntry;
import com.intellij.psi.codeStyle.arrangement.NameAwareArrangementEntry;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class CssArrangementEntry extends DefaultArrangementEntry implements NameAwareArrangementEntry {

  @Nullable
  private final String myName;

  CssArrangementEntry(@Nullable String name,
                      @Nullable ArrangementEntry parent,
                      @NotNull TextRange range,
                      boolean useNameForSorting) {
    super(parent, range.getStartOffset(), range.getEndOffset(), true);
    if (name == null) {
      if (parent != null) {
        // unnamed nested entries get a zero-padded offset so they keep their original order
        String offset = String.valueOf(range.getStartOffset());
        // Pads the offset to seven digits so plain string order matches numeric order for offsets
        // below ten million; for example, offset 345 becomes "~0000345".
        String spaces = StringUtil.repeatSymbol('0', 7 - offset.length());
        myName = "~" + spaces + offset;
      }
      else {
        myName = null;
      }
    }
    else {
      myName = useNameForSorting ? adjustName(name) : name;
    }
  }

  // moves a vendor prefix behind the property name so prefixed properties sort next to the plain one
  @NotNull
  private static String adjustName(@NotNull String origName) {
    // A leading dash plus a second dash from index 2 on is needed; "-moz" has no second dash and
    // falls through to "-moz#".
    if (origName.startsWith("-") && origName.length() > 3) {
      int index = origName.indexOf('-', 2);
      if (index > 0) {
        // Example: "-webkit-transition" finds the dash at 7 and becomes "transition!-webkit",
        // while plain "transition" becomes "transition#". Since '!' precedes '#' in string order,
        // the prefixed variants sort just before the plain property.
        return origName.substring(index + 1) + '!' + origName.substring(0, index);
      }
    }
    return origName + '#';
  }

  @Override
  @Nullable
  public String getName() {
    return myName;
  }

  @Override
  public String toString() {
    return "CssArrangementEntry: name = " + myName + ", children count = " + getChildren().size();
  }
}
