// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package org.jetbrains.jps.model.fileTypes;

import com.intellij.openapi.fileTypes.ExactFileNameMatcher;
import com.intellij.openapi.fileTypes.ExtensionFileNameMatcher;
import com.intellij.openapi.fileTypes.FileNameMatcher;
import java.util.regex.Pattern;
import org.jetbrains.annotations.NotNull;

/**
 * Makes file name matchers from patterns such as {@code *.js}, {@code *.js.flow} or {@code package.json}.
 */
public class FileNameMatcherFactory {
  private static final FileNameMatcherFactory ourInstance = new FileNameMatcherFactory();

  @NotNull
  public static FileNameMatcherFactory getInstance() {
    return ourInstance;
  }

  @NotNull
  public FileNameMatcher createMatcher(@NotNull String pattern) {
    if (pattern.startsWith("*.") && pattern.indexOf('*', 1) < 0 && pattern.indexOf('?') < 0) {
      return new ExtensionFileNameMatcher(pattern.substring(2));
    }
    if (pattern.indexOf('*') < 0 && pattern.indexOf('?') < 0) {
      return new ExactFileNameMatcher(pattern);
    }
    Pattern regexp = Pattern.compile(pattern.replace(".", "\\.").replace("?", ".").replace("*", ".*"));
    return new FileNameMatcher() {
      @Override
      public boolean acceptsCharSequence(@NotNull CharSequence fileName) {
        return regexp.matcher(fileName).matches();
      }

      @NotNull
      @Override
      public String getPresentableString() {
        return pattern;
      }
    };
  }
}
