/*
 * Merges the renaming maps of all providers once, at construction, into one bidirectional map from
 * serialization name to presentation name, and translates names in either direction, returning the
 * input name when no usable entry exists.
 */
package com.intellij.lang.javascript.library;

import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.BidirectionalMap;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class JSPredefinedLibraryRenamingManager {

  private final BidirectionalMap<String, String> myPresentationBySerializationNameMap = new BidirectionalMap<>();

  public JSPredefinedLibraryRenamingManager() {
    for (JSPredefinedLibraryProvider libraryProvider : JSPredefinedLibraryProvider.EP_NAME.getExtensions()) {
      myPresentationBySerializationNameMap.putAll(libraryProvider.getPredefinedLibraryRenamingMap());
    }
  }

  protected @NotNull String getSerializationNameByPresentationName(@NotNull String presentationName) {
    List<String> serializationNames = myPresentationBySerializationNameMap.getKeysByValue(presentationName);
    // A reverse lookup is used only when exactly one serialization name maps to the presentation
    // name; with none, or with two keys sharing a value, the input is returned unchanged.
    if (serializationNames != null && serializationNames.size() == 1) {
      return serializationNames.get(0);
    }
    return presentationName;
  }

  protected @NotNull String getPresentationNameBySerializationName(@NotNull String serializationName) {
    String presentationName = myPresentationBySerializationNameMap.get(serializationName);
    // A name with no renaming entry is shown as it is stored.
    return ObjectUtils.notNull(presentationName, serializationName);
  }

}
