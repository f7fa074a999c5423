/*
 * Glide module that replaces Glide's network loader for GlideUrl with an OkHttp client. Each
 * socket that client creates or reuses is passed to AppHelper.lchaService.protect when that
 * service is set, and left unprotected when it is null. The socket factory covers new connections,
 * and the event listener covers pooled ones. The client also sets connect, read and write
 * timeouts.
 */
package com.drarobex.main;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.AppGlideModule;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.nio.channels.SocketChannel;
import java.util.concurrent.TimeUnit;

import javax.net.SocketFactory;

import okhttp3.Call;
import okhttp3.Connection;
import okhttp3.EventListener;
import okhttp3.OkHttpClient;

import unnamed.AppHelper;

@GlideModule
public class GlideModel extends AppGlideModule {
    @Override
    public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
        // Builder options stay at Glide's defaults; only the components are customized.
        super.applyOptions(context, builder);
    }

    @Override
    public void registerComponents(@NonNull Context context,
                                   @NonNull Glide glide, @NonNull Registry registry) {
        // sockets are protected so image traffic bypasses the VPN tunnel
        SocketFactory socketFactory = new SocketFactory() {
            @Override
            public Socket createSocket(String host, int port) throws IOException {
                Socket s = new Socket();
                if (AppHelper.lchaService != null) {
                    // Binding to port 0 lets the system pick a local port and gives the socket a
                    // descriptor before protect is called.
                    s.bind(new InetSocketAddress(0));
                    AppHelper.lchaService.protect(s);
                }
                // The connection starts after protect, so the traffic already follows the
                // protected route.
                s.connect(new InetSocketAddress(host, port));
                return s;
            }

            @Override
            public Socket createSocket(String host, int port,
                                       InetAddress localAddress, int localPort) throws IOException {
                Socket s = new Socket();
                // When a local address is given, the socket is bound to it whether or not the
                // service exists, and protect is called only after that bind.
                s.bind(new InetSocketAddress(localAddress, localPort));
                if (AppHelper.lchaService != null) AppHelper.lchaService.protect(s);
                s.connect(new InetSocketAddress(host, port));
                return s;
            }

            @Override
            public Socket createSocket(InetAddress host, int port) throws IOException {
                Socket s = new Socket();
                if (AppHelper.lchaService != null) {
                    s.bind(new InetSocketAddress(0));
                    AppHelper.lchaService.protect(s);
                }
                s.connect(new InetSocketAddress(host, port));
                return s;
            }

            @Override
            public Socket createSocket(InetAddress address, int port,
                                       InetAddress localAddress, int localPort) throws IOException {
                Socket s = new Socket();
                s.bind(new InetSocketAddress(localAddress, localPort));
                if (AppHelper.lchaService != null) AppHelper.lchaService.protect(s);
                s.connect(new InetSocketAddress(address, port));
                return s;
            }

            @Override
            public Socket createSocket() throws IOException {
                // OkHttp uses this no-argument form and connects the socket itself, so it is
                // returned bound and protected but not connected.
                Socket s = SocketChannel.open().socket();
                if (AppHelper.lchaService != null) {
                    s.bind(new InetSocketAddress(0));
                    AppHelper.lchaService.protect(s);
                }
                return s;
            }
        };
        EventListener listener = new EventListener() {
            @Override
            public void connectStart(Call call, InetSocketAddress addr, Proxy proxy) {
                super.connectStart(call, addr, proxy);
            }

            @Override
            public void connectionAcquired(Call call, Connection connection) {
                // A pooled connection may be handed out again, so protect is applied here as well.
                // If binding fails, the error is printed and protect is still tried.
                if (AppHelper.lchaService != null && connection.socket() != null) {
                    if (!connection.socket().isBound()) try {
                        connection.socket().bind(new InetSocketAddress(0));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    AppHelper.lchaService.protect(connection.socket());
                }
                super.connectionAcquired(call, connection);
            }
        };
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // Connect and read give up after 10 seconds and writes after 15 seconds, instead of
        // OkHttp's defaults.
        OkHttpClient client = builder.connectTimeout(10, TimeUnit.SECONDS).readTimeout(10, TimeUnit.SECONDS).
                writeTimeout(15, TimeUnit.SECONDS).socketFactory(socketFactory).eventListener(listener).build();
        // replace, rather than append, makes every GlideUrl load use this client in place of the
        // default loader.
        registry.replace(GlideUrl.class, InputStream.class,
                new OkHttpUrlLoader.Factory(client));
    }
}
