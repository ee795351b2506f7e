/*
 * Checks the Node.js core-module catalog in three ways: name lookups, including the subpath
 * fs/promises, and the rule that a new package can't take a core module's name; the split between
 * public modules and indexed modules, with the public replacement for a private one; and the set
 * of bundled global stub files. The first and third tests call HostExample.loaded() before
 * anything else, while the second reads NodeCoreModulesCatalog.INSTANCE without it.
 */
package com.intellij.javascript.nodejs.library.core;

import com.intellij.javascript.nodejs.packages.NodePackageUtil;
import com.intellij.openapi.vfs.VirtualFile;
import example.HostExample;
import org.junit.jupiter.api.Test;

import java.util.Set;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

class NodeCoreModulesCatalogTest {

  @Test
  void coreModuleNamesComeFromTheBundledCatalog() throws Exception {
    HostExample.loaded();
    assertTrue(NodeCoreLibraryManager.isCoreModuleName("fs"));
    assertTrue(NodeCoreLibraryManager.isCoreModuleName("path"));
    assertTrue(NodeCoreLibraryManager.isCoreModuleName("fs/promises"));
    // lodash is a registry package, not a core module, so the lookup must say no.
    assertFalse(NodeCoreLibraryManager.isCoreModuleName("lodash"));
    // a new package may not take a core module's name
    assertEquals("path is a core module name", NodePackageUtil.validateNpmPackageName("Path"));
    // A name that breaks no rule gives null, which means there is no error message.
    assertNull(NodePackageUtil.validateNpmPackageName("left-pad"));
  }

  @Test
  void excludedAndPrivateModulesAndReplacements() {
    NodeCoreModulesCatalog catalog = NodeCoreModulesCatalog.INSTANCE;
    // public but not indexed
    assertTrue(catalog.isPublicCoreModule("sys"));
    assertFalse(catalog.isIncludedCoreModule("sys"));
    // not public, still indexed
    assertFalse(catalog.isPublicCoreModule("_stream_readable"));
    assertTrue(catalog.isIncludedCoreModule("_stream_readable"));
    assertTrue(catalog.isIncludedCoreModule("http"));
    // The private stream module maps to its public counterpart stream, while a public module such
    // as fs has no replacement and gives null.
    assertEquals("stream", catalog.getPublicReplacementName("_stream_readable"));
    assertNull(catalog.getPublicReplacementName("fs"));
  }

  @Test
  void globalStubFilesAreBundled() throws Exception {
    HostExample.loaded();
    Set<String> names = NodeCoreLibraryUtil.getNodeGlobalStubFiles().stream()
      .map(VirtualFile::getName).collect(Collectors.toSet());
    // The stubs are compared as a set of file names, so their order doesn't matter, but any extra
    // or missing stub fails the test.
    assertEquals(Set.of("node-globals-stub.js", "node-buffer-stub.js", "node-console-stub.js", "node-timers-stub.js"), names);
  }
}
