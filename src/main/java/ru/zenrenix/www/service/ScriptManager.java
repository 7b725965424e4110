/*
 * Compiles script bytes once with loadScript, then runVM calls named entry points in a scope that
 * is kept between runs until clearInfo drops it. The first runVM after a load or a clear builds a
 * fresh scope with the six I/O functions. It then runs the whole script text to define its
 * functions and globals, and only after that looks up the entry point. All public methods are
 * synchronized on the instance, so loading, clearing and running never interleave. Every I/O call
 * from the script is forwarded by Io to the receiver set with setExtReadWriter.
 */
package ru.zenrenix.www.service;

import java.nio.charset.Charset;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

import ru.zenrenix.www.interfaces.IExtReadWriterVM;
import ru.zenrenix.www.utils.Logger;

/**
 * Runs a tariff, shift or sound-rule script (JavaScript, on Rhino in interpreted mode). The script
 * defines one function per entry point and reaches the app only through readI/readF/readS(name,
 * param) and writeI/writeF/writeS(name, param, value) (param may be left out). Script errors and
 * missing entry points are logged, never thrown.
 */
public class ScriptManager {

    /**
     * The index in this array is the Io kind: 0 to 2 are reads and 3 to 5 are writes, so the order
     * must match the switch in Io.call.
     */
    private static final String[] IO_NAMES = {"readI", "readF", "readS", "writeI", "writeF", "writeS"};

    /**
     * Null when nothing is loaded or compilation failed, which turns runVM into a no-op.
     */
    private Script script;
    /**
     * Holds the script's globals between runs; null means the next runVM rebuilds it and executes
     * the script text again.
     */
    private ScriptableObject scope;
    private IExtReadWriterVM extReadWriter;

    /**
     * Both fields are cleared first, so a failed compile leaves no old script running. A null or
     * illegal charset name throws inside Charset.isSupported, is only logged and leaves script
     * null. A legal but unsupported name decodes as UTF-8.
     */
    public synchronized void loadScript(byte[] exec, String charsetName) {
        script = null;
        scope = null;
        Context cx = enter();
        try {
            Charset cs = Charset.isSupported(charsetName) ? Charset.forName(charsetName) : Charset.forName("UTF-8");
            // "tariff" is the source name Rhino shows in error messages, with line numbering
            // starting at 1.
            script = cx.compileString(new String(exec, cs), "tariff", 1, null);
        } catch (RuntimeException e) {
            Logger.error(e);
        } finally {
            // Every enter() is paired with an exit in finally, because Rhino binds contexts to the
            // calling thread and counts nested entries.
            Context.exit();
        }
    }

    public synchronized void setExtReadWriter(IExtReadWriterVM extReadWriter) {
        this.extReadWriter = extReadWriter;
    }

    /**
     * Forgets the script's variables; the next run starts from a fresh run of the script text.
     */
    public synchronized void clearInfo() {
        scope = null;
    }

    /**
     * A name that is missing or not a function is only logged at debug level. Script exceptions
     * are logged with the entry point's name and never reach the caller.
     */
    public synchronized void runVM(String name) {
        if (script == null)
            return;
        Context cx = enter();
        try {
            if (scope == null) {
                // initSafeStandardObjects gives the standard JavaScript objects without the Java
                // package bridges, so the script reaches the app only through the Io functions.
                scope = cx.initSafeStandardObjects();
                // DONTENUM keeps the I/O functions out of the script's for-in enumeration of
                // globals.
                for (int i = 0; i < IO_NAMES.length; i++)
                    scope.defineProperty(IO_NAMES[i], new Io(i), ScriptableObject.DONTENUM);
                // Running the text once defines its top-level functions in the scope; later runs
                // only call them.
                script.exec(cx, scope);
            }
            Object f = ScriptableObject.getProperty(scope, name);
            // Entry points are called with no arguments, with the scope as this, and their return
            // value is ignored.
            if (f instanceof Function)
                ((Function) f).call(cx, scope, scope, new Object[0]);
            else
                Logger.debug("ScriptManager: no entry point " + name);
        } catch (RuntimeException e) {
            Logger.error("ScriptManager: " + name + ": " + e.getMessage());
        } finally {
            Context.exit();
        }
    }

    private static Context enter() {
        Context cx = Context.enter();
        // Level -1 selects the interpreter instead of generating JVM classes, which Android cannot
        // load.
        cx.setOptimizationLevel(-1);
        cx.setLanguageVersion(Context.VERSION_ES6);
        return cx;
    }

    /**
     * One callable per I/O name; kind selects read or write and the value type.
     */
    private class Io extends BaseFunction {
        private final int kind;

        Io(int kind) {
            this.kind = kind;
        }

        @Override
        public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
            // Argument rules by example: writeI("sum", 5) gives param "" and value 5, and
            // writeI("sum", "a", 5) gives param "a". readI("x", "p") gives param "p", and
            // readI("x") or readI("x", undefined) gives param "". A missing name becomes "".
            String name = args.length > 0 ? Context.toString(args[0]) : "";
            boolean write = kind >= 3;
            String param = args.length > (write ? 2 : 1) && args[1] != Undefined.instance ? Context.toString(args[1]) : "";
            Object value = write && args.length > 1 ? args[args.length - 1] : Undefined.instance;
            switch (kind) {
                case 0:
                    return extReadWriter.onReadI(name, param);
                case 1:
                    // Returned as a double so the script receives a plain JavaScript number.
                    return (double) extReadWriter.onReadF(name, param);
                case 2:
                    return extReadWriter.onReadS(name, param);
                case 3:
                    // The cast truncates toward zero, so 7.9 writes 7; NaN from a missing or
                    // non-numeric value becomes 0.
                    extReadWriter.onWriteI(name, param, (int) Context.toNumber(value));
                    break;
                case 4:
                    extReadWriter.onWriteF(name, param, (float) Context.toNumber(value));
                    break;
                default:
                    // Kind 5 and any other kind write a string; a missing value is written as the
                    // text "undefined".
                    extReadWriter.onWriteS(name, param, Context.toString(value));
            }
            // Writes give the script undefined.
            return Undefined.instance;
        }
    }
}
