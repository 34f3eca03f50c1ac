package com.brivitra.scheduler.stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.brivitra.scheduler.UnipaySchedulerApplication;
import com.mongodb.ConnectionString;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoDatabase;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.ServerVersion;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import org.bson.Document;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.data.mongodb.core.MongoTemplate;

/**
 * Runs the program on this machine with its stand-ins: MongoDB (mongo-java-server, in memory) and
 * OssStub on the addresses that application.properties names, MerchantApiStub on the port its data
 * names, then the application without the SchedulerX worker and one run of SaasBillJob by
 * SchedulerxStub; then stays up until stopped. The data is stubs/data.json or the path given first.
 */
public class LocalRun {

    private static MerchantApiStub merchantApi;

    public static void main(String[] args) throws Exception {
        startStandIns(args.length > 0 ? args[0] : "stubs/data.json");
        ConfigurableApplicationContext context = new SpringApplicationBuilder(UnipaySchedulerApplication.class)
                .properties("spring.autoconfigure.exclude=com.alibaba.schedulerx.SchedulerxAutoConfigure").run();
        System.out.println("SaasBillJob: " + SchedulerxStub.runSaasBillJob(context));
        for (String collection : List.of("order_bill", "pay_order")) {
            context.getBean(MongoTemplate.class).getCollection(collection).find()
                    .forEach(document -> System.out.println(collection + ": " + document.toJson()));
        }
        Thread.currentThread().join();
    }

    /**
     * Starts the stand-ins once, then replaces what the Mongo stand-in and the merchants' API hold
     * with the data at dataPath.
     */
    public static synchronized void startStandIns(String dataPath) throws IOException {
        JSONObject data = JSON.parseObject(Files.readString(Path.of(dataPath)));
        JSONObject api = data.getJSONObject("merchant_api");
        Properties settings = new Properties();
        settings.load(LocalRun.class.getResourceAsStream("/application.properties"));
        ConnectionString mongoUri = new ConnectionString(settings.getProperty("spring.data.mongodb.uri"));
        if (merchantApi == null) {
            String[] mongoHost = mongoUri.getHosts().get(0).split(":");
            // Data lives only in memory and is lost when the process stops, unlike a MongoDB
            // server.
            new MongoServer(new MemoryBackend().version(ServerVersion.MONGO_5_0)).bind(mongoHost[0], Integer.parseInt(mongoHost[1]));
            URI oss = URI.create(settings.getProperty("aliyun.oss.endpoint"));
            new OssStub(oss.getHost(), oss.getPort());
            merchantApi = new MerchantApiStub(api.getIntValue("port"));
        }
        merchantApi.setMerchants(api.getJSONArray("merchants"));
        try (MongoClient client = MongoClients.create(mongoUri)) {
            MongoDatabase database = client.getDatabase(mongoUri.getDatabase());
            database.drop();
            JSONObject collections = data.getJSONObject("mongo");
            for (String name : collections.keySet()) {
                database.getCollection(name).insertMany(collections.getJSONArray(name).stream()
                        .map(document -> Document.parse(JSON.toJSONString(document))).collect(Collectors.toList()));
            }
        }
    }
}
