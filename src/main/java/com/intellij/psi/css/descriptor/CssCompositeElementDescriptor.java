/*
 * create sorts the input with CssVersionDescriptorComparator, highest CSS level ordinal first and
 * UNKNOWN last, so the first entry becomes myMain. Id, name, type name, version, icon,
 * documentation and specification URL are taken from myMain alone. The description is the first
 * non-empty one in sorted order, and context checks succeed when any descriptor allows the
 * context.
 */
package com.intellij.psi.css.descriptor;

import com.intellij.psi.PsiElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Several descriptors of one element name (from different CSS levels or dialects) seen as one: the
 * latest level speaks for the name, browsers and contexts are merged.
 */
public class CssCompositeElementDescriptor implements CssElementDescriptor {
  @NotNull private final List<CssElementDescriptor> myDescriptors;
  @NotNull private final CssElementDescriptor myMain;

  /**
   * Only create calls this, and only with two or more descriptors, so get(0) always has an
   * element.
   */
  private CssCompositeElementDescriptor(@NotNull List<CssElementDescriptor> descriptors) {
    myDescriptors = descriptors;
    myMain = descriptors.get(0);
  }

  /**
   * Null for no descriptors, the descriptor itself for one, a composite for more.
   */
  @Nullable
  public static CssElementDescriptor create(@NotNull Collection<? extends CssElementDescriptor> descriptors) {
    if (descriptors.isEmpty()) return null;
    // A single descriptor comes back unwrapped, so a caller cannot rely on getting a composite.
    if (descriptors.size() == 1) return descriptors.iterator().next();
    List<CssElementDescriptor> sorted = new ArrayList<>(descriptors);
    // List.sort is stable, so descriptors of equal level keep their input order; given CSS 2.1 and
    // CSS 3 descriptors, the CSS 3 one moves to index 0.
    sorted.sort(new CssVersionDescriptorComparator());
    return new CssCompositeElementDescriptor(sorted);
  }

  @NotNull
  public List<CssElementDescriptor> getDescriptors() {
    return myDescriptors;
  }

  @NotNull
  @Override
  public String getId() {
    return myMain.getId();
  }

  @NotNull
  @Override
  public String getPresentableName() {
    return myMain.getPresentableName();
  }

  @NotNull
  @Override
  public String getElementTypeName() {
    return myMain.getElementTypeName();
  }

  @NotNull
  @Override
  public CssVersion getCssVersion() {
    return myMain.getCssVersion();
  }

  @NotNull
  @Override
  public BrowserVersion[] getBrowsers() {
    // LinkedHashSet keeps first-seen order and drops equal pairs, so "Firefox 3.5" listed by two
    // levels appears once.
    Set<BrowserVersion> result = new LinkedHashSet<>();
    for (CssElementDescriptor descriptor : myDescriptors) {
      for (BrowserVersion browser : descriptor.getBrowsers()) {
        result.add(browser);
      }
    }
    return result.toArray(BrowserVersion.EMPTY_ARRAY);
  }

  @Nullable
  @Override
  public Icon getIcon() {
    return myMain.getIcon();
  }

  @NotNull
  @Override
  public CssContextType[] getAllowedContextTypes() {
    Set<CssContextType> result = new LinkedHashSet<>();
    for (CssElementDescriptor descriptor : myDescriptors) {
      CssContextType[] types = descriptor.getAllowedContextTypes();
      // one descriptor allowed anywhere makes the name allowed anywhere
      if (types.length == 0) return CssContextType.EMPTY_ARRAY;
      for (CssContextType type : types) {
        result.add(type);
      }
    }
    return result.toArray(CssContextType.EMPTY_ARRAY);
  }

  @Override
  public boolean isAllowedInContextType(@NotNull CssContextType contextType) {
    for (CssElementDescriptor descriptor : myDescriptors) {
      // Returns true as soon as one descriptor allows the context, so this matches the union built
      // by getAllowedContextTypes.
      if (descriptor.isAllowedInContextType(contextType)) return true;
    }
    return false;
  }

  @NotNull
  @Override
  public String getDescription() {
    // A newer level's description wins, but an older one fills in when the newer one is empty; all
    // empty gives "".
    for (CssElementDescriptor descriptor : myDescriptors) {
      if (!descriptor.getDescription().isEmpty()) return descriptor.getDescription();
    }
    return "";
  }

  @Nullable
  @Override
  public String getDocumentationString(@Nullable PsiElement context) {
    // Documentation is not merged; older levels contribute nothing here.
    return myMain.getDocumentationString(context);
  }

  @Nullable
  @Override
  public String getSpecificationUrl() {
    return myMain.getSpecificationUrl();
  }

  @Override
  public String toString() {
    return getId();
  }
}
