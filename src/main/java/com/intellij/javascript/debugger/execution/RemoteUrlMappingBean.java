package com.intellij.javascript.debugger.execution;

import com.intellij.openapi.util.text.StringUtil;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A local file or directory and the URL it is served at, so that the debugger finds the local file of a script of a
 * remote page: "/home/me/app/src" and "http://server/app" map "http://server/app/main.js" to
 * "/home/me/app/src/main.js".
 */
public class RemoteUrlMappingBean {
  private String myLocalFilePath;
  private String myRemoteUrl;

  /**
   * For reading from the stored settings.
   */
  public RemoteUrlMappingBean() {
    // Empty strings, not null, so the getters never return null.
    this("", "");
  }

  public RemoteUrlMappingBean(@NotNull String localFilePath, @NotNull String remoteUrl) {
    myLocalFilePath = localFilePath;
    myRemoteUrl = remoteUrl;
  }

  @NotNull
  public String getLocalFilePath() {
    return myLocalFilePath;
  }

  public void setLocalFilePath(@Nullable String localFilePath) {
    // Null becomes an empty string, keeping the getter non-null.
    myLocalFilePath = StringUtil.notNullize(localFilePath);
  }

  @NotNull
  public String getRemoteUrl() {
    return myRemoteUrl;
  }

  public void setRemoteUrl(@Nullable String remoteUrl) {
    myRemoteUrl = StringUtil.notNullize(remoteUrl);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    RemoteUrlMappingBean bean = (RemoteUrlMappingBean)o;
    // Equal when both path and URL are equal; hashCode uses the same two fields, so sets and list
    // comparisons agree.
    return myLocalFilePath.equals(bean.myLocalFilePath) && myRemoteUrl.equals(bean.myRemoteUrl);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myLocalFilePath, myRemoteUrl);
  }

  @Override
  public String toString() {
    return myLocalFilePath + " -> " + myRemoteUrl;
  }
}
