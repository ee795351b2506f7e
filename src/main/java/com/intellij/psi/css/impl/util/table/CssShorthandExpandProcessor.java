/*
 * Turns a shorthand CSS declaration into the names of its longhand properties, and maps a longhand
 * name back to the value node that describes it. expand covers border-radius forms, four-side
 * properties and overflow directly, and otherwise uses processReferences. That method walks the
 * descriptor's value tree and maps each resolvable referenced property name to its refName,
 * expanding nested shorthands in turn. getPropertyValue reads the same map, and the vendor prefix
 * of the declaration is prepended to the names it builds.
 */
package com.intellij.psi.css.impl.util.table;

import com.intellij.psi.css.CssDeclaration;
import com.intellij.psi.css.CssElementDescriptorProvider;
import com.intellij.psi.css.CssPropertyDescriptor;
import com.intellij.psi.css.CssPropertyValue;
import com.intellij.util.ArrayUtilRt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CssShorthandExpandProcessor {
  private final CssPropertyDescriptor myDescriptor;

  public CssShorthandExpandProcessor(@NotNull CssPropertyDescriptor descriptor) {
    myDescriptor = descriptor;
  }

  /**
   * Only this factory asserts that the descriptor is a shorthand, and the constructor accepts any
   * descriptor.
   */
  public static CssShorthandExpandProcessor create(@NotNull CssPropertyDescriptor descriptor) {
    assert descriptor.isShorthandValue();
    return new CssShorthandExpandProcessor(descriptor);
  }

  @NotNull
  public String[] expand(@NotNull CssDeclaration decl) {
    String propertyName = myDescriptor.getPropertyName();
    // The prefix is empty when the declaration names this exact property, ignoring case, and
    // otherwise it is taken from the declaration's name.
    final String vendorPrefix = propertyName.equalsIgnoreCase(decl.getPropertyName()) ? "" : CssPropertyUtil.getVendorPrefix(decl.getPropertyName());

    // The old Mozilla property returns fixed corner names that take no vendor prefix.
    if (propertyName.startsWith("-moz-border-radius")) {
      return new String[]{"-moz-border-radius-topleft",
        "-moz-border-radius-topright",
        "-moz-border-radius-bottomright",
        "-moz-border-radius-bottomleft"};
    }
    else if (propertyName.contains("border-radius")) {
      // Keeps any text before "border-radius" after the prefix, so plain "border-radius" yields
      // "border-top-left-radius" and its three siblings.
      propertyName = vendorPrefix + propertyName.substring(0, propertyName.indexOf("border-radius"));

      return new String[]{propertyName + "border-top-left-radius",
        propertyName + "border-top-right-radius",
        propertyName + "border-bottom-right-radius",
        propertyName + "border-bottom-left-radius"};
    }

    if (myDescriptor.is4ValueProperty()) return suggestValueNames();
    if ("overflow".equals(propertyName)) return new String[]{"overflow-x", "overflow-y"};

    // The names come from the keys of a HashMap, so their order is not fixed.
    final Map<String, String> refNames = processReferences(decl);
    final Set<String> keys = refNames.keySet();

    return ArrayUtilRt.toStringArray(keys);
  }

  @Nullable
  public CssPropertyValue getPropertyValue(@NotNull CssDeclaration decl, @NotNull String propertyName) {
    // Every longhand of a four-side property shares the descriptor's own value, while other names
    // return null unless they resolve to a refName.
    if (myDescriptor.is4ValueProperty()) {
      return myDescriptor.getValue();
    }
    final Map<String, String> expanded2refName = processReferences(decl);
    final String refName = expanded2refName.get(propertyName);
    if (refName != null) {
      return myDescriptor.getReferencedPropertyValue(refName);
    }
    return null;
  }

  @NotNull
  private Map<String, String> processReferences(@NotNull final CssDeclaration decl) {
    // When no full context can be built, the map stays empty.
    final CssCompletionContext context = CssPropertyDescriptorImpl.buildFullContext(decl);
    final String vendorPrefix = CssPropertyUtil.getVendorPrefix(decl.getPropertyName());
    final HashMap<String, String> result = new HashMap<>();

    if (context != null) {
      myDescriptor.getValue().accept(new CssTableValueVisitor.Recursive<CssPropertyValueImpl>() {
        final CssElementDescriptorProvider provider = CssDescriptorsUtil.findDescriptorProvider(decl);

        public void visitValue(@NotNull CssPropertyValueImpl value) {
          // Only the children of groups that are not reference values are scanned for refNames.
          if (value.isGroup() && !(value instanceof CssReferencePropertyValue)) {
            for (CssPropertyValue each : value.getChildren()) {
              final String refName = each.getRefName();

              if (refName != null) {
                String referencedPropertyName = createName(refName, each.hasImmutablePrefix());
                final CssPropertyDescriptor referencedDescriptor = provider != null ?
                                                                   provider.getPropertyDescriptor(referencedPropertyName, decl) : null;

                if (referencedDescriptor != null) {
                  // A nested shorthand maps each of its own longhands to the same refName, and a
                  // repeated name keeps the last refName written.
                  if (referencedDescriptor.isShorthandValue()) {
                    final String[] expandedValues = referencedDescriptor.expand(decl);
                    for (String expandedValue : expandedValues) {
                      result.put(vendorPrefix + expandedValue, refName);
                    }
                  }
                  else {
                    result.put(vendorPrefix + referencedPropertyName, refName);
                  }
                }
              }
            }
          }
        }
      });
    }

    return result;
  }

  @NotNull
  private String createName(@NotNull String name, boolean hasImmutablePrefix) {
    final String propertyName = myDescriptor.getPropertyName();

    final int index = name.lastIndexOf('-');
    String fullName = (index != -1 && !hasImmutablePrefix) ? propertyName + name.substring(index) : name;

    return fullName;
  }

  @NonNls private static final String[] VALUE_4 = {"top", "right", "bottom", "left"};

  /**
   * Puts each side after the first hyphen-separated part and keeps only the second part, so
   * "border-width" gives "border-top-width" and "margin" gives "margin-top". Any further parts are
   * dropped, so "a-b-c" gives "a-top-b".
   */
  private String[] suggestValueNames() {
    final String propertyName = myDescriptor.getPropertyName();
    final String[] strings = propertyName.split("-");
    final List<String> result = new ArrayList<>();

    for (int i = 0; i < 4; i++) {
      StringBuilder builder = new StringBuilder(strings[0]);
      builder.append('-').append(VALUE_4[i]);
      if (strings.length > 1) builder.append('-').append(strings[1]);
      result.add(builder.toString());
    }
    return ArrayUtilRt.toStringArray(result);
  }
}
