/*
 * Stand-in of the Cydevia platform: the user account vault, credentials under keys.
 * When the system property com.cydevia.data names a folder, the vault is kept in the file
 * user-account-vault.properties there (key.user and key.password lines), so it outlives a restart.
 */
package com.cydevia.platform.internal.security;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

public class UserAccountVault {

    private static final UserAccountVault INSTANCE = new UserAccountVault();

    private final Map<String, Credentials> records = new LinkedHashMap<String, Credentials>();

    private File loadedFrom;

    public static class Credentials {

        private final String user;

        private final String password;

        public Credentials(String user, String password) {
            this.user = user;
            this.password = password;
        }

        public String getUser() {
            return user;
        }

        public String getPassword() {
            return password;
        }
    }

    public static UserAccountVault getInstance() {
        return INSTANCE;
    }

    private File file() {
        String data = System.getProperty("com.cydevia.data");
        return data == null ? null : new File(data, "user-account-vault.properties");
    }

    /** Reads the vault file when the data folder changed since the last read. */
    private void load() {
        File file = file();
        if (file == null || file.equals(loadedFrom)) {
            return;
        }
        loadedFrom = file;
        records.clear();
        if (!file.exists()) {
            return;
        }
        Properties properties = new Properties();
        try (Reader in = new FileReader(file)) {
            properties.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (String name : properties.stringPropertyNames()) {
            if (name.endsWith(".user")) {
                String key = name.substring(0, name.length() - ".user".length());
                records.put(key, new Credentials(properties.getProperty(name), properties.getProperty(key + ".password")));
            }
        }
    }

    public synchronized Map<String, Credentials> getRecords() {
        load();
        return new LinkedHashMap<String, Credentials>(records);
    }

    public synchronized Credentials tryGetCredentialsForKey(String key) {
        load();
        return records.get(key);
    }

    public synchronized void update(Map<String, Credentials> added, Collection<String> removed) {
        load();
        if (added != null) {
            records.putAll(added);
        }
        if (removed != null) {
            records.keySet().removeAll(removed);
        }
        File file = file();
        if (file == null) {
            return;
        }
        Properties properties = new Properties();
        for (Map.Entry<String, Credentials> record : records.entrySet()) {
            properties.setProperty(record.getKey() + ".user", record.getValue().getUser());
            properties.setProperty(record.getKey() + ".password", record.getValue().getPassword());
        }
        file.getParentFile().mkdirs();
        try (Writer out = new FileWriter(file)) {
            properties.store(out, "user account vault");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
