/*
 * Watches project package.json files and shows a sticky balloon offering to install or update
 * dependencies when the installed packages do not match what the file declares. Changes arrive
 * from onPackageJsonUpdated, the external-update listener and editor open/close events; each adds
 * files to myScheduledPackageJsonFiles and restarts a pooled-thread Alarm, so a burst of changes
 * collapses into one processPackageJsonFiles run. That run filters files under a read action,
 * verifies dependencies outside it, hides balloons for files that match and shows balloons for the
 * rest on the EDT. Files the user dismisses are kept as sorted paths in the workspace file and
 * skipped from then on. Editor events are only followed after onProjectOpened has run.
 */
package com.intellij.javascript.nodejs.packageJson;

import com.google.common.collect.ImmutableList;
import com.intellij.javascript.nodejs.NodeModuleSearchUtil;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterManager;
import com.intellij.lang.javascript.buildTools.base.JsbtUtil;
import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil;
import com.intellij.lang.javascript.modules.NodeModuleUtil;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationDisplayType;
import com.intellij.notification.NotificationGroup;
import com.intellij.notification.NotificationListener;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.FileEditorManagerListener;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleType;
import com.intellij.openapi.module.ModuleTypeWithWebFeatures;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.ui.popup.Balloon;
import com.intellij.openapi.ui.popup.JBPopupAdapter;
import com.intellij.openapi.ui.popup.LightweightWindowEvent;
import com.intellij.openapi.util.JDOMExternalizerUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.ColorUtil;
import com.intellij.util.Alarm;
import com.intellij.util.PsiErrorElementUtil;
import com.intellij.util.ThreeState;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.ui.JBUI;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Collectors;

import javax.swing.event.HyperlinkEvent;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The dismissed-file set is the only persisted state; getState and loadState turn it into path
 * strings and back.
 */
@State(name = "PackageJsonUpdateNotifier", storages = @Storage("$WORKSPACE_FILE$"))
public class PackageJsonUpdateNotifier implements PersistentStateComponent<Element> {
  private static final Logger LOG = Logger.getInstance(PackageJsonUpdateNotifier.class);

  /**
   * Sticky balloons stay on screen until the user closes them or the code expires them.
   */
  private static final NotificationGroup NOTIFICATION_GROUP =
    new NotificationGroup("Dependencies from package.json", NotificationDisplayType.STICKY_BALLOON, false, null);

  /**
   * Used as the link href in every balloon; MyNotificationListener does not read the href and
   * opens its own file whenever any link is activated.
   */
  private static final String PACKAGE_JSON_HREF = "package.json";
  private static final String DISMISSED = "dismissed";
  /**
   * Debounce window: processing starts this long after the last change in a burst.
   */
  private static final long MERGING_DELAY_MILLIS = 1000;

  // persistent state
  private final Set<VirtualFile> myDismissedFiles = Collections.synchronizedSet(new HashSet<>());

  private final Project myProject;
  private final ProjectFileIndex myFileIndex;
  private final PackageJsonNotifierConfiguration myNotifierConfiguration;
  private final NodeJsInterpreterManager myInterpreterManager;

  /**
   * Concurrent set, since the editor listener writes it on the EDT while processing reads it on
   * the alarm's pooled thread.
   */
  private final Set<VirtualFile> myOpenedPackageJsonFiles = Collections.newSetFromMap(new ConcurrentHashMap<>());
  /**
   * Weak values let an unreferenced notification drop out on its own; register also removes an
   * entry when its balloon closes.
   */
  private final Map<VirtualFile, Notification> myShownNotifications = ContainerUtil.createWeakValueMap();
  private final Alarm mySchedulingAlarm;
  /**
   * Collects files between alarm runs; callers add to it and the alarm task drains it, so it must
   * tolerate concurrent access.
   */
  private final BlockingQueue<VirtualFile> myScheduledPackageJsonFiles = new LinkedBlockingQueue<>();

