/*
 * Immutable pairing of an AuthScheme with Credentials. The constructor passes each to util.a.a
 * with a label before storing it.
 */
package cz.msebera.android.httpclient.auth;

public final class b {

    private final AuthScheme a_3;
    private final Credentials b;

    public b(final AuthScheme authScheme, final Credentials credentials) {
        cz.msebera.android.httpclient.util.a.a(authScheme, "Auth scheme");
        cz.msebera.android.httpclient.util.a.a(credentials, "User credentials");
        this.a_3 = authScheme;
        this.b = credentials;
    }

    public AuthScheme a() {
        return a_3;
    }

    public Credentials b() {
        return b;
    }

    @Override
    public String toString() {
        // The string comes from the scheme alone; the credentials field is not read.
        return a_3.toString();
    }

}
