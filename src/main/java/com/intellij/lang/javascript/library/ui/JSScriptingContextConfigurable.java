/*
 * JavaScript libraries settings page: the shared scripting context configurable backed by a
 * JavaScript context provider, with a bundle-localized title and a help topic string that also
 * serves as its id.
 */
package com.intellij.lang.javascript.library.ui;

import com.intellij.lang.javascript.JSBundle;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.SearchableConfigurable;
import com.intellij.openapi.project.Project;
import com.intellij.webcore.libraries.LangScriptingContextConfigurable;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class JSScriptingContextConfigurable extends LangScriptingContextConfigurable
  implements SearchableConfigurable, Configurable.NoScroll {
  public JSScriptingContextConfigurable(Project project) {
    super(project, new JSScriptingContextProvider());
  }

  @Override
  @Nls
  public String getDisplayName() {
    return JSBundle.message("js.library.configurable.name");
  }

  @NotNull
  public String getHelpTopic() {
    return "JavaScript.Libraries";
  }

  @NotNull
  public String getId() {
    // The id equals the help topic "JavaScript.Libraries", so changing the help topic also changes
    // the configurable's id.
    return getHelpTopic();
  }
}
