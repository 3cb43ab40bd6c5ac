// Stand-in for the application server's transform servlet, which can't be had; written from this
// project's callers (TransformServletExample, RuntimeEngineImpl.HTTP_STATUS_HEADER).
package org.talend.transform.servlet;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.valtano.transform.ConstantsTransform;
import com.valtano.transform.TransformPlatform;
import com.valtano.transform.runtime.RuntimeEngineImpl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.eclipse.core.runtime.Path;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.transform.runtime.api.ExecutionStatus;
import org.talend.transform.runtime.api.MapExecutionContext;
import org.talend.transform.runtime.api.MapRuntime;
import org.talend.transform.runtime.api.RuntimeEngine;
import org.talend.transform.runtime.api.RuntimeFactory;
import org.talend.transform.runtime.common.SeverityLevel;

/**
 * An HTTP server on 127.0.0.1 that runs the map named in the path after /osdt/map/ with the request
 * body as the map's input, and answers with the map's output; the run's overall severity goes in
 * the Osdt-Status header. A run with errors answers 500 with the status, a map that is not found
 * 404 with the message. Usage: java -Dosgi.instance.area=&lt;workspace&gt; TransformServlet [port].
 */
public class TransformServlet implements HttpHandler {

    private static final Logger _log = LoggerFactory.getLogger(TransformServlet.class);

    public static final String CONTEXT = "/" + ConstantsTransform.TRANSFORM_ABBR + "/map/";

    private final RuntimeEngine _runtime;

    public TransformServlet(RuntimeEngine runtime) {
        _runtime = runtime;
    }

    /**
     * Serves on 127.0.0.1:port (0 for a free port). Like the application server, it first hosts the
     * engine (RuntimeEngineImpl.initBlueprint publishes it to RuntimeFactory), then takes it from
     * RuntimeFactory; RuntimeFactory.closeRuntime() releases it.
     */
    public static HttpServer start(int port) throws IOException {
        TransformPlatform.ensureStarted();
        new RuntimeEngineImpl().initBlueprint();
        TransformServlet servlet = new TransformServlet(RuntimeFactory.createRuntime());
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(CONTEXT, servlet);
        server.start();
        _log.info("Serving http://127.0.0.1:" + server.getAddress().getPort() + CONTEXT + "<project>:<map path>");
        return server;
    }

    public static void main(String[] args) {
        try {
            start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        } catch (Exception e) {
            // the platform's threads would keep the JVM alive; its shutdown hook stops it
            _log.error("Transform servlet not started", e);
            System.exit(1);
        }
    }

    /**
     * The workspace path of a map name: "&lt;project&gt;:&lt;path&gt;" is the path under the project's Maps
     * folder, e.g. Examples:/PayPal/M is /Examples/Maps/PayPal/M; other names are passed on as given
     * (a full path, or a path relative to Maps in the current project).
     */
    static String mapPath(String name) {
        int colon = name.indexOf(':');
        if (colon <= 0 || name.lastIndexOf('/', colon) >= 0) {
            return name;
        }
        return new Path("/" + name.substring(0, colon)).append("Maps").append(name.substring(colon + 1)).toString();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(CONTEXT.length());
        int code = 200;
        byte[] body;
        try {
            MapRuntime map = _runtime.getMapRuntime(mapPath(name));
            MapExecutionContext ec = _runtime.getMapExecutionContext();
            ec.setSource(new StreamSource(exchange.getRequestBody()));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ec.setResult(new StreamResult(out));
            ExecutionStatus status = map.run(ec);
            exchange.getResponseHeaders().set(RuntimeEngineImpl.HTTP_STATUS_HEADER,
                Integer.toString(status.getOverallSeverity()));
            if (status.getOverallSeverity() >= SeverityLevel.ERROR.getNumValue()) {
                code = 500;
                body = status.toString().getBytes(StandardCharsets.UTF_8);
            } else {
                body = out.toByteArray();
            }
        } catch (IllegalArgumentException e) {
            // getMapRuntime: no such map, or not a map
            code = 404;
            body = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            _log.error("Running map " + name, e);
            code = 500;
            body = e.toString().getBytes(StandardCharsets.UTF_8);
        }
        if (code != 200) {
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        }
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
