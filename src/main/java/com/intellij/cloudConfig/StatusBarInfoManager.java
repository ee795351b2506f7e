/*
 * Shows the cloud-config status in each project's status bar and runs the connect, login,
 * disconnect, API-update and plugin-sync dialogs from it. The only input is CloudConfigManager's
 * StatusInfo. InfoComponent.update turns it into an icon, a tooltip and an optional action popup.
 * The widget click handler, the menu actions and the notifications all lead into the static dialog
 * helpers. Every Messages or TwoStepConfirmationDialog dialog here is wrapped in
 * offDialogsAsSheets/resetDialogsAsSheets, which share one saved registry value, so that pair must
 * stay around each such dialog. Results of connecting come back through Runnable callbacks that
 * show a tooltip over the widget.
 */
package com.intellij.cloudConfig;

import com.intellij.icons.AllIcons;
import com.intellij.ide.DataManager;
import com.intellij.ide.IdeTooltip;
import com.intellij.ide.IdeTooltipManager;
import com.intellij.ide.plugins.IdeaPluginDescriptor;
import com.intellij.ide.plugins.PluginManagerColumnInfo;
import com.intellij.ide.plugins.PluginTable;
import com.intellij.ide.plugins.PluginTableModel;
import com.intellij.ide.plugins.PluginsTableRenderer;
import com.intellij.idea.cloudConfig.CloudConfigClientUtil;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationAction;
import com.intellij.notification.NotificationDisplayType;
import com.intellij.notification.NotificationGroup;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.actionSystem.ToggleAction;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.startup.StartupActivity;
import com.intellij.openapi.ui.ComboBoxTableRenderer;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.ui.messages.TwoStepConfirmationDialog;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.ui.popup.JBPopupListener;
import com.intellij.openapi.ui.popup.LightweightWindowEvent;
import com.intellij.openapi.ui.popup.ListPopup;
import com.intellij.openapi.ui.popup.ListSeparator;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.EmptyRunnable;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.openapi.util.registry.RegistryValue;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.wm.StatusBar;
import com.intellij.openapi.wm.StatusBarWidget;
import com.intellij.openapi.wm.WindowManager;
import com.intellij.openapi.wm.impl.status.IdeStatusBarImpl;
import com.intellij.ui.ScrollPaneFactory;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.ui.components.panels.NonOpaquePanel;
import com.intellij.ui.components.panels.VerticalLayout;
import com.intellij.ui.scale.JBUIScale;
import com.intellij.util.Consumer;
import com.intellij.util.PairFunction;
import com.intellij.util.ui.ColumnInfo;
import com.intellij.util.ui.EmptyIcon;
import com.intellij.util.ui.UIUtil;

