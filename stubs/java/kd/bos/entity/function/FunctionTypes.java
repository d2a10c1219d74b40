// Stand-in for the host platform (not its code): written from the module's calls, only what they use.
package kd.bos.entity.function;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A function catalog: groups and functions, read from an XML file such as the platform's own FunctionTypes.xml.
 */
public class FunctionTypes {
    private static FunctionTypes platformTypes;
    private final List<FunctionGroup> functionGroups = new ArrayList<>();
    private final List<FunctionType> functionTypes = new ArrayList<>();

    public static synchronized FunctionTypes get() {
        if (platformTypes == null) {
            platformTypes = get(FunctionTypes.class.getResource("FunctionTypes.xml"), false);
        }
        return platformTypes;
    }

    public static FunctionTypes get(URL url, boolean refresh) {
        if (url == null) {
            return null;
        }
        try (InputStream in = url.openStream()) {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
            FunctionTypes types = new FunctionTypes();
            NodeList groups = root.getElementsByTagName("FunctionGroup");
            for (int i = 0; i < groups.getLength(); i++) {
                Element e = (Element) groups.item(i);
                types.functionGroups.add(new FunctionGroup(e.getAttribute("Id"), Integer.parseInt(e.getAttribute("Seq"))));
            }
            NodeList functions = root.getElementsByTagName("FunctionType");
            for (int i = 0; i < functions.getLength(); i++) {
                Element e = (Element) functions.item(i);
                types.functionTypes.add(new FunctionType(e.getAttribute("Id"), e.getAttribute("GroupId"),
                        e.getAttribute("SettingFormId"), Integer.parseInt(e.getAttribute("Seq"))));
            }
            return types;
        } catch (Exception e) {
            throw new IllegalStateException("function catalog unreadable: " + url, e);
        }
    }

    public List<FunctionGroup> getFunctionGroups() {
        return functionGroups;
    }

    public List<FunctionType> getFunctionTypes() {
        return functionTypes;
    }
}
