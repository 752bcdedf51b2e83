// A small working replacement for the chat service that com.core.base.utils.api.Api talks to (the
// real host can't be reached here). This file is the HTTPS side: a JDK HttpsServer on the loopback
// address, TLS with a self-signed RSA certificate made at the first start, form, query and
// multipart parsing, JSON writing. ChatService holds the in-memory store and the endpoints. Nothing
// is seeded: every user, friend, conversation and message comes from calls.
//
// Run alone:  java -cp CLASSES com.renroria.stubs.server.ChatServer [port, default 8443]
// In a test:  ChatServer server = ChatServer.start(0); ... server.getApiHost() ... server.stop();
// The app finds it through -Drenroria.api.host=localhost:PORT/api and trusts it through
// -Djavax.net.ssl.trustStore=FILE -Djavax.net.ssl.trustStorePassword=changeit, where FILE is the
// key store this server writes (property renroria.stub.keystore, else javax.net.ssl.trustStore,
// else TMPDIR/renroria-chat-service.p12) and reuses on later starts.
package com.renroria.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ChatServer {

    public static final String KEYSTORE_PROPERTY = "renroria.stub.keystore";
    public static final String DEFAULT_PASSWORD = "changeit";
    private static final String ALIAS = "chat-service";
    private static final String API_PREFIX = "/api/v1/";
    private static final Pattern NAME = Pattern.compile("(?:^|;)\\s*name=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
    private static final Pattern FILE_NAME = Pattern.compile(";\\s*filename=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);

    private final HttpsServer mServer;
    private final ExecutorService mExecutor;
    private final ChatService mService = new ChatService();

    private ChatServer(HttpsServer server, ExecutorService executor) {
        mServer = server;
        mExecutor = executor;
    }

    /** Starts on the given port (0 picks a free one) with the default key store file. */
    public static ChatServer start(int port) throws IOException {
        return start(port, keyStoreFile());
    }

    public static ChatServer start(int port, File keyStore) throws IOException {
        SSLContext context;
        try {
            context = sslContext(keyStore);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("TLS setup failed: " + e, e);
        }
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        ExecutorService executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "chat-service");
            t.setDaemon(true);
            return t;
        });
        ChatServer chatServer = new ChatServer(server, executor);
        server.createContext("/", chatServer::serve);
        server.setExecutor(executor);
        server.start();
        return chatServer;
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    /** The value for -Drenroria.api.host, e.g. "localhost:8443/api". */
    public String getApiHost() {
        return "localhost:" + getPort() + "/api";
    }

    /** The key store this server keeps its key and certificate in; also the app's trust store. */
    public static File keyStoreFile() {
        String path = System.getProperty(KEYSTORE_PROPERTY, System.getProperty("javax.net.ssl.trustStore"));
        return path != null ? new File(path) : new File(System.getProperty("java.io.tmpdir"), "renroria-chat-service.p12");
    }

    public static void main(String[] args) throws Exception {
        final ChatServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("Chat service on https://" + server.getApiHost() + "/v1/ ; trust store "
                + keyStoreFile().getAbsolutePath() + " (password " + password() + ")");
        new CountDownLatch(1).await();
    }

    //region HTTP
    private void serve(HttpExchange exchange) throws IOException {
        int code = 200;
        String type = "application/json; charset=utf-8";
        byte[] body;
        try {
            Object result;
            ChatService.Request request = read(exchange);
            synchronized (mService) {
                result = mService.handle(request);
            }
            if (result instanceof ChatService.Binary) {
                ChatService.Binary binary = (ChatService.Binary) result;
                type = binary.type;
                body = binary.data;
            } else {
                body = json(result);
            }
        } catch (ChatService.Failure failure) {
            code = failure.code;
            body = json(failure.body);
        } catch (RuntimeException e) {
            code = 500;
            body = json(ChatService.error("Server error: " + e));
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static ChatService.Request read(HttpExchange exchange) throws IOException {
        String rawPath = exchange.getRequestURI().getRawPath();
        if (!rawPath.startsWith(API_PREFIX))
            throw new ChatService.Failure(404, ChatService.error("Unknown path " + rawPath));
        Map<String, String> params = new HashMap<>();
        Map<String, ChatService.Part> files = new HashMap<>();
        // Api percent-encodes a GET query's keys and values, so a "+" there is a plus (phone numbers)
        parseForm(exchange.getRequestURI().getRawQuery(), false, params);
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType != null && contentType.toLowerCase().startsWith("multipart/form-data")) {
            Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType);
            if (m.find()) parseMultipart(body, m.group(1), params, files);
        } else if (body.length > 0) {
            parseForm(new String(body, StandardCharsets.UTF_8), true, params);
        }
        String host = exchange.getRequestHeaders().getFirst("Host");
        return new ChatService.Request(exchange.getRequestMethod(), decode(rawPath.substring(API_PREFIX.length()), false),
                host != null ? host : "localhost:" + exchange.getLocalAddress().getPort(),
                exchange.getRequestHeaders().getFirst("Authorization"), params, files);
    }

    private static void parseForm(String form, boolean plusIsSpace, Map<String, String> params) {
        if (form == null) return;
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq), plusIsSpace);
            params.put(key, eq < 0 ? "" : decode(pair.substring(eq + 1), plusIsSpace));
        }
    }

    /** Percent-decoding that keeps a malformed escape as it stands. */
    private static String decode(String s, boolean plusIsSpace) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] in = s.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < in.length; i++) {
            int c = in[i];
            if (c == '%' && i + 2 < in.length && Character.digit(in[i + 1], 16) >= 0 && Character.digit(in[i + 2], 16) >= 0) {
                out.write(Character.digit(in[i + 1], 16) * 16 + Character.digit(in[i + 2], 16));
                i += 2;
            } else {
                out.write(c == '+' && plusIsSpace ? ' ' : c);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void parseMultipart(byte[] body, String boundary, Map<String, String> params,
                                       Map<String, ChatService.Part> files) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headersEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2;
            int next = indexOf(body, delimiter, start);
            int headerEnd = indexOf(body, headersEnd, start);
            if (next < 0 || headerEnd < 0 || headerEnd > next) break;
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            byte[] data = Arrays.copyOfRange(body, headerEnd + 4, Math.max(headerEnd + 4, next - 2));
            Matcher name = NAME.matcher(headers);
            Matcher fileName = FILE_NAME.matcher(headers);
            if (name.find()) {
                if (fileName.find()) files.put(name.group(1), new ChatService.Part(fileName.group(1), data));
                else params.put(name.group(1), new String(data, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    static byte[] json(Object value) {
        StringBuilder sb = new StringBuilder();
        writeJson(sb, value);
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static void writeJson(StringBuilder sb, Object value) {
        if (value == null) {
            sb.append("null");
        } else if (value instanceof Number || value instanceof Boolean) {
            sb.append(value);
        } else if (value instanceof Map) {
            sb.append('{');
            Iterator<? extends Map.Entry<?, ?>> it = ((Map<?, ?>) value).entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<?, ?> e = it.next();
                writeJson(sb, String.valueOf(e.getKey()));
                sb.append(':');
                writeJson(sb, e.getValue());
                if (it.hasNext()) sb.append(',');
            }
            sb.append('}');
        } else if (value instanceof Collection) {
            sb.append('[');
            Iterator<?> it = ((Collection<?>) value).iterator();
            while (it.hasNext()) {
                writeJson(sb, it.next());
                if (it.hasNext()) sb.append(',');
            }
            sb.append(']');
        } else {
            sb.append('"');
            for (char c : value.toString().toCharArray()) {
                if (c == '"' || c == '\\') sb.append('\\').append(c);
                else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                else sb.append(c);
            }
            sb.append('"');
        }
    }
    //endregion

    //region TLS
    private static String password() {
        return System.getProperty("javax.net.ssl.trustStorePassword", DEFAULT_PASSWORD);
    }

    /** Loads the key store, or makes a key pair and a self-signed certificate and writes it. */
    private static SSLContext sslContext(File file) throws Exception {
        char[] password = password().toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                keyStore.load(in, password);
            }
            if (!keyStore.isKeyEntry(ALIAS))
                throw new IOException(file + " holds no " + ALIAS + " key; set -D" + KEYSTORE_PROPERTY + " to another file");
        } else {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KeyPair keyPair = generator.generateKeyPair();
            keyStore.load(null, null);
            keyStore.setKeyEntry(ALIAS, keyPair.getPrivate(), password, new Certificate[]{selfSigned(keyPair)});
            File dir = file.getAbsoluteFile().getParentFile();
            if (dir != null) dir.mkdirs();
            File temp = new File(dir, file.getName() + ".tmp");
            try (OutputStream out = new FileOutputStream(temp)) {
                keyStore.store(out, password);
            }
            if (!temp.renameTo(file)) throw new IOException("Can't write " + file);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        // the first provider's TLS: the JDK's, or Conscrypt where Robolectric put it first (the
        // JDK's TLS then fails to start, its EC setup resolving to Conscrypt)
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    /**
     * An X.509 v3 certificate for CN=localhost with subjectAltName localhost and 127.0.0.1, signed
     * with its own key (SHA256withRSA), valid 2000-2049 so that no clock matters.
     */
    private static X509Certificate selfSigned(KeyPair keyPair) throws Exception {
        byte[] algorithm = der(0x30, bytes(0x06, 0x09, 0x2a, 0x86, 0x48, 0x86, 0xf7, 0x0d, 0x01, 0x01, 0x0b), bytes(0x05, 0x00));
        byte[] name = der(0x30, der(0x31, der(0x30, bytes(0x06, 0x03, 0x55, 0x04, 0x03), der(0x0c, ascii("localhost")))));
        byte[] validity = der(0x30, der(0x17, ascii("000101000000Z")), der(0x17, ascii("491231235959Z")));
        byte[] altNames = der(0x30, der(0x82, ascii("localhost")), der(0x87, bytes(127, 0, 0, 1)));
        byte[] extensions = der(0xa3, der(0x30, der(0x30, bytes(0x06, 0x03, 0x55, 0x1d, 0x11), der(0x04, altNames))));
        byte[] serial = new byte[9];
        new SecureRandom().nextBytes(serial);
        serial[0] = 1;
        byte[] tbs = der(0x30, der(0xa0, bytes(0x02, 0x01, 0x02)), der(0x02, serial), algorithm, name, validity, name,
                keyPair.getPublic().getEncoded(), extensions);
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(keyPair.getPrivate());
        signature.update(tbs);
        byte[] signed = signature.sign();
        byte[] bits = new byte[signed.length + 1];
        System.arraycopy(signed, 0, bits, 1, signed.length);
        byte[] certificate = der(0x30, tbs, algorithm, der(0x03, bits));
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(certificate));
    }

    private static byte[] der(int tag, byte[]... parts) {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        for (byte[] part : parts) content.writeBytes(part);
        int length = content.size();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        if (length < 0x80) {
            out.write(length);
        } else if (length < 0x100) {
            out.write(0x81);
            out.write(length);
        } else {
            out.write(0x82);
            out.write(length >> 8);
            out.write(length & 0xff);
        }
        out.writeBytes(content.toByteArray());
        return out.toByteArray();
    }

    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) b[i] = (byte) values[i];
        return b;
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }
    //endregion
}