import icons.CloudConfigIcons;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StatusBarInfoManager {

  /**
   * Widget id shared by every lookup, add and remove on the status bar, and by getWidgetComponent
   * when a tooltip is anchored to the widget.
   */
  private static final String ID = "CloudConfig";
  /**
   * Instance whose update does nothing. Every other member is static, so holding this instance
   * never touches any status bar.
   */
  public static final StatusBarInfoManager EMPTY = new StatusBarInfoManager() {
    @Override
    public void update(boolean create) {
    }
  };

  /**
   * Sticky balloons that stay until dismissed. The third argument logs them to the event log by
   * default.
   */
  private static final NotificationGroup GROUP = new NotificationGroup(
    "JBA Cloud Config", NotificationDisplayType.STICKY_BALLOON, true
  );

  /**
   * Refreshes the widget in every open project. An existing InfoComponent re-reads the manager
   * state. A missing widget is added only when create is true. A slot held by some other widget
   * under the same id is left alone and only logged.
   */
  public void update(boolean create) {
    WindowManager windowManager = WindowManager.getInstance();
    // Projects whose frame has no status bar yet are skipped and logged, so a later call with
    // create=true is needed to add the widget there.
    for (Project project: ProjectManager.getInstance().getOpenProjects()) {
      StatusBar statusBar = windowManager.getStatusBar(project);
      if (statusBar == null) {
        CloudConfigManager.LOG.info("=== StatusBar.update no status bar for project: " + project + " ===");
        continue;
      }
      StatusBarWidget widget = statusBar.getWidget(ID);
      // The instanceof check also covers a null widget, which falls through to the create branch.
      if (widget instanceof InfoComponent) {
        ((InfoComponent)widget).update();
      }
      else if (create) {
        // Installing the widget calls InfoComponent.install, which stores the bar and runs update,
        // so the new widget shows the current state at once.
        statusBar.addWidget(new InfoComponent());
        CloudConfigManager.LOG.info("=== StatusBar.update create ===");
      }
      else {
        CloudConfigManager.LOG.info("=== StatusBar.update another widget: " + widget + " ===");
      }
    }
  }

  /**
   * Most actions below are shown only in this fully connected state.
   */
  private static boolean isConnected() {
    return CloudConfigManager.getInstance().getStatusInfo() == StatusInfo.JBA_CONNECTED;
  }

  /**
   * The offline notice is forced into a normal window on macOS, and the sheet setting is restored
   * right after the dialog closes.
   */
  private static void showOfflineMessage() {
    offDialogsAsSheets();
    Messages.showInfoMessage(CloudConfigBundle.message("offline.dialog.message"), CloudConfigBundle.message("offline.dialog.title"));
    resetDialogsAsSheets();
  }

  /**
   * Asks for confirmation before the manager updates its API. Cancel or closing the dialog leaves
   * everything as it was.
   */
  private static void showUpdateApiDialog() {
    offDialogsAsSheets();
    int exitCode = Messages.showOkCancelDialog(
      CloudConfigBundle.message("update.api.dialog.message"), CloudConfigBundle.message("dialog.title"),
      CloudConfigBundle.message("update.api.dialog.button"), Messages.CANCEL_BUTTON, Messages.getInformationIcon()
    );
    resetDialogsAsSheets();
    if (exitCode == Messages.OK) {
      CloudConfigManager.getInstance().doUpdateApi();
    }
  }

  /**
   * Builds the callback that runs after a connect or IO refresh. It looks up the project's status
   * bar when it runs, not when it is built, so it sees the widget as it is then.
   */
  private static Runnable showPopupMessage(@Nullable final Project project) {
    return () -> {
      // A null project asks WindowManager for a status bar with no project. If none is found, or
      // the widget is not installed, no tooltip is shown.
      StatusBar statusBar = WindowManager.getInstance().getStatusBar(project);
      if (statusBar == null) {
        return;
      }
      // getWidgetComponent is only on IdeStatusBarImpl, so this cast requires the platform's own
      // status bar implementation.
      JComponent component = ((IdeStatusBarImpl)statusBar).getWidgetComponent(ID);
      if (component == null) {
        return;
      }

      CloudConfigManager manager = CloudConfigManager.getInstance();
      // The flag is true only for JBA_IO_ERROR. It picks the error text over the plugin-update and
      // connected texts.
      final boolean connected = manager.getStatusInfo() == StatusInfo.JBA_IO_ERROR;
      // Order of choice: IO error first, then pending plugin updates, then the plain connected
      // message.
      final String text = CloudConfigBundle.message(connected ? "error.connected.message" : manager.hasPluginsUpdate() ? "update.plugins.message" : "connected.message");
      // An empty Point anchors the tooltip at the widget component's origin.
      IdeTooltip tooltip = new IdeTooltip(component, new Point(), new JLabel(text));
      IdeTooltipManager.getInstance().show(tooltip, true, false);
    };
  }

  /**
   * Application-wide notification, since notify receives no project, offering to turn cloud config
   * on.
   */
  public static void showStartNotification() {
    Notification notification = new Notification(
      GROUP.getDisplayId(), CloudConfigBundle.message("accepted.title"), CloudConfigBundle.message("accepted.message"), NotificationType.INFORMATION
    );
    notification.setIcon(AllIcons.General.Settings);
    notification.addAction(new NotificationAction(CloudConfigBundle.message("enable.cloud.action")) {
      @Override
      public void actionPerformed(@NotNull AnActionEvent e, @NotNull Notification notification) {
        // The project is read from the event before the notification expires, so the later tooltip
        // goes to the window where the action was clicked.
        Project project = e.getProject();
        notification.expire();
        connectInstance(showPopupMessage(project));
      }
    });
    notification.notify(null);
  }

  /**
   * Application-wide prompt. Its action expires the balloon and then opens the same confirmation
   * used by the status-bar menu.
   */
  public static void showUpdateApiNotification() {
    Notification notification = new Notification(
      GROUP.getDisplayId(), CloudConfigBundle.message("dialog.title"), CloudConfigBundle.message("update.api.notification.message"), NotificationType.INFORMATION
    );
    notification.setIcon(AllIcons.General.Settings);
    notification.addAction(new NotificationAction(CloudConfigBundle.message("update.api.action")) {
      @Override
      public void actionPerformed(@NotNull AnActionEvent e, @NotNull Notification notification) {
        notification.expire();
        showUpdateApiDialog();
      }
    });
    notification.notify(null);
  }

  /**
   * Null, empty or whitespace-only text is replaced by the bundle's default error message before
   * the dialog opens.
   */
  public static void showErrorMessage(@Nullable String message) {
    if (StringUtil.isEmptyOrSpaces(message)) {
      message = CloudConfigBundle.message("default.error.message");
    }
    showErrorMessage(message, CloudConfigBundle.message("error.message.title"));
  }

  /**
   * Error dialog wrapped in the macOS sheet override, in the same way as the other dialogs here.
   */
  private static void showErrorMessage(@NotNull String message, @NotNull String title) {
    offDialogsAsSheets();
    Messages.showErrorDialog(message, title);
    resetDialogsAsSheets();
  }

  /**
   * Opens the connect dialog that matches the state. successRun is passed on to the manager's
   * connect call and never runs if the user cancels.
   */
  private static void connectInstance(@NotNull Runnable successRun) {
    CloudConfigManager manager = CloudConfigManager.getInstance();

    // With no account data yet, a two-button dialog suffices. showDialog returns null on cancel,
    // otherwise whether auto-update of plugins was ticked.
    if (manager.getStatusInfo() == StatusInfo.JBA_NOT_CONNECTED) {
      Boolean result = MyMessages.showDialog("connect.message", "connect.button", "connect.plugins.auto", null);
      // The auto-update choice is saved before connecting, so the manager already has it when
      // connectFirstInstance runs.
      if (result != null) {
        manager.setAutoUpdatePlugins(result);
        manager.connectFirstInstance(false, successRun);
      }
    }
    else {
      // Single-element array, so the lambda below can hand the checkbox state back to this method.
      final boolean[] autoUpdatePlugins = new boolean[1];
      int result = MyMessages.showCheckboxDialog(
        CloudConfigBundle.message("connect.this.message", CloudConfigClientUtil.getUserLogin()),
        new String[] {
          CloudConfigBundle.message("connect.this.remote.button"),
          CloudConfigBundle.message("connect.this.local.button"),
          Messages.CANCEL_BUTTON
        },
        CloudConfigBundle.message("connect.plugins.auto"),
        (exitCode, checkBox) -> {
          // Stores the checkbox state and passes the button index through unchanged: 0 is the
          // remote button, 1 the local one and 2 Cancel.
          autoUpdatePlugins[0] = checkBox.isSelected();
          return exitCode;
        },
        null
      );
      // Only the two connect buttons act. Cancel, or any other exit code such as closing the
      // window, does nothing, including leaving the auto-update setting alone.
      if (result == 0 || result == 1) {
        manager.setAutoUpdatePlugins(autoUpdatePlugins[0]);
        if (result == 0) {
          manager.connectThisInstance(true, false, successRun);
        }
        else {
          manager.connectFirstInstance(true, successRun);
        }
      }
    }
  }

  /**
   * Value of the sheets registry key saved by the latest offDialogsAsSheets. It is one static
   * field, so each off call must be followed by its reset before another off.
   */
  private static boolean myOldRegistryValue;

  /**
   * On macOS, turns off message dialogs as sheets and remembers the previous value. It has no
   * effect on other systems.
   */
  private static void offDialogsAsSheets() {
    if (SystemInfo.isMac) {
      RegistryValue value = Registry.get("ide.mac.message.dialogs.as.sheets");
      myOldRegistryValue = value.asBoolean();
      value.setValue(false);
    }
  }

  /**
   * Puts back the value saved by offDialogsAsSheets. It runs on macOS only, matching the off call.
   */
  private static void resetDialogsAsSheets() {
    if (SystemInfo.isMac) {
      Registry.get("ide.mac.message.dialogs.as.sheets").setValue(myOldRegistryValue);
    }
  }

  /**
   * The login field is editable when the account was not found or this instance is not locally
   * connected. Otherwise the known login is kept.
   */
  private static void showLoginDialog() {
    CloudConfigManager manager = CloudConfigManager.getInstance();
    // Example: with JBA_NOT_FOUND, editLogin is true. With JBA_IO_ERROR and isLocalConnected true,
    // it is false.
    showLoginDialog(manager.getStatusInfo() == StatusInfo.JBA_NOT_FOUND || !manager.isLocalConnected(), false);
  }

  /**
   * After a successful login the utility runs the callback, which makes the manager rebuild its
   * client.
   */
  private static void showLoginDialog(boolean editLogin, boolean clearLogin) {
    CloudConfigClientUtil.showLoginDialog(
      editLogin, clearLogin, () -> CloudConfigManager.getInstance().updateClient(), CloudConfigManager.LOG
    );
  }

  /**
   * One editable row of the plugins dialog. It pairs a pending PluginState with the operation
   * chosen in the combo box. The choice starts as Auto unless the state is already skipped.
   */
  private static class EditPluginState {
    private final PluginState myState;
    private PluginState.Operation myOperation = PluginState.Operation.Auto;

    /**
     * A skipped state opens on its current skip mode: a local skip shows SkipLocally, any other
     * skip shows SkipEverywhere.
     */
    EditPluginState(@NotNull PluginState state) {
      myState = state;
      if (state.skip) {
        myOperation = state.local ? PluginState.Operation.SkipLocally : PluginState.Operation.SkipEverywhere;
      }
    }

    /**
     * Option entries for the combo box. They have no PluginState, so only myOperation may be read
     * from them.
     */
    private EditPluginState(@NotNull PluginState.Operation operation) {
      myState = null;
      myOperation = operation;
    }

    /**
     * Builds one option per Operation constant, in declaration order, which sets the order of the
     * combo-box list.
     */
    @NotNull
    public static EditPluginState[] getStates() {
      PluginState.Operation[] values = PluginState.Operation.values();
      EditPluginState[] states = new EditPluginState[values.length];
      for (int i = 0, length = values.length; i < length; i++) {
        states[i] = new EditPluginState(values[i]);
      }
      return states;
    }

    /**
     * Describes the plugin as it is now, before its pending operation. For example, a state of
     * type Install shows "Not Installed". Types other than the three listed show "Disabled".
     */
    @NotNull
    public String getPluginStatus() {
      switch (myState.type) {
        case Install:
          return "Not Installed";
        case Uninstall:
          return "Installed";
        case Disable:
          return "Enabled";
        default:
          return "Disabled";
      }
    }

    /**
     * Label for an operation as applied to this row's plugin. Revert takes the opposite action
     * everywhere, and operations not listed show the state's type name.
     */
    @NotNull
    public String getOperationName(PluginState.Operation operation) {
      switch (operation) {
        case Revert:
          return getRevertName();
        case SkipEverywhere:
          return "Skip Everywhere";
        case SkipLocally:
          return "Skip";
        default:
          return myState.type.name();
      }
    }

    /**
     * Inverse of the pending type. For example, a pending Install reverts as "Uninstall
     * Everywhere". Unlisted types fall to "Disable Everywhere".
     */
    @NotNull
    private String getRevertName() {
      switch (myState.type) {
        case Install:
          return "Uninstall Everywhere";
        case Uninstall:
          return "Install Everywhere";
        case Disable:
          return "Enable Everywhere";
        default:
          return "Disable Everywhere";
      }
    }

    /**
     * Returns null when the choice equals the skip mode the plugin already has, meaning nothing to
     * do. For example, with skip=true and local=true, SkipLocally gives null, while Auto or
     * SkipEverywhere is returned. Non-skipped states always return their choice.
     */
    @Nullable
    public PluginState.Operation getOperation() {
      if (myState.skip) {
        if (myState.local) {
          if (myOperation == PluginState.Operation.SkipLocally) {
            return null;
          }
        }
        else if (myOperation == PluginState.Operation.SkipEverywhere) {
          return null;
        }
      }
      return myOperation;
    }

    /**
     * Equality by operation alone, so a cell's value matches the option entry from getStates that
     * has the same operation, even though their PluginState differs or is null.
     */
    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof EditPluginState)) return false;

      EditPluginState state = (EditPluginState)o;

      if (myOperation != state.myOperation) return false;

      return true;
    }
  }

  /**
   * Table model for the plugins dialog. Column 0 renders the plugin name and its current status.
   * Column 1 is a combo box that edits the operation stored per descriptor in myStates.
   */
  private static class PluginModel extends PluginTableModel {
    /**
     * One entry per plugin row, created in addItems. Both columns and the OK-button check read it.
     */
    final Map<IdeaPluginDescriptor, EditPluginState> myStates = new HashMap<>();
    /**
     * Re-evaluates the OK button. It is set by setOkButton, which must run before the first cell
     * edit, because setValue calls it unconditionally.
     */
    Runnable myOkHandler;

    /**
     * Rows come from two manager lists. Installed/uninstalled states are added first, so they win
     * when a plugin appears in both.
     */
    PluginModel() {
      columns = new ColumnInfo[]{
        new PluginManagerColumnInfo(0, this) {
          @Override
          public TableCellRenderer getRenderer(IdeaPluginDescriptor descriptor) {
            return descriptor == null ? null : new PluginsTableRenderer(descriptor, false) {
              @Override
              public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                Component component = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                // The status text is appended after the plugin name, gray unless the row is
                // selected.
                myName.append(" ").append(myStates.get(myPluginDescriptor).getPluginStatus(), isSelected ? SimpleTextAttributes.REGULAR_ATTRIBUTES : SimpleTextAttributes.GRAY_ATTRIBUTES);
                ((JComponent)component).setToolTipText(null);
                // The name is painted in the table's cell foreground color, so selected and
                // unselected rows match the rest of the table.
                myName.setForeground(UIUtil.getCellColors(table, isSelected, row, column).getFirst());
                return component;
              }
            };
          }
        },
        new ColumnInfo<IdeaPluginDescriptor, EditPluginState>("") {
          @Override
          @Nullable
          public EditPluginState valueOf(IdeaPluginDescriptor descriptor) {
            // Gives the row's own EditPluginState, which carries the PluginState the renderer and
            // editor need for labels.
            return descriptor == null ? null : myStates.get(descriptor);
          }

          @Override
          public boolean isCellEditable(IdeaPluginDescriptor descriptor) {
            // Every row is editable, including rows that do not change.
            return true;
          }

          @Override
          @Nullable
          public TableCellRenderer getRenderer(IdeaPluginDescriptor descriptor) {
            // The closed cell shows the chosen operation's label for this plugin, grayed when
            // getOperation is null, meaning the choice changes nothing.
            return descriptor == null ? null : new ComboBoxTableRenderer<EditPluginState>(null) {
              @Override
              protected String getTextFor(@NotNull EditPluginState value) {
                return value.getOperationName(value.myOperation);
              }

              @Override
              protected void customizeComponent(EditPluginState value, JTable table, boolean isSelected) {
                super.customizeComponent(value, table, isSelected);
                // When the row is selected, the gray is skipped so the text keeps the selection's
                // foreground.
                if (!isSelected && value.getOperation() == null) {
                  setForeground(SimpleTextAttributes.GRAYED_ATTRIBUTES.getFgColor());
                }
              }
            };
          }

          @Override
          public TableCellEditor getEditor(IdeaPluginDescriptor descriptor) {
            // The list is built from getStates, so it shows every Operation constant once.
            return new ComboBoxTableRenderer<EditPluginState>(EditPluginState.getStates()) {
              // The edited cell's own value. The option entries have no PluginState, so their
              // labels have to be built through it.
              private EditPluginState myValue;

              @Override
              public boolean isCellEditable(EventObject event) {
                // Any click of one or more opens the editor. Keyboard and other events never start
                // editing.
                if (event instanceof MouseEvent) {
                  return ((MouseEvent)event).getClickCount() >= 1;
                }
                return false;
              }

              @Override
              protected String getTextFor(@NotNull EditPluginState value) {
                // Uses myValue instead of value, because the option entries would fail when
                // getOperationName reads their null PluginState for Revert or the type name.
                return myValue.getOperationName(value.myOperation);
              }

              @Override
              protected ListSeparator getSeparatorAbove(EditPluginState value) {
                // Draws a separator line above the SkipLocally entry in the list.
                return value.myOperation == PluginState.Operation.SkipLocally ? new ListSeparator() : null;
              }

              @Override
              protected void customizeComponent(EditPluginState value, JTable table, boolean isSelected) {
                // Must be set before super.customizeComponent, which renders text through
                // getTextFor and reads this field.
                myValue = value;
                super.customizeComponent(value, table, isSelected);
                if (value.getOperation() == null) {
                  setForeground(SimpleTextAttributes.GRAYED_ATTRIBUTES.getFgColor());
                }
              }
            };
          }

          // Copies only the chosen operation into the row's stored state, then rechecks whether OK
          // can be enabled.
          @Override
          public void setValue(IdeaPluginDescriptor descriptor, EditPluginState value) {
            myStates.get(descriptor).myOperation = value.myOperation;
            myOkHandler.run();
          }
        }
      };
      // Reading both lists here means the model is a snapshot taken when the dialog opens.
      CloudConfigManager manager = CloudConfigManager.getInstance();
      addItems(manager.getInstalledUninstalledPlugins());
      addItems(manager.getEnabledDisabledPlugins());
    }

    /**
     * Installs the OK-button check and runs it at once, so the button starts disabled when no row
     * has an operation to run.
     */
    public void setOkButton(@NotNull Action okButton) {
      // OK is enabled when at least one row's getOperation is non-null. The scan stops at the
      // first match.
      myOkHandler = () -> {
        boolean result = false;
        for (EditPluginState renderer : myStates.values()) {
          if (renderer.getOperation() != null) {
            result = true;
            break;
          }
        }
        okButton.setEnabled(result);
      };
      myOkHandler.run();
    }

    /**
     * Adds each plugin once, to both the visible row list and myStates. Later duplicates are
     * ignored.
     */
    private void addItems(@NotNull List<PluginState> states) {
      for (PluginState state: states) {
        if (!myStates.containsKey(state.plugin)) {
          view.add(state.plugin);
          myStates.put(state.plugin, new EditPluginState(state));
        }
      }
    }

    /**
     * Left empty, so the rows stay exactly those added from the manager in the constructor.
     */
    @Override
    public void updatePluginsList(List<? extends IdeaPluginDescriptor> list) {

    }

    @Override
    public int getNameColumn() {
      return 0;
    }

    @Override
    public boolean isPluginDescriptorAccepted(IdeaPluginDescriptor descriptor) {
      return true;
    }

    @Override
    public boolean isSortable() {
      return false;
    }
  }

  /**
   * Dialog builders that extend Messages to reach its protected helpers, such as
   * getInformationIcon.
   */
  private static class MyMessages extends Messages {
    /**
     * Shows a TwoStepConfirmationDialog with right-aligned buttons and a checkbox, plus an
     * optional second checkbox. It returns the dialog's exit code, which exitFunc can remap from
     * the button index and checkbox state.
     */
    public static int showCheckboxDialog(
      String message,
      @NotNull String[] options,
      String checkboxText,
      @Nullable PairFunction<Integer, JCheckBox, Integer> exitFunc,
      @Nullable Computable<JCheckBox> secondCheckboxProvider
    ) {
      // The sheet override must be undone after show returns. show blocks for the modal dialog, so
      // the reset below runs only after the user answers.
      offDialogsAsSheets();
      TwoStepConfirmationDialog dialog = new TwoStepConfirmationDialog(
        message,
        CloudConfigBundle.message("dialog.title"),
        options, checkboxText, false, 0, 0,
        getInformationIcon(), exitFunc
      ) {
        @Override
        protected JComponent createSouthPanel() {
          // Alignment must be set before the superclass builds the south panel, or it would not
          // apply.
          setButtonsAlignment(SwingConstants.RIGHT);
          return super.createSouthPanel();
        }

        @NotNull
        protected JPanel createButtonsPanel(@NotNull List<? extends JButton> buttons) {
          // A non-opaque panel lets the dialog background show between the buttons.
          JPanel panel = new NonOpaquePanel();
          for (JButton button: buttons) {
            panel.add(button);
          }

          // Right-aligned row: all buttons share the widest size except the last one, which keeps its own width
          panel.setLayout(new LayoutManager() {
            // Gap in pixels between buttons: on Leopard it is 8 under the IntelliJ look-and-feel
            // and 0 otherwise, and it is 5 everywhere else.
            final int hgap = SystemInfo.isMacOSLeopard ? UIUtil.isUnderIntelliJLaF() ? 8 : 0 : 5;

            @Override
            public void addLayoutComponent(String name, Component comp) {}

            @Override
            public void removeLayoutComponent(Component comp) {}

            @Override
            public Dimension minimumLayoutSize(Container parent) {
              // The minimum size equals the preferred size, so the row is never squeezed narrower.
              return preferredLayoutSize(parent);
            }

            @Override
            public Dimension preferredLayoutSize(Container parent) {
              Insets insets = parent.getInsets();
              // Counts all buttons except the last, which is sized on its own.
              int components = parent.getComponentCount() - 1;
              Dimension size = calculateSize(parent);
              // The last button's preferred width plus 50 scaled pixels of slack. Example with
              // three buttons of widths 80, 100 and 70, gap 5 and no insets: the widest is 100, so
              // the width is 2*100 + (70+50) + 2*5 = 330.
              int lastButtonWidth = parent.getComponent(components).getPreferredSize().width + JBUIScale.scale(50);
              return new Dimension(
                insets.left + insets.right + components * size.width + lastButtonWidth + components * hgap,
                insets.top + insets.bottom + size.height
              );
            }

            @NotNull
            private Dimension calculateSize(@NotNull Container parent) {
              // The maximum is taken over all buttons, including the last one, so its width can
              // raise the shared width of the others.
              int components = parent.getComponentCount();
              Dimension size = new Dimension();
              for (int i = 0; i < components; i++) {
                Component component = parent.getComponent(i);
                Dimension d = component.getPreferredSize();
                if (size.width < d.width) size.width = d.width;
                if (size.height < d.height) size.height = d.height;
              }
              return size;
            }

            @Override
            public void layoutContainer(Container parent) {
              Insets insets = parent.getInsets();
              Dimension size = calculateSize(parent);
              // Lays out right to left, starting from the last button. Continuing the example with
              // parent width 330: the last button is at x=260 with width 70, the middle at 155 and
              // the first at 50, each 100 wide.
              int index = parent.getComponentCount() - 1;
              Component lastButton = parent.getComponent(index--);
              int width = lastButton.getPreferredSize().width;
              // The last button is flush with the right inset. Any extra width in the parent stays
              // as space on the left.
              int x = parent.getWidth() - insets.right - width;
              int y = insets.top;
              lastButton.setBounds(x, y, width, size.height);
              // Each earlier button moves left by one gap plus the shared width, and all of them
              // take the shared height.
              while (index >= 0) {
                x -= hgap + size.width;
                parent.getComponent(index--).setBounds(x, y, size.width, size.height);
              }
            }
          });

          return panel;
        }

        @Override
        protected JComponent createNorthPanel() {
          // On macOS, a single-line message is placed in a vertical stack with the checkbox beside
          // the icon. Multi-line messages and other systems use the standard north panel.
          if (SystemInfo.isMac && !myMessage.contains("\n")) {
            JPanel panel = createIconPanel();

            JPanel messagePanel = new JPanel(new VerticalLayout(JBUIScale.scale(12)));
            messagePanel.add(new JLabel(myMessage));
            messagePanel.add(createCheckComponent());

            panel.add(messagePanel, BorderLayout.CENTER);
            return panel;
          }
          else {
            return super.createNorthPanel();
          }
        }

        @Override
        @NotNull
        protected JComponent createCheckComponent() {
          // The border is added before any wrapping, so the first checkbox keeps the same spacing
          // on its own or with a second one.
          JComponent component = super.createCheckComponent();
          applyCheckboxBorder(component);
          // The second checkbox is stacked under the first with a 12-pixel scaled gap. It is made
          // by the provider each time this panel is built.
          if (secondCheckboxProvider != null) {
            JPanel panel = new JPanel(new VerticalLayout(JBUIScale.scale(12)));
            panel.add(component);
            JCheckBox checkBox = secondCheckboxProvider.compute();
            applyCheckboxBorder(checkBox);
            panel.add(checkBox);
            return panel;
          }
          return component;
        }

        private void applyCheckboxBorder(@NotNull JComponent component) {
          // Windows: 7 scaled pixels above and also below, with no bottom padding under Darcula.
          if (SystemInfo.isWindows) {
            final int top = JBUIScale.scale(7);
            final int bottom = UIUtil.isUnderDarcula() ? 0 : top;
            component.setBorder(BorderFactory.createEmptyBorder(top, 0, bottom, 0));
          }
          else if (SystemInfo.isMac && myMessage.contains("\n")) {
            // macOS with a multi-line message: equal padding above and below, 6 scaled pixels
            // under Darcula and 7 otherwise.
            final int offset = JBUIScale.scale(UIUtil.isUnderDarcula() ? 6 : 7);
            component.setBorder(BorderFactory.createEmptyBorder(offset, 0, offset, 0));
          }
          else if (SystemInfo.isLinux) {
            // Linux: top padding only. Other systems get no extra border.
            component.setBorder(BorderFactory.createEmptyBorder(JBUIScale.scale(7), 0, 0, 0));
          }
        }
      };
      // show blocks until the modal dialog closes, so the exit code read below is final.
      dialog.show();
      resetDialogsAsSheets();
      return dialog.getExitCode();
    }

    /**
     * Two-button confirm dialog with a checkbox, taking bundle keys instead of text. It returns
     * null on cancel, otherwise whether the checkbox was ticked.
     */
    @Nullable
    public static Boolean showDialog(
      @NotNull String messageKey,
      @NotNull String okButtonKey,
      @NotNull String checkBoxKey,
      @Nullable Computable<JCheckBox> secondCheckbox
    ) {
      // 0: confirmed with the checkbox selected, 1: confirmed without it, 2: cancelled
      int result = showCheckboxDialog(
        CloudConfigBundle.message(messageKey),
        new String[] {CloudConfigBundle.message(okButtonKey), Messages.CANCEL_BUTTON},
        CloudConfigBundle.message(checkBoxKey),
        (exitCode, checkBox) -> exitCode == 0 ? checkBox.isSelected() ? 0 : 1 : 2,
        secondCheckbox
      );
      // Example: OK with the box ticked gives 0 and returns true. OK without it gives 1 and
      // returns false. Cancel or close gives 2 and returns null.
      return result == 2 ? null : result == 0;
    }

    /**
     * Lets the user choose per-plugin operations. Only rows whose getOperation is non-null are
     * sent to the manager, and only after OK.
     */
    public static void showPluginsDialog() {
      // The model is built before the dialog, because the dialog's check component and
      // createActions both use it.
      PluginModel pluginModel = new PluginModel();
      offDialogsAsSheets();
      TwoStepConfirmationDialog dialog = new TwoStepConfirmationDialog(
        CloudConfigBundle.message("plugins.dialog.message"),
        CloudConfigBundle.message("plugins.dialog.title"),
        new String[] {CloudConfigBundle.message("plugins.dialog.button"), Messages.CANCEL_BUTTON},
        null, false, 0, 0, null,
        (exitCode, checkBox) -> exitCode
      ) {
        PluginTable myTable;

        @Override
        protected JComponent createNorthPanel() {
          return null;
        }

        @Override
        protected JComponent createCenterPanel() {
          JPanel messagePanel = createMessagePanel();
          messagePanel.add(createCheckComponent());
          return messagePanel;
        }

        @Override
        @NotNull
        protected JComponent createCheckComponent() {
          // The check component is called during dialog setup, so the button alignment is set
          // here, before the buttons are laid out.
          setButtonsAlignment(SwingConstants.RIGHT);
          myTable = new PluginTable(pluginModel);
          JScrollPane pane = ScrollPaneFactory.createScrollPane(myTable);
          // Only the height is fixed, at 200 scaled pixels. The width follows the table's own
          // preferred viewport width.
          int width = myTable.getPreferredScrollableViewportSize().width;
          pane.setPreferredSize(new Dimension(width, JBUIScale.scale(200)));
          // The operation column is fixed at 150 scaled pixels. The name column takes the rest.
          myTable.setColumnWidth(1, JBUIScale.scale(150));
          return pane;
        }

        @Override
        public JComponent getPreferredFocusedComponent() {
          return myTable;
        }

        @Override
        protected Action @NotNull [] createActions() {
          // actions[0] is the first option, the apply button, which the model enables only when
          // some row has an operation.
          Action[] actions = super.createActions();
          pluginModel.setOkButton(actions[0]);
          return actions;
        }

        @Override
        protected String getHelpId() {
          return "cloud-config.plugin-dialog";
        }
      };
      dialog.show();
      resetDialogsAsSheets();
      // Each selected row is turned into a pair of its PluginState and its effective operation,
      // and the manager runs them all in one call.
      if (dialog.getExitCode() == Messages.OK) {
        CloudConfigManager.getInstance().executePlugins(
          pluginModel.myStates.values().stream().
            filter(state -> state.getOperation() != null).
            map(state -> Pair.create(state.myState, state.getOperation())).
            collect(Collectors.toList())
        );
      }
    }
  }

  /**
   * Status-bar icon widget that shows the manager state. Its fields are rebuilt by update, and the
   * click handler reads them: with no action group it shows dialogs, otherwise a popup.
   */
  private static class InfoComponent implements StatusBarWidget, StatusBarWidget.IconPresentation, DumbAware {
    private StatusBar myStatusBar;
    /**
     * An empty 16-pixel icon until the first update, so the widget keeps its size.
     */
    private Icon myIcon = EmptyIcon.ICON_16;
    private String myTooltip;
    /**
     * Popup actions for the current state. Null means a click shows a dialog that depends on the
     * state instead of a popup.
     */
    private DefaultActionGroup myActions;
    private String myPopupTitle;
    private String myPopupBottomTitle;

    /**
     * install stores the bar before update runs, because every branch of update calls back into
     * myStatusBar.
     */
    @Override
    public void install(@NotNull final StatusBar statusBar) {
      myStatusBar = statusBar;
      update();
    }

    @NotNull
    @Override
    public String ID() {
      return ID;
    }

    /**
     * Clears all popup data first, so any state that sets none of it leaves no actions from the
     * previous state.
     */
    public void update() {
      myActions = null;
      myTooltip = null;
      myPopupBottomTitle = null;
      myPopupTitle = null;
      CloudConfigManager manager = CloudConfigManager.getInstance();

      // Every case that keeps the widget ends with updateWidget and returns. Only the break paths
      // reach removeWidget below.
      switch (manager.getStatusInfo()) {
        case JBA_NOT_FOUND:
          // When the account is not found but this instance is locally connected, the widget
          // prompts for login. Otherwise the case falls into the offline handling.
          if (manager.isLocalConnected()) {
            myIcon = CloudConfigIcons.Not_connected;
            myTooltip = CloudConfigBundle.message("login.message");
            myStatusBar.updateWidget(ID);
            return;
          }
          // fall through
        case OFFLINE:
          // Offline, or not found without a local connection, keeps the widget only when the
          // manager reports offline with an account. Otherwise the widget is removed.
          if (!manager.isOfflineWithJBA()) {
            break;
          }
          myIcon = CloudConfigIcons.Not_connected;
          myTooltip = CloudConfigBundle.message("offline.message");
          myStatusBar.updateWidget(ID);
          return;
        case DISABLED:
          // A disabled state removes the widget from this status bar.
          break;
        case JBA_IO_ERROR:
          myIcon = CloudConfigIcons.Io_error;
          // Error tooltip: generic when there is no message, a dedicated text for "401", otherwise
          // the message placed into a template.
          if (manager.getErrorMessage() == null) {
            myTooltip = CloudConfigBundle.message("error.connected.message");
          }
          else if ("401".equals(manager.getErrorMessage())) {
            myTooltip = CloudConfigBundle.message("error.401.message");
          }
          else {
            myTooltip = CloudConfigBundle.message("error.connected.full.message", manager.getErrorMessage());
          }
          myStatusBar.updateWidget(ID);
          return;
        case JBA_NOT_ACCEPTED:
          myIcon = CloudConfigIcons.Not_connected;
          myTooltip = CloudConfigBundle.message("not.accepted.message");
          createNotAcceptedActions();
          myStatusBar.updateWidget(ID);
          return;
        case JBA_IO_OPERATION:
          myIcon = CloudConfigIcons.Io_operation;
          myTooltip = CloudConfigBundle.message("io.operation.message");
          myStatusBar.updateWidget(ID);
          return;
        case JBA_NOT_CONNECTED:
        case JBA_THIS_NOT_CONNECTED:
          myIcon = CloudConfigIcons.Not_connected;
          myTooltip = CloudConfigBundle.message("not.connected.message");
          createNotConnectedActions();
          myStatusBar.updateWidget(ID);
          return;
        case JBA_CONNECTED:
          // Either kind of update switches to the update icon. The tooltip names the API update
          // when both are pending.
          if (manager.hasPluginsUpdate() || manager.hasUpdateApi()) {
            myIcon = CloudConfigIcons.Update;
            myTooltip = CloudConfigBundle.message(manager.hasUpdateApi() ? "update.api.message" : "update.plugins.message");
          }
          else {
            myIcon = CloudConfigIcons.Connected;
            myTooltip = CloudConfigBundle.message("connected.message");
          }
          createConnectedActions();
          myStatusBar.updateWidget(ID);
          return;
        // Any other state keeps the current icon and the cleared tooltip and just repaints.
        default:
          myStatusBar.updateWidget(ID);
          return;
      }
      // After removal this instance is no longer in the bar, so StatusBarInfoManager.update needs
      // create=true to bring it back.
      myStatusBar.removeWidget(ID);
    }

    /**
     * Popup for not-connected states: connect, switch account with the login cleared, and hide.
     */
    private void createNotConnectedActions() {
      myActions = new DefaultActionGroup();
      myPopupTitle = CloudConfigBundle.message("not.connected.popup.title");
      myActions.addAction(new DumbAwareAction(CloudConfigBundle.message("enable.cloud.action")) {
        @Override
        public void actionPerformed(@NotNull AnActionEvent e) {
          connectInstance(EmptyRunnable.INSTANCE);
        }
      });
      myActions.addSeparator();
      myActions.addAction(new DumbAwareAction(CloudConfigBundle.message("change.account.action")) {
        @Override
        public void actionPerformed(@NotNull AnActionEvent e) {
          showLoginDialog(true, true);
        }
      });
      createHideAction();
    }

    /**
     * Appends a separator and a hide action that disables cloud config in the manager.
     */
    private void createHideAction() {
      myActions.addSeparator();
      myActions.addAction(new DumbAwareAction(CloudConfigBundle.message("hide.cloud.action")) {
        @Override
        public void actionPerformed(@NotNull AnActionEvent e) {
          CloudConfigManager.getInstance().disable();
        }
      });
    }

    /**
     * Popup for the connected state. The bottom line shows the user login, and the API and plugin
     * entries appear only when something is pending.
     */
    private void createConnectedActions() {
      myActions = new DefaultActionGroup();
      myPopupBottomTitle = CloudConfigBundle.message("connected.popup.bottom.title", CloudConfigClientUtil.getUserLogin());
      CloudConfigManager manager = CloudConfigManager.getInstance();
      myPopupTitle = CloudConfigBundle.message(manager.hasPluginsUpdate() ? "plugins.popup.title" : "connected.popup.title");
      if (manager.hasUpdateApi()) {
        myActions.add(new MyUpdateApiAction());
      }
      // The plugins entry appears for either kind of plugin update, matching the check in
      // MyPluginsAction.update.
      if (manager.hasPluginsUpdate() || manager.hasPluginsAnyUpdate()) {
        myActions.addAction(new MyPluginsAction());
      }
      myActions.add(new MyToggleAction());
      myActions.addSeparator();
      myActions.addAction(new MyDisableAction());
    }

    /**
     * When not accepted, the popup has only a title and the hide action.
     */
    private void createNotAcceptedActions() {
      myActions = new DefaultActionGroup();
      myPopupTitle = CloudConfigBundle.message("not.connected.popup.title");
      createHideAction();
    }

    @Override
    public void dispose() {
      // Drops the bar reference. Any later update on this instance would fail, so update must not
      // be called on a widget that has been removed.
      myStatusBar = null;
    }

    @NotNull
    @Override
    public Icon getIcon() {
      return myIcon;
    }

    @Nullable
    @Override
    public String getTooltipText() {
      return myTooltip;
    }

    /**
     * The status is read at click time, while the choice between popup and dialog follows the
     * myActions of the last update.
     */
    @Nullable
    @Override
    public Consumer<MouseEvent> getClickConsumer() {
      return event -> {
        CloudConfigManager manager = CloudConfigManager.getInstance();
        StatusInfo state = manager.getStatusInfo();
        // With no popup, only IO error, offline and not-found clicks do anything. Other states
        // without actions ignore the click.
        if (myActions == null) {
          if (state == StatusInfo.JBA_IO_ERROR) {
            if ("401".equals(manager.getErrorMessage())) {
              showLoginDialog();
            }
            else {
              // A non-401 error triggers an IO refresh, and the callback then shows the result
              // tooltip in this widget's project.
              manager.updateIO(showPopupMessage(myStatusBar.getProject()));
            }
          }
          else if (state == StatusInfo.OFFLINE) {
            showOfflineMessage();
          }
          else if (state == StatusInfo.JBA_NOT_FOUND) {
            showLoginDialog();
          }
        }
        else {
          final Component component = event.getComponent();
          // The title gets two spaces on each side. The group's child count is passed as the last
          // argument, so all entries are listed.
          final ListPopup popup = JBPopupFactory.getInstance().createActionGroupPopup(
            "  " + myPopupTitle + "  ", myActions, DataManager.getInstance().getDataContext(component), false, null, myActions.getChildrenCount()
          );
          if (myPopupBottomTitle != null) {
            popup.setAdText(myPopupBottomTitle, SwingConstants.CENTER);
          }

          // Hides the widget tooltip while the popup is open and puts it back when the popup
          // closes.
          popup.addListener(new JBPopupListener() {
            String myIconTooltip;

            @Override
            public void beforeShown(@NotNull LightweightWindowEvent event) {
              myIconTooltip = myTooltip;
              myTooltip = null;
              Point location = component.getLocationOnScreen();
              Dimension size = popup.getSize();
              // Puts the popup's right edge on the widget's right edge and its bottom at the
              // widget's top. Example: widget at (1000, 800), 20 wide, popup 200x100 gives (820,
              // 700).
              popup.setLocation(new Point(location.x + component.getWidth() - size.width, location.y - size.height));
            }

            @Override
            public void onClosed(@NotNull LightweightWindowEvent event) {
              myTooltip = myIconTooltip;
            }
          });
          popup.show(component);
        }
      };
    }

    @Nullable
    @Override
    public WidgetPresentation getPresentation(@NotNull PlatformType type) {
      // The widget is its own icon presentation on every platform type.
      return this;
    }
  }

  /**
   * Menu entry that opens the API update confirmation. It is shown only when connected with an API
   * update pending.
   */
  public static class MyUpdateApiAction extends DumbAwareAction {

    public MyUpdateApiAction() {
      super(CloudConfigBundle.message("update.api.action"));
    }

    @Override
    public void update(@NotNull AnActionEvent e) {
      e.getPresentation().setEnabledAndVisible(isConnected() && CloudConfigManager.getInstance().hasUpdateApi());
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
      showUpdateApiDialog();
    }
  }

  /**
   * Menu entry for disconnecting. It asks whether to remove the data, and has a second checkbox
   * for copying the settings back.
   */
  public static class MyDisableAction extends DumbAwareAction {

    public MyDisableAction() {
      super(CloudConfigBundle.message("disable.cloud.action"));
    }

    @Override
    public void update(@NotNull AnActionEvent e) {
      e.getPresentation().setEnabledAndVisible(isConnected());
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
      // The checkbox is made here, not in the dialog, so its state can be read after the dialog
      // closes.
      final JCheckBox copySettingsBack = new JCheckBox(CloudConfigBundle.message("disconnect.copy.data"));
      final Boolean result = MyMessages.showDialog("disconnect.message", "disconnect.button", "disconnect.remove.data", () -> copySettingsBack);

      // Cancel disconnects nothing. Otherwise the main checkbox is the first argument and the
      // copy-back checkbox the second.
      if (result != null) {
        CloudConfigManager.getInstance().disconnect(result, copySettingsBack.isSelected());
      }
    }
  }

  /**
   * Opens the plugins dialog. Shown when connected and a plugin update of either kind exists.
   */
  public static class MyPluginsAction extends DumbAwareAction {

    public MyPluginsAction() {
      super(CloudConfigBundle.message("update.plugins.action"));
    }

    @Override
    public void update(@NotNull AnActionEvent e) {
      CloudConfigManager manager = CloudConfigManager.getInstance();
      e.getPresentation().setEnabledAndVisible(isConnected() && (manager.hasPluginsUpdate() || manager.hasPluginsAnyUpdate()));
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
      MyMessages.showPluginsDialog();
    }
  }

  /**
   * Check-box menu entry bound directly to the manager's auto-update-plugins flag.
   */
  public static class MyToggleAction extends ToggleAction implements DumbAware {

    public MyToggleAction() {
      super(CloudConfigBundle.message("plugins.auto.update"));
    }

    @Override
    public void update(@NotNull AnActionEvent e) {
      // super.update is called first so the toggle sets its own selected state before the
      // visibility is set.
      super.update(e);
      e.getPresentation().setEnabledAndVisible(isConnected());
    }

    @Override
    public boolean isSelected(@NotNull AnActionEvent e) {
      return CloudConfigManager.getInstance().isAutoUpdatePlugins();
    }

    @Override
    public void setSelected(@NotNull AnActionEvent e, boolean state) {
      CloudConfigManager.getInstance().setAutoUpdatePlugins(state);
    }
  }

  /**
   * Connect/recover entry, offered when the status is offline or this instance is not connected.
   */
  public static class MenuAction extends DumbAwareAction {

    @Override
    public void update(@NotNull AnActionEvent e) {
      CloudConfigManager manager = CloudConfigManager.getInstance();
      StatusInfo state = manager.getStatusInfo();
      // The base visibility comes from the state's in check against OFFLINE and
      // JBA_THIS_NOT_CONNECTED. The next check can only turn it off.
      boolean enabledAndVisible = state.in(StatusInfo.OFFLINE, StatusInfo.JBA_THIS_NOT_CONNECTED);
      // An IO error while the manager reports a connected state hides the entry.
      if (state == StatusInfo.JBA_IO_ERROR && manager.isConnectedState()) {
        enabledAndVisible = false;
      }
      e.getPresentation().setEnabledAndVisible(enabledAndVisible);
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
      // Not found leads to login and offline to the notice. Those two return before any
      // recalculation.
      CloudConfigManager manager = CloudConfigManager.getInstance();
      StatusInfo state = manager.getStatusInfo();
      if (state == StatusInfo.JBA_NOT_FOUND) {
        showLoginDialog();
        return;
      }
      if (state == StatusInfo.OFFLINE) {
        showOfflineMessage();
        return;
      }

      // A disabled or failed state is recalculated for this project, so the status is read again
      // below instead of reusing the value above.
      if (state == StatusInfo.DISABLED || state == StatusInfo.JBA_IO_ERROR) {
        manager.recalculateInitStatus(e.getProject());
      }
      // An error that remains is shown as a dialog. Any other result goes on to the connect
      // dialog, and success ends with a tooltip in this project.
      if (manager.getStatusInfo() == StatusInfo.JBA_IO_ERROR) {
        showErrorMessage(manager.getErrorMessage());
      }
      else {
        connectInstance(showPopupMessage(e.getProject()));
      }
    }
  }

  /**
   * Menu group that is visible and enabled only in the fully connected state.
   */
  public static class MenuGroup extends DefaultActionGroup implements DumbAware {
    @Override
    public void update(@NotNull AnActionEvent e) {
      e.getPresentation().setEnabledAndVisible(isConnected());
    }
  }

  /**
   * Adds the widget when a project opens. It is skipped in unit-test mode and when the status's
   * notDisabled check fails.
   */
  public static class MyStartupActivity implements StartupActivity {

    @Override
    public void runActivity(@NotNull Project project) {
      // Unlike update, this path gets the status bar without a null check, so it relies on the
      // project frame having one at startup.
      if (!ApplicationManager.getApplication().isUnitTestMode() && CloudConfigManager.getInstance().getStatusInfo().notDisabled()) {
        StatusBar statusBar = WindowManager.getInstance().getStatusBar(project);
        // Adds only when the id is free. An existing widget, whether ours or not, is left in place
        // and only logged.
        StatusBarWidget widget = statusBar.getWidget(ID);
        if (widget == null) {
          statusBar.addWidget(new InfoComponent());
          CloudConfigManager.LOG.info("=== StatusBar.start create ===");
        }
        else {
          CloudConfigManager.LOG.info("=== StatusBar.start another widget: " + widget + " ===");
        }
      }
      else {
        CloudConfigManager.LOG.info("=== StatusBar ignored ===");
      }
    }
  }
}
