/*
 * Represents a namepath as a chain of immutable nodes, each holding one component, a link to the
 * enclosing node, and the separator character that followed it in the parsed text. fromNamepath
 * scans the string left to right and makes each segment the parent of the next, so the node it
 * returns is the innermost name. getQualifiedName always joins components with dots, whereas
 * toString puts the parent's recorded separator before the last component and appends this node's
 * own separator.
 */
package com.intellij.lang.javascript.psi;

import com.intellij.lang.javascript.documentation.JSDocumentationUtils;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSNamepathImpl implements JSNamepath {
  /**
   * Returned by fromNamepath when the input is empty or yields no non-empty segment.
   */
  private static final JSNamepathImpl EMPTY = new JSNamepathImpl("", null);
  private final @NotNull String myName;
  private final @Nullable JSNamepathImpl myParent;
  /**
   * '\0' means no separator was recorded, as for the last segment of a parsed namepath.
   */
  private final char myContextChar;

  public JSNamepathImpl(@NotNull String name, @Nullable JSNamepathImpl parent) {
    this(name, parent, '\0');
  }

  public JSNamepathImpl(@NotNull String name, @Nullable JSNamepathImpl parent, char contextChar) {
    myName = name;
    myContextChar = contextChar;
    myParent = parent;
  }

  @Override
  public @NotNull String getName() {
    return myName;
  }

  @Override
  public @NotNull String getQualifiedName() {
    StringBuilder builder = new StringBuilder();
    appendQualifiedName(builder);
    return builder.toString();
  }

  private void appendQualifiedName(@NotNull StringBuilder builder) {
    if (myParent != null) {
      myParent.appendQualifiedName(builder);
      builder.append('.');
    }
    builder.append(myName);
  }

  @Override
  public @Nullable JSNamepathImpl getParent() {
    return myParent;
  }

  @Override
  public @NotNull List<String> toComponents() {
    // Shared walker: lists the names from outermost to innermost.
    return JSQualifiedNameImpl.toComponents(this);
  }

  public char getForcedContextChar() {
    // Maps "no separator recorded" to '.', so the result is always usable as a separator
    // character.
    return myContextChar == '\0' ? '.' : myContextChar;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    if (myParent != null) {
      builder.append(myParent.getQualifiedName());
      // dot by default
      builder.append(myParent.getForcedContextChar());
    }
    builder.append(myName);
    // Keeps a trailing separator on the innermost node, so a namepath that ended with a separator
    // still shows it.
    if (myContextChar != '\0') {
      builder.append(myContextChar);
    }
    return builder.toString();
  }

  public static @NotNull JSNamepathImpl fromNamepath(@NotNull String namepath) {
    JSNamepathImpl result = null;

    for (int pos = 0; pos < namepath.length(); ) {
      int separatorPos = JSDocumentationUtils.findNextNamepathSeparator(namepath, pos);
      // No further separator means the rest of the string is the last segment.
      if (separatorPos == -1) {
        separatorPos = namepath.length();
      }
      // Adjacent separators, or one at pos, give an empty segment, which is skipped without
      // creating a node.
      if (separatorPos > pos) {
        // The character at the separator index is stored as this segment's context char; the final
        // segment gets '\0'.
        char contextChar = separatorPos < namepath.length() ? namepath.charAt(separatorPos) : '\0';
        result = new JSNamepathImpl(namepath.substring(pos, separatorPos), result, contextChar);
      }
      pos = separatorPos + 1;
    }
    return result != null ? result : EMPTY;
  }

  public @NotNull JSNamepathImpl withName(@NotNull String name) {
    // Keeps the parent chain and separator, and only swaps the innermost name.
    return new JSNamepathImpl(name, myParent, myContextChar);
  }
}
