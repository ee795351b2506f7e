/*
 * Stores tree layouts per place as a project service saved in the workspace file. `add` puts a
 * layout in an insertion-ordered map, and a later layout with the same place replaces the earlier
 * one. `getState` writes each layout as a `layout` element with a `place` attribute, an optional
 * `scroll-view-position` holding `x` and `y`, and an optional `selected-paths` list of `path`
 * elements made of `id` children. `loadState` clears the map, then parses every `layout` child
 * back. Invalid entries are dropped, so saved state round-trips apart from blank places and bad
 * positions.
 */
package com.intellij.lang.javascript.buildTools.base;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.components.StoragePathMacros;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.JDOMExternalizerUtil;
import com.intellij.openapi.util.text.StringUtil;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@State(name = "JsbtTreeLayoutManager", storages = @Storage(StoragePathMacros.WORKSPACE_FILE))
public class JsbtTreeLayoutManager implements PersistentStateComponent<Element> {

  private static final String LAYOUTS = "layouts";
  private static final String LAYOUT = "layout";
  private static final String PLACE = "place";

  private static final String SCROLL_VIEW_POSITION = "scroll-view-position";
  private static final String X = "x";
  private static final String Y = "y";

  private static final String SELECTED_PATHS = "selected-paths";
  private static final String PATH = "path";
  private static final String ID = "id";

  /**
   * `LinkedHashMap` keeps insertion order, so layouts are written in the order they were first
   * added. Replacing a layout keeps its original position.
   */
  private final Map<String, JsbtTreeLayout> myMap = new LinkedHashMap<>();

  @Nullable
  public JsbtTreeLayout getLayout(@NotNull final String layoutPlace) {
    return myMap.get(layoutPlace);
  }

  public void add(@NotNull JsbtTreeLayout layout) {
    myMap.put(layout.getPlace(), layout);
  }

  @Override
  @Nullable
  public Element getState() {
    // An empty map writes no element at all.
    if (myMap.isEmpty()) {
      return null;
    }
    final Element result = new Element(LAYOUTS);
    for (JsbtTreeLayout layout : myMap.values()) {
      result.addContent(toXml(layout));
    }
    return result;
  }

  @NotNull
  private static Element toXml(@NotNull JsbtTreeLayout layout) {
    final Element result = new Element(LAYOUT);
    result.setAttribute(PLACE, layout.getPlace());
    final Point position = layout.getScrollPaneViewPosition();
    // A null position is simply omitted, and `toPoint` turns a missing element back into null.
    if (position != null) {
      final Element element = new Element(SCROLL_VIEW_POSITION);
      element.setAttribute(X, String.valueOf(position.x));
      element.setAttribute(Y, String.valueOf(position.y));
      result.addContent(element);
    }
    final List<JsbtPersistentPath> selectedPaths = layout.getSelectedPaths();
    // An empty selection writes no element; `parseSelectedPaths` returns an empty list for a
    // missing one.
    if (!selectedPaths.isEmpty()) {
      final Element paths = new Element(SELECTED_PATHS);
      for (JsbtPersistentPath path : selectedPaths) {
        Element pathElement = new Element(PATH);
        // Writes one `id` child per path id, in path order.
        JDOMExternalizerUtil.addChildrenWithValueAttribute(pathElement, ID, path.getIds());
        paths.addContent(pathElement);
      }
      result.addContent(paths);
    }
    return result;
  }

  @Override
  public void loadState(@NotNull Element state) {
    // Clearing first ensures layouts absent from the loaded state do not survive.
    myMap.clear();
    // The cast is needed because `getChildren` is treated as a raw `List` here.
    for (Element element : (List<Element>)state.getChildren(LAYOUT)) {
      final JsbtTreeLayout layout = fromXml(element);
      if (layout != null) {
        add(layout);
      }
    }
  }

  @Nullable
  private static JsbtTreeLayout fromXml(@NotNull Element element) {
    final String layoutPlace = element.getAttributeValue(PLACE);
    // A layout with a missing or blank place cannot be keyed, so it is dropped.
    if (StringUtil.isEmptyOrSpaces(layoutPlace)) {
      return null;
    }
    final Point position = toPoint(element.getChild(SCROLL_VIEW_POSITION));
    final List<JsbtPersistentPath> paths = parseSelectedPaths(element.getChild(SELECTED_PATHS));
    return new JsbtTreeLayout(layoutPlace, position, paths);
  }

  @Nullable
  private static Point toPoint(@Nullable Element element) {
    if (element != null) {
      // An unparsable value falls back to -1 and fails the check below. For example, x="12" with
      // y="abc" gives y = -1, so there is no position; negative coordinates are rejected too.
      final int x = StringUtil.parseInt(element.getAttributeValue(X), -1);
      final int y = StringUtil.parseInt(element.getAttributeValue(Y), -1);
      if (x >= 0 && y >= 0) {
        return new Point(x, y);
      }
    }
    return null;
  }

  @NotNull
  private static List<JsbtPersistentPath> parseSelectedPaths(@Nullable Element selectedPathsElement) {
    if (selectedPathsElement == null) {
      return Collections.emptyList();
    }
    List<Element> list = selectedPathsElement.getChildren(PATH);
    List<JsbtPersistentPath> result = new ArrayList<>();
    for (Element element : list) {
      // A `path` element with no `id` children still adds a path with an empty id list.
      final List<String> ids = JDOMExternalizerUtil.getChildrenValueAttributes(element, ID);
      result.add(new JsbtPersistentPath(ids));
    }
    return result;
  }

  @NotNull
  public static JsbtTreeLayoutManager getInstance(@NotNull Project project) {
    return ServiceManager.getService(project, JsbtTreeLayoutManager.class);
  }
}
