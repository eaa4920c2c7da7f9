package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A stand-in for the app's server, which can't be had here. It answers the calls of
 * ConnectionHandler and of the app gallery's account check from the plain files in stubs/data:
 * accounts, public lists, each account's own lists, words and their audio placeholders.
 * No account pays unless a test calls setPaying.
 *
 * Start: java stubs/StandInServer.java [port]
 */
public class StandInServer {
    private static final String KEY = "AES_KEY_PLACEHOLDER_32_BYTES....";
    private static final String[] LANGUAGES = { "en", "english", "es", "spanish", "ru", "russian" };

    private final Map<String, String[]> accounts = new HashMap<>();
    private final Set<String> paying = new HashSet<>();
    private final Map<String, String[]> lists = new HashMap<>();
    private final List<String> myLists;
    private final Map<String, String[]> words = new HashMap<>();
    private final Set<String> passCodes = new HashSet<>();
    private final File audioFolder;
    private HttpServer server;

    public StandInServer(File data) throws IOException {
        for (String line : read(new File(data, "accounts.txt")))
            accounts.put(line.split("\t")[0], line.split("\t"));
        for (String line : read(new File(data, "lists.txt")))
            lists.put(line.split("\t")[0], line.split("\t"));
        for (String line : read(new File(data, "words.txt")))
            words.put(line.split("\t")[0], line.split("\t"));
        myLists = read(new File(data, "mylists.txt"));
        audioFolder = new File(data, "audio");
    }

    public static void main(String[] args) throws IOException {
        int port = new StandInServer(new File("stubs/data")).start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stand-in server on http://127.0.0.1:" + port);
    }

