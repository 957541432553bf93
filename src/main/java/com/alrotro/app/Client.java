/*
 * Holds the auth string that identifies this app's client to the backend.
 */
package com.alrotro.app;

/**
 * The app's client on the backend, known by the auth string it was created with.
 */
public class Client {
    public String auth;

    public Client(String auth) {
        this.auth = auth;
    }
}
