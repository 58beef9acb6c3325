/*
 * A project handle holding only a name and the connection; nothing is fetched when it is
 * constructed.
 */
package com.cydevia.synchronizer.proxy.doors.internal;

import com.cydevia.synchronizer.proxy.doors.IDoorsProject;
import com.cydevia.synchronizer.proxy.doors.ProjectNode;
import com.cydevia.synchronizer.proxy.doors.internal.commands.LoadProjectContentCommand;

import org.jetbrains.annotations.NotNull;

public class ActiveDoorsProject implements IDoorsProject {

    @NotNull
    private final String name;

    @NotNull
    private final InternalDoorsConnection connection;

    public ActiveDoorsProject(@NotNull final String name, @NotNull final InternalDoorsConnection connection) {
        this.name = name;
        this.connection = connection;
    }

    @Override
    @NotNull
    public String getName() {
        return name;
    }

    /**
     * Each call sends a new LoadProjectContentCommand through the connection, so content is
     * fetched again every time and not cached.
     */
    @Override
    @NotNull
    public ProjectNode loadContent() {
        return connection.execute(new LoadProjectContentCommand(name));
    }
}
