package net.pririvia.AutoDoor;

public class Config {
}
