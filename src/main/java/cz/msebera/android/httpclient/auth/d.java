/*
 * Describes an authentication scope made of host, port, realm and scheme, where null strings and
 * port -1 act as wildcards. Constructors lower-case the host and upper-case the scheme with
 * Locale.ROOT, and map negative ports to -1. a(d) scores how closely two scopes match. equals and
 * hashCode use the four values but not the stored HttpHost.
 */
package cz.msebera.android.httpclient.auth;

import cz.msebera.android.httpclient.HttpHost;
import cz.msebera.android.httpclient.util.g;

import java.util.Locale;

public class d {

    /**
     * a_3, c and d are null and b is -1; they are the wildcard values for host, realm, scheme and
     * port, and e is the scope with all four wildcards.
     */
    public static final String a_3 = null;

    public static final int b = -1;

    public static final String c = null;

    public static final String d = null;

    public static final d e = new d(a_3, b, c, d);

    private final String h;

    private final int i;

    private final String g_2;

    private final String f;

    private final HttpHost j;

    public d(final String host, final int port, final String realm, final String schemeType) {
        super();
        // Example: scheme "basic" is stored as "BASIC" and port -80 as -1. j stays null for scopes
        // built from strings.
        this.h = host == null ? a_3 : host.toLowerCase(Locale.ROOT);
        this.i = port < 0 ? b : port;
        this.g_2 = realm == null ? c : realm;
        this.f = schemeType == null ? d : schemeType.toUpperCase(Locale.ROOT);
        this.j = null;
    }

    public d(final HttpHost host, final String realm, final String schemeType) {
        super();
        cz.msebera.android.httpclient.util.a.a(host, "Host");
        this.h = host.getHostName().toLowerCase(Locale.ROOT);
        this.i = host.getPort() < 0 ? b : host.getPort();
        this.g_2 = realm == null ? c : realm;
        this.f = schemeType == null ? d : schemeType.toUpperCase(Locale.ROOT);
        // j is read only by a() and by the copy constructor.
        this.j = host;
    }

    public d(final HttpHost host) {
        this(host, c, d);
    }

    public d(final String host, final int port, final String realm) {
        this(host, port, realm, d);
    }

    public d(final String host, final int port) {
        this(host, port, c, d);
    }

    public d(final d scope) {
        super();
        cz.msebera.android.httpclient.util.a.a(scope, "Scope");
        this.h = scope.b();
        this.i = scope.c();
        this.g_2 = scope.d();
        this.f = scope.e();
        this.j = scope.a();
    }

    public HttpHost a() {
        return j;
    }

    public String b() {
        return h;
    }

    public int c() {
        return i;
    }

    public String d() {
        return g_2;
    }

    public String e() {
        return f;
    }

    // Returns a match score (higher is closer) or -1 when the scopes are incompatible
    public int a(final d that) {
        // Bits 1, 2, 4 and 8 mark a matching scheme, realm, port and host. A differing field is
        // tolerated only when either side holds that field's wildcard; otherwise the result is -1.
        // Example: matching host and port, with scheme and realm differing but a wildcard on one
        // side, gives 8 + 4 = 12; all four matching gives 15.
        int factor = 0;
        if (g.a(this.f, that.f)) {
            factor += 1;
        } else {
            // Wildcards are compared by reference with != against the null constants.
            if (this.f != d && that.f != d) {
                return -1;
            }
        }
        if (g.a(this.g_2, that.g_2)) {
            factor += 2;
        } else {
            if (this.g_2 != c && that.g_2 != c) {
                return -1;
            }
        }
        // Ports are compared with ==, so port 80 against -1 adds nothing but still passes because
        // one side is b.
        if (this.i == that.i) {
            factor += 4;
        } else {
            if (this.i != b && that.i != b) {
                return -1;
            }
        }
        if (g.a(this.h, that.h)) {
            factor += 8;
        } else {
            if (this.h != a_3 && that.h != a_3) {
                return -1;
            }
        }
        return factor;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == null) {
            return false;
        }
        if (o == this) {
            return true;
        }
        if (!(o instanceof d)) {
            // super is Object, so this is an identity test that already failed above and yields
            // false.
            return super.equals(o);
        }
        final d that = (d) o;
        // j is not compared; only the four normalised values decide equality.
        return
                g.a(this.h, that.h) &&
                        this.i == that.i &&
                        g.a(this.g_2, that.g_2) &&
                        g.a(this.f, that.f);
    }

    @Override
    public String toString() {
        final StringBuilder buffer = new StringBuilder();
        // Example output: BASIC 'realm'@host:8080. A null realm prints <any realm>, a null host
        // drops the @ part, and a negative port drops the :port part.
        if (this.f != null) {
            buffer.append(this.f.toUpperCase(Locale.ROOT));
            buffer.append(' ');
        }
        if (this.g_2 != null) {
            buffer.append('\'');
            buffer.append(this.g_2);
            buffer.append('\'');
        } else {
            buffer.append("<any realm>");
        }
        if (this.h != null) {
            buffer.append('@');
            buffer.append(this.h);
            if (this.i >= 0) {
                buffer.append(':');
                buffer.append(this.i);
            }
        }
        return buffer.toString();
    }

    @Override
    public int hashCode() {
        int hash = 17;
        // Chains g.a from seed 17 over the same four fields that equals compares, leaving j out.
        hash = g.a(hash, this.h);
        hash = g.a(hash, this.i);
        hash = g.a(hash, this.g_2);
        hash = g.a(hash, this.f);
        return hash;
    }

}
