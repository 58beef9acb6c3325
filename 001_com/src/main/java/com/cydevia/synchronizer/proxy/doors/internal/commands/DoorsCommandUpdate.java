package com.cydevia.synchronizer.proxy.doors.internal.commands;

import com.cydevia.synchronizer.proxy.doors.internal.dxl.DxlScriptBuilder;
import com.cydevia.synchronizer.proxy.doors.internal.dxl.IDxlScript;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.NotNull;
import org.jsoup.Jsoup;

/**
 * Sets the "Object Heading" of the object with the given Absolute Number; the module is opened
 * for editing by ModuleById.dxl. The heading comes as rich text (HTML) and goes to DOORS as plain
 * text. The answer is ignored.
 */
public class DoorsCommandUpdate extends AbstractDoorsCommand<String> {

    @NotNull
    private final String objectHeading;

    @NotNull
    private final String absoluteNumber;

    public DoorsCommandUpdate(@NotNull final String objectHeading, @NotNull final String absoluteNumber) {
        this.objectHeading = Jsoup.parseBodyFragment(objectHeading).text();
        this.absoluteNumber = absoluteNumber;
    }

    @Override
    @NotNull
    public IDxlScript getScript() {
        // The heading goes in last, so text in it is never taken for a placeholder.
        return DxlScriptBuilder.script("Update.dxl")
                .replaceParameter("absolute.number", absoluteNumber)
                .replaceParameter("object.heading.urlenc", URLEncoder.encode(objectHeading, StandardCharsets.UTF_8))
                .replaceParameter("object.heading", objectHeading.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n"));
    }

    @Override
    @NotNull
    protected String processResult(@NotNull String result) {
        return result;
    }
}
