// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.webcore;

import com.intellij.openapi.roots.libraries.LibraryProperties;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The properties of a scripting library entry: the URLs of its sources and compact files, its docs and framework.
 */
public class ScriptingLibraryProperties extends LibraryProperties<ScriptingLibraryProperties> {
  private List<String> mySourceFilesUrls = new ArrayList<>();
  private List<String> myCompactFilesUrls = new ArrayList<>();
  private List<String> myDocUrls = new ArrayList<>();
  private ScriptingFrameworkDescriptor myFrameworkDescriptor;

  public ScriptingLibraryProperties() {
  }

  @NotNull
  public Collection<String> getSourceFilesUrls() {
    return mySourceFilesUrls;
  }

  public void setSourceFilesUrls(@NotNull Collection<String> urls) {
    mySourceFilesUrls = new ArrayList<>(urls);
  }

  @NotNull
  public Collection<String> getCompactFilesUrls() {
    return myCompactFilesUrls;
  }

  public void setCompactFilesUrls(@NotNull Collection<String> urls) {
    myCompactFilesUrls = new ArrayList<>(urls);
  }

  @NotNull
  public Collection<String> getDocUrls() {
    return myDocUrls;
  }

  public void setDocUrls(@NotNull Collection<String> urls) {
    myDocUrls = new ArrayList<>(urls);
  }

  @Nullable
  public ScriptingFrameworkDescriptor getFrameworkDescriptor() {
    return myFrameworkDescriptor;
  }

  public void setFrameworkDescriptor(@Nullable ScriptingFrameworkDescriptor frameworkDescriptor) {
    myFrameworkDescriptor = frameworkDescriptor;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof ScriptingLibraryProperties)) return false;
    ScriptingLibraryProperties that = (ScriptingLibraryProperties)o;
    return mySourceFilesUrls.equals(that.mySourceFilesUrls) && myCompactFilesUrls.equals(that.myCompactFilesUrls) &&
           myDocUrls.equals(that.myDocUrls) && Objects.equals(myFrameworkDescriptor, that.myFrameworkDescriptor);
  }

  @Override
  public int hashCode() {
    return Objects.hash(mySourceFilesUrls, myCompactFilesUrls, myDocUrls, myFrameworkDescriptor);
  }
}
