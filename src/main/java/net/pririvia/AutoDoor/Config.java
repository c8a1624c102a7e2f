/*
 * Holds one shared static setting used when the web page's MQTT login is saved.
 */
package net.pririvia.AutoDoor;

public class Config {
    // The MQTT broker that MqttClientConnect saves into Config.txt; tests and runs point it at this machine.
    public static String server = "tcp://iot.pririvia.net:1883";
}
