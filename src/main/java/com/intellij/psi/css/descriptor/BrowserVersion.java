/*
 * Pairs a browser from a fixed set of six with a version string, usually read from scheme text.
 * fromString splits on the first colon, resolves the part before it through Browser.fromId
 * ignoring case, and keeps the trimmed rest as the version, empty when there is no colon. Equality
 * and hashing use both browser and version, so the same browser at two versions gives two distinct
 * entries in a set, while two equal pairs collapse to one.
 */
package com.intellij.psi.css.descriptor;

import com.intellij.util.ui.EmptyIcon;

import javax.swing.Icon;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A browser together with the version from which it supports a feature.
 */
public final class BrowserVersion {
  /**
   * Shared zero-length array, handed to toArray so that merged results come back typed as
   * BrowserVersion[].
   */
  public static final BrowserVersion[] EMPTY_ARRAY = new BrowserVersion[0];

  public enum Browser {
    IE("ie", "Internet Explorer"),
    EDGE("edge", "Edge"),
    FIREFOX("firefox", "Firefox"),
    CHROME("chrome", "Chrome"),
    SAFARI("safari", "Safari"),
    OPERA("opera", "Opera");

    private final String myId;
    private final String myPresentableName;

    Browser(@NonNls @NotNull String id, @NotNull String presentableName) {
      myId = id;
      myPresentableName = presentableName;
    }

    @NotNull
    public String getId() {
      return myId;
    }

    @NotNull
    public String getPresentableName() {
      return myPresentableName;
    }

    @NotNull
    public Icon getIcon() {
      // Every browser returns the same blank 16-pixel icon.
      return EmptyIcon.ICON_16;
    }

    @Nullable
    public static Browser fromId(@Nullable String id) {
      for (Browser browser : values()) {
        // equalsIgnoreCase is false for a null argument, so a null id falls through to null;
        // "FireFox" still matches FIREFOX.
        if (browser.myId.equalsIgnoreCase(id)) return browser;
      }
      return null;
    }
  }

  @NotNull private final Browser myBrowser;
  @NotNull private final String myVersion;

  public BrowserVersion(@NotNull Browser browser, @NotNull String version) {
    myBrowser = browser;
    myVersion = version;
  }

  @NotNull
  public Browser getBrowser() {
    return myBrowser;
  }

  @NotNull
  public String getVersion() {
    return myVersion;
  }

  /**
   * Reads "firefox:3.5" or a bare browser id; null for an unknown browser.
   */
  @Nullable
  public static BrowserVersion fromString(@NotNull String text) {
    int colon = text.indexOf(':');
    // For "firefox:3.5" the colon is at index 7 and the id is "firefox"; for " chrome " there is
    // no colon and the whole text trimmed gives "chrome".
    Browser browser = Browser.fromId(colon < 0 ? text.trim() : text.substring(0, colon).trim());
    if (browser == null) return null;
    // The part after the colon is trimmed, so "opera: 9" gives version "9" and "firefox:" gives an
    // empty version.
    return new BrowserVersion(browser, colon < 0 ? "" : text.substring(colon + 1).trim());
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof BrowserVersion)) return false;
    BrowserVersion version = (BrowserVersion)o;
    return myBrowser == version.myBrowser && myVersion.equals(version.myVersion);
  }

  @Override
  public int hashCode() {
    return 31 * myBrowser.hashCode() + myVersion.hashCode();
  }

  @Override
  public String toString() {
    // An empty version prints the browser alone, "Firefox"; otherwise name and version are joined
    // by a space, "Firefox 3.5".
    return myVersion.isEmpty() ? myBrowser.getPresentableName() : myBrowser.getPresentableName() + " " + myVersion;
  }
}
