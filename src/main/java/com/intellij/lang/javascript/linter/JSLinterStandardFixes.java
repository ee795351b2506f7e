package com.intellij.lang.javascript.linter;

import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.lang.annotation.ProblemGroup;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.Function;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * The fixes offered for the problems of a linter: fixes of its own, a way to see the details of a failure, and
 * the editing of its config file and of its settings.
 */
public class JSLinterStandardFixes {
  /**
   * The setters change the object they are called on and return it, so this shared instance is to
   * be copied before it is changed.
   */
  public static final JSLinterStandardFixes DEFAULT = new JSLinterStandardFixes();

  private boolean myShowEditSettings = true;
  private boolean myEditConfig = true;
  @Nullable private IntentionAction myDetailsAction;
  @Nullable private JSLinterEditSettingsAction myEditSettingsAction;
  @Nullable private List<IntentionAction> myOtherFixes;

  @NotNull
  public JSLinterStandardFixes copy() {
    JSLinterStandardFixes copy = new JSLinterStandardFixes();
    copy.myShowEditSettings = myShowEditSettings;
    copy.myEditConfig = myEditConfig;
    copy.myDetailsAction = myDetailsAction;
    copy.myEditSettingsAction = myEditSettingsAction;
    // Actions are shared with the copy, but the list of other fixes is copied, so adding to one
    // list leaves the other as it was.
    copy.myOtherFixes = myOtherFixes != null ? new ArrayList<>(myOtherFixes) : null;
    return copy;
  }

  @NotNull
  public JSLinterStandardFixes setShowEditSettings(boolean showEditSettings) {
    myShowEditSettings = showEditSettings;
    return this;
  }

  @NotNull
  public JSLinterStandardFixes setEditConfig(boolean editConfig) {
    myEditConfig = editConfig;
    return this;
  }

  @NotNull
  public JSLinterStandardFixes setDetailsAction(@Nullable IntentionAction detailsAction) {
    myDetailsAction = detailsAction;
    return this;
  }

  @NotNull
  public JSLinterStandardFixes setEditSettingsAction(@Nullable JSLinterEditSettingsAction editSettingsAction) {
    myEditSettingsAction = editSettingsAction;
    return this;
  }

  @NotNull
  public JSLinterStandardFixes setOtherFixes(@Nullable List<IntentionAction> otherFixes) {
    // The given list is kept as is, not copied: later changes to it show up in every list built by
    // createList.
    myOtherFixes = otherFixes;
    return this;
  }

  @Nullable
  public List<IntentionAction> getOtherFixes() {
    return myOtherFixes;
  }

  /**
   * @return what groups the problems: the problems that break the same rule of the linter are one group
   */
  @Nullable
  public Function<JSLinterErrorBase, ProblemGroup> getProblemGroup() {
    // A problem is grouped by its code, which is also the group's name. An error that is not a
    // JSLinterError, or one without a code, gets no group (null).
    return error -> {
      String code = error instanceof JSLinterError ? ((JSLinterError)error).getCode() : null;
      return code == null ? null : () -> code;
    };
  }

  /**
   * @return the fixes of a problem: its own fixes and the standard ones
   */
  @NotNull
  public List<IntentionAction> createListForError(@Nullable VirtualFile configFile,
                                                  @NotNull UntypedJSLinterConfigurable configurable,
                                                  @NotNull JSLinterErrorBase error) {
    // The error does not change the list here. Overriding this method gives fixes that depend on
    // the error.
    return createList(configFile, configurable);
  }

  /**
   * @return the fixes of a problem of the whole file
   */
  @NotNull
  public List<IntentionAction> createList(@Nullable VirtualFile configFile, @NotNull UntypedJSLinterConfigurable configurable) {
    // A new list on every call. The order is fixed: own fixes, the details action, editing the
    // config file, then editing the settings.
    List<IntentionAction> result = new ArrayList<>();
    if (myOtherFixes != null) {
      result.addAll(myOtherFixes);
    }
    if (myDetailsAction != null) {
      result.add(myDetailsAction);
    }
    // The config file must still be valid; a deleted file cannot be opened for editing.
    if (myEditConfig && configFile != null && configFile.isValid()) {
      result.add(new JSLinterEditConfigFileAction(configFile));
    }
    if (myShowEditSettings) {
      // Without a given action, a new one is made for the configurable, with null as its second
      // argument.
      result.add(myEditSettingsAction != null ? myEditSettingsAction : new JSLinterEditSettingsAction(configurable, null));
    }
    return result;
  }
}
