/*
 * Supplies the file types on which the implicit-elements index runs, via an extension point.
 * Provider.getFileTypes always includes HTML from DEFAULT. When extensions are registered, it
 * appends each one's types after HTML. No duplicates are removed.
 */
package com.intellij.lang.javascript.index;

import com.intellij.ide.highlighter.HtmlFileType;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.fileTypes.FileType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public interface JSImplicitElementsIndexFileTypeProvider {
  final ExtensionPointName<JSImplicitElementsIndexFileTypeProvider> EP =
    ExtensionPointName.create("JavaScript.JSImplicitElementsIndexFileTypeProvider");

  JSImplicitElementsIndexFileTypeProvider DEFAULT = new JSImplicitElementsIndexFileTypeProvider() {
    @Override
    public List<FileType> getFileTypes() {
      return Collections.singletonList(HtmlFileType.INSTANCE);
    }
  };

  List<FileType> getFileTypes();

  static class Provider {
    public static List<FileType> getFileTypes() {
      final List<JSImplicitElementsIndexFileTypeProvider> providers = EP.getExtensionsIfPointIsRegistered();

      if (providers.isEmpty()) {
        // With no registered providers, the singleton list from DEFAULT is returned directly, so
        // it cannot be modified.
        return DEFAULT.getFileTypes();
      }
      // Starts from HTML and appends each provider's list; a provider that also returns HTML
      // leaves it in the list twice, which containFileType still handles correctly.
      final List<FileType> result = new ArrayList<FileType>(DEFAULT.getFileTypes());
      for (JSImplicitElementsIndexFileTypeProvider p : providers) {
        result.addAll(p.getFileTypes());
      }
      return result;
    }
  }
}
