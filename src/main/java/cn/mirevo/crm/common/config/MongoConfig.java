/*
 * Builds the MongoTemplate bean from a connection string read from configuration, and turns on
 * Spring Data Mongo repository scanning.
 */
package cn.mirevo.crm.common.config;

import com.mongodb.ConnectionString;
import com.mongodb.client.MongoClients;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.SimpleMongoClientDbFactory;
import org.springframework.data.mongodb.repository.config.EnableMongoRepositories;

@Configuration
@EnableMongoRepositories
public class MongoConfig {
    /**
     * Parsed by ConnectionString only when the template bean is built, so a malformed value stops
     * that bean from being created.
     */
    @Value("${mongo.replica.url}")
    private String replicaSetUrl;

    @Bean
    public MongoTemplate mongoTemplate() {
        ConnectionString connectionString = new ConnectionString(replicaSetUrl);

        // The database name is passed in explicitly rather than taken from the connection string.
        SimpleMongoClientDbFactory simpleMongoClientDbFactory =
                new SimpleMongoClientDbFactory(MongoClients.create(connectionString), "jyxb-admin");
        return new MongoTemplate(simpleMongoClientDbFactory);
    }
}
