package com.intellij.javascript.debugger;

import com.intellij.ide.browsers.BrowserFamily;
import com.intellij.ide.browsers.WebBrowser;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.pom.Navigatable;
import com.intellij.util.Url;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static org.jetbrains.builtInWebServer.BuiltInWebServerKt.compareAuthority;

/**
 * Helpers of the debugger about files, browsers and URLs.
 */
public final class JsFileUtil {
  private static final String WEBKIT = "webkit";
  private static final String[] HTML_EXTENSIONS = {"html", "htm", "xhtml"};

  private JsFileUtil() {
  }

  /**
   * A WebKit runtime (Safari, or a browser named as WebKit) is debugged over its own protocol, without the extension
   * of the IDE.
   */
  public static boolean isWebKitRuntime(@NotNull WebBrowser browser) {
    // A null name or path becomes empty, so it simply does not match. The match ignores case, so
    // "WebKit" counts too.
    return browser.getFamily() == BrowserFamily.SAFARI ||
           StringUtil.containsIgnoreCase(StringUtil.notNullize(browser.getName()), WEBKIT) ||
           StringUtil.containsIgnoreCase(StringUtil.notNullize(browser.getPath()), WEBKIT);
  }

  /**
   * Opens the file at its start; null for no file.
   */
  @Nullable
  public static Navigatable createNavigatable(@NotNull Project project, @Nullable VirtualFile file) {
    // An invalid (deleted) file can't be opened, so it is treated like no file.
    return file == null || !file.isValid() ? null : new OpenFileDescriptor(project, file);
  }

  /**
   * Whether the URL is one of the server built into the IDE (the loopback host at its port).
   */
  public static boolean isOnBuiltInWebServer(@NotNull Url url) {
    // A URL in the local file system has no authority to compare, so it is never on the built-in
    // server.
    return !url.isInLocalFileSystem() && compareAuthority(url.getAuthority());
  }

  /**
   * The files a browser page consists of that can be debugged: HTML pages and JavaScript (of any dialect).
   */
  public static boolean isHtmlOrJavaScript(@NotNull VirtualFile file) {
    FileType type = file.getFileType();
    // JavaScript files are recognized by file type, whatever their extension. HTML files are
    // recognized only by extension.
    if (DialectDetector.JAVASCRIPT_FILE_TYPES.contains(type)) {
      return true;
    }
    String extension = file.getExtension();
    for (String htmlExtension : HTML_EXTENSIONS) {
      // A file without an extension gives null here, which matches none of them.
      if (htmlExtension.equalsIgnoreCase(extension)) {
        return true;
      }
    }
    return false;
  }
}
