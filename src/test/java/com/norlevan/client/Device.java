package com.norlevan.client;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * The device's parts that the host lacks, for the tests: the VPN builder (as a shadow that records
 * what it is given and hands back a file as the tun) and the two probe addresses, served over TLS
 * on 127.0.0.1:443 (the JVM's hosts file points their names there; the build makes the key).
 */
final class Device {
    private Device() {}

    @Implements(VpnService.Builder.class)
    public static class Builder {
        /**
         * Entries have the form "address/prefix". Nothing here clears the list, so each test must
         * empty it itself.
         */
        static final List<String> addresses = new ArrayList<>();
        /**
         * Keeps the last descriptor handed out, so a test can check after disconnecting whether
         * the service closed it.
         */
        static ParcelFileDescriptor tun;
        @RealObject VpnService.Builder real;

        @Implementation protected VpnService.Builder addAddress(String address, int prefix) {
            addresses.add(address + "/" + prefix);
            return real;
        }
        /**
         * Routes, DNS servers and excluded apps are accepted and dropped; returning real keeps the
         * service's chained builder calls working.
         */
        @Implementation protected VpnService.Builder addRoute(String address, int prefix) { return real; }
        @Implementation protected VpnService.Builder addDnsServer(String address) { return real; }
        @Implementation protected VpnService.Builder addDisallowedApplication(String name) { return real; }
        @Implementation protected ParcelFileDescriptor establish() throws Exception {
            // Each establish makes a new temp file, so the service gets a real descriptor that it
            // can close.
            tun = ParcelFileDescriptor.open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_WRITE);
            return tun;
        }
    }

    static HttpsServer probes() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        // The same PKCS12 file and password that the client trusts also load the server's key, so
        // the certificate served is one the client accepts.
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        try (InputStream input = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            store.load(input, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext context = SSLContext.getInstance("TLS");
        // Null trust managers and null random source take the JVM defaults; the server only needs
        // its own key.
        context.init(keys.getKeyManagers(), null, null);
        // 443 is the default https port, so the probe URLs reach this server without naming a
        // port; backlog 0 leaves the queue size to the system.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/generate_204", exchange -> {
            // A length of -1 sends the 204 with no body at all.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.createContext("/cdn-cgi/trace", exchange -> {
            // A fixed body of two key=value lines, served with its exact byte length.
            byte[] body = "ip=127.0.0.1\nloc=ZZ\n".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }
}
