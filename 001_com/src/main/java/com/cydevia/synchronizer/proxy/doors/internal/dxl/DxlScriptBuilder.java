package com.cydevia.synchronizer.proxy.doors.internal.dxl;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.NotNull;

/**
 * A builder for DXL scripts.
 * To create a new instance, use {@link #create()}.
 * To add scripts to a builder instance, use {@link #add(String)} or {@link #add(IDxlScript)}.
 */
public class DxlScriptBuilder implements IDxlScript {

    /**
     * A DXL script.
     * Instances of this type can be created with {@link DxlScriptBuilder#scriptWithContent(String)} or
     * {@link DxlScriptBuilder#script(String)}.
     */
    public static class DxlScript implements IDxlScript {

        /**
         * Not final because replaceParameter rewrites the content in place, so every holder of
         * this instance sees each substitution.
         */
        @NotNull
        private String script;

        private DxlScript(@NotNull String script) {
            this.script = script;
        }

        @NotNull
        @Override
        public DxlScript replaceParameter(@NotNull String parameterName, @NotNull String value) {
            // Placeholders are written as %name% and every occurrence is replaced literally, not
            // as a regex. For example, parameter "id" with value "42" turns "open %id%" into "open
            // 42". An unknown name leaves the script unchanged.
            script = script.replace("%" + parameterName + "%", value);
            return this;
        }

        @NotNull
        @Override
        public String toString() {
            return script;
        }

    }

    /**
     * Keeps insertion order, and toString emits the scripts in that same order.
     */
    private Collection<IDxlScript> scripts = new ArrayList<IDxlScript>();

    /**
     * Loads the DXL script file with the provided name and creates a new script instance with its
     * content.
     * 
     * @param scriptName
     * @return the created script instance
     */
    public static DxlScript script(String scriptName) {
        return new DxlScript(loadScript(scriptName));
    }

    /**
     * Creates a new {@link IDxlScript} with the given content.
     * 
     * @param script
     * @return the created script instance
     */
    public static DxlScript scriptWithContent(String script) {
        return new DxlScript(script);
    }

    /**
     * Creates a new builder instance. Use {@link #add(String)} or {@link #add(IDxlScript)} to add
     * scripts.
     * 
     * @return a script builder instance
     */
    public static DxlScriptBuilder create() {
        return new DxlScriptBuilder();
    }

    /**
     * Adds a script to this builder.
     * 
     * @param script
     *            an {@link IDxlScript}
     * @return the builder instance
     */
    public DxlScriptBuilder add(@NotNull IDxlScript script) {
        scripts.add(script);
        return this;
    }

    /**
     * Wraps a script content into a {@link DxlScript} instance and adds it to this builder.
     * 
     * @param script
     *            the script content
     * @return the builder instance
     */
    public DxlScriptBuilder add(@NotNull String script) {
        scripts.add(new DxlScript(script));
        return this;
    }

    @NotNull
    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        // Each script is followed by a newline, so adding "a" then "b" renders "a\nb\n"; an empty
        // builder renders "".
        for (IDxlScript dxlScript : scripts) {
            result.append(dxlScript.toString());
            result.append("\n");
        }
        return result.toString();
    }

    @NotNull
    private static String loadScript(@NotNull String scriptName) {
        // The lookup is class-relative, so a plain name resolves in this class's package.
        InputStream resourceAsStream = DxlScriptBuilder.class.getResourceAsStream(scriptName);
        try {
            // ISO-8859-1 maps every byte to exactly one char, so decoding never fails on the
            // file's bytes.
            return IOUtils.toString(resourceAsStream, StandardCharsets.ISO_8859_1);
        } catch (IOException e) {
            // Wrapped unchecked so callers such as script(String) need not declare IOException.
            throw new RuntimeException(e);
        } finally {
            IOUtils.closeQuietly(resourceAsStream);
        }
    }

    @NotNull
    @Override
    public IDxlScript replaceParameter(@NotNull String parameterName, @NotNull String value) {
        // Each added script is changed in place; nested builders pass the call on to their own
        // scripts.
        for (IDxlScript dxlScript : scripts) {
            dxlScript.replaceParameter(parameterName, value);
        }
        return this;
    }

}
