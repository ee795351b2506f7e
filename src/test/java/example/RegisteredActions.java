/*
 * Reads META-INF/plugin.xml from the class path with a DOM parser. For every action element that
 * has an add-to-group with the given group-id, it creates an instance of the action's class
 * through its no-argument constructor, in document order.
 */
package example;

import com.intellij.openapi.actionSystem.AnAction;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/** The actions that plugin.xml adds to a group of the host's menus, each created as the host creates it. */
public final class RegisteredActions {
  private RegisteredActions() {
  }

  public static List<AnAction> inGroup(String groupId) throws Exception {
    Element root;
    // The try closes the stream once the whole document is parsed. If plugin.xml is not on the
    // class path, the stream is null and parse throws.
    try (InputStream stream = RegisteredActions.class.getResourceAsStream("/META-INF/plugin.xml")) {
      root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stream).getDocumentElement();
    }
    List<AnAction> result = new ArrayList<>();
    // getElementsByTagName searches all descendants, so actions nested inside group elements are
    // found too.
    NodeList actions = root.getElementsByTagName("action");
    for (int i = 0; i < actions.getLength(); i++) {
      Element action = (Element)actions.item(i);
      NodeList groups = action.getElementsByTagName("add-to-group");
      // Every matching add-to-group adds an instance, so an action added twice to the same group
      // appears twice.
      for (int j = 0; j < groups.getLength(); j++) {
        if (groupId.equals(((Element)groups.item(j)).getAttribute("group-id"))) {
          // The class must load and have a no-argument constructor. Any reflection failure is
          // thrown out of inGroup.
          result.add((AnAction)Class.forName(action.getAttribute("class")).getDeclaredConstructor().newInstance());
        }
      }
    }
    return result;
  }
}
