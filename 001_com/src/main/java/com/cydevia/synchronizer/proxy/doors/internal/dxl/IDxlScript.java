package com.cydevia.synchronizer.proxy.doors.internal.dxl;

import org.jetbrains.annotations.NotNull;

/**
 * Encapsulates a DXL script.
 */
public interface IDxlScript {

    /**
     * Replaces a parameter in the script with a given value.
     * @param parameterName
     * @param value
     * @return this script
     */
    @NotNull
    IDxlScript replaceParameter(@NotNull String parameterName, @NotNull String value);

}
