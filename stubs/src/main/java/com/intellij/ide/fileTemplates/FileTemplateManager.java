// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ide.fileTemplates;

import com.intellij.openapi.project.Project;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * The templates that the plug-ins ship: a code template "Name.ext" has the text of the resource
 * fileTemplates/code/Name.ext.ft, an internal template "Name" the extension and text of the resource
 * fileTemplates/internal/Name.ext.ft (in a folder of the class path); one that no plug-in ships is empty.
 */
public class FileTemplateManager {
  private static final FileTemplateManager ourInstance = new FileTemplateManager();

  @NotNull
  public static FileTemplateManager getInstance(@NotNull Project project) {
    // The project is ignored: one shared instance, unlike IntelliJ's manager for each project.
    return ourInstance;
  }

  @NotNull
  public FileTemplate getCodeTemplate(@NotNull @NonNls String templateName) {
    return new FileTemplate(templateName, "", resourceText("fileTemplates/code/" + templateName + ".ft"));
  }

  @NotNull
  public FileTemplate getInternalTemplate(@NotNull @NonNls String templateName) {
    for (String fileName : resourceNames("fileTemplates/internal")) {
      String extension = fileName.startsWith(templateName + ".") && fileName.endsWith(".ft")
                         ? fileName.substring(templateName.length() + 1, fileName.length() - 3) : null;
      if (extension != null && !extension.contains(".")) {
        return new FileTemplate(templateName, extension, resourceText("fileTemplates/internal/" + fileName));
      }
    }
    int dot = templateName.lastIndexOf('.');
    return new FileTemplate(templateName, dot < 0 ? "" : templateName.substring(dot + 1), "");
  }

  @NotNull
  public Properties getDefaultProperties() {
    // Empty here, whereas IntelliJ fills defaults such as USER, DATE and TIME.
    return new Properties();
  }

  @NotNull
  private static String[] resourceNames(@NotNull String folder) {
    URL url = FileTemplateManager.class.getClassLoader().getResource(folder);
    try {
      String[] names = url == null ? null : new File(url.toURI()).list();
      return names == null ? new String[0] : names;
    }
    catch (URISyntaxException e) {
      return new String[0];
    }
  }

  @NotNull
  private static String resourceText(@NotNull String path) {
    try (InputStream stream = FileTemplateManager.class.getClassLoader().getResourceAsStream(path)) {
      return stream == null ? "" : new String(stream.readAllBytes(), StandardCharsets.UTF_8);
    }
    catch (IOException e) {
      return "";
    }
  }
}
