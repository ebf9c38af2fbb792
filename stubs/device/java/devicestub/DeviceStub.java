// A plain stand-in for the storage device's web API, used by the tests and the start command.
// It serves the device's HTTPS API on 127.0.0.1 from a data folder it is given, keeps what it is
// sent there, and answers from it; nothing is canned.
package devicestub;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.*;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import java.io.*;
import java.math.BigInteger;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.*;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Starts and controls the stand-in. Typical test use:
 * <pre>
 *   DeviceStub stub = DeviceStub.start(tempDir);          // free port, new or reused certificate
 *   System.setProperty("javax.net.ssl.trustStore", stub.trustStore().getPath());
 *   System.setProperty("javax.net.ssl.trustStorePassword", DeviceStub.TRUST_STORE_PASSWORD);
 *   String link = stub.pairingLink();                      // what the app's QR code parser reads
 *   ...
 *   stub.stop();
 * </pre>
 */
public final class DeviceStub implements AutoCloseable {
    public static final String HOST = "127.0.0.1";
    public static final String TRUST_STORE_PASSWORD = "changeit";
    public static final String TRUST_STORE_TYPE = "PKCS12";
    /** A host the app's QR code parser accepts with any path (see old/pair/QRCodeResultObj.kt). */
    public static final String PAIRING_LINK_PREFIX = "https://app.example/pair";

    private static final char[] PASSWORD = TRUST_STORE_PASSWORD.toCharArray();

    private final Store store;
    private final Api api;
    private final SSLContext serverContext;
    private final X509Certificate certificate;
    private final File trustStore;
    private final File certificatePem;
    private final ExecutorService pool;
    private HttpsServer server;
    private int port;

