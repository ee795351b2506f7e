package com.intellij.psi.css.impl.descriptor.value;

import com.intellij.psi.css.descriptor.CssElementDescriptor;
import com.intellij.psi.css.descriptor.value.CssValueDescriptor;

import java.util.Objects;

import org.jetbrains.annotations.Nullable;

/**
 * Where a grammar node stands and how often it occurs: its parent group, occurrence bounds, comma
 * separation, whether completion offers it, the level it is obsolete from.
 */
public final class CssValueDescriptorData {
  public final int minOccur;
  /**
   * The mapper reads maxOccur below 1 as unbounded and a negative minOccur as 0.
   */
  public final int maxOccur;
  public final boolean commaSeparated;
  public final boolean showInCompletion;
  @Nullable public final CssValueDescriptor parent;
  @Nullable public final CssElementDescriptor.CssVersion obsoleteVersion;

  public CssValueDescriptorData(int minOccur, int maxOccur, boolean commaSeparated, boolean showInCompletion,
                                @Nullable CssValueDescriptor parent, @Nullable CssElementDescriptor.CssVersion obsoleteVersion) {
    this.minOccur = minOccur;
    this.maxOccur = maxOccur;
    this.commaSeparated = commaSeparated;
    this.showInCompletion = showInCompletion;
    this.parent = parent;
    this.obsoleteVersion = obsoleteVersion;
  }

  /**
   * A node that occurs exactly once.
   */
  public static CssValueDescriptorData once(@Nullable CssValueDescriptor parent) {
    // Not comma separated, shown in completion, and with no obsolete version.
    return new CssValueDescriptorData(1, 1, false, true, parent, null);
  }

  /**
   * The parent is left out: it would make equality walk up and down the tree.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof CssValueDescriptorData)) return false;
    CssValueDescriptorData data = (CssValueDescriptorData)o;
    // The parent is not compared, so equal data can sit at different places in the tree.
    return minOccur == data.minOccur && maxOccur == data.maxOccur && commaSeparated == data.commaSeparated &&
           showInCompletion == data.showInCompletion && obsoleteVersion == data.obsoleteVersion;
  }

  @Override
  public int hashCode() {
    // Hashes exactly the fields equals compares, so equal data always has equal hashes.
    return Objects.hash(minOccur, maxOccur, commaSeparated, showInCompletion, obsoleteVersion);
  }
}
