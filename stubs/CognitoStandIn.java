// Stand-in for Amazon Cognito Identity, a sign-in service: answers GetId and
// GetCredentialsForIdentity (JSON 1.1, dispatched on X-Amz-Target) over HTTPS with
// credentials that the S3 replacement (s3rver) accepts. JDK only; run as its own process:
//   java CognitoStandIn.java KEYSTORE.p12 PASSWORD ADDRESS PORT
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves Cognito GetId and GetCredentialsForIdentity over HTTPS: main loads the PKCS12 keystore
 * named in the arguments, and handle answers by X-Amz-Target and regexes on the body.
 */
public class CognitoStandIn {
    private static final Pattern IDENTITY_POOL = Pattern.compile("\"IdentityPoolId\"\\s*:\\s*\"([a-z0-9-]+):");
    private static final Pattern IDENTITY = Pattern.compile("\"IdentityId\"\\s*:\\s*\"([^\"]+)\"");

    public static void main(String[] args) throws Exception {
        char[] password = args[1].toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[0])) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(args[2], Integer.parseInt(args[3])), 16);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", CognitoStandIn::handle);
        server.start();
    }

    private static void handle(HttpExchange exchange) throws java.io.IOException {
        String target = String.valueOf(exchange.getRequestHeaders().getFirst("X-Amz-Target"));
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String reply;
        int status = 200;
        Matcher pool = IDENTITY_POOL.matcher(body);
        Matcher identity = IDENTITY.matcher(body);
        if (target.endsWith(".GetId") && pool.find()) {
            reply = "{\"IdentityId\":\"" + pool.group(1) + ":" + UUID.randomUUID() + "\"}";
        } else if (target.endsWith(".GetCredentialsForIdentity") && identity.find()) {
            long expiration = System.currentTimeMillis() / 1000 + 3600;
            // Any well-formed identity ID gets fixed keys, where real Cognito rejects identities
            // it never issued.
            reply = "{\"IdentityId\":\"" + identity.group(1) + "\",\"Credentials\":{\"AccessKeyId\":\"S3RVER\","
                    + "\"SecretKey\":\"S3RVER\",\"SessionToken\":\"" + UUID.randomUUID() + "\",\"Expiration\":"
                    + expiration + "}}";
        } else {
            status = 400;
            reply = "{\"__type\":\"InvalidParameterException\",\"message\":\"unsupported request\"}";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/x-amz-json-1.1");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
