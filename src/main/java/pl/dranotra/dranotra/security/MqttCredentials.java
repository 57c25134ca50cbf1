/*
 * Immutable bundle of what an MQTT session needs after enrollment: the broker address and port,
 * the two topics, the client key and certificate, both CAs and a password. MqttCredentialsVault
 * stores and rebuilds it field by field, under keys named after the fields, so a field added here
 * must be added there as well.
 */
package pl.dranotra.dranotra.security;

/**
 * What enrollment hands back: where to publish and the mutual TLS material to do it with.
 */
public final class MqttCredentials {
    public final String api;
    public final String vehicleId;
    public final String mqttBroker;
    public final int mqttPort;
    public final String telemetryTopic;
    public final String statusTopic;
    public final String privateKeyPem;
    public final String certificatePem;
    public final String deviceCaPem;
    public final String mqttServerCaPem;
    public final String mqttPassword;

    /**
     * No argument is checked. MqttCredentialsVault.load passes null for any missing string and 0
     * for a missing port.
     */
    public MqttCredentials(String api, String vehicleId, String mqttBroker, int mqttPort,
                           String telemetryTopic, String statusTopic, String privateKeyPem,
                           String certificatePem, String deviceCaPem, String mqttServerCaPem,
                           String mqttPassword) {
        this.api = api;
        this.vehicleId = vehicleId;
        this.mqttBroker = mqttBroker;
        this.mqttPort = mqttPort;
        this.telemetryTopic = telemetryTopic;
        this.statusTopic = statusTopic;
        this.privateKeyPem = privateKeyPem;
        this.certificatePem = certificatePem;
        this.deviceCaPem = deviceCaPem;
        this.mqttServerCaPem = mqttServerCaPem;
        this.mqttPassword = mqttPassword;
    }
}
