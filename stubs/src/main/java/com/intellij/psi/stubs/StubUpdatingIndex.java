// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.stubs;

import com.intellij.lang.Language;
import com.intellij.lang.LanguageParserDefinitions;
import com.intellij.lang.ParserDefinition;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.tree.IFileElementType;
import com.intellij.psi.tree.IStubFileElementType;
import org.jetbrains.annotations.NotNull;

public class StubUpdatingIndex {
  private StubUpdatingIndex() {
  }

  /**
   * Whether the file's language parses to a file element type that builds stubs for it.
   */
  public static boolean canHaveStub(@NotNull VirtualFile file) {
    FileType fileType = file.getFileType();
    // False here for non-language file types; the host also asks binary stub builders.
    if (!(fileType instanceof LanguageFileType)) return false;
    Language language = ((LanguageFileType)fileType).getLanguage();
    ParserDefinition definition = LanguageParserDefinitions.INSTANCE.forLanguage(language);
    if (definition == null) return false;
    IFileElementType elementType = definition.getFileNodeType();
    return elementType instanceof IStubFileElementType && ((IStubFileElementType)elementType).shouldBuildStubFor(file);
  }
}
