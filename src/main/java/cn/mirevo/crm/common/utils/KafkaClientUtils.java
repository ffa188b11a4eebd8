/*
 * Wraps a KafkaTemplate and a ConsumerFactory for string messages. At construction it replaces the
 * template's listener with one that forwards results to an optionally registered ProducerListener
 * and always logs failures. Sends go through the template, and consumers are built on demand from
 * the factory.
 */
package cn.mirevo.crm.common.utils;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.kafka.core.ConsumerFactory;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.kafka.support.ProducerListener;
import org.springframework.kafka.support.SendResult;
import org.springframework.stereotype.Component;
import org.springframework.util.concurrent.ListenableFuture;

/**
 * KafkaClientUtils.
 * Kafka 工具类
 */
@Component
public class KafkaClientUtils {
    private static final Logger log = LoggerFactory.getLogger(KafkaClientUtils.class);

    private KafkaTemplate<String, String> kafkaTemplate;
    private ProducerListener<String, String> producerListener;

    @Autowired
    private ConsumerFactory<String, String> consumerFactory;

    @Autowired
    public KafkaClientUtils(KafkaTemplate<String, String> kafkaTemplate) {
        this.kafkaTemplate = kafkaTemplate;

        // Replaces any listener already on the injected template, which every other user of that
        // template bean shares. The producerListener field is read on each callback, so a listener
        // registered later still takes effect.
        this.kafkaTemplate.setProducerListener(new ProducerListener<String, String>() {
            @Override
            public void onSuccess(ProducerRecord<String, String> record, RecordMetadata recordMetadata) {
                if (producerListener != null) {
                    producerListener.onSuccess(record, recordMetadata);
                }
            }
            @Override
            public void onError(ProducerRecord<String, String> record, RecordMetadata recordMetadata, Exception exception) {
                if (producerListener != null) {
                    producerListener.onError(record, recordMetadata, exception);
                }
                log.error("Kafka send message on error topic: {}, partition: {}, key: {}, exception: {}",
                        record.topic(), record.partition(), record.key(), exception);
            }
        });
    }

    /**
     * Null is refused, so once set the listener can be swapped but never removed.
     */
    public void setProducerListener(ProducerListener<String, String> producerListener) {
        if (producerListener == null) {
            throw new IllegalArgumentException("ProducerListener must not be null");
        }
        this.producerListener = producerListener;
    }

    /**
     * Sending is asynchronous: only exceptions thrown while queuing reach this catch, which logs
     * and rethrows them. Broker-side failures arrive through the returned future and onError.
     */
    public ListenableFuture<SendResult<String, String>> sendMessage(String topic, String key, String data) {
        try {
            return kafkaTemplate.send(topic, key, data);
        } catch (Exception e) {
            log.error("sendMessage exception, e:{}, topic:{}  " , e, topic);
            throw e;
        }
    }

    /**
     * Each call creates a new consumer from the factory's settings. The caller owns it, must close
     * it and must use it from one thread only.
     */
    public Consumer<String, String> buildConsumer() {
        return consumerFactory.createConsumer();
    }

    /**
     * Same, but with the given group id and a suffix appended to the client id.
     */
    public Consumer<String, String> buildConsumer(String groupId, String clientIdSuffix) {
        return consumerFactory.createConsumer(groupId, clientIdSuffix);
    }
}
