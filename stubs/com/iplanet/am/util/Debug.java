/*
 * Stand-in for the outside debug-log class com.iplanet.am.util.Debug, which no
 * registry serves. It holds only the members this project calls: each line goes
 * to standard error under the instance's name, and messages are printed only
 * when the system property aml.debug is "true".
 */
package com.iplanet.am.util;

public class Debug {

    private final String name;

    public Debug(String name) {
        this.name = name;
    }

    public boolean messageEnabled() {
        return Boolean.getBoolean("aml.debug");
    }

    public void message(String msg) {
        if (messageEnabled()) {
            System.err.println(name + ": " + msg);
        }
    }

    public void error(String msg, Throwable t) {
        System.err.println(name + ": ERROR: " + msg);
        if (t != null) {
            t.printStackTrace();
        }
    }
}
