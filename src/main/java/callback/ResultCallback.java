package callback;

import java.util.HashMap;

/**
 * One result handed back from a dialog or a background task. The caller may attach extras
 * (putExtra) that the callback reads when it runs.
 */
public abstract class ResultCallback<T> {
    private HashMap<String, Object> extras;

    public abstract void run(T result);

    public void putExtra(String key, Object value) {
        if (extras == null) {
            extras = new HashMap<>();
        }
        extras.put(key, value);
    }

    public Object getExtra(String key) {
        return extras == null ? null : extras.get(key);
    }

    public void removeExtras() {
        extras = null;
    }
}
