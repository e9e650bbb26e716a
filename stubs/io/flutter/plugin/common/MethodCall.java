// Stand-in for the Flutter embedding's method call (io.flutter.plugin.common.MethodCall): method is
// the method name, arguments the call's argument (null, a String, number, Boolean, List or Map, as
// the Flutter side sent it).
package io.flutter.plugin.common;

public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }
}
