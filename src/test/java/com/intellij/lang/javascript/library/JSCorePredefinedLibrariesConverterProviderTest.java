/*
 * Writes a jsLibraryMappings.xml into a temporary settings folder, builds the converter from the
 * registered provider with a context that returns that folder, and checks the file afterwards. The
 * converter rewrites the file in place: isConversionNeeded is asserted first, then
 * postProcessingFinished performs the rewrite, and the file is read back from disk.
 */
package com.intellij.lang.javascript.library;

import com.intellij.conversion.ConverterProvider;
import com.intellij.conversion.ProjectConverter;
import com.intellij.openapi.extensions.ExtensionPointName;
import example.HostExample;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The converter that merges the old predefined libraries in a project's jsLibraryMappings.xml.
 */
class JSCorePredefinedLibrariesConverterProviderTest {
  @Test
  void anOldIncludedLibraryIsConvertedToItsMergedName(@TempDir Path settings) throws Exception {
    // The returned host is not used; the call is made before the extension point lookup below.
    HostExample.loaded();
    Path mappings = settings.resolve("jsLibraryMappings.xml");
    Files.writeString(mappings, """
      <?xml version="1.0" encoding="UTF-8"?>
      <project version="4">
        <component name="JavaScriptLibraryMappings">
          <includedPredefinedLibrary name="AJAX" />
        </component>
      </project>
      """);
    ConverterProvider provider = ExtensionPointName.<ConverterProvider>create("com.intellij.project.converterProvider")
      .findExtensionOrFail(JSCorePredefinedLibrariesConverterProvider.class);
    ProjectConverter converter = provider.createConverter(() -> settings.toFile());
    assertTrue(converter.isConversionNeeded());
    converter.postProcessingFinished();
    String converted = Files.readString(mappings);
    // After conversion the old AJAX entry is gone and the included library appears under the HTML
    // name.
    assertTrue(converted.contains("<includedPredefinedLibrary name=\"HTML\""), converted);
    assertFalse(converted.contains("AJAX"), converted);
  }
}
