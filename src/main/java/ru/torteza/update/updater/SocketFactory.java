package ru.torteza.update.updater;

import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;

public class SocketFactory {

    /**
     * Фабрика для https: проверка сертификата и имени хоста по умолчанию JVM
     * (хранилище доверенных сертификатов задаётся -Djavax.net.ssl.trustStore)
     */
    public static ConnectionSocketFactory getFactory() {
        // Unlike getSystemSocketFactory, this applies no https.protocols, https.cipherSuites or
        // client keystore properties.
        return SSLConnectionSocketFactory.getSocketFactory();
    }
}
