/*
 * Keeps a connection id and one or more named credential sets, and mirrors each set into
 * UserAccountVault once a project is known. The "default" set backs the IConnection user, password
 * and enabled accessors, while extra sets are added through addCredentials. The order of calls
 * matters: before setProject or initializeCredentials runs, a set has no vault key, so setUser and
 * setPassword only change memory. Initializing gives each set a key, writes any complete in-memory
 * pair, and then reads the key back, so stored credentials replace the local ones.
 */
package com.cydevia.synchronizer.spi;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.cydevia.platform.internal.security.UserAccountVault;
import com.cydevia.synchronizer.configuration.IConnection;
import com.cydevia.synchronizer.configuration.IProjectAware;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import javax.validation.constraints.Null;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlID;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Provides most required functionality for creating a connection configuration to external repositories<br>
 * Keeps Id and credentials and helps initializing and storing credentials in {@link UserAccountVault}.<br>
 * Serves as base implementation for a connection.
 */
@XmlRootElement
public abstract class Connection implements IConnection, IProjectAware {

    /**
     * One named credential pair; its id tells sets of the same connection apart and forms the last
     * segment of its vault key.
     */
    protected static class ConnectionCredentials {
        private final String id;
        private String user;
        private String password;

        // only the initialize method can invoke loadCredentials since it needs the vault key
        private String userAccountVaultKey;

        public ConnectionCredentials(String id) {
            this.id = id;
        }

        @XmlTransient
        @JsonIgnore
        public String getPassword() {
            return password;
        }

        @XmlTransient
        public String getUser() {
            return user;
        }

        private void initialize(String projectId, String connectionId) {
            // For example, project "p1", connection "c1" and set id "default" give the key
            // "connectors.p1.c1.default"; a null connection id is formatted as "null".
            this.userAccountVaultKey = String.format("connectors.%s.%s.%s", projectId, connectionId, id);
            // Writing before loading stores a complete local pair first; if the pair is
            // incomplete, nothing is written and whatever the vault holds is loaded instead.
            updateCredentials();
            loadCredentials();
        }

        private void loadCredentials() {
            UserAccountVault.Credentials credentials = UserAccountVault.getInstance().tryGetCredentialsForKey(userAccountVaultKey);
            // When the key has no entry, the current user and password are kept unchanged.
            if (credentials != null) {
                this.user = credentials.getUser();
                this.password = credentials.getPassword();
            }
        }

        @JsonProperty
        public void setPassword(String password) {
            // An empty password counts as unset, which keeps isInitialized false and blocks the
            // vault write.
            if ("".equals(password)) {
                password = null;
            }
            this.password = password;
            updateCredentials();
        }

        public void setUser(String user) {
            this.user = user;
            updateCredentials();
        }

        public boolean isInitialized() {
            // Only null counts as missing here, so a user of "" passes, and so does a password of
            // "" that was set through the constructor rather than through setPassword.
            if (user == null || password == null) {
                return false;
            }
            return true;
        }

        @Override
        public String toString() {
            // The password is left out so that it never appears in log or debug text.
            return "ConnectionCredentials [id=" + id + ", user=" + user + "]";
        }

        private void updateCredentials() {
            // The write happens only when the pair is complete and initialize has assigned a key;
            // setter calls made earlier stay in memory only.
            if (user != null && password != null && userAccountVaultKey != null) {
                Map<String, UserAccountVault.Credentials> addedRecords = Collections.singletonMap(userAccountVaultKey, new UserAccountVault.Credentials(user, password));
                UserAccountVault.getInstance().update(addedRecords, null);
            }
        }

        @Override
        public boolean equals(Object obj) {
            // The comparison covers the id, password and user, the same three fields that hashCode
            // uses, so the two methods stay consistent.
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            ConnectionCredentials other = (ConnectionCredentials) obj;
            if (id == null) {
                if (other.id != null)
                    return false;
            } else if (!id.equals(other.id))
                return false;
            if (password == null) {
                if (other.password != null)
                    return false;
            } else if (!password.equals(other.password))
                return false;
            if (user == null) {
                if (other.user != null)
                    return false;
            } else if (!user.equals(other.user))
                return false;
            return true;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((id == null) ? 0 : id.hashCode());
            result = prime * result + ((password == null) ? 0 : password.hashCode());
            result = prime * result + ((user == null) ? 0 : user.hashCode());
            return result;
        }
    }

