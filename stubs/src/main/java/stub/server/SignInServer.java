/*
 * Stand-in for the sign-in server (uss): device PID registration, user accounts, tickets (TGT and ST,
 * each with a TTL), password change and reset, logout, captcha images and third-party (Weibo) tokens.
 * It keeps what it was sent in memory and answers faults with the USS codes the SDK reads from <Code>:
 * USS-0101 wrong password, USS-0103 no such account, USS-0111 account already there, USS-0120 ticket
 * expired or unknown. Other areas' servers find the user of a ticket with owner(ticket).
 */
package stub.server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public class SignInServer {
    public static final long TGT_TTL = 86400;
    public static final long ST_TTL = 7200;

    private static final class Ticket {
        final String owner;
        final long expires;

        Ticket(String owner, long expires) {
            this.owner = owner;
            this.expires = expires;
        }
    }

    /** Account (PID, e-mail or phone number) to password. */
    private static final Map<String, String> passwords = new ConcurrentHashMap<>();
    private static final Map<String, Ticket> tickets = new ConcurrentHashMap<>();
    /** Account to third-party site name to its token fields. */
    private static final Map<String, Map<String, Map<String, String>>> thirdTokens = new ConcurrentHashMap<>();
    private static volatile long clockOffset;

    public static void register(LoopbackServer s) {
        passwords.clear();
        tickets.clear();
        thirdTokens.clear();
        clockOffset = 0;
        s.route("accounts/1.2/pid/new", ex -> {
            String pid = "p" + Math.abs((long) ex.param("deviceid").hashCode()) + passwords.size();
            passwords.put(pid, ex.param("password"));
            ex.reply(200, "pid=" + pid + "&password=" + ex.param("password"));
        });
        s.route("authen/1.2/tgt/pid/get", ex -> login(ex, ex.param("pid")));
        s.route("authen/1.2/tgt/user/get", ex -> login(ex, account(ex)));
        s.route("authen/1.0/tgt/renew", ex -> renew(ex, ex.param("lpstgt")));
        s.route("authen/1.2/tgt/renew", ex -> renew(ex, ex.param("lpsutgt")));
        s.route("authen/1.2/st/get", ex -> {
            boolean user = ex.param("lpsutgt") != null;
            String tgt = user ? ex.param("lpsutgt") : ex.param("lpstgt");
            String owner = owner(tgt);
            if (owner == null) {
                fault(ex, 401, "USS-0120");
                return;
            }
            String st = issue(owner, ST_TTL);
            ex.reply(200, "<TicketInfos>" + ticketInfo(user ? "lpsust" : "lpsst", st, ST_TTL)
                    + ticketInfo("lpstgt", tgt, tickets.get(tgt).expires - now()) + "</TicketInfos>");
        });
        s.route("authen/1.2/clientlogout", ex -> {
            tickets.remove(String.valueOf(ex.param("lpsutgt")));
            ex.reply(200, "");
        });
        s.route("accounts/1.2/user/new", ex -> {
            String account = account(ex);
            if (passwords.containsKey(account)) {
                fault(ex, 400, "USS-0111");
            } else {
                passwords.put(account, ex.param("password"));
                ex.reply(200, "");
            }
        });
        s.route("accounts/1.2/v/getinfo", ex -> {
            if (checkPassword(ex, account(ex), ex.param("password"))) {
                ex.reply(200, "");
            }
        });
        s.route("accounts/1.2/passwd/modify", ex -> {
            String account = account(ex);
            if (checkPassword(ex, account, ex.param("password"))) {
                passwords.put(account, ex.param("newpassword"));
                ex.reply(200, "");
            }
        });
        s.route("accounts/1.2/passwd/forgot", ex -> {
            if (passwords.containsKey(account(ex))) {
                ex.reply(200, "");
            } else {
                fault(ex, 400, "USS-0103");
            }
        });
        s.route("capt/1.2/getimage", ex -> ex.reply(200, captcha(ex.param("t")), "image/png"));
        for (String prefix : new String[] {"authen/1.2/user3rd/", "thirdparty/1.2/user3rd/"}) {
            s.route(prefix, ex -> thirdParty(ex, ex.path().substring(ex.path().lastIndexOf('/') + 1)));
        }
    }

    /** The account a live ticket (TGT or ST) belongs to, or null when it is unknown or expired. */
    public static String owner(String ticket) {
        Ticket t = ticket == null ? null : tickets.get(ticket);
        return t == null || t.expires <= now() ? null : t.owner;
    }

    /** Moves the server's clock on, so that the tickets it issued expire. */
    public static void passTime(long seconds) {
        clockOffset += seconds;
    }

    private static long now() {
        return System.currentTimeMillis() / 1000 + clockOffset;
    }

    private static String account(Exchange ex) throws IOException {
        String email = ex.param("email");
        return email != null ? email : ex.param("msisdn");
    }

    private static boolean checkPassword(Exchange ex, String account, String password) throws IOException {
        String known = account == null ? null : passwords.get(account);
        if (known == null) {
            fault(ex, 400, "USS-0103");
        } else if (!known.equals(password)) {
            fault(ex, 401, "USS-0101");
        } else {
            return true;
        }
        return false;
    }

    private static void login(Exchange ex, String account) throws IOException {
        if (checkPassword(ex, account, ex.param("password"))) {
            ex.reply(200, "<TicketInfo><Value>" + issue(account, TGT_TTL) + "</Value><TTL>" + TGT_TTL
                    + "</TTL></TicketInfo>");
        }
    }

    private static void renew(Exchange ex, String tgt) throws IOException {
        String owner = owner(tgt);
        if (owner == null) {
            fault(ex, 401, "USS-0120");
            return;
        }
        tickets.remove(tgt);
        ex.reply(200, "<TicketInfo><Value>" + issue(owner, TGT_TTL) + "</Value><TTL>" + TGT_TTL
                + "</TTL></TicketInfo>");
    }

    private static void thirdParty(Exchange ex, String op) throws IOException {
        String owner = owner(ex.param("lpsutgt"));
        if (owner == null) {
            fault(ex, 401, "USS-0120");
            return;
        }
        Map<String, Map<String, String>> sites = thirdTokens.computeIfAbsent(owner, k -> new ConcurrentHashMap<>());
        String site = ex.param("thirdname");
        if (op.equals("settoken")) {
            sites.put(site, new HashMap<>(ex.params()));
            ex.reply(200, "");
        } else if (op.equals("unbind")) {
            ex.reply(sites.remove(site) == null ? 404 : 200, "");
        } else if (sites.containsKey(site)) {
            Map<String, String> t = sites.get(site);
            ex.reply(200, "<token><accesstoken>" + t.get("accesstoken") + "</accesstoken><tokensecret>"
                    + t.get("tokensecret") + "</tokensecret><uidin3rd>" + t.get("uidin3rd") + "</uidin3rd><entityid>"
                    + owner.hashCode() + "</entityid><screenname>" + t.get("screenname") + "</screenname></token>");
        } else {
            ex.reply(404, "");
        }
    }

    private static String issue(String owner, long ttl) {
        String value = UUID.randomUUID().toString().replace("-", "");
        tickets.put(value, new Ticket(owner, now() + ttl));
        return value;
    }

    private static String ticketInfo(String name, String value, long ttl) {
        return "<TicketInfo><Name>" + name + "</Name><Value>" + value + "</Value><TTL>" + ttl + "</TTL></TicketInfo>";
    }

    private static void fault(Exchange ex, int status, String code) throws IOException {
        ex.reply(status, "<Error><Code>" + code + "</Code></Error>");
    }

    /** A small image drawn from the captcha id it was asked for (one bar per character). */
    private static byte[] captcha(String id) throws IOException {
        BufferedImage image = new BufferedImage(80, 24, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 80, 24);
        g.setColor(Color.BLACK);
        String text = String.valueOf(id);
        // Only the first ten characters of the id get a bar. No letters are drawn, so unlike a
        // real captcha the image cannot be read back as text.
        for (int i = 0; i < text.length() && i < 10; i++) {
            g.fillRect(4 + i * 7, 22 - text.charAt(i) % 20, 5, text.charAt(i) % 20);
        }
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }
}
