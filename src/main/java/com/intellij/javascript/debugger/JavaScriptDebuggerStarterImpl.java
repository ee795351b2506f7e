package com.intellij.javascript.debugger;

import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.javascript.debugger.execution.BaseJavaScriptDebuggerStarter;
import com.intellij.javascript.debugger.execution.RemoteUrlMappingBean;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.Url;
import com.intellij.util.Urls;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Starts debugging the page a run configuration opens, with a JavaScript debug configuration kept in the project:
 * a page served from elsewhere than the IDE gets the directory of the project mapped to the root of its server.
 */
public class JavaScriptDebuggerStarterImpl extends BaseJavaScriptDebuggerStarter<RunConfiguration, Object> {
  @Nullable
  @Override
  protected List<RemoteUrlMappingBean> createMappings(@NotNull String url,
                                                      @NotNull RunConfiguration runConfiguration,
                                                      @NotNull Object userData,
                                                      @NotNull Project project) {
    // An unparsable URL gives null, and so no mappings.
    Url parsed = Urls.parse(url, false);
    if (parsed == null || parsed.isInLocalFileSystem() || JsFileUtil.isOnBuiltInWebServer(parsed)) {
      // the files of the page are found without mappings
      return null;
    }
    VirtualFile projectDir = ProjectUtil.guessProjectDir(project);
    // Without a scheme or an authority there is no server root to map the project to.
    if (projectDir == null || parsed.getScheme() == null || parsed.getAuthority() == null) {
      return null;
    }
    String serverRoot = parsed.getScheme() + "://" + parsed.getAuthority() + "/";
    return Collections.singletonList(new RemoteUrlMappingBean(projectDir.getPath(), serverRoot));
  }
}
