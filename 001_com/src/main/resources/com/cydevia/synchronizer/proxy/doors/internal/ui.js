/*
 * UI contribution of the DOORS connector: a DOORS connection shows the start script that the
 * user runs in the DXL editor of DOORS (the connection's "script" property).
 */
(function (synchronizer) {
    synchronizer.registerConnectionView("DoorsConnectionConfiguration", function (connection, element) {
        var label = document.createElement("p");
        label.textContent = "Run this script in the DXL editor of DOORS to connect:";
        var script = document.createElement("textarea");
        script.readOnly = true;
        script.rows = 12;
        script.value = connection.script;
        element.appendChild(label);
        element.appendChild(script);
    });
})(window.synchronizer);
