package app.safecookie.core;

import app.safecookie.sync.SyncClientCore;
import app.safecookie.sync.SyncKeys;
import app.safecookie.sync.SyncNet;
import app.safecookie.sync.SyncServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * PC side of phone transfer. Finds phones on the local subnets, and over a confirmed
 * {@link SyncClientCore} session compares both sides' accounts (by {@link SyncKeys#accountKey})
 * and 2FA codes (by secret), asks about every account whose password differs, and only then
 * writes to the phone and to this PC.
 */
public final class SyncDesktop {

    private SyncDesktop() {}

    public enum Mode { PHONE_TO_PC, PC_TO_PHONE, BOTH }

    /** One account on both sides with different passwords. phonePassword is null when only the
     *  phone's tag is known. */
    public record Conflict(String key, String name, String email, String site,
                           String pcPassword, String phonePassword) {}

    public record Result(String summary) {}

    /** Settles the conflicts: key → true when the PC's password wins. Throws on cancel. */
    public interface Resolver {
        Map<String, Boolean> resolve(List<Conflict> conflicts) throws InterruptedException;
    }

    // ── discovery ────────────────────────────────────────────────────────────

    /** Addresses that answer the probe on SyncNet.PORT, in the /24 of each local private address
     *  (and loopback only when allowed), all within budgetMs. Never throws. */
    public static List<String> discover(int budgetMs, Consumer<String> progress, boolean allowLoopback) {
        return discover(SyncNet.localAddresses(), budgetMs, progress, allowLoopback);
    }