  public PackageJsonUpdateNotifier(@NotNull Project project,
                                   @NotNull ProjectFileIndex fileIndex,
                                   @NotNull NodeJsInterpreterManager interpreterManager,
                                   @NotNull PackageJsonNotifierConfiguration notifierConfiguration,
                                   @NotNull PackageJsonDependenciesExternalUpdateManager externalUpdateManager) {
    myProject = project;
    myFileIndex = fileIndex;
    myInterpreterManager = interpreterManager;
    myNotifierConfiguration = notifierConfiguration;
    // Bound to the project, so pending requests are dropped when it is disposed; the pooled thread
    // keeps verification off the EDT.
    mySchedulingAlarm = new Alarm(Alarm.ThreadToUse.POOLED_THREAD, myProject);

    // Both the start and the end trigger a re-check: one started during the update hides the
    // balloon, and one after it re-verifies the new node_modules.
    externalUpdateManager.addListener(new PackageJsonDependenciesExternalUpdateListener() {
      @Override
      public void externalUpdateStarted(@Nullable VirtualFile packageJson) {
        if (packageJson != null) {
          scheduleProcessing(packageJson);
        }
      }

      @Override
      public void externalUpdateFinished(@Nullable VirtualFile packageJson) {
        if (packageJson != null) {
          scheduleProcessing(packageJson);
        }
      }
    });
  }

  /**
   * Schedules a re-check of the project package.json the {@code packageJson} belongs to: the file itself if it is in the project
   * content, otherwise the project package.json owning its enclosing node_modules folder.
   * @param packageJson changed package.json file.
   */
  public void onPackageJsonUpdated(@NotNull VirtualFile packageJson) {
    // A changed node_modules/x/package.json outside project content maps to the content
    // package.json next to that node_modules, so installing a package re-checks its owning
    // project.
    VirtualFile projectPackageJson = findProjectPackageJson(packageJson);
    if (projectPackageJson != null) {
      scheduleProcessing(projectPackageJson);
    }
  }

  private void scheduleProcessing(@NotNull VirtualFile packageJson) {
    scheduleProcessing(Collections.singleton(packageJson), MERGING_DELAY_MILLIS);
  }

  @Nullable
  private VirtualFile findProjectPackageJson(@NotNull VirtualFile packageJson) {
    if (myProject.isDisposed()) return null;
    if (myFileIndex.isInContent(packageJson)) {
      return packageJson;
    }
    // Used only when the file is not itself in content; the result must also be in content, or
    // null is returned.
    VirtualFile nodeModulesDir = NodeModuleSearchUtil.findAncestorNodeModulesDir(packageJson);
    if (nodeModulesDir != null) {
      VirtualFile projectPackageJson = NodeModuleUtil.findPackageJsonByNodeModules(nodeModulesDir);
      if (projectPackageJson != null && myFileIndex.isInContent(projectPackageJson)) {
        return projectPackageJson;
      }
    }
    return null;
  }

  private void scheduleProcessing(@NotNull Collection<VirtualFile> packageJsonFiles, long delayMillis) {
    // Nothing is ever scheduled in unit test mode.
    if (ApplicationManager.getApplication().isUnitTestMode()) return;
    ReadAction.run(() -> {
      if (!myProject.isDisposed()) {
        // Cancelling and re-adding restarts the delay on each call; files queued by cancelled
        // requests stay in the queue and are drained by the surviving request.
        mySchedulingAlarm.cancelAllRequests();
        myScheduledPackageJsonFiles.addAll(packageJsonFiles);
        mySchedulingAlarm.addRequest(() -> {
          // Draining into a set removes duplicates, e.g. the same file queued by three events is
          // processed once.
          Set<VirtualFile> copy = new HashSet<>(myScheduledPackageJsonFiles.size());
          myScheduledPackageJsonFiles.drainTo(copy);
          processPackageJsonFiles(copy);
        }, delayMillis);
      }
    });
  }

  @NotNull
  public static PackageJsonUpdateNotifier getInstance(@NotNull Project project) {
    return ServiceManager.getService(project, PackageJsonUpdateNotifier.class);
  }

  public void onProjectOpened() {
    // init runs only if detection succeeds; on failure nothing is scheduled and no editor listener
    // is installed.
    myNotifierConfiguration.detectPackageJsonFiles()
      .onSuccess(packageJsonFiles -> init(ImmutableList.copyOf(packageJsonFiles)));
  }

