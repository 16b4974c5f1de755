package com.taldarel;

/**
 * A trainer of the signed-in trainer (the server's trainers_trainers), offered for "My training".
 */
public class Trainer {
    private String name;
    private int id;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