    /** The same over the given local addresses, so tests stay off the machine's real subnet. */
    static List<String> discover(List<String> locals, int budgetMs, Consumer<String> progress, boolean allowLoopback) {
        List<String> found = Collections.synchronizedList(new ArrayList<>());
        try {
            Set<String> hosts = new LinkedHashSet<>();
            for (String own : locals)
                for (int i = 1; i < 255; i++) hosts.add(own.substring(0, own.lastIndexOf('.') + 1) + i);
            if (allowLoopback) hosts.add("127.0.0.1");
            progress.accept("Looking at " + hosts.size() + " addresses…");
            ExecutorService pool = Executors.newVirtualThreadPerTaskExecutor();
            for (String h : hosts)
                pool.submit(() -> { if (SyncClientCore.probe(h, SyncNet.PORT, budgetMs, allowLoopback)) found.add(h); });
            pool.shutdown();
            // Probes still running when the budget is spent are interrupted, which closes their sockets.
            if (!pool.awaitTermination(budgetMs, TimeUnit.MILLISECONDS)) pool.shutdownNow();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (RuntimeException ignored) {}
        synchronized (found) { return new ArrayList<>(found); }
    }

    // ── transfer ─────────────────────────────────────────────────────────────

    /** One transfer over a confirmed session. The phone's rows come in the clear ("get") when this
     *  PC may receive them, else as tags only ("index"); either way rows are compared by tag. */
    public static Result run(SyncClientCore client, Mode mode, Resolver resolver, Consumer<String> progress)
            throws Exception {
        byte[] idx = client.indexKey();
        boolean toPc = mode != Mode.PC_TO_PHONE, toPhone = mode != Mode.PHONE_TO_PC;
        progress.accept("Reading the phone's list…");
        Map<String, Object> got = client.request(Json.obj("t", toPc ? "get" : "index"));

        // The phone: account key → password tag (and row when in the clear); 2FA tag → row.
        Map<String, String> phTag = new LinkedHashMap<>();
        Map<String, Map<String, Object>> phAcc = new LinkedHashMap<>(), phTotp = new LinkedHashMap<>();
        for (Object o : Json.asList(got.get("accounts"))) {
            Map<String, Object> a = Json.asMap(o);
            String k = toPc ? SyncKeys.accountKey(Json.str(a.get("site")), Json.str(a.get("name")), Json.str(a.get("email")))
                    : Json.str(a.get("k"));
            if (phTag.putIfAbsent(k, toPc ? SyncKeys.pwTag(idx, Json.str(a.get("password"))) : Json.str(a.get("h"))) == null)
                phAcc.put(k, a);
        }
        for (Object o : Json.asList(got.get("totp"))) {
            Map<String, Object> t = Json.asMap(o);
            phTotp.putIfAbsent(toPc ? SyncKeys.totpTag(idx, Json.str(t.get("secret"))) : Json.str(t.get("k")), t);
        }

        // This PC: account key → row and password; 2FA tag → the row as the phone keeps it.
        Map<String, Map<String, Object>> pcAcc = new LinkedHashMap<>(), pcTotp = new LinkedHashMap<>();
        Map<String, String> pcPw = new LinkedHashMap<>();
        for (Map<String, Object> a : Repo.loadAccounts()) {
            String k = SyncKeys.accountKey(site(a), Json.str(a.get("name")), Json.str(a.get("email")));
            if (pcAcc.putIfAbsent(k, a) == null) pcPw.put(k, Repo.decrypt2fa(Json.str(a.get("password_enc"))));
        }
        List<Map<String, Object>> pcTotpRows = Repo.load2fa();
        for (Map<String, Object> t : pcTotpRows) {
            String secret = SyncKeys.normSecret(Repo.decrypt2fa(Json.str(t.get("secret_enc"))));
            pcTotp.putIfAbsent(SyncKeys.totpTag(idx, secret),
                    Json.obj("name", t.get("name"), "issuer", t.get("issuer"), "secret", secret));
        }

        // Every conflict is settled before anything is written on either side.
        Map<String, Conflict> conflicts = new LinkedHashMap<>();
        for (Map.Entry<String, Map<String, Object>> e : pcAcc.entrySet()) {
            String k = e.getKey(), tag = phTag.get(k);
            if (tag != null && !tag.equals(SyncKeys.pwTag(idx, pcPw.get(k))))
                conflicts.put(k, new Conflict(k, Json.str(e.getValue().get("name")), Json.str(e.getValue().get("email")),
                        site(e.getValue()), pcPw.get(k), toPc ? Json.str(phAcc.get(k).get("password")) : null));
        }
        Map<String, Boolean> pcWins = conflicts.isEmpty() ? Map.of() : resolver.resolve(new ArrayList<>(conflicts.values()));

        int pcAdd = 0, pcUpd = 0, pcSame = 0, phAdd = 0, phUpd = 0, phSame = 0;
        if (toPhone) {
            List<Object> accs = new ArrayList<>(), totp = new ArrayList<>();
            for (Map.Entry<String, Map<String, Object>> e : pcAcc.entrySet()) {
                String k = e.getKey();
                if (!phTag.containsKey(k) || (conflicts.containsKey(k) && pcWins.getOrDefault(k, false)))
                    accs.add(Json.obj("name", e.getValue().get("name"), "site", site(e.getValue()),
                            "email", e.getValue().get("email"), "password", pcPw.get(k)));
                else phSame++;
            }
            for (Map.Entry<String, Map<String, Object>> e : pcTotp.entrySet()) {
                if (phTotp.containsKey(e.getKey())) phSame++;
                else totp.add(e.getValue());
            }
            progress.accept("Sending " + (accs.size() + totp.size()) + " item(s) to the phone…");
            for (int i = 0; i < Math.max(accs.size(), totp.size()); i += SyncServer.MAX_ITEMS) {
                Map<String, Object> r = client.request(Json.obj("t", "apply",
                        "accounts", accs.subList(Math.min(i, accs.size()), Math.min(i + SyncServer.MAX_ITEMS, accs.size())),
                        "totp", totp.subList(Math.min(i, totp.size()), Math.min(i + SyncServer.MAX_ITEMS, totp.size()))));
                phAdd += (int) Json.lng(r.get("added"), 0);
                phUpd += (int) Json.lng(r.get("updated"), 0);
                phSame += (int) Json.lng(r.get("unchanged"), 0);
            }
        }
        if (toPc) {
            progress.accept("Saving on this PC…");
            List<Map<String, Object>> put = new ArrayList<>();
            for (Map.Entry<String, Map<String, Object>> e : phAcc.entrySet()) {
                String k = e.getKey(), pw = Json.str(e.getValue().get("password"));
                Map<String, Object> pc = pcAcc.get(k);
                if (pc == null) {
                    Map<String, Object> rec = Json.obj("id", UUID.randomUUID().toString(), "name", e.getValue().get("name"),
                            "email", e.getValue().get("email"), "password_enc", Repo.encrypt2fa(pw));
                    String host = SyncKeys.siteNorm(Json.str(e.getValue().get("site")));
                    if (!host.isEmpty()) rec.put("domain", "." + host);
                    put.add(rec);
                    pcAdd++;
                } else if (!conflicts.containsKey(k) || pcWins.getOrDefault(k, true)) {
                    pcSame++;
                } else {
                    Map<String, Object> rec = new LinkedHashMap<>(pc);
                    rec.put("password_enc", Repo.encrypt2fa(pw));
                    put.add(rec);
                    pcUpd++;
                }
            }
            Repo.addAccountsBulk(put);
            int had = pcTotpRows.size();
            for (Map.Entry<String, Map<String, Object>> e : phTotp.entrySet()) {
                if (pcTotp.containsKey(e.getKey())) { pcSame++; continue; }
                Map<String, Object> t = e.getValue();
                pcTotpRows.add(Json.obj("id", UUID.randomUUID().toString(), "name", t.get("name"), "issuer", t.get("issuer"),
                        "secret_enc", Repo.encrypt2fa(SyncKeys.normSecret(Json.str(t.get("secret"))))));
                pcAdd++;
            }
            if (pcTotpRows.size() > had) Repo.save2fa(pcTotpRows);
        }
        client.request(Json.obj("t", "done"));

        String pc = "This PC: " + pcAdd + " added, " + pcUpd + " updated, " + pcSame + " unchanged.";
        String phone = "Phone: " + phAdd + " added, " + phUpd + " updated, " + phSame + " unchanged.";
        return new Result(mode == Mode.BOTH ? pc + " " + phone
                : mode == Mode.PHONE_TO_PC ? pc + " The phone was not changed." : phone + " This PC was not changed.");
    }

    /** A PC account's site: its domain without the leading dot. */
    private static String site(Map<String, Object> a) {
        return Json.str(a.get("domain")).replaceFirst("^\\.+", "");
    }
}
