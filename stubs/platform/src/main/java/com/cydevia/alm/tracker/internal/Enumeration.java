/*
 * Stand-in of the Cydevia platform: an enumeration of a project (work item types, statuses, link
 * roles, ...). Its first option is the default; an unknown id is wrapped into a new option.
 */
package com.cydevia.alm.tracker.internal;

import com.cydevia.alm.tracker.model.IHyperlinkRoleOpt;
import com.cydevia.alm.tracker.model.ILinkRoleOpt;
import com.cydevia.alm.tracker.model.IPriorityOpt;
import com.cydevia.alm.tracker.model.IStatusOpt;
import com.cydevia.alm.tracker.model.ITestStepKeyOpt;
import com.cydevia.alm.tracker.model.ITypeOpt;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.IEnumeration;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Enumeration<T extends IEnumOption> implements IEnumeration<T> {

    /** An option; equal to every option of the same enumeration with the same id. */
    public static class Opt implements ITypeOpt, IStatusOpt, ILinkRoleOpt, IHyperlinkRoleOpt, ITestStepKeyOpt {
        private final String enumId;
        private final String id;
        private final String name;
        private final Map<String, String> properties;

        Opt(String enumId, String id, String name, Map<String, String> properties) {
            this.enumId = enumId;
            this.id = id;
            this.name = name;
            this.properties = properties;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getProperty(String key) {
            return properties.get(key);
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof Opt && ((Opt) obj).enumId.equals(enumId) && ((Opt) obj).id.equals(id);
        }

        @Override
        public int hashCode() {
            return Objects.hash(enumId, id);
        }

        @Override
        public String toString() {
            return id;
        }
    }

    /** A priority; its standard option id is its own id unless given. */
    public static class PriorityOpt extends Opt implements IPriorityOpt {
        PriorityOpt(String enumId, String id, String name, Map<String, String> properties) {
            super(enumId, id, name, properties);
        }

        @Override
        public String getProperty(String key) {
            String value = super.getProperty(key);
            return value == null && key.equals("standardOptionId") ? getId() : value;
        }
    }

    private final String id;

    private final List<T> options = new ArrayList<>();

    Enumeration(String id) {
        this.id = id;
    }

    void add(String optionId, String name, Map<String, String> properties) {
        options.add(create(optionId, name, properties));
    }

    @SuppressWarnings("unchecked")
    private T create(String optionId, String name, Map<String, String> properties) {
        return (T) (id.equals("priority") ? new PriorityOpt(id, optionId, name, properties)
                : new Opt(id, optionId, name, properties));
    }

    @Override
    public List<T> getAllOptions() {
        return new ArrayList<>(options);
    }

    @Override
    public List<T> getAvailableOptions(String typeId) {
        return getAllOptions();
    }

    @Override
    public T getDefaultOption(String typeId) {
        return options.isEmpty() ? null : options.get(0);
    }

    @Override
    public T wrapOption(String optionId) {
        if (optionId == null) {
            return null;
        }
        return options.stream().filter(o -> o.getId().equals(optionId)).findFirst()
                .orElseGet(() -> create(optionId, optionId, Map.of()));
    }
}
