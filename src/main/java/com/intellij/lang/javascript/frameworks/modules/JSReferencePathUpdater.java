/*
 * Rewrites the text of a module reference so that it points at myBind's file. bind builds an
 * import-path configuration that keeps the current reference's style: an explicit extension,
 * relative versus root form, and path mappings. It then asks ES6CreateImportUtil for the module
 * name and writes it into the element through remapForInfo. Only the last reference of a file
 * reference set does this work, and the text it replaces runs from the set's start.
 */
package com.intellij.lang.javascript.frameworks.modules;

import com.intellij.javascript.JSFileReference;
import com.intellij.lang.ecmascript6.psi.impl.ES6CreateImportUtil;
import com.intellij.lang.ecmascript6.psi.impl.JSImportPathBuilder;
import com.intellij.lang.ecmascript6.psi.impl.JSImportPathConfiguration;
import com.intellij.lang.ecmascript6.psi.impl.JSImportPathConfigurationImpl;
import com.intellij.lang.javascript.modules.JSModuleNameInfo;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.impl.source.resolve.reference.impl.CachingReference;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReferenceSet;
import com.intellij.psi.util.PsiUtilCore;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class JSReferencePathUpdater {
  @NotNull private final JSModuleReferenceBase myReference;
  @NotNull private final PsiElement myBind;
  private final boolean myAbsolute;

  public JSReferencePathUpdater(@NotNull JSModuleReferenceBase reference, @NotNull PsiElement toBind, boolean isAbsolute) {
    myReference = reference;
    myBind = toBind;
    myAbsolute = isAbsolute;
  }
  
  @Nullable
  public PsiElement bind() {
    PsiElement element = myReference.getElement();
    // Only the last segment rewrites, because the replaced range covers the whole path. Absolute
    // references are left alone.
    if (!element.isValid() || !myReference.isLast() || myAbsolute) {
      return null;
    }
    VirtualFile file = PsiUtilCore.getVirtualFile(myBind);
    if (file == null || file.isDirectory()) return null;
    final boolean isRelative = myReference.isRelativeCommonPath();
    // A non-relative reference into node_modules keeps its current text, and the element is
    // returned unchanged.
    if (!isRelative && JSFileReference.checkReferencedFileFromNodeModules(myBind)) return element;
    FileReferenceSet set = myReference.getFileReferenceSet();
    String path = set.getPathString();
    String[] extensions = myReference.getImplicitExtensions();
    final boolean hasExtension = JSFileReference.findExtension(path, extensions) != null;
    JSImportPathConfiguration configuration = new JSImportPathConfigurationImpl(element, file) {
      @Override
      public boolean forceExtension() {
        // If the existing path already names an extension, the new path keeps one.
        return hasExtension || super.forceExtension();
      }

      @Override
      public boolean isProcessRootPaths() {
        // Non-relative references that are not written through a path mapping may be expressed
        // from root paths.
        return !isRelative && !JSReferencePathUpdater.this.isMappingSet(set) || super.isProcessRootPaths();
      }

      @Override
      public boolean relativeForSamePathMappings() {
        if (!usePathMappings()) return false;
        // When mappings are in use, a reference that was relative stays relative for targets under
        // the same mapping.
        if (isRelative) return true;
        return super.relativeForSamePathMappings();
      }

      @Override
      @NotNull
      public String[] extensions() {
        return myReference.getImplicitExtensions();
      }
    };
    JSImportPathBuilder builder = JSImportPathBuilder.createBuilder(configuration);
    JSModuleNameInfo name = ES6CreateImportUtil.getExternalFileModuleName(builder);
    // An absent or invalid name leaves the element untouched and returns null.
    return name != null && name.isValid() ? remapForInfo(name, element, set) : null;
  }

  @Nullable
  public PsiElement remapForInfo(@NotNull JSModuleNameInfo name, @NotNull PsiElement element, @NotNull FileReferenceSet set) {
    int startRangeInElement = set.getStartInElement();
    if (isMappingSet(set)) {
      // For mapping sets the replacement starts at the offset in the host instead of the set's own
      // start.
      startRangeInElement = ((JSMappingReferenceSet.MappingFileReferenceSet)set).getStartOffsetInHost();
    }
    // The range ends at this reference's end, so it covers every segment up to this last one.
    final TextRange range = new TextRange(startRangeInElement, myReference.getRangeInElement().getEndOffset());
    return renameWithManipulator(element, range, name.getModuleName());
  }

  public boolean isMappingSet(@NotNull FileReferenceSet set) {
    return set instanceof JSMappingReferenceSet.MappingFileReferenceSet;
  }

  @Nullable
  public static PsiElement renameWithManipulator(@NotNull PsiElement element, @NotNull final TextRange range, @NotNull final String newName) {
    // The element's manipulator does the text change and returns the resulting element, which may
    // be null.
    return CachingReference.getManipulator(element).handleContentChange(element, range, newName);
  }
}