    @XmlAttribute
    @XmlID
    private String id;
    /**
     * Every set that initializeCredentials walks; both constructors add the default set first.
     */
    private final Collection<ConnectionCredentials> allCredentials = new ArrayList<>();

    @Null
    private ConnectionCredentials defaultCredentials = new ConnectionCredentials("default");
    private String projectId;

    @Deprecated
    public Connection() {
        allCredentials.add(defaultCredentials);
    }

    public Connection(String id, String user, String password) {
        this.id = id;
        // Assigning the fields directly skips updateCredentials, which has nothing to write to at
        // this point because no vault key exists yet.
        this.defaultCredentials.user = user;
        this.defaultCredentials.password = password;
        allCredentials.add(defaultCredentials);
    }

    /**
     * Duplicates are not checked. A set added after setProject has no vault key, and stays in
     * memory only until initializeCredentials runs again.
     */
    public void addCredentials(ConnectionCredentials credentials){
        allCredentials.add(credentials);
    }

    @Override
    @JsonProperty
    public String getId() {
        return id;
    }

    @Override
    @XmlTransient
    @JsonIgnore
    public String getPassword() {
        return defaultCredentials.getPassword();
    }

    @Override
    @XmlTransient
    @JsonProperty
    public String getUser() {
        return defaultCredentials.getUser();
    }

    @Override
    @JsonProperty
    public void setPassword(String password) {
        defaultCredentials.setPassword(password);
    }

    @Override
    public void setProject(String projectId) {
        // Passing null clears the stored project id but leaves the existing sets and their vault
        // keys as they are.
        if (projectId != null) {
            // Credentials are initialized before the project id is stored.
            initializeCredentials(projectId);
        }
        this.projectId = projectId;
    }

    @Override
    public void initializeCredentials(@NotNull String projectId) {
        for(ConnectionCredentials credentials : allCredentials){
            // All sets share the project and connection id, so their keys differ only by each
            // set's own id.
            credentials.initialize(projectId, id);
        }
    }

    public void setUser(String user) {
        defaultCredentials.setUser(user);
    }

    /**
     * @return an error message, or null when the connection settings are complete
     */
    public @Nullable String check() {
        return null;
    }

    @Override
    @XmlTransient
    public String getProjectId() {
        return projectId;
    }

    /**
     * Unlike setProject, this setter only stores the id and never touches the credentials or the
     * vault.
     */
    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    @Override
    @XmlTransient
    public boolean isEnabled() {
        // Only the default set counts; the state of any added sets has no effect on whether the
        // connection is enabled.
        return defaultCredentials.isInitialized();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // The hash depends on mutable user and password values inside every set, so changing
        // credentials changes the hash of a connection already stored in a hash-based collection.
        result = prime * result + ((allCredentials == null) ? 0 : allCredentials.hashCode());
        result = prime * result + ((defaultCredentials == null) ? 0 : defaultCredentials.hashCode());
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        result = prime * result + ((projectId == null) ? 0 : projectId.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Connection other = (Connection) obj;
        if (allCredentials == null) {
            if(other.allCredentials != null)
                return false;
        }else if(!allCredentials.equals(other.allCredentials)){
            return false;
        }
        if (defaultCredentials == null) {
            if (other.defaultCredentials != null)
                return false;
        } else if (!defaultCredentials.equals(other.defaultCredentials))
            return false;
        if (id == null) {
            if (other.id != null)
                return false;
        } else if (!id.equals(other.id))
            return false;
        if (projectId == null) {
            if (other.projectId != null)
                return false;
        } else if (!projectId.equals(other.projectId))
            return false;
        return true;
    }

	@Override
    public String toString() {
        // Credential sets print through their own toString, which leaves out passwords.
        return "Connection [id=" + id + ", projectId=" + projectId + ", allCredentials=" + allCredentials + ", defaultCredentials=" + defaultCredentials + "]";
    }
}
