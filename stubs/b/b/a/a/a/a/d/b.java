/*
 * Stand-in for the phone-number hint service's client options under their shrunk name (a sign-in
 * service): f is the default options.
 */
package b.b.a.a.a.a.d;

public class b {

    public static final b f = new b();
}
