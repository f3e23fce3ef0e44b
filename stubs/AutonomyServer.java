/*
 * Stand-in for the managed server program that Autonomy starts; the real one can't be had here.
 * Started as "AutonomyServer --Port=N [...]", it serves a CosNaming name service on localhost:N with
 * an AutonomyRmiInterface object bound as "AutonomyInterface" (serverIdentifyProcess gives this
 * process's pid, serverShutdown answers and then ends the process), and prints
 * "$ProcessId:$<pid>$" once bound.
 */
import com.fendeza.taurus.autonomy.rmiInterface.AutonomyRmiInterface;

import java.util.Properties;
import java.util.logging.LogManager;

import javax.rmi.CORBA.Tie;
import javax.rmi.CORBA.Util;
import javax.rmi.PortableRemoteObject;

import org.omg.CORBA.ORB;
import org.omg.CosNaming.NamingContextExt;
import org.omg.CosNaming.NamingContextExtHelper;
import org.omg.PortableServer.POAHelper;

import com.sun.corba.se.impl.naming.cosnaming.TransientNameService;

public class AutonomyServer implements AutonomyRmiInterface {

    public int serverIdentifyProcess() {
        return (int) ProcessHandle.current().pid();
    }

    public void serverShutdown() {
        // answer first, end the process shortly after
        new Thread(() -> {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
            }
            System.exit(0);
        }).start();
    }

    public static void main(String[] args) throws Exception {
        String port = null;
        for (String arg : args) {
            if (arg.startsWith("--Port=")) {
                port = arg.substring("--Port=".length());
            }
        }
        if (port == null) {
            System.out.println("usage: AutonomyServer --Port=N");
            System.exit(2);
        }
        System.setProperty("com.sun.CORBA.ORBUseDynamicStub", "true");
        LogManager.getLogManager().reset();

        Properties props = new Properties();
        props.put("com.sun.CORBA.POA.ORBPersistentServerPort", port);
        props.put("com.sun.CORBA.ORBServerHost", "localhost");
        ORB orb = ORB.init(new String[0], props);
        new TransientNameService((com.sun.corba.se.spi.orb.ORB) orb);
        POAHelper.narrow(orb.resolve_initial_references("RootPOA")).the_POAManager().activate();

        AutonomyServer server = new AutonomyServer();
        PortableRemoteObject.exportObject(server);
        Tie tie = Util.getTie(server);
        tie.orb(orb);
        NamingContextExt names = NamingContextExtHelper.narrow(orb.resolve_initial_references("NameService"));
        names.rebind(names.to_name("AutonomyInterface"), tie.thisObject());

        System.out.println("$ProcessId:$" + server.serverIdentifyProcess() + "$");
        System.out.flush();
        orb.run();
    }
}