    private DeviceStub(File dataDir, int port, File keyStore) throws IOException {
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
        Files.createDirectories(dataDir.toPath());
        store = new Store(dataDir.toPath());
        api = new Api(store);
        Path state = store.state;
        File keys = keyStore != null ? keyStore : state.resolve("server-key.p12").toFile();
        trustStore = state.resolve("truststore.p12").toFile();
        certificatePem = state.resolve("certificate.pem").toFile();
        try {
            KeyStore ks = loadOrMakeKey(keys);
            certificate = (X509Certificate) ks.getCertificate("device");
            KeyStore ts = KeyStore.getInstance(TRUST_STORE_TYPE);
            ts.load(null, null);
            ts.setCertificateEntry("device", certificate);
            try (OutputStream out = Files.newOutputStream(trustStore.toPath())) {
                ts.store(out, PASSWORD);
            }
            Files.writeString(certificatePem.toPath(), "-----BEGIN CERTIFICATE-----\n"
                    + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(certificate.getEncoded())
                    + "\n-----END CERTIFICATE-----\n");
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, PASSWORD);
            serverContext = SSLContext.getInstance("TLS");
            serverContext.init(kmf.getKeyManagers(), null, null);
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new IOException("cannot set up the certificate: " + e, e);
        }
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "device-stub");
            t.setDaemon(true);
            return t;
        });
        this.port = port;
        bind();
    }

    /** Starts on a free port, serving and storing under dataDir. */
    public static DeviceStub start(File dataDir) throws IOException {
        return start(dataDir, 0, null);
    }

    /** Starts on the given port (0: a free one). */
    public static DeviceStub start(File dataDir, int port) throws IOException {
        return start(dataDir, port, null);
    }

    /**
     * Starts with the server key and certificate kept in keyStore (PKCS12, password {@link #TRUST_STORE_PASSWORD}):
     * made there when the file is missing or its certificate is about to expire, reused otherwise. Several stubs
     * in one JVM can share one so that one trust store serves them all. null keeps it in the data folder.
     */
    public static DeviceStub start(File dataDir, int port, File keyStore) throws IOException {
        return new DeviceStub(dataDir, port, keyStore);
    }

    private synchronized void bind() throws IOException {
        InetSocketAddress address = new InetSocketAddress(InetAddress.getByName(HOST), port);
        for (int attempt = 0; ; attempt++) {
            try {
                server = HttpsServer.create(address, 64);
                break;
            } catch (BindException e) { // the port of a server just stopped may take a moment to come free
                if (port == 0 || attempt >= 50) throw e;
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    throw e;
                }
            }
        }
        server.setHttpsConfigurator(new HttpsConfigurator(serverContext));
        server.createContext("/", api);
        server.setExecutor(pool);
        server.start();
        port = server.getAddress().getPort();
        api.setPort(port);
    }

    private static KeyStore loadOrMakeKey(File file) throws IOException, GeneralSecurityException {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        if (file.isFile()) {
            try (InputStream in = Files.newInputStream(file.toPath())) {
                ks.load(in, PASSWORD);
                X509Certificate c = (X509Certificate) ks.getCertificate("device");
                if (c != null && c.getNotAfter().getTime() > System.currentTimeMillis() + 86_400_000L) return ks;
            } catch (IOException | GeneralSecurityException unreadable) { /* make a new one */ }
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        X500Name name = new X500Name("CN=" + HOST);
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, new BigInteger(63, new SecureRandom()),
                new Date(now - 86_400_000L), new Date(now + 2 * 365 * 86_400_000L), name, pair.getPublic());
        try {
            builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.iPAddress, HOST)));
            builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
            builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment));
            builder.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_serverAuth));
            X509Certificate cert = new JcaX509CertificateConverter().getCertificate(
                    builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
            ks.load(null, null);
            ks.setKeyEntry("device", pair.getPrivate(), PASSWORD, new Certificate[] {cert});
        } catch (org.bouncycastle.operator.OperatorCreationException e) {
            throw new GeneralSecurityException(e);
        }
        Files.createDirectories(file.getAbsoluteFile().getParentFile().toPath());
        try (OutputStream out = Files.newOutputStream(file.toPath())) {
            ks.store(out, PASSWORD);
        }
        return ks;
    }

    // ---- what a test reads ----

    public int port() {
        return port;
    }

    /** "127.0.0.1:PORT", the qc_alias the app uses as its host. */
    public String hostAndPort() {
        return HOST + ":" + port;
    }

    public String baseUrl() {
        return "https://" + hostAndPort();
    }

    public String dsId() {
        return api.dsId;
    }

    public String pairingToken() {
        return api.pairingToken();
    }

    /** https://app.example/pair?qc_alias=127.0.0.1:PORT&amp;token=...&amp;ds_id=... */
    public String pairingLink() {
        return PAIRING_LINK_PREFIX + "?qc_alias=" + hostAndPort() + "&token=" + api.pairingToken() + "&ds_id=" + api.dsId;
    }

    /** The folder the device serves as its one root folder (the data folder). */
    public File rootFolder() {
        return store.root.toFile();
    }

    /** PKCS12 file holding the server certificate as a trusted entry; password {@link #TRUST_STORE_PASSWORD}. */
    public File trustStore() {
        return trustStore;
    }

    public String trustStorePassword() {
        return TRUST_STORE_PASSWORD;
    }

    public String trustStoreType() {
        return TRUST_STORE_TYPE;
    }

    /** The same certificate in PEM, e.g. for curl --cacert. */
    public File certificatePem() {
        return certificatePem;
    }

    public X509Certificate certificate() {
        return certificate;
    }

    /** A client SSLContext trusting only this stub's certificate, for test code with its own HTTP client. */
    public SSLContext clientSslContext() throws GeneralSecurityException, IOException {
        KeyStore ts = KeyStore.getInstance(TRUST_STORE_TYPE);
        ts.load(null, null);
        ts.setCertificateEntry("device", certificate);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ts);
        SSLContext c = SSLContext.getInstance("TLS");
        c.init(null, tmf.getTrustManagers(), null);
        return c;
    }

    /** Mobile id to device name, for every mobile paired now. */
    public Map<String, String> pairedMobiles() {
        return api.pairedMobiles();
    }

    /** The destination of a mobile's session (sess_type 0: photo backup, 1: drop), or null. */
    public String sessionDestination(String mobileId, int sessType) {
        return api.sessionDestination(mobileId, sessType);
    }

    // ---- what a test changes ----

    /** From now on pairing with the current token answers error 114 (QR code expired). */
    public void expirePairingToken() {
        api.expirePairingToken();
    }

    /** Issues a new pairing token (earlier ones expire) and returns the new pairing link. */
    public String renewPairingToken() {
        api.renewPairingToken();
        return pairingLink();
    }

    /** Forgets every pairing: later calls with those access tokens get error 1031. */
    public void unpairAll() throws IOException {
        api.unpairAll();
    }

    /** The mobile compatibility version /info reports (default "3", "0"); any text is sent as given. */
    public void setMobileCompatibility(String major, String minor) {
        api.compatMajor = major;
        api.compatMinor = minor;
    }

    /** A pause before each file a reorganisation task moves, so its progress can be watched (default 0). */
    public void setReorgDelayMillis(long millis) {
        api.reorgDelayMillis = millis;
    }

    /**
     * true: uploads are held before their body is read (as on a stalled link); false: held and later ones go on.
     * The server's "100 Continue" has gone out already, so a small body the client sent before it gave up is
     * still stored on release; going offline first drops held uploads.
     */
    public void holdUploads(boolean hold) {
        java.util.concurrent.CountDownLatch gate = api.uploadGate;
        api.uploadGate = hold ? (gate != null ? gate : new java.util.concurrent.CountDownLatch(1)) : null;
        if (!hold && gate != null) gate.countDown();
    }

    /** Logs one line per request to stderr. */
    public void setLogging(boolean on) {
        api.log = on;
    }

    /**
     * false: the device stops answering (its port is closed, open connections dropped; clients get
     * "connection refused"). true: it answers again on the same port, with the same data and pairings.
     */
    public synchronized void setOnline(boolean online) throws IOException {
        if (online && server == null) bind();
        if (!online && server != null) {
            server.stop(0);
            server = null;
        }
    }

    public synchronized boolean isOnline() {
        return server != null;
    }

    public synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
        pool.shutdownNow();
    }

    @Override
    public void close() {
        stop();
    }

    /** Start command: java devicestub.DeviceStub DATA_DIR [PORT]. Runs until killed. */
    public static void main(String[] args) throws Exception {
        if (args.length < 1 || args.length > 2) {
            System.err.println("usage: java devicestub.DeviceStub DATA_DIR [PORT]");
            System.exit(2);
        }
        DeviceStub stub = start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        stub.setLogging(true);
        stub.setReorgDelayMillis(Long.getLong("devicestub.reorgDelayMillis", 0L));
        Runtime.getRuntime().addShutdownHook(new Thread(stub::stop));
        System.out.println("url=" + stub.baseUrl());
        System.out.println("root_folder=" + stub.rootFolder());
        System.out.println("trust_store=" + stub.trustStore() + " (" + TRUST_STORE_TYPE + ", password " + TRUST_STORE_PASSWORD + ")");
        System.out.println("certificate=" + stub.certificatePem());
        System.out.println("pairing_link=" + stub.pairingLink());
        System.out.flush();
    }
}
