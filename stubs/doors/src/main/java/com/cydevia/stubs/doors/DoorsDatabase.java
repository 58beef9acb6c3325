/*
 * Stand-in of a DOORS database, for the stand-in DOORS client: projects, folders and formal
 * modules with their attribute definitions, objects and links, read from an XML file:
 *
 * <database><project name=".."><folder name="..">
 *   <module id="M1" name="..">
 *     <attribute name=".." type="Integer|String|Text|Enumeration|.." multiValued="true" default=".."><option>..</option></attribute>
 *     <object absNo="1"><value name="Object Heading">..</value><link target="M1/2"/><object absNo="2">..</object></object>
 *   </module>
 * </folder></project></database>
 *
 * Enumeration values are option names, one per line. Answers are the XML the connector's DXL
 * scripts write; a heading update is saved back to the file.
 */
package com.cydevia.stubs.doors;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Tag names map to node types: module gives Formal, folder gives Folder, and any other tag,
 * project included, gives Project; a module's children are not walked, so its attributes and
 * objects never appear as nodes.
 */
public final class DoorsDatabase {

    private final File file;

    private final Document document;

    private DoorsDatabase(File file, Document document) {
        this.file = file;
        this.document = document;
    }

    public static DoorsDatabase load(File file) throws Exception {
        return new DoorsDatabase(file, DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file));
    }

    String projectsXml() {
        StringBuilder xml = new StringBuilder("<projects>");
        for (Element project : children(document.getDocumentElement(), "project")) {
            xml.append("<project>").append(escape(project.getAttribute("name"))).append("</project>");
        }
        return xml.append("</projects>").toString();
    }

    String projectContentXml(String projectName) {
        for (Element project : children(document.getDocumentElement(), "project")) {
            if (project.getAttribute("name").equals(projectName)) {
                StringBuilder xml = new StringBuilder();
                appendNode(project, xml);
                return xml.toString();
            }
        }
        throw new IllegalArgumentException("No project " + projectName);
    }

    private void appendNode(Element element, StringBuilder xml) {
        String type = element.getTagName().equals("module") ? "Formal" : element.getTagName().equals("folder") ? "Folder" : "Project";
        xml.append("<node name=\"").append(escape(element.getAttribute("name"))).append("\" type=\"").append(type).append('"');
        if (element.hasAttribute("id")) {
            xml.append(" id=\"").append(escape(element.getAttribute("id"))).append('"');
        }
        xml.append('>');
        if (!type.equals("Formal")) {
            for (Element child : children(element, null)) {
                appendNode(child, xml);
            }
        }
        xml.append("</node>");
    }

    /** @return the module with that id, or null */
    Element module(String id) {
        for (Element module : elements(document.getDocumentElement(), "module")) {
            if (module.getAttribute("id").equals(id)) {
                return module;
            }
        }
        return null;
    }

    String metadataXml(Element module) {
        StringBuilder xml = new StringBuilder("<metadata><attributes>");
        // An unknown module id reaches here as null from module and yields empty metadata instead
        // of an error; dataXml and linksXml do the same.
        for (Element attribute : module == null ? List.<Element>of() : children(module, "attribute")) {
            String type = attribute.getAttribute("type");
            xml.append("<attribute name=\"").append(escape(attribute.getAttribute("name"))).append("\" AttributeType=\"").append(escape(type))
                    .append("\" CustomAttributeType=\"").append(escape(attribute.hasAttribute("customType") ? attribute.getAttribute("customType") : type))
                    .append("\" multiValued=\"").append(Boolean.parseBoolean(attribute.getAttribute("multiValued"))).append("\">");
            if (attribute.hasAttribute("default")) {
                xml.append("<defaultValue>").append(escape(attribute.getAttribute("default"))).append("</defaultValue>");
            }
            List<Element> options = children(attribute, "option");
            if (!options.isEmpty()) {
                xml.append("<availableOptions>");
                for (Element option : options) {
                    xml.append("<availableOption>").append(escape(option.getTextContent())).append("</availableOption>");
                }
                xml.append("</availableOptions>");
            }
            xml.append("</attribute>");
        }
        return xml.append("</attributes></metadata>").toString();
    }

    String dataXml(Element module) {
        StringBuilder xml = new StringBuilder("<publications><publication><requirements>");
        for (Element object : module == null ? List.<Element>of() : children(module, "object")) {
            appendObject(module, object, xml);
        }
        return xml.append("</requirements></publication></publications>").toString();
    }

    private void appendObject(Element module, Element object, StringBuilder xml) {
        xml.append("<Object><attributes><attribute name=\"Absolute Number\"><attributeValue>").append(escape(object.getAttribute("absNo")))
                .append("</attributeValue></attribute>");
        for (Element value : children(object, "value")) {
            String name = value.getAttribute("name");
            xml.append("<attribute name=\"").append(escape(name)).append("\"><attributeValue>");
            Element definition = definition(module, name);
            if (definition.getAttribute("type").equals("Enumeration")) {
                List<String> options = new ArrayList<>();
                children(definition, "option").forEach(option -> options.add(option.getTextContent()));
                // The text is split into lines with surrounding whitespace trimmed, and each
                // option name is written as its index in the definition's option list: with
                // options Low, Medium, High, the text "High" becomes <v>2</v>, and a name not in
                // the list throws.
                for (String selected : value.getTextContent().trim().split("\\s*\n\\s*")) {
                    int index = options.indexOf(selected);
                    if (index < 0) {
                        throw new IllegalArgumentException("No option " + selected + " in " + name);
                    }
                    xml.append("<v>").append(index).append("</v>");
                }
            } else {
                xml.append(escape(value.getTextContent()));
            }
            xml.append("</attributeValue></attribute>");
        }
        xml.append("</attributes>");
        List<Element> children = children(object, "object");
        if (!children.isEmpty()) {
            xml.append("<children>");
            for (Element child : children) {
                appendObject(module, child, xml);
            }
            xml.append("</children>");
        }
        xml.append("</Object>");
    }

    private Element definition(Element module, String name) {
        for (Element attribute : children(module, "attribute")) {
            if (attribute.getAttribute("name").equals(name)) {
                return attribute;
            }
        }
        throw new IllegalArgumentException("No attribute " + name + " in module " + module.getAttribute("id"));
    }

    String linksXml(Element module) {
        StringBuilder xml = new StringBuilder("<links>");
        // Objects are found at any depth, so links of nested objects are listed too; the source is
        // the module id, a slash and the object's absNo, such as "M1/2".
        for (Element object : module == null ? List.<Element>of() : elements(module, "object")) {
            for (Element link : children(object, "link")) {
                xml.append("<link source=\"").append(escape(module.getAttribute("id") + "/" + object.getAttribute("absNo"))).append("\" target=\"")
                        .append(escape(link.getAttribute("target"))).append("\"/>");
            }
        }
        return xml.append("</links>").toString();
    }

    /**
     * Sets the Object Heading of the object with that Absolute Number and saves the file.
     *
     * @return false when the module has no such object
     */
    boolean updateHeading(Element module, String absNo, String heading) {
        for (Element object : elements(module, "object")) {
            if (object.getAttribute("absNo").equals(absNo)) {
                Element value = null;
                for (Element candidate : children(object, "value")) {
                    if (candidate.getAttribute("name").equals("Object Heading")) {
                        value = candidate;
                    }
                }
                if (value == null) {
                    value = document.createElement("value");
                    value.setAttribute("name", "Object Heading");
                    // A missing heading value is added as the object's first child, and save then
                    // rewrites the whole file.
                    object.insertBefore(value, object.getFirstChild());
                }
                value.setTextContent(heading);
                save();
                return true;
            }
        }
        return false;
    }

    private void save() {
        try {
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(file));
        } catch (Exception e) {
            throw new IllegalStateException("Could not save " + file, e);
        }
    }

    /** @return the child elements with that tag name, or all child elements when it is null */
    private static List<Element> children(Element parent, String tagName) {
        List<Element> children = new ArrayList<>();
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element && (tagName == null || ((Element) child).getTagName().equals(tagName))) {
                children.add((Element) child);
            }
        }
        return children;
    }

    /** @return the descendant elements with that tag name, in document order */
    private static List<Element> elements(Element parent, String tagName) {
        List<Element> elements = new ArrayList<>();
        NodeList nodes = parent.getElementsByTagName(tagName);
        for (int i = 0; i < nodes.getLength(); i++) {
            elements.add((Element) nodes.item(i));
        }
        return elements;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
