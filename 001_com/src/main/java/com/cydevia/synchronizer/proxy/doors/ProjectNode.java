package com.cydevia.synchronizer.proxy.doors;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An item of a DOORS project tree: the project, a folder or a module, as
 * <node name=".." type="Project|Folder|Formal|Link|Descriptive" id=".."><node …/>…</node>.
 * The id of a formal module is the module id of a DoorsProxyConfiguration.
 */
@XmlRootElement(name = "node")
@XmlAccessorType(XmlAccessType.FIELD)
public class ProjectNode {

    @XmlAttribute
    private String name;

    @XmlAttribute
    private String type;

    @XmlAttribute
    private String id;

    @XmlElement(name = "node")
    @NotNull
    private List<ProjectNode> children = new ArrayList<>();

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    @Nullable
    public String getId() {
        return id;
    }

    @NotNull
    public List<ProjectNode> getChildren() {
        return children;
    }
}