  private void init(@NotNull List<VirtualFile> packageJsonFiles) {
    // Queries open editors on the EDT; the request is dropped if the project is disposed first.
    ApplicationManager.getApplication().invokeLater(() -> {
      List<VirtualFile> openedPackageJsonFiles = Arrays.stream(FileEditorManager.getInstance(myProject).getOpenFiles())
        .filter(PackageJsonUtil::isPackageJsonFile)
        .collect(Collectors.toList());

      // Detected and already-open files are checked after a shorter 300 ms delay than normal
      // change events.
      scheduleProcessing(ContainerUtil.union(packageJsonFiles, openedPackageJsonFiles), 300);
      myOpenedPackageJsonFiles.addAll(openedPackageJsonFiles);
      // Connecting with the project as parent disconnects the listener when the project is
      // disposed.
      myProject.getMessageBus().connect(myProject).subscribe(FileEditorManagerListener.FILE_EDITOR_MANAGER, new FileEditorManagerListener() {
        @Override
        public void fileOpened(@NotNull FileEditorManager source, @NotNull VirtualFile file) {
          if (PackageJsonUtil.isPackageJsonFile(file)) {
            myOpenedPackageJsonFiles.add(file);
            scheduleProcessing(file);
          }
        }

        @Override
        public void fileClosed(@NotNull FileEditorManager source, @NotNull VirtualFile file) {
          myOpenedPackageJsonFiles.remove(file);
          // Essential files keep their balloon after their editor closes; others have it hidden.
          if (PackageJsonUtil.isPackageJsonFile(file) && !myNotifierConfiguration.isEssential(file)) {
            hideNotificationLater(file);
          }
        }
      });
    }, myProject.getDisposed());
  }

  /**
   * Runs on the alarm's pooled thread with the drained, de-duplicated set of files.
   */
  private void processPackageJsonFiles(@NotNull Set<VirtualFile> packageJsonFiles) {
    LOG.info("processPackageJsonFiles " + packageJsonFiles);
    final List<VirtualFile> matchDepsPackageJsons = new ArrayList<>();
    ReadAction.run(() -> {
      // Without a Node interpreter nothing is shown or hidden for any file in this batch.
      if (myProject.isDisposed() || !myInterpreterManager.isInterpreterAvailable()) {
        return;
      }
      // Read once for the whole batch; while an external update runs, every file that reaches that
      // check gets its balloon hidden.
      boolean externalUpdateRunning = PackageJsonDependenciesExternalUpdateManager.getInstance(myProject)
        .isExternalUpdateRunning();
      for (VirtualFile file: packageJsonFiles) {
        if (!myNotifierConfiguration.isNpmPackageJson(file)) {
          continue;
        }
        // isPackageJsonNotificationEnabled returns NO or null, so only NO is tested.
        ThreeState enabled = isPackageJsonNotificationEnabled(file);
        if (enabled == ThreeState.NO) {
          continue;
        }

        // A missing node_modules means dependencies were never installed; such a file is still
        // handled if essential or open in an editor.
        VirtualFile nodeModulesDir = NodeModuleUtil.findNodeModulesByPackageJson(file);
        if (nodeModulesDir == null && !myNotifierConfiguration.isEssential(file) && !myOpenedPackageJsonFiles.contains(file)) {
          // do not show "Get dependencies" notification for closed file if dependencies are not installed
          continue;
        }
        // Files with parse errors are skipped, since their dependency list may be incomplete.
        if (PsiErrorElementUtil.hasErrors(myProject, file)) {
          continue;
        }

        PackageJsonDependencies deps = PackageJsonDependencies.getOrCreate(myProject, file);
        if (deps == null || deps.isEmpty()) {
          // has no dependencies worth notifying the user about
          continue;
        }

        if (externalUpdateRunning) {
          hideNotificationLater(file);
          continue;
        }

        // A file skipped here has its balloon hidden rather than shown, so a running install does
        // not trigger a new prompt.
        if (isNodeModulesUpdatingExternally(file)) {
          hideNotificationLater(file);
          continue;
        }
        matchDepsPackageJsons.add(file);
      }
    });

    // Verification happens outside the read action; only the filtered list crosses over.
    List<VirtualFile> toShow = new ArrayList<>();
    for (VirtualFile packageJson: matchDepsPackageJsons) {
      // true means installed packages satisfy package.json, so any balloon for that file is
      // expired.
      boolean depsMatched = new PackageJsonDependenciesVerifier(myProject, packageJson).verify();
      if (depsMatched) {
        hideNotificationLater(packageJson);
      } else {
        toShow.add(packageJson);
      }
    }
    showNotification(toShow);
  }

  @Nullable
  private ThreeState isPackageJsonNotificationEnabled(@NotNull VirtualFile packageJson) {
    // Dismissed files are rejected before the module checks run.
    if (myDismissedFiles.contains(packageJson)) {
      return ThreeState.NO;
    }
    if (!isNodeJsPackageJson(packageJson)) {
      return ThreeState.NO;
    }
    return null;
  }

