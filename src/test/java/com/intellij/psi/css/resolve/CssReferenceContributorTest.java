/*
 * Checks references from @import and url() in a stylesheet on disk. The stylesheet and its
 * neighbours are written to a temporary folder that the host opens as a project, so targets
 * resolve against real files beside it. Two tests keep only the unknown-target inspection's
 * output, and one resolves a url reference to its file.
 */
package com.intellij.psi.css.resolve;

import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiReference;
import com.intellij.psi.css.CssUri;
import com.intellij.psi.util.PsiTreeUtil;
import example.HostExample;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class CssReferenceContributorTest {
  /**
   * JUnit gives each test its own empty folder, so files from one test never show up in another.
   */
  @TempDir
  Path dir;

  /**
   * Always writes the stylesheet as a.css and opens the folder through the host. The PSI file is
   * then found through the local file system. The tests write the neighbouring files before
   * calling this.
   */
  private PsiFile stylesheet(HostExample host, String text) throws Exception {
    Path path = Files.writeString(dir.resolve("a.css"), text);
    return PsiManager.getInstance(host.open(dir)).findFile(LocalFileSystem.getInstance().findFileByIoFile(path.toFile()));
  }

  @Test
  void anImportOfAMissingFileIsAnUnknownTarget() throws Exception {
    HostExample host = HostExample.loaded();
    Files.writeString(dir.resolve("there.css"), "b {}");
    PsiFile file = stylesheet(host, """
      @import "missing.css";
      @import "there.css";
      """);
    assertEquals(List.of("line 1: Cannot resolve symbol 'missing.css' [CssUnknownTargetInspection]"),
                 host.inspect(file).stream().filter(problem -> problem.endsWith("[CssUnknownTargetInspection]")).toList());
  }

  @Test
  void anAddressInUrlRefersToTheFileBesideTheStylesheet() throws Exception {
    HostExample host = HostExample.loaded();
    Files.writeString(dir.resolve("other.css"), "");
    CssUri uri = PsiTreeUtil.findChildOfType(stylesheet(host, "a { background: url(other.css) }"), CssUri.class);
    // The url's value element carries exactly one reference, to the neighbouring file.
    PsiReference[] references = uri.getValueElement().getReferences();
    assertEquals(1, references.length);
    assertEquals("other.css", ((PsiFile)references[0].resolve()).getName());
  }

  @Test
  void aUrlOfAMissingFileIsAnUnknownTarget() throws Exception {
    HostExample host = HostExample.loaded();
    // Only the file's existence matters for resolving. The bytes merely give it some content.
    Files.write(dir.resolve("there.png"), new byte[]{(byte)0x89, 'P', 'N', 'G'});
    PsiFile file = stylesheet(host, """
      a { background: url(missing.png) }
      b { background: url("gone.png") }
      c { background: url(there.png) }
      """);
    assertEquals(List.of("line 1: Cannot resolve symbol 'missing.png' [CssUnknownTargetInspection]",
                         "line 2: Cannot resolve symbol 'gone.png' [CssUnknownTargetInspection]"),
                 host.inspect(file).stream().filter(problem -> problem.endsWith("[CssUnknownTargetInspection]")).toList());
  }
}
