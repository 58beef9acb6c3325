/*
 * Holds the settings for one proxy of the system identified as "CYDEVIA": an account vault key,
 * project, type, query, space and document strings, plus four flags. JAXB annotations on the
 * getters decide which values become XML attributes, and Jackson ignores unknown JSON properties
 * when reading. No connection is kept, since the connection accessors store and return nothing.
 * equals and hashCode both cover all ten fields, so two configurations with the same values are
 * equal and hash alike.
 */
package com.cydevia.synchronizer.proxy.cydevia;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.cydevia.synchronizer.IProxyConfiguration;
import com.cydevia.synchronizer.configuration.IConnection;
import com.cydevia.synchronizer.configuration.IProjectAware;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * JSON input with properties that have no matching setter is read without error, and those
 * properties are dropped.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class CydeviaProxyConfiguration implements IProxyConfiguration,IProjectAware {
    
    /**
     * getSystemIdentifier returns this constant for every instance, whatever the field values are.
     */
    public static final String SYSTEM_ID = "CYDEVIA";
    
    private String accountVaultKey;
    
    private String project;
    
    private String type;
    
    private String query;
    
    private String space;
    
    private String document;
    
    /**
     * All four flags start false, so a source that omits one leaves that option off.
     */
    private boolean useCurrentUser = false;
    
    private boolean useTitleAsRoot = false;
    
    private boolean canDefineLayouts = false;
    
    private boolean ignoreStructureLinks = false;
    
    @XmlAttribute
    @Nullable
    public String getAccountVaultKey() {
        return accountVaultKey;
    }

    public void setAccountVaultKey(@NotNull String accountVaultKey) {
        this.accountVaultKey = accountVaultKey;
    }
    
    /**
     * The project is left out of XML output, so it has to be supplied through setProject.
     */
    @XmlTransient
    @NotNull
    public String getProject() {
        return project;
    }
    
    @XmlAttribute
    @Nullable
    public String getType() {
        return type;
    }
    
    @XmlAttribute
    @Nullable
    public String getQuery() {
        return query;
    }
    
    @Override
    public void setProject(String project) {
        this.project=project;
    }
    
    public void setType(@NotNull String type) {
        this.type=type;
    }
    
    public void setQuery(@NotNull String query) {
        this.query=query;
    }
    
    @Override
    @NotNull
    public String getSystemIdentifier() {
        return SYSTEM_ID;
    }

    /**
     * No connection is held: this always returns null, and setConnection discards its argument.
     */
    @Override
    @XmlTransient
    @Nullable
    public IConnection getConnection(){
        return null;
    }

    @XmlAttribute
    @Nullable
    public String getSpace() {
        return space;
    }

    public void setSpace(@Nullable String space) {
        this.space = space;
    }

    @XmlAttribute
    @Nullable
    public String getDocument() {
        return document;
    }

    public void setDocument(@Nullable String document) {
        this.document = document;
    }

    @Override
    public void setConnection(@Nullable IConnection connection) {
        //do nothing
	}

    @XmlAttribute
    public boolean isUseCurrentUser() {
        return useCurrentUser;
    }

    public void setUseCurrentUser(boolean useCurrentUser) {
        this.useCurrentUser = useCurrentUser;
    }
    
    @XmlAttribute
    public boolean isUseTitleAsRoot() {
        return useTitleAsRoot;
    }

    public void setUseTitleAsRoot(boolean useTitleAsRoot) {
        this.useTitleAsRoot = useTitleAsRoot;
    }

    /**
     * Like project, this flag is excluded from XML, so a bound document never carries it.
     */
    @XmlTransient
    public boolean isCanDefineLayouts() {
        return canDefineLayouts;
    }

    public void setCanDefineLayouts(boolean canDefineLayouts) {
        this.canDefineLayouts = canDefineLayouts;
    }
    
    public boolean isIgnoreStructureLinks() {
        return ignoreStructureLinks;
    }

    public void setIgnoreStructureLinks(boolean ignoreStructureLinks) {
        this.ignoreStructureLinks = ignoreStructureLinks;
    }

    /**
     * Each field is folded in as result = 31 * result + fieldHash, with null counting as 0 and
     * booleans as 1231 or 1237, the same values Boolean.hashCode uses. For example, a null
     * accountVaultKey gives 31 * 1 + 0 = 31, and then a false canDefineLayouts gives 31 * 31 +
     * 1237 = 2198.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((accountVaultKey == null) ? 0 : accountVaultKey.hashCode());
        result = prime * result + (canDefineLayouts ? 1231 : 1237);
        result = prime * result + ((document == null) ? 0 : document.hashCode());
        result = prime * result + (ignoreStructureLinks ? 1231 : 1237);
        result = prime * result + ((project == null) ? 0 : project.hashCode());
        result = prime * result + ((query == null) ? 0 : query.hashCode());
        result = prime * result + ((space == null) ? 0 : space.hashCode());
        result = prime * result + ((type == null) ? 0 : type.hashCode());
        result = prime * result + (useCurrentUser ? 1231 : 1237);
        result = prime * result + (useTitleAsRoot ? 1231 : 1237);
        return result;
    }

    /**
     * Only objects of exactly this class can match, because getClass is compared, so a subclass
     * instance is never equal. Each string field is compared null-safely. A field added to the
     * class must be added both here and in hashCode, or equal objects could hash differently.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        CydeviaProxyConfiguration other = (CydeviaProxyConfiguration) obj;
        if (accountVaultKey == null) {
            if (other.accountVaultKey != null) {
                return false;
            }
        } else if (!accountVaultKey.equals(other.accountVaultKey)) {
            return false;
        }
        if (canDefineLayouts != other.canDefineLayouts) {
            return false;
        }
        if (document == null) {
            if (other.document != null) {
                return false;
            }
        } else if (!document.equals(other.document)) {
            return false;
        }
        if (ignoreStructureLinks != other.ignoreStructureLinks) {
            return false;
        }
        if (project == null) {
            if (other.project != null) {
                return false;
            }
        } else if (!project.equals(other.project)) {
            return false;
        }
        if (query == null) {
            if (other.query != null) {
                return false;
            }
        } else if (!query.equals(other.query)) {
            return false;
        }
        if (space == null) {
            if (other.space != null) {
                return false;
            }
        } else if (!space.equals(other.space)) {
            return false;
        }
        if (type == null) {
            if (other.type != null) {
                return false;
            }
        } else if (!type.equals(other.type)) {
            return false;
        }
        if (useCurrentUser != other.useCurrentUser) {
            return false;
        }
        if (useTitleAsRoot != other.useTitleAsRoot) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Lists all ten fields in declaration order, with null strings printed as "null".
        return "CydeviaProxyConfiguration [accountVaultKey=" + accountVaultKey + ", project=" + project + ", type=" + type + ", query=" + query + ", space=" + space + ", document="
                + document + ", useCurrentUser=" + useCurrentUser + ", useTitleAsRoot=" + useTitleAsRoot + ", canDefineLayouts=" + canDefineLayouts + ", ignoreStructureLinks="
                + ignoreStructureLinks + "]";
    }
}
