// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package org.intellij.images.index;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.indexing.FileBasedIndex;
import org.intellij.images.util.ImageInfoReader;
import org.jetbrains.annotations.NotNull;

/**
 * The index of image sizes; nothing is indexed here, so no value is ever passed to the processor.
 */
public final class ImageInfoIndex {
  private ImageInfoIndex() {
  }

  public static void processValues(@NotNull VirtualFile virtualFile,
                                   @NotNull FileBasedIndex.ValueProcessor<? super ImageInfoReader.Info> processor,
                                   @NotNull Project project) {
  }
}
