// Stand-in for the Flutter embedding's method call (io.flutter.plugin.common.MethodCall) under the
// name the files use: a is the method name, b the call's argument (null, a String, number, Boolean,
// List or Map, as the Flutter side sent it).
package aj;

public final class i_2 {
    public final String a;
    public final Object b;

    public i_2(String a, Object b) {
        this.a = a;
        this.b = b;
    }
}
