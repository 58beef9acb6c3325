/*
 * Holds a mapping configuration together with a template name and two flags, and is bound to XML
 * as a root element. The name is marked transient on both the field and the getter, so it is
 * neither written to XML nor read back from it.
 */
package com.cydevia.synchronizer.proxy.configuration;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.jetbrains.annotations.NotNull;

@XmlRootElement
public class SpecificationTemplate {

    protected MappingConfiguration mappingConfiguration;

    /**
     * A template read from XML has no name until setTemplateName is called.
     */
    @XmlTransient
    private String templateName;
    private boolean isForImport;
    private boolean isForRIF;

    /**
     * Returns whatever the setter or the XML binding stored; nothing here creates a default.
     */
    @NotNull
    public MappingConfiguration getMappingConfiguration() {
        return mappingConfiguration;
    }

    public void setMappingConfiguration(@NotNull final MappingConfiguration mappingConfiguration) {
        this.mappingConfiguration = mappingConfiguration;
    }

    @XmlTransient
    @NotNull
    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(final @NotNull String templateName) {
        this.templateName = templateName;
    }

    public boolean isForImport() {
        return isForImport;
    }

    public void setForImport(final boolean forImport) {
        isForImport = forImport;
    }

    public boolean isForRIF() {
        return isForRIF;
    }

    public void setForRIF(final boolean forRIF) {
        isForRIF = forRIF;
    }

}
