package app.safecookie.sync;

import java.util.List;
import java.util.Map;

/** The account and TOTP rows available to sync. */
public interface DataStore {
    List<Map<String, Object>> accounts();
    List<Map<String, Object>> totp();
    /** Apply additions/updates; returns three counts: added, updated, unchanged. */
    int[] applyAccounts(List<Map<String, Object>> adds);
    /**
     * Same contract as applyAccounts, applied to TOTP rows.
     */
    int[] applyTotp(List<Map<String, Object>> adds);
}
