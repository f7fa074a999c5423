package com.drarobex.main;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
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

import unnamed.AppHelper;
import unnamed.BaseGlideModule;
import unnamed.ComponentRegistry;
import unnamed.ConnectionListener;
import unnamed.HttpCall;
import unnamed.HttpClient;
import unnamed.HttpConnection;
import unnamed.ImageUrl;

public class GlideModel extends BaseGlideModule {
    @Override
    public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
        super.applyOptions(context, builder);
    }

    @Override
    public void registerComponents(@NonNull Context context,
                                   @NonNull Glide glide, @NonNull ComponentRegistry registry) {
        // sockets are protected so image traffic bypasses the VPN tunnel
        SocketFactory socketFactory = new SocketFactory() {
            @Override
            public Socket createSocket(String host, int port) throws IOException {
                Socket s = new Socket(host, port);
                if (AppHelper.vpnService != null) {
                    s.bind(new InetSocketAddress(0));
                    AppHelper.vpnService.protect(s);
                }
                return s;
            }

            @Override
            public Socket createSocket(String host, int port,
                                       InetAddress localAddress, int localPort) throws IOException {
                Socket s = new Socket(host, port);
                s.bind(new InetSocketAddress(localAddress, localPort));
                if (AppHelper.vpnService != null) AppHelper.vpnService.protect(s);
                return s;
            }

            @Override
            public Socket createSocket(InetAddress host, int port) throws IOException {
                Socket s = new Socket(host, port);
                if (AppHelper.vpnService != null) {
                    s.bind(new InetSocketAddress(0));
                    AppHelper.vpnService.protect(s);
                }
                return s;
            }

            @Override
            public Socket createSocket(InetAddress address, int port,
                                       InetAddress localAddress, int localPort) throws IOException {
                Socket s = new Socket(address, port);
                s.bind(new InetSocketAddress(localAddress, localPort));
                if (AppHelper.vpnService != null) AppHelper.vpnService.protect(s);
                return s;
            }

            @Override
            public Socket createSocket() throws IOException {
                Socket s = SocketChannel.open().socket();
                if (AppHelper.vpnService != null) {
                    s.bind(new InetSocketAddress(0));
                    AppHelper.vpnService.protect(s);
                }
                return s;
            }
        };
        ConnectionListener listener = new ConnectionListener() {
            @Override
            public void connectStart(HttpCall call, Socket socket,
                                     InetSocketAddress addr, Proxy proxy) {
                if (AppHelper.vpnService != null && socket != null) {
                    if (!socket.isBound()) try {
                        socket.bind(new InetSocketAddress(0));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    AppHelper.vpnService.protect(socket);
                }
                super.connectStart(call, socket, addr, proxy);
            }

            @Override
            public void connectionAcquired(HttpCall call, HttpConnection connection) {
                if (AppHelper.vpnService != null && connection.socket() != null) {
                    if (!connection.socket().isBound()) try {
                        connection.socket().bind(new InetSocketAddress(0));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    AppHelper.vpnService.protect(connection.socket());
                }
                super.connectionAcquired(call, connection);
            }
        };
        HttpClient.Builder builder = new HttpClient.Builder();
        HttpClient client = builder.connectTimeout(10, TimeUnit.SECONDS).readTimeout(10, TimeUnit.SECONDS).
                writeTimeout(15, TimeUnit.SECONDS).socketFactory(socketFactory).eventListener(listener).build();
        registry.replace(ImageUrl.class, InputStream.class,
                new OkHttpUrlLoader.Factory(client));
    }
}
