/*
 * Describes a Node.js interpreter by a WSL distribution id and a Linux path to the node
 * executable. Version lookup and reference names go to WslNodeInterpreterManager. The distribution
 * is looked up there on first use and cached. Equality depends only on the id and the normalized
 * path.
 */
package com.intellij.javascript.nodejs.interpreter.wsl;

import com.intellij.execution.wsl.WSLDistribution;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.util.NullableConsumer;
import com.intellij.util.text.SemVer;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WslNodeInterpreter extends NodeJsInterpreter {
  private final String myWslDistributionId;
  private final String myWslInterpreterPath;
  private WSLDistribution myDistribution;

  public WslNodeInterpreter(@NotNull String wslDistributionId, @NotNull String wslInterpreterPath) {
    myWslDistributionId = wslDistributionId;
    myWslInterpreterPath = FileUtil.toSystemIndependentName(wslInterpreterPath);
  }

  @NotNull
  public String getWslDistributionId() {
    return myWslDistributionId;
  }

  @NotNull
  public String getWslInterpreterPath() {
    return myWslInterpreterPath;
  }

  @Nullable
  public WSLDistribution getDistribution() {
    WSLDistribution distribution = myDistribution;
    if (distribution == null) {
      // A null result is not cached, so the lookup is retried on every call until a distribution
      // is found.
      distribution = WslNodeInterpreterManager.getInstance().findDistribution(this);
      myDistribution = distribution;
    }
    return distribution;
  }

  @NotNull
  @Override
  public NodeJsInterpreterType<? extends NodeJsInterpreter> getType() {
    return WslNodeInterpreterType.getInstance();
  }

  @NotNull
  @Override
  public String getReferenceName() {
    return WslNodeInterpreterManager.getInstance().getReferenceName(this);
  }

  @NotNull
  @Override
  public String getPresentableName() {
    WSLDistribution distribution = getDistribution();
    // Falls back to the raw id when no distribution is found, e.g. "Ubuntu /usr/bin/node".
    String distName = distribution != null ? distribution.getPresentableName() : myWslDistributionId;
    return distName + " " + getWslInterpreterPath();
  }

  @Nullable
  @Override
  public Ref<SemVer> getCachedVersion() {
    return WslNodeInterpreterManager.getInstance().getCachedVersion(this);
  }

  @Override
  public void fetchVersion(@NotNull NullableConsumer<? super SemVer> consumer) {
    WslNodeInterpreterManager.getInstance().fetchVersion(this, consumer);
  }

  @Nullable
  @Override
  public String validate(@Nullable Project project) {
    // Null means valid; the only check is whether the distribution can be found.
    return getDistribution() != null ? null : "Cannot find WSL installation for " + getWslDistributionId();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    WslNodeInterpreter that = (WslNodeInterpreter)o;
    // The cached distribution is left out, so two instances compare equal whether or not either
    // has looked it up yet.
    return myWslDistributionId.equals(that.myWslDistributionId) &&
           myWslInterpreterPath.equals(that.myWslInterpreterPath);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myWslDistributionId, myWslInterpreterPath);
  }

  @Override
  public String toString() {
    return "wsl_id=" + myWslDistributionId + ", wsl_path=" + myWslInterpreterPath;
  }
}
