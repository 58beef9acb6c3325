/*
 * The host program: it plays the Cydevia platform's part of starting the synchronizer plug-in.
 * It sets the system properties the plug-in reads, creates the global injector from the
 * platform stand-in's modules and the plug-in's Guice modules, registers the job unit factory
 * and the configuration data handler, and serves the plug-in's Jersey applications on Jetty.
 *
 * Usage: Host <port> <data folder>
 */
package com.cydevia.host;

import com.cydevia.alm.tracker.internal.TrackerModule;
import com.cydevia.platform.guice.internal.GuicePlatform;
import com.cydevia.platform.guice.internal.PlatformModule;
import com.cydevia.platform.internal.JobService;
import com.cydevia.platform.internal.RepositoryConfigService;
import com.cydevia.synchronizer.configuration.ISyncConfiguration;
import com.cydevia.synchronizer.internal.SynchronizationJobUnitFactory;
import com.cydevia.synchronizer.internal.SynchronizerModule;
import com.cydevia.synchronizer.internal.configuration.ConfigurationDataHandler;
import com.cydevia.synchronizer.ui.CloseProxyListener;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.sun.jersey.spi.container.servlet.ServletContainer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

public final class Host {

    private static final Logger LOG = Logger.getLogger(Host.class);

    /** The plug-in's Guice modules, as its descriptor names them. */
    private static final String[] PLUGIN_MODULES = {
            "com.cydevia.synchronizer.proxy.doors.internal.DoorsProxyModule",
            "com.cydevia.synchronizer.proxy.cydevia.internal.GuiceModule",
            "com.cydevia.synchronizer.proxy.hpalm.guice.GuiceModule",
            "com.cydevia.synchronizer.proxy.jira.GuiceModule",
            "com.cydevia.synchronizer.proxy.reqif.internal.GuiceModule" };

    /** The plug-in's Jersey applications by path. */
    private static final String[][] APPLICATIONS = {
            { "/synchronizer/rest/*", "com.cydevia.synchronizer.ui.SynchronizerUiApplication" },
            { "/synchronizer/doors/*", "com.cydevia.synchronizer.proxy.doors.internal.rest.DoorsApplication" },
            { "/synchronizer/reqif/*", "com.cydevia.synchronizer.ui.reqif.ReqIfApplication" } };

    private final Server server;

    private final String baseUrl;

    private final Injector injector;

    private final JobService jobService;

    private Host(Server server, String baseUrl, Injector injector, JobService jobService) {
        this.server = server;
        this.baseUrl = baseUrl;
        this.injector = injector;
        this.jobService = jobService;
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("Usage: Host <port> <data folder>");
            System.exit(2);
        }
        BasicConfigurator.configure();
        Logger.getRootLogger().setLevel(Level.INFO);
        Host host = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Synchronizer host serving " + host.getBaseUrl() + "/synchronizer/");
        host.server.join();
    }

    /**
     * Starts the plug-in on 127.0.0.1; port 0 takes a free port.
     */
    public static Host start(int port, File dataFolder) throws Exception {
        if (port == 0) {
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
        }
        String baseUrl = "http://localhost:" + port;
        System.setProperty("base.url", baseUrl);
        System.setProperty("com.cydevia.data", dataFolder.getAbsolutePath());
        // saxon 6.5 (a dependency of 001_com) registers itself as the JAXP SAX parser and transformer,
        // which JAXB 2.3 cannot use (DOM content of @XmlAnyElement): keep the JDK's
        System.setProperty("javax.xml.parsers.SAXParserFactory", "com.sun.org.apache.xerces.internal.jaxp.SAXParserFactoryImpl");
        System.setProperty("javax.xml.transform.TransformerFactory", "com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl");

        PlatformModule platform = new PlatformModule(dataFolder);
        List<Module> modules = new ArrayList<Module>();
        modules.add(platform);
        modules.add(new TrackerModule(new File(dataFolder, "tracker")));
        modules.add(new SynchronizerModule());
        for (String name : PLUGIN_MODULES) {
            Class<?> module = load(name);
            if (module != null) {
                modules.add((Module) module.getDeclaredConstructor().newInstance());
            }
        }
        Injector injector = GuicePlatform.createGlobalInjector(modules.toArray(new Module[0]));
        platform.getJobService().registerFactory(new SynchronizationJobUnitFactory());
        injector.getInstance(RepositoryConfigService.class).register(ISyncConfiguration.CONFIGURATION_ID,
                ConfigurationDataHandler::new, "synchronizer.xml");

        Server server = new Server(new InetSocketAddress("127.0.0.1", port));
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.addEventListener(new CloseProxyListener());
        for (String[] application : APPLICATIONS) {
            if (load(application[1]) != null) {
                ServletHolder holder = new ServletHolder(new ServletContainer());
                holder.setInitParameter("javax.ws.rs.Application", application[1]);
                holder.setInitParameter("com.sun.jersey.config.feature.DisableWADL", "true");
                context.addServlet(holder, application[0]);
            }
        }
        server.setHandler(context);
        server.start();
        return new Host(server, baseUrl, injector, platform.getJobService());
    }

    /** @return the class, or null when that part of the plug-in is not in the build yet */
    private static Class<?> load(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            LOG.warn("Not in the build, left out: " + name);
            return null;
        }
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public Injector getInjector() {
        return injector;
    }

    public JobService getJobService() {
        return jobService;
    }

    public void stop() throws Exception {
        server.stop();
    }
}
