/**
 * Starts one of the servers the CRM provider talks to, on 127.0.0.1, until the process is ended (stubs/servers.sh):
 * MongoDB (mongo-java-server, in memory), Elasticsearch 6.8 (one real node), Kafka (a real KRaft broker),
 * and the HTTP stand-ins of outside services (Aliyun STS/OSS, SCRM manager, JYXB, Houda applet service).
 */
package cn.mirevo.crm.stubs.servers;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

import kafka.tools.StorageTool;
import org.apache.kafka.common.Uuid;
import org.codelibs.elasticsearch.runner.ElasticsearchClusterRunner;

/**
 * Picks one server by the first argument, with data under /tmp/crm-servers/<name> unless a second
 * argument is given, then joins the main thread on itself so the process stays up until it is
 * killed.
 */
public final class Servers {

    private static final String HOST = "127.0.0.1";

    private Servers() {
    }

    /** usage: Servers mongo|elasticsearch|kafka|aliyun|scrm-manager|jyxb|houda [dataDir] */
    public static void main(String[] args) throws Exception {
        String name = args.length > 0 ? args[0] : "";
        String dir = args.length > 1 ? args[1] : "/tmp/crm-servers/" + name;
        switch (name) {
            case "mongo":
                mongo();
                break;
            case "elasticsearch":
                elasticsearch(dir);
                break;
            case "kafka":
                kafka(dir);
                return; // kafka.Kafka.main blocks until the broker stops
            case "aliyun":
                AliyunStsOss.start(HOST, 18080, dir);
                break;
            case "scrm-manager":
                ScrmManager.start(HOST, 18081);
                break;
            case "jyxb":
                Jyxb.start(HOST, 18082);
                break;
            case "houda":
                HoudaApplet.start(HOST, 18083);
                break;
            default:
                System.err.println("usage: Servers mongo|elasticsearch|kafka|aliyun|scrm-manager|jyxb|houda [dataDir]");
                System.exit(2);
        }
        Thread.currentThread().join();
    }

    private static void mongo() {
        // MemoryBackend keeps every collection only in memory, so unlike a MongoDB server nothing
        // survives a shutdown.
        MongoServer server = new MongoServer(new MemoryBackend());
        server.bind(HOST, 27017);
        Runtime.getRuntime().addShutdownHook(new Thread(server::shutdown));
        System.out.println("mongo-java-server on " + HOST + ":27017");
    }

    /** One node, cluster "elasticsearch", HTTP 9200, transport 9300, data under dir. */
    private static void elasticsearch(String dir) {
        ElasticsearchClusterRunner runner = new ElasticsearchClusterRunner();
        runner.onBuild((index, settings) -> settings
                .put("cluster.name", "elasticsearch")
                .put("network.host", HOST)
                .put("http.port", 9200)
                .put("transport.tcp.port", 9300)
                .put("discovery.type", "single-node"));
        runner.build(ElasticsearchClusterRunner.newConfigs().basePath(dir).numOfNode(1).clusterName("elasticsearch")
                .baseHttpPort(9199).baseTransportPort(9299)); // node 1 gets base + 1, as set above
        runner.ensureYellow();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                runner.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }));
    }

    /** A KRaft broker+controller: clients on 9092, controller on 9093, topics created on first use. */
    private static void kafka(String dir) throws Exception {
        Properties p = new Properties();
        p.setProperty("process.roles", "broker,controller");
        p.setProperty("node.id", "1");
        p.setProperty("controller.quorum.voters", "1@" + HOST + ":9093");
        p.setProperty("listeners", "PLAINTEXT://" + HOST + ":9092,CONTROLLER://" + HOST + ":9093");
        p.setProperty("advertised.listeners", "PLAINTEXT://" + HOST + ":9092");
        p.setProperty("controller.listener.names", "CONTROLLER");
        p.setProperty("listener.security.protocol.map", "PLAINTEXT:PLAINTEXT,CONTROLLER:PLAINTEXT");
        p.setProperty("log.dirs", new File(dir, "data").getAbsolutePath());
        p.setProperty("auto.create.topics.enable", "true");
        p.setProperty("num.partitions", "1");
        p.setProperty("offsets.topic.replication.factor", "1");
        p.setProperty("transaction.state.log.replication.factor", "1");
        p.setProperty("transaction.state.log.min.isr", "1");
        p.setProperty("group.initial.rebalance.delay.ms", "0");
        File config = new File(dir, "server.properties");
        config.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(config)) {
            p.store(out, "written by " + Servers.class.getName());
        }
        // format the log dir once: it is kept across restarts
        if (!new File(dir, "data/meta.properties").exists()) {
            int rc = StorageTool.execute(new String[] {"format", "-t", Uuid.randomUuid().toString(),
                    "-c", config.getPath()}, System.out);
            if (rc != 0) {
                throw new IllegalStateException("kafka storage format failed: " + rc);
            }
        }
        kafka.Kafka.main(new String[] {config.getPath()});
    }
}
