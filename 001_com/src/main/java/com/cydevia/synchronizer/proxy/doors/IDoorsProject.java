/*
 * A DOORS project known by name whose content tree is loaded on request.
 */
package com.cydevia.synchronizer.proxy.doors;

import org.jetbrains.annotations.NotNull;

public interface IDoorsProject {

    @NotNull
    String getName();

    @NotNull
    ProjectNode loadContent();

}
