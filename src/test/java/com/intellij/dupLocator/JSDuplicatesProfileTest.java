/*
 * Checks that the duplicates profile found as JSDuplicatesProfile returns a presentation that
 * points back to that same profile, and that this presentation classifies a code node by its file.
 * The node is a stub that only answers a new in-memory a.js file and the host project, and its
 * type must be a FileBasedCodeFragmentType.
 */
package com.intellij.dupLocator;

import com.intellij.dupLocator.resultUI.CodeNode;
import com.intellij.dupLocator.resultUI.FileBasedCodeFragmentType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.testFramework.LightVirtualFile;
import example.HostExample;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;

class JSDuplicatesProfileTest {
  @Test
  void theProfilePresentsItsDuplicatesGroupedByFile() throws Exception {
    HostExample host = HostExample.loaded();
    DuplicatesProfile profile = DuplicatesProfile.EP_NAME.findExtensionOrFail(JSDuplicatesProfile.class);
    DuplicatesPresentation presentation = profile.getPresentation();
    assertSame(profile, presentation.getProfile());
    CodeNode node = new CodeNode() {
      @Override
      public VirtualFile getVirtualFile() {
        return new LightVirtualFile("a.js");
      }

      @Override
      public Project getProject() {
        return host.getProject();
      }
    };
    assertInstanceOf(FileBasedCodeFragmentType.class, presentation.getType(node));
  }
}
