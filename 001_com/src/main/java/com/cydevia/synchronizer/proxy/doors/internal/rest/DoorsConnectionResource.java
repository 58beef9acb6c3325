package com.cydevia.synchronizer.proxy.doors.internal.rest;

import com.cydevia.synchronizer.proxy.doors.IDoorsConnection;
import com.cydevia.synchronizer.proxy.doors.IDoorsService;
import com.cydevia.synchronizer.proxy.doors.internal.ICommandProcessor;
import com.cydevia.synchronizer.proxy.doors.internal.commands.IDoorsCommand;
import com.cydevia.synchronizer.proxy.doors.internal.dxl.DxlScriptBuilder;
import com.sun.jersey.api.NotFoundException;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;

import org.jetbrains.annotations.NotNull;

/**
 * 
 * This REST resource is used to interact with DOORS. Each resource handles a single DOORS
 * connection: it hands {@link IDoorsCommand} instances to DOORS, receives their results and
 * allows closing the connection.
 * 
 */
@Produces("text/plain")
@Path("connections/{id}")
public class DoorsConnectionResource {

    @NotNull
    private final ICommandProcessor commandProcessor;

    @NotNull
    private final IDoorsService doorsService;

    /**
     * Taken from the {id} path segment; every method here acts on this one connection.
     */
    @NotNull
    private String connectionId;

    public DoorsConnectionResource(@NotNull @Context ICommandProcessor commandProcessor, @NotNull @Context IDoorsService doorsService,
            @PathParam("id") String connectionId) {
        this.commandProcessor = commandProcessor;
        this.doorsService = doorsService;
        this.connectionId = connectionId;
    }

    /**
     * This method is called by DOORS and returns the next command to execute. If there are none, an
     * empty string is returned.
     * <p>
     * If a command is available, the returned DXL script consists of:
     * <ol>
     * <li>the command execution ID used to track the command execution</li>
     * <li>a declaration of the <code>result</code> string</li>
     * <li>the DXL script of the command</li>
     * <li>a statement returning the result</li>
     * </ol>
     * DOORS posts the result to {@link #trackResult(String, String)}.
     * 
     * @return the DXL script to execute, or an empty string
     */
    @GET
    @Path("nextCommand")
    public String nextCommand() {
        IDoorsCommand<?> command = commandProcessor.removeCommand(connectionId);
        // An empty string tells the DOORS side that there is nothing to run on this poll.
        if (command == null) {
            // no command available
            return "";
        } else {
            // Tracking is registered before the script is returned, so a result posted back under
            // this ID can be matched.
            String commandId = commandProcessor.trackExecution(connectionId, command);
            // Order matters: the ID comes first, result must be declared before the command script
            // assigns it, and return_ must come last to hand back its final value.
            return DxlScriptBuilder.create().add(commandId) //
                    .add("string result = \"\"").add(command.execute()) //
                    .add("return_ result").toString();
        }
    }

    /**
     * Internal method called by DOORS after a command has been executed.
     * 
     * @param commandId
     * @param result
     */
    @POST
    @Path("/commands/{commandId}/result")
    @Produces("text/plain")
    public void trackResult(@PathParam("commandId") String commandId, @NotNull String result) {
        // result is the raw request body as posted by DOORS.
        commandProcessor.trackResult(connectionId, commandId, result);
    }

    /**
     * Called by DOORS when a command failed; the message is the request body.
     */
    @POST
    @Path("/commands/{commandId}/error")
    public void trackError(@PathParam("commandId") String commandId, @NotNull String error) {
        commandProcessor.trackError(connectionId, commandId, error);
    }

    /**
     * Closes this connection.
     */
    @DELETE
    public void close() {
        IDoorsConnection connection = doorsService.getConnection(connectionId);
        if (connection == null) {
            // Jersey turns this into a 404 response.
            throw new NotFoundException(String.format("Connection with ID %s does not exist.", connectionId));
        }
        connection.close();
    }

    @GET
    @Path("/close")
    public String closeByGet() {
        // Lets the connection be closed with a plain GET request as well as with DELETE.
        close();
        return "Connection closed";
    }
}
