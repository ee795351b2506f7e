package com.intellij.javascript.debugger.execution;

import com.intellij.execution.Executor;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.LocatableConfigurationBase;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.configurations.RuntimeConfigurationError;
import com.intellij.execution.configurations.RuntimeConfigurationException;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.InvalidDataException;
import com.intellij.openapi.util.WriteExternalException;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.PathUtil;
import com.intellij.util.Url;
import com.intellij.util.Urls;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A run configuration that opens the page of a URL in a browser and debugs its JavaScript: the URL, the browser (or
 * debug engine) to use, and the local files of the scripts of a remote page.
 */
public class JavaScriptDebugConfiguration extends LocatableConfigurationBase {
  /**
   * Names of the stored XML attributes and tag; renaming one makes stored configurations lose that
   * value.
   */
  private static final String URI_ATTRIBUTE = "uri";
  private static final String ENGINE_ATTRIBUTE = "engineId";
  private static final String MAPPING_TAG = "mapping";
  private static final String MAPPING_URL_ATTRIBUTE = "url";
  private static final String MAPPING_LOCAL_FILE_ATTRIBUTE = "local-file";

  @Nullable private String myUri;
  @Nullable private String myEngineId;
  @NotNull private List<RemoteUrlMappingBean> myMappings = new ArrayList<>();

  public JavaScriptDebugConfiguration(@NotNull Project project, @NotNull ConfigurationFactory factory, @NotNull String name) {
    super(project, factory, name);
  }

  @Nullable
  public String getUri() {
    return myUri;
  }

  public void setUri(@Nullable String uri) {
    // Blank text is stored as null, so checkConfiguration and writeExternal treat it as unset.
    myUri = StringUtil.nullize(uri, true);
  }

  /**
   * The id of the browser (or the name of the debug engine) to debug in; null for the default one.
   */
  @Nullable
  public String getEngineId() {
    return myEngineId;
  }

  public void setEngineId(@Nullable String engineId) {
    myEngineId = StringUtil.nullize(engineId, true);
  }

  /**
   * The local files of the URLs the scripts of the page come from; the list may be changed.
   */
  @NotNull
  public List<RemoteUrlMappingBean> getMappings() {
    // The live list is returned: the settings editor applies its mappings into it.
    return myMappings;
  }

  public void setMappings(@NotNull List<RemoteUrlMappingBean> mappings) {
    // A copy, so later changes to the caller's list don't reach this configuration.
    myMappings = new ArrayList<>(mappings);
  }

  @NotNull
  @Override
  public SettingsEditor<? extends RunConfiguration> getConfigurationEditor() {
    return new JavaScriptDebugSettingsEditor(getProject());
  }

  @Override
  public void checkConfiguration() throws RuntimeConfigurationException {
    if (myUri == null) {
      throw new RuntimeConfigurationError("URL is not specified");
    }
    // A URL that doesn't parse is rejected here rather than when the run starts.
    if (Urls.parse(myUri, false) == null) {
      throw new RuntimeConfigurationError("Incorrect URL");
    }
  }

  /**
   * The runner opens the browser and starts the debug session itself, so the state has nothing to execute.
   */
  @Nullable
  @Override
  public RunProfileState getState(@NotNull Executor executor, @NotNull ExecutionEnvironment environment) {
    return (stateExecutor, runner) -> null;
  }

  /**
   * Named after the page of the URL, e.g. "index.html" for "http://localhost:63342/app/index.html".
   */
  @Nullable
  @Override
  public String suggestedName() {
    if (myUri == null) {
      return null;
    }
    Url url = Urls.parse(myUri, false);
    // A URL that doesn't parse is used whole as the path.
    String path = url == null ? myUri : url.getPath();
    String name = PathUtil.getFileName(StringUtil.trimEnd(path, "/"));
    return StringUtil.isEmpty(name) ? myUri : name;
  }

  @Override
  public void readExternal(@NotNull Element element) throws InvalidDataException {
    super.readExternal(element);
    setUri(element.getAttributeValue(URI_ATTRIBUTE));
    setEngineId(element.getAttributeValue(ENGINE_ATTRIBUTE));
    // A mapping missing either attribute, or with an empty one, is dropped; the read list then
    // replaces the current one whole.
    List<RemoteUrlMappingBean> mappings = new ArrayList<>();
    for (Object child : element.getChildren(MAPPING_TAG)) {
      Element mappingElement = (Element)child;
      String url = mappingElement.getAttributeValue(MAPPING_URL_ATTRIBUTE);
      String localFile = mappingElement.getAttributeValue(MAPPING_LOCAL_FILE_ATTRIBUTE);
      if (!StringUtil.isEmpty(url) && !StringUtil.isEmpty(localFile)) {
        mappings.add(new RemoteUrlMappingBean(localFile, url));
      }
    }
    myMappings = mappings;
  }

  @Override
  public void writeExternal(@NotNull Element element) throws WriteExternalException {
    super.writeExternal(element);
    // Unset values are left out rather than written as empty attributes.
    if (myUri != null) {
      element.setAttribute(URI_ATTRIBUTE, myUri);
    }
    if (myEngineId != null) {
      element.setAttribute(ENGINE_ATTRIBUTE, myEngineId);
    }
    for (RemoteUrlMappingBean mapping : myMappings) {
      Element mappingElement = new Element(MAPPING_TAG);
      mappingElement.setAttribute(MAPPING_URL_ATTRIBUTE, mapping.getRemoteUrl());
      mappingElement.setAttribute(MAPPING_LOCAL_FILE_ATTRIBUTE, mapping.getLocalFilePath());
      element.addContent(mappingElement);
    }
  }

  @Override
  public JavaScriptDebugConfiguration clone() {
    JavaScriptDebugConfiguration clone = (JavaScriptDebugConfiguration)super.clone();
    // super.clone() copies the list reference; a new list of new beans keeps the clone's mappings
    // apart from this configuration's.
    clone.myMappings = new ArrayList<>();
    for (RemoteUrlMappingBean mapping : myMappings) {
      clone.myMappings.add(new RemoteUrlMappingBean(mapping.getLocalFilePath(), mapping.getRemoteUrl()));
    }
    return clone;
  }
}
