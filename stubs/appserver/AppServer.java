/*
 * Stand-in for the servers the app talks to, written from the app's callers
 * (AppTool.validateBaseUrl/checkUpdate and BaseSocket2):
 * - the HTTP update server: a POST to the update path answers the socket server's ip/port and the
 *   html5/android versions; it also serves the APK file named in android_url;
 * - the "fenya" balancer socket server: 6001 checks the account and names the login server,
 *   6207 takes an upload and stores it in the upload folder;
 * - the login/heartbeat socket server: 6200 login, 6201 heartbeat (TCP, and UDP on the same port),
 *   6202 waiting messages, 6203 logout, 6204 new token.
 * A plain stand-in for a sign-in service: listens on 127.0.0.1 only, keeps everything in memory
 * (uploads go to its upload folder), settings from server.properties.
 * Wire format: big-endian; a string is an int byte length + UTF-8 bytes; the client type is one
 * byte a char; one request per connection.
 * Start: java -cp target/classes appserver.AppServer [stubs/appserver/server.properties]
 */
package appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class AppServer {

    private final String host;
    private final String updatePath;
    private final String html5Url;
    private final int html5Version;
    private final int androidVersion;
    private final File apkFile;
    private final String ctype;
    private final String ptype;
    private final long tokenTimeout;
    private final File uploadDir;
    /** account name -> md5 password, account name -> user id */
    private final Map<String, String> passwords = new HashMap<String, String>();
    private final Map<String, Long> userIds = new HashMap<String, Long>();
    /** token -> {userId, expiry in epoch ms} */
    private final Map<String, long[]> tokens = new HashMap<String, long[]>();
    /** user id -> waiting messages {id, code, title, time in epoch s} */
    private final Map<Long, List<String[]>> messages = new HashMap<Long, List<String[]>>();
    private final Random random = new Random();
    private long messageId;

    private HttpServer http;
    private ServerSocket fenya;
    private ServerSocket login;
    private DatagramSocket udp;
    /** the accept and UDP threads; stop() waits for them, so the ports are closed when it returns */
    private final List<Thread> loops = new ArrayList<Thread>();

    private AppServer(Properties s) {
        host = s.getProperty("host", "127.0.0.1").trim();
        String path = s.getProperty("update.path", "app/update").trim();
        updatePath = "/" + path.replaceAll("^/+", "");
        html5Url = s.getProperty("html5.url", "").trim();
        html5Version = Integer.parseInt(s.getProperty("html5.version", "1").trim());
        androidVersion = Integer.parseInt(s.getProperty("android.version", "1").trim());
        String apk = s.getProperty("android.file", "").trim();
        apkFile = apk.isEmpty() ? null : new File(apk);
        ctype = s.getProperty("client.ctype", "A").trim();
        ptype = s.getProperty("client.ptype", "XTQ").trim();
        tokenTimeout = Long.parseLong(s.getProperty("token.timeout", "7200").trim());
        uploadDir = new File(s.getProperty("upload.dir", "target/appserver-uploads").trim()).getAbsoluteFile();
        for (String key : s.stringPropertyNames()) {
            String value = s.getProperty(key).trim();
            if (key.startsWith("account.")) {
                String[] parts = value.split(",");
                passwords.put(key.substring(8), parts[0].trim());
                userIds.put(key.substring(8), Long.parseLong(parts[1].trim()));
            } else if (key.startsWith("message.")) {
                for (String msg : value.split(";")) {
                    String[] parts = msg.split("\\|", 2);
                    if (parts.length == 2) {
                        addMessage(Long.parseLong(key.substring(8).trim()), parts[0].trim(), parts[1].trim());
                    }
                }
            }
        }
    }

    /** Reads a settings file (UTF-8). */
    public static Properties load(File file) throws IOException {
        Properties p = new Properties();
        Reader reader = new InputStreamReader(new FileInputStream(file), UTF_8);
        try {
            p.load(reader);
        } finally {
            reader.close();
        }
        return p;
    }

    /**
     * Starts all servers. http.port and fenya.port may be 0 (a free port, see the getters); login.port
     * may not: the app reads it as a signed short, so it must be below 32768.
     */
    public static AppServer start(Properties settings) throws IOException {
        AppServer server = new AppServer(settings);
        try {
            InetAddress address = InetAddress.getByName(server.host);
            server.fenya = new ServerSocket(Integer.parseInt(settings.getProperty("fenya.port", "18081").trim()), 50, address);
            server.login = new ServerSocket(Integer.parseInt(settings.getProperty("login.port", "18082").trim()), 50, address);
            server.udp = new DatagramSocket(new InetSocketAddress(address, server.login.getLocalPort()));
            server.http = HttpServer.create(new InetSocketAddress(address, Integer.parseInt(settings.getProperty("http.port", "18080").trim())), 0);
        } catch (IOException e) {
            server.stop();
            throw e;
        }
        server.startHttp();
        server.acceptLoop(server.fenya, false);
        server.acceptLoop(server.login, true);
        server.udpLoop();
        return server;
    }

    public void stop() {
        if (http != null) {
            http.stop(0);
        }
        closeQuietly(fenya);
        closeQuietly(login);
        if (udp != null) {
            udp.close();
        }
        for (Thread t : loops) {
            try {
                t.join(5000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    public int fenyaPort() {
        return fenya.getLocalPort();
    }

    public int loginPort() {
        return login.getLocalPort();
    }

    public File uploadDir() {
        return uploadDir;
    }

    /** Queues a message for the user; the next heartbeat counts it, 6202 hands it over once. */
    public synchronized void addMessage(long userId, String code, String title) {
        List<String[]> list = messages.get(userId);
        if (list == null) {
            list = new ArrayList<String[]>();
            messages.put(userId, list);
        }
        list.add(new String[]{String.valueOf(++messageId), code, title, String.valueOf(System.currentTimeMillis() / 1000)});
    }

    public synchronized int waiting(long userId) {
        List<String[]> list = messages.get(userId);
        return list == null ? 0 : list.size();
    }

    /** Makes a token stale (the next heartbeat gets 21); false when the token is unknown. */
    public synchronized boolean expireToken(String token) {
        long[] t = tokens.get(token);
        if (t != null) {
            t[1] = 0;
        }
        return t != null;
    }

    public static void main(String[] args) throws Exception {
        File file = new File(args.length > 0 ? args[0] : "stubs/appserver/server.properties");
        Properties settings = args.length > 0 || file.exists() ? load(file) : new Properties();
        AppServer server = start(settings);
        System.out.println("AppServer: http " + server.host + ":" + server.httpPort() + server.updatePath
                + ", fenya " + server.host + ":" + server.fenyaPort()
                + ", login " + server.host + ":" + server.loginPort() + " (tcp+udp), uploads in " + server.uploadDir);
        new CountDownLatch(1).await();
    }

    // ---- HTTP update server ----

    private void startHttp() {
        http.createContext(updatePath, new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                drain(ex.getRequestBody());
                String androidUrl = apkFile == null ? "" : "http://" + host + ":" + httpPort() + "/" + apkFile.getName();
                String json = "{\"ip\":" + quote(host) + ",\"port\":" + fenyaPort()
                        + ",\"html5_url\":" + quote(html5Url) + ",\"html5_version\":" + html5Version
                        + ",\"android_url\":" + quote(androidUrl) + ",\"android_version\":" + androidVersion + "}";
                log(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + json);
                send(ex, 200, "application/json; charset=utf-8", json.getBytes(UTF_8));
            }
        });
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                drain(ex.getRequestBody());
                String path = ex.getRequestURI().getPath();
                if (apkFile != null && apkFile.isFile() && path.equals("/" + apkFile.getName())) {
                    log(ex.getRequestMethod() + " " + path + " -> " + apkFile);
                    send(ex, 200, "application/vnd.android.package-archive", Files.readAllBytes(apkFile.toPath()));
                } else {
                    log(ex.getRequestMethod() + " " + path + " -> 404");
                    send(ex, 404, "text/plain", "not found".getBytes(UTF_8));
                }
            }
        });
        http.start();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    private static void drain(InputStream in) throws IOException {
        byte[] buf = new byte[4096];
        while (in.read(buf) > 0) {
            // the form fields are not used
        }
        in.close();
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    // ---- socket servers ----

    private void acceptLoop(final ServerSocket server, final boolean isLogin) {
        loops.add(daemon(new Runnable() {
            @Override
            public void run() {
                while (!server.isClosed()) {
                    try {
                        final Socket socket = server.accept();
                        if (server.isClosed()) {
                            // came in while stop() was closing the port
                            closeQuietly(socket);
                            break;
                        }
                        daemon(new Runnable() {
                            @Override
                            public void run() {
                                serve(socket, isLogin);
                            }
                        });
                    } catch (IOException e) {
                        // closed by stop()
                    }
                }
            }
        }));
    }

    private void serve(Socket socket, boolean isLogin) {
        try {
            socket.setSoTimeout(30 * 1000);
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            short cmd = in.readShort();
            if (!isLogin && cmd == 6001) {
                fenyaLogin(in, out);
            } else if (!isLogin && cmd == 6207) {
                upload(in, out);
            } else if (isLogin && cmd == 6200) {
                login(in, out);
            } else if (isLogin && cmd >= 6201 && cmd <= 6204) {
                tokenCommand(cmd, in, out);
            } else {
                log("unknown command " + cmd);
            }
            out.flush();
        } catch (IOException e) {
            log("connection failed: " + e);
        } finally {
            closeQuietly(socket);
        }
    }

    /** 6001: user name, md5 password, client type -> 0 + login server ip, port, user id | 2 | 12 */
    private void fenyaLogin(DataInputStream in, DataOutputStream out) throws IOException {
        String name = readString(in);
        String md5 = readString(in);
        boolean typeOk = clientType(in, true);
        int code = !typeOk ? 12 : passwords.containsKey(name) && passwords.get(name).equalsIgnoreCase(md5) ? 0 : 2;
        log("6001 " + name + " -> " + code);
        out.writeShort(code);
        if (code == 0) {
            writeString(out, host);
            out.writeShort(loginPort());
            out.writeLong(userIds.get(name));
        }
    }

    /** 6200: user id, client type -> 0 + token, unread count, token time-out (epoch s) | 8 | 12 */
    private void login(DataInputStream in, DataOutputStream out) throws IOException {
        long userId = in.readLong();
        boolean typeOk = clientType(in, true);
        int code = !typeOk ? 12 : userIds.containsValue(userId) ? 0 : 8;
        log("6200 " + userId + " -> " + code);
        out.writeShort(code);
        if (code == 0) {
            synchronized (this) {
                String token = newToken(userId);
                writeString(out, token);
                out.writeLong(waiting(userId));
                out.writeLong(tokens.get(token)[1] / 1000);
            }
        }
    }

    /** 6201 heartbeat, 6202 messages, 6203 logout, 6204 new token; each starts with the token. */
    private void tokenCommand(int cmd, DataInputStream in, DataOutputStream out) throws IOException {
        String token = readString(in);
        int count = cmd == 6202 ? in.readInt() : 0;
        String name = cmd == 6203 ? readString(in) : "";
        String md5 = cmd == 6203 ? readString(in) : "";
        synchronized (this) {
            long[] t = tokens.get(token);
            int code = t == null ? 22 : 0;
            if (cmd == 6201) {
                int[] result = heartbeat(token);
                out.writeShort(result[0]);
                if (result[0] == 0) {
                    out.writeInt(result[1]);
                }
                code = result[0];
            } else if (cmd == 6202) {
                code = code == 0 && t[1] < System.currentTimeMillis() ? 21 : code;
                out.writeShort(code);
                if (code == 0) {
                    List<String[]> list = messages.get(t[0]);
                    int n = list == null ? 0 : Math.min(Math.max(count, 0), list.size());
                    out.writeInt(n);
                    for (int i = 0; i < n; i++) {
                        String[] msg = list.remove(0);
                        out.writeLong(Long.parseLong(msg[0]));
                        out.writeLong(t[0]);
                        out.writeLong(Long.parseLong(msg[3]));
                        out.writeLong(0);
                        writeString(out, msg[1]);
                        writeString(out, msg[2]);
                        for (int j = 0; j < 4; j++) {
                            writeString(out, "");
                        }
                    }
                    out.writeLong(waiting(t[0]));
                }
            } else if (cmd == 6203) {
                // a stale token may still log out
                if (code == 0 && !(userIds.containsKey(name) && userIds.get(name) == t[0]
                        && passwords.get(name).equalsIgnoreCase(md5))) {
                    code = 2;
                }
                if (code == 0) {
                    tokens.remove(token);
                }
                out.writeShort(code);
            } else {
                // 6204: a stale token may be renewed (21 asks the app to do so)
                out.writeShort(code);
                if (code == 0) {
                    tokens.remove(token);
                    writeString(out, newToken(t[0]));
                }
            }
            log(cmd + " " + token + " -> " + code);
        }
    }

    /** {code, messages waiting}; a good heartbeat moves the token's time-out on. */
    private synchronized int[] heartbeat(String token) {
        long[] t = tokens.get(token);
        if (t == null) {
            return new int[]{22, 0};
        }
        if (t[1] < System.currentTimeMillis()) {
            return new int[]{21, 0};
        }
        t[1] = System.currentTimeMillis() + tokenTimeout * 1000;
        return new int[]{0, waiting(t[0])};
    }

    private synchronized String newToken(long userId) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, new long[]{userId, System.currentTimeMillis() + tokenTimeout * 1000});
        return token;
    }

    /**
     * UDP heartbeat, text: allLen(4) + "    6201"(8) + token length(4) + token + "00000000000".
     * Answer: allLen(4) + "    6201"(8) + "000" + code(2) + count (only when the code is 0).
     */
    private void udpLoop() {
        loops.add(daemon(new Runnable() {
            @Override
            public void run() {
                byte[] buf = new byte[1024];
                while (!udp.isClosed()) {
                    try {
                        DatagramPacket packet = new DatagramPacket(buf, buf.length);
                        udp.receive(packet);
                        if (udp.isClosed()) {
                            break;
                        }
                        String text = new String(packet.getData(), 0, packet.getLength(), UTF_8);
                        String cmd = text.substring(4, 12).trim();
                        int len = Integer.parseInt(text.substring(12, 16).trim());
                        String token = text.substring(16, 16 + len);
                        if (!cmd.equals("6201")) {
                            log("udp: unknown command " + cmd);
                            continue;
                        }
                        int[] result = heartbeat(token);
                        log("udp 6201 " + token + " -> " + result[0] + ", waiting " + result[1]);
                        String body = String.format("%8s", cmd) + "000" + String.format("%2s", result[0])
                                + (result[0] == 0 ? String.valueOf(result[1]) : "");
                        byte[] answer = (String.format("%4s", body.length() + 4) + body).getBytes(UTF_8);
                        udp.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
                    } catch (Exception e) {
                        if (!udp.isClosed()) {
                            log("udp: " + e);
                        }
                    }
                }
            }
        }));
    }

    /**
     * 6207 (fenya port): user id, ctype, user name -> two random ints; SMD5, file type, path
     * -> 0 (or 2 unknown user, 12 client type, 22 wrong SMD5), flag 0 (1: bad path), stored path,
     * position (the length of what is stored there already: the upload goes on from it); size -> 0;
     * frames (int length + bytes) up to a 0 length, appended -> 0 when position + bytes came = size.
     */
    private void upload(DataInputStream in, DataOutputStream out) throws IOException {
        long userId = in.readLong();
        boolean typeOk = clientType(in, false);
        String name = readString(in);
        int num1 = random.nextInt();
        int num2 = random.nextInt();
        out.writeInt(num1);
        out.writeInt(num2);
        out.flush();
        long smd5 = in.readLong();
        readString(in); // file type, e.g. "user-tcp"
        String path = safePath(readString(in));
        int code = !typeOk ? 12 : !Long.valueOf(userId).equals(userIds.get(name)) ? 2 : smd5 != smd5(num1, num2) ? 22 : 0;
        out.writeShort(code);
        if (code != 0 || path.isEmpty()) {
            log("6207 " + name + " -> " + code + (code == 0 ? ", bad path" : ""));
            if (code == 0) {
                out.writeShort(1);
            }
            return;
        }
        File file = new File(uploadDir, path);
        long pos = file.isFile() ? file.length() : 0;
        out.writeShort(0);
        writeString(out, path);
        out.writeLong(pos);
        out.flush();
        long size = in.readLong();
        out.writeShort(0);
        out.flush();
        file.getParentFile().mkdirs();
        long got = 0;
        OutputStream fileOut = new FileOutputStream(file, true);
        try {
            int len;
            while ((len = in.readInt()) != 0) {
                if (len < 0 || len > 1024 * 1024) {
                    throw new IOException("bad frame length " + len);
                }
                byte[] data = new byte[len];
                in.readFully(data);
                fileOut.write(data);
                got += len;
            }
        } finally {
            fileOut.close();
        }
        log("6207 " + name + " stored " + file + " (" + got + " from " + pos + " of " + size + " bytes)");
        out.writeInt(pos + got == size ? 0 : 6);
    }

    /** Same as the app's getSMD5: MD5 of both ints as 8 hex digits each; first 8 bytes, big-endian. */
    static long smd5(int num1, int num2) {
        try {
            String text = String.format("%08x%08x", num1, num2);
            return ByteBuffer.wrap(MessageDigest.getInstance("MD5").digest(text.getBytes(UTF_8))).getLong();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Keeps the path inside the upload folder: drops empty, "." and ".." parts. */
    private static String safePath(String path) {
        StringBuilder sb = new StringBuilder();
        for (String part : path.split("[/\\\\]+")) {
            if (part.isEmpty() || part.equals(".") || part.equals("..")) {
                continue;
            }
            sb.append(sb.length() > 0 ? "/" : "").append(part);
        }
        return sb.toString();
    }

    /** Reads the client type chars (one byte each): ctype, then ptype when set and wanted. */
    private boolean clientType(DataInputStream in, boolean withPtype) throws IOException {
        String expected = ctype + (withPtype ? ptype : "");
        byte[] b = new byte[expected.length()];
        in.readFully(b);
        String got = new String(b, ISO_8859_1);
        if (!got.equals(expected)) {
            log("client type " + got + ", expected " + expected);
        }
        return got.equals(expected);
    }

    private static String readString(DataInputStream in) throws IOException {
        int len = in.readInt();
        if (len < 0 || len > 64 * 1024) {
            throw new IOException("bad string length " + len);
        }
        byte[] b = new byte[len];
        in.readFully(b);
        return new String(b, UTF_8);
    }

    private static void writeString(DataOutputStream out, String s) throws IOException {
        byte[] b = s.getBytes(UTF_8);
        out.writeInt(b.length);
        out.write(b);
    }

    private static Thread daemon(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
        return t;
    }

    private static void closeQuietly(Closeable c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (IOException ignored) {
        }
    }

    private static void log(String msg) {
        System.out.println("AppServer: " + msg);
    }
}
