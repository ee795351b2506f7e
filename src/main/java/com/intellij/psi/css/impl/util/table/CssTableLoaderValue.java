/*
 * Represents one node of a CSS property value grammar tree, keeps a back-link to its parent in
 * step with child adds and removals, and writes the subtree out as XML. write adds attributes
 * first and then prints the tag that carries them, recursing into the children of a group. A leaf
 * value is classified by markers inside its string (#func, #optfunc, #typeref, #propref,
 * #helpref=) and by a type lookup through two pluggable functions. Type references that match
 * nothing are collected in a shared static set.
 */
package com.intellij.psi.css.impl.util.table;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.Function;

import gnu.trove.THashMap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CssTableLoaderValue extends CssTableValueBase<CssTableLoaderValue, String> {
  /**
   * Maps a value's key (the text before its first '#' or '(') to the vtype that is written;
   * several keys share a target, e.g. both "number" and "non-negative-integer" map to "integer".
   */
  @NonNls private static final Map<String, String> ourValueTypes = new THashMap<>();
  /**
   * Raw values matched whole, including their #helpref suffix; a leaf equal to one of them gets
   * donotcomplete="true" whatever else it is written as.
   */
  @NonNls private static final List<String> ourDoNotCompleteValues = new ArrayList<>();
  /**
   * Kept in step by addChild, removeChild and removeAllChildren; null for a root or a detached
   * node.
   */
  private CssTableLoaderValue myParent;

  static {
    ourValueTypes.put("angle", "angle");
    ourValueTypes.put("resolution", "resolution");
    ourValueTypes.put("percentage", "percentage");
    ourValueTypes.put("length", "length");
    ourValueTypes.put("shape", "shape");
    ourValueTypes.put("uri", "uri");
    ourValueTypes.put("counter", "counter");
    ourValueTypes.put("attr", "attr");
    ourValueTypes.put("string", "string");
    ourValueTypes.put("border-style", "border-style");
    ourValueTypes.put("border-width", "border-width");
    ourValueTypes.put("color", "color");
    ourValueTypes.put("identifier", "identifier");
    ourValueTypes.put("integer", "integer");
    ourValueTypes.put("number", "integer");
    ourValueTypes.put("time", "time");
    ourValueTypes.put("generic-family", "generic-font-family");
    ourValueTypes.put("family-name", "font-family");
    ourValueTypes.put("absolute-size", "absolute-size");
    ourValueTypes.put("relative-size", "relative-size");
    ourValueTypes.put("frequency", "frequency");
    ourValueTypes.put("margin-width", "margin-width");
    ourValueTypes.put("padding-width", "padding-width");
    ourValueTypes.put("non-negative-integer", "integer");
    ourValueTypes.put("image", "image");
    ourValueTypes.put(", family-name#helpref=fonts.html#value-def-family-name", "font-family");
    
    ourDoNotCompleteValues.add("string#helpref=syndata.html#value-def-string");
    ourDoNotCompleteValues.add("number#helpref=syndata.html#value-def-number");
  }

  public CssTableLoaderValue(@NotNull final Type type) {
    super(type);
  }

  public CssTableLoaderValue(@Nullable final String s) {
    super(s);
  }

  @Nullable
  public CssTableLoaderValue getParent() {
    return myParent;
  }

  public void setParent(@Nullable CssTableLoaderValue parent) {
    myParent = parent;
  }

  @Override
  public CssTableLoaderValue addChild(@NotNull CssTableLoaderValue child) {
    // The parent is linked before the base add, so the child already points here once it is in the
    // list.
    child.setParent(this);
    return super.addChild(child);
  }

  @Override
  public void removeChild(@NotNull CssTableLoaderValue child) {
    super.removeChild(child);
    child.setParent(null);
  }

  @Override
  protected void removeAllChildren() {
    // Children are detached while the list can still be reached; after the base call empties it
    // they could no longer be found.
    for (CssTableLoaderValue child : getChildren()) {
      child.setParent(null);
    }
    super.removeAllChildren();
  }

  public void write(@NotNull String propertyName, @NotNull final XmlStringWriter writer) {
    // Default wiring: the key comes from getMapKey and the type from ourValueTypes.
    write(propertyName, writer, v -> getMapKey(v), key -> ourValueTypes.get(key));
  }

  /**
   * Attributes added to the writer belong to the next tag it prints, so each addAttribute here
   * must come before the printlnOpeningTag, printlnShortTag or printlnFullTag it belongs to. map
   * turns the raw value into a key and vmap turns that key into a vtype; both are passed unchanged
   * to the children's writes.
   */
  public void write(@NotNull String propertyName, @NotNull final XmlStringWriter writer, Function<String, String> map, Function<String, String> vmap) {
    // Only ANY, FULL_ANY and OR produce a type attribute, written as the lowercased enum name;
    // other types get none.
    switch (getType()) {
      case ANY:
        writer.addAttribute("type", StringUtil.toLowerCase(Type.ANY.toString()));
        break;
      case FULL_ANY:
        writer.addAttribute("type", StringUtil.toLowerCase(Type.FULL_ANY.toString()));
        break;
      case OR:
        writer.addAttribute("type", StringUtil.toLowerCase(Type.OR.toString()));
        break;
    }
    // -1 marks an unset count; otherwise min and max are always written together.
    if (-1 != getMinCount()) {
      writer.addAttribute("min", getMinCount());
      writer.addAttribute("max", getMaxCount());
    }
    if (getPrefix() != null) {
      writer.addAttribute("prefix", getPrefix());
    }
    if (isGroup()) {
      // One-element array so that the anonymous visitor can set the flag.
      final boolean[] notComplete = { false };
      // For each value the visitor receives, it scans that value's direct children for the
      // identifier help-reference string and stops at the first match; any match marks the whole
      // group as not to be completed.
      accept(new CssTableValueVisitor<CssTableLoaderValue>() {
        @Override
        public void visit(@NotNull final CssTableLoaderValue value) {
          for (CssTableLoaderValue each : value.getChildren()) {
            String s = each.getValue();
            if (s != null && s.equals("identifier#helpref=syndata.html#value-def-identifier")) {
              notComplete[0] = true;
              break;
            }
          }
        }
      });
      if (notComplete[0]) {
        writer.addAttribute("donotcomplete", "true");
      }
      writer.printlnOpeningTag("group");
      // Each child writes itself with the same propertyName and mapping functions, so its tag
      // nests inside this group.
      for (CssTableLoaderValue each : getChildren()) {
        each.write(propertyName, writer, map, vmap);
      }
      writer.printlnClosingTag();
    }
    else {
      final String v = getValue();
      assert v != null;
      if (ourDoNotCompleteValues.contains(v)) {
        writer.addAttribute("donotcomplete", "true");
      }
      // Function markers are checked first and end the write; e.g. for "rgb(#func" parenIndex 3
      // comes before sharpIndex 4, so function-name is "rgb".
      final int funcNdx = v.indexOf("#func");
      if (funcNdx >= 0) {
        final String functionName = getMapKey(v);
        if (functionName != null) {
          writer.addAttribute("vtype", "function");
          writer.addAttribute("function-name", functionName);
          writer.printlnShortTag("value");
          return;
        }
      }
      // Handled like #func, but written with vtype optional-function.
      final int optfuncNdx = v.indexOf("#optfunc");
      if (optfuncNdx >= 0) {
        final String functionName = getMapKey(v);
        if (functionName != null) {
          writer.addAttribute("vtype", "optional-function");
          writer.addAttribute("function-name", functionName);
          writer.printlnShortTag("value");
          return;
        }
      }
      final int proprefNdx = v.indexOf("#propref");
      final boolean forceTypeRef = v.contains("#typeref");
      // With the defaults, "length#helpref=syndata.html" gives key "length" and vtype "length",
      // while "number#helpref=..." gives vtype "integer".
      final String key = map.fun(v);
      String valueType = vmap.fun(key);
      if (forceTypeRef && valueType == null) { // unknown type reference: fall back to identifier and remember it
        valueType = "identifier";
        // The set grows across every write in the process; nothing here clears it.
        ourUnknownTypes.add(key);
      }
      if (valueType != null) {
        writer.addAttribute("vtype", valueType);
        // refname is written only when the referenced property differs from the one being written,
        // e.g. "border-color#propref" under "border" gives refname "border-color".
        if (-1 != proprefNdx && !propertyName.equals(v.substring(0, proprefNdx))) {
          writer.addAttribute("refname", v.substring(0, proprefNdx));
        }
        writer.printlnShortTag("value");
      }
      else {
        final int helprefNdx = v.indexOf("#helpref=");
        if (-1 != helprefNdx) {
          // The offset skips both '#' and "helpref=": for "auto#helpref=box.html" helprefNdx is 4,
          // so helpRef is "box.html" and the tag text is "auto".
          writer.addAttribute("helpRef", v.substring(helprefNdx + "helpref=".length() + 1));
          writer.printlnFullTag("value", v.substring(0, helprefNdx));
        }
        else {
          // With no known type and no help reference, a #propref still becomes a ref value, even
          // when it names propertyName itself.
          if (-1 != proprefNdx) {
            writer.addAttribute("vtype", "ref");
            writer.addAttribute("refname", v.substring(0, proprefNdx));
            writer.printlnShortTag("value");
          }
          else {
            // Anything else is written verbatim as the tag text.
            writer.printlnFullTag("value", v);
          }
        }
      }
    }
  }

  /**
   * Returns the text before the earlier of the first '#' and the first '(', or null when the
   * string has neither; e.g. "attr(#func" gives "attr", "length#helpref=x" gives "length", "auto"
   * gives null.
   */
  @Nullable
  private static String getMapKey(String v) {
    int sharpIndex = v.indexOf('#');
    int parenIndex = v.indexOf('(');
    String key = null;
    if (sharpIndex != -1) {
      // A '(' wins only when it is present and comes before the '#'.
      final int min = parenIndex < sharpIndex && parenIndex != -1 ? parenIndex : sharpIndex;
      key = v.substring(0, min);
    }
    else if (parenIndex != -1) {
      key = v.substring(0, parenIndex);
    }
    return key;
  }

  /**
   * Static and visible to the package, so every instance and every write adds to the same set.
   */
  static final Set<String> ourUnknownTypes = new HashSet<>();
}
