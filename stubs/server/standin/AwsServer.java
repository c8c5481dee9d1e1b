/*
 * STAND-IN: Amazon Cognito Identity and SNS cannot be had here. This HTTPS server on 127.0.0.1 does
 * the server side of the app's AwsSubscriptionTask and nothing more:
 * - Cognito Identity, a sign-in service, as a plain stand-in: JSON 1.1 POSTs named by X-Amz-Target.
 *   GetId issues a new identity id for the IdentityPoolId; GetCredentialsForIdentity gives temporary
 *   credentials, valid for an hour, for an id it issued. Request signatures are not checked.
 * - SNS, Query protocol POSTs: CreatePlatformEndpoint makes an endpoint ARN under the request's
 *   PlatformApplicationArn for its Token (the same token gives the same endpoint again); Subscribe
 *   makes a subscription ARN for TopicArn and Endpoint, only for an endpoint it made. A missing
 *   parameter or an unknown endpoint gets an SNS error response (HTTP 400).
 * Its certificate, self-signed for 127.0.0.1, is in stubs/server/aws-standin.p12 (password
 * "standin"); sslContext() trusts it. regionsFile() writes the regions file that the AWS SDK reads
 * from the system property com.amazonaws.regions.RegionUtils.fileOverride: it maps sns and
 * cognito-identity in us-east-1 to this server.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class AwsServer {
    private static final char[] PASSWORD = "standin".toCharArray();

    private final HttpsServer server;
    private final Set<String> identities = ConcurrentHashMap.newKeySet();
    private final Map<String, String> endpoints = new ConcurrentHashMap<>();
    private final Map<String, String> subscriptions = new ConcurrentHashMap<>();

    /** Starts on the given port (0 = any free port). */
    public static AwsServer start(int port) throws IOException, GeneralSecurityException {
        return new AwsServer(port);
    }

    private AwsServer(int port) throws IOException, GeneralSecurityException {
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server.createContext("/", this::handle);
        server.start();
    }

    /** A TLS context that holds the stand-in's key and trusts its certificate. */
    public static SSLContext sslContext() throws IOException, GeneralSecurityException {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get("stubs", "server", "aws-standin.p12"))) {
            store.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, PASSWORD);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(store);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        return context;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Writes target/aws-regions.xml, in the SDK's regions file format, pointing us-east-1's services here. */
    public Path regionsFile() throws IOException {
        StringBuilder xml = new StringBuilder("<XmlFile><Regions><Region><Name>us-east-1</Name><Domain>amazonaws.com</Domain>");
        for (String service : new String[]{"sns", "cognito-identity"}) {
            xml.append("<Endpoint><ServiceName>").append(service).append("</ServiceName><Http>false</Http><Https>true</Https>")
                    .append("<Hostname>127.0.0.1:").append(port()).append("</Hostname></Endpoint>");
        }
        Path file = Paths.get("target", "aws-regions.xml").toAbsolutePath();
        Files.write(file, xml.append("</Region></Regions></XmlFile>").toString().getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** Endpoint ARN to device token, for each endpoint made. */
    public Map<String, String> endpoints() {
        return endpoints;
    }

    /** Subscription ARN to endpoint ARN, for each subscription made. */
    public Map<String, String> subscriptions() {
        return subscriptions;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String body = ContentServer.readAll(ex.getRequestBody());
        String target = ex.getRequestHeaders().getFirst("X-Amz-Target");
        if (target != null) {
            cognito(ex, target.substring(target.indexOf('.') + 1), new Gson().fromJson(body, JsonObject.class));
        } else {
            sns(ex, ContentServer.params(body));
        }
    }

    private void cognito(HttpExchange ex, String operation, JsonObject request) throws IOException {
        JsonObject reply = new JsonObject();
        int code = 200;
        if (operation.equals("GetId") && request.has("IdentityPoolId")) {
            // The id is the pool id's text before ':' (its region) plus a random UUID: pool
            // "us-east-1:abc" gives "us-east-1:<uuid>". Issued ids are held only in memory, unlike
            // Cognito, so a restarted server rejects them.
            String id = request.get("IdentityPoolId").getAsString().split(":")[0] + ":" + UUID.randomUUID();
            identities.add(id);
            reply.addProperty("IdentityId", id);
        } else if (operation.equals("GetCredentialsForIdentity") && request.has("IdentityId")
                && identities.contains(request.get("IdentityId").getAsString())) {
            JsonObject credentials = new JsonObject();
            credentials.addProperty("AccessKeyId", "ASIA" + random(16));
            credentials.addProperty("SecretKey", random(40));
            credentials.addProperty("SessionToken", random(64));
            credentials.addProperty("Expiration", System.currentTimeMillis() / 1000 + 3600);
            reply.add("Credentials", credentials);
            reply.add("IdentityId", request.get("IdentityId"));
        } else {
            code = 400;
            reply.addProperty("__type", request.has("IdentityId") ? "ResourceNotFoundException" : "InvalidParameterException");
            reply.addProperty("message", operation + ": unknown identity, operation or missing parameter");
        }
        ContentServer.send(ex, code, "application/x-amz-json-1.1", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void sns(HttpExchange ex, Map<String, String> q) throws IOException {
        String action = q.getOrDefault("Action", "");
        String reply;
        if (action.equals("CreatePlatformEndpoint") && has(q, "PlatformApplicationArn") && has(q, "Token")) {
            // Any PlatformApplicationArn is accepted and turned into an endpoint ARN by swapping
            // ":app/" for ":endpoint/", so "...:app/GCM/name" gives
            // "...:endpoint/GCM/name/<uuid>". SNS itself rejects an application that does not
            // exist.
            String prefix = q.get("PlatformApplicationArn").replace(":app/", ":endpoint/") + "/";
            reply = "<EndpointArn>" + arn(endpoints, prefix, q.get("Token")) + "</EndpointArn>";
        } else if (action.equals("Subscribe") && has(q, "TopicArn") && has(q, "Protocol")
                && endpoints.containsKey(q.getOrDefault("Endpoint", ""))) {
            // Any TopicArn and any non-empty Protocol are accepted, where SNS checks that the
            // topic exists and that the protocol is one it supports.
            reply = "<SubscriptionArn>" + arn(subscriptions, q.get("TopicArn") + ":", q.get("Endpoint")) + "</SubscriptionArn>";
        } else {
            String error = "<ErrorResponse><Error><Type>Sender</Type><Code>InvalidParameter</Code><Message>" + action
                    + ": missing parameter or unknown endpoint</Message></Error><RequestId>" + UUID.randomUUID()
                    + "</RequestId></ErrorResponse>";
            ContentServer.send(ex, 400, "text/xml", error.getBytes(StandardCharsets.UTF_8));
            return;
        }
        reply = "<" + action + "Response><" + action + "Result>" + reply + "</" + action + "Result><ResponseMetadata><RequestId>"
                + UUID.randomUUID() + "</RequestId></ResponseMetadata></" + action + "Response>";
        ContentServer.send(ex, 200, "text/xml", reply.getBytes(StandardCharsets.UTF_8));
    }

    /** The ARN under prefix that already maps to value, or else a new one, kept in made. */
    private static String arn(Map<String, String> made, String prefix, String value) {
        for (Map.Entry<String, String> e : made.entrySet()) {
            if (e.getKey().startsWith(prefix) && e.getValue().equals(value)) {
                return e.getKey();
            }
        }
        String arn = prefix + UUID.randomUUID();
        made.put(arn, value);
        return arn;
    }

    private static boolean has(Map<String, String> q, String name) {
        return q.get(name) != null && !q.get(name).isEmpty();
    }

    private static String random(int length) {
        StringBuilder s = new StringBuilder();
        while (s.length() < length) {
            s.append(UUID.randomUUID().toString().replace("-", "").toUpperCase());
        }
        return s.substring(0, length);
    }
}
