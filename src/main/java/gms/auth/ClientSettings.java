/*
 * Holds the settings for one client connection: an optional account, the requested scopes, the
 * package names and the sign-in options, plus a session id that can be changed later. The
 * constructor wraps the requested scopes in an unmodifiable set, using an empty set when there are
 * none. It also copies them into a separate unmodifiable allScopes set. Builder collects these
 * values, adding scopes across calls, and build passes them to the constructor.
 */
package gms.auth;

import android.accounts.Account;

import com.google.android.gms.common.api.Scope;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import androidx.collection.ArraySet;

import com.google.android.gms.signin.SignInOptions;

public final class ClientSettings {
    /**
     * Null means no account was set; getAccountOrDefault substitutes a placeholder account in that
     * case.
     */
    private final Account account;
    private final Set<Scope> scopes;
    private final Set<Scope> allScopes;
    private final String clientPackageName;
    private final String rootPackageName;
    private final SignInOptions sourceType;
    private Integer sessionId;

    @Nullable
    public final Account getAccount() {
        return this.account;
    }

    public final Account getAccountOrDefault() {
        Account account = this.account;
        // When no account is set, each call creates a new placeholder Account; Account equality
        // compares name and type, so the placeholders are equal but not the same object.
        return account != null ? account : new Account("<<default account>>", "com.google");
    }

    public final Set<Scope> getAllScopes() {
        // Same content as getScopes, since the dependency map adds nothing.
        return this.allScopes;
    }

    @Nullable
    public final Integer getSessionId() {
        return this.sessionId;
    }

    @Nullable
    public final String getRootPackageName() {
        return this.rootPackageName;
    }

    @Nullable
    public final String getClientPackageName() {
        return this.clientPackageName;
    }

    public final Set<Scope> getScopes() {
        // An unmodifiable view over the builder's ArraySet, so addScopes calls on the same builder
        // after build also change what this returns.
        return this.scopes;
    }

    @Nullable
    public final SignInOptions getSourceType() {
        return this.sourceType;
    }

    /**
     * The only field that can change after construction; null is accepted.
     */
    public final void setSessionId(Integer num) {
        this.sessionId = num;
    }

    public ClientSettings(Account account, ArraySet<Scope> scopes, String clientPackageName, String rootPackageName) {
        this.account = account;
        // A null set, which is what a builder gets when addScopes was never called, becomes an
        // empty set.
        this.scopes = scopes == null ? Collections.emptySet() : Collections.unmodifiableSet(scopes);
        Map<Object, ApiDependency> map = Collections.emptyMap();
        this.clientPackageName = clientPackageName;
        this.rootPackageName = rootPackageName;
        // Always the default options, because neither the constructor nor Builder takes a value
        // for them.
        this.sourceType = SignInOptions.DEFAULT;
        // A separate copy, so allScopes does not follow later changes to the builder's set.
        HashSet<Scope> hashSet = new HashSet<>(this.scopes);
        // The dependency map is always empty, so no further scopes are added here.
        for (ApiDependency dependency : map.values()) {
            hashSet.addAll(null);
        }
        this.allScopes = Collections.unmodifiableSet(hashSet);
    }

    public static final class ApiDependency {
    }

    public static final class Builder {
        private Account account;
        private ArraySet<Scope> scopes;
        private String clientPackageName;
        private String rootPackageName;

        public final void setAccount(Account account) {
            this.account = account;
        }

        public final void setRootPackageName(String rootPackageName) {
            this.rootPackageName = rootPackageName;
        }

        public final void setClientPackageName(String clientPackageName) {
            this.clientPackageName = clientPackageName;
        }

        /**
         * Creates the set on first use; repeated scopes are dropped because it is a set.
         */
        public final void addScopes(Set<Scope> set) {
            if (this.scopes == null) {
                this.scopes = new ArraySet<>();
            }
            this.scopes.addAll(set);
        }

        /**
         * Every build from the same builder passes the same ArraySet instance, so the resulting
         * settings share one scopes view.
         */
        public final ClientSettings build() {
            return new ClientSettings(this.account, this.scopes, this.clientPackageName, this.rootPackageName);
        }
    }
}
