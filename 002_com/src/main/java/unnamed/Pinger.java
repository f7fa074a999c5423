/*
 * Measures how long a TCP connect to each node's address takes and reports once every probe has
 * finished. pingAll starts one background thread. That thread runs one ping task per node on a
 * pool of at most eight threads and writes each result into that node's latency field. It then
 * passes the same list to the callback, still on the background thread. A failed connect is stored
 * as Long.MAX_VALUE.
 */
package unnamed;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Times a TCP connect to every node (nanoseconds into NodeInfo.latency; Long.MAX_VALUE when it fails). */
public final class Pinger {

    public interface Callback {
        void onResult(List list);
    }

    public static void pingAll(final List<NodeInfo> list, final Callback callback) {
        new Thread(() -> {
            final ExecutorService pool = Executors.newFixedThreadPool(Math.min(list.size(), 8));
            final List<Callable<Object>> tasks = new ArrayList<>();
            for (final NodeInfo node : list) {
                tasks.add(() -> node.latency = ping(node.address));
            }
            try {
                // invokeAll blocks until every task has finished. If it is interrupted, the
                // interrupt flag is restored and the callback still runs with whatever latencies
                // were written.
                pool.invokeAll(tasks);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } finally {
                pool.shutdown();
            }
            callback.onResult(list);
        }).start();
    }

    static long ping(final String address) {
        // The start time is taken before bind and protect, so the measured time includes them as
        // well as the connect.
        final long start = System.nanoTime();
        try (Socket socket = new Socket()) {
            socket.bind(new InetSocketAddress(0));
            if (AppHelper.lchaService != null) {
                AppHelper.lchaService.protect(socket);
            }
            // The connect timeout is 2000 ms. A timeout, a bad address or any other exception is
            // reported as Long.MAX_VALUE.
            socket.connect(NodeManager.parseAddress(address), 2000);
            return System.nanoTime() - start;
        } catch (Exception e) {
            return Long.MAX_VALUE;
        }
    }
}