  /**
   * Reports an update in progress when node_modules/.staging exists next to the file; with no
   * parent directory it also answers true, so the file is skipped.
   */
  private static boolean isNodeModulesUpdatingExternally(@NotNull VirtualFile packageJson) {
    File parent = VfsUtilCore.virtualToIoFile(packageJson).getParentFile();
    if (parent == null) {
      return true;
    }
    return new File(parent, "node_modules" + File.separator + ".staging").isDirectory();
   }

  private void showNotification(@NotNull List<VirtualFile> packageJsonFiles) {
    if (packageJsonFiles.isEmpty()) {
      return;
    }

    // Notifications are created and shown on the EDT, and skipped if the project is disposed by
    // then.
    ApplicationManager.getApplication().invokeLater(() -> {
      VirtualFile packageJson = Objects.requireNonNull(ContainerUtil.getFirstItem(packageJsonFiles));
      // Several files share one balloon linking to the first, e.g. three files give "and 2
      // others"; that balloon is not registered, so hideNotificationLater and
      // isNotificationShownFor never see it.
      if (packageJsonFiles.size() > 1) {
        Notification notification = NOTIFICATION_GROUP.createNotification(
          "Install Dependencies",
          "From " +
          createLink(PACKAGE_JSON_HREF, JsbtUtil.getRelativePath(myProject, packageJson, false)) +
          " and " +
          (packageJsonFiles.size() - 1) +
          " others",
          NotificationType.INFORMATION,
          new MyNotificationListener(packageJson)
        );
        notification.addAction(new PackageJsonSeveralFilesAction(myProject, packageJsonFiles, notification));
        notification.addAction(new PackageJsonDismissAction(packageJsonFiles, notification));
        notification.notify(myProject);
      }
      else {
        // Avoids stacking a second balloon for a file whose balloon is still visible.
        if (isNotificationShownFor(packageJson)) return;
        VirtualFile nodeModulesDir = NodeModuleUtil.findNodeModulesByPackageJson(packageJson);
        String packageJsonPath = JsbtUtil.getRelativePath(myProject, packageJson, false);
        // No node_modules yields an "Install" title and an existing one yields "Update"; both
        // offer the same get-dependencies action.
        if (nodeModulesDir == null) {
          Notification notification = NOTIFICATION_GROUP.createNotification(
            "Install Dependencies",
            "From " + createLink(PACKAGE_JSON_HREF, packageJsonPath),
            NotificationType.INFORMATION,
            new MyNotificationListener(packageJson)
          );
          notification.addAction(new PackageJsonGetDependenciesAction(myProject, packageJson, notification));
          notification.addAction(new PackageJsonDismissAction(packageJsonFiles, notification));
          notification.notify(myProject);
          // Registered after notify, since the balloon is only available once it is shown.
          register(packageJson, notification);
        }
        else {
          Notification notification = NOTIFICATION_GROUP.createNotification(
            "Update Dependencies",
            "From " + createLink(PACKAGE_JSON_HREF, packageJsonPath),
            NotificationType.INFORMATION,
            new MyNotificationListener(packageJson)
          );
          notification.addAction(new PackageJsonGetDependenciesAction(myProject, packageJson, notification));
          notification.addAction(new PackageJsonDismissAction(packageJsonFiles, notification));
          notification.notify(myProject);
          register(packageJson, notification);
        }
      }
    }, myProject.getDisposed());
  }

  private boolean isNotificationShownFor(@NotNull VirtualFile packageJson) {
    // Counts as shown only while the balloon exists and is not disposed; an entry with a closed
    // balloon reads as not shown.
    Notification notification = myShownNotifications.get(packageJson);
    if (notification != null) {
      Balloon balloon = notification.getBalloon();
      return balloon != null && !balloon.isDisposed();
    }
    return false;
  }

  private void hideNotificationLater(@NotNull VirtualFile packageJson) {
    // Expiring runs on the EDT, so this can be called from the pooled processing thread.
    ApplicationManager.getApplication().invokeLater(() -> {
      Notification notification = myShownNotifications.get(packageJson);
      if (notification != null) {
        if (!notification.isExpired()) {
          notification.expire();
        }
      }
    }, myProject.getDisposed());
  }

  private void register(@NotNull final VirtualFile packageJson, @NotNull Notification notification) {
    // Without a balloon the notification is not tracked, so later hides and duplicate checks
    // ignore it.
    final Balloon balloon = notification.getBalloon();
    if (balloon != null) {
      myShownNotifications.put(packageJson, notification);
      // Removing on close keeps the map limited to balloons still on screen.
      balloon.addListener(new JBPopupAdapter() {
        @Override
        public void onClosed(@NotNull LightweightWindowEvent event) {
          myShownNotifications.remove(packageJson);
        }
      });
    }
  }

