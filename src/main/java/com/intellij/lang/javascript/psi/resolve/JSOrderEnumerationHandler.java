/*
 * Adds a scripting library's stored source file URLs as extra roots while order entries are
 * enumerated. The nested factory creates a handler only for modules where web features are
 * available. The handler inspects one order entry at a time. It returns true only after appending
 * those URLs. It returns false for entries that are not library entries, for missing libraries,
 * for other property kinds, and for null or empty URL lists.
 */
package com.intellij.lang.javascript.psi.resolve;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleTypeWithWebFeatures;
import com.intellij.openapi.roots.LibraryOrderEntry;
import com.intellij.openapi.roots.OrderEntry;
import com.intellij.openapi.roots.OrderEnumerationHandler;
import com.intellij.openapi.roots.OrderRootType;
import com.intellij.openapi.roots.impl.libraries.LibraryEx;
import com.intellij.openapi.roots.libraries.LibraryProperties;
import com.intellij.webcore.ScriptingLibraryProperties;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public class JSOrderEnumerationHandler extends OrderEnumerationHandler {
  public static class FactoryImpl extends OrderEnumerationHandler.Factory {
    @Override
    public boolean isApplicable(@NotNull Module module) {
      return ModuleTypeWithWebFeatures.isAvailable(module);
    }

    @Override
    @NotNull
    public OrderEnumerationHandler createHandler(@NotNull Module module) {
      return new JSOrderEnumerationHandler();
    }
  }

  @Override
  public boolean addCustomRootsForLibrary(@NotNull OrderEntry forOrderEntry, @NotNull OrderRootType type,
                                          @NotNull Collection<String> urls) {
    if (!(forOrderEntry instanceof LibraryOrderEntry)) return false;

    final LibraryEx library = (LibraryEx)((LibraryOrderEntry)forOrderEntry).getLibrary();
    if (library == null) return false;

    LibraryProperties properties = library.getProperties();
    if (!(properties instanceof ScriptingLibraryProperties)) return false;

    final Collection<String> sourceFilesUrls = ((ScriptingLibraryProperties)properties).getSourceFilesUrls();
    if (sourceFilesUrls == null || sourceFilesUrls.isEmpty()) return false;

    // Appends to the caller's collection rather than replacing it, so roots that are already
    // present stay.
    urls.addAll(sourceFilesUrls);
    return true;
  }
}
