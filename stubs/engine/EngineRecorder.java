package engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the game engine, with engine.c: the calls that the engine stand-in received, in
 * order, with their arguments (primitives boxed, arrays as passed).
 */
public final class EngineRecorder {
    public static final class Call {
        public final String name;
        public final Object[] args;

        Call(String name, Object[] args) {
            this.name = name;
            this.args = args;
        }

        @Override
        public String toString() {
            String text = Arrays.deepToString(args);
            return name + "(" + text.substring(1, text.length() - 1) + ")";
        }
    }

    private static final List<Call> calls = new ArrayList<>();

    public static synchronized void record(String name, Object[] args) {
        calls.add(new Call(name, args));
    }

    public static synchronized List<Call> calls() {
        return new ArrayList<>(calls);
    }

    public static synchronized List<Call> named(String name) {
        List<Call> found = new ArrayList<>();
        for (Call call : calls)
            if (call.name.equals(name))
                found.add(call);
        return found;
    }

    public static synchronized void clear() {
        calls.clear();
    }
}