  @NotNull
  private static String createLink(@NotNull String href, @NotNull String linkText) {
    // The link takes the theme's link colour as a hex value; href and text are both XML-escaped
    // before going into the HTML.
    String styleValue = "color:#" + ColorUtil.toHex(JBUI.CurrentTheme.Link.linkColor());
    return "<a href='" + StringUtil.escapeXmlEntities(href) + "'" + " style='" + styleValue + "'>"
           + StringUtil.escapeXmlEntities(linkText) + "</a>";
  }

  private boolean isNodeJsPackageJson(@NotNull VirtualFile packageJson) {
    Module module = myFileIndex.getModuleForFile(packageJson, true);
    if (module == null || module.isDisposed()) {
      return false;
    }
    final ModuleType moduleType = ModuleType.get(module);
    // Modules whose type supports web features but has them turned off are excluded.
    if (moduleType instanceof ModuleTypeWithWebFeatures && !((ModuleTypeWithWebFeatures)moduleType).hasWebFeatures(module)) {
      return false;
    }
    VirtualFile contentRoot = myFileIndex.getContentRootForFile(packageJson, true);
    // Files sitting below a node_modules folder within their content root are dependencies, not
    // project manifests, and are excluded.
    return contentRoot != null && !NodeModuleUtil.hasNodeModulesDirInPath(packageJson, contentRoot);
  }

  @Nullable
  @Override
  public Element getState() {
    Element root = new Element("root");

    List<String> paths = new ArrayList<>();
    for (VirtualFile file: myDismissedFiles) {
      // Paths of deleted files are dropped; sorting keeps the saved order stable across saves.
      if (file.isValid()) {
        paths.add(file.getPath());
      }
    }
    Collections.sort(paths);
    JDOMExternalizerUtil.addChildrenWithValueAttribute(root, DISMISSED, paths);
    return root;
  }

  @Override
  public void loadState(@NotNull Element state) {
    //noinspection deprecation
    List<String> paths = JDOMExternalizerUtil.getChildrenValueAttributes(state, DISMISSED);
    // Copied into a new list before iterating.
    paths = new ArrayList<>(paths);
    List<VirtualFile> dismissedFiles = new ArrayList<>();
    for (String path: paths) {
      // Paths that no longer resolve or no longer name a package.json are dropped on load.
      VirtualFile file = LocalFileSystem.getInstance().findFileByPath(path);
      if (file != null && file.isValid() && PackageJsonUtil.isPackageJsonFile(file)) {
        dismissedFiles.add(file);
      }
    }
    // Replaces rather than merges, so the set mirrors the stored state exactly.
    myDismissedFiles.clear();
    myDismissedFiles.addAll(dismissedFiles);
  }

  /**
   * Adds every file covered by its balloon to the dismissed set, so a combined balloon dismisses
   * all of them at once.
   */
  private class PackageJsonDismissAction extends DumbAwareAction {

    private final Collection<? extends VirtualFile> myPackageJsonFiles;
    private final Notification myNotification;

    PackageJsonDismissAction(@NotNull Collection<? extends VirtualFile> packageJsonFiles, @NotNull Notification notification) {
      super("Don't ask again");
      myPackageJsonFiles = packageJsonFiles;
      myNotification = notification;
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
      execute();
    }

    private void execute() {
      // Expires first, then records the files; the set is persisted on the next getState.
      myNotification.expire();
      myDismissedFiles.addAll(myPackageJsonFiles);
    }
  }

  /**
   * Opens the package.json this listener was created for when a balloon link is clicked.
   */
  private class MyNotificationListener implements NotificationListener {

    private final VirtualFile myPackageJson;

    MyNotificationListener(@NotNull VirtualFile packageJson) {
      myPackageJson = packageJson;
    }

    @Override
    public void hyperlinkUpdate(@NotNull Notification notification, @NotNull HyperlinkEvent event) {
      // Only clicks count; hover enter and exit events are ignored.
      if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
        FileEditorManager fileManager = FileEditorManager.getInstance(myProject);
        // A file deleted since the balloon appeared is not opened.
        if (fileManager != null && myPackageJson.isValid()) {
          fileManager.openFile(myPackageJson, true);
        }
      }
    }
  }
}
