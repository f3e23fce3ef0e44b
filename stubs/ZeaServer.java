/*
 * Stand-in for the central logging server behind ZeaIF; the real one can't be had here.
 * Started as "ZeaServer PORT", it serves ZeaIF over Hessian (HTTP) on localhost:PORT, under any
 * path, prints each entry it receives and answers ErrorCode 0.
 */
import IFS.Common.ErrorCode;

import com.caucho.hessian.io.SerializerFactory;
import com.caucho.hessian.server.HessianSkeleton;
import com.fendeza.taurus.localLogger.ZeaIF;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;

public class ZeaServer implements ZeaIF {

    public ErrorCode PostMessages(ArrayList retMsgs) {
        for (Object entry : retMsgs) {
            System.out.println("ZEA empfangen:\n" + entry);
        }
        return new ErrorCode(0);
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        HessianSkeleton skeleton = new HessianSkeleton(new ZeaServer(), ZeaIF.class);
        // ErrorCode is not Serializable
        SerializerFactory factory = new SerializerFactory();
        factory.setAllowNonSerializable(true);

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            try {
                skeleton.invoke(exchange.getRequestBody(), answer, factory);
                exchange.getResponseHeaders().set("Content-Type", "x-application/hessian");
                exchange.sendResponseHeaders(200, answer.size());
                answer.writeTo(exchange.getResponseBody());
            } catch (Exception e) {
                System.out.println("Fehler: " + e);
                exchange.sendResponseHeaders(500, -1);
            }
            exchange.close();
        });
        server.start();
        System.out.println("ZeaIF stand-in listening on http://localhost:" + port + "/");
    }
}