    /** Starts on the port (0 for a free one) of this machine and gives the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Only a test's own call makes an account pay. */
    public synchronized void setPaying(String user, boolean pays) {
        if (pays)
            paying.add(user);
        else
            paying.remove(user);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> q = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null)
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                q.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        byte[] body;
        try {
            body = answer(path.substring(path.lastIndexOf('/') + 1), q);
        } catch (Refusal r) {
            status = r.status;
            body = r.getMessage().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            status = 500;
            body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private byte[] answer(String call, Map<String, String> q) throws Exception {
        String user = q.getOrDefault("user", "");
        switch (call) {
        case "passcode":
            if (!"1".equals(q.get("full")))
                checkAccount(user, q.get("password"));
            return text(newPassCode());
        case "wordids": {
            for (String line : myLists)
                if (line.startsWith(user + "\t" + q.get("list") + "\t")) {
                    checkAccount(user, q.get("password"));
                    return text(newPassCode() + "\n" + line.split("\t", -1)[5].replace(',', '\n'));
                }
            String[] list = lists.get(q.get("list"));
            if (list == null)
                throw new Refusal(403, "Unknown list.");
            boolean anonymous = user.isEmpty() || user.equals("-1");
            if (!anonymous)
                checkAccount(user, q.get("password"));
            if (list[1].equals("1") && !"1".equals(q.get("full")) && !isPaying(user))
                throw new Refusal(403, "This list is for paying accounts.");
            return text(newPassCode() + "\n" + list[2].replace(',', '\n'));
        }
        case "mylists":
            checkAccount(user, q.get("password"));
            return myListTree(user);
        case "paying":
            return text(accountMatches(user, q.get("password")) && isPaying(user) ? "1" : "0");
        case "audio":
            if (!passCodes.contains(q.get("code")))
                throw new Refusal(403, "Invalid passcode.");
            return audioCache(q.get("ids").split(","), q.getOrDefault("lang", "en"));
        case "search.php":
            return text(System.currentTimeMillis() / 1000 + "\tOK");
        case "verifyUser.php": {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY.getBytes(), "AES"), new IvParameterSpec(new byte[16]));
            String name = new String(cipher.doFinal(Base64.getDecoder().decode(q.get("encUser"))), StandardCharsets.UTF_8);
            String[] account = accounts.get(name);
            if (account == null || !sha256(account[1] + "\t" + q.get("date")).equals(q.get("auth")))
                return text("UnknownAccount");
            return text(isPaying(name) ? "PayingAccount\t" + (System.currentTimeMillis() / 1000 + 365 * 86400L) : "FreeAccount");
        }
        default:
            throw new Refusal(404, "No such call.");
        }
    }

    private void checkAccount(String user, String password) throws Refusal {
        if (user.isEmpty() || user.equals("-1"))
            throw new Refusal(401, "Please enter your account.");
        if (!accountMatches(user, password))
            throw new Refusal(403, "Wrong username or password.");
    }

    private boolean accountMatches(String user, String password) {
        String[] account = accounts.get(user);
        return account != null && account[1].equals(password);
    }

    private synchronized boolean isPaying(String user) {
        return paying.contains(user) || (accounts.containsKey(user) && accounts.get(user)[2].equals("1"));
    }

    private synchronized String newPassCode() {
        String code = UUID.randomUUID().toString();
        passCodes.add(code);
        return code;
    }

    /** The account's own lists in the structure format of the bundled trees. */
    private byte[] myListTree(String user) {
        StringBuilder tree = new StringBuilder("1 ");
        for (String line : myLists) {
            String[] f = line.split("\t", -1);
            if (!f[0].equals(user))
                continue;
            int count = f[5].isEmpty() ? 0 : f[5].split(",").length;
            for (int n : new int[] { Integer.parseInt(f[1]), Integer.parseInt(f[2]), count, Integer.parseInt(f[3]), 0, 0 })
                tree.append(Integer.toString(n, 36)).append(' ');
            tree.append(f[4]).append('\n');
        }
        return text(tree.toString());
    }

    /**
     * The header (a line a word, "! ~:" and the id for an unknown one, then "###" and where the
     * translations start), the Chinese audio, then the translation audio; the first line gives
     * where the Chinese audio starts.
     */
    private byte[] audioCache(String[] ids, String lang) throws Exception {
        String folder = "english";
        for (int i = 0; i < LANGUAGES.length; i += 2)
            if (LANGUAGES[i].equals(lang))
                folder = LANGUAGES[i + 1];
        StringBuilder header = new StringBuilder();
        ByteArrayOutputStream chinese = new ByteArrayOutputStream();
        ByteArrayOutputStream translation = new ByteArrayOutputStream();
        for (String id : ids) {
            String[] w = words.get(id);
            if (w == null) {
                header.append("! ~:").append(id).append('\n');
                continue;
            }
            byte[] c = Files.readAllBytes(new File(audioFolder, id + ".chinese").toPath());
            byte[] t = Files.readAllBytes(new File(audioFolder, id + "." + folder).toPath());
            header.append(String.join("\t", id, encrypt(w[1]), encrypt(w[2]), w[3], w[4], encrypt(w[5]), w[6],
                    encrypt(w[7]), w[8], encrypt(w[9]), "" + chinese.size(), "" + c.length, "" + translation.size(),
                    "" + t.length, id, id)).append('\n');
            chinese.write(c);
            translation.write(t);
        }
        header.append("###\t").append(chinese.size()).append('\n');
        int headerLength = header.toString().getBytes(StandardCharsets.UTF_8).length;
        String first = "";
        while (!first.equals((first = (headerLength + first.length()) + "\n")))
            ;
        ByteArrayOutputStream cache = new ByteArrayOutputStream();
        cache.write((first + header).getBytes(StandardCharsets.UTF_8));
        chinese.writeTo(cache);
        translation.writeTo(cache);
        return cache.toByteArray();
    }

    private static String encrypt(String text) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY.getBytes(), "AES"), new IvParameterSpec(new byte[16]));
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static String sha256(String value) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8)))
            hex.append(String.format("%02x", b));
        return hex.toString();
    }

    private static byte[] text(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static List<String> read(File file) throws IOException {
        return Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
    }

    private static class Refusal extends Exception {
        final int status;

        Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
