/*
 * Routes commands between server code and a remote DOORS client, keyed by connection id. Callers
 * enqueue commands with addCommand or execute, and the client side takes them with
 * removeCommand(connectionId). trackExecution records each sent command under a fresh id until
 * trackResult or trackError delivers its answer. registerConnection must run first, because every
 * other per-connection method throws NotFoundException for an unknown id. closeConnection fails
 * all queued and waiting commands with an error before dropping both maps.
 */
package com.cydevia.synchronizer.proxy.doors.internal;

import com.google.inject.Singleton;
import com.cydevia.core.config.Configuration;
import com.cydevia.core.util.UUID;
import com.cydevia.synchronizer.proxy.doors.internal.commands.IDoorsCommand;
import com.cydevia.synchronizer.proxy.doors.internal.dxl.DxlScriptBuilder;
import com.sun.jersey.api.NotFoundException;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Singleton
public class DoorsCommandProcessor implements ICommandProcessor {

    private static final Logger log = Logger.getLogger(DoorsCommandProcessor.class);

    /**
     * Pending commands per connection. The ArrayDeque is not thread-safe, so every access below
     * synchronizes on the queue itself.
     */
    @NotNull
    private Map<String, Queue<IDoorsCommand<?>>> commandQueues = new ConcurrentHashMap<>();

    /**
     * Commands that were scheduled for the connection, but for which no results were received yet.
     */
    @NotNull
    private Map<String, Map<String, IDoorsCommand<?>>> executedCommands = new ConcurrentHashMap<>();

    /**
     * Read once when the singleton is built, then inserted into every init script.
     */
    @NotNull
    private final String baseUrl = Configuration.getInstance().getBaseURL().toString();

    @Override
    @NotNull
    public String trackExecution(@NotNull final String connectionId, @NotNull final IDoorsCommand<?> command) {
        final Map<String, IDoorsCommand<?>> commands = getExecutedCommands(connectionId);
        final String commandId = UUID.nextUUID();
        commands.put(commandId, command);

        if (log.isDebugEnabled()) {
            log.debug(String.format("Executing command %s with ID %s in connection %s.", command, commandId, connectionId));
        }
        if (log.isTraceEnabled()) {
            log.trace(command.toString());
        }

        return commandId;
    }

    @NotNull
    private Map<String, IDoorsCommand<?>> getExecutedCommands(final String connectionId) {
        // A missing entry means the connection was never registered or has already been closed.
        final Map<String, IDoorsCommand<?>> commands = executedCommands.get(connectionId);
        if (commands == null) {
            throw createMissingConnectionException(connectionId);
        }
        return commands;
    }

    @Override
    public void trackResult(@NotNull final String connectionId, @NotNull final String commandId, @NotNull final String result) {
        if (log.isDebugEnabled()) {
            log.debug(String.format("Received result for command %s.", commandId));
        }
        if (log.isTraceEnabled()) {
            log.trace(result);
        }

        // Removing the command before setting the result means a second result for the same id
        // finds nothing and is rejected with NotFoundException instead of being applied twice.
        removeCommand(connectionId, commandId).setResult(result);
    }

    @NotNull
    private IDoorsCommand<?> removeCommand(@NotNull final String connectionId, @NotNull final String commandId) {
        final IDoorsCommand<?> command = getExecutedCommands(connectionId).remove(commandId);
        if (command == null) {
            throw new NotFoundException(String.format("Connection with id %s has no command with %s waiting for a result.", connectionId, commandId));
        }
        return command;
    }

    @Override
    public void trackError(@NotNull final String connectionId, @NotNull final String commandId, @NotNull final String error) {
        if (log.isDebugEnabled()) {
            log.debug(String.format("Received error for command %s:\n%s", commandId, error));
        }
        // Like trackResult, the command leaves the waiting map first, so only the first answer for
        // an id is delivered.
        removeCommand(connectionId, commandId).setError(error);
    }

    @Override
    @Nullable
    public IDoorsCommand<?> removeCommand(@NotNull final String connectionId) {

        final Queue<IDoorsCommand<?>> queue = getQueue(connectionId);
        synchronized (queue) {
            while (true) {
                if (queue.isEmpty()) {
                    return null;

                }
                final IDoorsCommand<?> command = queue.remove();
                if (command.canBeExecuted()) {
                    return command;
                }
            }
        }

    }

    private Queue<IDoorsCommand<?>> getQueue(final String connectionId) {
        final Queue<IDoorsCommand<?>> queue = commandQueues.get(connectionId);

        if (queue != null) {
            return queue;
        }

        throw createMissingConnectionException(connectionId);
    }

    @NotNull
    private NotFoundException createMissingConnectionException(@NotNull final String connectionId) {
        return new NotFoundException(String.format("Connection %s does not exist.", connectionId));
    }

    @Override
    public <T> IDoorsCommand<T> addCommand(@NotNull final String connectionId, @NotNull final IDoorsCommand<T> command) {
        if (log.isDebugEnabled()) {
            log.debug(String.format("Added command %s to connection %s.", command, connectionId));
        }

        final Queue<IDoorsCommand<?>> queue = getQueue(connectionId);
        synchronized (queue) {
            queue.add(command);
        }

        return command;
    }

    @Override
    public void registerConnection(@NotNull final String connectionId) {
        // Replaces any existing queue and waiting map for the id, so registering an id twice
        // discards what was pending under it. The waiting map is synchronized because
        // trackExecution, trackResult and closeConnection all read or change it.
        commandQueues.put(connectionId, new ArrayDeque<>());
        executedCommands.put(connectionId, Collections.synchronizedMap(new HashMap<>()));
    }

    @Override
    @NotNull
    public String getInitScript(@NotNull final String connectionId) {
        // Fills RunCommands.dxl with the server base URL and the connection id; the connection
        // need not be registered for this.
        return DxlScriptBuilder.script("RunCommands.dxl")
                .replaceParameter("cydevia.base.url", baseUrl)
                .replaceParameter("connection.id", connectionId)
                .toString();
    }

    @Override
    public void closeConnection(@NotNull String connectionId) {
        // Looking up the queue first means closing an unknown or already closed id throws before
        // anything is changed.
        final Queue<IDoorsCommand<?>> queue = getQueue(connectionId);
        synchronized (queue) {
            for (IDoorsCommand<?> command : queue) {
                command.setError("Connection closed.");
            }
        }
        commandQueues.remove(connectionId);

        final Map<String, IDoorsCommand<?>> waitingMap = getExecutedCommands(connectionId);
        final Collection<IDoorsCommand<?>> waitingCommands = waitingMap.values();
        // Iterating the values view of a synchronizedMap must hold the map's own lock, hence this
        // block.
        synchronized (waitingMap) {
            for (IDoorsCommand<?> command : waitingCommands) {
                command.setError("Connection closed.");
            }
        }
        executedCommands.remove(connectionId);
    }

    @Nullable
    @Override
    public <T> T execute(@NotNull final String connectionId, @NotNull final IDoorsCommand<T> command) {
        // Enqueues the command and hands back whatever its getResult returns.
        return addCommand(connectionId, command).getResult();
    }
}
