/*
 * Checks that CssImageUtil resolves the url() of a background declaration to the image file lying
 * beside the stylesheet. The test writes both files into a temporary directory, opens that
 * directory through HostExample, parses the stylesheet, takes its first CssUri and compares the
 * names of the files it resolves to.
 */
package com.intellij.css.util;

import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.css.CssUri;
import com.intellij.psi.util.PsiTreeUtil;
import example.HostExample;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class CssImageUtilTest {
  @Test
  void theImageOfABackgroundUrlIsTheFileBesideTheStylesheet(@TempDir Path dir) throws Exception {
    Files.write(dir.resolve("dot.png"), new byte[]{(byte)0x89, 'P', 'N', 'G'});
    Path path = Files.writeString(dir.resolve("a.css"), "a { background: url(dot.png) }");
    PsiFile file = PsiManager.getInstance(HostExample.loaded().open(dir)).findFile(LocalFileSystem.getInstance().findFileByIoFile(path.toFile()));
    CssUri uri = PsiTreeUtil.findChildOfType(file, CssUri.class);
    assertEquals(List.of("dot.png"), CssImageUtil.getImageFiles(uri).stream().map(VirtualFile::getName).toList());
  }
}
